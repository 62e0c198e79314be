/*
 * Records the public and system identifiers of a notation declaration and refuses any child
 * component. The three transient fields are streamed by hand, the same way in both directions.
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.valsalia.global.ObjectList;

class NotationDecl extends SchemaComponent
{
	protected transient String publicId;
	protected transient String systemId;
	transient ObjectList nodeList;
	
	protected NotationDecl(SchemaElement definition) throws XmlException
	{
		super(definition, 25);
	}
	
	/**
	 * Only ids 30 and 31 are stored; any other id is ignored.
	 */
	protected void setStringAttribute(int attrName, String value) throws XmlException
	{
		switch(attrName)
		{
			case 30: publicId = value; break;
			case 31: systemId = value; break;
		}
	}

	/**
	 * Every child is refused, so this component is always a leaf.
	 */
	protected void addChild(SchemaComponent node) throws XmlException
	{
		throw new XmlException(2,"3",name +" doesn't allow sub " + node.name);
	}
	
	/**
	 * The transient fields, in the order readObject reads them back.
	 */
	private synchronized void writeObject(ObjectOutputStream out) throws IOException
	{
		// The default state is written first, then the three fields in the order readObject
		// expects them.
		out.defaultWriteObject();
		out.writeObject(publicId);
		out.writeObject(systemId);
		out.writeObject(nodeList);
	}
	
	private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		publicId = (String) in.readObject();
		systemId = (String) in.readObject();
		nodeList = (ObjectList)in.readObject();
	}
}
