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
		switch (attribute) {
		case 30:
			text = value;
			break;
		}
	}

	protected void addChild(SchemaComponent child) throws XmlException {

		throw new XmlException(2,"3",componentName
				+ " doesn't allow sub " + child.componentName);

	}
	private synchronized void writeState(ObjectOutputStream os) throws IOException
    {
        os.writeUTF(text);
        os.writeObject(items);
    }
    private synchronized void readState(ObjectInputStream is) throws IOException,
            ClassNotFoundException
    {   
    	text=is.readUTF();
    	items=(ObjectList)is.readObject();
    }
}
