/*
 * Callback interface with accept for each value and a complete method.
 */
package com.valsalia.sql;

public interface ValueListener {
	void accept(Object value);

	void complete();
}
