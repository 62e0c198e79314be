/*
 * Schema component of kind KIND_31 that records a text and a boolean flag from string attributes
 * and an int from a KIND_17 attribute. It also holds at most one Particle (KIND_13) and one
 * PropertyNode (KIND_23) child; any other child kind throws with code "3". Every field is
 * transient and carried by the private serialization methods.
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class DirectiveNode extends SchemaComponent
{

	protected transient boolean flag;

	protected transient String text;

	protected transient int kind2;

	protected transient PropertyNode child;

	protected transient Particle target;

	protected DirectiveNode(SchemaElement schema) throws XmlException
	{
		super(schema, NodeKinds.KIND_31);
	}

	protected void setStringAttribute(int attr, String value)
			throws XmlException
	{
		// Unlisted attribute kinds fall through and are ignored, here and in setIntAttribute.
		switch (attr)
		{
			case NodeKinds.KIND_2:
				this.text = value;
				break;
			case NodeKinds.KIND_40:
				this.flag = BooleanParser.parse(value);

				break;
		}
	}

	protected void setIntAttribute(int kind, int value) throws XmlException
	{
		switch (kind)
		{
			case NodeKinds.KIND_17:
				this.kind2 = value;
				break;
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException
	{
		switch (child.kind)
		{
			case NodeKinds.KIND_13:
				// Both single-child slots reject a second child with code "1" rather than
				// overwriting; a slot never filled stays null.
				if (this.target != null)
					throw new XmlException(2,
							"1", name
									+ " doesn't allow more than one "
									+ child.name);

				this.target = (Particle) child;
				break;
			case NodeKinds.KIND_23:
				if (this.child != null)
					throw new XmlException(2,
							"1", name
									+ " doesn't allow more than one "
									+ child.name);

				this.child = (PropertyNode) child;
				break;
			default:
				throw new XmlException(2,
						"3", name
								+ " doesn't allow sub " + child.name);
		}
	}

	private synchronized void writeObject(ObjectOutputStream oos)
			throws IOException
	{
		oos.defaultWriteObject();
		// readObject must read fields in this same order and with the same types.
		oos.writeBoolean(flag);
		oos.writeObject(text);
		oos.writeInt(kind2);
		oos.writeObject(child);
		oos.writeObject(target);
	}

	private synchronized void readObject(ObjectInputStream ois)
			throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();
		// flag and kind2 use primitive reads, so they come back as values, while text, child and
		// target can come back null.
		flag = ois.readBoolean();
		text = (String) ois.readObject();
		kind2 = ois.readInt();
		child = (PropertyNode)ois.readObject();
		target = (Particle)ois.readObject();
	}
}
