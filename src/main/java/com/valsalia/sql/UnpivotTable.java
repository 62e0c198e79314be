/*
 * Builds an unpivot derived table: `rewrite` moves the outer select's plain columns into an inner
 * select over the owner table, adds the unpivoted columns to it, and plans two generated output
 * columns. `prepare` must run after `rewrite`; it compiles that inner select and derives the
 * output column metadata from the compiled columns. `getResultSet` runs the inner query once,
 * emits one output row per non-null unpivoted value, and caches the materialized list.
 * `setMaxRows` discards both the compiled entry and the cache.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.TimeoutTask;
import com.valsalia.expr.ColumnRef;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectList;
import com.valsalia.sql.common.AbstractResultSet;
import com.valsalia.sql.common.ColumnInfo;
import com.valsalia.sql.common.ListResultSet;
import java.sql.ResultSet;
import java.sql.SQLException;

class UnpivotTable extends DerivedTable {
	private Object owner;
	private String name;
	private String alias;
	private String extraNames[];
	private InnerStatement entry;
	private ColumnInfo columnInfos[];
	private ListResultSet resultSet;
	/**
	 * `valueIndexes[i]` is the output position filled from inner column i+1; `nameIndex` and
	 * `aliasIndex` stay -1 until `rewrite` places the generated columns.
	 */
	private int valueIndexes[], nameIndex = -1, aliasIndex = -1;
	private SelectNode selectNode;

	protected UnpivotTable(Object owner, String name, String alias, ObjectList names,
			String sql, CacheSettings settings) throws SQLException {
		super(sql, settings);
		this.owner = owner;
		this.name = name;
		this.alias = alias;
		this.extraNames = new String[names.size()];
		names.copyInto(extraNames);
	}

	protected SelectNode rewrite(SelectNode selectNode) throws SQLException {
		ObjectList columns = new ObjectList(0);
		IntList plainIndexes = new IntList();
		for (int i = 0; i < selectNode.columns.size(); i++) {
			Object o = selectNode.columns.elementAt(i);
			if (o instanceof ColumnRef) {
				ColumnRef original = (ColumnRef) o, copy = new ColumnRef(
						original.getName());
				copy.setAlias(original.getAlias());
				columns.add(copy);
				// A generated column stays in the output list but leaves the inner select;
				// decrementing i revisits the item shifted into slot i.
				if (name.equalsIgnoreCase(original.getName())
						|| alias.equalsIgnoreCase(original.getName())) {
					// generated columns are not fetched from the inner query
					if (name.equalsIgnoreCase(original.getName()))
						nameIndex = columns.size() - 1;
					else
						aliasIndex = columns.size() - 1;
					selectNode.columns.deleteAt(i);
					i--;
				} else
					plainIndexes.add(columns.size() - 1);
			} else if (o != null) {
				columns.add(new ColumnRef(o.toString()));
				plainIndexes.add(columns.size() - 1);
			}
		}
		// Generated columns the query did not name are appended after the plain ones.
		if (nameIndex < 0) {
			columns.add(new ColumnRef(name));
			nameIndex = columns.size() - 1;
		}
		if (aliasIndex < 0) {
			columns.add(new ColumnRef(alias));
			aliasIndex = columns.size() - 1;
		}
		valueIndexes = plainIndexes.toArray();
		// The unpivoted columns come after the plain ones, so in the compiled inner select they
		// start at position `valueIndexes.length`; `prepare` and `getResultSet` rely on this.
		for (int i = 0; i < extraNames.length; i++)
			selectNode.columns.add(new ColumnRef(extraNames[i]));
		selectNode.fromTables.set(0, owner);
		this.selectNode = selectNode;
		ObjectList params = new ObjectList(1);
		params.add(this);
		SelectNode result = new SelectNode(null, null, columns, null);
		result.fromTables = params;
		return result;
	}

	protected void prepare(QueryContext fromState, QueryContext toState, int fetchSize,
			CacheSettings settings) throws SQLException {
		QueryContext state = new QueryContext(toState);
		try {
			// Any pending state is handed to the inner compile and cleared on the outer context
			// even if compiling fails.
			if (fromState.pending != null)
				state.pending = fromState.pending;
			entry = EntryFactory.createEntry(0, null, selectNode,
					state, fetchSize, true, settings);
		} finally {
			if (fromState.pending != null)
				fromState.pending = null;
		}

		// The output is the plain columns plus the two generated ones.
		columnInfos = new ColumnInfo[valueIndexes.length + 2];
		for (int idx = 0; idx < valueIndexes.length; idx++) {
			columnInfos[valueIndexes[idx]] = FieldDescriptor.fromValue(
					state.columns[idx], settings.encoding);
		}

		// longest name among the unpivoted columns
		int idx = 0;
		for (int n = valueIndexes.length; n < state.columns.length; n++) {
			int len = columnOf(state.columns[n]).getName().length();
			if (len > idx) {
				idx = len;
			}
		}

		// The value column copies its type, precision and scale from the first unpivoted column.
		FieldDescriptor desc = columnOf(state.columns[valueIndexes.length]);
		columnInfos[nameIndex] = new ColumnInfo(null, 9, name, desc
				.getSqlType(), 1, desc.getPrecision(), desc.getScale(), desc
				.getNullable(), desc.getExtra());
		// The column-name column is as wide as the longest unpivoted name; names of lengths 2 and
		// 5 give 5.
		columnInfos[aliasIndex] = new ColumnInfo(null, 9, alias, 12, 0, idx, 0,
				0, desc.getExtra());
		super.initColumns(columnInfos, false, settings.encoding);
	}

	/** The column a compiled select item reads: the item itself, or the target of a reference. */
	private static FieldDescriptor columnOf(Object item) {
		return (FieldDescriptor) (item instanceof ColumnRef ? ((ColumnRef) item).getTarget() : item);
	}

	protected ResultSet getResultSet() throws SQLException {
		if (resultSet == null) {
			AbstractResultSet rs = EntryFactory.executeQuery(
					false, entry, new TimeoutTask(""), null, 0, 0, false, false,
					entry.settings);
			ObjectList rows = new ObjectList();
			int count = getColumnCount(), columnCount = rs.getColumnCount();
			Object[] row = new Object[count];
			while (rs.next()) {
				for (int i = 0; i < valueIndexes.length; i++) {
					row[valueIndexes[i]] = rs.getObject(i + 1);
				}
				// one output row per non-null value of the unpivoted columns
				for (int i = 0; i < extraNames.length; i++) {
					// The unpivoted values are the last `extraNames.length` inner columns; with
					// names Q1, Q2, Q3 and values 10, null, 30, only the Q1 and Q3 rows are
					// emitted.
					row[nameIndex] = rs.getObject(columnCount - extraNames.length + i + 1);
					if (row[nameIndex] != null) {
						row[aliasIndex] = extraNames[i];
						rows.add(row);
						// The added array now belongs to the list, so later writes go to a fresh
						// copy.
						row = ArrayUtil.copyOfObjects(row);
					}
				}
			}
			rs.close();
			resultSet = new ListResultSet(columnInfos, rows,
					entry.settings.encoding);
			try {
				// The entry is released once the rows are materialized, so later calls only return
				// the cache.
				entry.release(-1);
			} finally {
				entry = null;
			}
		}
		return resultSet;
	}

	protected void setMaxRows(int row) throws SQLException {
		super.setMaxRows(row);
		// Changing the row limit releases the compiled entry and drops any cached rows.
		if (entry != null) {
			try {
				entry.release(row);
			} finally {
				entry = null;
			}
		}
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (SQLException e) {
				return;
			} finally {
				resultSet = null;
			}
		}
	}
}
