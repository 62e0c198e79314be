package com.valsalia.sql;

import com.valsalia.sql.common.Column;

/**
 * Parse node of CREATE INDEX: one FieldDefinition per index, each carrying its name, kind (type 1
 * plain, 2 unique, 4 primary key), key expression(s), descending flags and prefix length.
 * Node type 142 (the index code ConstraintDefinition uses); no ConnectionImpl case runs it yet.
 */
class CreateIndexNode extends ParseNode
{
	/** The indexed table. */
	protected Column table;

	/** The text after USING, or null. */
	protected String using;

	/** The flag given before the index names (null when absent). */
	protected Boolean flag;

	/** The option value given before INDEX, or null. */
	protected Object option;

	/** The indexes to create. */
	protected FieldDefinition[] indexes;

	protected CreateIndexNode(Column table, String using, Boolean flag, Object option, FieldDefinition[] indexes)
	{
		nodeType = 142;
		this.table = table;
		this.using = using;
		this.flag = flag;
		this.option = option;
		this.indexes = indexes;
	}
}
