/*
 * Wraps its text between "&" and ";" in the work area, then flushes the buffer to the cache in the
 * given encoding. When the text is null, nothing is written or flushed.
 */
package com.valsalia.xml;

import java.sql.SQLException;

import com.valsalia.concurrent.EntryReader;
import com.valsalia.global.CharArrayBuffer;

/**
 * Writes its text as an entity reference: "amp" becomes "&amp;".
 */
class TextNode extends TextHolder implements SchemaWriter
{
	TextNode(String text)
	{
		super(text);
	}
	
	public void writeTo(EntryReader cache, CharArrayBuffer workarea, String encoding) throws SQLException
	{
		if(text!=null)
		{
			workarea.append("&");
			workarea.append(text);
			workarea.append(";");
			XmlUtils.flushBuffer(cache, workarea, encoding);
		}
	}
}
