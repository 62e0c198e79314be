package com.valsalia.sql;

import com.valsalia.expr.ExpressionUtil;
import com.valsalia.expr.Subquery;
import com.valsalia.global.ObjectList;

import java.sql.SQLException;

/**
 * The expression half of a subquery: the operand that stands for the subquery's result inside
 * the enclosing expression. It sits at the same index of its level's list as the ColumnList that
 * holds the subquery's plan.
 * <p>
 * The parser only builds it; the query executor runs the plan for the current outer row and hands
 * the first-column values of the rows to {@link #setValues(Object[])}. Until then evaluate returns
 * the operand itself, which the operators report as a subquery that has not been evaluated.
 */
public class AliasList implements Subquery
{
	/**
	 * How the result is used: 0 a single value, 40 IN, 43 EXISTS, 139 and 140 the two quantified
	 * comparisons (ALL, ANY).
	 */
	protected int kind;

	/** The operands of the subqueries nested in this one, or null. */
	protected AliasList[] aliases;

	/** The subquery's text with its parentheses, for messages and equality; may be null. */
	protected String text;

	/** The first-column values of the subquery's rows, null until the executor sets them. */
	private Object[] values;

	/** The SQL type of the subquery's first column, once known. */
	private int sqlType = -80298029;

	protected AliasList()
	{
	}

	public int getKind()
	{
		return kind;
	}

	/**
	 * Sets the result for the current outer row: the values of the first column, one per row (an
	 * empty array for no rows); null makes the operand unevaluated again.
	 */
	public void setValues(Object[] firstColumn)
	{
		values = firstColumn;
	}

	/** Sets the SQL type of the first column (java.sql.Types). */
	public void setSqlType(int sqlType)
	{
		this.sqlType = sqlType;
	}

	/**
	 * The first-column values as an Object[] (a copy), or this operand while no result has been
	 * set.
	 */
	public Object evaluate(int flag, String charset) throws SQLException
	{
		if (values == null)
			return this;
		return values.clone();
	}

	/** The largest storage size of the values; 0 before evaluation. */
	public int sizeOf(int flag) throws SQLException
	{
		int size = 0;
		for (int i = 0; values != null && i < values.length; i++)
			size = Math.max(size, ExpressionUtil.dataLength(values[i], flag));
		return size;
	}

	public int getSqlType()
	{
		return sqlType;
	}

	public StringBuffer appendTo(StringBuffer sb)
	{
		switch (kind)
		{
		case 43:
			sb.append("EXISTS ");
			break;
		case 139:
			sb.append("ALL ");
			break;
		case 140:
			sb.append("ANY ");
			break;
		default:
			break;
		}
		return sb.append(text != null ? text : "(subquery)");
	}

	/**
	 * The operand itself: the executor sets the result on the instance the statement holds in its
	 * modifiers, so copies of an expression must share it.
	 */
	public Object clone()
	{
		return this;
	}

	public String toString()
	{
		return appendTo(new StringBuffer()).toString();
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
