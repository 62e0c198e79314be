/*
 * Builds and maintains lookup bindings over one row source, which can be a record table, table,
 * locking table, indexed query, scrollable result set, table wrapper or file table. The
 * constructor picks a handler that loads a row into the evaluation context. `dispatch` fills a
 * binding by scanning the rows and evaluating its expression for each one. The change hooks then
 * add or remove binding entries as rows change, but only after `ready` is set. `executeStatement`
 * creates one instance per source on demand and registers new bindings with it.
 */
package com.valsalia.sql;

import java.sql.SQLException;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.TimeoutTask;
import com.valsalia.expr.BinaryOperation;
import com.valsalia.expr.ColumnRef;
import com.valsalia.expr.ExpressionUtil;
import com.valsalia.expr.FunctionCall;
import com.valsalia.expr.SortBuffer;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.CipherDefaults;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.ValueConverter;

public class SqlFunctions extends BaseCachedStatement {
	/**
	 * Kind codes are chosen in the constructor and select the handler cast and scan strategy in
	 * `writeBytes`, `writeObjects` and `dispatch`.
	 */
	private static final int KIND_RECORD_TABLE = 0;
	private static final int KIND_TABLE = 1;
	private static final int KIND_LOCKING_TABLE = 2;
	private static final int KIND_INDEXED_QUERY = 3;
	private static final int KIND_SCROLLABLE_RESULT_SET = 4;
	private static final int KIND_TABLE_WRAPPER = 5;
	private static final int KIND_FILE_TABLE = 6;
	private int kind;
	private Object target;
	/**
	 * First row number scanned by `dispatch`, which is one past the constructor's `i`. For
	 * example, `i` = 0 starts the scan at row 1.
	 */
	private int startIndex;
	protected Lob handler = null;
	/**
	 * Bindings kept in sync by the change hooks. Setting this to null in `close` marks the
	 * instance closed.
	 */
	protected ObjectList listeners = new ObjectList();
	/**
	 * Starts false and is set by `initListener` once a binding has been built. While it is false,
	 * every change hook returns without touching the bindings.
	 */
	protected boolean ready = false;

	/**
	 * The order of the `instanceof` tests matters. Any object that is none of the first six types
	 * is cast to `FileTable`, so any other type fails with a `ClassCastException` here.
	 */
	protected SqlFunctions(Object that, int i) throws SQLException {
		this.target = that;
		this.startIndex = i + 1;
		if (that instanceof RecordTable) {
			kind = KIND_RECORD_TABLE;
			handler = new RowWriter((RecordTable) that);
		} else if (that instanceof Table) {
			kind = KIND_TABLE;
			handler = new LobValue((Table) that);
		} else if (that instanceof AbstractLockingTable) {
			kind = KIND_LOCKING_TABLE;
			handler = new TableRowAccessor((AbstractLockingTable) that);
		} else if (that instanceof IndexedQuery) {
			kind = KIND_INDEXED_QUERY;
			handler = new SingleRowAccessor((IndexedQuery) that);
		} else if (that instanceof ScrollableResultSet) {
			kind = KIND_SCROLLABLE_RESULT_SET;
			handler = new RowWriter(
					((ScrollableResultSet) that).backend());
		} else if (that instanceof TableWrapper) {
			kind = KIND_TABLE_WRAPPER;
			handler = new LobValue(((TableWrapper) that)
					.getTable());
		} else {
			kind = KIND_FILE_TABLE;
			handler = new TableRowAccessor(((FileTable) that)
					.getTable());
		}
	}

	/**
	 * The null check makes a second call do nothing, because the first call nulls `listeners`.
	 */
	public synchronized void close() {
		if (null != this.listeners) {
			reset();
			listeners = null;
			cache = null;
		}
	}

	/**
	 * Empties every binding and clears `ready`, so change hooks are ignored until `initListener`
	 * runs again.
	 */
	public synchronized void reset() {
		for (int i = 0; i < this.listeners.elements(); i++) {
			((Binding) this.listeners.get2(i)).clear();
		}
		this.ready = false;
	}

