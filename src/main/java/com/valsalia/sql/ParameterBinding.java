package com.valsalia.sql;

import com.valsalia.expr.ExpressionUtil;
import com.valsalia.global.ObjectList;
import com.valsalia.sql.common.Column;

/**
 * A parameter list node which represents a JDBC parameter.<br>
 */
class ParameterBinding extends ParseNode
{
	/**
	 * The first <tt>Column</tt>-interface object that tells the expected data type for all the elements
	 * that also implement the <tt>Column</tt> interface object. <tt>null</tt> denotes unspecified.
	 */
	protected Column owner;
	
	/**
	 * The list of type objects and type parameters that are legal for the parameter.
	 */
	protected ObjectList typeInfo;
	
	/**
	 * The expression tree which represents the parameter's value.
	 */
	protected ObjectList valueInfo; // Always an ObjectList.
	
	protected ParameterBinding(Column owner, ObjectList typeInfo, Object valueInfo)
	{
		// Node type 76 marks a parameter binding.
		nodeType = 76;
		this.owner = owner;
		this.typeInfo = typeInfo;
		// The value is always stored as the operand list of the expression, using operator code
		// 63.
		this.valueInfo = ExpressionUtil.operandsOf(valueInfo, 63);
	}
}
