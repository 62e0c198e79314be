package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.valsalia.global.ObjectList;

/**
 * Entity declaration with at most one external id and one notation, plus any number of kind 19
 * children.
 */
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
	 * Kind 18 and kind 23 may each appear only once, and a duplicate throws. Kind 19 children
	 * collect in order, and any other kind is rejected.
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
	 * The write order defines the stream layout and must match deserializeState. A null name, type
	 * or value makes writeUTF throw NullPointerException.
	 */
	private synchronized void serializeState(ObjectOutputStream out) throws IOException
	{
        out.writeUTF(entityName);
        out.writeUTF(entityType);
        out.writeUTF(entityValue);
        out.writeObject(notation);
        out.writeObject(externalId);
        out.writeObject(childList);
	}

	private synchronized void deserializeState(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
        entityName = in.readUTF();
        entityType = in.readUTF();
        entityValue = in.readUTF();
        notation = (PropertyNode)in.readObject();
        externalId = (SelectorDef)in.readObject();
        childList = (ObjectList)in.readObject();
	}
}
