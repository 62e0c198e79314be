package com.valsalia.sql;

import com.valsalia.concurrent.Handle;
import com.valsalia.sql.common.CloneableResultSet;

import java.sql.SQLException;

/**
 * The rows of a view kept in the view pool (CatalogResultSetOpener), which its readers
 * (CursorResultSet) read through clones; once the last reader is gone the rows are dropped after
 * a delay.
 */
public class CatalogCursor extends Handle {

	private CloneableResultSet rows;

	/**
	 * @param viewName   the pool key
	 * @param tableName  the view's name
	 * @param capacity   the capacity the view was opened with
	 * @param rowLimit   the row capacity of the settings
	 * @param delayMillis the delay of the close after the last reader
	 */
	public CatalogCursor(String viewName, String tableName, CloneableResultSet rows, int capacity, int rowLimit,
			int delayMillis) throws SQLException {
		super(viewName, tableName, capacity, rowLimit, delayMillis);
		this.rows = rows;
	}

	/** @return the view's rows; readers take a clone */
	public CloneableResultSet getResult() {
		return rows;
	}

	protected String getTypeName() {
		return "view";
	}

	protected void closeResources() throws SQLException {
		if (rows != null) {
			try {
				rows.close();
			}
			finally {
				rows = null;
			}
		}
	}
}
