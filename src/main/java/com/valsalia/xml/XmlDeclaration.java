/*
 * Writes an XML declaration into the shared buffer, adding version, encoding and standalone only
 * when each is non-null, then flushes the buffer to the transport.
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import com.valsalia.concurrent.EntryReader;
import com.valsalia.global.CharArrayBuffer;

/**
 * Fields are transient and written through writeObject and readObject in a fixed order.
 */
public class XmlDeclaration implements SchemaWriter, Serializable
{

	/**
	 * Starts as "1.0"; readObject replaces it with whatever was written, null included.
	 */
	transient String version = "1.0";

	public transient String encoding = null;

	public transient Boolean standalone = null;

	public void writeTo(EntryReader transport, CharArrayBuffer buf,
			String encoding) throws SQLException
	{
		buf.append("<?xml");

		if (this.version != null)
		{
			buf.append(" version=\"");
			buf.append(version);
			buf.append("\"");
		}

		// Encoding
		if (this.encoding != null)
		{
			// this.encoding is the attribute text written here; the encoding parameter, which
			// shadows it, only chooses the byte encoding in flushBuffer.
			buf.append(" encoding=\"");
			buf.append(this.encoding);
			buf.append("\"");
		}

		// Standalone
		if (standalone != null)
		{
			buf.append(" standalone=\"");
			// Compares by value, so any Boolean holding true prints "yes".
			buf.append(standalone.booleanValue() ? "yes"
					: "no");
			buf.append("\"");
		}

		// With the default version, no encoding and standalone true, the output is <?xml
		// version="1.0" standalone="yes"?>.
		buf.append("?>");
		XmlUtils.flushBuffer(transport, buf, encoding);
	}

	private synchronized void writeObject(ObjectOutputStream oos)
			throws IOException
	{
		oos.defaultWriteObject();
		oos.writeObject(version);
		oos.writeObject(encoding);
		oos.writeObject(standalone);
	}

	private synchronized void readObject(ObjectInputStream ois)
			throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();
		version = (String) ois.readObject();
		encoding = (String) ois.readObject();
		standalone = (Boolean) ois.readObject();
	}
}
