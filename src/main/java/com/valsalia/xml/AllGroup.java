/*
 * Models an all-group schema component: setStringAttribute records the id and occurrence bounds,
 * addChild collects nested element and wildcard children, and a hand-written writeObject and
 * readObject pair carries that state through serialization. Both setters throw XmlException on
 * input the group rejects. Every field is transient, so the explicit writes are the only copy of
 * the state and must stay in step with the reads.
 */
package com.valsalia.xml;

import com.valsalia.global.ObjectList;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class AllGroup extends SchemaComponent
{
  protected transient String id;
  protected transient int maxOccurs = 1;
  protected transient int minOccurs = 1;
  protected transient PropertyNode annotation;
  protected transient ObjectList particles;

  protected AllGroup(SchemaElement schemaElement)
    throws XmlException
  {
    super(schemaElement, 10);
  }

  protected void setStringAttribute(int kind, String value)
    throws XmlException
  {
    switch (kind) {
    case 2:
      this.id = value;
      break;
    case 18:
      // Only 1 passes; the field is set before the check, so after a throw it keeps the rejected
      // number. Attribute kinds other than 2, 18 and 19 are ignored.
      this.maxOccurs = BooleanParser.toInt(value);

      if (this.maxOccurs != 1) {
        throw new XmlException(2, "err:FOAR0002", new StringBuffer().append(SchemaConstants.attributeName(kind)).append(" value should be 1, but used ").append(value).toString());
      }
      break;
    case 19:
      this.minOccurs = BooleanParser.toInt(value);

      // Values up to 1 break out; a parsed 2 reaches the throw with err:FOAR0002.
      if (this.minOccurs <= 1) break;
      throw new XmlException(2, "err:FOAR0002", new StringBuffer().append(SchemaConstants.attributeName(kind)).append(" value should be 0 or 1, but used ").append(value).toString());
    }

  }

  protected void addChild(SchemaComponent child)
    throws XmlException
  {
    // Code "1" marks a repeated child and "3" a kind the group does not take; the error is thrown
    // once, after the switch.
    XmlException exception = null;

    switch (child.kind) {
    case 2:
    case 13:
      // Kinds 2 and 13 share one list made on first use, so null means no particles yet and add
      // order is kept.
      if (this.particles == null)
      {
        this.particles = new ObjectList();
      }

      this.particles.add(child);
      break;
    case 23:
      if (this.annotation != null) {
        exception = new XmlException(2, "1", new StringBuffer().append(getName()).append(" doesn't allow more than one ").append(child.getName()).toString());
      }
      else
      {
        this.annotation = ((PropertyNode)child);
      }break;
    default:
      exception = new XmlException(2, "3", new StringBuffer().append(getName()).append(" doesn't allow sub ").append(child.getName()).toString());
    }

    if (exception != null)
      throw exception;
  }

  /**
   * Write order must match readObject exactly.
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
