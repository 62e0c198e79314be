/*
 * Represents an XML processing instruction made of the text held by TextHolder and an optional
 * data string. writeTo renders it into a shared character buffer. It then passes that buffer to
 * XmlUtils.flushBuffer along with the connection and the encoding.
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;

class XmlProcessingInstruction extends TextHolder implements SchemaWriter {
    transient String data;

    XmlProcessingInstruction(String text, String data) {
        super(text);
        this.data = data;
    }

    public void writeTo(com.valsalia.concurrent.EntryReader conn, com.valsalia.global.CharArrayBuffer buf, String encoding) throws SQLException {
        // A null text or null data part is simply left out. With both null the output is "<??>".
        // With text "xml-stylesheet" and data "href='a.css'" it is "<?xml-stylesheet
        // href='a.css'?>".
        buf.append("<?");
        if (text != null) {
            buf.append(text);
        }
        if (data != null) {
            // The separating space is written only when data exists, so a text-only instruction
            // has no trailing space.
            buf.append(' ');
            buf.append(data);
        }
        buf.append("?>");

        // Runs after the closing "?>" so the instruction is complete when the buffer is flushed.
        XmlUtils.flushBuffer(conn, buf, encoding);
    }

    /**
     * The transient fields, in the order readObject reads them back.
     */
    private synchronized void writeObject(ObjectOutputStream objectoutputstream) throws IOException {
		objectoutputstream.defaultWriteObject();
        // data is transient, so it is carried here after the default fields. readObject must read
        // it back at the same position.
        objectoutputstream.writeObject(this.data);
    }

    private synchronized void readObject(ObjectInputStream objectinputstream) throws IOException, ClassNotFoundException {
		objectinputstream.defaultReadObject();
        this.data = (String) objectinputstream.readObject();
    }

}
