/*
 * Models a selector component holding an id, an XPath string, its default namespace and at most
 * one annotation; no other child kind is accepted. The transient fields are written and read by
 * hand in one fixed order.
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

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

  protected void setStringAttribute(int k, String v)
    throws XmlException
  {
    // Attribute kinds other than 2, 25 and 26 are ignored, and the strings are stored as given,
    // without normalizeValue.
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
    // Throws at once: code "1" for a second annotation, code "3" for any other kind. The cast
    // matches createComponent building a PropertyNode for kind 23.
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
    out.writeObject(this.xpath);
    out.writeObject(this.xpathDefaultNamespace);
    out.writeObject(this.annotation);
  }

  private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
		in.defaultReadObject();
    this.id = (String) in.readObject();
    this.xpath = (String) in.readObject();
    this.xpathDefaultNamespace = (String) in.readObject();
    this.annotation = ((PropertyNode)in.readObject());
  }
}
