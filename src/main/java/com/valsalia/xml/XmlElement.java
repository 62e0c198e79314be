/*
 * Models an XML element in memory whose children and attributes are each kept as null, one bare
 * node, or a BufferAllocator list once a second entry is added. Parsing goes through addChild and
 * addAttribute. These promote a bare node to a list, reject duplicate attribute names, and type
 * each attribute from the ElementSchema given to setSchema; the other mutators do the same
 * promotion with plain ObjectLists. Attribute lookups scan outward from a position hint and fall
 * back on schema defaults. writeTo renders markup, and writeObject and readObject carry the
 * transient state, copying other list kinds into ObjectList.
 */
package com.valsalia.xml;

import com.valsalia.concurrent.EntryReader;
import com.valsalia.global.BufferAllocator;
import com.valsalia.global.CharArrayBuffer;
import com.valsalia.global.ObjectList;
import com.valsalia.global.ValueConverter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;

/**
 * An in-memory representation of a XML element.
 */
public class XmlElement extends ExternalIdentity 
implements SchemaWriter
{
	/**
	 * The schema, children and attributes are transient and are serialized by hand in writeObject
	 * and readObject, in the order attributes, children, schema.
	 */
	private transient ElementSchema schema = null;
	// children and attributes each hold a single node, or a BufferAllocator when there are several
	private transient Object       children;
	private transient Object       attributes;

	/**
	 * Create a new element without any children based on the specified name.
	 * @param name the name of this element
	 */
	public XmlElement(String name)
	{
		super(name, null, name);
	}
	
	/**
	 * Create a new element with specified children based on the specified name.
	 * @param name the name of this element
     * @param children the children of the constructed element
	 */
	public XmlElement(String name, Object children)
	{
		super(name, null, name);
		// The value is stored as given, so it may already be a single node or a list; no promotion
		// happens here.
		this.children = children;
	}

	/**
	 * Children, attributes and schema start unset here.
	 */
	protected XmlElement(ExternalIdentity identity)
	{
		super(identity);
	}
	
	/**
	 * A non-null schema also overwrites namespaceUri and localName with its own values. Passing
	 * null clears the schema but keeps the current names.
	 */
	protected void setSchema(ElementSchema schema)
	{
		if ( (this.schema = schema)!=null )
		{
			this.namespaceUri = schema.namespaceUri;
			this.localName = schema.localName;
		}
	}
	
	protected ElementSchema getSchema()
	{
		return schema;
	}
	
	/**
	 * Return the children of this element.
	 * @return the children of this element.
	 * @see #setChildren(Object)
	 * @see #isEmpty()
	 */
	public Object getChildren()
	{
		return children;
	}
	
	protected Object getAttributes()
	{
		return attributes;
	}
	
	protected final void setAttributes(Object attributes)
	{
		this.attributes = attributes;
	}
	
	/**
	 * Used while parsing. The first child is kept as a bare object; on the second, the parser's
	 * allocator supplies the list, which takes the existing child first so document order holds.
	 */
	protected void addChild(Object child, XmlParser loader)
	{
		if ( children==null )
		{
			children = child;
			
		}else
		{
			BufferAllocator nodeList;
			if ( children instanceof BufferAllocator )
			{
				nodeList = (BufferAllocator)children;
			}else
			{
				nodeList = loader.createAllocator();
				nodeList.add(children);
				children = nodeList;
			}
			
			nodeList.add(child);
		}
	}
	
	/**
	 * A name already present, compared through DocumentLoader.matches, raises an XmlException of
	 * TYPE_ERROR before anything changes. Otherwise the node is stored, promoting a single
	 * attribute to a two-entry ObjectList, and its type is then set from the schema.
	 */
	protected void addAttribute(AttributeNode node, boolean ignoreCase) throws XmlException
	{
		if ( attributes==null )
		{
			attributes = node;
			
		}else if ( attributes instanceof BufferAllocator )
		{
			BufferAllocator nodeList = (BufferAllocator)attributes;
			for (int i=0; i<nodeList.size(); i++)
			{
				if ( DocumentLoader.matches(
					((AttributeNode)nodeList.get(i)).name, node.name, ignoreCase)
				 )
				{
					throw new XmlException(XmlException.TYPE_ERROR, "1", 
						"Element "+ name +" has a duplicate attribute "+node.name);
				}
			}
			
			nodeList.add(node);
			
		}else 
		{
			if ( DocumentLoader.matches(
				node.name, ((AttributeNode)attributes).name, ignoreCase)
			 )
			{
				throw new XmlException(XmlException.TYPE_ERROR, "1", 
					"Element "+ name +" has a duplicate attribute "+node.name);
			}

			// Unlike addChild, the attribute list here is a plain ObjectList rather than one from
			// the parser.
			BufferAllocator nodeList = new ObjectList(2);
			nodeList.add(attributes);
			nodeList.add(node);
			attributes = nodeList;
		}
		
		// The type declared by the element's ATTLIST; without one the attribute is CDATA. A value
		// of another type is normalized: no leading or trailing spaces, single spaces inside.
		Pair pair = schema==null ? null : schema.getAttribute(node.name);
		if ( pair==null )
		{
			node.attributeType = DtdAttribute.typeNameOf(DtdAttribute.TYPE_CDATA);
		}else
		{
			DtdAttribute def = (DtdAttribute)pair.getValue();
			node.attributeType = def.getTypeName();
			if ( def.getKind()!=DtdAttribute.TYPE_CDATA && node.attributeValue!=null )
			{
				node.attributeValue = XmlUtils.normalizeSpace(node.attributeValue);
			}
		}
	}
	
	/**
	 * Searches from the hint down to index 0, then up from hint+1, so the whole list is covered
	 * whatever the hint. For example, with three attributes and position 5 the hint becomes 2 and
	 * the order is 2, 1, 0. A miss falls back on the schema's default value, which may itself be
	 * null.
	 */
	protected String getAttributeValue(String attributeName, final int position, boolean ignoreCase)
	{
		Object attributes = getAttributes();
		if ( attributes!=null )
		{
			if ( attributes instanceof BufferAllocator )
			{
				BufferAllocator nodeList = (BufferAllocator)attributes;
				
				// The hint is capped at the last index.
				int pos = position >= nodeList.size() ? nodeList.size()-1 : position;
				for (int i=pos; i>=0; --i)
				{
					if ( DocumentLoader.matches(
						((AttributeNode)nodeList.get(i)).name, attributeName, ignoreCase)
					 )
					{
						return ((AttributeNode)nodeList.get(i)).attributeValue;
					}
				}

				for (int i=pos+1; i<nodeList.size(); i++)
				{
					if ( DocumentLoader.matches(
						((AttributeNode)nodeList.get(i)).name, attributeName, ignoreCase)
					 )
					{
						return ((AttributeNode)nodeList.get(i)).attributeValue;
					}
				}
				
				
			}else 
			{
				if ( DocumentLoader.matches(
					((AttributeNode)attributes).name, attributeName, ignoreCase) )
				{
					return ((AttributeNode)attributes).attributeValue;
				}
			}
		}
		
		// Reached only when no stored attribute matched, including when attributes is null.
		if ( schema!=null )
		{
			Pair defAttribute = schema.getAttribute(attributeName);
			if ( defAttribute!=null ) 
			{
				return ((DtdAttribute)defAttribute.getValue()).defaultValue;
			}
			
			// When case is ignored, each schema attribute is also tried by comparing the wanted
			// name with its owner.localName, and the first match wins.
			if( ignoreCase )
			{
				for (int i=0; i<schema.attributeCount; i++)
				{
					if ( DocumentLoader.matches(
						attributeName, schema.attributes[i].owner.localName, ignoreCase) )
					{
						return schema.attributes[i].defaultValue;
					}
				}
			}
		}
			
		return null;
	}

	/**
	 * Compare this element to a specified object for equality. The general contract of
	 * <b>equals</b> method is compare the contents of objects for equality.
	 * @param o the object to compare with
	 * @return true if this element is the same as the specified object.
	 * @see java.lang.Object#hashCode()
	 */
	public boolean equals(Object o)
	{
		// A CachedItem argument decides equality through its own equals. Otherwise the identity
		// must match through ExternalIdentity.equals before content is looked at.
		if ( o instanceof CachedItem )
		{
			return o.equals(this);
		
		}else if ( o instanceof ExternalIdentity &&
		     super.equals(o) 
		)
		{
			Object  children   = getChildren();
			Object  attributes = getAttributes();
			if( children==null && attributes==null )
			{
				return true;
			}
				
			// Children and then attributes are compared against the other element's using
			// ValueConverter.valuesEqual.
			if ( o instanceof XmlElement )
			{
			    XmlElement identity = (XmlElement)o;
				return 
					   ValueConverter.valuesEqual(children,   identity.getChildren()  ) &&
					   ValueConverter.valuesEqual(attributes, identity.getAttributes());
			}
		}
		
		return false;
	}

	/**
	 * return true if this element has child with a given index.
	 */
	public boolean hasChildAbove(int index)
	{
		// A single bare child counts as index 0. For example, a list of three gives true for index
		// 2 and false for 3, while one bare child gives true for index 0.
		Object children = getChildren();
		if ( children instanceof BufferAllocator )
		{
			return ((BufferAllocator)children).size()>index; 
		
		}else if ( index>=1 )
		{
			return false;
		}
		
	    return children!=null;
	}
	
	/**
	 * See if this element is an empty element.
	 * @return true if this element has neither children nor attributes.
	 */
	public boolean isEmpty() 
	{
		return getChildren()==null && getAttributes()==null;
	}
	
	/**
	 * Remove all children objects from this element.
	 * @see #setChildren(Object)
	 * @see #removeChild(Object)
	 * @see #isEmpty()
	 */
	public void clearChildren() 
	{
		children = null;
	}
	
	/**
	 * Drops children and attributes together; the schema and names stay.
	 */
	public void clear()
	{
		children   = null;
		attributes = null;
	}

	/**
	 * Set the attribute value of particlular name.
	 */
	public void setAttribute(String name, String value)
	{
		// Hints position 0 and compares names case-sensitively, adding the attribute when none
		// matches.
		setAttributeValue(name, value, 0, false);
	}
	
	/**
	 * A null children value gives the self-closing form, for example <item/>, while any children
	 * give <item>...</item>. Attributes are written by XmlUtils.writeValue directly after the
	 * name.
	 */
	public void writeTo(EntryReader reader, CharArrayBuffer buf, String encoding) 
	throws SQLException
	{
		buf.append('<');
		buf.append(name);
		
		if ( getAttributes()!=null )
		{
			XmlUtils.writeValue(reader, buf, getAttributes(), encoding);
		}
		
		Object children = getChildren();
		if ( children==null ) 
		{
			buf.append("/>");
		}else
		{
			buf.append('>');
			XmlUtils.writeValue(reader, buf, children, encoding);
			buf.append("</");
			buf.append(name);
			buf.append('>');
		}
		
		// The buffer is handed to XmlUtils.flushBuffer once the whole element is in it.
		XmlUtils.flushBuffer(reader, buf, encoding);
	}
	
	private synchronized void writeObject(ObjectOutputStream output) throws IOException
	{
		output.defaultWriteObject();
		// A list of any class other than ObjectList is copied into an ObjectList first, so only
		// that list type reaches the stream.
		output.writeObject(portable(getAttributes()));
		output.writeObject(portable(getChildren()));
		output.writeObject(schema);
	}

	/**
	 * A list of another kind (one that keeps entries in a file) as a plain list, to be written.
	 */
	private static Object portable(Object nodes)
	{
		// The check is on the exact class, so even a subclass of ObjectList is copied. The entries
		// are shared, not duplicated, and their order is kept.
		if ( nodes instanceof BufferAllocator && nodes.getClass()!=ObjectList.class )
		{
			BufferAllocator list = (BufferAllocator)nodes;
			ObjectList copy = new ObjectList(list.size());
			for (int i=0; i<list.size(); i++)
			{
				copy.add(list.get(i));
			}
			return copy;
		}
		return nodes;
	}
	
	private synchronized void readObject(ObjectInputStream input)
	throws IOException, java.lang.ClassNotFoundException
	{
		input.defaultReadObject();
		// A single AttributeNode or a list of them.
		attributes = input.readObject();
		children   = input.readObject();
		// The casts assume the stream was produced by writeObject above; any other shape raises
		// ClassCastException.
		schema     = (ElementSchema)input.readObject();
	}

	/**
	 * Returns null when the index is past the end of a list, or when it is not 0 for a bare child,
	 * or when there are no children.
	 */
	public Object getChild(final int index)
	{
		Object childNode = getChildren();
		if ( childNode instanceof BufferAllocator )
		{
			BufferAllocator nodeList = (BufferAllocator)childNode;
			if ( nodeList.size()>index )
			{
				return nodeList.get(index);
			}
			
		}else if ( index==0 )
		{
			return childNode;
		}
		
		return null;
	}

	public void setChildren(Object children) 
	{
		this.children = children;
	}
		
	/**
	 * Matches by identity (==), not equals, and removes only the first match. A list emptied this
	 * way is replaced by null, so an empty list is not left behind.
	 */
	public void removeChild(Object child) 
	{
		if ( getChildren()==child )
		{
			children = null;
		}else if ( children instanceof BufferAllocator )
		{
			BufferAllocator nodeList = (BufferAllocator)children;
			for (int i=0; i<nodeList.size(); i++)
			{
				if ( nodeList.get(i)==child )
				{
					nodeList.deleteAt(i);
					break;
				}
			}
			
			if( nodeList.size()==0 )
			{
				clearChildren();
			}
		}
	}
	
	/**
	 * Same promotion as addChild, but the list is a new ObjectList rather than one from a parser,
	 * so no parser is needed.
	 */
	public void appendChild(Object child) 
	{
		if ( getChildren()==null )
		{
			children = child;
			
		}else
		{
			BufferAllocator nodeList;
			if ( children instanceof BufferAllocator )
			{
				nodeList = (BufferAllocator)children;
			}else
			{
				nodeList = new ObjectList(2);
				nodeList.add(children);
				children = nodeList;
			}
			
			nodeList.add(child);
		}
	}
	
	/**
	 * Returns the child count after the append, for example 3 when the element already had two
	 * children, or 1 when it had none.
	 */
	public int appendChildCount(XmlElement childElement)
	{
		appendChild(childElement);
		return children instanceof BufferAllocator ? ((BufferAllocator)children).size() : 1;
	}
		
	/**
	 * Every entry identical to oldChild is replaced in place by deleting and inserting at the same
	 * index, so other children keep their positions. Nothing happens when oldChild is absent.
	 */
	public void replaceChild(Object newChild, Object oldChild) 
	{
		if ( getChildren()!=null )
		{
			if ( children instanceof BufferAllocator )
			{
				BufferAllocator nodeList = (BufferAllocator)children;
				for (int i=0; i<nodeList.size(); i++)
				{
					if ( nodeList.get(i)==oldChild )
					{
						nodeList.deleteAt(i);
						nodeList.insert(i, newChild);
					}
				}
			}else 
			{
				if ( children==oldChild )
				{
					// With a single child equal to oldChild, newChild takes its place.
					children = newChild;
				}
			}
		}
	}

	/**
	 * When child is not found, the loop ends at the list size and newChild is appended at the end.
	 * With no children at all, newChild becomes the only child whatever child is.
	 */
	public void insertChildBefore(XmlElement newChild, XmlElement child) 
	{
		BufferAllocator nodeList;
		
		if ( getChildren()==null )
		{
			children = newChild;
			
		}else
		{
			if ( children instanceof BufferAllocator )
			{
				nodeList = (BufferAllocator)children;
			}else
			{
				nodeList = new ObjectList();
				nodeList.add(children);
				children = nodeList;
			}
		
			int index = 0;
			for (; index<nodeList.size(); index++)
			{
				if ( nodeList.get(index)==child )
				{
					break;
				}
			}
			nodeList.insert(index, newChild);
		}
	}
	
	/**
	 * Updates the first matching attribute found by the same hint-first search as
	 * getAttributeValue. When none matches, a new AttributeNode is added at the end, without the
	 * schema typing or space normalization that addAttribute applies.
	 */
	protected void setAttributeValue(String attributeName, 
		String attributeValue, final int position, boolean ignoreCase)
	{
		if ( attributes!=null )
		{
			if ( attributes instanceof BufferAllocator )
			{
				BufferAllocator nodeList = (BufferAllocator)attributes;

				int pos = position >= nodeList.size() ? nodeList.size()-1 : position;
				for (int i=pos; i>=0; --i)
				{
					AttributeNode attribute = (AttributeNode)nodeList.get(i);
					if ( DocumentLoader.matches(attribute.name, attributeName, ignoreCase) )
					{
						attribute.attributeValue = attributeValue;
						return;
					}
				}

				for (int i=pos+1; i<nodeList.size(); i++)
				{
					AttributeNode attribute = (AttributeNode)nodeList.get(i);
					if ( DocumentLoader.matches(attribute.name, attributeName, ignoreCase) )
					{
						attribute.attributeValue = attributeValue;
						return;
					}
				}
				
			}else 
			{
				AttributeNode attribute = (AttributeNode)attributes;
				if ( DocumentLoader.matches(attribute.name, attributeName, ignoreCase) )
				{
					attribute.attributeValue = attributeValue;
					return;
				}
			}
		}
		
		AttributeNode attributeNode = new AttributeNode(attributeName, false, null);
		attributeNode.attributeValue = attributeValue;
		
		if ( attributes==null )
		{
			attributes = attributeNode;
		}else if ( attributes instanceof BufferAllocator )
		{
			((BufferAllocator)attributes).add(attributeNode);
		}else
		{
			BufferAllocator nodeList = new ObjectList(2);
			nodeList.add(attributes);
			nodeList.add(attributeNode);
			attributes = nodeList;
		}
	}

	/**
	 * Renames only the first match found by the hint-first search and does nothing when the name
	 * is absent. The new name is not checked against the other attributes.
	 */
	protected void renameAttribute(String attributeName, 
		String newName, final int position, boolean ignoreCase)
	{
		if ( attributes!=null )
		{
			if ( attributes instanceof BufferAllocator )
			{
				BufferAllocator nodeList = (BufferAllocator)attributes;

				int pos = position >= nodeList.size() ? nodeList.size()-1 : position;
				for (int i=pos; i>=0; --i)
				{
					AttributeNode attribute = (AttributeNode)nodeList.get(i);
					if ( DocumentLoader.matches(attribute.name, attributeName, ignoreCase) )
					{
						attribute.setName(newName);
						return;
					}
				}

				for (int i=pos+1; i<nodeList.size(); i++)
				{
					AttributeNode attribute = (AttributeNode)nodeList.get(i);
					if ( DocumentLoader.matches(attribute.name, attributeName, ignoreCase) )
					{
						attribute.setName(newName);
						return;
					}
				}
				
			}else 
			{
				if ( DocumentLoader.matches(
					((AttributeNode)attributes).name, attributeName, ignoreCase)
				)
				{
					((AttributeNode)attributes).setName(newName);
				}
			}
		}
	}
	
	/**
	 * Remove a certain attribute node from this element.
	 */
	protected Object removeAttribute(String attributeName, int position, boolean ignoreCase)
	{
		// Returns the removed node, or null when none matches. A list holding one entry is
		// replaced by null, but a longer list stays a list, so removing from two entries leaves a
		// one-entry list.
		if ( attributes!=null )
		{
			if ( attributes instanceof BufferAllocator )
			{
				BufferAllocator nodeList = (BufferAllocator)attributes;

				int pos = position >= nodeList.size() ? nodeList.size()-1 : position;
				for (int i=pos; i>=0; --i)
				{
					AttributeNode attribute = (AttributeNode)nodeList.get(i);
					if ( DocumentLoader.matches(attribute.name, attributeName, ignoreCase) )
					{
						if (nodeList.size()==1)
						{
							attributes = null;
						}else
						{
							nodeList.deleteAt(i);
						}
						
						return attribute;
					}
				}
				
				for (int i=pos+1; i<nodeList.size(); i++)
				{
					AttributeNode attribute = (AttributeNode)nodeList.get(i);
					if ( DocumentLoader.matches(attribute.name, attributeName, ignoreCase) )
					{
						if (nodeList.size()==1)
						{
							attributes = null;
						}else
						{
							nodeList.deleteAt(i);
						}
						
						return attribute;
					}
				}
				
			}else 
			{
				if ( DocumentLoader.matches(
					((AttributeNode)attributes).name, attributeName, ignoreCase)
				)
				{
					Object attribute = attributes;
					attributes = null;
					return attribute;
				}
			}
		}

		return null;
	}
	
	/**
	 * Replaces this element's attributes with copies made by the AttributeNode copy constructor,
	 * so later changes on either element stay apart. Null list entries are skipped, and a source
	 * without attributes leaves this element with none.
	 */
	public void copyAttributes(final XmlElement elementObj)
	{
		if ( elementObj.attributes!=null )
		{
			if ( elementObj.attributes instanceof BufferAllocator )
			{
				BufferAllocator srcList  = (BufferAllocator)elementObj.attributes;
				BufferAllocator destList = new ObjectList(srcList.size());
	
				for (int i=0; i<srcList.size(); i++)
				{
					AttributeNode node = (AttributeNode)srcList.get(i);
					if ( node!=null )
					{
						destList.add(new AttributeNode(node));
					}
				}
				attributes = destList;
			}else
			{
				attributes = new AttributeNode((AttributeNode)elementObj.attributes);
			}
			
		}else
		{
			attributes = null;
		}
	}

	/**
	 * position is the index in tagNames of this element. Each step follows only the first child
	 * element whose localName matches the next name, without trying later siblings. For tagNames
	 * {a, b, c} and position 0, the search goes to the first child b, then its first child c, and
	 * returns c at position 2.
	 */
	public XmlElement findChildByPath(String[] tagNames,
	boolean ignoreCase, int position)
	{
		if ( tagNames.length-1 == position )
		{
			return this;
		}
		
		Object children = getChildren();
		if ( children instanceof XmlElement )
		{
			XmlElement xmlObj = (XmlElement)children;
			if ( DocumentLoader.matches(xmlObj.localName, 
				tagNames[position+1], ignoreCase) )
			{
				return xmlObj.findChildByPath(tagNames, ignoreCase, position+1);
			}
				
		}else if ( children instanceof BufferAllocator )
		{
			BufferAllocator childList = (BufferAllocator)children;
			for (int i=0; i<childList.size(); i++)
			{
				Object childObject = childList.get(i);
				if ( childObject instanceof XmlElement )
				{
					final XmlElement xmlObj = (XmlElement)childObject;
					if ( DocumentLoader.matches(xmlObj.localName, 
						tagNames[position+1], ignoreCase) )
					{
						return xmlObj.findChildByPath(tagNames, ignoreCase, position+1);
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the first child element whose localName matches; children that are not XmlElement
	 * are skipped.
	 */
	protected XmlElement findChild(String name, boolean ignoreCase)
	{
		Object children = getChildren();
		if ( children instanceof XmlElement )
		{
			XmlElement xmlObj = (XmlElement)children;
			if ( DocumentLoader.matches(xmlObj.localName, name, ignoreCase) )
			{
				return xmlObj;
			}
				
		}else if ( children instanceof BufferAllocator )
		{
			BufferAllocator childList = (BufferAllocator)children;
			for (int i=0; i<childList.size(); i++)
			{
				Object childObject = childList.get(i);
				if ( childObject instanceof XmlElement )
				{
					final XmlElement xmlObj = (XmlElement)childObject;
					if ( DocumentLoader.matches(xmlObj.localName, name, ignoreCase) )
					{
						return xmlObj;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Like findChild, but returns null when a child named stopName comes before any match. A child
	 * matching both names counts as a match because name is tested first. A single bare child is
	 * checked only against name.
	 */
	protected XmlElement findChildUntil(String name, String stopName, 
		boolean ignoreCase)
	{
		Object children = getChildren();
		if ( children instanceof XmlElement )
		{
			XmlElement xmlObj = (XmlElement)children;
			if ( DocumentLoader.matches(xmlObj.localName, name, ignoreCase) )
			{
				return xmlObj;
			}
				
		}else if ( children instanceof BufferAllocator )
		{
			BufferAllocator childList = (BufferAllocator)children;
			for (int i=0; i<childList.size(); i++)
			{
				Object childObject = childList.get(i);
				if ( childObject instanceof XmlElement )
				{
					final XmlElement xmlObj = (XmlElement)childObject;
					if ( DocumentLoader.matches(xmlObj.localName, name, ignoreCase) )
					{
						return xmlObj;
					}else if ( DocumentLoader.matches(xmlObj.localName, stopName, ignoreCase) )
					{
						return null;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns a list in every case, empty when nothing matches, with matches in child order.
	 */
	protected ObjectList findChildren(String name, boolean ignoreCase)
	{
		ObjectList candidates = new ObjectList();
		Object children = getChildren();
		if ( children instanceof XmlElement )
		{
			final XmlElement xmlObj = (XmlElement)children;
			if ( DocumentLoader.matches(xmlObj.localName, name, ignoreCase) )
			{
				candidates.add(xmlObj);
			}
				
		}else if ( children instanceof BufferAllocator )
		{
			final BufferAllocator childList = (BufferAllocator)children;
			for (int i=0; i<childList.size(); i++)
			{
				Object childObject = childList.get(i);
				if ( childObject instanceof XmlElement )
				{
					final XmlElement xmlObj = (XmlElement)childObject;
					if ( DocumentLoader.matches(xmlObj.localName, name, ignoreCase) )
					{
						candidates.add(xmlObj);
					}
				}
			}
		}
		
		return candidates;
	}

}
