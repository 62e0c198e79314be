package com.valsalia.sql;

import com.valsalia.sql.common.Column;

/**
 * Parse node of a one-table statement that imports data into the table. Node type 187.
 */
class NegateNode extends ParseNode
{
	/** The table. */
	protected Column source;

	protected NegateNode(Column source)
	{
		nodeType = 187;
		this.source = source;
	}
}
