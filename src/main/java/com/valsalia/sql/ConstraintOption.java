package com.valsalia.sql;

class ConstraintOption extends ParseNode {
	protected String text3;
	protected Boolean enabled;

	protected ConstraintOption(String text3, Boolean enabled) {
		// Node type 8 marks this node as a constraint option.
		nodeType = 8;
		this.text3 = text3;
		this.enabled = enabled;
	}
}
