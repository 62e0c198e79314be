package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.ArrayUtil;
import com.valsalia.sql.common.Column;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The session view of a Table whose rows are found by key: the table of the isolation levels
 * NONE and READ UNCOMMITTED, which reads and writes the table directly. CachedTable (READ
 * COMMITTED) and FilteredTable (REPEATABLE READ, SERIALIZABLE) build on it.
 * <P>
 * A cursor (BlobRowCursor) keeps its rows in a QueryResult: a block of rows fetched from the key of
 * its first row. records[0] holds the table's header key before the first row and its trailer key
 * after the last one, with no row in use.
 */
public class ResultTable extends BaseTable implements TableWrapper {

	public ResultTable(Transaction session, String name, Column table, int accessMode, CacheSettings settings) {
		super(session, name, table, accessMode, settings);
	}

	/**
	 * Binds the table to the physical table it reads.
	 */
	public void bindHandle(TableHandle handle) {
		setHandle(handle);
	}

	public Table getHandle() throws SQLException {
		return (Table) requireHandle();
	}

	public Table getTable() throws SQLException {
		return getHandle();
	}

	/**
	 * Gives the work area of a closing cursor back to the table.
	 */
	protected void onCursorOpen(RowData rowData) {
		try {
			getHandle().releaseWorkArea(rowData);
		}
		catch (SQLException e) {
			// the table is closed: the area goes with it
		}
	}

	// ------------------------------------------------------------------------------------------
	// positions

	/** @return the key before the first row */
	protected byte[] firstMarker() throws SQLException {
		return getHandle().getHeaderKey();
	}

	/** @return the key after the last row */
	protected byte[] lastMarker() throws SQLException {
		return getHandle().getTrailerKey();
	}

	/**
	 * @return the key of the row rows rows after the row of key (before it for a negative count),
	 *     or a marker when that leaves the table
	 */
	protected byte[] advance(byte[] key, int rows) throws SQLException {
		return getHandle().readRecord(key, rows);
	}

	private boolean isBeforeFirst(byte[] key) throws SQLException {
		return key == null || ArrayUtil.bytesEqual(key, firstMarker());
	}

	private boolean isAfterLast(byte[] key) throws SQLException {
		return ArrayUtil.bytesEqual(key, lastMarker());
	}

	/** Puts the cursor after the last row. */
	protected void moveToEnd(QueryResult result) throws SQLException {
		result.records[0] = lastMarker();
		result.position = 0;
		result.count = 0;
	}

	/** Puts the cursor before the first row. */
	protected void moveBeforeFirst(QueryResult result) throws SQLException {
		result.records[0] = firstMarker();
		result.position = 0;
		result.count = 0;
	}

	/**
	 * Moves the cursor rows rows forward (backward for a negative count), within its block when it
	 * can, else by fetching the block that starts at the new row.
	 *
	 * @return false when the move leaves the table; the cursor is then before the first or after
	 *     the last row
	 */
	protected boolean moveRelative(QueryResult result, int rows) throws SQLException {
		int target = result.position + rows;
		if (target >= 0 && target < result.count) {
			result.position = target;
			return true;
		}
		byte[] key;
		if (result.count > 0) {
			// counted from the last row of the block going forward, from the first going back
			if (target > 0) {
				target -= result.count - 1;
				key = result.records[result.count - 1];
			}
			else {
				key = result.records[0];
			}
		}
		else {
			key = result.records[0];
			if (isAfterLast(key) && target > 0 || isBeforeFirst(key) && target <= 0) {
				return false;
			}
		}
		key = advance(key == null ? firstMarker() : key, target);
		return moveToRecord(key, result, result.fetchCount);
	}

	/**
	 * Fetches up to count rows from the row of key on into the cursor's block.
	 *
	 * @return false when there is no row there; the cursor is then before the first or after the
	 *     last row
	 */
	protected boolean moveToRecord(byte[] key, QueryResult result, int count) throws SQLException {
		if (isBeforeFirst(key)) {
			moveBeforeFirst(result);
			return false;
		}
		if (isAfterLast(key)) {
			moveToEnd(result);
			return false;
		}
		if (count < 1) {
			count = 1;
		}
		else if (count > result.size) {
			count = result.size;
		}
		result.position = 0;
		if (!getHandle().lookupRecord(session, key, result, count, cacheSettings.lockTimeout)) {
			moveToEnd(result);
			return false;
		}
		filterColumns(result);
		return result.count > 0;
	}

	/**
	 * @return the 1-based number of the row of key; 0 before the first row
	 */
	protected int rowNumberOf(byte[] key) throws SQLException {
		return getHandle().getRowSize(key);
	}

	/**
	 * @return true when the row of key is gone from the table
	 */
	protected boolean isDeleted(byte[] key) throws SQLException {
		Table table = getHandle();
		QueryResult probe = table.getWorkArea(1);
		try {
			return !table.lookupRecord(session, key, probe, 1, cacheSettings.lockTimeout)
					|| !ArrayUtil.bytesEqual(probe.records[0], key);
		}
		finally {
			table.releaseWorkArea(probe);
		}
	}

