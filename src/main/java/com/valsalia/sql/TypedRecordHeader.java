/*
 * A parse node that only sets its node type to 195.
 */
package com.valsalia.sql;

class TypedRecordHeader extends ParseNode {
	protected TypedRecordHeader() {
		nodeType = 195;
	}
}
