package com.valsalia.sql;

import com.valsalia.expr.BinaryOperation;

import java.math.BigDecimal;

/**
 * A condition "column operator value" that a table can answer from an index or from its row
 * numbers (Table.openEntry). left is the column, right the value.
 */
public class ComparisonExpr extends BinaryOperation {

	/** The column the condition tests. */
	public String columnName;

	/** The type of the result made from the rows found (CacheEntry.forOperator). */
	public int operatorCode;

	/** How the rows of the next condition of a chain are combined with these: AND or OR. */
	public int followOp = CacheEntry.AND;

	/** True when the value changes from one run to the next, so the rows found are not cached. */
	public boolean resolved;

	/** True when the index only narrows the rows, so each row it finds is checked again. */
	public boolean negated;

	/** The index definition the condition uses, if the table has one for the column. */
	public Object indexDef;

	/** The cursor the value comes from when it is a column of another table. */
	public Object rowSource;

	public ComparisonExpr(int op, Object left, Object right) {
		super(op, left, right);
	}

	/**
	 * The cache key of a condition: its text, then the value it is looked up with.
	 */
	public static StringBuffer appendTo(ComparisonExpr condition, Object value) {
		StringBuffer sb = condition.appendTo(new StringBuffer());
		sb.append('&');
		if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			for (int i = 0; i < values.length; i++) {
				appendValue(sb.append(i == 0 ? "(" : ","), values[i]);
			}
			sb.append(')');
		}
		else {
			appendValue(sb, value);
		}
		return sb;
	}

	private static void appendValue(StringBuffer sb, Object value) {
		if (value instanceof byte[]) {
			sb.append(com.valsalia.global.ArrayUtil.toHex((byte[]) value));
		}
		else {
			sb.append(value);
		}
	}

	/**
	 * The value of a condition as an index lookup takes it: a decimal loses the zeros after its
	 * point, so 5.00 and 5 look up the same key.
	 */
	public static Object optimizeDecimal(ComparisonExpr condition, Object value, int flag, String encoding) {
		if (value instanceof BigDecimal && ((BigDecimal) value).scale() > 0) {
			BigDecimal d = ((BigDecimal) value).stripTrailingZeros();
			return d.scale() < 0 ? d.setScale(0) : d;
		}
		return value;
	}

	/**
	 * Tells how a key compared with a bound stands to a condition with this operator.
	 *
	 * @param cmp the comparison of the key with the bound: negative, 0 or positive;
	 *            Integer.MAX_VALUE when the key only starts with the bound
	 * @return 1 when the key matches, 2 when no later key can match (stop the scan), 4 when a later
	 *     key may match (go on), 0 when the key does not match but the scan goes on
	 */
	public static int reverseOperatorKind(int cmp, int operator) {
		boolean equal = cmp == 0 || cmp == Integer.MAX_VALUE;
		switch (operator) {
		case 30:
		case 37:
			return equal ? 1 : (cmp > 0 ? 2 : 4);
		case 32:
			return !equal && cmp > 0 ? 1 : 4;
		case 34:
			return equal || cmp > 0 ? 1 : 4;
		case 33:
			return !equal && cmp < 0 ? 1 : 2;
		case 35:
			return equal || cmp < 0 ? 1 : 2;
		case 36:
			return equal ? 0 : 1;
		default:
			return 1;
		}
	}
}
