/*
 * Parse node with node type 2 that holds a text and a nullable Boolean flag.
 */
package com.valsalia.sql;

class LiteralValue extends ParseNode {

	protected String text4;
	protected Boolean flag;

	protected LiteralValue(String text, Boolean flag) {
		super();
		this.nodeType = 2;
		this.text4 = text;
		this.flag = flag;
	}
}