	/**
	 * @return the value of a column in the current row of the cursor; null when the cursor is not
	 *     on a row
	 */
	protected Object getValue(QueryResult result, IndexedFieldDescriptor column, int mode, String encoding)
			throws SQLException {
		if (result.position < 0 || result.position >= result.count) {
			return null;
		}
		return getHandle().evaluate(result, column, mode, encoding);
	}

	// ------------------------------------------------------------------------------------------
	// changes

	/**
	 * Inserts the rows of a result set, its columns in the order of the table columns given.
	 *
	 * @return the number of rows inserted
	 */
	protected int readKey(int[] columns, ResultSet rows) throws SQLException {
		int count = 0;
		Object[] values = new Object[columns.length];
		while (rows.next()) {
			for (int i = 0; i < columns.length; i++) {
				values[i] = rows.getObject(i + 1);
			}
			encodeRecord(columns, values, null);
			count++;
		}
		return count;
	}

	/**
	 * Inserts a row.
	 *
	 * @param generated receives the values the table generates (auto numbers), or null
	 * @return the key of the new row
	 */
	protected byte[] encodeRecord(int[] columns, Object[] values, Object[] generated) throws SQLException {
		return getHandle().buildKeys(this, columns, values, generated, cacheSettings, ownerName);
	}

	/**
	 * Updates the row of key.
	 *
	 * @return its new key, or null when the row was changed by another transaction
	 */
	protected byte[] transform(QueryResult result, byte[] key, int[] columns, Object[] values, Object[] blocks,
			int[] blockColumns, boolean setNulls) throws SQLException {
		return getHandle().buildRow(this, key, result, columns, values, blocks, blockColumns, setNulls, cacheSettings,
				ownerName);
	}

	/**
	 * Deletes the row of key (delete true); with delete false nothing is done.
	 *
	 * @return true when the row was deleted
	 */
	protected boolean applyFilter(byte[] key, boolean delete) throws SQLException {
		return getHandle().deleteRecord(this, key, delete, cacheSettings, ownerName);
	}

	// ------------------------------------------------------------------------------------------
	// row locks

	/**
	 * Locks the row of key for owner.
	 *
	 * @return false when another owner holds it
	 */
	protected boolean matchKey(Object owner, byte[] key) throws SQLException {
		try {
			getHandle().acquireLock(owner, key, false, cacheSettings.lockTimeout);
			return true;
		}
		catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Releases the lock of owner on the row of key.
	 */
	protected boolean matchKeyCached(Object owner, byte[] key) throws SQLException {
		return getHandle().isEqualKey(owner, key);
	}

	// ------------------------------------------------------------------------------------------
	// lookups and the hooks of the isolation levels

	protected CacheEntry openCursor(RowData rowData, ComparisonExpr condition, int mode) throws SQLException {
		return filterRows(super.openCursor(rowData, condition, mode), (QueryResult) rowData, condition, mode,
				ownerName);
	}

	/**
	 * Adjusts the rows an index lookup found to what this table sees; here they stay as found.
	 */
	protected CacheEntry filterRows(CacheEntry rows, QueryResult buffer, ComparisonExpr condition, int mode,
			String encoding) throws SQLException {
		return rows;
	}

	/**
	 * Adjusts a block of fetched rows to what this table sees; here they stay as read.
	 */
	protected void filterColumns(QueryResult buffer) throws SQLException {
	}

	/**
	 * @return the data this table sees for the row of key, given the data read; here the data read
	 */
	public byte[] mapValue(byte[] key, byte[] value) throws SQLException {
		return value;
	}

	/**
	 * Puts the row of a filter entry into the first row of buffer, to check a condition on it.
	 */
	protected void applyEntry(QueryResult buffer, FilterEntry entry) {
		buffer.position = 0;
		buffer.count = 1;
		buffer.records[0] = entry.key;
		buffer.setRecordAt(0, entry.value);
	}

	/**
	 * @return true when the rows of the table can be read as the table holds them
	 */
	protected boolean isReady() {
		return true;
	}

	/** Ends what the table sees of the transaction; called at commit and rollback. */
	public void bindDetach() {
	}

	/** Called when the last cursor of the table is closed. */
	public void detachFilterOnClose() {
	}

	public void flushBuffers() {
		bindDetach();
		super.flushBuffers();
	}

	public void discardBuffers() {
		bindDetach();
		super.discardBuffers();
	}

	protected void closeHandle(int mode) throws SQLException {
		if (getOpenCount() <= 1) {
			detachFilterOnClose();
		}
		super.closeHandle(mode);
	}

	/** Drops what the table keeps of the transaction; this table keeps nothing. */
	protected void clearCache() {
	}

	/** Forgets what the table keeps of the row of key; this table keeps nothing. */
	protected void discardRecord(byte[] key) {
	}
}
