package com.valsalia.sql;

/**
 * A resource held by a compiled statement (NativeHandleHolder.handle), such as the query context
 * of a compiled SELECT; disposed when the statement is released.
 */
interface NativeHandle {

	/**
	 * @param mode the release mode of the statement (-1 releases everything)
	 */
	void dispose(int mode);
}
