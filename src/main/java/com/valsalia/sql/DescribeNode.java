package com.valsalia.sql;

import com.valsalia.sql.common.Column;

/**
 * Parse node of DROP TABLE [IF EXISTS] table. Node type 78.
 */
class DescribeNode extends ParseNode
{
	/** The table. */
	protected Column table;

	/** Non-null with IF EXISTS. */
	protected Boolean ifExists;

	protected DescribeNode(Column table, Boolean ifExists)
	{
		nodeType = 78;
		this.table = table;
		this.ifExists = ifExists;
	}
}
