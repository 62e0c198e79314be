/*
 * Models an alternative schema component, which holds a test expression, an optional type
 * reference and at most one inline simple or complex type. setStringAttribute stores four
 * attribute kinds, passing only the type through normalizeValue, and ignores the rest. addChild
 * requires the inline type children to be single and mutually exclusive, allows at most one
 * annotation, and throws XmlException otherwise. All fields are transient and travel only through
 * the private writeObject and readObject pair.
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class AlternativeDef extends SchemaComponent
{
  protected transient String id;
  protected transient String test;
  protected transient String type;
  protected transient String xpathDefaultNamespace;
  transient PropertyNode annotation;
  transient TypedNode simpleType;
  transient ElementSpec complexType;

  protected AlternativeDef(SchemaElement schemaElement)
    throws XmlException
  {
    super(schemaElement, 20);
  }

  protected void setStringAttribute(int kind, String value)
    throws XmlException
  {
    switch (kind) {
    case 2:
      this.id = value;
      break;
    case 8:
      // normalizeValue is inherited from SchemaComponent, where it returns the value unchanged.
      this.type = normalizeValue(value);
      break;
    case 26:
      this.xpathDefaultNamespace = value;
      break;
    case 27:
      this.test = value;
      break;
    }
  }

  protected void addChild(SchemaComponent child)
    throws XmlException
  {
    XmlException ex = null;

    // The casts below hold because SchemaConstants.createComponent builds a TypedNode for kind 26,
    // an ElementSpec for kind 3 and a PropertyNode for kind 23.
    switch (child.kind) {
    case 26:
      // A second simple type is refused before coexistence is checked, so the message names the
      // duplicate rather than the clash.
      if (this.simpleType != null)
        ex = new XmlException(2, "1", new StringBuffer().append(getName()).append(" doesn't allow more than one ").append(child.getName()).toString());
      else if (this.complexType != null)
        ex = new XmlException(2, "1", new StringBuffer().append(getName()).append(" doesn't allow coexistence of ").append(child.getName()).append(" and ").append(this.complexType.getName()).toString());
      else
        this.simpleType = ((TypedNode)child);
      break;
    case 3:
      // Mirror of the simple-type case: with a simple type already set, adding a complex type
      // gives a message naming both.
      if (this.complexType != null)
        ex = new XmlException(2, "1", new StringBuffer().append(getName()).append(" doesn't allow more than one ").append(child.getName()).toString());
      else if (this.simpleType != null)
        ex = new XmlException(2, "1", new StringBuffer().append(getName()).append(" doesn't allow coexistence of ").append(child.getName()).append(" and ").append(this.simpleType.getName()).toString());
      else
        this.complexType = ((ElementSpec)child);
      break;
    case 23:
      if (this.annotation != null)
        ex = new XmlException(2, "1", new StringBuffer().append(getName()).append(" doesn't allow more than one ").append(child.getName()).toString());
      else
        this.annotation = ((PropertyNode)child);
      break;
    default:
      ex = new XmlException(2, "3", new StringBuffer().append(getName()).append(" doesn't allow sub ").append(child.getName()).toString());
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
    out.writeObject(this.test);
    out.writeObject(this.type);
    out.writeObject(this.xpathDefaultNamespace);
    out.writeObject(this.annotation);
    out.writeObject(this.simpleType);
    out.writeObject(this.complexType);
  }

  private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
		in.defaultReadObject();
    this.id = (String) in.readObject();
    this.test = (String) in.readObject();
    this.type = (String) in.readObject();
    this.xpathDefaultNamespace = (String) in.readObject();
    this.annotation = ((PropertyNode)in.readObject());
    this.simpleType = ((TypedNode)in.readObject());
    this.complexType = ((ElementSpec)in.readObject());
  }
}
