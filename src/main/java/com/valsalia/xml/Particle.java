package com.valsalia.xml;

import com.valsalia.global.ObjectList;

/**
 * Schema component of kind 13 with occurrence bounds, a default value and at most one child of
 * kind 23.
 */
class Particle extends SchemaComponent {

    protected Particle(SchemaElement parent) throws XmlException {
        super(parent, 13);
    }

    protected transient String particleName;
    /**
     * Both bounds default to 1 when the attributes are absent.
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
                // "unbounded" is accepted here for minOccurs and stored as -1; maxOccurs is always
                // parsed as a number.
                if (value.equals("unbounded"))
                    minOccurs = -1;
                else minOccurs = BooleanParser.parseInt(value);
                break;
            case 19:
                maxOccurs = BooleanParser.parseInt(value);
                break;
            case 20:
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

    /**
     * Only kind 23 is accepted as a child, and only once.
     */
    protected void addChild(SchemaComponent child) throws XmlException {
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
     * Field order here must match loadState exactly; particleName must not be null because
     * writeUTF rejects it.
     */
    private synchronized void saveState(java.io.ObjectOutputStream out) throws java.io.IOException {
        out.writeUTF(particleName);
        out.writeInt(minOccurs);
        out.writeInt(maxOccurs);
        out.writeObject(defaultValue);
        out.writeObject(typeRef);
        out.writeObject(substitutionRef);
        out.writeInt(position);
        out.writeObject(elementChild);
    }

    private synchronized void loadState(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        particleName = in.readUTF();
        minOccurs = in.readInt();
        maxOccurs = in.readInt();
        defaultValue = in.readObject();
        typeRef = (ObjectList) in.readObject();
        substitutionRef = (ObjectList) in.readObject();
        position = in.readInt();
        elementChild = (PropertyNode) in.readObject();
    }
}
