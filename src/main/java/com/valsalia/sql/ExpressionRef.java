/*
 * Parse node tagged with node type 73 that carries a target column, a list of tables and one
 * untyped argument.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectList;
import com.valsalia.sql.common.Column;

class ExpressionRef extends ParseNode {
	
	protected Column target;
	protected ObjectList table;
	protected Object argument;

	protected ExpressionRef( Column target, ObjectList table, Object argument ){
		this.nodeType = 73;
		this.target = target;
		this.table = table;
		this.argument = argument;
	}
	
}//End of class
