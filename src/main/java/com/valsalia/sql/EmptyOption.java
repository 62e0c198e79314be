package com.valsalia.sql;

class EmptyOption extends ParseNode {
	
	/**
	 * Carries no data; only nodeType 181 identifies it.
	 */
	protected EmptyOption( ){
		this.nodeType = 181;
	}

}//End of class
