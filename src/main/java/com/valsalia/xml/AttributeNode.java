/*
 * An attribute node: a name resolved through ExternalIdentity plus a value string and a type
 * string. writeTo renders it as it appears inside a start tag. The custom serialization hooks
 * carry the two transient strings, which default serialization would skip.
 */
package com.valsalia.xml;

import com.valsalia.concurrent.EntryReader;
import com.valsalia.global.CharArrayBuffer;

class AttributeNode extends ExternalIdentity implements SchemaWriter {

    public AttributeNode(String fullName, boolean nameOnly, NamespaceStack ctx) {
        super(fullName, nameOnly, ctx);
    }

    protected AttributeNode(String qname, String uri, String localname) {
        super(qname, uri, localname);
    }

    protected AttributeNode(AttributeNode n) {
        super(n);

        // The copy constructor carries over the value and the type, which the superclass copy does
        // not know about.
        this.attributeValue = n.attributeValue;
        this.attributeType = n.attributeType;
    }

    transient String attributeValue;
    transient String attributeType;

    /**
     * Writes nothing when there is no value; otherwise it appends a space, the name, '=' and the
     * quoted value.
     */
    public void writeTo(EntryReader reader, CharArrayBuffer sb, String depth) throws java.sql.SQLException {
        if (attributeValue != null) {
            sb.append(' ');
            sb.append(name);
            sb.append('=');
            XmlUtils.writeQuoted(sb, attributeValue);
        }
    }

    /**
     * The transient fields, in the order readObject reads them back.
     */
    private synchronized void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
		out.defaultWriteObject();
        out.writeObject(attributeValue);
        out.writeObject(attributeType);
    }

    /**
     * Reads the value and then the type, mirroring writeObject; reordering either side swaps the
     * two strings.
     */
    private synchronized void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		in.defaultReadObject();
        attributeValue = (String) in.readObject();
        attributeType = (String) in.readObject();
    }
}
