package com.valsalia.sql;

import java.util.Vector;

/**
 * A physical table as administration tools list it: the table handle and the session tables of
 * the connection that use it.
 */
class DelegatingHandle {

	/** The physical table. */
	final TableHandle delegate;

	/** The session tables using it. */
	final Vector pending = new Vector();

	DelegatingHandle(TableHandle delegate) {
		this.delegate = delegate;
	}
}
