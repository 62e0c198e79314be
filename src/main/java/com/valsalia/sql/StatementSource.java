package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.expr.Row;

/**
 * What a statement is compiled against: its SqlHandle (parameter rows, SQL text), the connection
 * and the connection settings.
 */
class StatementSource {

	protected SqlHandle handle;

	protected AbstractConnection connection;

	protected CacheSettings settings;

	protected StatementSource(SqlHandle handle) {
		this.handle = handle;
		connection = handle.connection;
		settings = handle.lock;
	}

	/**
	 * @return the parameter rows of the handle; null while no parameter is set
	 */
	protected Row getParameters() {
		return handle == null ? null : handle.cursors;
	}

	/**
	 * Drops the references; the handle itself is closed by its owner.
	 */
	protected void close(int mode) {
		handle = null;
		connection = null;
	}
}