	/**
	 * Insert hook for object rows. The row is loaded into the context first, because each
	 * binding's expression is evaluated against it. Every binding gets an entry, with no condition
	 * check.
	 */
	public synchronized void setObjects(int row, Object[] lobData, int sqlType, String charsetName)
			throws SQLException {
		if (!this.ready) {
			return;
		}
		writeObjects(row, lobData);
		for (int i = 0; i < this.listeners.elements(); i++) {
			Binding bl = (Binding) listeners.get2(i);
			bl.addEntry(ExpressionUtil.resolve(bl.getExpression(), sqlType,
					charsetName), row, charsetName);
		}
	}

	/**
	 * Insert hook for byte rows. Unlike `setObjects`, a binding with a condition only gets an
	 * entry when that condition evaluates to true for the loaded row.
	 */
	public synchronized void setBytes(int row, byte[] lobData, int offset,
			int length, int sqlType, String charsetName) throws SQLException {
		if (!this.ready) {
			return;
		}
		writeBytes(row, lobData, offset, length);
		for (int i = 0; i < this.listeners.elements(); i++) {
			Binding bl = (Binding) listeners.get2(i);
			if ((bl.getCondition() == null)
					|| ExpressionUtil.resolveBoolean(bl.getCondition(),
							sqlType, charsetName)) {
				bl.addEntry(ExpressionUtil.resolve(
						bl.getExpression(), sqlType, charsetName), row, charsetName);
			}
		}
	}

	/**
	 * Despite the name, this is a removal hook. It loads the row bytes and removes the matching
	 * entry from each binding whose condition is absent or true.
	 */
	public synchronized void updateBytes(int row, byte[] lobData, int offset,
			int length, int sqlType, String charsetName) throws SQLException {
		if (!this.ready) {
			return;
		}
		writeBytes(row, lobData, offset, length);
		for (int i = 0; i < this.listeners.elements(); i++) {
			Binding bl = (Binding) listeners.get2(i);
			if ((bl.getCondition() == null)
					|| ExpressionUtil.resolveBoolean(bl.getCondition(),
							sqlType, charsetName)) {
				bl.removeEntry(ExpressionUtil.resolve(
						bl.getExpression(), sqlType, charsetName), row, charsetName);
			}
		}
	}

	/**
	 * Removes, for each binding, the entry keyed by its expression evaluated over the loaded
	 * object row. No conditions are checked.
	 */
	public synchronized void updateObjects(int row, Object[] lobData,
			int sqlType, String charsetName) throws SQLException {
		if (!this.ready) {
			return;
		}
		writeObjects(row, lobData);
		for (int i = 0; i < this.listeners.elements(); i++) {
			Binding bl = (Binding) listeners.get2(i);
			bl.removeEntry(ExpressionUtil.resolve(bl.getExpression(), sqlType, charsetName), row, charsetName);
		}
	}

	/**
	 * Runs the batch against this instance's own bindings. The lock is taken inside
	 * `runObjectBatchWith`.
	 */
	public void runObjectBatch(int row, Object[] oldData, Object[] newData,
			int sqlType, String charsetName) throws SQLException {
		runObjectBatchWith(this.listeners, row, oldData, newData, sqlType,
				charsetName);
	}

	public void runByteBatch(int row, byte[] changes, int pos, int len,
			byte[] oldchanges, int oldpos, int oldlen, int sqlType,
			String charsetName) throws SQLException {
		runByteBatchWith(this.listeners, row, changes, pos, len,
				oldchanges, oldpos, oldlen, sqlType, charsetName);
	}

	/**
	 * Moves a row from its old key to its new key. The old values are loaded and their entries
	 * removed, then the new values are loaded and entries added, so the order of the two passes
	 * must stay as it is.
	 */
	public synchronized void runObjectBatchWith(ObjectList that, int row,
			Object[] oldData, Object[] newData, int sqlType, String charsetName)
			throws SQLException {
		if (!this.ready) {
			return;
		}
		// oldData
		writeObjects(row, oldData);
		for (int i = 0; i < that.elements(); i++) {
			Binding binding = (Binding) this.listeners.get2(i);
			binding.removeEntry(ExpressionUtil.resolve(
					binding.getExpression(), sqlType, charsetName), row, charsetName);
		}
		// newData
		writeObjects(row, newData);
		for (int i = 0; i < that.elements(); i++) {
			Binding binding = (Binding) this.listeners.get2(i);
			binding.addEntry(ExpressionUtil.resolve(
					binding.getExpression(), sqlType, charsetName), row, charsetName);
		}
	}

