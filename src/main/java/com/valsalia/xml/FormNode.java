/*
 * Collects a schema component of kind 28 that records a label, a normalized description, at most
 * one property child and at most one typed value child. Any other child is rejected with an
 * XmlException. Its transient fields are written and read by hand through custom serialization.
 */
package com.valsalia.xml;

class FormNode extends SchemaComponent {

	protected transient String label;
	protected transient String description;
	protected transient PropertyNode propertyNode;
	protected transient TypedNode valueNode;

	protected FormNode(SchemaElement father) throws XmlException {
		super(father,28);
	}
	protected void setStringAttribute(int att, String val) throws XmlException {
		// Attribute code 2 sets the label as given and code 32 stores a normalized description;
		// any other code is ignored without error.
		switch (att) {

			case 2 :
				label=val;
				return;

			case 32 :
				description=normalizeValue(val);
				return;
				
		}
	}

	/**
	 * Kind 23 fills propertyNode and kind 26 fills valueNode, and a second child of either kind
	 * throws code "1". The casts assume those kinds carry those classes.
	 */
	protected void addChild(SchemaComponent child) throws XmlException {
		switch(child.kind){
			case 23:
				if(propertyNode!=null)
					throw new XmlException(2, "1", getName()+" doesn't allow more than one "+child.getName());
				propertyNode=(PropertyNode) child;
				return;
			case 26:
				if(valueNode!=null)
					throw new XmlException(2, "1", getName()+" doesn't allow more than one "+child.getName());
				valueNode=(TypedNode) child;
				return;
		}
		throw new XmlException(2, "3", getName()+" doesn't allow sub "+child.getName());

	}
	
	/**
	 * Field order must match readObject.
	 */
	private synchronized void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException {
		stream.defaultWriteObject();
		stream.writeObject(label);
		stream.writeObject(description);
		stream.writeObject(propertyNode);
		stream.writeObject(valueNode);
	}

	/**
	 * Reads the four fields in the order writeObject wrote them.
	 */
	private synchronized void readObject(java.io.ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException {
		stream.defaultReadObject();
		label = (String) stream.readObject();
		description=(String) stream.readObject();
		propertyNode=(PropertyNode) stream.readObject();
		valueNode=(TypedNode) stream.readObject();
	}

}
