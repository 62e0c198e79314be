/*
 * Schema component of kind 11 holding a name, occurrence bounds, an optional kind 23 annotation
 * and a list of child components of kinds 11, 12, 13, 9 and 2. setStringAttribute and addChild
 * fill the transient fields, which writeObject and readObject carry through serialization in a
 * fixed order.
 */
package com.valsalia.xml;

import com.valsalia.global.ObjectList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class XmlSchemaParticleNode
  extends SchemaComponent
{
  protected transient String name;
  /**
   * Both bounds default to 1 when their attribute is never set; maxOccurs of -1 stands for
   * unbounded.
   */
  protected transient int minOccurs = 1;
  protected transient int maxOccurs = 1;
  protected transient PropertyNode annotation;
  protected transient ObjectList childList;

  protected XmlSchemaParticleNode(SchemaElement context)
    throws XmlException
  {
    super(context, 11);
  }

  protected void setStringAttribute(int type, String value)
    throws XmlException
  {
    switch (type) {
    case 2:
      this.name = value;
      break;
    case 18:
      // maxOccurs: "unbounded" is stored as -1.
      if (value.equals("unbounded")) {
        this.maxOccurs = -1;
      } else
        this.maxOccurs = BooleanParser.parseInt(value);
      break;
    case 19:
      // Code 19 sets minOccurs, and codes other than 2, 18 and 19 are ignored.
      this.minOccurs = BooleanParser.parseInt(value);
    }
  }

  protected void addChild(SchemaComponent child)
    throws XmlException
  {
    switch (child.kind) {
    case 11:
    case 12:
    case 13:
    // Kind 11 is this component's own kind, so components of this kind can nest inside each other.
    case 9:
    case 2:
      // The list is created lazily, so childList stays null when no particle child was added.
      if (this.childList == null) this.childList = new ObjectList();
      // Repeated children of these kinds are all kept, unlike the single annotation slot.
      this.childList.add(child);
      break;
    case 23:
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
		out.defaultWriteObject();
    out.writeObject(this.name);
    // The bounds go out as raw ints, so the -1 for unbounded survives the round trip, and
    // childList may be written as null.
    out.writeInt(this.minOccurs);
    out.writeInt(this.maxOccurs);
    out.writeObject(this.annotation);
    out.writeObject(this.childList);
  }

  /**
   * Mirrors writeObject: name, minOccurs, maxOccurs, annotation, then childList; changing the
   * order in only one method misreads every later field.
   */
  private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
    this.name = (String) in.readObject();
    this.minOccurs = in.readInt();
    this.maxOccurs = in.readInt();
    this.annotation = ((PropertyNode)in.readObject());
    this.childList = ((ObjectList)in.readObject());
  }
}
