/*
 * A schema type component that the schema builder fills through attribute codes and child
 * components. setStringAttribute stores code 2 as id and code 5 as typeName, setIntAttribute
 * stores code 13 as finalFlags, and both ignore any other code. addChild files each child by its
 * kind, throwing XmlException code "1" for a repeat or a clash and code "3" for an unknown kind.
 * Custom serialization writes every transient field after the default fields.
 */
package com.valsalia.xml;

/**
 * Schema component of kind 26 holding an id, a name, final flags and at most one child of each
 * accepted kind.
 */
class TypedNode extends SchemaComponent {

    protected TypedNode(SchemaElement parent) throws XmlException {
        super(parent, 26);
    }

    /**
     * All these fields are transient and travel only through writeObject and readObject.
     */
    protected transient String typeName;
    protected transient String id;
    protected transient PropertyNode annotation;
    protected transient ComplexTypeElement restriction;
    protected transient FormNode list;
    protected transient ContainerNode union;
    /**
     * Holds the whole int given for code 13; no bits are interpreted here.
     */
    protected transient int finalFlags;

    protected void setStringAttribute(int attr, String value) throws XmlException {
        switch (attr) {
        case 2:
            id = value;
            break;
        case 5:
            typeName = value;
            break;
        }
    }

    protected void setIntAttribute(int attr, int value) throws XmlException {
        switch (attr) {
        case 13:
            finalFlags = value;
            break;
        }
    }

    // Restriction, list and union children exclude each other; each kind may occur once
    protected void addChild(SchemaComponent child) throws XmlException {
        switch (child.kind) {
        // Kind 23 only checks for a repeat; it may sit beside any of the other three kinds.
        case 23:
            if (annotation != null) {
                throw new XmlException(2, "1", name + " doesn't allow more than one " + child.name);
            } else {
                annotation = (PropertyNode) child;
            }
            break;
        // Each of kinds 27, 28 and 29 first checks for its own repeat, then for the other two.
        // Example: after a kind-27 child, adding a kind-28 child throws the coexistence message
        // naming both children, and adding another kind-27 child throws the "more than one"
        // message.
        case 27:
            if (restriction != null) {
                throw new XmlException(2, "1", name + " doesn't allow more than one " + child.name);
            } else if (list != null) {
                throw new XmlException(2, "1", name + " doesn't allow coexistence of " + child.name + " and " + list.name);
            } else if (union != null) {
                throw new XmlException(2, "1", name + " doesn't allow coexistence of " + child.name + " and " + union.name);
            } else {
                restriction = (ComplexTypeElement) child;
            }
            break;
        case 28:
            if (list != null) {
                throw new XmlException(2, "1", name + " doesn't allow more than one " + child.name);
            } else if (restriction != null) {
                throw new XmlException(2, "1", name + " doesn't allow coexistence of " + child.name + " and " + restriction.name);
            } else if (union != null) {
                throw new XmlException(2, "1", name + " doesn't allow coexistence of " + child.name + " and " + union.name);
            } else {
                list = (FormNode) child;
            }
            break;
        case 29:
            if (union != null) {
                throw new XmlException(2, "1", name + " doesn't allow more than one " + child.name);
            } else if (restriction != null) {
                throw new XmlException(2, "1", name + " doesn't allow coexistence of " + child.name + " and " + restriction.name);
            } else if (list != null) {
                throw new XmlException(2, "1", name + " doesn't allow coexistence of " + child.name + " and " + list.name);
            } else {
                union = (ContainerNode) child;
            }
            break;
        // Any other kind is refused, so the four fields are the only children this node keeps.
        default:
            throw new XmlException(2, "3", name + " doesn't allow sub " + child.name);
        }
    }

    /**
     * Field order here must match readObject exactly, since the stream carries no field names.
     */
    private synchronized void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
		out.defaultWriteObject();
        // finalFlags is written first as a primitive int, then id and typeName, then the four
        // child components, each possibly null.
        out.writeInt(finalFlags);
        out.writeObject(id);
        out.writeObject(typeName);

        out.writeObject(annotation);
        out.writeObject(restriction);
        out.writeObject(list);
        out.writeObject(union);
    }

    private synchronized void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		in.defaultReadObject();
        // Reads in write order; reading finalFlags with readObject instead of readInt would fail
        // on the primitive data in the stream.
        finalFlags = in.readInt();
        id = (String) in.readObject();
        typeName = (String) in.readObject();

        annotation = (PropertyNode) in.readObject();
        restriction = (ComplexTypeElement) in.readObject();
        list = (FormNode) in.readObject();
        union = (ContainerNode) in.readObject();
    }

}