	/**
	 * Loads `changes` and removes matching entries, then loads `oldchanges` and adds entries. Each
	 * pass honours binding conditions the same way `setBytes` does.
	 */
	public synchronized void runByteBatchWith(ObjectList that, int row,
			byte[] changes, int pos, int len, byte[] oldchanges, int oldpos,
			int oldlen, int sqlType, String charsetName) throws SQLException {
		if (!this.ready) {
			return;
		}
		writeBytes(row, changes, pos, len);
		for (int i = 0; i < that.elements(); i++) {
			Binding binding = (Binding) this.listeners.get2(i);
			if ((binding.getCondition() == null)
					|| ExpressionUtil.resolveBoolean(binding.getCondition(),
							sqlType, charsetName)) {
				binding.removeEntry(ExpressionUtil.resolve(
						binding.getExpression(), sqlType, charsetName), row, charsetName);
			}
		}
		writeBytes(row, oldchanges, oldpos, oldlen);
		for (int i = 0; i < that.elements(); i++) {
			Binding binding = (Binding) this.listeners.get2(i);
			if ((binding.getCondition() == null)
					|| ExpressionUtil.resolveBoolean(binding.getCondition(),
							sqlType, charsetName)) {
				binding.addEntry(ExpressionUtil.resolve(
						binding.getExpression(), sqlType, charsetName), row, charsetName);
			}
		}
	}

	/**
	 * Builds the binding on first use, then delegates the search to it, limited by the options'
	 * pool size.
	 */
	public synchronized IntList fetchResult(Binding handle,
			BinaryOperation condition, Object[] restore, CacheSettings options,
			String charsetName) throws SQLException {
		if (!handle.initialized)
			initListener(handle, options, charsetName);
		return handle.search(condition, restore,
				options.poolSize);
	}

	/**
	 * The check is repeated under the handle's own lock, so two callers racing on an unbuilt
	 * binding scan the source only once. The flag is set before the scan starts.
	 */
	private void initListener(Binding handle, CacheSettings options, String charsetName)
			throws SQLException {
		synchronized (handle) {
			if (!handle.initialized) {
				handle.initialized = true;
				dispatch(handle, options, charsetName);
			}
		}
		// Turns on the change hooks once at least one binding exists.
		this.ready = true;
	}

	protected synchronized int executeListener(Binding handle, Object restore,
			CacheSettings options, String charsetName)
			throws SQLException {
		if (!handle.initialized)
			initListener(handle, options, charsetName);
		return handle.lookup(restore, charsetName);
	}

