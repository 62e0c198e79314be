package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Schema component registered with kind 6; holds a name, a final flag and at most one annotation
 * plus one of two mutually exclusive child components.
 */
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
    super(context, 6);
  }

  /**
   * Only attribute types 2 and 14 are kept; any other type is silently ignored.
   */
  protected void setStringAttribute(int type, String value)
    throws XmlException
  {
    switch (type) {
    case 2:
      this.name = value;
      break;
    case 14:
      this.isFinal = BooleanParser.parseBoolean(value);
    }
  }

  /**
   * Kinds 5 and 27 exclude each other, so a second child of either kind, or one of each, is
   * rejected with code "1"; any kind other than 5, 23 or 27 fails with code "3".
   */
  protected void addChild(SchemaComponent child)
    throws XmlException
  {
    switch (child.kind) {
    case 5:
      if (this.complexType != null) {
        throw new XmlException(2, "1", new StringBuffer()
          .append(this.elementName)
          .append(" doesn't allow more than one ")
          .append(child.elementName)
          .toString());
      }
      if (this.simpleType != null) {
        throw new XmlException(2, "1", new StringBuffer()
          .append(this.elementName)
          .append(" doesn't allow coexistence of ")
          .append(child.elementName)
          .append(" and ")
          .append(this.simpleType.elementName)
          .toString());
      }
      this.complexType = ((ElementNode)child);
      break;
    case 23:
      if (this.annotation != null) {
        throw new XmlException(2, "1", new StringBuffer()
          .append(this.elementName)
          .append(" doesn't allow more than one ")
          .append(child.elementName)
          .toString());
      }
      this.annotation = ((PropertyNode)child);
      break;
    case 27:
      if (this.simpleType != null) {
        throw new XmlException(2, "1", new StringBuffer()
          .append(this.elementName)
          .append(" doesn't allow more than one ")
          .append(child.elementName)
          .toString());
      }
      if (this.complexType != null) {
        throw new XmlException(2, "1", new StringBuffer()
          .append(this.elementName)
          .append(" doesn't allow coexistence of ")
          .append(child.elementName)
          .append(" and ")
          .append(this.complexType.elementName)
          .toString());
      }
      this.simpleType = ((ComplexTypeElement)child);
      break;
    default:
      throw new XmlException(2, "3", new StringBuffer()
        .append(this.elementName)
        .append(" doesn't allow sub ")
        .append(child.elementName)
        .toString());
    }
  }

  /**
   * Field order here must match readState7 exactly, since the stream carries no field tags.
   */
  private synchronized void writeState7(ObjectOutputStream out) throws IOException {
    out.writeUTF(this.name);
    out.writeBoolean(this.isFinal);
    out.writeObject(this.annotation);
    out.writeObject(this.simpleType);
    out.writeObject(this.complexType);
  }

  /**
   * Reads back in the same order writeState7 wrote: name, final flag, annotation, then the two
   * child slots.
   */
  private synchronized void readState7(ObjectInputStream in) throws IOException, ClassNotFoundException {
    this.name = in.readUTF();
    this.isFinal = in.readBoolean();
    this.annotation = ((PropertyNode)in.readObject());
    this.simpleType = ((ComplexTypeElement)in.readObject());
    this.complexType = ((ElementNode)in.readObject());
  }
}
