/*
 * Builds one schema component from parsed attributes and nested components, and carries its state
 * through Java serialization by hand. The parser side calls setStringAttribute or setIntAttribute
 * with an attribute index and a value, and addChild with each nested component. Each index fills
 * one field, and indexes not handled by a method are ignored. addChild accepts only two component
 * kinds. Because every field is transient, writeObject and readObject must write and read them in
 * one shared sequence after the default fields.
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Holds the attributes and at most one child of each allowed kind; all fields are transient and
 * carried by writeObject/readObject instead.
 */
class FullTextIndexElement extends SchemaComponent {
    /**
     * Each field from here to depth is filled by one attribute index in setStringAttribute or
     * setIntAttribute. A field whose index never arrives keeps null, 0 or false, and that default
     * is also what gets serialized.
     */
    protected transient String label;
    protected transient String prefix;
    protected transient int order;
    protected transient String path;
    protected transient String typeName;
    protected transient String pattern;
    protected transient String suffix;
    protected transient String alias;
    protected transient int depth;
    protected transient boolean flag;
    /**
     * Set only by addChild, for component kinds 23 and 26. A second child of the same kind is
     * rejected rather than replacing the first.
     */
    protected transient PropertyNode filterChild;
    protected transient TypedNode rangeChild;

    protected FullTextIndexElement(SchemaElement schemaElement) throws XmlException {
        super(schemaElement, 1);
    }

    protected void setStringAttribute(int i, String value) throws XmlException {
        // There is no default branch, so any index not listed here is silently ignored. This
        // includes 4 and 9, which are int attributes handled by setIntAttribute.
        switch (i) {
            case 1:
                this.label = value;
                break;
            case 2:
                this.path = value;
                break;
            case 3:
                this.prefix = value;
                break;
            case 5:
                this.typeName = value;
                break;
            case 6:
                // Pattern and alias pass through normalizeValue before they are stored. The other
                // string attributes are stored exactly as given.
                this.pattern = normalizeValue(value);
                break;
            case 7:
                this.suffix = value;
                break;
            case 8:
                this.alias = normalizeValue(value);
                break;
            case 10:
                // The only string attribute converted to another type before storage.
                this.flag = BooleanParser.parseBoolean(value);
        }

    }

    protected void setIntAttribute(int i, int value) throws XmlException {
        switch (i) {
            case 4:
                this.order = value;
                break;
            case 9:
                this.depth = value;
                break;
        }

    }

    protected void addChild(SchemaComponent schemaComponent) throws XmlException {
        // Both accepted branches return, so reaching the throw after the switch means the kind is
        // not allowed here.
        switch (schemaComponent.kind) {
            case 23:
                if (this.filterChild != null) {
                    // The message uses typeName, which is still null if index 5 has not been set
                    // yet. String concatenation then yields text such as "<name> null doesn't
                    // allow more than one <child>".
                    throw new XmlException(2, "1", getName() + " " + this.typeName +
                            " doesn't allow more than one " + schemaComponent.getName());
                }
                // The cast assumes kind 23 is always a PropertyNode. Any other class would raise
                // ClassCastException.
                this.filterChild = (PropertyNode) schemaComponent;
                return;
            case 26:
                if (this.rangeChild != null) {
                    throw new XmlException(2, "1", getName() + " " + this.typeName +
                            " doesn't allow more than one " + schemaComponent.getName());
                }
                this.rangeChild = (TypedNode) schemaComponent;
                return;
        }
        throw new XmlException(2, "3", getName() + " " + this.typeName +
                " doesn't allow sub " + schemaComponent.getName());
    }

    /**
     * The transient fields, in the order readObject reads them back.
     */
    private synchronized void writeObject(ObjectOutputStream objectoutputstream) throws IOException {
		// Writes any non-transient state first, so readObject must call defaultReadObject at the
		// same point before reading the fields below.
		objectoutputstream.defaultWriteObject();
        objectoutputstream.writeObject(this.label);
        objectoutputstream.writeObject(this.prefix);
        // order and depth use writeInt and flag uses writeBoolean, so readObject must use readInt
        // and readBoolean at exactly the same positions.
        objectoutputstream.writeInt(this.order);
        objectoutputstream.writeObject(this.path);
        objectoutputstream.writeObject(this.typeName);
        objectoutputstream.writeObject(this.pattern);
        objectoutputstream.writeObject(this.suffix);
        objectoutputstream.writeObject(this.alias);
        objectoutputstream.writeInt(this.depth);
        objectoutputstream.writeBoolean(this.flag);
        // The children are written as whole objects, so their own serialization runs nested at
        // this point. A child that was never added is written as null.
        objectoutputstream.writeObject(this.filterChild);
        objectoutputstream.writeObject(this.rangeChild);
    }

    private synchronized void readObject(ObjectInputStream objectinputstream) throws IOException, ClassNotFoundException {
		objectinputstream.defaultReadObject();
        // Each read mirrors writeObject's sequence. Swapping two String reads would raise no error
        // but would silently exchange those values.
        this.label = (String) objectinputstream.readObject();
        this.prefix = (String) objectinputstream.readObject();
        this.order = objectinputstream.readInt();
        this.path = (String) objectinputstream.readObject();
        this.typeName = (String) objectinputstream.readObject();
        this.pattern = (String) objectinputstream.readObject();
        this.suffix = (String) objectinputstream.readObject();
        this.alias = (String) objectinputstream.readObject();
        this.depth = objectinputstream.readInt();
        this.flag = objectinputstream.readBoolean();
        this.filterChild = (PropertyNode) objectinputstream.readObject();
        this.rangeChild = (TypedNode) objectinputstream.readObject();
    }
}
