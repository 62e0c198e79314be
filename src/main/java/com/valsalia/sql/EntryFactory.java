package com.valsalia.sql;

import com.valsalia.concurrent.BlockLock;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.TimeoutTask;
import com.valsalia.expr.SortBuffer;
import com.valsalia.global.BufferAllocator;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.AbstractResultSet;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Static entry points between the connection and the query engine: the URL parser, running
 * compiled statements, and the cursor work of the scrollable result sets.
 * <P>
 * Only the URL parser and the plain cursor operations are here yet. The operations of the query
 * executor (running SELECT, INSERT, UPDATE and DELETE plans, the evaluation row cap, scrolling
 * over joins) are declared with the signatures their callers use and fail with a
 * feature-not-supported error until the executor is written.
 */
public final class EntryFactory {

	private EntryFactory() {
	}

	// ------------------------------------------------------------------------------------------
	// URL

	/**
	 * Parses the URL of a driver row into connection settings (see ConnectionUrl for the syntax).
	 * The properties of the URL are merged over info into settings.properties; info itself is not
	 * changed.
	 *
	 * @param driverType row of SQLState.Driver_Infos
	 * @return the settings; path is "" (never null) for an empty local location
	 */
	public static CacheSettings parseURL(int driverType, String url, Properties info) throws SQLException {
		return ConnectionUrl.parse(driverType, url == null ? null : url.trim(), info);
	}

	// ------------------------------------------------------------------------------------------
	// cursors

	/**
	 * Releases a row reader; null is ignored.
	 *
	 * @param mode passed on to RowSource.release (-1 releases everything)
	 */
	public static void release(RowSource reader, int mode) throws SQLException {
		if (reader != null) {
			reader.release(mode);
		}
	}

	/**
	 * Releases every cursor, going on after a failure; the first failure is thrown at the end.
	 */
	static void closeCursors(RowSource[] cursors, int mode) throws SQLException {
		SQLException first = null;
		for (int i = 0; cursors != null && i < cursors.length; i++) {
			try {
				release(cursors[i], mode);
			}
			catch (SQLException e) {
				if (first == null) {
					first = e;
				}
			}
		}
		if (first != null) {
			throw first;
		}
	}

	/**
	 * Puts a cursor back to a position saved by RowSource.saveState.
	 */
	static void restorePosition(RowSource cursor, byte[] position) throws SQLException {
		cursor.restoreState(position);
	}

	/**
	 * Moves a sort buffer before its first record.
	 */
	static void rewind(SortBuffer cursor) throws SQLException {
		if (cursor != null) {
			cursor.resetCursor();
		}
	}

	/**
	 * Moves a sort buffer after its last record.
	 */
	static void forwardToEnd(SortBuffer cursor) throws SQLException {
		if (cursor != null) {
			cursor.moveToEnd();
		}
	}

	// ------------------------------------------------------------------------------------------
	// statement execution (query executor, not written yet)

	/**
	 * Caps the rows a single-table SELECT reads, for the evaluation limits of AbstractConnection.
	 * Must cap: a no-op would lift the limit.
	 *
	 * @param selectClause the select list of the compiled query
	 * @param tables       the tables of its FROM clause (one table)
	 * @param offset       rows to skip first
	 * @param limit        rows read at most
	 */
	static void applyRowLimit(Object selectClause, Object[] tables, int offset, int limit) throws SQLException {
		throw notYet("applyRowLimit");
	}

	/**
	 * Runs a compiled SELECT.
	 *
	 * @param inUse     true when the statement handle is shared by a running statement
	 * @param task      the timeout of the statement
	 * @param statement the statement the result belongs to
	 * @return the result set
	 */
	static AbstractResultSet executeQuery(boolean inUse, InnerStatement query, TimeoutTask task,
			ResultStatement statement, int maxRows, int fetchSize, boolean keepCursors, boolean forUpdate,
			CacheSettings settings) throws SQLException {
		throw notYet("executeQuery");
	}

	/**
	 * Runs a compiled INSERT.
	 *
	 * @param keysHolder null, or one slot holding on entry what generated keys are asked for
	 *                   (Boolean.TRUE, int[] or String[]) and on return a ResultSet of the keys
	 * @return the inserted row count
	 */
	static int executeInsert(boolean inUse, CachedRowData insert, TimeoutTask task, ResultStatement statement,
			Object[] keysHolder, CacheSettings settings) throws SQLException {
		throw notYet("executeInsert");
	}

	/**
	 * Runs a batch of one-row inserts at once.
	 *
	 * @param batch            {int[] {first, last} row, int[] counts}
	 * @param count            number of batch rows
	 * @param constantValues   values of the VALUES row that are not parameters
	 * @param columnIds        target columns of the parameter values, or null
	 * @param parameterIndexes parameter of each of those columns, or null
	 * @return the inserted row count
	 */
	static int batchInsert(CachedRowData insert, SqlHandle handle, Object[] batch, int count,
			Object[] constantValues, int[] columnIds, int[] parameterIndexes, CacheSettings settings) throws SQLException {
		throw notYet("batchInsert");
	}

	/** Runs a compiled UPDATE; returns the updated row count. */
	static int executeUpdate(boolean inUse, UpdateNode update, TimeoutTask task, ResultStatement statement,
			CacheSettings settings) throws SQLException {
		throw notYet("executeUpdate");
	}

	/** Runs a compiled DELETE; returns the deleted row count. */
	static int executeDelete(boolean inUse, DeleteNode delete, TimeoutTask task, ResultStatement statement,
			CacheSettings settings) throws SQLException {
		throw notYet("executeDelete");
	}

