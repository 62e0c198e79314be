package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Particle component of kind 21 holding a name, a reference, a default and at most one kind-23
 * child.
 */
class ParticleElement extends SchemaComponent {
  protected transient String elementName;
  protected transient String targetRef;
  protected transient String defaultValue;
  transient PropertyNode particle;

  protected ParticleElement(SchemaElement owner1) throws XmlException {
    super(owner1, 21);
  }

  protected void setStringAttribute(int code, String value) throws XmlException {
    switch (code) {
    case 2:
      elementName = value;
      break;

    case 26:
      defaultValue = value;
      break;

    case 27:
      targetRef = value;
    }
  }

  /**
   * A second kind-23 child fails with code "1"; every other kind fails with code "3".
   */
  protected void addChild(SchemaComponent node) throws XmlException {
    switch (node.kind) {
    case 23:
      if (particle != null) throw new XmlException(2, "1", new StringBuffer().append(name).append(" doesn't allow more than one ").append(node.name).toString());
      particle = (PropertyNode)node;
      break;

    default:
      throw new XmlException(2, "3", new StringBuffer().append(name).append(" doesn't allow sub ").append(node.name).toString());
    }
  }

  /**
   * The transient fields, in the order readObject reads them back.
   */
  private synchronized void writeObject(ObjectOutputStream s)
    throws IOException
  {
		s.defaultWriteObject();
    s.writeObject(elementName);
    s.writeObject(targetRef);
    s.writeObject(defaultValue);
    s.writeObject(particle);
  }

  private synchronized void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
    elementName = (String) s.readObject();
    targetRef = (String) s.readObject();
    defaultValue = (String) s.readObject();
    particle = (PropertyNode)s.readObject();
  }
}
