package com.valsalia.sql;

/**
 * Parse node of ROLLBACK [TO SAVEPOINT name]. Node type 182.
 */
class ColumnNameNode extends ParseNode
{
	/** The savepoint, or null for a full rollback. */
	protected String savepointName;

	protected ColumnNameNode(String savepointName)
	{
		nodeType = 182;
		this.savepointName = savepointName;
	}
}
