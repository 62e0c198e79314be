package com.valsalia.expr;

/**
 * An expression node built from an operator code (the codes of ExpressionUtil.operatorSymbol) and
 * its operands.
 */
public interface Operator {

	/**
	 * Whether an operand still depends on a column, a parameter or another unresolved expression,
	 * so the node can't be folded to a constant.
	 */
	boolean containsParameter();

	/**
	 * The binding strength of the operator (ExpressionUtil.operatorPriority); an operand whose
	 * strength is lower than its parent's is written in parentheses.
	 */
	int getType();
}
