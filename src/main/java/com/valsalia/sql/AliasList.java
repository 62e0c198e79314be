package com.valsalia.sql;

import com.valsalia.global.ObjectList;

/**
 * The expression half of a subquery: the operand that stands for the subquery's result inside
 * the enclosing expression. It sits at the same index of its level's list as the ColumnList that
 * holds the subquery's plan.
 */
class AliasList
{
	/**
	 * How the result is used: 0 a single value, 40 IN, 43 EXISTS, 139 and 140 the two quantified
	 * comparisons (ALL, ANY).
	 */
	protected int kind;

	/** The operands of the subqueries nested in this one, or null. */
	protected AliasList[] aliases;

	protected AliasList()
	{
	}

	/** The operands in a per-level list as an array; null for a null or empty list. */
	protected static AliasList[] mergeAliases(ObjectList list)
	{
		if (list == null || list.elements() == 0)
			return null;
		AliasList[] operands = new AliasList[list.elements()];
		list.copyInto(operands);
		return operands;
	}

	/**
	 * The operands in a per-level list that has grown since existing was taken from it: the
	 * entries past existing.length are added to a copy of existing.
	 */
	protected static AliasList[] appendAliases(AliasList[] existing, ObjectList list)
	{
		if (existing == null)
			return mergeAliases(list);
		if (list == null || list.elements() <= existing.length)
			return existing;
		AliasList[] operands = new AliasList[list.elements()];
		System.arraycopy(existing, 0, operands, 0, existing.length);
		for (int i = existing.length; i < operands.length; i++)
			operands[i] = (AliasList) list.elementAt(i);
		return operands;
	}
}
