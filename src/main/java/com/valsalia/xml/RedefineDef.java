package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Holds the id and schemaLocation attributes and at most one annotation.
 */
class RedefineDef extends SchemaComponent
{
  protected transient String id;
  protected transient String schemaLocation;
  protected transient PropertyNode annotation;

  protected RedefineDef(SchemaElement schemaElement)
    throws XmlException
  {
    super(schemaElement, 32);
  }

  protected void setStringAttribute(int kind, String value)
    throws XmlException
  {
    // Code 44 is the schemaLocation attribute; other codes are dropped.
    switch (kind) {
    case 2:
      this.id = value;
      break;
    case 44:
      this.schemaLocation = value;
      break;
    }
  }

  protected void addChild(SchemaComponent child)
    throws XmlException
  {
    // Only one annotation child is allowed; every other kind fails.
    switch (child.kind) {
    case 23:
      if (this.annotation != null) {
        throw new XmlException(2, "1", new StringBuffer().append(this.elementName).append(" doesn't allow more than one ").append(child.elementName).toString());
      }
      this.annotation = ((PropertyNode)child);
      return;
    default:
      throw new XmlException(2, "3", new StringBuffer().append(this.elementName).append(" doesn't allow sub ").append(child.elementName).toString());
    }
  }

  /**
   * Write order must match readFields.
   */
  private synchronized void writeFields(ObjectOutputStream out) throws IOException
  {
    out.writeUTF(this.id);
    out.writeUTF(this.schemaLocation);
    out.writeObject(this.annotation);
  }

  private synchronized void readFields(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    this.id = in.readUTF();
    this.schemaLocation = in.readUTF();
    this.annotation = ((PropertyNode)in.readObject());
  }
}
