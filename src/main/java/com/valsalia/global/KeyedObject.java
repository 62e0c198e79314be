package com.valsalia.global;

/**
 * An object that can state the key it is pooled under.
 */
public interface KeyedObject {

	/**
	 * Appends this object's key to buf.
	 * @return buf
	 */
	StringBuffer appendKey(StringBuffer buf);
}
