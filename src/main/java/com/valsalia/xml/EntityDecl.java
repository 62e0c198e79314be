/*
 * Holds one entity declaration: its name, type and normalized value. It also holds up to three
 * kinds of sub-component: one external-id selector, one property node and any number of kind-19
 * children. Strings arrive through setStringAttribute and children through addChild. The transient
 * fields are streamed by hand in matching order.
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.valsalia.global.ObjectList;

class EntityDecl extends SchemaComponent
{
	protected transient String entityName;
	protected transient String entityType;
	protected transient String entityValue;
	// --------- sub properties -----------
    transient PropertyNode notation;
	transient SelectorDef externalId;
    transient ObjectList childList;
	
	protected EntityDecl(SchemaElement definition) throws XmlException
	{
		super(definition,15);
	}

	/**
	 * Only the value is normalized; the name and type are stored as given. Unknown ids are
	 * ignored.
	 */
	protected void setStringAttribute(int attrName, String value) throws XmlException
	{
		switch(attrName)
		{
			case 2: entityName = value; break;
			case 5: entityType = value; break;
			case 6: entityValue = normalizeValue(value); break;
		}
	}
	
	/**
	 * Kinds 18 and 23 are each accepted only once, and a repeat raises XmlException. Kind 19 may
	 * repeat and is appended in arrival order. For kind 23 and for rejected kinds, the message
	 * includes entityType, which reads "null" if the type attribute has not been set before the
	 * child arrives.
	 */
	protected void addChild(SchemaComponent node) throws XmlException
	{
		switch(node.kind)
		{
			case 18:
				if(externalId!=null)
					throw new XmlException(2,"1",name +" doesn't allow more than one "+node.name);
				externalId = (SelectorDef)node;
				break;
		    case 19:
				if(childList==null) childList = new ObjectList();
				childList.add(node);
				break;
            case 23:
                if(notation!=null)
                    throw new XmlException(2,"1",name +" "+entityType+" doesn't allow more than one "+node.name);
                notation = (PropertyNode)node;
                break;
			default: throw new XmlException(2,"3",name +" "+entityType+" doesn't allow sub " + node.name);
		}
	}
	
	/**
	 * The transient fields, in the order readObject reads them back.
	 */
	private synchronized void writeObject(ObjectOutputStream out) throws IOException
	{
		// The default state is written first, mirroring defaultReadObject in readObject.
		out.defaultWriteObject();
        out.writeObject(entityName);
        out.writeObject(entityType);
        out.writeObject(entityValue);
        out.writeObject(notation);
        out.writeObject(externalId);
        out.writeObject(childList);
	}

	private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// The reads must mirror the write order and types, or the casts that follow fail.
		in.defaultReadObject();
        entityName = (String) in.readObject();
        entityType = (String) in.readObject();
        entityValue = (String) in.readObject();
        notation = (PropertyNode)in.readObject();
        externalId = (SelectorDef)in.readObject();
        childList = (ObjectList)in.readObject();
	}
}
