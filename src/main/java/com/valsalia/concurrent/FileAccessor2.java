/*
 * Declares a resource handle with column metadata that can be opened, closed, invalidated, limited
 * to a range and switched between access modes.
 */
package com.valsalia.concurrent;

import com.valsalia.global.ColumnMetadata;

import java.sql.SQLException;

public interface FileAccessor2 extends ColumnMetadata {

	void setMode(int mode) throws SQLException;

	void setRange(int start, int len) throws SQLException;

	boolean isOpen();

	void open() throws SQLException;

	void close() throws SQLException;

	void invalidate();

	boolean isClosed();

	Object getHandle();

}
