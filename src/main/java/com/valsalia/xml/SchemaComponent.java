/*
 * Base for schema components: it keeps the owning SchemaElement and a kind code whose name, from
 * SchemaConstants.elementName, becomes the XmlElement name. Subclasses override the no-op
 * setStringAttribute and addChild to accept attributes and children, and may use the helpers that
 * build the standard error messages. When serialized, Java calls this class's writeObject and
 * readObject before a subclass's own pair.
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class SchemaComponent extends XmlElement
{
  protected transient SchemaElement owner;
  protected transient int kind;
  protected transient boolean checked = true;

  protected void setStringAttribute(int i, String s)
    throws XmlException
  {
  }

  protected void setIntAttribute(int i, int value)
    throws XmlException
  {
  }

  /**
   * i must index SchemaConstants.elementName: 1 to 51 give a name, 0 gives null, and anything else
   * throws ArrayIndexOutOfBoundsException.
   */
  SchemaComponent(SchemaElement schemaElement, int i)
    throws XmlException
  {
    super(SchemaConstants.elementName(i));
    this.owner = schemaElement;
    this.kind = i;
  }

  protected void addChild(SchemaComponent schemaComponent)
    throws XmlException
  {
  }

  /**
   * The annotation child, of which a component takes one only.
   */
  protected final PropertyNode onlyAnnotation(PropertyNode current, SchemaComponent child)
    throws XmlException
  {
    if (current != null) {
      throw new XmlException(2, "1", getName() + " doesn't allow more than one " + child.getName());
    }
    return (PropertyNode) child;
  }

  /**
   * For a child this component does not take.
   */
  protected final XmlException notAllowed(SchemaComponent child)
  {
    return new XmlException(2, "3", getName() + " doesn't allow sub " + child.getName());
  }

  /**
   * Identity here; subclasses pass type and ref values through it.
   */
  public String normalizeValue(String value)
    throws XmlException
  {
    return value;
  }

  /**
   * Field order must match readObject.
   */
  private synchronized void writeObject(ObjectOutputStream out) throws IOException
  {
		out.defaultWriteObject();

    out.writeBoolean(this.checked);
    out.writeInt(this.kind);
    // Writing the owner writes its reachable objects as well, and a reference shared within one
    // stream is written once.
    out.writeObject(this.owner);

  }

  private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
		in.defaultReadObject();
    this.checked = in.readBoolean();
    this.kind = in.readInt();
    this.owner = ((SchemaElement)in.readObject());
  }
}
