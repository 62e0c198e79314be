package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * xs:notation (kind 22): a notation's name and its public and system ids; at most one annotation.
 */
class NotationRefNode extends SchemaComponent {
	protected transient String id;
	protected transient String name;
	protected transient String publicId;
	protected transient String systemId;
	protected transient PropertyNode annotation;

	protected NotationRefNode(SchemaElement owner) throws XmlException {
		super(owner, 22);
	}

	protected void setStringAttribute(int kind, String value) throws XmlException {
		switch (kind) {
		case 2:
			this.id = value;
			break;
		case 5:
			this.name = value;
			break;
		case 28:
			this.publicId = value;
			break;
		case 29:
			this.systemId = value;
			break;
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {
		if (child.kind != 23) {
			throw notAllowed(child);
		}
		this.annotation = onlyAnnotation(this.annotation, child);
	}

	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(this.id);
		out.writeObject(this.name);
		out.writeObject(this.publicId);
		out.writeObject(this.systemId);
		out.writeObject(this.annotation);
	}

	private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		this.id = (String) in.readObject();
		this.name = (String) in.readObject();
		this.publicId = (String) in.readObject();
		this.systemId = (String) in.readObject();
		this.annotation = (PropertyNode) in.readObject();
	}
}
