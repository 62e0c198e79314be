package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Schema component registered with kind 21, holding a name, a namespace, a target name and at most
 * one annotation child.
 */
class XmlSchemaKeyRefNode
  extends SchemaComponent
{
  protected transient String name;
  protected transient String namespace;
  protected transient String targetName;
  transient PropertyNode annotation;

  protected XmlSchemaKeyRefNode(SchemaElement parent)
    throws XmlException
  {
    super(parent, 21);
  }

  protected void setStringAttribute(int type, String value)
    throws XmlException
  {
    switch (type) {
    case 2:
      this.name = value;
      break;
    case 26:
      this.targetName = value;
      break;
    case 27:
      this.namespace = value;
    }
  }

  /**
   * Only an annotation (kind 23) may be added, and only once; anything else fails with code "3".
   */
  protected void addChild(SchemaComponent child)
    throws XmlException
  {
    switch (child.kind) {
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
    default:
      throw new XmlException(2, "3", new StringBuffer()
        .append(this.elementName)
        .append(" doesn't allow sub ")
        .append(child.elementName)
        .toString());
    }
  }

  /**
   * writeUTF throws on a null string, so name, namespace and target name must all be set before
   * this runs.
   */
  private synchronized void writeState8(ObjectOutputStream out) throws IOException {
    out.writeUTF(this.name);
    out.writeUTF(this.namespace);
    out.writeUTF(this.targetName);
    out.writeObject(this.annotation);
  }

  /**
   * Must mirror writeState8 field for field, in the same order.
   */
  private synchronized void readState8(ObjectInputStream in) throws IOException, ClassNotFoundException {
    this.name = in.readUTF();
    this.namespace = in.readUTF();
    this.targetName = in.readUTF();
    this.annotation = ((PropertyNode)in.readObject());
  }
}
