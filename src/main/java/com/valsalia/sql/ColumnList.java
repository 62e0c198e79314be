package com.valsalia.sql;

import com.valsalia.global.ObjectList;

/**
 * The plan half of a subquery: the subquery's select and the subqueries nested in it. The parser
 * registers it, together with the AliasList that stands for its result, in the per-level lists of
 * the enclosing query; a statement or select keeps its level's plans as a ColumnList[].
 */
class ColumnList
{
	/** The subquery itself. */
	protected SelectNode select;

	/** The plans of the subqueries nested in this one, or null. */
	protected ColumnList[] projections;

	protected ColumnList(SelectNode select)
	{
		this.select = select;
	}

	/** The plans in a per-level list as an array; null for a null or empty list. */
	protected static ColumnList[] fromList(ObjectList list)
	{
		if (list == null || list.elements() == 0)
			return null;
		ColumnList[] plans = new ColumnList[list.elements()];
		list.copyInto(plans);
		return plans;
	}

	/**
	 * The plans in a per-level list that has grown since existing was taken from it: the entries
	 * past existing.length are added to a copy of existing.
	 */
	protected static ColumnList[] appendList(ColumnList[] existing, ObjectList list)
	{
		if (existing == null)
			return fromList(list);
		if (list == null || list.elements() <= existing.length)
			return existing;
		ColumnList[] plans = new ColumnList[list.elements()];
		System.arraycopy(existing, 0, plans, 0, existing.length);
		for (int i = existing.length; i < plans.length; i++)
			plans[i] = (ColumnList) list.elementAt(i);
		return plans;
	}
}
