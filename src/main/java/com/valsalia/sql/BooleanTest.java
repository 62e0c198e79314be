package com.valsalia.sql;

import com.valsalia.sql.common.Column;

/**
 * Parse node of DROP SEQUENCE [IF EXISTS] name. Node type 11.
 */
class BooleanTest extends ParseNode
{
	/** The sequence. */
	protected Column name;

	/** Non-null with IF EXISTS. */
	protected Boolean ifExists;

	protected BooleanTest(Column name, Boolean ifExists)
	{
		nodeType = 11;
		this.name = name;
		this.ifExists = ifExists;
	}
}
