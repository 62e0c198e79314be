/*
 * A parse node of type 8 holding a schema name and a nullable ifExists flag.
 */
package com.valsalia.sql;

class ConstraintOption extends ParseNode {
	protected String schemaName;
	protected Boolean ifExists;

	protected ConstraintOption(String schemaName, Boolean ifExists) {
		nodeType = 8;
		this.schemaName = schemaName;
		this.ifExists = ifExists;
	}
}
