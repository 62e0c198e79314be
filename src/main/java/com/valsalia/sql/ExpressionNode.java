/*
 * Parse node of type 9 that carries a column expression and its integer-keyed bindings, both set
 * once by the constructor.
 */
package com.valsalia.sql;

import com.valsalia.global.IntObjectMap;
import com.valsalia.sql.common.Column;

class ExpressionNode extends ParseNode {

	protected Column expression;
	protected IntObjectMap bindings;

	protected ExpressionNode(Column expression,IntObjectMap bindings) {
		nodeType = 9;
		this.expression = expression;
		this.bindings=bindings;
	}
}
