package com.valsalia.sql;

import com.valsalia.global.ObjectList;

/**
 * Parse node of a query: a single SELECT, or a chain of them joined by set operators. Node type
 * 74, or 75 when FOR UPDATE is given. The subqueries of its level are the inherited operands
 * (plans) and modifiers (operands standing for their results).
 */
class SelectNode extends ParseNode
{
	/** The set quantifier: FALSE when absent, a Boolean for the flag form, or the expression list. */
	protected Object quantifier;

	/** TOP n: a Number, an Object[]{Number} for TOP n PERCENT, or null. */
	protected Object top;

	/** The select list: expressions, String[] for * (empty) or qualifier.* (one name). */
	protected ObjectList columns;

	/** The INTO target: an ObjectList of names, a String (output file) or null. */
	protected Object into;

	/** The set-operator chain this node stands for, or null for a single SELECT. */
	protected ChainNode unionChain;

	/** The FROM list: table references, derived tables, joins; null without FROM. */
	protected ObjectList fromTables;

	/** The WHERE condition or null. */
	protected Object where;

	/** START WITH / CONNECT BY: {start condition, flag, TRUE if PRIOR is on the left, left, right}. */
	protected Object[] connectBy;

	/** The GROUP BY expressions or null. */
	protected ObjectList groupBy;

	/** The flag given after GROUP BY (null, TRUE or FALSE). */
	protected Boolean groupFlag;

	/** The HAVING condition or null. */
	protected Object having;

	/** The ORDER BY items: an expression, or Object[]{expression} for descending; or null. */
	protected ObjectList orderBy;

	/** LIMIT: {offset or null, count}, each a Number or a parameter; or null. */
	protected Object[] limit;

	/** Extra lists a pivot adds to its source query (see PivotQuery.rewrite). */
	protected ObjectList rightRows, rightConverted, alternateValues;

	protected SelectNode(Object quantifier, Object top, ObjectList columns, Object into)
	{
		nodeType = 74;
		this.quantifier = quantifier;
		this.top = top;
		this.columns = columns;
		this.into = into;
	}

	protected SelectNode(ChainNode chain)
	{
		nodeType = 74;
		unionChain = chain;
	}

	/** Sets the clauses that follow FROM; returns this node. */
	protected SelectNode applyClauses(ObjectList from, Object where, Object[] connectBy,
			ObjectList groupBy, Boolean groupFlag, Object having)
	{
		this.fromTables = from;
		this.where = where;
		this.connectBy = connectBy;
		this.groupBy = groupBy;
		this.groupFlag = groupFlag;
		this.having = having;
		return this;
	}
}
