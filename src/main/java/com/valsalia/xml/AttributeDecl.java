package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Attribute declaration; its kind code comes from the caller, and it allows at most one annotation
 * child.
 */
class AttributeDecl extends SchemaComponent
{
	protected transient boolean required;
	protected transient String attrName;
	protected transient Object defaultValue;
	// --------- sub properties -----------
	protected transient PropertyNode annotation;
	
	protected AttributeDecl(SchemaElement definition, int type)
		throws XmlException
	{
		super(definition,type);
	}

	protected void setStringAttribute(int attrName, String value) throws XmlException
	{
		switch(attrName)
		{
			case 2: this.attrName = value; break;
			case 3: required = BooleanParser.parseBoolean(value); break;
            // Assigns a local variable, so the defaultValue field keeps its prior value.
            case 41: String defaultValue = value; break;
		}
	}

	/**
	 * Only one kind 23 annotation is allowed; a second one, or any other kind, throws.
	 */
	protected void addChild(SchemaComponent node) throws XmlException
	{
        switch(node.kind)
        {
            case 23:
                if(annotation!=null)
                    throw new XmlException(2,"1",name +" doesn't allow more than one "+node.name);
                annotation = (PropertyNode)node;
                break;
            default:
                throw new XmlException(2,"3",name +" doesn't allow sub " + node.name);
        }
	}
    
    /**
     * The field order must match deserializeState. writeUTF throws NullPointerException if
     * attrName is unset.
     */
    private synchronized void serializeState(ObjectOutputStream out) throws IOException
    {
        out.writeBoolean(required);
        out.writeUTF(attrName);
        out.writeObject(defaultValue);
        out.writeObject(annotation);
    }

    private synchronized void deserializeState(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        required = in.readBoolean();
        attrName = in.readUTF();
        defaultValue = in.readObject();
        annotation = (PropertyNode)in.readObject();
    }
}
