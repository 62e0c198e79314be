package com.valsalia.sql;

import com.valsalia.sql.common.Column;

/**
 * Parse node of DROP VIEW [IF EXISTS] name. Node type 13.
 */
class CheckNode extends ParseNode
{
	/** The view. */
	protected Column viewName;

	/** Non-null with IF EXISTS. */
	protected Boolean ifExists;

	protected CheckNode(Column viewName, Boolean ifExists)
	{
		nodeType = 13;
		this.viewName = viewName;
		this.ifExists = ifExists;
	}
}
