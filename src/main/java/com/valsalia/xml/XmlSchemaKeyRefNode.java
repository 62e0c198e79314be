/*
 * Schema component of kind 50 that gathers three string attributes and at most one kind 23 child
 * as setStringAttribute and addChild are called. Its whole state lives in transient fields,
 * carried through Java serialization by the writeObject and readObject pair.
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The assertion facet (kind 50), holding a name, a namespace, a target name and at most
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
    super(parent, 50);
  }

  protected void setStringAttribute(int type, String value)
    throws XmlException
  {
    // Code 2 sets name, 26 targetName and 27 namespace; any other code is ignored silently, and a
    // repeated code overwrites the earlier value.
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

  protected void addChild(SchemaComponent child)
    throws XmlException
  {
    switch (child.kind) {
    case 23:
      // A second kind 23 child raises XmlException with code "1", while any other child kind is
      // rejected below with code "3".
      if (this.annotation != null) {
        throw new XmlException(2, "1", new StringBuffer()
          .append(getName())
          .append(" doesn't allow more than one ")
          .append(child.getName())
          .toString());
      }
      this.annotation = ((PropertyNode)child);
      break;
    default:
      throw new XmlException(2, "3", new StringBuffer()
        .append(getName())
        .append(" doesn't allow sub ")
        .append(child.getName())
        .toString());
    }
  }

  /**
   * The transient fields, in the order readObject reads them back.
   */
  private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		// defaultWriteObject writes the non-transient state first, so readObject must call
		// defaultReadObject before it reads the four transient fields.
		out.defaultWriteObject();
    out.writeObject(this.name);
    out.writeObject(this.namespace);
    out.writeObject(this.targetName);
    out.writeObject(this.annotation);
  }

  /**
   * Must mirror writeObject field for field, in the same order.
   */
  private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
    this.name = (String) in.readObject();
    this.namespace = (String) in.readObject();
    this.targetName = (String) in.readObject();
    this.annotation = ((PropertyNode)in.readObject());
  }
}
