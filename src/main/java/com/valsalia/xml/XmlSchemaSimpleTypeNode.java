/*
 * Schema component, kind 6 by default, holding a name, a final flag, an optional kind 23
 * annotation and one of two alternative children: a kind 27 child stored in simpleType or a kind 5
 * child stored in complexType. addChild allows at most one of each and never both, so after any
 * sequence of successful calls at most one of simpleType and complexType is non-null. All fields
 * are transient and travel through the custom writeObject and readObject pair.
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class XmlSchemaSimpleTypeNode
  extends SchemaComponent
{
  protected transient String name;
  protected transient boolean isFinal;
  protected transient PropertyNode annotation;
  protected transient ComplexTypeElement simpleType;
  protected transient ElementNode complexType;

  protected XmlSchemaSimpleTypeNode(SchemaElement context)
    throws XmlException
  {
    // Passes kind 6 on to the two-argument constructor, which lets the same attribute and child
    // rules serve a different kind code.
    this(context, 6);
  }

  /**
   * For the components of the same shape under another kind (xs:simpleContent).
   */
  protected XmlSchemaSimpleTypeNode(SchemaElement context, int kind)
    throws XmlException
  {
    super(context, kind);
  }

  protected void setStringAttribute(int type, String value)
    throws XmlException
  {
    // Code 2 sets name and code 14 parses the final flag; any other code is ignored.
    switch (type) {
    case 2:
      this.name = value;
      break;
    case 14:
      this.isFinal = BooleanParser.parseBoolean(value);
    }
  }

  protected void addChild(SchemaComponent child)
    throws XmlException
  {
    switch (child.kind) {
    case 5:
      // The duplicate check runs before the coexistence check, so a second kind 5 child is
      // reported as "more than one" even when no kind 27 child exists.
      if (this.complexType != null) {
        throw new XmlException(2, "1", new StringBuffer()
          .append(getName())
          .append(" doesn't allow more than one ")
          .append(child.getName())
          .toString());
      }
      // Example: after a kind 27 child, adding a kind 5 child throws with a message naming both
      // components, and complexType stays null.
      if (this.simpleType != null) {
        throw new XmlException(2, "1", new StringBuffer()
          .append(getName())
          .append(" doesn't allow coexistence of ")
          .append(child.getName())
          .append(" and ")
          .append(this.simpleType.getName())
          .toString());
      }
      this.complexType = ((ElementNode)child);
      break;
    case 23:
      if (this.annotation != null) {
        throw new XmlException(2, "1", new StringBuffer()
          .append(getName())
          .append(" doesn't allow more than one ")
          .append(child.getName())
          .toString());
      }
      this.annotation = ((PropertyNode)child);
      break;
    case 27:
      // Same two checks as for kind 5 with the roles swapped, so the two children exclude each
      // other in either order of arrival.
      if (this.simpleType != null) {
        throw new XmlException(2, "1", new StringBuffer()
          .append(getName())
          .append(" doesn't allow more than one ")
          .append(child.getName())
          .toString());
      }
      if (this.complexType != null) {
        throw new XmlException(2, "1", new StringBuffer()
          .append(getName())
          .append(" doesn't allow coexistence of ")
          .append(child.getName())
          .append(" and ")
          .append(this.complexType.getName())
          .toString());
      }
      this.simpleType = ((ComplexTypeElement)child);
      break;
    default:
      // Any kind other than 5, 23 or 27 is rejected with code "3".
      throw new XmlException(2, "3", new StringBuffer()
        .append(getName())
        .append(" doesn't allow sub ")
        .append(child.getName())
        .toString());
    }
  }

  /**
   * Field order here must match readObject exactly, since the stream carries no field tags.
   */
  private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
    out.writeObject(this.name);
    // isFinal goes out as a primitive boolean between the name and the annotation, so readObject
    // must use readBoolean at that same point.
    out.writeBoolean(this.isFinal);
    out.writeObject(this.annotation);
    out.writeObject(this.simpleType);
    out.writeObject(this.complexType);
  }

  /**
   * Reads back in the same order writeObject wrote: name, final flag, annotation, then the two
   * child slots.
   */
  private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
    this.name = (String) in.readObject();
    this.isFinal = in.readBoolean();
    this.annotation = ((PropertyNode)in.readObject());
    this.simpleType = ((ComplexTypeElement)in.readObject());
    this.complexType = ((ElementNode)in.readObject());
  }
}
