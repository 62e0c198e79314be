/*
 * Collects one element declaration: names, content model, type and base type, namespace, default
 * value, occurrence counts, depth, flags, facet values, at most one annotation and a list of child
 * components. String attributes arrive through setStringAttribute, with base type, default value
 * and facets passed through normalizeValue. Integer attributes arrive through setIntAttribute, and
 * children through addChild. All state is transient and is streamed by hand in a fixed order.
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.valsalia.global.ObjectList;

class ElementDecl extends SchemaComponent
{
	protected transient boolean mixedContent;
	protected transient int minOccurs;
	protected transient String elementName;
	protected transient int maxOccurs;
	protected transient String groupName;
	protected transient int depth;
	protected transient String contentModel;
	/**
	 * Holds -1 when the text given was "unbounded", as set in setStringAttribute.
	 */
	protected transient int maxCount;
	protected transient int minCount;
	protected transient String typeName;
	protected transient boolean nillable;
	protected transient String baseType;
	/**
	 * Stays null until the first facet arrives. After that, each normalized value is appended in
	 * arrival order and duplicates are kept.
	 */
	protected transient ObjectList facets;
	protected transient String namespaceUri;
	protected transient String defaultValue;
	// --------- sub properties -----------
	protected transient PropertyNode annotation;
	/**
	 * Stays null until the first accepted child arrives, so readers must allow for a null list.
	 */
	protected transient ObjectList childList;
	
	protected ElementDecl(SchemaElement definition) throws XmlException
	{
		super(definition, 2);
	}

	/**
	 * Ids without a case are ignored. Later calls with the same id replace the earlier value,
	 * except for facets, which accumulate.
	 */
	protected void setStringAttribute(int attrName, String value) throws XmlException
	{
		switch(attrName)
		{
			case 1: elementName = value; break;
			case 2: contentModel = value; break;
			case 3: groupName = value; break;
			case 5: typeName = value; break;
			case 6: baseType = normalizeValue(value); break;
			case 7: namespaceUri = value; break;
			case 8: defaultValue = normalizeValue(value); break;
			case 11: mixedContent = BooleanParser.parseBoolean(value); break;
			// The match is exact and case-sensitive. "unbounded" gives -1, while any other text
			// goes through BooleanParser.parseInt, so "5" gives 5.
			case 18:
				if (value.equals("unbounded"))
					maxCount = -1;
				else
					maxCount = BooleanParser.parseInt(value);
				break;
			case 19: minCount = BooleanParser.parseInt(value); break;
			case 42: nillable = BooleanParser.parseBoolean(value); break;
			case 43:
				if(facets==null) facets = new ObjectList();
				facets.add(normalizeValue(value));
				break;
		}
	}

	/**
	 * minOccurs and maxOccurs come from integer attributes here and are kept apart from minCount
	 * and maxCount, which are parsed from strings. The two pairs never update each other.
	 */
	protected void setIntAttribute(int attrName, int value) throws XmlException
	{
		switch(attrName)
		{
			case 4: depth = value; break;
			case 12: minOccurs = value; break;
			case 13: maxOccurs = value; break;
		}
	}

	/**
	 * Children of the six listed kinds are appended to childList in arrival order. Kind 23 is
	 * taken once as the annotation, and a second one is refused. Every other kind raises
	 * XmlException.
	 */
	protected void addChild(SchemaComponent node) throws XmlException
	{
		switch(node.kind)
		{
			case 3:
			case 15:
			case 16:
			case 17:
			case 20:
			case 26:
				if(childList==null) childList = new ObjectList();
				childList.add(node);
				break;
			case 23:
				if(annotation!=null)
				{
					throw new XmlException(2,"1",name +" doesn't allow more than one "+node.name);
				}
				annotation = (PropertyNode)node;
				break;
			default: throw new XmlException(2,"3",name +" doesn't allow sub " + node.name);
		}
	}
    
    /**
     * The transient fields, in the order readObject reads them back.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException
    {
		// The default state goes first, to match defaultReadObject at the start of readObject.
		out.defaultWriteObject();
        out.writeBoolean(mixedContent);
        out.writeInt(minOccurs);
        out.writeObject(elementName);
        out.writeInt(maxOccurs);
        out.writeObject(groupName);
        out.writeInt(depth);
        out.writeObject(contentModel);
        out.writeInt(maxCount);
        out.writeInt(minCount);
        out.writeObject(typeName);
        out.writeBoolean(nillable);
        out.writeObject(baseType);
        out.writeObject(facets);
        out.writeObject(namespaceUri);
        out.writeObject(defaultValue);
        out.writeObject(annotation);
        out.writeObject(childList);
    }

    private synchronized void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
		// The reads must follow writeObject exactly, ints and booleans included. A reordering on
		// either side would shift every later value and break the casts.
		in.defaultReadObject();
        mixedContent = in.readBoolean();
        minOccurs = in.readInt();
        elementName = (String) in.readObject();
        maxOccurs = in.readInt();
        groupName = (String) in.readObject();
        depth = in.readInt();
        contentModel = (String) in.readObject();
        maxCount = in.readInt();
        minCount = in.readInt();
        typeName = (String) in.readObject();
        nillable = in.readBoolean();
        baseType = (String) in.readObject();
        facets = (ObjectList)in.readObject();
        namespaceUri = (String) in.readObject();
        defaultValue = (String) in.readObject();
        annotation = (PropertyNode)in.readObject();
        childList = (ObjectList)in.readObject();
    }
}
