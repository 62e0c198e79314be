package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.valsalia.global.ObjectList;

/**
 * Component of kind 17 holding a label, a name, a ref and a substitution group, with at most one
 * kind-23 and one kind-18 child plus any number of kind-19 children.
 */
class SequenceElement extends SchemaComponent {
  protected transient String label;
  protected transient String nameValue;
  protected transient String refValue;
  protected transient String substitutionGroup;
  transient PropertyNode sequence;
  transient SelectorDef group;
  transient ObjectList childList;

  protected SequenceElement(SchemaElement owner1) throws XmlException {
    super(owner1, 17);
  }

  /**
   * The ref and substitution-group values are normalized; the label and name are stored as given.
   */
  protected void setStringAttribute(int code, String value) throws XmlException {
    switch (code) {
    case 2:
      label = value;
      break;

    case 5:
      nameValue = value;
      break;

    case 6:
      refValue = normalizeValue(value);
      break;

    case 24:
      substitutionGroup = normalizeValue(value);
    }
  }

  /**
   * Error messages include nameValue, which may print as "null" if it was never set.
   */
  protected void addChild(SchemaComponent node) throws XmlException {
    switch (node.kind) {
    case 18:
      if (group != null) throw new XmlException(2, "1", new StringBuffer().append(name).append(" doesn't allow more than one ").append(node.name).toString());
      group = (SelectorDef)node;
      break;

    case 23:
      if (sequence != null) throw new XmlException(2, "1", new StringBuffer().append(name).append(" ").append(nameValue).append(" doesn't allow more than one ").append(node.name).toString());
      sequence = (PropertyNode)node;
      break;

    case 19:
      if (childList == null) childList = new ObjectList();
      childList.add(node);
      break;

    default:
      throw new XmlException(2, "3", new StringBuffer().append(name).append(" ").append(nameValue).append(" doesn't allow sub ").append(node.name).toString());
    }
  }

  /**
   * Order must match readObject, and the strings must be non-null.
   */
  private synchronized void writeObject(ObjectOutputStream s)
    throws IOException
  {
		s.defaultWriteObject();
    s.writeObject(label);
    s.writeObject(nameValue);
    s.writeObject(refValue);
    s.writeObject(sequence);
    s.writeObject(group);
    s.writeObject(childList);
    s.writeObject(substitutionGroup);
  }

  private synchronized void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
    label = (String) s.readObject();
    nameValue = (String) s.readObject();
    refValue = (String) s.readObject();
    sequence = (PropertyNode)s.readObject();
    group = (SelectorDef)s.readObject();
    childList = (ObjectList)s.readObject();
    substitutionGroup = (String) s.readObject();
  }
}
