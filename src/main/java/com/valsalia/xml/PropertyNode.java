/*
 * Builds a schema component of kind 23 that holds a text attribute and an ordered list of children
 * of kinds 24 and 25. The list is created on the first add, and any other child kind throws an
 * XmlException. Its transient fields are saved through custom serialization.
 */
package com.valsalia.xml;

class PropertyNode extends SchemaComponent {

	protected transient String text;
	
	transient com.valsalia.global.ObjectList childList;
	protected PropertyNode(SchemaElement grandfather) throws XmlException {
		super(grandfather,23);
	}

	protected void setStringAttribute(int att, String val) throws XmlException {
		switch (att) {

			case 2 :
				text=val;
				return;

		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {
		switch(child.kind){
			case 24:
			case 25:
				// The list is created lazily, so a node without children keeps a null childList.
				if(this.childList==null)
					this.childList=new com.valsalia.global.ObjectList();
				this.childList.add(child);
				return;
				
		}
		throw new XmlException(2, "3", getName()+" doesn't allow sub "+child.getName());
	}
	/**
	 * Field order must match readObject.
	 */
	private synchronized void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException {
		stream.defaultWriteObject();
		stream.writeObject(text);
		stream.writeObject(childList);
	}

	/**
	 * Reads text and then childList in the order writeObject wrote them; a node that never got a
	 * child reads back a null list.
	 */
	private synchronized void readObject(java.io.ObjectInputStream stream) throws java.io.IOException, ClassNotFoundException {
		stream.defaultReadObject();
		text = (String) stream.readObject();
		childList=(com.valsalia.global.ObjectList) stream.readObject();
	}
	
}