	/**
	 * Loads a byte row into the context for the record-table, scrollable and table kinds. The
	 * object-row kinds fall through to `default` and are ignored.
	 */
	protected void writeBytes(int row, byte[] changes, int pos, int len)
			throws SQLException {
		synchronized (this.handler) {
			switch (this.kind) {
			case KIND_RECORD_TABLE:
			case KIND_SCROLLABLE_RESULT_SET:
				((RowWriter) this.handler).setLocation(row, changes, pos, len);
				break;
			case KIND_TABLE:
			case KIND_TABLE_WRAPPER:
				// A zero offset passes the whole array as is, ignoring `len`. Any other offset
				// copies just the slice from `pos` of length `len`.
				if (pos == 0) {
					((LobValue) this.handler).setValueAt(row, changes);
				} else
					((LobValue) this.handler).setValueAt(row, ArrayUtil.subBytes(changes,
							pos, len));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Counterpart of `writeBytes` for object rows. Only the locking-table, file-table and
	 * indexed-query kinds load anything.
	 */
	protected void writeObjects(int row, Object[] data) throws SQLException {
		synchronized (this.handler) {
			switch (this.kind) {
			case KIND_LOCKING_TABLE:
			case KIND_FILE_TABLE:
				((TableRowAccessor) this.handler).setRow(row, data);
				break;
			case KIND_INDEXED_QUERY:
				((SingleRowAccessor) this.handler).setRow(row, data);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Adds one key to the sort buffer. The `index` parameter is the long-key flag chosen in
	 * `dispatch`, not a position.
	 */
	private static void writeRow(SortBuffer o, Object value, byte[] temp,
			int length, BTreeFile cursor, boolean index,
			String charsetName) throws SQLException {
		int type = cursor.getSqlType();
		// `2003` is `java.sql.Types.ARRAY`. The value is an array of column values that are packed
		// side by side into one key.
		if (type == 2003) {
			byte[] b = null;
			// For long keys, the packed key goes into a separate buffer of the full key length,
			// and `putField` then stores it as type -2 into `temp`. Otherwise the values are
			// packed straight into `temp`.
			if (index) {
				b = new byte[cursor.keyLength];
			} else
				b = temp;
			int[] sqlTypes = cursor.getSqlTypes();
			Object[] values = (Object[]) value;
			int p = 0;
			// Each value is padded to its column width and placed right after the previous one.
			// For example, widths 4 and 8 put the values at offsets 0 and 4, which fills 12 bytes.
			for (int i = 0; i < values.length; i++) {
				ValueConverter.writeObjectPadded(sqlTypes[i], values[i], b, p,
						cursor.columns[i], cursor.padByte,
						charsetName);
				p += cursor.columns[i];
			}
			if (index) {
				o.putField(index, -2, false, b, temp, 0, length,
						cursor.padByte, charsetName);
			}
		} else {
			o.putField(index, type, false, value, temp, 0,
					length, cursor.padByte, charsetName);
		}
	}

	/**
	 * create new index
	 */
	private void dispatch(Binding handle, CacheSettings context, String charsetName)
			throws SQLException {
		// Every branch that scans rows itself follows one pattern. For a disk binding, sort
		// records are built as key plus row number and bulk-loaded into its B-tree. Otherwise each
		// value is added to the binding directly. The last three kinds delegate to the source.
		switch (kind) {
		case KIND_RECORD_TABLE: {
			RecordTable table = (RecordTable) this.target;
			final OffsetAdjuster buffer = new OffsetAdjuster(1,
					table.getColumnCount(), table.getRecordLength());
			// The initial row count comes from a call with `false`. The loop refreshes it with
			// `true` once it reaches the last known row.
			int rows = table.getCapacity(false, context.countOption);
			if (handle instanceof DiskBinding) {
				((DiskBinding) handle).refresh(charsetName);
				BTreeFile cursor = ((DiskBinding) handle).cursor;
				final int[] primes = CipherDefaults.primes;
				boolean newprime = false;
				// Keys longer than 64 bytes, except array keys, use a 20-byte slot and set the
				// flag passed to `SortBuffer`. For example, a keyLength of 100 for a non-array
				// column gives `len` 20 and a 24-byte `temp`.
				if (cursor.keyLength > 64) {
					newprime = 2003 != cursor.getSqlType();
				}
				int len = newprime ? 20 : cursor.keyLength;
				// Each sort record is the key in the first `len` bytes followed by a 4-byte row
				// number.
				byte[] temp = new byte[len + 4];
				SortBuffer o = new SortBuffer(cursor.getKeyInfo(),
						temp.length, len, new boolean[] { newprime },
						new int[] { 0 }, new int[] { len }, 4,
						primes, null, new TimeoutTask(""),
						context);
				for (int row = this.startIndex; row <= rows; row++) {
					// On the last known row the capacity is re-read, so rows added during the scan
					// are included. For example, if `rows` is 10 and becomes 12 at row 10, the
					// loop runs on to row 12.
					if (row + 1 > rows) {
						rows = table.getCapacity(true, context.countOption);
					}
					// Only rows that actually read back a record are indexed, so empty slots are
					// skipped.
					if (table.readRecords(null, row, 1, buffer, 0) > 0) {
						writeBytes(row, buffer.data, 0,
								buffer.lengths[0]);
						Object value = ExpressionUtil.resolve(handle.getExpression(),
								context.poolSize, charsetName);
						writeRow(o, value, temp, len, cursor, newprime,
								charsetName);
						// The row number goes after the key so a lookup on the B-tree can return
						// the row.
						ByteConverter.writeInt(row, temp, len, 4);
						o.appendRecord(temp, context.poolSize, charsetName);
					}
				}
				o.finish(context.poolSize, charsetName);
				// The B-tree is only cleared and reloaded when at least one record was sorted. An
				// empty scan leaves its existing contents in place.
				if (o.getCount() > 0) {
					cursor.clear();
					cursor.load(o);
					((DiskBinding) handle).refresh(charsetName);
				}
				temp = null;
				o.flush();
			} else {
				for (int row = this.startIndex; row <= rows; row++) {
					if (row + 1 > rows) {
						rows = table.getCapacity(true, context.countOption);
					}
					if (table.readRecords(null, row, 1, buffer, 0) > 0) {
						writeBytes(row, buffer.data, 0,
								buffer.lengths[0]);
						handle.addEntry(ExpressionUtil.resolve(
								handle.getExpression(), context.poolSize, charsetName),
								row, charsetName);
					}
				}
			}
		}
			break;
		case KIND_TABLE: {
			Table table = (Table) this.target;
			// This kind is walked as a chain rather than by row number. It starts from the record
			// at the header key, and each step reads the next record from the current one.
			QueryResult rs = table.getWorkArea(1);
			rs.records[0] = table.readRecord(table.getHeaderKey(), 1);
			if (handle instanceof DiskBinding) {
				((DiskBinding) handle).refresh(charsetName);
				BTreeFile cursor = ((DiskBinding) handle).cursor;
				final int[] primes = CipherDefaults.primes;
				boolean newprime = false;
				if (cursor.keyLength > 64) {
					newprime = 2003 != cursor.getSqlType();
				}
				int len = newprime ? 20 : cursor.keyLength;
				byte[] temp = new byte[len + 4];
				SortBuffer o = new SortBuffer(cursor.getKeyInfo(),
						temp.length, cursor.keyLength,
						new boolean[] { newprime }, new int[] { 0 },
						new int[] { len }, 4, primes,
						null, new TimeoutTask(""), context);
				while (table.lookupRecord(null, rs.records[0], rs, 1,
						0)) {
					// The row number comes from the current record itself, not from a counter, so
					// `startIndex` plays no part for this kind.
					int row = table.decodeRowId(rs.records[0]);
					((LobValue) this.handler).setValueAt(row, rs);
					Object value = ExpressionUtil.resolve(handle.getExpression(),
							context.poolSize, charsetName);
					writeRow(o, value, temp, len, cursor, newprime,
							charsetName);
					ByteConverter.writeInt(row, temp, len, 4);
					o.appendRecord(temp, context.poolSize, charsetName);
					// Advances to the next record. The loop ends when `lookupRecord` returns
					// false.
					rs.records[0] = table.readRecord(rs.records[0], 1);
				}
				o.finish(context.poolSize, charsetName);
				if (o.getCount() > 0) {
					cursor.clear();
					cursor.load(o);
					((DiskBinding) handle).refresh(charsetName);
				}
				temp = null;
				o.flush();
			} else {
				while (table.lookupRecord(null, rs.records[0], rs, 1,
						0)) {
					int row = table.decodeRowId(rs.records[0]);
					((LobValue) this.handler).setValueAt(row, rs);
					handle.addEntry(ExpressionUtil.resolve(
							handle.getExpression(), context.poolSize, charsetName), row,
							charsetName);
					rs.records[0] = table.readRecord(rs.records[0], 1);
				}
			}
		}
			break;
		case KIND_LOCKING_TABLE: {
			AbstractLockingTable table = (AbstractLockingTable) this.target;
			OffsetRowBuffer buffer = new OffsetRowBuffer(1, table
					.getColumnCount());
			int rows = table.getCapacity(false, context.countOption);
			if (handle instanceof DiskBinding) {
				((DiskBinding) handle).refresh(charsetName);
				BTreeFile cursor = ((DiskBinding) handle).cursor;
				final int[] primes = CipherDefaults.primes;
				boolean newprime = false;
				if (cursor.keyLength > 64) {
					newprime = 2003 != cursor.getSqlType();
				}
				int len = newprime ? 20 : cursor.keyLength;
				byte[] temp = new byte[len + 4];
				SortBuffer o = new SortBuffer(cursor.getKeyInfo(),
						temp.length, cursor.keyLength,
						new boolean[] { newprime }, new int[] { 0 },
						new int[] { len }, 4, primes,
						null, new TimeoutTask(""), context);
				for (int row = this.startIndex; row <= rows; row++) {
					if (row + 1 > rows) {
						rows = table.getCapacity(true, context.countOption);
					}
					if (table.readRecords(null, row, 1, buffer, 0) > 0) {
						// Locking tables yield object rows, so the row goes through `writeObjects`
						// rather than `writeBytes`.
						writeObjects(row, buffer.rows[0]);
						Object value = ExpressionUtil.resolve(handle.getExpression(),
								context.poolSize, charsetName);
						writeRow(o, value, temp, len, cursor, newprime,
								charsetName);
						ByteConverter.writeInt(row, temp, len, 4);
						o.appendRecord(temp, context.poolSize, charsetName);
					}
				}
				o.finish(context.poolSize, charsetName);
				if (o.getCount() > 0) {
					cursor.clear();
					cursor.load(o);
					((DiskBinding) handle).refresh(charsetName);
				}
				temp = null;
				o.flush();
			} else {
				for (int row = this.startIndex; row <= rows; row++) {
					if (row + 1 > rows) {
						rows = table.getCapacity(true, context.countOption);
					}
					if (table.readRecords(null, row, 1, buffer, 0) > 0) {
						writeObjects(row, buffer.rows[0]);
						handle.addEntry(ExpressionUtil.resolve(
								handle.getExpression(), context.poolSize, charsetName),
								row, charsetName);
					}
				}
			}
		}
			break;
		case KIND_INDEXED_QUERY: {
			IndexedQuery table = (IndexedQuery) this.target;
			FieldDescriptor[] keys = new FieldDescriptor[table.getColumnCount()];
			Object[] data = new Object[keys.length];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = table.getColumn(i);
			}
			FieldDescriptor column = null;
			// When the binding expression is a plain column reference, the value is read directly
			// from the query. Otherwise every column is resolved so the full expression can be
			// evaluated.
			if (handle.getExpression() instanceof ColumnRef) {
				if (((ColumnRef) handle.getExpression()).getTarget() instanceof FieldDescriptor) {
					column = (FieldDescriptor) ((ColumnRef) handle
							.getExpression()).getTarget();
				}
			}
			// The row count is taken and the cursor moved before the first row. Each step of the
			// loop then advances by one.
			int count = table.countRows(true);
			table.beforeFirst();
			if (handle instanceof DiskBinding) {
				((DiskBinding) handle).refresh(charsetName);
				BTreeFile cursor = ((DiskBinding) handle).cursor;
				final int[] primes = CipherDefaults.primes;
				boolean newprime = false;
				if (cursor.keyLength > 64) {
					newprime = 2003 != cursor.getSqlType();
				}
				int len = newprime ? 20 : cursor.keyLength;
				byte[] temp = new byte[len + 4];
				SortBuffer o = new SortBuffer(cursor.getKeyInfo(),
						temp.length, cursor.keyLength,
						new boolean[] { newprime }, new int[] { 0 },
						new int[] { len }, 4, primes,
						null, new TimeoutTask(""), context);
				for (int row = this.startIndex; row <= count; row++) {
					if (row + 1 > count) {
						count = table.countRows(true);
					}
					// A failed move ends the scan even if the counted rows are not exhausted.
					if (table.moveBy(1)) {
						Object value = null;
						if (null == column) {
							for (int i = 0; i < data.length; i++) {
								data[i] = table.resolveValue(keys[i],
										context.poolSize, charsetName);
							}
							writeObjects(row, data);
							value = ExpressionUtil.resolve(handle.getExpression(),
									context.poolSize, charsetName);
						} else {
							value = table.resolveValue(column,
									context.poolSize, charsetName);
						}
						writeRow(o, value, temp, len, cursor, newprime,
								charsetName);
						ByteConverter.writeInt(row, temp, len, 4);
						o.appendRecord(temp, context.poolSize, charsetName);
					} else
						break;
				}
				o.finish(context.poolSize, charsetName);
				if (o.getCount() > 0) {
					cursor.clear();
					cursor.load(o);
					((DiskBinding) handle).refresh(charsetName);
				}
				temp = null;
				o.flush();
			} else {
				for (int row = this.startIndex; row <= count; row++) {
					if (row + 1 > count) {
						count = table.countRows(true);
					}
					if (table.moveBy(1)) {
						Object value = null;
						if (null == column) {
							for (int i = 0; i < data.length; i++) {
								data[i] = table.resolveValue(keys[i],
										context.poolSize, charsetName);
							}
							writeObjects(row, data);
							value = ExpressionUtil.resolve(handle.getExpression(),
									context.poolSize, charsetName);
						} else {
							value = table.resolveValue(column,
									context.poolSize, charsetName);
						}
						handle.addEntry(value, row, charsetName);
					} else
						break;
				}
			}
		}
			break;
		// These three kinds fill the binding through their own source objects instead of a row
		// scan here.
		case KIND_SCROLLABLE_RESULT_SET: {
			((CachedResultSet) this.target).loadUnchangedRecords(handle);
		}
			break;
		case KIND_TABLE_WRAPPER: {
			((CachedTable) this.target).writeTrackedRows(handle);
		}
			break;
		case KIND_FILE_TABLE: {
			((ReadCommittedFileTable) this.target).writeChanges(handle);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the new binding's index id, or 0 when nothing was built. Nothing is built for ops
	 * 96, 98 and 99, for unsupported column types, for arrays with any op but 43, or when a
	 * binding is already registered under `charsetName`.
	 */
	protected static int executeStatement(Object that, int op, String charsetName,
			Object[] args, int i) throws SQLException {
		int value_type = 1;
		// Op 43 gives value type 2. `createListener` then picks a `MultiDiskBinding` for it,
		// because 2 & 2 is non-zero. All other ops give 1.
		switch (op) {
		case 43:
			value_type = 2;
			break;
		case 96:
		case 98:
		case 99:
			return 0;
		default:
			break;
		}
		Object conditions = args[0];
		CacheSettings context = (CacheSettings) args[1];
		String identifier = "";
		Binding handler = null;
		if (conditions instanceof ColumnRef
				&& ((ColumnRef) conditions).getTarget() instanceof FieldDescriptor) {
			FieldDescriptor column = (FieldDescriptor) ((ColumnRef) conditions)
					.getTarget();
			boolean buffered = false;
			// The codes are `java.sql.Types` values. `2000` (`JAVA_OBJECT`) is only accepted for
			// locking tables. Any type not listed leaves `buffered` false, and no binding is made.
			switch (column.getSqlType()) {
			case -7:
			case -6:
			case -5:
			case -3:
			case -2:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 12:
			case 16:
			case 91:
			case 92:
			case 93:
			case 1112:
			case 1116:
				buffered = true;
				break;
			case -4:
			case -1:
				buffered = true;
				break;
			case 2000:
				if (that instanceof AbstractLockingTable) {
					buffered = true;
				}
				break;
			default:
				break;
			}
			if (buffered) {
				// The per-source instance is created lazily while holding the source's lock, so
				// concurrent callers share one instance. It is stored in `executor` for indexed
				// queries and in `resultSet` otherwise.
				synchronized (that) {
					if (that instanceof IndexedQuery) {
						if (((IndexedQuery) that).executor == null) {
							((IndexedQuery) that).executor = new SqlFunctions(
									that, i);
						}
					} else {
						if (((TableHandle) that).resultSet == null) {
							((TableHandle) that).resultSet = new SqlFunctions(
									that, i);
						}
					}
					int index = ((that instanceof IndexedQuery) ? ((IndexedQuery) that).nameIndex
							: ((TableHandle) that).indexes).get(charsetName);
					// A negative result means no binding is registered under this key yet, so one
					// is built.
					if (index < 0) {
						identifier = column.getName();
						ColumnRef column2 = new ColumnRef(
								identifier);
						int rows = (that instanceof RowSource) ? ((RowSource) that)
								.countRows(false)
								: ((TableHandle) that).getCapacity(false,
										context.countOption);
						// Sources with fewer rows than `maxCacheEntries` get an in-memory binding.
						// Larger ones get a disk-backed binding.
						if (rows < context.maxCacheEntries) {
							handler = wrapListener(
									value_type, column2);
						} else {
							handler = createListener(
									value_type, identifier, column2, context);
						}
					}
				}
			}
		} else if (conditions instanceof FunctionCall) {
			FunctionCall function = (FunctionCall) conditions;
			synchronized (that) {
				if (that instanceof IndexedQuery) {
					if (((IndexedQuery) that).executor == null) {
						((IndexedQuery) that).executor = new SqlFunctions(
								that, i);
					}
				} else {
					if (((TableHandle) that).resultSet == null) {
						((TableHandle) that).resultSet = new SqlFunctions(
								that, i);
					}
				}
				int index = ((that instanceof IndexedQuery) ? ((IndexedQuery) that).nameIndex
						: ((TableHandle) that).indexes).get(charsetName);
				if (index < 0) {
					identifier = function.toString();
					Object origin = ExpressionUtil.cloneValue(function);
					int max = (that instanceof RowSource) ? ((RowSource) that)
							.countRows(false)
							: ((TableHandle) that).getCapacity(false,
									context.countOption);
					if (max < context.maxCacheEntries) {
						handler = wrapListener(value_type, origin);
					} else {
						handler = createListener(
								value_type, identifier, origin, context);
					}
				}
			}
		} else if (conditions instanceof Object[]) {
			if (op == 43) {
				synchronized (that) {
					if (that instanceof IndexedQuery) {
						if (((IndexedQuery) that).executor == null) {
							((IndexedQuery) that).executor = new SqlFunctions(
									that, i);
						}
					} else {
						if (((TableHandle) that).resultSet == null) {
							((TableHandle) that).resultSet = new SqlFunctions(
									that, i);
						}
					}
					int index = ((that instanceof IndexedQuery) ? ((IndexedQuery) that).nameIndex
							: ((TableHandle) that).indexes).get(charsetName);
					if (index < 0) {
						identifier = "";
						Object origin = ExpressionUtil.cloneValue(conditions);
						int max = (that instanceof RowSource) ? ((RowSource) that)
								.countRows(false)
								: ((TableHandle) that).getCapacity(false,
										context.countOption);
						if (max < context.maxCacheEntries) {
							handler = wrapListener(value_type, origin);
						} else {
							handler = createListener(value_type, identifier,
									origin, context);
						}
					}
				}
			}
		}
		// Registration adds the binding to the instance's listeners. It also rebuilds the source's
		// binding array as a copy with the new binding appended.
		if (null != handler) {
			if (that instanceof IndexedQuery) {
				EntryFactory.registerIndex(((IndexedQuery) that).executor.handler, that,
						"temporary index", ((IndexedQuery) that).executor,
						handler, handler.getExpression(), null);
				ObjectList temp = new ObjectList(5);
				synchronized (((IndexedQuery) that).executor) {
					((IndexedQuery) that).executor.listeners.add(handler);
				}
				synchronized (((IndexedQuery) that).nameIndex) {
					if (((IndexedQuery) that).bindings != null) {
						temp.appendFrom(((IndexedQuery) that).bindings, 0);
					}
					((IndexedQuery) that).nameIndex.put(charsetName,
							temp.elements());
					temp.add(handler);
					((IndexedQuery) that).bindings = temp.toArray();
				}
			} else {
				EntryFactory.registerIndex(((TableHandle) that).resultSet.handler, that,
						"temporary index", ((TableHandle) that).resultSet,
						handler, handler.getExpression(), null);
				ObjectList temp = new ObjectList(5);
				synchronized (((TableHandle) that).resultSet) {
					((TableHandle) that).resultSet.listeners.add(handler);
				}
				synchronized (((TableHandle) that).indexes) {
					if (((TableHandle) that).rowCache != null) {
						temp.appendFrom(((TableHandle) that).rowCache, 0);
					}
					((TableHandle) that).indexes.put(charsetName, temp.elements());
					temp.add(handler);
					((TableHandle) that).rowCache = temp.toArray();
				}
			}
			return handler.getIndexId();
		}
		return 0;
	}

	/**
	 * Bit 2 of `op` selects the multi-value disk binding. Without it, the single-value form is
	 * used.
	 */
	protected static DiskBinding createListener(
			int op, String columnName, Object expr, CacheSettings context)
			throws SQLException {
		if ((op & 2) != 0) {
			return new MultiDiskBinding(op, columnName, expr,
					context);
		} else
			return new SingleDiskBinding(op, columnName, expr,
					context);
	}

	/**
	 * Whether `op` counts as buffered decides between a `HashIndex` and a `SimpleBinding`.
	 */
	protected static Binding wrapListener(int op,
			Object expr) throws SQLException {
		if (FieldDefinition.isBuffered(op)) {
			return new HashIndex(op, expr);
		} else
			return new SimpleBinding(expr);
	}
}
