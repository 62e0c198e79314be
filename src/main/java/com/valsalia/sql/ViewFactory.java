package com.valsalia.sql;

import com.valsalia.global.ObjectList;
import com.valsalia.sql.common.Column;

import java.sql.SQLException;

/**
 * Opens views as tables.
 */
public final class ViewFactory {

	private ViewFactory() {
	}

	/**
	 * @param viewName the view's name
	 * @param sql      the view's definition: a stored CREATE VIEW statement, or the query itself
	 *                 (a query saved in the database file)
	 */
	public static ViewTable open(AbstractConnection connection, Column viewName, String sql) throws SQLException {
		String select = sql.trim();
		String[] labels = null;
		if (select.regionMatches(true, 0, "CREATE", 0, 6)) {
			// The query is the text after the view's name (and its column list) from its first
			// SELECT on; the column list renames the query's columns.
			ParseResult parsed = connection.parse(select);
			for (int i = 0; i < parsed.nodes.size(); i++) {
				if (parsed.nodes.get(i) instanceof JoinNode) {
					ObjectList columns = ((JoinNode) parsed.nodes.get(i)).columns;
					if (columns != null) {
						labels = new String[columns.size()];
						for (int c = 0; c < labels.length; c++) {
							labels[c] = String.valueOf(columns.get(c));
						}
					}
					break;
				}
			}
			String name = viewName.getName();
			int from = select.toUpperCase().indexOf(name.toUpperCase());
			from = from < 0 ? 0 : from + name.length();
			int start = select.toUpperCase().indexOf("SELECT", from);
			if (start >= 0) {
				select = select.substring(start);
			}
		}
		return new ViewTable(connection, viewName, select, labels);
	}
}
