package com.valsalia.sql.common;

import com.valsalia.global.ObjectList;

import java.sql.SQLException;

/**
 * Rows held in memory that several readers share: each reader works on its own clone, with its
 * own cursor over a copy of the row list, so closing one does not take the rows from the others.
 */
public class CloneableResultSet extends ListResultSet implements Cloneable {

	private final ObjectList rows;

	public CloneableResultSet(ColumnInfo[] columns, ObjectList rows, String tableAlias) {
		super(columns, rows, tableAlias);
		this.rows = rows;
	}

	/**
	 * Reads the rows of a result set from its current position on; the result set is left after
	 * its last row.
	 */
	public static CloneableResultSet copyOf(AbstractResultSet source) throws SQLException {
		ObjectList rows = new ObjectList();
		while (source.next()) {
			rows.add(source.getRowData().clone());
		}
		return new CloneableResultSet(source.getColumnInfos(), rows, source.getTableAlias());
	}

	/**
	 * @return a result set over the same rows, before its first row
	 */
	public Object clone() {
		return new CloneableResultSet(getColumnInfos(), (ObjectList) rows.clone(), getTableAlias());
	}
}
