/*
 * Holds a text value taken from string attribute code 30 and refuses every child component. Its
 * transient text and items list are carried by custom serialization.
 */
package com.valsalia.xml;

import com.valsalia.global.ObjectList;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class DocumentItem extends SchemaComponent
{
	protected transient String text;

	transient ObjectList items;

	protected DocumentItem(SchemaElement schema) throws XmlException {
		super(schema, 24);

	}

	protected void setStringAttribute(int attribute, String value)
			throws XmlException {
		// Other attribute codes fall through without any effect.
		switch (attribute) {
		case 30:
			text = value;
			break;
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {

		// Every child is refused with code "3", whatever its kind.
		throw new XmlException(2,"3",getName()
				+ " doesn't allow sub " + child.getName());

	}
	private synchronized void writeObject(ObjectOutputStream os) throws IOException
    {
		os.defaultWriteObject();
        // Writes text then items, the same order in which readObject reads them back.
        os.writeObject(text);
        os.writeObject(items);
    }
    private synchronized void readObject(ObjectInputStream is) throws IOException,
            ClassNotFoundException
    {
		is.defaultReadObject();   
    	text=(String) is.readObject();
    	items=(ObjectList)is.readObject();
    }
}
