package com.valsalia.sql;

class ConstraintOption extends ParseNode {
	protected String schemaName;
	protected Boolean enabled;

	protected ConstraintOption(String schemaName, Boolean enabled) {
		// Node type 8 marks this node as a constraint option.
		nodeType = 8;
		this.schemaName = schemaName;
		this.enabled = enabled;
	}
}
