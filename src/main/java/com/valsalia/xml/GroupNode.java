/*
 * Schema component of kind KIND_34 holding a text (KIND_2), a label (KIND_44) and one ordered list
 * of sub-components. Eight child kinds go into that list in arrival order; anything else throws
 * with code "3".
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import com.valsalia.global.ObjectList;

class GroupNode extends SchemaComponent
{

	protected transient String text;

	protected transient String label;

	protected transient ObjectList children;

	protected GroupNode(SchemaElement schema) throws XmlException
	{
		super(schema, NodeKinds.KIND_34);

	}

	protected void setStringAttribute(int kind, String value)
			throws XmlException
	{
		switch (kind)
		{
			case NodeKinds.KIND_2:
				this.text = value;

				break;
			case NodeKinds.KIND_44:
				this.label = value;

				break;
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException
	{
		switch (child.kind)
		{
			// There is no single-child check here: several KIND_23 children are all kept, unlike
			// in ContainerNode and DirectiveNode.
			case NodeKinds.KIND_23:
			case NodeKinds.KIND_26:
			case NodeKinds.KIND_3:
			case NodeKinds.KIND_1:
			case NodeKinds.KIND_22:
			case NodeKinds.KIND_8:
			case NodeKinds.KIND_9:
			case NodeKinds.KIND_2:
				// children stays null until the first accepted child, and readObject can restore
				// it as null too.
				if (children == null)
					children = new ObjectList();

				children.add(child);
				break;
			default:
				throw new XmlException(2,
						"3", this.name
								+ " doesn't allow sub " + child.name);
		}
	}

	private synchronized void writeObject(ObjectOutputStream oos)
			throws IOException
	{
		oos.defaultWriteObject();
		// Text, label and children are written explicitly and restored by readObject.
		oos.writeObject(text);
		oos.writeObject(label);
		oos.writeObject(children);
	}

	private synchronized void readObject(ObjectInputStream ois)
			throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();
		text = (String) ois.readObject();
		label=(String) ois.readObject();
		children = (ObjectList) ois.readObject();
	}

}
