package com.valsalia.sql;

import com.valsalia.global.ObjectList;
import com.valsalia.parser.ParseValue;
import com.valsalia.sql.common.Column;

/**
 * Parse node of CREATE [OR REPLACE] [TEMPORARY] VIEW name [(columns)] AS query. Node type 12.
 * The statement's own text (sql) is what the view store keeps.
 */
class JoinNode extends ParseNode
{
	/** The view name. */
	protected Column viewName;

	/** The column names given after the view name, or null. */
	protected ObjectList columns;

	/** The query the view stands for. */
	protected SelectNode query;

	/** True for a temporary view (the kind token's sqlType is 1). */
	protected boolean temporary;

	/** True when an existing view of the same name may be replaced. */
	protected boolean replace;

	/**
	 * @param kind the leading keyword token: its text contains REPLACE for the replacing form, and
	 *            its sqlType is 1 when a second keyword marks the view temporary
	 */
	protected JoinNode(ParseValue kind, Column viewName, ObjectList columns, SelectNode query)
	{
		nodeType = 12;
		this.viewName = viewName;
		this.columns = columns;
		this.query = query;
		if (kind != null)
		{
			temporary = kind.sqlType == 1;
			replace = kind.value != null && kind.value.toString().toUpperCase().indexOf("REPLACE") >= 0;
		}
	}
}
