package com.valsalia.sql;

/**
 * Parse node of RELEASE SAVEPOINT name. Node type 184.
 */
class IdentifierNode extends ParseNode
{
	/** The savepoint. */
	protected String name;

	protected IdentifierNode(String name)
	{
		nodeType = 184;
		this.name = name;
	}
}
