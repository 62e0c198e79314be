package com.valsalia.xml;

/**
 * Schema component of kind 19 holding a name, value, type and at most one PropertyNode child.
 */
class TagNode extends SchemaComponent {

	protected transient String name;

	protected transient String value;

	protected transient String type;

	transient PropertyNode child;

	protected TagNode(SchemaElement grandfather) throws XmlException {
		super(grandfather, 19);
	}

	/**
	 * Attribute codes other than those listed are ignored.
	 */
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
				// A second child of kind 23 is rejected rather than replaced.
				if(this.child!=null)
					throw new XmlException(2, "1", displayName+" doesn't allow more than one "+child.displayName);
				this.child = (PropertyNode) child;
				return;

		}
		throw new XmlException(2, "3", displayName+" doesn't allow sub "+child.displayName);

	}
	/**
	 * Field order here must match readFields exactly.
	 */
	private synchronized void writeFields(java.io.ObjectOutputStream stream) throws java.io.IOException {
		stream.writeUTF(name);
		stream.writeUTF(value);
		stream.writeUTF(type);
		stream.writeObject(child);
	}

	private synchronized void readFields(java.io.ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException {
		name = stream.readUTF();
		value = stream.readUTF();
		type = stream.readUTF();
		child = (PropertyNode) stream.readObject();
	}
}