	/** Runs a table command (node 79); returns its count. */
	static int executeTableCommand(CachedTableData command, SqlHandle handle, TimeoutTask task,
			ResultStatement statement, CacheSettings settings) throws SQLException {
		throw notYet("executeTableCommand");
	}

	/** Checks the query of CREATE VIEW and stores the view through the connection; returns 1. */
	static int createView(JoinNode view, SqlHandle handle, ResultStatement statement, CacheSettings settings)
			throws SQLException {
		throw notYet("createView");
	}

	/** Key assignment (node 88). */
	static int assignKeys(DropNode node, SqlHandle handle, int valueFlag, String encoding)
			throws SQLException {
		throw notYet("assignKeys");
	}

	/** LOAD DATA (node 193). */
	static int loadData(ResultSetHolder node, SqlHandle handle, int valueFlag, String encoding)
			throws SQLException {
		throw notYet("loadData");
	}

	/** Export (export true, node 186) or import (node 187) of data. */
	static int transferData(Object target, boolean export, AbstractConnection connection) throws SQLException {
		throw notYet("transferData");
	}

	/** Writes a result to a CSV file (SELECT ... INTO OUTFILE). */
	static void exportCsv(AbstractResultSet result, BlockLock file, PropertyMap options, CacheSettings settings)
			throws SQLException {
		throw notYet("exportCsv");
	}

	/** Writes a result to an XML file (SELECT ... INTO OUTFILE 'x.xml'). */
	static void exportXml(AbstractResultSet result, BlockLock file, PropertyMap options, CacheSettings settings)
			throws SQLException {
		throw notYet("exportXml");
	}

	// ------------------------------------------------------------------------------------------
	// scrolling of ScrollableResultSet2 (query executor, not written yet)

	/** Opens the cursors of a join at their first rows and saves their positions. */
	static void prepareScroll(byte[][][] positions, int tableIndex, Object plan, RowSource[] cursors,
			Object lockManager, int mode, int maxRows, CacheSettings settings) throws SQLException {
		throw notYet("prepareScroll");
	}

	/** Fills the sort buffer of a sorted or grouped result. */
	static void prepareColumnScroll(ColumnCursor2 scroll, Object condition, RowSource[] cursors, Object columns,
			Object rowIterator, Object lockManager, int maxRows, CacheSettings settings) throws SQLException {
		throw notYet("prepareColumnScroll");
	}

	/** Adds up to count joined rows to rows. */
	static void fetchJoinedRows(RowSource[] cursors, Object[] values, BufferAllocator rows, Object lockManager,
			Object scroll, int count, boolean firstFetch, CacheSettings settings) throws SQLException {
		throw notYet("fetchJoinedRows");
	}

	/** Adds up to count rows of a sort buffer to rows. */
	static void fetchColumnRows(RowSource[] cursors, Object[] values, BufferAllocator rows, Object lockManager,
			ColumnCursor2 scroll, int count, boolean firstFetch, CacheSettings settings) throws SQLException {
		throw notYet("fetchColumnRows");
	}

	/** Moves a single unconditioned cursor count rows from a saved position. */
	static void skipRows(RowSource cursor, byte[] start, int count) throws SQLException {
		throw notYet("skipRows");
	}

	/** Moves a join count rows, evaluating its conditions. */
	static void skipJoinedRows(int count, RowSource[] cursors, Object[] values, Object lockManager, Object scroll,
			int maxRows, CacheSettings settings) throws SQLException {
		throw notYet("skipJoinedRows");
	}

	/** Moves a sort buffer count rows. */
	static void skipColumnRows(int count, RowSource[] cursors, int[] columnIndexes, SortBuffer cursor,
			Object condition, CacheSettings settings) throws SQLException {
		throw notYet("skipColumnRows");
	}

	/** Counts the rows of a scroll; doFetch allows reading rows to count them. */
	static int countRows(RowSource[] cursors, Object scroll, boolean doFetch) throws SQLException {
		throw notYet("countRows");
	}

	/** Registers a row inserted through the result set with its scroll. */
	static void addInsertedRow(Object scroll, byte[] rowKey, int mode, String tableAlias) throws SQLException {
		throw notYet("addInsertedRow");
	}

	/** Removes a row deleted through the result set from its scroll. */
	static void removeRow(Object scroll, int row) throws SQLException {
		throw notYet("removeRow");
	}

	/** Replaces the key of a row updated through the result set in its scroll. */
	static void replaceRowKey(Object scroll, int row, byte[] newKey) throws SQLException {
		throw notYet("replaceRowKey");
	}

	/** Hands the record statement of an updatable result to the plan of its scroll. */
	static void applyRecord(Object context, Object plan, RowSource[] cursors, Object record) throws SQLException {
		throw notYet("applyRecord");
	}

	// ------------------------------------------------------------------------------------------
	// Access tables (query executor, not written yet)

	/**
	 * Binds a default or calculated-column expression of a table to the table's values.
	 *
	 * @param expression the expression
	 * @param resolver   resolves the large values of the table (access LobValue)
	 * @param table      the table (access RecordSet)
	 * @param context    the source context naming the table
	 */
	public static void bindExpression(Object expression, Object resolver, Object table, Object context)
			throws SQLException {
		throw notYet("bindExpression");
	}

	/**
	 * @return the position of the table an operand range refers to
	 */
	public static int tableIndexOf(int[] range) throws SQLException {
		throw notYet("tableIndexOf");
	}

	private static SQLException notYet(String operation) {
		return SQLState.SQLException("The query engine cannot run " + operation + " yet.",
				SQLState.C_Feature_Not_Supported);
	}
}
