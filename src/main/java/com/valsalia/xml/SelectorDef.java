package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Holds the xpath of an identity-constraint selector. Its only allowed child is one annotation.
 */
class SelectorDef extends SchemaComponent
{
  protected transient String id;
  protected transient String xpath;
  protected transient String xpathDefaultNamespace;
  transient PropertyNode annotation;

  protected SelectorDef(SchemaElement schemaElement)
    throws XmlException
  {
    super(schemaElement, 18);
  }

  /**
   * Attribute codes this element does not recognise are silently ignored.
   */
  protected void setStringAttribute(int k, String v)
    throws XmlException
  {
    switch (k) {
    case 2:
      this.id = v;
      break;
    case 25:
      this.xpath = v;
      break;
    case 26:
      this.xpathDefaultNamespace = v;
      break;
    }
  }

  protected void addChild(SchemaComponent child)
    throws XmlException
  {
    // Any child other than a single annotation is rejected with code "3".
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
    out.writeUTF(this.xpath);
    out.writeUTF(this.xpathDefaultNamespace);
    out.writeObject(this.annotation);
  }

  private synchronized void readFields(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    this.id = in.readUTF();
    this.xpath = in.readUTF();
    this.xpathDefaultNamespace = in.readUTF();
    this.annotation = ((PropertyNode)in.readObject());
  }
}
