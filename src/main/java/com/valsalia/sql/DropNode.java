package com.valsalia.sql;

import com.valsalia.global.ObjectList;

/**
 * Parse node of a list of name = value assignments. Node type 88.
 */
class DropNode extends ParseNode
{
	/** Object[]{String name, Object value} pairs in source order. */
	protected ObjectList assignments;

	protected DropNode(ObjectList assignments)
	{
		nodeType = 88;
		this.assignments = assignments;
	}
}
