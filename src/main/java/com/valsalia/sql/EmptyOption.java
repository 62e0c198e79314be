package com.valsalia.sql;

class EmptyOption extends SyntaxNode {
	
	protected EmptyOption( ){
		this.nodeType = 181;
	}

}//End of class
