/*
 * Models a sequence group: occurrence bounds, an optional annotation and an ordered list of
 * particles that may include elements, groups, choices, nested sequences and wildcards. Attributes
 * and children arrive through setStringAttribute and addChild. The state is transient and
 * serialized by hand.
 */
package com.valsalia.xml;

import com.valsalia.global.ObjectList;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class SequenceDef extends SchemaComponent
{
  protected transient String id;
  protected transient int maxOccurs = 1;
  protected transient int minOccurs = 1;
  protected transient PropertyNode annotation;
  protected transient ObjectList particles;

  protected SequenceDef(SchemaElement schemaElement)
    throws XmlException
  {
    super(schemaElement, 12);
  }

  protected void setStringAttribute(int kind, String value)
    throws XmlException
  {
    switch (kind) {
    case 2:
      this.id = value;
      break;
    case 18:
      // Unbounded is stored as -1, which writeInt and readInt carry unchanged; a null value throws
      // NullPointerException here.
      if (value.equals("unbounded")) {
        this.maxOccurs = -1;
      }else {
        this.maxOccurs = BooleanParser.toInt(value);
      }break;
    case 19:
      // minOccurs is stored as parsed, with no range check here.
      this.minOccurs = BooleanParser.toInt(value);
      break;
    }
  }

  protected void addChild(SchemaComponent child)
    throws XmlException
  {
    // Errors are collected and thrown after the switch: "1" for a second annotation, "3" for other
    // kinds.
    XmlException ex = null;

    switch (child.kind) {
    // Kinds 2, 9, 11, 12 and 13 share one list created on first use, so nested sequences stay in
    // arrival order alongside the other particles.
    case 2:
    case 9:
    case 11:
    case 12:
    case 13:
      if (this.particles == null) {
        this.particles = new ObjectList();
      }

      this.particles.add(child);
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
    out.writeInt(this.maxOccurs);
    out.writeInt(this.minOccurs);
    out.writeObject(this.annotation);
    out.writeObject(this.particles);
  }

  private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
		in.defaultReadObject();
    this.id = (String) in.readObject();
    this.maxOccurs = in.readInt();
    this.minOccurs = in.readInt();
    this.annotation = ((PropertyNode)in.readObject());
    this.particles = ((ObjectList)in.readObject());
  }
}
