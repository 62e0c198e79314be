/*
 * Renders a comment as <!--text--> into the shared buffer, then flushes the buffer, encoded, to
 * the transport.
 */
package com.valsalia.xml;

import java.sql.SQLException;
import com.valsalia.concurrent.EntryReader;
import com.valsalia.global.CharArrayBuffer;

class CommentNode extends TextHolder implements SchemaWriter
{
	CommentNode(String text)
	{
		super(text);
	}

	public void writeTo(EntryReader transport, CharArrayBuffer buf,
			String encoding) throws SQLException
	{
		buf.append("<!--");
		// A null text still writes the markers, giving <!---->.
		if (this.text != null)
			buf.append(this.text);
		buf.append("-->");
		XmlUtils.flushBuffer(transport, buf, encoding);
	}

}
