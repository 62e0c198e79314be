/*
 * A schema particle of component kind 13 holding a name, occurrence bounds, a default value and a
 * position. The schema builder sets these fields by attribute code through setStringAttribute and
 * setIntAttribute, which ignore codes they do not handle. addChild accepts a single child of kind
 * 23. Custom serialization writes the transient fields explicitly.
 */
package com.valsalia.xml;

import com.valsalia.global.ObjectList;

class Particle extends SchemaComponent {

    protected Particle(SchemaElement parent) throws XmlException {
        super(parent, 13);
    }

    protected transient String particleName;
    /**
     * Both bounds default to 1 when their attribute is never set.
     */
    protected transient int minOccurs = 1;
    protected transient int maxOccurs = 1;
    protected transient Object defaultValue;
    protected transient ObjectList typeRef;
    protected transient ObjectList substitutionRef;
    protected transient int position;
    protected PropertyNode elementChild;

    protected void setStringAttribute(int attr, String value) throws XmlException {
        switch (attr) {
            case 2:
                particleName = value;
                break;
            case 18:
                // maxOccurs: "unbounded" is stored as -1.
                if (value.equals("unbounded"))
                    maxOccurs = -1;
                else maxOccurs = BooleanParser.parseInt(value);
                break;
            case 19:
                // minOccurs has no keyword form, so its text goes straight to
                // BooleanParser.parseInt.
                minOccurs = BooleanParser.parseInt(value);
                break;
            case 20:
                // The default value is kept as the raw string; no type conversion happens here.
                defaultValue = value;
                break;
        }
    }

    protected void setIntAttribute(int attr, int value) throws XmlException {
        switch (attr) {
            case 23:
                position = value;
                break;
        }
    }

    protected void addChild(SchemaComponent child) throws XmlException {
        // A second kind-23 child throws code "1" and any other kind throws code "3", so
        // elementChild is set at most once.
        switch (child.kind) {
            case 23:
                if (elementChild != null) {
                    throw new XmlException(2, "1", name + " doesn't allow more than one " + child.name);
                } else {
                    elementChild = (PropertyNode) child;
                }
                break;
            default:
                throw new XmlException(2, "3", name + " doesn't allow sub " + child.name);
        }
    }

    /**
     * The transient fields, in the order readObject reads them back.
     */
    private synchronized void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
		out.defaultWriteObject();
        out.writeObject(particleName);
        out.writeInt(minOccurs);
        out.writeInt(maxOccurs);
        out.writeObject(defaultValue);
        out.writeObject(typeRef);
        out.writeObject(substitutionRef);
        out.writeInt(position);
        out.writeObject(elementChild);
    }

    /**
     * Reads the same eight values in the same order that writeObject writes them, using readInt
     * for the ints; a new field needs a matching line in both methods.
     */
    private synchronized void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		in.defaultReadObject();
        particleName = (String) in.readObject();
        minOccurs = in.readInt();
        maxOccurs = in.readInt();
        defaultValue = in.readObject();
        typeRef = (ObjectList) in.readObject();
        substitutionRef = (ObjectList) in.readObject();
        position = in.readInt();
        elementChild = (PropertyNode) in.readObject();
    }
}
