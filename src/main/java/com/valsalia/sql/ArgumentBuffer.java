/*
 * Adds public arrays of argument values and argument types to PrepareCallback.
 */
package com.valsalia.sql;

abstract class ArgumentBuffer extends PrepareCallback 
{
	public Object[] arguments;
	public Object[] argumentTypes;	 
}
