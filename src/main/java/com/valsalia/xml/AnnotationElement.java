/*
 * Collects a schema component's name, namespace and default value from string attribute codes. It
 * accepts at most one child, which must be of kind 23 and is kept as a PropertyNode. Because every
 * field is transient, custom serialization hooks carry them explicitly.
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class AnnotationElement extends SchemaComponent {

	protected transient String name;

	protected transient String namespace;

	protected transient String defaultValue;

	protected transient PropertyNode propertyNode;

	protected AnnotationElement(SchemaElement schema) throws XmlException {
		super(schema, 35);

	}

	protected void setStringAttribute(int attribute, String value)
			throws XmlException {
		// Attribute codes other than 2, 20 and 44 are ignored, leaving the fields unchanged.
		switch (attribute) {
		case 2:
			name = value;
			break;
		case 20:
			namespace = value;
			break;

		case 44:
			defaultValue = value;
			break;

		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {

		switch (child.kind) {

		case 23:
			// A second property child is rejected with code "1" instead of replacing the first
			// one.
			if (propertyNode != null)
				throw new XmlException(2,"1",getName()
						+ " doesn't allow more than one " + child.getName());

			propertyNode = (PropertyNode) child;
			break;
			

		default:
			throw new XmlException(2,"3",getName()
					+ " doesn't allow sub " + child.getName());
		}

	}

	private synchronized void writeObject(ObjectOutputStream os)
			throws IOException {
		os.defaultWriteObject();
		// The fields are transient, so defaultWriteObject skips them; they are written in a fixed
		// order that readObject must mirror exactly.
		os.writeObject(name);
		os.writeObject(namespace);
		os.writeObject(defaultValue);
		os.writeObject(propertyNode);

	}

	private synchronized void readObject(ObjectInputStream is)
			throws IOException, ClassNotFoundException {
		is.defaultReadObject();

		name = (String) is.readObject();
		namespace = (String) is.readObject();
		defaultValue = (String) is.readObject();
		propertyNode = (PropertyNode) is.readObject();
	}
}
