package com.valsalia.expr;

/**
 * A subquery used as an operand. The parser marks how the result is used; evaluate returns, for
 * the kinds 40 (IN), 43 (EXISTS), 139 (ALL) and 140 (ANY), the values of the first column, one
 * per row, as an Object[] (empty when there are no rows; EXISTS may also answer a Boolean), and
 * for kind 0 the single value (an Object[] of at most one element is accepted too).
 */
public interface Subquery extends Expression {

	/**
	 * 0 a single value, 40 IN, 43 EXISTS, 139 ALL, 140 ANY.
	 */
	int getKind();
}
