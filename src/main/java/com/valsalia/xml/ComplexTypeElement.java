package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.valsalia.global.ObjectList;

/**
 * Complex type component of kind 27. Kinds 9 through 12 share a single content slot,
 * attribute-like kinds 36 to 51 collect into one list, and kinds 1 and 8 go to particles.
 */
class ComplexTypeElement extends SchemaComponent {
  protected transient String typeName;
  protected transient String tagValue;
  protected transient PropertyNode sequence;
  protected transient TypedNode simpleContent;
  protected transient ObjectList attributes2;
  protected transient ObjectList particles;
  protected transient ValueNode complexContent;
  protected transient ObjectList assertions;
  protected transient SimpleTypeNode simpleType;
  protected transient SchemaComponent content;

  protected ComplexTypeElement(SchemaElement owner1) throws XmlException {
    super(owner1, 27);
  }

  protected void setStringAttribute(int code, String value) throws XmlException {
    switch (code) {
    case 2:
      tagValue = value;
      break;

    case 16:
      typeName = normalizeValue(value);
    }
  }

  /**
   * Single-valued slots fail with code "1" on a second child; unlisted kinds fail with code "3".
   */
  protected void addChild(SchemaComponent node) throws XmlException {
    switch (node.kind) {
    case 9:
    case 10:
    case 11:
    case 12:
      // Kinds 9 to 12 are mutually exclusive: any one of them fills content and blocks the others.
      if (content != null) throw new XmlException(2, "1", new StringBuffer().append(name).append(" doesn't allow more than one ").append(node.name).toString());
      content = node;
      break;

    case 14:
      if (complexContent != null) throw new XmlException(2, "1", new StringBuffer().append(name).append(" doesn't allow more than one ").append(node.name).toString());
      complexContent = (ValueNode)node;
      break;

    case 7:
      if (simpleType != null) throw new XmlException(2, "1", new StringBuffer().append(name).append(" doesn't allow more than one ").append(node.name).toString());
      simpleType = (SimpleTypeNode)node;
      break;

    case 1:
    case 8:
      if (particles == null) particles = new ObjectList();
      particles.add(node);
      break;

    case 23:
      if (sequence != null) throw new XmlException(2, "1", new StringBuffer().append(name).append(" doesn't allow more than one ").append(node.name).toString());
      sequence = (PropertyNode)node;
      break;

    case 26:
      if (simpleContent != null) throw new XmlException(2, "1", new StringBuffer().append(name).append(" doesn't allow more than one ").append(node.name).toString());
      simpleContent = (TypedNode)node;
      break;

    case 21:
      if (assertions == null) assertions = new ObjectList();
      assertions.add(node);
      break;

    case 36:
    case 37:
    case 38:
    case 39:
    case 40:
    case 41:
    case 42:
    case 43:
    case 44:
    case 45:
    case 46:
    case 47:
    case 48:
    case 49:
    case 50:
    case 51:
      if (attributes2 == null) attributes2 = new ObjectList();
      attributes2.add(node);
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
    s.writeObject(typeName);
    s.writeObject(tagValue);
    s.writeObject(sequence);
    s.writeObject(simpleContent);
    s.writeObject(attributes2);
    s.writeObject(particles);
    s.writeObject(complexContent);
    s.writeObject(assertions);
    s.writeObject(simpleType);
    s.writeObject(content);
  }

  private synchronized void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
    typeName = (String) s.readObject();
    tagValue = (String) s.readObject();
    sequence = (PropertyNode)s.readObject();
    simpleContent = (TypedNode)s.readObject();
    attributes2 = (ObjectList)s.readObject();
    particles = (ObjectList)s.readObject();
    complexContent = (ValueNode)s.readObject();
    assertions = (ObjectList)s.readObject();
    simpleType = (SimpleTypeNode)s.readObject();
    content = (SchemaComponent)s.readObject();
  }
}
