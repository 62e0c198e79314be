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
  protected transient ObjectList children2;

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
        else if (value1.length() > 0 && !value1.equals(owner.expectedValue)) throw new XmlException(2, "err:XQST0058", new StringBuffer().append("value should be ").append(owner.expectedValue).append(", but met ").append(value1).toString());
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
      if (children2 == null) children2 = new ObjectList();
      children2.add(node);
      break;

    default:
      throw new XmlException(2, "3", new StringBuffer().append(name).append(" doesn't allow sub ").append(node.name).toString());
    }
  }

  /**
   * Field order here must match readState3 exactly. writeUTF rejects null strings, so every string
   * field must be set before writing.
   */
  private synchronized void writeState3(ObjectOutputStream s) throws IOException {
    s.writeBoolean(nillable);
    s.writeInt(blockFlags);
    s.writeUTF(defaultValue);
    s.writeUTF(namespace);
    s.writeBoolean(abstractFlag);
    s.writeInt(formFlags);
    s.writeUTF(value);
    s.writeBoolean(hasNoValue);
    s.writeUTF(expectedValue);
    s.writeUTF(annotation);
    s.writeUTF(documentation);
    s.writeObject(children2);
  }

  private synchronized void readState3(ObjectInputStream s) throws IOException, ClassNotFoundException {
    nillable = s.readBoolean();
    blockFlags = s.readInt();
    defaultValue = s.readUTF();
    namespace = s.readUTF();
    abstractFlag = s.readBoolean();
    formFlags = s.readInt();
    value = s.readUTF();
    hasNoValue = s.readBoolean();
    expectedValue = s.readUTF();
    annotation = s.readUTF();
    documentation = s.readUTF();
    children2 = (ObjectList)s.readObject();
  }
}
