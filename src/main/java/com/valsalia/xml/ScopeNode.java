/*
 * Node in a scope tree that keeps its parent and the tree's root.
 */
package com.valsalia.xml;

import com.valsalia.global.HashTable;

class ScopeNode
{
	private ScopeNode root;

	private ScopeNode parent;

	private HashTable table;

	protected ScopeNode getRoot()
	{
		return root;
	}

	protected ScopeNode(ScopeNode parent)
	{
		// Belong to which tree's root
		if (parent == null)
			root = this;
		else 
		{
			this.parent = parent;
			// A root is its own root with a null parent; a child copies its parent's root, so
			// every node of a tree shares one root reference.
			this.root = parent.root;
		}

		table = new HashTable();
	}

	protected void setProperty(String name, Object value, boolean readOnly,
			Object errorValue)
	{
	}

	protected Object getProperty(String name) throws XmlException
	{
		return null;
	}

}
