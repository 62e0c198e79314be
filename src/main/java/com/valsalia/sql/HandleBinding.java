package com.valsalia.sql;

import com.valsalia.global.IntObjectMap;
import com.valsalia.sql.common.Column;

/**
 * A parameter list node that represents a data handle node. 
 * An instance of this class is constructed to cache information of the aggregate that corresponds to a column.<br>
 */
class HandleBinding extends ParseNode
{
	/**
	 * The <tt>Column</tt>-interface object that binds to the constructed binding object.
	 */
	protected Column owner;
	
	/**
	 * Stored information in the binding, e.g. storage handles.
	 */
	protected IntObjectMap descriptor;
	
	protected HandleBinding(Column owner, IntObjectMap descriptor)
	{
		// Node type 121 marks a handle binding; the descriptor map is stored as given, not copied
		// here.
		this.nodeType = 121;
		this.owner = owner;
		this.descriptor = descriptor;
	}
}
