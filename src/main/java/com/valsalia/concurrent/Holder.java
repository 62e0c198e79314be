package com.valsalia.concurrent;

/**
 * Holds a value that must be handed back through release when no longer needed.
 */
public interface Holder {

	void release();
	/**
	 * Returns the object that this holder presents.
	 */
	Object getValue();	

}
