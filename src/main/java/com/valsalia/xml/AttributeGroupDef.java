/*
 * Models an attribute-group schema component that is either a named definition holding attributes
 * and a wildcard, or a reference that carries only an annotation. setStringAttribute records id,
 * name and a normalized ref. addChild sorts children by kind and throws XmlException on anything
 * the current form does not take. State is transient and carried by the private writeObject and
 * readObject pair in a fixed order.
 */
package com.valsalia.xml;

import com.valsalia.global.ObjectList;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class AttributeGroupDef extends SchemaComponent
{
  protected transient String id;
  protected transient String name;
  protected transient String ref;
  protected transient PropertyNode annotation;
  protected transient ObjectList attributes;
  protected transient ValueNode anyAttribute;

  protected AttributeGroupDef(SchemaElement schemaElement)
    throws XmlException
  {
    super(schemaElement, 8);
  }

  protected void setStringAttribute(int kind, String value)
    throws XmlException
  {
    switch (kind) {
    case 2:
      this.id = value;
      break;
    case 5:
      this.name = value;
      break;
    case 6:
      this.ref = normalizeValue(value);
      break;
    }
  }

  protected void addChild(SchemaComponent child)
    throws XmlException
  {
    // Messages include the group name; when name is null, StringBuffer.append writes the word null
    // in its place.
    XmlException ex = null;

    // Annotations are accepted in both forms, at most one.
    if (child.kind == 23)
    {
      if (this.annotation != null)
        ex = new XmlException(2, "1", new StringBuffer().append(getName()).append(" ").append(this.name).append(" doesn't allow more than one ").append(child.getName()).toString());
      else
        this.annotation = ((PropertyNode)child);
    }
    else if (this.name != null) {
      switch (child.kind) {
      // Attributes and nested attribute-group references share one lazily created list that keeps
      // arrival order.
      case 1:
      case 8:
        if (this.attributes == null)
        {
          this.attributes = new ObjectList();
        }

        this.attributes.add(child);
        break;
      case 14:
        // At most one wildcard; the ValueNode cast matches what createComponent builds for kind
        // 14.
        if (this.anyAttribute != null)
          ex = new XmlException(2, "1", new StringBuffer().append(getName()).append(" ").append(this.name).append(" doesn't allow more than one ").append(child.getName()).toString());
        else
          this.anyAttribute = ((ValueNode)child);
        break;
      default:
        ex = new XmlException(2, "3", new StringBuffer().append(getName()).append(" ").append(this.name).append(" doesn't allow sub ").append(child.getName()).toString());
      }

    }
    // a reference (no name) may only carry an annotation
    else ex = new XmlException(2, "3", new StringBuffer().append(getName()).append(" ").append(this.name).append(" doesn't allow sub ").append(child.getName()).toString());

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
    out.writeObject(this.attributes);
    out.writeObject(this.anyAttribute);
  }

  private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
		in.defaultReadObject();
    this.id = (String) in.readObject();
    this.name = (String) in.readObject();
    this.ref = (String) in.readObject();
    this.annotation = ((PropertyNode)in.readObject());
    this.attributes = ((ObjectList)in.readObject());
    this.anyAttribute = ((ValueNode)in.readObject());
  }
}
