/*
 * release disposes the handle with the given counter and then clears it, so later calls, including
 * finalization with -1, do nothing.
 */
package com.valsalia.sql;

abstract class NativeHandleHolder {

	protected transient NativeHandle handle = null;
	protected void finalize(){
		release(-1);
	}	
	
	protected void release( int counter ){
		if( handle != null ){
			handle.dispose( counter );
			handle = null;
		}
	}
	
}//End of class
