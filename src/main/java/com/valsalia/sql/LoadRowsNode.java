package com.valsalia.sql;

import com.valsalia.sql.common.Column;

/**
 * Node of the statement that loads rows into a table, node type 3: the connection's case 3 reads
 * it. The grammar has no rule that builds it.
 */
class LoadRowsNode extends ParseNode
{
	/** Non-null for a temporary table. */
	protected Boolean temporary;

	/** The table. */
	protected Column table;

	/** The field the rows go to. */
	protected String fieldName;

	/** Non-null to append to the rows already there. */
	protected Boolean append;

	/** The rows to load. */
	protected RowSource[] rows;

	protected LoadRowsNode()
	{
		nodeType = 3;
	}
}
