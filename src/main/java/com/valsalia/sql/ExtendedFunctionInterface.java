package com.valsalia.sql;

import java.sql.SQLException;

/**
 * Extension point for user-defined SQL functions. A class implementing it, with a public
 * no-argument constructor, is registered by its name (ExpressionUtil.registerFunction); a call to
 * a function name the built-in library does not know is offered to every registered class.
 */
public interface ExtendedFunctionInterface {

	/**
	 * Whether this class implements the function name for these (unevaluated) arguments.
	 */
	boolean isExtendedFunction(String functionName, Object[] arguments) throws SQLException;

	/**
	 * The java.sql.Types code of the function's result.
	 */
	int getType(String functionName);

	/**
	 * The java.sql.Types code each argument is converted to before the call; null, or 0 at a
	 * position, passes the value unconverted.
	 */
	int[] getParameterTypes(String functionName);

	/**
	 * Computes the function on evaluated arguments (null when called without arguments).
	 */
	Object evaluate(String functionName, Object[] arguments) throws SQLException;

	/**
	 * The size in bytes of a result of a variable-size type.
	 */
	int estimateValueSize(String functionName) throws SQLException;
}
