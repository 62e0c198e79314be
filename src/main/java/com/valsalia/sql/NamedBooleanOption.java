/*
 * Parse node tagged with node type 7 holding a schema name and a nullable ifNotExists flag.
 */
package com.valsalia.sql;

class NamedBooleanOption extends ParseNode {
	
	protected String schemaName;
	protected Boolean ifNotExists;

	protected NamedBooleanOption( String schemaName, Boolean ifNotExists ){
		this.nodeType = 7;
		this.schemaName = schemaName;
		this.ifNotExists = ifNotExists;
	}
	
}//End of class
