package com.valsalia.xml;

/**
 * Schema component of kind 26 holding a name, a namespace, a count and at most one child of each
 * accepted kind.
 */
class TypedNode extends SchemaComponent {

    protected TypedNode(SchemaElement parent) throws XmlException {
        super(parent, 26);
    }

    protected transient String localName;
    protected transient String namespaceUri;
    protected transient PropertyNode leadingNode;
    protected transient ComplexTypeElement particleNode;
    protected transient FormNode choiceNode;
    protected transient ContainerNode groupNode;
    protected transient int count;

    /**
     * Attribute codes other than 2 and 5 are ignored without error.
     */
    protected void setStringAttribute(int attr, String value) throws XmlException {
        switch (attr) {
        case 2:
            namespaceUri = value;
            break;
        case 5:
            localName = value;
            break;
        }
    }

    /**
     * Only attribute code 13 is stored; any other code is ignored.
     */
    protected void setIntAttribute(int attr, int value) throws XmlException {
        switch (attr) {
        case 13:
            count = value;
            break;
        }
    }

    // Particle, choice and group children exclude each other; each kind may occur once
    protected void addChild(SchemaComponent child) throws XmlException {
        // Kind 23 may sit beside any of the others; kinds 27, 28 and 29 are mutually exclusive.
        switch (child.kind) {
        case 23:
            if (leadingNode != null) {
                throw new XmlException(2, "1", name + " doesn't allow more than one " + child.name);
            } else {
                leadingNode = (PropertyNode) child;
            }
            break;
        case 27:
            if (particleNode != null) {
                throw new XmlException(2, "1", name + " doesn't allow more than one " + child.name);
            } else if (choiceNode != null) {
                throw new XmlException(2, "1", name + " doesn't allow coexistence of " + child.name + " and " + choiceNode.name);
            } else if (groupNode != null) {
                throw new XmlException(2, "1", name + " doesn't allow coexistence of " + child.name + " and " + groupNode.name);
            } else {
                particleNode = (ComplexTypeElement) child;
            }
            break;
        case 28:
            if (choiceNode != null) {
                throw new XmlException(2, "1", name + " doesn't allow more than one " + child.name);
            } else if (particleNode != null) {
                throw new XmlException(2, "1", name + " doesn't allow coexistence of " + child.name + " and " + particleNode.name);
            } else if (groupNode != null) {
                throw new XmlException(2, "1", name + " doesn't allow coexistence of " + child.name + " and " + groupNode.name);
            } else {
                choiceNode = (FormNode) child;
            }
            break;
        case 29:
            if (groupNode != null) {
                throw new XmlException(2, "1", name + " doesn't allow more than one " + child.name);
            } else if (particleNode != null) {
                throw new XmlException(2, "1", name + " doesn't allow coexistence of " + child.name + " and " + particleNode.name);
            } else if (choiceNode != null) {
                throw new XmlException(2, "1", name + " doesn't allow coexistence of " + child.name + " and " + choiceNode.name);
            } else {
                groupNode = (ContainerNode) child;
            }
            break;
        // Any other child kind is rejected with code "3", unlike the "1" used for duplicates and
        // conflicts.
        default:
            throw new XmlException(2, "3", name + " doesn't allow sub " + child.name);
        }
    }

    /**
     * Field order here must match readObject exactly, since the stream carries no field names.
     */
    private synchronized void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
		out.defaultWriteObject();
        out.writeInt(count);
        out.writeObject(namespaceUri);
        out.writeObject(localName);

        out.writeObject(leadingNode);
        out.writeObject(particleNode);
        out.writeObject(choiceNode);
        out.writeObject(groupNode);
    }

    private synchronized void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		in.defaultReadObject();
        count = in.readInt();
        namespaceUri = (String) in.readObject();
        localName = (String) in.readObject();

        leadingNode = (PropertyNode) in.readObject();
        particleNode = (ComplexTypeElement) in.readObject();
        choiceNode = (FormNode) in.readObject();
        groupNode = (ContainerNode) in.readObject();
    }

}
