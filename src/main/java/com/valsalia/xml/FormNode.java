package com.valsalia.xml;

/**
 * Kind 28 component with a label, a normalized description and at most one property and one value
 * child.
 */
class FormNode extends SchemaComponent {

	protected transient String label;
	protected transient String description;
	protected transient PropertyNode propertyNode;
	protected transient TypedNode valueNode;

	protected FormNode(SchemaElement father) throws XmlException {
		super(father,28);
	}
	protected void setStringAttribute(int att, String val) throws XmlException {
		switch (att) {

			case 2 :
				label=val;
				return;

			case 32 :
				// The description is normalized, unlike the label stored as given.
				description=normalizeValue(val);
				return;
				
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {
		switch(child.kind){
			case 23:
				// Each child kind may occur once; a duplicate throws instead of replacing.
				if(propertyNode!=null)
					throw new XmlException(2, "1", displayName+" doesn't allow more than one "+child.displayName);
				propertyNode=(PropertyNode) child;
				return;
			case 26:
				if(valueNode!=null)
					throw new XmlException(2, "1", displayName+" doesn't allow more than one "+child.displayName);
				valueNode=(TypedNode) child;
				return;
		}
		throw new XmlException(2, "3", displayName+" doesn't allow sub "+child.displayName);

	}
	
	/**
	 * Field order must match readFields.
	 */
	private synchronized void writeFields(java.io.ObjectOutputStream stream) throws java.io.IOException {
		stream.writeUTF(label);
		stream.writeUTF(description);
		stream.writeObject(propertyNode);
		stream.writeObject(valueNode);
	}

	private synchronized void readFields(java.io.ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException {
		label = stream.readUTF();
		description=stream.readUTF();
		propertyNode=(PropertyNode) stream.readObject();
		valueNode=(TypedNode) stream.readObject();
	}

}
