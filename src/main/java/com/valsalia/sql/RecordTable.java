/*
 * Base for tables of fixed-length records: subclasses read, decode and write records and encode
 * and query index keys, while this class handles locks, change handlers, data listeners and
 * reusable record buffers. Locks sit in lockCache keyed by record position, where key 0 is the
 * whole-table lock that acquireLock, hasLock and waitForUnlock also check. A query enters
 * openEntry, which reuses a cached entry or builds one, either from record-number ranges when the
 * column has no index or from encoded keys via executeIndexQuery. Buffers from getBuffer should go
 * back through recycleBuffer so later calls can reuse them.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.ArrayCloser;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.expr.ExpressionUtil;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.codec.RowBuffer;
import com.valsalia.sql.common.ColumnInfo;
import com.valsalia.sql.common.ListResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

abstract public class RecordTable extends TableHandle {

	protected com.valsalia.concurrent.BlockLock source = null;

	/**
	 * Maps a record position to the ArrayCloser that holds it; key 0 stands for the table header,
	 * as the lock error message shows.
	 */
	private com.valsalia.global.IntObjectMap lockCache = new com.valsalia.global.IntObjectMap(100);
	
	public static final int MODE_EXCLUSIVE = 2;
	public static final int MODE_CLOSED = 0;
	public static final int MODE_SHARED = 1;

	/**
	 * copyBuffer copies exactly this array's length, so it must be set before that call.
	 */
	protected byte[] buffer = null;

	/**
	 * Change handlers registered through addHandler; onEvent moves every one except the current
	 * session onto a shared RecordPool.
	 */
	private com.valsalia.global.WaitQueue handlers = new com.valsalia.global.WaitQueue();

	private com.valsalia.global.ObjectList dataListeners = new com.valsalia.global.ObjectList();

	/**
	 * Stays 0 until computeRecordsPerBlock fills it in.
	 */
	int recordsPerBlock = 0;

	/**
	 * Recycled buffers keyed by block size, column count and record length: tableCache holds
	 * OffsetAdjuster buffers, headerCache holds IntArrayBuffer ones and also guards
	 * computeRecordsPerBlock.
	 */
	private com.valsalia.global.HashTable tableCache = new com.valsalia.global.HashTable();
	private com.valsalia.global.HashTable headerCache = new com.valsalia.global.HashTable();

	public com.valsalia.concurrent.BlockLock getDatabase() {
		return source;
	}

	/**
	 * Reads up to blockSize records from recordIndex and stores which record numbers the block
	 * holds, and returns whether at least one record was read.
	 */
	protected boolean loadRecordSet(Transaction session, int recordIndex, FixedRecordBuffer block, int blockSize, int maxRecords) throws SQLException {
		try {
			// Resets position and count before the read, so rows from an earlier use of the block
			// cannot count as loaded.
			block.position = 0;
			block.count = 0;
			block.markRow(0, blockSize);
			block.count = readRecords(session, recordIndex, blockSize, block, maxRecords);
			if (block.count > 0) {
				// An OffsetAdjuster keeps only the first record number; an IntArrayBuffer keeps
				// one per row, e.g. recordIndex 7 and count 3 give 7, 8, 9.
				if (block instanceof OffsetAdjuster) {
					((OffsetAdjuster) block).offset = recordIndex;
				} else {
					for (int i = 0; i < block.count; i++) {
						((IntArrayBuffer) block).intValues[i] = recordIndex + i;
					}
				}
			} else {
				// With nothing read, the stored number is one past getCapacity(false, maxRecords).
				if (block instanceof OffsetAdjuster) {
					((OffsetAdjuster) block).offset = getCapacity(false, maxRecords) + 1;
				} else {
					((IntArrayBuffer) block).intValues[0] = getCapacity(false, maxRecords) + 1;
				}
			}

			return block.count > 0;
		} catch (NullPointerException e) {
			throw SQLState.SQLException("Maybe you are trying to access a closed table " + getTableName(), 393216);
		}
	}

	abstract protected int getRecordLength();

	abstract protected Object decodeValue(byte[] bytes, int from, int length, com.valsalia.sql.common.Index field, int maxCharLength, String tableName)
			throws SQLException;

	abstract protected int readRecords(Transaction session, int startNumber, int recordCount, FixedRecordBuffer block, int maxRecords) throws SQLException;

	abstract protected boolean queryRows(ScrollableResultSet resultSet, int start, FixedRecordBuffer block, int[] recordList, Object[] keys, Object[] values,
			int[] colIndex, boolean throwOnNull2NotNull, CacheSettings settings, String tableName) throws SQLException;

	abstract protected boolean lockRecords(ScrollableResultSet resultSet, int startPosition, boolean allowMissing, CacheSettings settings, String tableName)
			throws SQLException;

	/**
	 * In openEntry and loadValue a true result drops the record from the result.
	 */
	abstract protected boolean checkRecord(FixedRecordBuffer recordBuffer, int offset) throws SQLException;

	abstract protected boolean writeBlock(byte[] bytes, int makeLog, int startValue) throws SQLException;

	public com.valsalia.concurrent.BlockLock getSourceHandle() {
		return source;
	}

	protected RecordTable(String name, com.valsalia.concurrent.BlockLock sourcedb, int flag, int fieldCount, int headerLength, int indexCount, int recordLength)
			throws SQLException {
		super(name, sourcedb.getPath(), flag, fieldCount, headerLength, indexCount, recordLength);
		source = sourcedb;
	}

	/**
	 * Creates a new lock on the given position.
	 */
	abstract protected ArrayCloser acquireLockNew(Object owner, int position, boolean exclusive, int waitTime) throws SQLException;

	/**
	 * Returns null when the owner already holds the position lock, or the table lock when the
	 * position is unlocked; an AbstractConnection whose session is owner counts as the owner.
	 * Otherwise it waits for another owner's table lock in 5 ms steps. With waitTime 12 it checks
	 * at waited 0, 5, 10 and 15 and throws at 15 > 12. It then creates the lock and caches it
	 * under position.
	 */
	protected ArrayCloser acquireLock(Object owner, int position, boolean exclusive, int waitTime) throws SQLException {
		try {
			ArrayCloser cached = (ArrayCloser) lockCache.get(position);
			if (cached == null) { // exclusive lock of the whole table
				int waited = 0;
				while ((cached = (ArrayCloser) lockCache.get(0)) != null) {
					if (cached.getOwner() == owner || (cached.getOwner() instanceof AbstractConnection && ((AbstractConnection) cached.getOwner()).session == owner)) {
						return null;
					}
					if (waited > waitTime) {
						throw SQLState.SQLException("Table " + getTableName() + " has been locked by another process", 721152);
					}
					waited += 5;
					try {
						Thread.sleep(5L);
					} catch (InterruptedException e) {
					}
				}
			} else if (cached.getOwner() == owner || (cached.getOwner() instanceof AbstractConnection && ((AbstractConnection) cached.getOwner()).session == owner)) {
				// already held by this owner
				return null;
			}
			cached = acquireLockNew(owner, position, exclusive, waitTime);
			lockCache.put(position, cached);

			return cached;
		} catch (SQLException e) {
			// Any failure, including the timeout above, is reported with a message naming the
			// position, or the table header for 0.
			throw SQLState.SQLException((position == 0 ? "Table header " : "Record of " + position) + " in " + getTableName()
					+ " has been locked by another process", 721152);
		}
	}

	/**
	 * A null lock does nothing, so the null that acquireLock returns for an already held lock can
	 * be passed straight back.
	 */
	protected void releaseLock(int pos, ArrayCloser lock) throws SQLException {
		if (lock != null) {
			lockCache.remove(pos);
			ArrayCloser.close(lock);
		}
	}

	/**
	 * True when anyone, the caller included, holds either this position or the whole-table entry
	 * 0.
	 */
	protected boolean hasLock(int position) throws SQLException {
		return (lockCache.get(position) != null || lockCache.get(0) != null);
	}

	/**
	 * Returns false at once when the caller's session owns the position lock, or the table lock if
	 * the position has none. Otherwise it polls every 5 ms and returns true if still locked once
	 * waitTime runs out: with 10, the third check finds 0 and gives up after two sleeps. It
	 * returns false as soon as the lock is free.
	 */
	protected boolean waitForUnlock(Transaction session, int position, int waitTime) throws SQLException {
		ArrayCloser cached = (ArrayCloser) lockCache.get(position);
		if (cached != null) {
			if (cached.getOwner() == session || (cached.getOwner() instanceof AbstractConnection && ((AbstractConnection) cached.getOwner()).session == session)) {
				return false; // do not wait for my own lock
			}
		} else {
			cached = (ArrayCloser) lockCache.get(0);
			if (cached != null && (cached.getOwner() == session || (cached.getOwner() instanceof AbstractConnection && ((AbstractConnection) cached.getOwner()).session == session))) {
				return false; // exclusive lock of the whole table, do not wait
			}
		}

		while (hasLock(position)) {
			if (waitTime <= 0)
				return true;
			waitTime -= 5;

			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
			}
		}
		return false;
	}

	protected boolean isEqualKey(Object session, byte[] flags) {
		// The flags bytes are decoded to the int position used as the lock key.
		return releaseIfOwned(session, com.valsalia.global.ByteConverter.bytesToInt(flags));
	}

	/**
	 * The lock is removed and, if another owner holds it, put back, all under the map's monitor so
	 * no other thread sees it missing in between. Closing happens outside the monitor. The result
	 * is false only when closing fails, so a missing or foreign lock still gives true.
	 */
	protected boolean releaseIfOwned(Object session, int key) {
		ArrayCloser old;
		synchronized (lockCache) {
			if ((old = (ArrayCloser) lockCache.remove(key)) != null
					&& (old.getOwner() != session && (!(old.getOwner() instanceof AbstractConnection) || (((AbstractConnection) old.getOwner()).session != session)))) {
				lockCache.put(key, old);
				old = null;
			}
		}
		if (old != null) {
			try {
				ArrayCloser.close(old);
			} catch (SQLException e1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Drops every lock held by the table's session and unregisters the table when it is a
	 * ChangeHandler.
	 */
	protected void handleChange(BaseTable session) {
		releaseKey(session.session);
		if (session instanceof ChangeHandler) {
			removeHandler((ChangeHandler) session);
		}
	}

	/**
	 * Works on a snapshot of the keys, so releaseLock can remove entries during the loop. Owners
	 * are matched by identity only, without the AbstractConnection session test used elsewhere.
	 * Close errors are ignored, so every matching lock is tried.
	 */
	protected void releaseKey(Object holder) {
		if (lockCache.size() > 0) {
			int[] keys = lockCache.keys();
			for (int i = 0; i < keys.length; i++) {
				ArrayCloser al = (ArrayCloser) lockCache.get(keys[i]);
				if (al != null && al.getOwner() == holder) {
					try {
						releaseLock(keys[i], al);
					} catch (SQLException e) {
					}
				}
			}
		}
	}

	public boolean isIdle() {
		return super.isIdle() && lockCache.size() == 0;
	}

	public void clearCache() throws SQLException {
		super.clearCache();

		// Values are taken and the map emptied in one synchronized step; the locks are closed
		// afterwards, and each one is tried even if an earlier close fails.
		if (lockCache.size() > 0) {
			Object[] locks;
			synchronized (lockCache) {
				locks = lockCache.values();
				lockCache.clear();
			}
			for (int i = 0; i < locks.length; i++) {
				try {
					ArrayCloser.close((ArrayCloser) locks[i]);
				} catch (SQLException e) {
				}
			}
		}
		handlers.clear();
		dataListeners.clear();
	}

	/**
	 * Adds one RowEntry per cached lock, with its owner, key bytes, record number and lock state;
	 * keys and values are read in one synchronized step.
	 */
	public void fillRows(Vector rows) throws SQLException {
		if (!isClosed() && lockCache.size() > 0) {
			int[] keys;
			Object[] locks;
			synchronized (lockCache) {
				keys = lockCache.keys();
				locks = lockCache.values();
			}
			RowEntry entry;
			for (int i = 0; i < keys.length; i++) {
				entry = new RowEntry(((ArrayCloser) locks[i]).getOwner(), this, com.valsalia.global.ByteConverter.toBytes(keys[i]), keys[i],
						getLockState());
				rows.addElement(entry);
			}
		}
	}

	/**
	 * Columns are RECORD NUMBER, then each table column, then STATUS and LOCK; with 4 table
	 * columns STATUS is at 5 and LOCK at 6. Each entry's record is read into a one-row buffer and
	 * decoded; if the read returns no record, the column cells stay null.
	 */
	protected ResultSet buildResultSet(Vector rows, String tableName) throws SQLException {
		ColumnInfo[] infos = new ColumnInfo[getColumnCount() + 3];
		infos[0] = new ColumnInfo(null, 0, "RECORD NUMBER", java.sql.Types.INTEGER, 1, 8, 0, 0, tableName);

		int count = getColumnCount();
		for (int i = 0; i < count; i++) {
			infos[1 + i] = FieldDescriptor.fromValue(getColumn(i), tableName);
		}
		infos[getColumnCount() + 1] = new ColumnInfo(null, 0, "STATUS", java.sql.Types.VARCHAR, 1, 40, 0, 0, tableName);
		infos[getColumnCount() + 2] = new ColumnInfo(null, 0, "LOCK", java.sql.Types.JAVA_OBJECT, 1, 40, 0, 0, tableName);

		ObjectList list = new ObjectList(rows.size());
		OffsetAdjuster block;
		if (rows.size() > 0) {
			block = new OffsetAdjuster(1, getColumnCount(), getRecordLength());

			RowEntry entry;
			Object[] content;
			for (int i = 0; i < rows.size(); i++) {
				entry = (RowEntry) rows.elementAt(i);
				content = new Object[infos.length];
				content[0] = com.valsalia.global.ValueConverter.intObject(entry.recordNumber);
				if (readRecords(null, entry.recordNumber, 1, block, 0) > 0) {
					for (int j = 0; j < getColumnCount(); j++) {
						content[1 + j] = decodeValue(block.data, (block.position * block.recordSize), block.lengths[block.position], infos[1 + j], 32,
								tableName);
					}
				}
				content[getColumnCount() + 1] = entry.getStatus();
				content[getColumnCount() + 2] = entry;
				list.add(content);
			}
		}
		return new ListResultSet(infos, list, tableName);
	}

	/**
	 * Builds the operand and a text key from the expression; for unresolved expressions the key is
	 * first looked up in the entry cache and the result is stored there afterwards.
	 */
	protected CacheEntry openEntry(RowData buff, ComparisonExpr expr, int makeLog, CacheSettings set, String tableName) throws SQLException {
		ensureOpen();
		Object operand = com.valsalia.expr.BinaryOperation.create(expr.operator, expr.right, 32, tableName);

		operand = ComparisonExpr.optimizeDecimal(expr, operand, 32, tableName);
		CacheEntry result = null;
		String keystr = ComparisonExpr.appendTo(expr, operand).toString();

		if (!expr.resolved && (result = getEntry(keystr, expr.resolved)) != null) {
			return result;
		}

		int i = -1;
		boolean fully = false;
		try {
			// -1 or -2 means the column has no index, so the result is built from record numbers
			// alone and marked as a full scan.
			i = indexes.indexOf(expr.columnName);
			if (i == -2 || i == -1) {
				fully = true;
				// A single number counts only from 1 and when fitsWithin accepts it; any other
				// value gives an empty entry.
				if (expr.operator == 37 && operand instanceof Number) {
					int value = ((Number) operand).intValue();
					if (value >= 1 && fitsWithin(value, set)) {
						IntList list = new IntList(1);
						list.add(value);
						result = new ByteEntry(keystr, list, expr.operatorCode);
					} else
						result = ByteEntry.empty(keystr);
					return result;
				}

				RowBuffer buffer = null;
				// Record-number scopes run from 1 up to the capacity.
				if (operand instanceof Number) {
					//NOTE: buffer is 1 based
					buffer = RowidScope.scopeRowids(1, getCapacity(false, set.capacity), expr.operator, ((Number) operand).intValue());
				} else if (operand instanceof Object[]) {
					// Non-numeric elements are skipped; for operator 40 only positive numbers that
					// fit are kept.
					Object[] objs = (Object[]) operand;
					IntList list = new IntList(objs.length);
					for (int j = 0; j < objs.length; j++) {
						if (objs[j] instanceof Number) {
							int val = ((Number) objs[j]).intValue();
							if (expr.operator == 40) {
								if (val > 0 && fitsWithin(val, set))
									list.add(val);
							} else
								list.add(val);
						}
					}
					// Operator 41 needs exactly two ordered bounds: [3, 9] is scoped, while [9, 3]
					// leaves the buffer null and the result empty.
					if ((expr.operator == 40 && list.size() > 0)
							|| (expr.operator == 41 && list.size() == 2 && list.get(0) <= list.get(1))) {
						if (expr.operator == 40) {
							buffer = RowidScope.calcScope(1, getCapacity(false, set.capacity), expr.operator, list.toArray());
						} else
							buffer = RowidScope.scopeRowidsPair(1, getCapacity(false, set.capacity), expr.operator, list.get(0), list.get(1));
					}
				} else if (expr.operator == 99 || expr.operator == 96) {
					// These operators take every record from 1 to the capacity.
					buffer = new RowBuffer(5);
					buffer.addPair(1, getCapacity(false, set.capacity));
				}
				if (buffer == null)
					result = ByteEntry.empty(keystr);
				else
					result = RowidScope.createRowidList(keystr, buffer);

				return result;
			} else if (i < 0) {
				throw SQLState.SQLException("Inner error on query with index expression", 393216);
			}

			byte[][] keys;
			switch (expr.operator) {
			// An encoded key longer than the operand is cut to the operand length in both bounds,
			// e.g. 8 bytes down to 3; an operand longer than the key yields an empty entry.
			case 38:
				byte[] bytes = (byte[]) operand;
				keys = encodeKey(i, bytes, tableName);
				if (keys[0] instanceof byte[] && bytes.length != keys[0].length) {
					if (bytes.length < keys[0].length) {
						keys[0] = ArrayUtil.subBytes(keys[0], 0, bytes.length);
						keys[1] = ArrayUtil.subBytes(keys[1], 0, bytes.length);
					} else {
						result = ByteEntry.empty(keystr);
						return result;
					}
				}
				break;
			case 40:
			case 41:
				Object[] objs = (Object[]) operand;
				// The bounds must compare as Boolean true under compareValues(35, ...), otherwise
				// the result is empty.
				if (expr.operator == 41) {
					Object val = ExpressionUtil.compareValues(35, objs[0], objs[1], makeLog, tableName);
					if (!(val instanceof Boolean) || !(((Boolean) val).booleanValue())) {
						result = ByteEntry.empty(keystr);
						return result;
					}
				} else if (objs.length == 0) {
					result = ByteEntry.empty(keystr);
					return result;
				}
				// Bounds are stored in pairs: the low key at even slots, the high key at the
				// following odd slot.
				keys = new byte[objs.length * 2][];
				for (int j = 0; j < objs.length; j++) {
					byte[][] bs = encodeKey(i, objs[j], tableName);
					keys[j * 2 + 0] = bs[0];
					keys[j * 2 + 1] = bs[1];
				}
				// Several values are sorted by their high keys, with each low key moved along with
				// its high key so the pairs stay intact.
				if (expr.operator == 40 && objs.length > 1) {
					byte[][] maxRow = new byte[objs.length][];
					byte[][] minRow = new byte[objs.length][];
					for (int j = 0; j < objs.length; j++) {
						maxRow[j] = keys[j * 2 + 1];
						minRow[j] = keys[j * 2 + 0];
					}
					ArrayUtil.sortPairedByObjects(maxRow, minRow, 0, objs.length, tableName);
					keys = new byte[objs.length * 2][];
					for (int j = 0; j < objs.length; j++) {
						keys[j * 2 + 0] = minRow[j];
						keys[j * 2 + 1] = maxRow[j];
					}
				}
				break;
			case 96:
			// Both bounds stay null here.
			case 99:
				keys = new byte[2][];
				break;
			default:
				keys = encodeKey(i, operand, tableName);
			}

			result = executeIndexQuery(i, expr, keys, keystr, set, tableName);

			// A negated expression is rechecked record by record: a number is kept only when its
			// record loads, checkRecord returns false and the expression holds.
			if (expr.negated) {
				IntList list = new IntList(1000);
				FixedRecordBuffer block = (FixedRecordBuffer) buff;
				result.rewind();
				while (result.hasNext()) {
					if (loadRecordSet(null, result.next(), block, 1, set.capacity) && !checkRecord(block, 0)
							&& ExpressionUtil.resolveBoolean(expr, makeLog, tableName)) {
						list.add(result.next());
					}
				}
				result = new ByteEntry(keystr, list, result.mode);
			}
		} finally {
			// The finally block also runs on the early returns above, so empty and record-number
			// results get their full-scan flag and are cached too.
			if (result != null) {
				result.fullScan = fully;
			}

			if (!expr.resolved)
				putEntry(keystr, result);
		}

		return result;
	}

	/**
	 * Keeps a record number only when its record loads, checkRecord returns false and expr holds,
	 * the same test as the negated branch of openEntry.
	 */
	protected Object loadValue(RowData blocks, CacheEntry result, com.valsalia.expr.BinaryOperation expr, int makeLog, CacheSettings set, String tableName)
			throws SQLException {
		FixedRecordBuffer block = (FixedRecordBuffer) blocks;
		IntList list = new IntList(result.size());
		result.rewind();
		while (result.hasNext()) {
			if (loadRecordSet(null, result.next(), block, 1, set.capacity) && !checkRecord(block, 0)
					&& ExpressionUtil.resolveBoolean(expr, makeLog, tableName)) {
				list.add(result.next());
			}
		}
		return list;
	}

	abstract protected byte[][] encodeKey(int index, Object key, String tableName) throws SQLException;

	abstract protected CacheEntry executeIndexQuery(int index, ComparisonExpr expr, Object[] keys, String keystr, CacheSettings set, String tableName)
			throws SQLException;

	/**
	 * buff must be at least as long as buffer.
	 */
	protected void copyBuffer(byte[] buff) {
		System.arraycopy(buffer, 0, buff, 0, buffer.length);
	}

	abstract protected int writeRecords(ScrollableResultSet result, int[] indexes, Object[] allowNull, Object[] values, CacheSettings settings, String tableName)
			throws SQLException;

	abstract public boolean insertRecord(LobHandle block) throws SQLException;

	abstract public void updateRecord(LobHandle block) throws SQLException;

	abstract public void deleteRecord(LobHandle block, boolean keepNull) throws SQLException;

	/**
	 * @return true when record bytes are those of a deleted record
	 */
	abstract protected boolean matchesFilter(byte[] record, int offset, int length) throws SQLException;

	/**
	 * Looks up a value among the records a pending change (LobHandle) covers.
	 *
	 * @return the record found, or null
	 */
	abstract protected Object lookup(Object value, int size, boolean exact, int changeId) throws SQLException;

	/**
	 * Changes the value a pending change (LobHandle) writes.
	 */
	abstract protected void updateValue(Object value, int size) throws SQLException;

	/**
	 * Runs only when some handler other than session is registered.
	 */
	protected void onEvent(BaseTable session) throws SQLException {
		super.onEvent(session);

		// only when handlers other than the current one are registered
		if (handlers.size() != 0 && ((handlers.size() > 1) || (handlers.size() == 1 && handlers.peek(0) != session))) {
			// One pool is shared by every detached handler and is also added as a data listener,
			// so notifyDataChanged feeds it the records changed later.
			RecordPool pool = new RecordPool(this);

			if (handlers.size() > 0) {
				notifyListeners(pool);
				ChangeHandler handler;
				synchronized (handlers) {
					// Each handler other than session is taken off, attached to the shared pool
					// and registered as pending on it; session is put back. Walking backwards
					// keeps removeAt from shifting unvisited entries, as Table.onEvent does.
					for (int i = handlers.size() - 1; i >= 0; i--) {
						handler = (ChangeHandler) handlers.removeAt(i);
						if (handler == session) {
							handlers.add(handler);
						} else {
							handler.attachPool(pool);
							pool.addPending(handler);
						}
					}
				}
			}
		}
	}

	/**
	 * handlers is guarded by its own monitor for each add and remove.
	 */
	protected void addHandler(ChangeHandler handler) {
		synchronized (handlers) {
			handlers.add(handler);
		}
	}

	protected void removeHandler(ChangeHandler handler) {
		synchronized (handlers) {
			handlers.remove(handler);
		}
	}

	/**
	 * Only adds the pool to the data listeners; nothing is sent to it here.
	 */
	private void notifyListeners(RecordPool pool) {
		synchronized (dataListeners) {
			dataListeners.add(pool);
		}
	}

	protected void removeDataListener(RecordPool pool) {
		synchronized (dataListeners) {
			dataListeners.removeElement(pool);
		}
	}

	/**
	 * The size check skips the work when there are no listeners; otherwise one RecordKey made of
	 * the number and the first recordLength bytes is registered as active with every pool.
	 */
	protected void notifyDataChanged(int number, byte[] data, int recordLength) {
		if (dataListeners.size() > 0) {
			RecordKey rk = new RecordKey(number, ArrayUtil.copyBytesRange(data, 0, recordLength, recordLength), null);
			synchronized (dataListeners) {
				for (int i = 0; i < dataListeners.size(); i++) {
					((RecordPool) dataListeners.get2(i)).registerActive(rk);
				}
			}
		}

	}

	/**
	 * Double-checked under headerCache, so the count is worked out once.
	 */
	private int computeRecordsPerBlock() {
		if (recordsPerBlock == 0) {
			synchronized (headerCache) {
				if (recordsPerBlock == 0) {
					recordsPerBlock = 8;
					// Starting from 8, grows while one more record still fits below 512 bytes.
					while ((recordsPerBlock + 1) * getRecordLength() < 512)
						recordsPerBlock += 1;

					// Then, unless the record length lies within 8 bytes of a multiple of 512,
					// grows until the block fills at least 384 bytes of its last 512, up to 50.
					// For length 100: the first loop keeps 8, 800 % 512 = 288 gives 9, and 900 %
					// 512 = 388 stops there.
					while ((getRecordLength() % 512) > 8 && ((recordsPerBlock * getRecordLength()) % 512) < 384 && recordsPerBlock < 50) {
						recordsPerBlock += 1;
					}
				}
			}
		}
		return recordsPerBlock;
	}

	/**
	 * A block size of 0 or less uses computeRecordsPerBlock. Removing the buffer from its cache
	 * gives the caller sole use of it until recycleBuffer returns it. CachedResultSet tables get
	 * IntArrayBuffer buffers and all other tables get OffsetAdjuster buffers.
	 */
	public FixedRecordBuffer getBuffer(BaseTable table, int blockSize) {
		if (blockSize <= 0) {
			blockSize = computeRecordsPerBlock();
		}
		StringBuffer buffer = new StringBuffer(3);
		buffer.append((char) blockSize);
		buffer.append((char) getColumnCount());
		buffer.append((char) getRecordLength());
		String key = buffer.toString();
		FixedRecordBuffer result;
		if (table instanceof CachedResultSet) {
			synchronized (headerCache) {
				result = (FixedRecordBuffer) headerCache.remove(key);
				if (result == null) {
					result = new IntArrayBuffer(blockSize, getColumnCount(), getRecordLength());
				}
			}
		} else {
			synchronized (tableCache) {
				result = (FixedRecordBuffer) tableCache.remove(key);
				if (result == null) {
					result = new OffsetAdjuster(blockSize, getColumnCount(), getRecordLength());
				}
			}
		}
		return result;
	}

	/**
	 * Closes the buffer and stores it under the key getBuffer builds, in the cache matching its
	 * type. A cache with more than 50 entries first loses its eldest, and a stored buffer with the
	 * same key is replaced. The buffer must be a FixedRecordBuffer.
	 */
	protected void recycleBuffer(RowData recordSet) {
		if (recordSet != null) {
			recordSet.close();
			StringBuffer buffer = new StringBuffer(3);
			buffer.append((char) recordSet.size);
			buffer.append((char) recordSet.fieldCount);
			buffer.append((char) ((FixedRecordBuffer) recordSet).recordSize);
			String key = buffer.toString();
			if (recordSet instanceof IntArrayBuffer) {
				synchronized (headerCache) {
					if (headerCache.size() > 50)
						headerCache.removeEldest();
					headerCache.put(key, recordSet);
				}
			} else {
				synchronized (tableCache) {
					if (tableCache.size() > 50)
						tableCache.removeEldest();
					tableCache.put(key, recordSet);
				}
			}
		}
	}

}
