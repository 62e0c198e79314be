package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.valsalia.global.ObjectList;

/**
 * A schema component that records a notation's public and system identifiers; it accepts no child
 * components.
 */
class NotationDecl extends SchemaComponent
{
	protected transient String publicId;
	protected transient String systemId;
	transient ObjectList nodeList;
	
	protected NotationDecl(SchemaElement definition) throws XmlException
	{
		super(definition, 25);
	}
	
	protected void setStringAttribute(int attrName, String value) throws XmlException
	{
		switch(attrName)
		{
			// Attribute codes other than 30 and 31 are ignored without error.
			case 30: publicId = value; break;
			case 31: systemId = value; break;
		}
	}

	protected void addChild(SchemaComponent node) throws XmlException
	{
		throw new XmlException(2,"3",name +" doesn't allow sub " + node.name);
	}
	
	/**
	 * Field order must match deserializeState exactly. writeUTF throws NullPointerException if
	 * either identifier was never set.
	 */
	private synchronized void serializeState(ObjectOutputStream out) throws IOException
	{
		out.writeUTF(publicId);
		out.writeUTF(systemId);
		out.writeObject(nodeList);
	}
	
	private synchronized void deserializeState(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		publicId = in.readUTF();
		systemId = in.readUTF();
		nodeList = (ObjectList)in.readObject();
	}
}
