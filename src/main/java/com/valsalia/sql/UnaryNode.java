package com.valsalia.sql;

import com.valsalia.sql.common.Column;

/**
 * Parse node of a one-table statement that exports the table's data. Node type 186.
 */
class UnaryNode extends ParseNode
{
	/** The table. */
	protected Column target;

	protected UnaryNode(Column target)
	{
		nodeType = 186;
		this.target = target;
	}
}
