package com.valsalia.sql;

import com.valsalia.expr.ColumnRef2;
import com.valsalia.global.ObjectList;

/**
 * This class indicates that projected column is a native function with some parameters.
 */
class FunctionNode extends ParseNode
{
	/** Is the column reference of the function. */
	ColumnRef2 target;

	/** Is function name. */
	String name;

	/** Is list of arguments as column reference. */
	ColumnRef2[] args;

	protected FunctionNode(ColumnRef2 ref, String name, ObjectList params)
	{
		nodeType = 188;
		this.target = ref;
		this.name = name;
		if (params != null)
		{
			// With null params, args stays null and argCount returns 0.
			this.args = new ColumnRef2[params.elements()];
			params.copyInto(this.args);
		}
	}

	/** Returns number of arguments for native functions. */
	protected int argCount()
	{
		return (this.args == null ? 0 : this.args.length);
	}
}
