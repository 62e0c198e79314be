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
	 * All fields are transient and are written by hand in writeState.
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
			// Public and system ids are written only when present, and the internal subset goes
			// between brackets.
			XmlUtils.writeDoctypeIds(buf, publicIds);
		}
		
		if (internalSubset!=null)
		{
			buf.append('[');
			XmlUtils.writeValue(entryReader, buf, internalSubset, encoding);
			buf.append(']');
		}
		
		buf.append('>');
		
		XmlUtils.flushBuffer(entryReader, buf, encoding);
	}
	
	private synchronized void writeState(ObjectOutputStream output) throws IOException
	{
		// writeUTF rejects a null rootName and limits it to 65535 encoded bytes; readState must
		// read the fields back in this same order.
		output.writeUTF(rootName);
		output.writeObject(publicIds);
		output.writeObject(externalId);
		output.writeObject(internalSubset);
	}
	
	private synchronized void readState(ObjectInputStream input)
	throws IOException, java.lang.ClassNotFoundException
	{
		rootName       = input.readUTF();
		publicIds      = (String[])        input.readObject();
		externalId     = (XmlDeclaration)  input.readObject();
		internalSubset = (ObjectList)input.readObject();
	}
	
}
