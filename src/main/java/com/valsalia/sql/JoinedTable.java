package com.valsalia.sql;

/**
 * A join in a FROM list: left JOIN right [ON condition | USING (columns)]. The left side may be
 * another JoinedTable, so a chain of joins nests to the left.
 */
class JoinedTable
{
	/** The left source: a table reference, a derived table or a JoinedTable. */
	protected Object left;

	/** The right source. */
	protected Object right;

	/** The join type code carried by the join token. */
	protected int joinType;

	/** True for the flagged variant of the join token. */
	protected boolean flagged;

	/** The ON condition, the USING column list (ObjectList), or null. */
	protected Object condition;

	/** True when the join was written in parentheses. */
	protected boolean pk;

	protected JoinedTable(Object left, Object right, int joinType, boolean flagged, Object condition)
	{
		this.left = left;
		this.right = right;
		this.joinType = joinType;
		this.flagged = flagged;
		this.condition = condition;
	}
}
