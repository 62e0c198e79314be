package com.valsalia.sql;

/**
 * Parse node of DROP DATABASE [IF EXISTS] name. Node type 6.
 */
class ParameterNode extends ParseNode
{
	/** The database. */
	protected String name;

	/** Non-null with IF EXISTS. */
	protected Boolean ifExists;

	protected ParameterNode(String name, Boolean ifExists)
	{
		nodeType = 6;
		this.name = name;
		this.ifExists = ifExists;
	}
}
