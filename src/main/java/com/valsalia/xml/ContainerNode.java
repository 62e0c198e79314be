/*
 * Schema component of kind KIND_29 that stores what it is given: one string under KIND_2, a
 * growing list of values under KIND_33, at most one PropertyNode child and any number of KIND_26
 * children. Every field is transient, so the private writeObject and readObject carry them in one
 * fixed order.
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import com.valsalia.global.ObjectList;

class ContainerNode extends SchemaComponent
{

	protected transient String text;

	protected transient ObjectList values;

	protected transient PropertyNode child;

	protected transient ObjectList children;

	protected ContainerNode(SchemaElement schema) throws XmlException
	{
		super(schema, NodeKinds.KIND_29);

	}

	protected void setStringAttribute(int kind, String value)
			throws XmlException
	{
		// Attribute kinds other than KIND_2 and KIND_33 fall through and are ignored.
		switch (kind)
		{
			case NodeKinds.KIND_2:
				this.text = value;

				break;
			case NodeKinds.KIND_33:
				// The list is created on the first KIND_33 value, so values stays null until then
				// and readers must allow for null.
				if (this.values == null)
					values = new ObjectList();

				this.values.add(normalizeValue(value));

				break;
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException
	{
		switch (child.kind)
		{
			case NodeKinds.KIND_23:
				// A second KIND_23 child throws with code "1" instead of replacing the first.
				if (this.child != null)
					throw new XmlException(2,
							"1", name
									+ " doesn't allow more than one "
									+ child.name);

				this.child = (PropertyNode) child;
				break;
			case NodeKinds.KIND_26:
				if (this.children == null)
					children = new ObjectList();

				children.add(child);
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
		// readObject reads text, values, child and children back in exactly this order; reordering
		// either side breaks deserialization.
		oos.defaultWriteObject();
		oos.writeObject(text);
		oos.writeObject(values);
		oos.writeObject(child);
		oos.writeObject(children);
	}

	private synchronized void readObject(ObjectInputStream ois)
			throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();
		text = (String) ois.readObject();
		values = (ObjectList)ois.readObject();
		child = (PropertyNode)ois.readObject();
		children = (ObjectList)ois.readObject();
	}
}
