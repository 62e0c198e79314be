/*
 * Parse node tagged with node type 77 that holds a column and the operand list
 * ExpressionUtil.operandsOf splits from value with code 63.
 */
package com.valsalia.sql;

import com.valsalia.expr.ExpressionUtil;
import com.valsalia.global.ObjectList;
import com.valsalia.sql.common.Column;

class IndexedRangeRef extends ParseNode {
	
	protected Column column;
	protected ObjectList range;

	protected IndexedRangeRef( Column column, Object value ){
		this.nodeType = 77;
		this.column = column;
		this.range = ExpressionUtil.operandsOf( value, 63 );
	}
	
}//End of class
