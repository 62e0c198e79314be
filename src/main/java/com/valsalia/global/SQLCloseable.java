package com.valsalia.global;

/**
 * An object that closes itself on request unless it has changed since the request was made.
 */
public interface SQLCloseable {

	/**
	 * @return true when the object's version is no longer ver
	 */
	boolean isVersionChanged(int ver);

	/**
	 * Closes the object if its version is still ver.
	 */
	void invalidate(int ver);
}
