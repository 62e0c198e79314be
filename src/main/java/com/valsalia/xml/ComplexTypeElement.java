package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.valsalia.global.ObjectList;

/**
 * Restriction component of kind 27. Kinds 9 through 12 share a single content slot,
 * the facet kinds 36 to 51 collect into one list, and kinds 1 and 8 go to attributes.
 */
class ComplexTypeElement extends SchemaComponent {
  protected transient String base;
  protected transient String id;
  protected transient PropertyNode annotation;
  protected transient TypedNode simpleType;
  protected transient ObjectList facets;
  protected transient ObjectList attributes;
  protected transient ValueNode anyAttribute;
  protected transient ObjectList assertions;
  protected transient SimpleTypeNode openContent;
  protected transient SchemaComponent content;

  protected ComplexTypeElement(SchemaElement owner1) throws XmlException {
    super(owner1, 27);
  }

  protected void setStringAttribute(int code, String value) throws XmlException {
    switch (code) {
    case 2:
      id = value;
      break;

    case 16:
      base = normalizeValue(value);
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
      if (anyAttribute != null) throw new XmlException(2, "1", new StringBuffer().append(name).append(" doesn't allow more than one ").append(node.name).toString());
      anyAttribute = (ValueNode)node;
      break;

    case 7:
      if (openContent != null) throw new XmlException(2, "1", new StringBuffer().append(name).append(" doesn't allow more than one ").append(node.name).toString());
      openContent = (SimpleTypeNode)node;
      break;

    case 1:
    case 8:
      if (attributes == null) attributes = new ObjectList();
      attributes.add(node);
      break;

    case 23:
      if (annotation != null) throw new XmlException(2, "1", new StringBuffer().append(name).append(" doesn't allow more than one ").append(node.name).toString());
      annotation = (PropertyNode)node;
      break;

    case 26:
      if (simpleType != null) throw new XmlException(2, "1", new StringBuffer().append(name).append(" doesn't allow more than one ").append(node.name).toString());
      simpleType = (TypedNode)node;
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
      if (facets == null) facets = new ObjectList();
      facets.add(node);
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
    s.writeObject(base);
    s.writeObject(id);
    s.writeObject(annotation);
    s.writeObject(simpleType);
    s.writeObject(facets);
    s.writeObject(attributes);
    s.writeObject(anyAttribute);
    s.writeObject(assertions);
    s.writeObject(openContent);
    s.writeObject(content);
  }

  private synchronized void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
    base = (String) s.readObject();
    id = (String) s.readObject();
    annotation = (PropertyNode)s.readObject();
    simpleType = (TypedNode)s.readObject();
    facets = (ObjectList)s.readObject();
    attributes = (ObjectList)s.readObject();
    anyAttribute = (ValueNode)s.readObject();
    assertions = (ObjectList)s.readObject();
    openContent = (SimpleTypeNode)s.readObject();
    content = (SchemaComponent)s.readObject();
  }
}
