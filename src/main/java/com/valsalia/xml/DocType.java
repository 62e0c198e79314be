/*
 * Writes a document type declaration as markup into a character buffer and serializes its four
 * transient fields by hand. writeTo appends the root name, then the identifiers when present, then
 * a bracketed internal subset when present, and finally passes the buffer to XmlUtils.flushBuffer.
 */
package com.valsalia.xml;

import com.valsalia.concurrent.EntryReader;
import com.valsalia.global.CharArrayBuffer;
import com.valsalia.global.ObjectList;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

class DocType
implements SchemaWriter, Serializable
{
	/**
	 * All fields are transient and are written by hand in writeObject.
	 */
	transient String          rootName;
	transient String[]        publicIds;
	transient XmlDeclaration  externalId;
	transient ObjectList internalSubset;

	public void writeTo(EntryReader entryReader, CharArrayBuffer buf, String encoding) 
	throws SQLException
	{
		buf.append("<!DOCTYPE");
		
		buf.append(' ');
		buf.append(rootName);

		if (publicIds!=null)
		{
			XmlUtils.writeDoctypeIds(buf, publicIds);
		}
		
		// Without an internal subset the brackets are left out, so a rootName of html with no
		// identifiers gives <!DOCTYPE html>.
		if (internalSubset!=null)
		{
			buf.append('[');
			XmlUtils.writeValue(entryReader, buf, internalSubset, encoding);
			buf.append(']');
		}
		
		buf.append('>');
		
		XmlUtils.flushBuffer(entryReader, buf, encoding);
	}
	
	/**
	 * defaultWriteObject carries no field data here because every field is transient. The four
	 * objects follow in a fixed order that readObject must read back in the same order.
	 */
	private synchronized void writeObject(ObjectOutputStream output) throws IOException
	{
		output.defaultWriteObject();
		output.writeObject(rootName);
		output.writeObject(publicIds);
		output.writeObject(externalId);
		output.writeObject(internalSubset);
	}
	
	private synchronized void readObject(ObjectInputStream input)
	throws IOException, java.lang.ClassNotFoundException
	{
		input.defaultReadObject();
		rootName       = (String) input.readObject();
		publicIds      = (String[])        input.readObject();
		externalId     = (XmlDeclaration)  input.readObject();
		internalSubset = (ObjectList)input.readObject();
	}
	
}
