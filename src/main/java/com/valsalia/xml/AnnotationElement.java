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
			if (propertyNode != null)
				throw new XmlException(2,"1",componentName
						+ " doesn't allow more than one " + child.componentName);

			propertyNode = (PropertyNode) child;
			break;
			

		default:
			throw new XmlException(2,"3",componentName
					+ " doesn't allow sub " + child.componentName);
		}

	}

	private synchronized void writeState(ObjectOutputStream os)
			throws IOException {
		os.writeUTF(name);
		os.writeUTF(namespace);
		os.writeUTF(defaultValue);
		os.writeObject(propertyNode);

	}

	private synchronized void readState(ObjectInputStream is)
			throws IOException, ClassNotFoundException {

		name = is.readUTF();
		namespace = is.readUTF();
		defaultValue = is.readUTF();
		propertyNode = (PropertyNode) is.readObject();
	}
}
