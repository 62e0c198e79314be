/*
 * Schema component of kind 33 that records an id and a schemaLocation from string attributes keyed
 * by number, and collects accepted child components in arrival order. setStringAttribute keeps
 * only the two known keys, and addChild appends the allowed kinds and refuses all others with an
 * XmlException. The three fields are transient and are written and read by hand in a fixed order.
 */
package com.valsalia.xml;

import com.valsalia.global.ObjectList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * xs:redefine schema node
 */

class ContentNode extends SchemaComponent {
    /*
    * constructor
    */
    protected ContentNode(SchemaElement parent) throws XmlException {
        super(parent, 33);
    }

    /*
    * string attribute
    */
    protected void setStringAttribute(int key, String value) throws XmlException {
        // Only keys 2 and 44 are kept; any other key is ignored without error, and a repeated key
        // overwrites the earlier value.
        switch (key) {
            case 2:
                id = value;
                break;
            case 44:
                schemaLocation = value;
                break;
            default:
                break;
        } // end switch

        return;
    }

    /*
    * add a child
    */
    protected void addChild(SchemaComponent child) throws XmlException {
        // Kinds 3, 8, 9, 23 and 26 all go into one list in arrival order, duplicates included; any
        // other kind throws XmlException(2, "3", ...) naming both components.
        switch (child.kind) {
            case 3:
            case 8:
            case 9:
            case 23:
            case 26:
            {
                if (childList == null) {
                    childList = new ObjectList();
                }

                childList.add(child);
            }
            return;
            default:
                throw new XmlException(2, "3", name +
                        " doesn't allow sub " + child.name);
        } // end switch
    }

    /*
    * attributes and redefined components
    */
    protected transient String id;

    protected transient String schemaLocation;

    /**
     * Created only when the first child is accepted, so it stays null for a node with no children.
     */
    protected transient ObjectList childList;

    /**
     * The transient fields, in the order readObject reads them back.
     */
    private synchronized void writeObject(ObjectOutputStream obs) throws IOException {
		obs.defaultWriteObject();
        obs.writeObject(id);
        obs.writeObject(schemaLocation);
        obs.writeObject(childList);
    }

    private synchronized void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
		// Each read must match the matching write in order and type, or the later fields get the
		// wrong data.
		ois.defaultReadObject();
        id = (String) ois.readObject();
        schemaLocation = (String) ois.readObject();
        childList = (ObjectList) ois
                .readObject();
    }
}
