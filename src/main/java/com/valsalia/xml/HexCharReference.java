/*
 * Writes its text as a hexadecimal character reference, "&#x" followed by the char codes and ";",
 * then flushes the buffer to the entry. Null text writes nothing.
 */
package com.valsalia.xml;

import java.sql.SQLException;

import com.valsalia.global.CharArrayBuffer;

class HexCharReference extends TextHolder implements SchemaWriter {

	HexCharReference(String content) {
		super(content);
	}
	
	public void writeTo(com.valsalia.concurrent.EntryReader in, CharArrayBuffer out, String encoding) throws SQLException {
		if (text != null) {
			int radix = 16;
			if (radix == 16) {
				out.append("&#x");
			} else {
				radix = 10;
				out.append("&#");
			}
			XmlUtils.writeCharCodes(out, text, radix);
			out.append(";");
			XmlUtils.flushBuffer(in, out, encoding);
		}
	}
}
