/*
 * Holds one attribute declaration: its name, a required flag, a default value and at most one
 * annotation child. setStringAttribute and addChild fill these in while a schema is being built.
 * Every field here is transient, so writeObject and readObject stream the fields by hand after the
 * default state, and the two methods must keep the same order.
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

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

	/**
	 * Attribute ids not matched by a case are ignored without error. A repeated id simply
	 * overwrites the earlier value.
	 */
	protected void setStringAttribute(int attrName, String value) throws XmlException
	{
		switch(attrName)
		{
			case 2: this.attrName = value; break;
			case 3: required = BooleanParser.parseBoolean(value); break;
            // Stores the value in the defaultValue field.
            case 41: this.defaultValue = value; break;
		}
	}

	/**
	 * Accepts only children of kind 23, and only one of them. A second such child, or a child of
	 * any other kind, raises XmlException naming this component and the child.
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
     * The transient fields, in the order readObject reads them back.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException
    {
		// The default state is written first because readObject calls defaultReadObject before
		// reading the four hand-written values.
		out.defaultWriteObject();
        out.writeBoolean(required);
        out.writeObject(attrName);
        out.writeObject(defaultValue);
        out.writeObject(annotation);
    }

    private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
		in.defaultReadObject();
        required = in.readBoolean();
        attrName = (String) in.readObject();
        // defaultValue is declared as Object, so it is read back without a cast, unlike the other
        // three fields.
        defaultValue = in.readObject();
        annotation = (PropertyNode)in.readObject();
    }
}
