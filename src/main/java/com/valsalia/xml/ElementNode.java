/*
 * Schema component of kind 5 that keeps an id and a base from numbered string attributes, at most
 * one annotation, and an ordered list of its other accepted children. base passes through
 * normalizeValue before it is stored, while id is stored as given. addChild sends kind 23 to the
 * annotation field and refuses a second one, appends the other allowed kinds to childList, and
 * throws for all other kinds. The four fields are transient and are serialized by hand in a fixed
 * order.
 */
package com.valsalia.xml;

import com.valsalia.global.ObjectList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * xs:extension schema node
 */

class ElementNode extends SchemaComponent {
    /*
    * constructor
    */
    protected ElementNode(SchemaElement parent) throws XmlException {
        super(parent, 5);
    }

    /*
    * string attributes
    */
    protected void setStringAttribute(int key, String value) throws XmlException {
        // Keys other than 2 and 16 are ignored without error; a repeated key overwrites the
        // earlier value.
        switch (key) {
            case 2:
                this.id = value;
                break;
            case 16:
                base = normalizeValue(value);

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
        // Allowed kinds go to childList in arrival order with duplicates kept; the list is created
        // on first use, so it stays null when only an annotation or nothing is added.
        switch (child.kind) {
            case 1:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 21:
            {
                if (childList == null) {
                    childList = new ObjectList();
                }

                childList.add(child);
            }
            break;
            case 23: // at most one annotation child
            {
                // A second annotation fails with code "1", the same code AttributeList uses for a
                // duplicate attribute, while a forbidden kind fails with "3".
                if (annotation != null) {
                    throw new XmlException(2, "1", name +
                            " doesn't allow more than one " + child.name);
                }

                // Kept apart from childList; the cast requires a kind-23 child to be a
                // PropertyNode, otherwise ClassCastException is thrown.
                annotation = (PropertyNode) child;
            }
            break;
            default:
                throw new XmlException(2, "3", name +
                        " doesn't allow sub " + child.name);
        } // end switch

        return;
    }

    /*
    * attributes and children
    */
    protected transient String base; // 16: base

    protected transient String id; // 2: id

    protected transient PropertyNode annotation;

    protected transient ObjectList childList;

    /**
     * The transient fields, in the order readObject reads them back.
     */
    private synchronized void writeObject(ObjectOutputStream obs) throws IOException {
		obs.defaultWriteObject();
        obs.writeObject(base);
        obs.writeObject(id);
        obs.writeObject(annotation);
        obs.writeObject(childList);
    }

    private synchronized void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
		// Reads base, id, annotation and childList in the same order writeObject wrote them.
		ois.defaultReadObject();
        base = (String) ois.readObject();
        id = (String) ois.readObject();
        annotation = (PropertyNode) ois
                .readObject();

        childList = (ObjectList) ois
                .readObject();
    }
}
