/*
 * Records a label from string code 2 and a count from integer code 17. It accepts at most one
 * child of kind 13, stored as a Particle, and one of kind 23, stored as a PropertyNode. Other
 * children are refused, and the transient state is serialized by hand.
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class SimpleTypeNode extends SchemaComponent {

	protected transient String label;

	protected transient int count;

	protected transient PropertyNode propertyNode;

	protected transient Particle particle;

	protected SimpleTypeNode(SchemaElement schema) throws XmlException {
		super(schema, 7);

	}

	protected void setStringAttribute(int attribute, String value)
			throws XmlException {
		switch (attribute) {
		case 2:
			label = value;
			break;

		}
	}

	protected void setIntAttribute(int attribute, int value) throws XmlException {
		// As with the string codes, any integer code other than 17 is ignored.
		switch (attribute) {

		case 17:
			count = value;
			break;

		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {

		switch (child.kind) {
		case 13:
			// A repeated child of either accepted kind throws code "1" rather than overwriting the
			// one already held.
			if (particle != null)
				throw new XmlException(2,"1",getName()
						+ " doesn't allow more than one " + child.getName());
			particle = (Particle) child;
			break;
		case 23:
			if (propertyNode != null)
				throw new XmlException(2,"1",getName()
						+ " doesn't allow more than one " + child.getName());
			propertyNode = (PropertyNode) child;
			break;
		
		default:
			// Kinds other than 13 and 23 are refused with code "3".
			throw new XmlException(2,"3",getName()
					+ " doesn't allow sub " + child.getName());
		}

	}

	private synchronized void writeObject(ObjectOutputStream os)
			throws IOException {
		os.defaultWriteObject();
		// The write order of label, count, propertyNode and particle must match readObject field
		// for field, since these transient fields are not covered by defaultWriteObject.
		os.writeObject(label);
		os.writeInt(count);
		os.writeObject(propertyNode);
		os.writeObject(particle);

	}

	private synchronized void readObject(ObjectInputStream is)
			throws IOException, ClassNotFoundException {
		is.defaultReadObject();
		label = (String) is.readObject();
		count = is.readInt();
		propertyNode = (PropertyNode) is.readObject();
		particle = (Particle) is.readObject();

	}
}
