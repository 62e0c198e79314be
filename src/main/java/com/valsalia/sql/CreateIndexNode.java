package com.valsalia.sql;

import com.valsalia.global.ObjectList;
import com.valsalia.sql.common.Column;

/**
 * Parse node of CREATE INDEX: one FieldDefinition per index, each carrying its name, kind (type 1
 * plain, 2 unique, 4 primary key), key expression(s), descending flags and prefix length.
 * It is the connection's index-creating node (type 146: the table and the list of FieldDefinition
 * that AbstractConnection.createIndexes takes), with the other parts of the statement added.
 */
class CreateIndexNode extends ValuesClause
{
	/** The indexed table. */
	protected Column table;

	/** The text after USING, or null. */
	protected String using;

	/** The flag given before the index names (null when absent). */
	protected Boolean flag;

	/** UNIQUE before INDEX (Boolean.TRUE), or null. */
	protected Object option;

	/** The indexes to create. */
	protected FieldDefinition[] indexes;

	protected CreateIndexNode(Column table, String using, Boolean flag, Object option, FieldDefinition[] indexes)
	{
		super(table, listOf(indexes));
		this.table = table;
		this.using = using;
		this.flag = flag;
		this.option = option;
		this.indexes = indexes;
		// CREATE UNIQUE INDEX: each plain index (type 1) is unique (type 2)
		for (int i = 0; Boolean.TRUE.equals(option) && indexes != null && i < indexes.length; i++)
			if (indexes[i].type == 1)
				indexes[i].type = 2;
	}

	private static ObjectList listOf(FieldDefinition[] indexes)
	{
		ObjectList list = new ObjectList(indexes == null ? 0 : indexes.length);
		for (int i = 0; indexes != null && i < indexes.length; i++)
			list.add(indexes[i]);
		return list;
	}
}
