package com.valsalia.sql;

class NamedBooleanOption extends ParseNode {
	
	protected String text5;
	protected Boolean enabled;

	protected NamedBooleanOption( String text5, Boolean enabled ){
		this.nodeType = 7;
		this.text5 = text5;
		this.enabled = enabled;
	}
	
}//End of class
