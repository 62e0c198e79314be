/*
 * Gathers an element declaration from schema attributes and child components. String codes set the
 * name, the type name and the abstract, mixed and nillable flags, while integer codes set the
 * occurrence bounds. addChild sorts children by kind into single-valued slots or open lists. All
 * state is transient and is carried by the custom serialization hooks in one fixed order.
 */
package com.valsalia.xml;

import com.valsalia.global.ObjectList;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class ElementSpec extends SchemaComponent {

	protected transient boolean isAbstract;

	protected transient int minCount;

	protected transient int maxOccurs;

	protected transient String name;

	protected transient boolean mixed;

	protected transient String typeName;
	/**
	 * Starts true, so an element is nillable unless code 15 supplies another value.
	 */
	protected transient boolean nillable = true;

	protected transient PropertyNode propertyNode;

	protected transient SchemaComponent typeDef;

	protected transient SchemaComponent contentModel;
	protected transient ObjectList childList;
	protected transient ValueNode valueNode;

	protected transient ObjectList otherList;

	protected ElementSpec(SchemaElement schema) throws XmlException {
		super(schema, 3);

	}

	protected void setStringAttribute(int attribute, String value)
			throws XmlException {
		// Flag values are parsed through BooleanParser, and unlisted codes are ignored.
		switch (attribute) {
		case 2:
			name = value;
			break;
		case 5:
			typeName = value;
			break;
		case 11:
			isAbstract = BooleanParser.parseBoolean(value);
			break;
		case 14:
			mixed = BooleanParser.parseBoolean(value);
			break;
		case 15:
			nillable = BooleanParser.parseBoolean(value);
			break;

		}
	}

	protected void setIntAttribute(int attribute, int value) throws XmlException {
		switch (attribute) {
		case 12:
			minCount = value;
			break;
		case 13:
			maxOccurs = value;
			break;

		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {

		switch (child.kind) {
		case 23:
			if (propertyNode != null)
				throw new XmlException(2,"1",getName()
						+ " doesn't allow more than one " + child.getName());
			propertyNode = (PropertyNode) child;
			break;

		// Kinds 4, 6 and 7 share the one contentModel slot, so adding kind 4 and then kind 6
		// throws even though the kinds differ.
		case 4:
		case 6:
		case 7:
			if (contentModel != null)
				throw new XmlException(2,"1",getName()
						+ " doesn't allow more than one " + child.getName());
			contentModel = child;
			break;

		// Likewise, kinds 9 to 12 compete for the single typeDef slot.
		case 9:
		case 10:
		case 11:
		case 12:

			//以上4个只能又一个
			if (typeDef != null)
				throw new XmlException(2,"1",getName()
						+ " doesn't allow more than one " + child.getName());
			typeDef = child;
			break;

		// Kinds 1 and 8 have no limit; the list is created on first use, so it stays null when no
		// such child arrives.
		case 1:
		case 8:

			//以上2个开放
			if (childList == null)
				childList = new ObjectList();
			childList.add(child);
			break;

		case 14:
			if (valueNode != null)
				throw new XmlException(2,"1",getName()
						+ " doesn't allow more than one " + child.getName());
			valueNode = (ValueNode) child;
			break;

		// Kind 21 children are kept apart from childList, in their own lazily created list.
		case 21:
			if (otherList == null)
				otherList = new ObjectList();
			otherList.add(child);
			break;
		// Any other kind is refused with code "3", unlike the code "1" used for duplicates.
		default:
			throw new XmlException(2,"3",getName()
					+ " doesn't allow sub " + child.getName());
		}

	}

	private synchronized void writeObject(ObjectOutputStream os)
			throws IOException {
		os.defaultWriteObject();
		os.writeBoolean(isAbstract);
		os.writeInt(minCount);
		os.writeInt(maxOccurs);

		os.writeObject(name);
		os.writeBoolean(mixed);

		os.writeObject(typeName);
		os.writeBoolean(nillable);
		os.writeObject(propertyNode);
		// contentModel goes before typeDef here, and readObject reads them in that same order.
		// Both are read as SchemaComponent, so swapping the order on one side would silently load
		// each into the other field.
		os.writeObject(contentModel);
		os.writeObject(typeDef);
		os.writeObject(childList);
		os.writeObject(valueNode);
		os.writeObject(otherList);

	}

	private synchronized void readObject(ObjectInputStream is)
			throws IOException, ClassNotFoundException {
		is.defaultReadObject();
		isAbstract = is.readBoolean();
		minCount = is.readInt();
		maxOccurs = is.readInt();
		name = (String) is.readObject();
		mixed = is.readBoolean();
		typeName = (String) is.readObject();
		nillable = is.readBoolean();
		propertyNode = (PropertyNode) is.readObject();
		contentModel = (SchemaComponent) is.readObject();
		typeDef = (SchemaComponent) is.readObject();
		childList = (ObjectList) is.readObject();
		valueNode = (ValueNode) is.readObject();
		otherList = (ObjectList) is.readObject();

	}
}
