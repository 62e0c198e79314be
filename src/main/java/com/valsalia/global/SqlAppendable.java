package com.valsalia.global;

/**
 * An object that writes its own SQL text.
 */
public interface SqlAppendable {

	/**
	 * Appends this object's SQL text to buf.
	 * @return buf
	 */
	StringBuffer appendTo(StringBuffer buf);
}
