package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * xs:group (kind 9): a named model group or a reference to one, with occurrence bounds; at most
 * one annotation and one of xs:all, xs:choice or xs:sequence.
 */
class GroupDef extends SchemaComponent {
	protected transient String id;
	protected transient String name;
	protected transient String ref;
	protected transient int maxOccurs = 1;
	protected transient int minOccurs = 1;
	protected transient PropertyNode annotation;
	protected transient SchemaComponent model;

	protected GroupDef(SchemaElement owner) throws XmlException {
		super(owner, 9);
	}

	protected void setStringAttribute(int kind, String value) throws XmlException {
		switch (kind) {
		case 2:
			this.id = value;
			break;
		case 5:
			this.name = value;
			break;
		case 6:
			this.ref = value;
			break;
		case 18:
			// "unbounded" is stored as -1.
			this.maxOccurs = value.equals("unbounded") ? -1 : BooleanParser.parseInt(value);
			break;
		case 19:
			this.minOccurs = BooleanParser.parseInt(value);
			break;
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {
		switch (child.kind) {
		case 23:
			this.annotation = onlyAnnotation(this.annotation, child);
			return;
		case 10:
		case 11:
		case 12:
			if (this.model != null) {
				throw new XmlException(2, "1", getName() + " doesn't allow coexistence of " + child.getName() + " and "
						+ this.model.getName());
			}
			this.model = child;
			return;
		default:
			throw notAllowed(child);
		}
	}

	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(this.id);
		out.writeObject(this.name);
		out.writeObject(this.ref);
		out.writeInt(this.maxOccurs);
		out.writeInt(this.minOccurs);
		out.writeObject(this.annotation);
		out.writeObject(this.model);
	}

	private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		this.id = (String) in.readObject();
		this.name = (String) in.readObject();
		this.ref = (String) in.readObject();
		this.maxOccurs = in.readInt();
		this.minOccurs = in.readInt();
		this.annotation = (PropertyNode) in.readObject();
		this.model = (SchemaComponent) in.readObject();
	}
}
