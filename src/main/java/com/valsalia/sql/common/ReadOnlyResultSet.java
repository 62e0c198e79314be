package com.valsalia.sql.common;

import com.valsalia.global.SQLState;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * The read-only part shared by AbstractResult and ListResultSet: every update method throws, and
 * there is no cursor name and nothing to refresh.
 */
abstract class ReadOnlyResultSet extends AbstractResultSet {

	public int getConcurrency() throws SQLException {
		return ResultSet.CONCUR_READ_ONLY;
	}

	public String getCursorName() throws SQLException {
		throw new SQLFeatureNotSupportedException("getCursorName is not supported.");
	}

	public boolean rowUpdated() throws SQLException {
		return false;
	}

	public boolean rowInserted() throws SQLException {
		return false;
	}

	public boolean rowDeleted() throws SQLException {
		return false;
	}

	public void refreshRow() throws SQLException {
		checkNotClosed();
	}

	private SQLException readOnly(String method) {
		return SQLState.SQLException("Can't call ResultSet." + method + " because it is not updatable.", 139264);
	}

	public void setMarkedRowValues(boolean[] marks, Object[] newValues) throws SQLException {
		throw readOnly("updateRow()");
	}

	public void setRowValues(Object[] newValues) throws SQLException {
		throw readOnly("insertRow()");
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		throw readOnly("updateObject()");
	}

	public void insertRow() throws SQLException {
		throw readOnly("insertRow()");
	}

	public void updateRow() throws SQLException {
		throw readOnly("updateRow()");
	}

	public void deleteRow() throws SQLException {
		throw readOnly("deleteRow()");
	}

	public void cancelRowUpdates() throws SQLException {
		throw readOnly("cancelRowUpdates()");
	}

	public void moveToInsertRow() throws SQLException {
		throw readOnly("moveToInsertRow()");
	}

	public void moveToCurrentRow() throws SQLException {
		checkNotClosed();
	}
}
