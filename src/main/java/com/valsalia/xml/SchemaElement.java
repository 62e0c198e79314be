package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.valsalia.global.ObjectList;

/**
 * Schema element component of kind 30; attribute codes and child kinds are the numeric codes the
 * builder passes in.
 */
class SchemaElement extends SchemaComponent {
  protected transient boolean nillable;
  protected transient int blockFlags;
  protected transient String defaultValue;
  protected transient String namespace;
  protected transient boolean abstractFlag;
  protected transient int formFlags;
  protected transient String value;
  transient boolean hasNoValue;
  private transient String expectedValue;
  protected transient String annotation;
  protected transient String documentation;
  protected transient ObjectList childList;

  protected SchemaElement(SchemaElement owner1) throws XmlException {
    super(owner1, 30);
  }

  protected void setStringAttribute(int code, String value1) throws XmlException {
    switch (code) {
    // Records the expected value; a nested element with a null value only sets hasNoValue and
    // stores null, so its own children then accept any value.
    case 7:
      // a nested element must repeat the owner's value; the outermost one defaults to ""
      if (owner != null) {
        // An empty string is accepted without comparison to the owner's value.
        if (value1 == null) hasNoValue = true;
        else if (value1.length() > 0 && owner.expectedValue != null && !value1.equals(owner.expectedValue)) throw new XmlException(2, "err:XQST0058", new StringBuffer().append("value should be ").append(owner.expectedValue).append(", but met ").append(value1).toString());
      } else if (value1 == null) value1 = "";
      // Stored even for nested elements, so grandchildren compare against this element's value
      // rather than the outermost one.
      expectedValue = value1;
      break;

    case 2:
      value = value1;
      break;

    case 31:
      documentation = value1;
      break;

    case 36:
      defaultValue = normalizeValue(value1);
      break;

    case 26:
      namespace = value1;
      break;

    case 39:
      annotation = value1;
    }
  }

  protected void setIntAttribute(int code, int value1) throws XmlException {
    switch (code) {
    case 38:
      formFlags = value1;
      break;

    case 35:
      blockFlags = value1;
      break;

    case 34:
      // Only the exact value 1 counts as true; any other int clears the flag.
      nillable = value1 == 1;
      break;

    case 37:
      abstractFlag = value1 == 1;
    }
  }

  /**
   * Accepts only the listed child kinds, in document order and with duplicates kept; any other
   * kind fails with code "3".
   */
  protected void addChild(SchemaComponent node) throws XmlException {
    switch (node.kind) {
    case 9:
    case 2:
    case 3:
    case 8:
    case 1:
    case 31:
    case 26:
    case 35:
    case 34:
    case 33:
    case 22:
    case 23:
    case 32:
      if (childList == null) childList = new ObjectList();
      childList.add(node);
      break;

    default:
      throw new XmlException(2, "3", new StringBuffer().append(name).append(" doesn't allow sub ").append(node.name).toString());
    }
  }

  /**
   * The transient fields, in the order readObject reads them back.
   */
  private synchronized void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();
    s.writeBoolean(nillable);
    s.writeInt(blockFlags);
    s.writeObject(defaultValue);
    s.writeObject(namespace);
    s.writeBoolean(abstractFlag);
    s.writeInt(formFlags);
    s.writeObject(value);
    s.writeBoolean(hasNoValue);
    s.writeObject(expectedValue);
    s.writeObject(annotation);
    s.writeObject(documentation);
    s.writeObject(childList);
  }

  private synchronized void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
    nillable = s.readBoolean();
    blockFlags = s.readInt();
    defaultValue = (String) s.readObject();
    namespace = (String) s.readObject();
    abstractFlag = s.readBoolean();
    formFlags = s.readInt();
    value = (String) s.readObject();
    hasNoValue = s.readBoolean();
    expectedValue = (String) s.readObject();
    annotation = (String) s.readObject();
    documentation = (String) s.readObject();
    childList = (ObjectList)s.readObject();
  }
}
