/*
 * Represents a schema component of kind 19 that stores name, value and type attributes under codes
 * 2, 25 and 26, and accepts at most one property child of kind 23. Unknown attribute codes are
 * ignored, other child kinds throw, and the transient fields travel through hand-written
 * serialization.
 */
package com.valsalia.xml;

class TagNode extends SchemaComponent {

	protected transient String name;

	protected transient String value;

	protected transient String type;

	transient PropertyNode child;

	protected TagNode(SchemaElement grandfather) throws XmlException {
		super(grandfather, 19);
	}

	protected void setStringAttribute(int att, String val) throws XmlException {
		switch (att) {

			case 2 :
				name = val;
				return;
				
			case 25 :
				value = val;
				return;
				
			case 26 :
				type = val;
				return;
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {
		switch (child.kind) {

			case 23 :
				// A second kind-23 child throws code "1" instead of replacing the first one.
				if(this.child!=null)
					throw new XmlException(2, "1", getName()+" doesn't allow more than one "+child.getName());
				this.child = (PropertyNode) child;
				return;

		}
		throw new XmlException(2, "3", getName()+" doesn't allow sub "+child.getName());

	}
	/**
	 * Field order here must match readObject exactly.
	 */
	private synchronized void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException {
		stream.defaultWriteObject();
		stream.writeObject(name);
		stream.writeObject(value);
		stream.writeObject(type);
		stream.writeObject(child);
	}

	/**
	 * Restores the fields in writeObject's order name, value, type, child; changing only one side
	 * misaligns every later field.
	 */
	private synchronized void readObject(java.io.ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException {
		stream.defaultReadObject();
		name = (String) stream.readObject();
		value = (String) stream.readObject();
		type = (String) stream.readObject();
		child = (PropertyNode) stream.readObject();
	}
}
