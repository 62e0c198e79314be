package com.valsalia.sql.access;

import com.valsalia.global.ObjectList;

/**
 * The parts of a saved SELECT query, gathered from its MSysQueries rows before the SQL text is
 * built: attribute 1 gives the flags, 2 the parameters, 3 the union kind, 5 the FROM tables, 6 the
 * select list, 7 the joins, 8 WHERE, 9 GROUP BY, 10 HAVING, 11 ORDER BY.
 */
class ViewBuilder
{
	String name;
	String sql;
	/** File of the source tables (attribute 5 with a database). */
	String database;
	String where;
	String having;
	/** Crosstab: the PIVOT expression and its column. */
	String pivotValue;
	String pivotColumn;
	/** Flag of attribute 1, the kind of query: 1 select, 6 crosstab, 9 union. */
	int flags;
	/** The SQL text before the select list (SELECT, DISTINCT, TOP n ...). */
	StringBuffer prefix = new StringBuffer();
	/** Parameters of the query. */
	ObjectList tables = new ObjectList();
	/** Name (or alias) of each FROM item, parallel to fromList. */
	ObjectList aliases = new ObjectList();
	/** The FROM items as SQL text. */
	ObjectList fromList = new ObjectList();
	ObjectList selectList = new ObjectList();
	/** Join specs {left, JOIN kind, right, ON}. */
	ObjectList joins = new ObjectList();
	ObjectList groupBy = new ObjectList();
	ObjectList orderBy = new ObjectList();

	boolean isUnion()
	{
		return flags == 9;
	}

	boolean isCrosstab()
	{
		return flags == 6;
	}

	/**
	 * @return the position of the FROM item of that name or alias, -1 when there is none
	 */
	int indexOfTable(String table)
	{
		String wanted = unbracket(table);
		for (int i = 0; i < aliases.size(); i++)
		{
			Object alias = aliases.get(i);
			if (alias != null && unbracket((String) alias).equalsIgnoreCase(wanted))
				return i;
		}
		return -1;
	}

	private static String unbracket(String name)
	{
		if (name != null && name.length() > 1 && name.charAt(0) == '[' && name.charAt(name.length() - 1) == ']')
			return name.substring(1, name.length() - 1);
		return name;
	}
}
