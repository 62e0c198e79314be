/*
 * Writes a text as a CDATA section and then hands the buffer to XmlUtils.flushBuffer.
 */
package com.valsalia.xml;

import com.valsalia.concurrent.EntryReader;
import com.valsalia.global.CharArrayBuffer;

class CDataNode extends TextHolder implements SchemaWriter {
    CDataNode(String text) {
        super(text);
    }
    public void writeTo(EntryReader buffer,
                        CharArrayBuffer sb, String depth) throws java.sql.SQLException {
        sb.append("<![CDATA[");
        if (text != null) {
            // Each ]]> is split across two sections so it cannot end the section early: a]]>b
            // becomes a]]]]><![CDATA[>b.
            sb.append(text.replace("]]>", "]]]]><![CDATA[>"));
        }
        sb.append("]]>");
        XmlUtils.flushBuffer(buffer, sb, depth);
    }
}
