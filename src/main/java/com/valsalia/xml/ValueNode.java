/*
 * Models a schema component of kind 14 with a key, a data object, two value lists, integer flags
 * and at most one property child. String attributes 2 and 20 set key and data, int attribute 23
 * sets flags, and other codes are ignored. The transient fields are serialized by hand.
 */
package com.valsalia.xml;

class ValueNode extends SchemaComponent {

	protected transient String key;

	protected transient Object data;

	protected transient com.valsalia.global.ObjectList values;

	protected transient com.valsalia.global.ObjectList extraValues;
	
	protected transient int flags;
	transient PropertyNode property;

	protected ValueNode(SchemaElement grandfather) throws XmlException {
		super(grandfather, 14);
	}

	protected void setStringAttribute(int att, String val) throws XmlException {
		switch (att) {

			case 2 :
				key = val;
				return;

			case 20 :
				// The data attribute is stored as a string but written as an object, so readObject
				// restores any serialized type.
				data = val;
				return;

		}
	}

	protected void setIntAttribute(int att, int val) throws XmlException {
		switch (att) {

			case 23 :
				flags = val;
				return;
				
		}
	}

	/**
	 * Only kind 23 is accepted: a second one throws code "1" and any other kind throws code "3".
	 */
	protected void addChild(SchemaComponent child) throws XmlException {
		switch (child.kind) {

			case 23 :
				if(this.property!=null)
					throw new XmlException(2, "1", getName()+" doesn't allow more than one "+child.getName());
				property = (PropertyNode) child;
				return;

		}
		throw new XmlException(2, "3", getName()+" doesn't allow sub "+child.getName());
	}

	/**
	 * Order of key, data, lists, flags and property must match readObject exactly.
	 */
	private synchronized void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException {
		stream.defaultWriteObject();
		stream.writeObject(key);
		stream.writeObject(data);
		stream.writeObject(values);
		stream.writeObject(extraValues);
		// Flags are written as a primitive int between the lists and the property, so readObject
		// must call readInt at the same point.
		stream.writeInt(flags);
		stream.writeObject(property);
	}

	private synchronized void readObject(java.io.ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException {
		stream.defaultReadObject();
		key = (String) stream.readObject();
		// Data is read without a cast, so it comes back as whatever serializable type writeObject
		// stored.
		data = stream.readObject();
		values = (com.valsalia.global.ObjectList) stream.readObject();
		extraValues = (com.valsalia.global.ObjectList) stream.readObject();
		flags = stream.readInt();
		property = (PropertyNode) stream.readObject();
	}
}
