/*
 * Models a key identity constraint: an id, a name or a normalized ref, one selector and an ordered
 * list of fields. setStringAttribute fills the strings, and addChild places each child by kind,
 * throwing XmlException on a repeated annotation or selector or on any other kind. The transient
 * state is written and read by hand in one fixed order.
 */
package com.valsalia.xml;

import com.valsalia.global.ObjectList;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class KeyDef extends SchemaComponent
{
  protected transient String id;
  protected transient String name;
  protected transient String ref;
  transient PropertyNode annotation;
  transient SelectorDef selector;
  transient ObjectList fields;

  protected KeyDef(SchemaElement schemaElement)
    throws XmlException
  {
    super(schemaElement, 16);
  }

  protected void setStringAttribute(int k, String v)
    throws XmlException
  {
    switch (k) {
    case 2:
      this.id = v;
      break;
    case 5:
      this.name = v;
      break;
    case 6:
      this.ref = normalizeValue(v);
      break;
    }
  }

  protected void addChild(SchemaComponent child)
    throws XmlException
  {
    XmlException ex = null;

    // Casts rely on createComponent building a PropertyNode for kind 23 and a SelectorDef for kind
    // 18; kind 19 children go into the list without a cast.
    switch (child.kind) {
    case 23:
      if (this.annotation != null)
        ex = new XmlException(2, "1", new StringBuffer().append(getName()).append(" ").append(this.name).append(" doesn't allow more than one ").append(child.getName()).toString());
      else
        this.annotation = ((PropertyNode)child);
      break;
    case 18:
      // Unlike the other messages here, this one leaves out the key name.
      if (this.selector != null)
        ex = new XmlException(2, "1", new StringBuffer().append(getName()).append(" doesn't allow more than one ").append(child.getName()).toString());
      else
        this.selector = ((SelectorDef)child);
      break;
    case 19:
      // Fields may repeat; the list is made on first use and keeps arrival order, so null means
      // none were added.
      if (this.fields == null)
      {
        this.fields = new ObjectList();
      }

      this.fields.add(child);
      break;
    default:
      ex = new XmlException(2, "3", new StringBuffer().append(getName()).append(" ").append(this.name).append(" doesn't allow sub ").append(child.getName()).toString());
    }

    if (ex != null)
      throw ex;
  }

  /**
   * Write order must match readObject.
   */
  private synchronized void writeObject(ObjectOutputStream out) throws IOException
  {
		out.defaultWriteObject();
    out.writeObject(this.id);
    out.writeObject(this.name);
    out.writeObject(this.ref);
    out.writeObject(this.annotation);
    out.writeObject(this.selector);
    out.writeObject(this.fields);
  }

  private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
		in.defaultReadObject();
    this.id = (String) in.readObject();
    this.name = (String) in.readObject();
    this.ref = (String) in.readObject();
    this.annotation = ((PropertyNode)in.readObject());
    this.selector = ((SelectorDef)in.readObject());
    this.fields = ((ObjectList)in.readObject());
  }
}
