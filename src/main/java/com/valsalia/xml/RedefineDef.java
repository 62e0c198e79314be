/*
 * Models a schema component with an id, a schemaLocation and at most one annotation; any other
 * child kind is refused. The transient fields are written and read by hand in one fixed order.
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class RedefineDef extends SchemaComponent
{
  protected transient String id;
  protected transient String schemaLocation;
  protected transient PropertyNode annotation;

  protected RedefineDef(SchemaElement schemaElement)
    throws XmlException
  {
    // Kind 32 is COMP_INCLUDE, so elementName gives the name "xs:include", and createComponent
    // returns this class for that kind.
    super(schemaElement, 32);
  }

  protected void setStringAttribute(int kind, String value)
    throws XmlException
  {
    // Attribute kinds other than 2 and 44 are ignored.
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
    // Throws directly instead of collecting an error: a second annotation gives code "1", and any
    // other child gives code "3".
    switch (child.kind) {
    case 23:
      if (this.annotation != null) {
        throw new XmlException(2, "1", new StringBuffer().append(getName()).append(" doesn't allow more than one ").append(child.getName()).toString());
      }
      this.annotation = ((PropertyNode)child);
      return;
    default:
      throw new XmlException(2, "3", new StringBuffer().append(getName()).append(" doesn't allow sub ").append(child.getName()).toString());
    }
  }

  /**
   * Write order must match readObject.
   */
  private synchronized void writeObject(ObjectOutputStream out) throws IOException
  {
		out.defaultWriteObject();
    out.writeObject(this.id);
    out.writeObject(this.schemaLocation);
    out.writeObject(this.annotation);
  }

  private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
		in.defaultReadObject();
    this.id = (String) in.readObject();
    this.schemaLocation = (String) in.readObject();
    this.annotation = ((PropertyNode)in.readObject());
  }
}
