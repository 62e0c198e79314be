/*
 * Stores a table's rows through a table definition held in a page file and a database object, and
 * handles reads, inserts, updates, deletes, and the replay or undo of logged row changes. The
 * constructor ranks the columns, and resolveColumns binds their default and computed expressions.
 * Each write method (buildKeys inserts, buildRow updates, deleteRecord deletes) locks the table's
 * pages through dataStore and checks referential rules with SQL on the session's JDBC Connection.
 * It then writes through tableDef, mirrors the bytes into resultSet and, when tran.state is 0,
 * logs a RowOperation that updateRow later applies at commit and removeRow undoes at rollback.
 * Open tables are shared through a static KeyedPool keyed by container, sequence number and name.
 * clearCache gives the database back and nulls dataStore and tableDef, after which getStore and
 * getHeader throw.
 */
package com.valsalia.sql.access;

import com.valsalia.concurrent.AccessModes;
import com.valsalia.expr.BinaryOperation;
import com.valsalia.expr.ColumnRef;
import com.valsalia.expr.Expression;
import com.valsalia.expr.ExpressionUtil;
import com.valsalia.global.HashTable;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.BaseTable;
import com.valsalia.sql.ByteKey;
import com.valsalia.sql.CacheEntry;
import com.valsalia.sql.CachedTable;
import com.valsalia.sql.ComparisonExpr;
import com.valsalia.sql.EntryFactory;
import com.valsalia.sql.FieldDefinition;
import com.valsalia.sql.FieldDescriptor;
import com.valsalia.sql.LinkedRowTable;
import com.valsalia.sql.LobValue;
import com.valsalia.sql.QueryResult;
import com.valsalia.sql.RowOperation;
import com.valsalia.sql.SlotPair;
import com.valsalia.sql.Transaction;
import com.valsalia.sql.TypedValueArray;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class RecordSet extends com.valsalia.sql.Table{
	/**
	 * One pool shared by every RecordSet: openTable draws tables from it by key and flushExecutor
	 * empties it.
	 */
	private static transient com.valsalia.concurrent.KeyedPool executor = new com.valsalia.concurrent.KeyedPool(new CachedObjectFactory());
	/**
	 * Set in the constructor and nulled by clearCache; getStore and getHeader treat null as closed
	 * and throw.
	 */
	AccessDatabase dataStore = null;
	Table tableDef = null;
	/**
	 * Holds the row that default and computed expressions read. It is created only in
	 * resolveColumns, and only when some column has an expression. One instance serves all
	 * callers, so evaluate, buildKeys and buildRow set it and resolve under a lock on it.
	 */
	private LobValue valueResolver = null;
	/**
	 * Maps a column's position in tableDef.columns to its rank in the display-size order built by
	 * the constructor.
	 */
	private com.valsalia.global.IntIntMap rowIndexMap = null;

	/**
	 * @return the pool of the open tables, which forceClose takes a closed table out of
	 */
	protected com.valsalia.concurrent.KeyedPool getPool(){
		// The same static pool for every instance, so a subclass overriding this can redirect
		// where a closed table is removed from.
		return executor;
	}

	/**
	 * Clears all entries of the cached table executor.
	 */
	protected final static void flushExecutor() {
		executor.clearAll();
	}

	/**
	 * Opens a record set over the given table definition and orders its columns by display size.
	 */
	protected RecordSet(String catalog, AccessDatabase database, Table tableDesc, String tableName, int lockMode, int accessLev,
			int pageSize, int rowsize, int fixColumn) throws SQLException {
		super(catalog, tableName, lockMode, accessLev, pageSize, rowsize, fixColumn);
		// The attach(6) taken here is given back by release(6, 0) in clearCache.
		database.attach(6);
		this.dataStore = database;

		// Opening in a write mode calls dataStore.isLocked(3) first, as setAccessMode does on a
		// change, so an exception there aborts the open before any column work.
		if (AccessModes.isWriteMode(lockMode)) {
			this.dataStore.isLocked(3);
		}

		tableDef = tableDesc;
		rowIndexMap = new com.valsalia.global.IntIntMap(tableDesc.columnCount);
		// keys carries each column's display size and arr its position, so the keyed sort reorders
		// positions together with their sizes.
		int[] keys = new int[tableDesc.columnCount];
		Integer[] arr = new Integer[tableDesc.columnCount];

		for (int i = 0; i < tableDesc.columnCount; i++) {
			keys[i] = tableDesc.columns[i].displaySize;
			arr[i] = new Integer(i);
		}

		com.valsalia.global.ArrayUtil.sortIntKeyed(keys, arr, 0, tableDesc.columnCount);

		// After the sort, arr[i] is the column at rank i. If the sort leaves arr as [1, 2, 0],
		// rowIndexMap gets 1→0, 2→1, 0→2, and the scale fields of columns 0, 1 and 2 become 2, 0
		// and 1. The scale field is overwritten with this rank, which getColumnIndex returns.
		for (int i = 0; i < tableDesc.columnCount; i++) {
			rowIndexMap.put(arr[i].intValue(), i);
			tableDesc.columns[arr[i].intValue()].scale = i;
		}
	}

	protected synchronized void resolveColumns(com.valsalia.concurrent.CacheSettings settings)throws SQLException {
		// a table opened again for a transaction (reopenTable) gets the connection's settings,
		// which name no table: it keeps its name
		if (settings.tableName != null) {
			this.name = settings.tableName;
		}
		// The checker is bound after the name update above, so it sees the name taken from the
		// settings.
		if (this.tableDef.checker != null) {
			this.tableDef.checker.bind(this, this.name);
		}
		com.valsalia.sql.common.Column sourceContext = null;
		for (int i = 0; i < this.tableDef.columns.length; i++) {
			Column column = this.tableDef.columns[i];

			// Only expression defaults need work. A literal default is left as it is, but the
			// column's pendingValue is still checked below.
			Object value = column.getDefaultValue();
			if (value instanceof Expression) {
				if (value instanceof ColumnRef) {
					ColumnRef ref = (ColumnRef)value;

					// ColumnRef defaults named YES, NO or NOW (any case) become a fixed TRUE, a
					// fixed FALSE or the now() function. The continue also skips the pendingValue
					// binding below for that column.
					if ("YES".equalsIgnoreCase(ref.getName())) {
						ref.setFixedResult(Boolean.TRUE);

						continue;
					} else if ("NO".equalsIgnoreCase(ref.getName())) {
						ref.setFixedResult(Boolean.FALSE);

						continue;
					} else if ("NOW".equalsIgnoreCase(ref.getName())) {
						column.setDefaultValue(ExpressionUtil.parseFunction("now"));

						continue;
					}
				}

				// The resolver and the column context are made together on the first expression
				// met in this pass, and later expressions reuse them.
				if (this.valueResolver== null) {
					this.valueResolver= new LobValue(this);
					sourceContext = new com.valsalia.sql.common.Column(this.getTableName());
				}

				EntryFactory.bindExpression(value, this.valueResolver, this, sourceContext);
			}

			// pendingValue holds a computed column's expression. Binding it here lets evaluate,
			// buildKeys and buildRow resolve it against a row later.
			if (column.pendingValue != null) {
				if (this.valueResolver== null) {
					this.valueResolver= new LobValue(this);
					sourceContext = new com.valsalia.sql.common.Column(this.getTableName());
				}

				EntryFactory.bindExpression(column.pendingValue, this.valueResolver, this, sourceContext);
			}
		}
	}

	protected synchronized void initCache(boolean cacheIndex, com.valsalia.concurrent.CacheSettings settings)
			throws SQLException {
		// Without cacheIndex, indexes stays null, and executeStatement then answers 0 for every
		// name.
		if (!cacheIndex) {
			return;
		}
		// The index map and entry cache are created once and survive later calls until clearCache
		// nulls indexes.
		if (indexes == null) {
			indexes = new com.valsalia.global.ObjectIntMap(25);
			entryCache = new com.valsalia.global.HashTable(200);
		}

		// The indexes of the file are not offered for lookups: their keys cannot be encoded yet
		// (FieldChecker), so conditions are evaluated on the rows read from the table.
	}

	protected int getColumnIndex(com.valsalia.sql.ResultSetBase result, String column) throws SQLException {
		// A found column is reported by its display-size rank (the scale set in the constructor),
		// not by its position. A negative not-found result passes through unchanged.
		int index = this.columnIndexOf(column);

		if (index >= 0) {
			return tableDef.columns[index].scale;
		}

		return index;
	}

	protected FieldDescriptor getColumnValue(com.valsalia.sql.ResultSetBase result, int origin, String context) throws SQLException {
		// The caller's column number is looked up in rowIndexMap, and that rank is passed on as
		// the destination column.
		return this.openColumn(result, origin, result, rowIndexMap.get(origin), context);
	}

	protected int columnIndexOf(String name) {
		// Names are matched within this table's current name, which resolveColumns may have
		// replaced.
		return this.tableDef.findColumnIndex(name, this.name);
	}

	protected com.valsalia.sql.common.Index getColumn(int index) {
		return this.tableDef.columns[index];
	}

	protected FieldDescriptor openColumn(com.valsalia.sql.Lob lob, int column, com.valsalia.sql.common.Column src, int desti, String context)
			throws SQLException {
		// Fails on a closed table before any buffer is built.
		ensureOpen();

		ColumnBuffer buff = new ColumnBuffer(lob, column, src, tableDef.columns[desti], context);
		// The buffer takes the table's format flags, which size its values.
		buff.sizeFlags = tableDef.format;

		return buff;
	}

	protected int getDefaultRowSize() {
		// Rows per block default to 8. With fixed-length data, it is half the records per page,
		// counting 8 extra bytes per record. For example, pageSize 4096 and fixedDataLength 120
		// give 4096 / 128 / 2 = 16.
		int n = 8;

		if (this.tableDef.fixedDataLength > 0) {
			n = this.tableDef.pageSize / (this.tableDef.fixedDataLength + 8) / 2;
		}

		// A record larger than a quarter page makes the division 0, which falls back to 8.
		if (n <= 0) {
			n = 8;
		}

		return n;
	}

	public int getColumnCount() {
		return tableDef.columnCount;
	}

	/**
	 * Closing the pooled table clears it, which gives its database back.
	 */
	public void close() throws SQLException {
		clearCache();
	}

	public void clearCache() throws SQLException {
		try {
			// The base cache is cleared first. Then the database is released and the fields are
			// nulled under the lock, so concurrent getStore calls see a closed table.
			super.clearCache();
			synchronized (this) {
				try {
					if (this.dataStore != null) {
						this.dataStore.release(6, 0);
					}
				} finally {
					// The finally nulls dataStore and indexes even if release throws, so a second
					// clearCache skips the release.
					this.dataStore = null;
					indexes = null;
				}
			}

			super.closeResources();
		} finally {
			// tableDef is dropped last, after the base resources are closed, and even if an
			// earlier step threw.
			this.tableDef = null;
		}
	}

	protected com.valsalia.concurrent.ArrayCloser createLock(Object owner, byte[] key, boolean shared, int mode)
			throws SQLException {
		// With a page cache the whole page is locked. Otherwise one row is locked in the store by
		// its rowKey. shared is EntryReader.lock's; the row locks of Table.acquireLock pass false.
		return (this.dataStore.lockStore != null) ? this.dataStore.lockPage(this, rowNumber(key), shared)
				: this.getStore().lock(owner, this.rowKey(key), this.rowFlag(), shared, mode);
	}

	private long rowKey(byte[] key) throws SQLException {
		// Puts the page number above bit 16 and the row offset in the low 16 bits, on top of a
		// base of 2^56. Page 3, offset 5 give 72057594037927936 + 196608 + 5. The two parts stay
		// apart only while the offset is below 65536.
		return 72057594037927936L + ((long) this.rowNumber(key) << 16) + (long) this.rowPage(key);
	}

	private long rowFlag() throws SQLException {
		return 1L;
	}

	protected com.valsalia.concurrent.EntryReader getStore()throws SQLException {
		// Every store access goes through here, so any row operation after close or clearCache
		// fails with this message rather than reaching a null database.
		if ((this.isClosed()) || (this.dataStore == null)) {
			throw SQLState.SQLException(new StringBuffer().append("Failed to access table ").append(getTableName()).append(" for it has been closed.").toString(), 393216);
		} else {
			return this.dataStore.getStore();
		}
	}

	protected PageFile getHeader() throws SQLException {
		if ((this.isClosed()) || (this.dataStore == null)) {
			throw SQLState.SQLException(new StringBuffer().append("Failed to access table ").append(this.getTableName()).append(" for it has been closed.").toString(), 393216);
		} else {
			return this.dataStore.systemCatalog;
		}
	}

	public com.valsalia.concurrent.BlockLock getDatabase() {
		return this.dataStore.catalog;
	}

	protected TypedValueArray prepareQuery(int indexId, ComparisonExpr expr, String context)throws SQLException {
		// relations[indexId] requires a checker; the filter is built from the comparison's
		// operator and right operand.
		return IndexPage.createQueryFilter(expr.operator, this.tableDef.checker.relations[indexId], expr.right, context);
	}

	protected boolean checkFilter(int indexId, TypedValueArray columns, String context)
			throws SQLException {
		// Checks the row's values against the same relation that prepareQuery built its filter
		// from.
		return FieldChecker.check(columns, tableDef, tableDef.checker.relations[indexId], context);
	}

	protected CacheEntry executeQuery(int indexId, ComparisonExpr expr,
			TypedValueArray columns, String context, int resultType, String tableName)
			throws SQLException {
		// The cursor reads through the current store, so it fails once the table is closed.
		return tableDef.createCursor(indexId, expr, columns, context, this.getStore(), resultType);
	}

	public int getCapacity(boolean update, int lockMode) throws SQLException {
		// The count comes from tableDef over the store; lockMode is not used here.
		return tableDef.getRowCount(this.getStore(), update);
	}

	protected Object evaluate(Object row, com.valsalia.sql.common.Index castTo, int resultType, String context)
			throws SQLException {
		// A null row means no current record and gives null for every column.
		if (row == null) {
			return null;
		}

		Column column = ((ColumnBuffer)castTo).columnDef;

		// Computed columns are evaluated from their expression, with the resolver set to the
		// header key and this row. The lock keeps another thread from swapping the row between set
		// and resolve.
		if (column.pendingValue != null) {
			Object result;

			synchronized (this.valueResolver) {
				this.valueResolver.set(getHeaderKey(), row);
				result = ExpressionUtil.resolve(column.pendingValue, resultType, context);
			}

			return result;
		} else {
			Object result;

			// A QueryResult row is parsed once into its cursor state: state.closed marks it
			// unparsed, and clearing the flag lets later columns of the same row reuse the parsed
			// positions.
			if (row instanceof QueryResult) {
				QueryResult holder = (QueryResult)row;
				final RecordCursorState state = (RecordCursorState)holder.states[holder.position];

				if (state.closed) {
					PageLoader.parseRow(state, this.tableDef, holder.rows[holder.position], 0,
							holder.rows[holder.position].length);
					state.closed = false;
				}

				// column.length selects the column's slot in the parsed state's marked, positions
				// and lengths arrays.
				result = PageLoader.decodeValue(column, state.marked[column.length], state.buffer,
						state.positions[column.length], state.lengths[column.length], tableDef, tableDef,
						this.getStore());
			} else {
				// A bare byte array is decoded directly for the one column, with no state kept.
				byte[] record = (byte[])row;
				result = PageLoader.readValue(column.length, record, 0, record.length, tableDef, this.getStore());
			}

			// Columns with tableInfo store a number in the row. That number, converted to int, is
			// used to read the real value through readMemoValues. Computed columns and null values
			// skip this.
			if ((column.tableInfo != null) && (column.computed == false)&&(result!=null)) {
				result = AccessDatabase.readMemoValues(this.getTableName(), column, com.valsalia.global.ValueConverter.toInt(result, context),
						this.dataStore);
			}

			// For resultType 32 and column types 1 or 12, trailing padding (bytes of value 32 or
			// space chars) is stripped. The level-zero format holds bytes; otherwise the value is
			// a String or a char array.
			if (resultType == 32) {
				switch (column.getType()) {
				case 1:
				case 12:

					if (AccessPage.isLevelZero(this.tableDef.format)) {
						result = com.valsalia.global.ArrayUtil.trimTrailingBytes((byte[])result, (byte)32);

						// Only when the trim helper hands back the shared empty constant does the
						// value become null. The identity test relies on that shared instance.
						if (result == com.valsalia.global.CipherDefaults.EMPTY_BYTES) {
							result = null;
						}
					} else if (result instanceof String) {
						result = com.valsalia.codec.StringUtil.stripTrailing((String)result, ' ');
					} else {
						result = com.valsalia.global.ArrayUtil.trimTrailingChars((char[])result, ' ');

						if (result == com.valsalia.global.CipherDefaults.EMPTY_CHARS) {
							result = null;
						}
					}

					break;
				default:
					break;
				}
			}

			return result;
		}
	}

	protected boolean isKeyValid(byte[] row) {
		// Treats the header marker, or any key on page 0, as the position before the first row.
		return (row == Table.EMPTY_REF) || (this.rowNumber(row) == 0);
	}

	protected boolean isRowValid(byte[] row) {
		// Treats the trailer marker, or any key on page 0x7fffff, as the position after the last
		// row.
		return (row == Table.END_REF) || (this.rowNumber(row) == 0x7fffff);
	}

	protected byte[] getHeaderKey() {
		return Table.EMPTY_REF;
	}

	protected byte[] getTrailerKey() {
		return Table.END_REF;
	}

	protected byte[] readRecord(byte[] key, int row) throws SQLException {
		return tableDef.findRowRef(key, row, this.getStore());
	}

	private int rowNumber(byte[] key) {
		return Table.toPageNumber(key);
	}

	private int rowPage(byte[] key) {
		return Table.getRowOffset(key);
	}

	protected int getRowSize(byte[] key) throws SQLException {
		return tableDef.getRowIndex(key, this.getStore());
	}

	public QueryResult getWorkArea(int blockSize) {
		// Cursor states are added once per work area, one per slot, and each is tied to this
		// tableDef so evaluate and buildRow can parse rows into them.
		QueryResult result = super.getWorkArea(blockSize);

		if (result.states == null) {
			RecordCursorState[] states = new RecordCursorState[result.size];

			for (int i = 0; i < states.length; i++) {
				states[i] = new RecordCursorState(tableDef);
			}

			result.states = states;
		}

		return result;
	}

	protected int fetchRow(Transaction tran, byte[] start, int direction, byte[][] rows, QueryResult result, int queryType)
			throws SQLException {
		ensureOpen();

		// For isolation levels 2, 4 and 8, the reader first waits up to 100 for the row lock
		// unless the result already holds it. Other levels read without waiting.
		if (tran != null) {
			switch (tran.isolationLevel) {
			case 2:
			case 4:
			case 8:
				if (!result.locked) {
					this.waitForLock(tran, start, 100);
				}

				break;
			default:
				break;
			}
		}

		// Page locks are taken before the synchronized read and are always returned in the
		// finally, even when readRows throws.
		com.valsalia.concurrent.ArrayCloser[] exclusives = dataStore.lockTable(this);

		try {
			synchronized (this) {
				// The database is refreshed first if it changed, so the read sees the latest
				// pages.
				this.dataStore.refreshIfChanged();
				return tableDef.readRows(start, rows, direction, result, this.getStore());
			}
		} catch (SQLException e) {
			// The message carries the start key in hex, and the original exception is chained as
			// the next one.
			SQLException wrapped = SQLState.SQLException(
					new StringBuffer().append("Failed to go Rowid ").append(
							com.valsalia.global.ArrayUtil.toHex(start)).append(
							" of table ").append(this.getTableName()).append(":").append(e.getMessage()).toString(),
					393216);
			wrapped.setNextException(e);

			throw wrapped;
		} finally {
			this.dataStore.releasePages(exclusives);
		}
	}

	protected synchronized boolean deleteRecord(BaseTable table, byte[] key, boolean delete, com.valsalia.concurrent.CacheSettings settings,
			String context) throws SQLException {
		// A false delete flag does nothing and reports false. buildRow calls it this way.
		if (!delete) {
			return false;
		}

		ensureOpen();

		final Transaction tran = table.getSession();
		boolean cacheable;

		// cacheable decides whether the disk is touched now. For connection kinds 2, 4 and 8 with
		// tran.state 0, the change is only recorded in the CachedTable and applied at commit.
		// Other kinds, and those kinds when tran.state is not 0 (the case falls through), write at
		// once after onEvent.
		switch (table.getConnectionId()) {
		case 2:
		case 4:
		case 8:
			if (tran.state == 0) {
				cacheable = false;

				break;
			}
		default:
			cacheable = true;
			onEvent(table);

			break;
		}

		com.valsalia.concurrent.ArrayCloser[] exclusives = null;
		com.valsalia.concurrent.ArrayCloser lock = null;

		try {
			exclusives = dataStore.lockTable(this);

			if (cacheable) {
				// Rows written at once must have a page number of at least 1; the row lock is only
				// needed for them.
				if (rowNumber(key) < 1) {
					throw SQLState.SQLException(
							new StringBuffer().append("Failed to delete because of an invalid record number: ").append(
									key).append("!").toString(),
							393216);
				}

				lock = this.acquireLock(tran, key, false, settings.timeout);
			}

			// When cacheable is false, the CachedTable's own view of the row (fetchValue) overlays
			// the disk copy, so a row already changed in this transaction is seen as changed.
			final byte[] oldRow = this.readRecordData(table, key, cacheable);

			if (oldRow == null) {
				return false;
			}

			// Cascading deletes run first, then the restricting references. With any row still
			// referring to the old values, the delete fails with a referential integrity error.
			if (tableDef.lookupKeys != null) {
				this.checkReferencedRows(table, oldRow, true);
			}

			if ((tableDef.values != null) && (!this.checkReferencedRows(table, oldRow, false))) {
				throw SQLState.SQLException(
						new StringBuffer().append("Failed to delete record from table  ").append(getTableName()).append(
								" because primary key referential integrity.").toString(),
						143360);
			}

			if (tableDef.checker != null) {
				// The checker gets a null new row, which marks a delete.
				tableDef.checker.apply(table, key, oldRow, null, this, context);
			}

			byte[] newValue;

			if (cacheable) {
				// A null from readRowValue ends the delete with false; the page and row locks are
				// still released in the finally.
				newValue = tableDef.readRowValue(key, this.getStore(), context);

				if (newValue == null) {
					return false;
				}

				if (this.resultSet != null) {
					this.resultSet.updateBytes(this.decodeRowId(key), newValue, 0, newValue.length, settings.poolSize, context);
				}
			}

			// With tran.state 0, kind 1 only logs the RowOperation, kinds 2, 4 and 8 also record
			// it in the CachedTable, and any other kind returns without logging.
			if (tran.state == 0) {
				switch (table.getConnectionId()) {
				case 1:
					break;
				case 2:
				case 4:
				case 8:
					((CachedTable)table).applyRecord(77,
							new ByteKey(key, oldRow, null));

					break;
				default:
					return true;
				}

				tran.addResource(new RowOperation(table, 77, key, oldRow,
						null, settings.poolSize, settings.timeout, context));
			}

			return true;
		} catch (SQLException e) {
			// The message says "delete" here, since false returned earlier.
			SQLException wrapped = SQLState.SQLException(
					new StringBuffer().append("Failed to ").append(delete ? "delete" : "recall").append(" Record ").append(
							key).append(" of table ").append(this.getTableName()).append(":").append(e.getMessage()).toString(),
					393216);
			wrapped.setNextException(e);

			throw wrapped;
		} finally {
			// The finally runs on every path, including the early returns, so locks are freed and
			// the commit tag written even when nothing was deleted.
			this.releaseLock(key, lock);
			dataStore.releasePages(exclusives);
			dataStore.writeCommitTag();
		}
	}

	protected synchronized byte[] buildKeys(BaseTable table, int[] columnIndex, Object[] columnValues, Object[] aiValues, com.valsalia.concurrent.CacheSettings settings,
			String context) throws SQLException {
		ensureOpen();

		Transaction tran = table.getSession();
		byte[] key;

		// Deferred kinds (2, 4, 8 with tran.state 0) take a key from the CachedTable now. Other
		// kinds leave key null so the row is written below and the key comes back from updateRow.
		switch (table.getConnectionId()) {
		case 2:
		case 4:
		case 8:
			if (tran.state == 0) {
				key = ((CachedTable)table).nextEndMarker();

				break;
			}
		default:
			onEvent(table);
			key = null;

			break;
		}

		com.valsalia.concurrent.ArrayCloser[] locks = dataStore.lockTable(this);

		try {
			// First encoding of the new row, which also assigns the auto number if the table has
			// one.
			byte[] newValue = tableDef.encodeRowWithAutoNumber(columnIndex, columnValues, null, this,
					settings.poolSize, context);

			// Each column listed in tableDef.indexes is computed from the encoded row. If the
			// caller did not supply it, columnIndex and columnValues grow by one slot to hold it,
			// and the row is re-encoded after each column so the next expression sees the previous
			// result.
			if (tableDef.indexes != null) {
				for (int i = 0; i < tableDef.indexes.length; i++) {
					Column column = tableDef.columns[tableDef.indexes[i]];
					int position = com.valsalia.global.ArrayUtil.indexOfInt(columnIndex, tableDef.indexes[i]);

					if (position < 0) {
						columnIndex = com.valsalia.global.ArrayUtil.copyIntsRange(columnIndex, 0, columnIndex.length, columnIndex.length + 1);
						columnIndex[columnIndex.length - 1] = tableDef.indexes[i];

						columnValues = com.valsalia.global.ArrayUtil.copyObjectsRange(columnValues, 0, columnValues.length, columnValues.length + 1);
						position = columnValues.length - 1;
					}

					synchronized (valueResolver) {
						this.valueResolver.set(getHeaderKey(), newValue);
						 
						columnValues[position] = ExpressionUtil.resolve(column.pendingValue, settings.poolSize, context);
						newValue = tableDef.encodeRowWithAutoNumber(columnIndex, columnValues, null, this,
								settings.poolSize, context);
					}
				}
			}

			// aiValues[0] comes in as the int[] of requested generated columns. An empty array, or
			// one containing the auto-number column, is replaced by a one-row result set holding
			// tableDef.autoNumber.
			if ((tableDef.autoNumberColumn >= 0) && (aiValues != null)) {
				int[] indexes = (int[])aiValues[0];

				if ((indexes.length == 0) || (com.valsalia.global.ArrayUtil.indexOfInt(indexes, tableDef.autoNumberColumn) >= 0)) {
					com.valsalia.sql.common.ColumnInfo[] metas = new com.valsalia.sql.common.ColumnInfo[] {
							new com.valsalia.sql.common.ColumnInfo(null, 0, 
									tableDef.columns[tableDef.autoNumberColumn].decodeColumnName(context), 4, 0,
									11, 0, 0, null)
					};
 
					ObjectList rows = new ObjectList(1);
					rows.add(new Object[] { com.valsalia.global.ValueConverter.longObject(tableDef.autoNumber) });
					aiValues[0] = new com.valsalia.sql.common.ListResultSet(metas, rows, null);
				}
			}

			// The key is still null here for immediate writes.
			if (tableDef.checker != null) {
				tableDef.checker.apply(table, key, null, newValue, this, context);
			}

			// Parent rows are checked unless settings.tempOnly is set. checkForeignKeyRows sets
			// tempOnly while it runs its own statements, which keeps them from checking again.
			if ((tableDef.sourceValues != null) && !settings.tempOnly) {
				if (!this.checkForeignKeyValues(table, columnIndex, columnValues)) {
					throw SQLState.SQLException(
							new StringBuffer().append("Failed to insert a new record into table  ").append(
									this.getTableName()).append(" because foreign key referential integrity.").toString(),
							143360);
				}
			}

			// Only immediate writes reach the store here. The returned key is passed to
			// notifyDelete.
			if (key == null) {
				key = tableDef.updateRow(newValue, this, this.getStore(), context);
				this.notifyDelete(key);
			}

			if (this.resultSet != null) {
				this.resultSet.setBytes(this.decodeRowId(key), newValue, 0, newValue.length, settings.poolSize, context);
			}

			// Logging follows the same rule as deleteRecord: kind 1 logs only, kinds 2, 4 and 8
			// also record into the CachedTable, and others return without logging.
			if (tran.state == 0) {
				switch (table.getConnectionId()) {
				case 1:
					break;
				case 2:
				case 4:
				case 8:
					((CachedTable)table).applyRecord(73,
							new ByteKey(key, null, newValue));

					break;
				default:
					return key;
				}

				tran.addResource(new RowOperation(table, 73, key, null, newValue,
						settings.poolSize, settings.timeout, context));
			}

			return key;
		} catch (SQLException e) {
			// Every SQLException, including the integrity error above, is wrapped with the table
			// name and chained.
			SQLException wrapped = SQLState.SQLException(
					new StringBuffer().append("Failed to insert a new record into table  ").append(this.getTableName()).append(
							":").append(e.getMessage()).toString(), 393216);
			wrapped.setNextException(e);

			throw wrapped;
		} finally {
			dataStore.releasePages(locks);
			dataStore.writeCommitTag();
		}
	}

	public boolean insertRow(RowOperation operation) throws SQLException {
		final Transaction tran = operation.source.getSession();

		// Only connection kinds 2, 4 and 8 do anything. Other kinds return true.
		switch (operation.source.getConnectionId()) {
		case 2:
		case 4:
		case 8:
			ensureOpen();

			byte[] oldKey = operation.key;

			// Inserts need no lock here. For other actions, the row lock is taken, and when one is
			// granted the operation is registered as a transaction callback.
			if (operation.action == 73) {
				return true;
			}

			if (this.acquireLock(operation.source.getSession(), operation.key, false, operation.timeoutMillis) != null) {
				tran.addCallback(operation);
			}

			return true;
		default:
			return true;
		}
	}

	public synchronized void updateRow(RowOperation operation) throws SQLException {
		final Transaction tran = operation.source.getSession();

		switch (operation.source.getConnectionId()) {
		case 2:
		case 4:
		case 8:
			ensureOpen();
			// Applies a logged change at commit for the deferred kinds.
			onEvent(operation.source);

			byte[] oldKey = operation.key;
			// Insert keys with a negative page number are not locked.
			com.valsalia.concurrent.ArrayCloser lock = ((operation.action == 73) && (rowNumber(oldKey) < 0))
					? null
					: this.acquireLock(operation.source.getSession(), operation.key, false,
							operation.timeoutMillis);

			try {
				// Apart from inserts, the disk row must still equal the operation's oldRow.
				// Otherwise another writer changed it and the commit fails.
				if (operation.action != 73) {
					final byte[] row = this.readRecordData(operation.source, operation.key, true);

					if (!com.valsalia.global.ArrayUtil.bytesEqual(row, operation.oldRow)) {
						throw SQLState.SQLException(
								new StringBuffer().append("Failed to commit Record ").append(
										com.valsalia.global.ArrayUtil.toHex(operation.key)).append(
										" of table ").append(this.getTableName()).append(
										" for that row has been modified by other transaction or process.").toString(),
								262144);
					}
				}

				// Index checks run for inserts and updates but not for action 77.
				if (tableDef.checker != null) {
					try {
						if (operation.action != 77) {
							tableDef.checker.apply(operation.source, oldKey, operation.oldRow,
									operation.newRow, this, operation.context);
						}
					} catch (SQLException e) {
						SQLException wrapped = SQLState.SQLException(
								new StringBuffer().append("Failed to commit Record ").append(
										com.valsalia.global.ArrayUtil.toHex(operation.key)).append(
										" of table ").append(this.getTableName()).append(
										" because of index issues:").append(e.getMessage()).toString(),
								262144);
						wrapped.setNextException(e);

						throw wrapped;
					}
				}

				// Actions 73 and -77 write newRow as a new record and replace operation.key with
				// the key it gets. Action 76 rewrites in place, and action 77 calls readRowValue
				// on the key.
				switch (operation.action) {
				case -77:
				case 73:
					operation.key = tableDef.updateRow(operation.newRow, this, this.getStore(),
							operation.context);
					this.notifyDelete(operation.key);

					break;
				case 76:
					tableDef.updateRowInPlace(operation.key, operation.oldRow, operation.newRow, this,
							this.getStore(), operation.context);

					break;
				case 77:
					tableDef.readRowValue(operation.key, this.getStore(), operation.context);

					break;
				default:
					break;
				}

				// The result set is told of the same change under the new key.
				if (this.resultSet != null) {
					switch (operation.action) {
					case -77:
					case 73:
						this.resultSet.setBytes(this.decodeRowId(operation.key),
								operation.newRow, 0, operation.newRow.length, operation.poolSize,
								operation.context);

						break;
					case 76:
						this.resultSet.runByteBatch(this.decodeRowId(operation.key),
								operation.oldRow, 0, operation.oldRow.length, operation.newRow, 0,
								operation.newRow.length, operation.poolSize, operation.context);

						break;
					case 77:
						this.resultSet.updateBytes(this.decodeRowId(operation.key),
								operation.oldRow, 0, operation.oldRow.length, operation.poolSize,
								operation.context);

						break;
					default:
						break;
					}
				}
			} catch (SQLException e) {
				// A failed insert gets its old key back so the finally and any later undo use the
				// key that was logged.
				if (operation.action == 73) {
					operation.key = oldKey;
				}

				SQLException wrapped = SQLState.SQLException(
						new StringBuffer().append("Failed to commit Record ").append(
								com.valsalia.global.ArrayUtil.toHex(operation.key)).append(" of table ").append(
								this.getTableName()).append(":").append(e.getMessage()).toString(),
						262144);
				wrapped.setNextException(e);

				throw wrapped;
			} finally {
				// A committed insert with a non-negative key hands the old key and operation to
				// the session's LinkedRowTable instead of releasing the lock. Every other case
				// releases the lock taken under the old key.
				if ((operation.action == 73) && (rowNumber(operation.key) >= 0)) {
					((LinkedRowTable)tran).updateLinkedRows(oldKey, operation);
				} else {
					this.releaseLock(oldKey, lock);
				}
			}

			return;
		default:
			return;
		}
	}

	public synchronized void removeRow(RowOperation operation, boolean undoOnDisk) throws SQLException {
		operation.source.getSession();

		switch (operation.source.getConnectionId()) {
		case 2:
		case 4:
		case 8:
			// For cached kinds, rollback only undoes the cached change unless undoOnDisk is set. The
			// disk is not touched.
			if (undoOnDisk) {
				break;
			}

			((CachedTable)operation.source).applyUpdate(operation);

			return;
		default:
			break;
		}

		ensureOpen();
		onEvent(operation.source);

		com.valsalia.concurrent.ArrayCloser[] locks = null;
		com.valsalia.concurrent.ArrayCloser lock = null;

		try {
			locks = dataStore.lockTable(this);
			lock = this.acquireLock(operation.source.getSession(), operation.key, false,
					operation.timeoutMillis);

			// The disk row must equal newRow, the state the operation left behind, before it can
			// be undone.
			byte[] row = PageLoader.readRecord(rowNumber(operation.key), rowPage(operation.key),
					tableDef.pageFile, this.getStore());

			if (!com.valsalia.global.ArrayUtil.bytesEqual(row, operation.newRow)) {
				throw SQLState.SQLException(
						new StringBuffer().append("Failed to rollback Record ").append(
								com.valsalia.global.ArrayUtil.toHex(operation.key)).append(" of table ").append(
								this.getTableName()).append(" for that row has been modified by other transaction or process.").toString(),
						262144);
			}

			if (tableDef.checker != null) {
				try {
					// The checker runs with newRow and oldRow swapped, since the undo moves from
					// new to old. Inserts (73, -77) are skipped.
					if ((operation.action != 73) &&
							(operation.action != -77)) {
						tableDef.checker.apply(operation.source, operation.key,
								operation.newRow, operation.oldRow, this, operation.context);
					}
				} catch (SQLException e) {
					SQLException wrapped = SQLState.SQLException(
							new StringBuffer().append("Failed to rollback Record ").append(
									com.valsalia.global.ArrayUtil.toHex(operation.key)).append(" of table ").append(
									this.getTableName()).append(" because of index issues:").append(e.getMessage()).toString(),
							262144);
					wrapped.setNextException(e);

					throw wrapped;
				}
			}

			// Each action is undone by its inverse. Inserts call readRowValue on their key,
			// updates rewrite newRow back to oldRow in place, and action 77 writes oldRow again,
			// which replaces operation.key with the new record's key.
			switch (operation.action) {
			case -77:
			case 73:
				tableDef.readRowValue(operation.key, this.getStore(), operation.context);

				break;
			case 76:
				tableDef.updateRowInPlace(operation.key, operation.newRow, operation.oldRow, this,
						this.getStore(), operation.context);

				break;
			case 77:
				operation.key = tableDef.updateRow(operation.oldRow, this, this.getStore(),
						operation.context);
 
				break;
			default:
				break;
			}

			// The result-set mirror is inverted the same way: inserts use updateBytes, updates run
			// the batch from new to old, and action 77 uses setBytes.
			if (this.resultSet != null) {
				switch (operation.action) {
				case -77:
				case 73:
					this.resultSet.updateBytes(this.decodeRowId(operation.key),
							operation.newRow, 0, operation.newRow.length, operation.poolSize,
							operation.context);
					break;
				case 76:
					this.resultSet.runByteBatch(this.decodeRowId(operation.key),
							operation.newRow, 0, operation.newRow.length, operation.oldRow, 0,
							operation.oldRow.length, operation.poolSize, operation.context);

					break;
				case 77:
					this.resultSet.setBytes(this.decodeRowId(operation.key),
							operation.oldRow, 0, operation.oldRow.length, operation.poolSize,
							operation.context);

					break;
				default:
					break;
				}
			}
		} catch (SQLException e) {
			SQLException wrapped = SQLState.SQLException(
					new StringBuffer().append("Failed to rollback Record ").append(
							com.valsalia.global.ArrayUtil.toHex(operation.key)).append(" of table ").append(
							this.getTableName()).append(":").append(e.getMessage()).toString(),
					262144);
			wrapped.setNextException(e);

			throw wrapped;
		} finally {
			// The lock is released under operation.key, which action 77 has just replaced.
			this.releaseLock(operation.key, lock);
			dataStore.releasePages(locks);
			dataStore.writeCommitTag();
		}
	}

	protected synchronized byte[] buildRow(BaseTable table, byte[] key, QueryResult result, int[] columnIndex, Object[] columnValues,
			Object[] columnBlock, int[] blockIndex, boolean delete, com.valsalia.concurrent.CacheSettings settings, String context)
			throws SQLException {
		// With delete set, the call passes false to deleteRecord, which returns false without
		// work, so this path returns null.
		if (delete) {
			boolean b = this.deleteRecord(table, key, false, settings, context);

			if ((!b) || (columnValues.length == 0)) {
				return null;
			}
		}

		ensureOpen();

		final Transaction tran = table.getSession();
		boolean cacheable;

		// cacheable follows the same rule as deleteRecord: deferred kinds with tran.state 0 skip
		// the disk and the row lock.
		switch (table.getConnectionId()) {
		case 2:
		case 4:
		case 8:
			if (tran.state == 0) {
				cacheable = false;

				break;
			}
		default:
			cacheable = true;
			onEvent(table);

			break;
		}

		com.valsalia.concurrent.ArrayCloser[] exclusives = null;
		com.valsalia.concurrent.ArrayCloser lock = null;

		try {
			exclusives = dataStore.lockTable(this);

			if (cacheable) {
				if (this.rowNumber(key) < 1) {
					throw SQLState.SQLException(
							new StringBuffer().append(
									"Failed to update because of an invalid record number: ").append(
									key).append("!").toString(), 393216);
				}

				lock = this.acquireLock(tran, key, false, settings.timeout);
			}

			final byte[] oldRow = this.readRecordData(table, key, cacheable);

			if (oldRow == null) {
				return null;
			}

			// A copy of the old row is kept in the result at its current position, so later
			// changes to oldRow do not alter it.
			result.setRecordAt(result.position, com.valsalia.global.ArrayUtil.copyOf(oldRow));

			// Columns listed in blockIndex hold expressions in columnBlock that are resolved now
			// into columnValues.
			if (blockIndex != null) {
				for (int i = 0; i < blockIndex.length; i++) {
					columnValues[blockIndex[i]] = ExpressionUtil.resolve(columnBlock[blockIndex[i]],
							settings.poolSize, context);
				}
			}
 
			RecordCursorState state = (RecordCursorState)result.states[result.position];
 
			// The old row is parsed into the slot's cursor state, so encodeRowWithAutoNumber can
			// take the columns the caller left unchanged from it.
			PageLoader.parseRow(state, tableDef, oldRow, 0, oldRow.length);
			byte[] newRow = tableDef.encodeRowWithAutoNumber(columnIndex, columnValues, state, this,
					settings.poolSize, context);

			// Computed index columns are filled in the same way as in buildKeys, with arrays grown
			// when a column is missing. Each step reads the row encoded so far.
			if (tableDef.indexes != null) {
				for (int i = 0; i < tableDef.indexes.length; i++) {
					Column column = tableDef.columns[tableDef.indexes[i]];
					int colIndex = com.valsalia.global.ArrayUtil.indexOfInt(columnIndex, tableDef.indexes[i]);

					if (colIndex < 0) {
						columnIndex = com.valsalia.global.ArrayUtil.copyIntsRange(columnIndex, 0, columnIndex.length, columnIndex.length + 1);
						columnIndex[columnIndex.length - 1] = tableDef.indexes[i];
						columnValues = com.valsalia.global.ArrayUtil.copyObjectsRange(columnValues, 0, columnValues.length, columnValues.length + 1);
						colIndex = columnValues.length - 1;
					}

					synchronized (this.valueResolver) {
						this.valueResolver.set(getHeaderKey(), newRow);
						 
						columnValues[colIndex] = ExpressionUtil.resolve(column.pendingValue,
								settings.poolSize, context);
						newRow = tableDef.encodeRowWithAutoNumber(columnIndex, columnValues, state,
								this, settings.poolSize, context);
					}
				}
			}

			// An update that changes no bytes returns the key without checks, writes or logging.
			if (com.valsalia.global.ArrayUtil.bytesEqual(oldRow, newRow)) {
				return key;
			}

			if (tableDef.checker != null) {
				tableDef.checker.apply(table, key, oldRow, newRow, this, context);
			}

			// Referencing rows are checked in this order: parent rows for the new values, then
			// cascading updates of referencing rows, then restricting references on the old
			// values.
			if ((tableDef.sourceValues != null) && !settings.tempOnly) {
				if (!this.checkForeignKeyValues(table, columnIndex, columnValues)) {
					throw SQLState.SQLException(
							new StringBuffer().append("Failed to update table  ").append(
									this.getTableName()).append(" because foreign key referential integrity.").toString(),
							143360);
				}
			}

			if (tableDef.oldValues != null) {
				this.checkForeignKeyRows(table, oldRow, columnIndex, columnValues, settings, true);
			}

			if (tableDef.values != null) {
				if (!this.checkForeignKeyRows(table, oldRow, columnIndex, columnValues, settings, false)) {
					throw SQLState.SQLException(
							new StringBuffer().append("Failed to update record from table  ").append(
									this.getTableName()).append(" because primary key referential integrity.").toString(),
							143360);
				}
			}

			if (cacheable) {
				// A false from the in-place write returns null; the finally still releases the
				// locks.
				if (!tableDef.updateRowInPlace(key, oldRow, newRow, this, this.getStore(), context)) {
					return null;
				}
			}

			// Logging follows the same rule as in buildKeys, with action 76.
			if (tran.state == 0) {
				switch (table.getConnectionId()) {
				case 1:
					break;
				case 2:
				case 4:
				case 8:
					((CachedTable)table).applyRecord(76,
							new ByteKey(key, oldRow, newRow));

					break;
				default:
					return key;
				}

				tran.addResource(new RowOperation(table, 76, key, oldRow,
						newRow, settings.poolSize, settings.timeout, context));
			}

			return key;
		} finally {
			this.releaseLock(key, lock);
			dataStore.releasePages(exclusives);
			dataStore.writeCommitTag();
		}
	}

	protected boolean isLocked(byte[] key) throws SQLException {
		ensureOpen();

		// No lock of its own is added; only the base class decides.
		if (super.isLocked(key)) {
			return true;
		}

		return false;
	}

	protected int executeStatement(int operation, String name, Object[] counts) throws SQLException {
		ensureOpen();

		// Reports a key length for the named index. The result is 0 when no index cache exists.
		if (indexes == null) {
			return 0;
		}

		int statusId = indexes.get(name);

		// A name missing from the cache answers 1 if any checker relation contains that column,
		// since findIndexSlot is non-negative for any position. Otherwise, with counts given, the
		// base execute decides.
		if (statusId < 0) {
			if (tableDef.checker != null) {
				int indexId = this.findIndexSlot(name);

				if (indexId >= 0) {
					return 1;
				}
			}

			if (counts != null) {
				return this.execute(operation, name, counts);
			}
		}
 
		if (statusId < 0) {
			return 0;
		}

		// Cached ids below the relation count are relation numbers; higher ids refer to Binding
		// entries in rowCache.
		if ((tableDef.checker != null) && (statusId < tableDef.checker.relations.length)) {
			return tableDef.checker.relations[statusId].keyLength;
		}
 
		return ((com.valsalia.sql.Binding)rowCache[statusId]).getKeyLength();
	}

	/**
	 * Finds the index whose key contains the column at the lowest position, preferring
	 * longer keys on ties; returns indexNumber * 1000 + position, or a negative value.
	 */
	private int findIndexSlot(String columnName) {
		// minDepth starts negative, so the first relation with the column is always taken.
		int statusId = Integer.MIN_VALUE;
		int minDepth = Integer.MIN_VALUE;
		int depth = Integer.MIN_VALUE;

		for (int i = 0; i < tableDef.checker.relations.length; i++) {
			int position = tableDef.checker.relations[i].lookupColumnIndex(columnName);

			if (position >= 0) {
				int length = tableDef.checker.relations[i].columnIndexes.length;

				// A lower position wins, and on a tie the relation with more columns wins.
				// Example: the column at position 2 in relation 0 and at position 0 in
				// three-column relation 1 gives 1000 * 1 + 0 = 1000. With no match,
				// Integer.MIN_VALUE is returned.
				if ((minDepth < 0) || (position < minDepth) ||
						((position == minDepth) && (length > depth))) {
					statusId = i;
					minDepth = position;
					depth = length;
				}
			}
		}

		return (minDepth < 0) ? minDepth : (1000 * statusId + minDepth);
	}

	/**
	 * Moves comparisons that a checker relation can serve out of operations and expressions into
	 * per-index filters. Each relation that gets a comparison yields a ColumnView finished with a
	 * key filter.
	 */
	protected void updateIndexes(int indexConstraint, ObjectList operations, ObjectList expressions, int newIndexEntry) throws SQLException {
		if (tableDef.checker == null) {
			return;
		}

		// Keys are either i * 1000 + position, from findIndexSlot, or -1 - statusId, for names in
		// the index cache. Each key holds the removed operation and its SlotPair.
		com.valsalia.global.IntObjectMap statusHolder = new com.valsalia.global.IntObjectMap(operations.size());

		// operations.size() is reread on each pass, and i-- after each removeAt keeps the loop on
		// the next unvisited item.
		for (int i = 0; i < operations.size(); i++) {
			SlotPair batch = (SlotPair)expressions.get(i);

			if (batch.ranges == null) {
				continue;
			}

			// A negative flag means the comparison's order belongs to no single table; each side
			// is then tried alone.
			int flag = EntryFactory.tableIndexOf(batch.order);

			if (flag < 0) {
				for (int k = 0; k < batch.ranges.length; k++) {
					if ((batch.counts[k] > 0) && !FieldDefinition.isSpecialFlag(batch.counts[k]) &&
							(EntryFactory.tableIndexOf(batch.ranges[k]) == indexConstraint) &&
							(indexes.get(batch.names[k]) < 0)) {
						// column not indexed
						int indexId = this.findIndexSlot(batch.names[k]);

						// Only a column that leads its relation (position 0) is taken. Other
						// positions, including the Integer.MIN_VALUE of a column in no relation,
						// whose remainder by 1000 is -648, zero the side's count instead.
						if (indexId % 1000 != 0) {
							batch.counts[k] = 0;
						} else if (statusHolder.containsKey(indexId)) {
							batch.counts[k] = 0;
						} else {
							// When the usable column is on side 1, the operation is reset and the
							// sides swapped so the indexed side is at 0.
							if (k == 1) {
								((BinaryOperation)operations.get(i)).reset();
								batch.swapEntries();
							}

							statusHolder.put(indexId, new Object[] {
									operations.removeAt(i), expressions.removeAt(i)
							});
							i--;
						}
					}
				}

				continue;
			}

			if (flag == indexConstraint) {
				// Two sides ending in the same last entry get ranges set to null, so that batch is
				// left out.
				if ((batch.ranges.length == 2) &&
						(batch.ranges[0][batch.ranges[0].length - 1] == batch.ranges[1][batch.ranges[1].length -
								1])) {
					batch.ranges = null;
				} else {
					for (int k = 0; k < batch.ranges.length; k++) {
						if ((batch.counts[k] <= 0) || FieldDefinition.isSpecialFlag(batch.counts[k]) ||
								(EntryFactory.tableIndexOf(batch.ranges[k]) != indexConstraint)) {
							continue;
						}

						int position = indexes.get(batch.names[k]);

						// A cached name maps to -1 - position unless its entry is a Binding, which
						// is skipped. An uncached name uses findIndexSlot.
						position = (position >= 0)
								? (rowCache[position] instanceof com.valsalia.sql.Binding) ? Integer.MIN_VALUE : (-1 -
										position)
								: this.findIndexSlot(batch.names[k]);

						if (position == Integer.MIN_VALUE) {
							continue;
						}

						// A second comparison on an already claimed slot zeroes that side's count
						// and stays in operations.
						if (statusHolder.containsKey(position)) {
							batch.counts[k] = 0;

							break;
						}

						if (k == 1) {
							((BinaryOperation)operations.get(i)).reset();
							batch.swapEntries();
						}

						statusHolder.put(position, new Object[] {
								operations.removeAt(i), expressions.removeAt(i)
						});
						i--;

						break;
					}
				}
			}
		}

		if (statusHolder.size() == 0) {
			return;
		}

		ObjectList indexEntries = new ObjectList(statusHolder.size());

		// For each relation, a direct entry (-1 - i) or a leading-column entry (i * 1000) makes a
		// ColumnView.
		for (int i = 0; i < tableDef.checker.relations.length; i++) {
			Object[] objects = (Object[])statusHolder.get(-1 - i);

			// Non-leading entries that cannot join a view are put back into operations and
			// expressions with counts[0] zeroed. This happens when the relation has a direct
			// entry, or has no leading column.
			if ((objects != null) || !statusHolder.containsKey(i * 1000)) {
				for (int j = 0; j < tableDef.checker.relations[i].columnIndexes.length; j++) {
					Object[] entry = (Object[])statusHolder.get((i * 1000) + j);

					if (entry != null) {
						SlotPair batch = (SlotPair)entry[1];
						batch.counts[0] = 0;
						operations.add(entry[0]);
						expressions.add(batch);
					}
				}
			}

			ColumnView values = null;

			if (objects != null) {
				values = new ColumnView(tableDef, i);
				values.setEntry(0, objects[0], (SlotPair)objects[1]);
			} else if (statusHolder.containsKey(i * 1000)) {
				values = new ColumnView(tableDef, i);

				// With a leading column, every claimed position of the relation feeds the view at
				// its position.
				for (int j = 0; j < tableDef.checker.relations[i].columnIndexes.length; j++) {
					Object[] entry = (Object[])statusHolder.get((i * 1000) + j);

					if (entry != null) {
						values.setEntry(j, entry[0], (SlotPair)entry[1]);
					}
				}
			}

			if (values != null) {
				indexEntries.add(values);
			}
		}

		for (int i = 0; i < indexEntries.size(); i++) {
			ColumnView values = (ColumnView)indexEntries.get(i);
			IntList present = new IntList(values.present.length);
			IntList slots = new IntList(values.present.length);

			// The slots of the present entries are collected and sorted. typeCodes and positions
			// are then rebuilt in sorted slot order through each slot's place in the unsorted
			// list.
			for (int k = 0; k < values.present.length; k++) {
				if (values.present[k]) {
					present.add(k);
					slots.add(values.nextSlot(k));
				}
			}

			int[] indices = slots.toArray();
			com.valsalia.global.ArrayUtil.sortInts(indices);
			int[] typeCodes = new int[indices.length];
			Object[] positions = new Object[indices.length];

			for (int k = 0; k < indices.length; k++) {
				int position = slots.indexOf(indices[k]);

				typeCodes[k] = values.positions[present.get(position)];
				positions[k] = values.values[present.get(position)];
			}

			// The key is single-typed only when the slots run 0..n-1 with no gap, the relation has
			// at least n columns, and all type codes are equal and are not 40 or 41.
			boolean singleTypeKey = (values.columnInfo.columnCount >= indices.length) &&
					(indices[indices.length - 1] == (indices.length - 1));

			if (singleTypeKey) {
				for (int k = 1; k < typeCodes.length; k++) {
					if ( (typeCodes[0] != typeCodes[k] ) ||
					( typeCodes[0]== 40 || typeCodes[0] == 41) ) {
						singleTypeKey = false;

						break;
					}
				}
			}

			TypedValueArray filters = null;

			// A single-typed key gets EncodedKeyValues and mode 1; any other key gets
			// SerializableValueArray and mode 2.
			if (singleTypeKey) {
				filters = new com.valsalia.sql.EncodedKeyValues(typeCodes[0], indices, positions);
			} else {
				filters = new com.valsalia.sql.SerializableValueArray(typeCodes, indices, positions);
			}

			values.finish(singleTypeKey ? 1 : 2, filters,
					indexConstraint, operations, expressions, newIndexEntry);
		}
	}

	/**
	 * Changes the access mode for this table.
	 * 
	 * @param  lockMode      the new access mode
	 * @return always true
	 * @exception SQLException if error occurs
	 */
	public boolean setAccessMode(int lockMode) throws SQLException {
		try {
			// An unchanged mode returns true at once, without the open check.
			if (this.lockMode != lockMode) {
				ensureOpen();

				if (AccessModes.isWriteMode(lockMode)) {
					this.dataStore.isLocked(3);
				}

				this.lockMode = lockMode;
			}

			return true;
		} catch (SQLException e) {
			// Any failure, including a closed table, is reported as a failed upgrade from "r" to
			// "rw", with the cause chained.
			SQLException wrapped = SQLState.SQLException(
					new StringBuffer().append("Failed to upgrade the access mode of ").append(this.getTableName()).append(
							" table from \"r\" to \"rw\"").toString(), 393216);
			wrapped.setNextException(e);

			throw wrapped;
		}
	}

	protected final static Object openTable(int sequenceNumber, 
			com.valsalia.concurrent.BlockLock container, String tableName, int lockMode, com.valsalia.concurrent.CacheSettings settings) throws SQLException {
		// The same container, sequence number and name give the same pool key, so callers share
		// one open table.
		String key = cacheKey(container, sequenceNumber, tableName);

		Object table = executor.getOrCreate(key, sequenceNumber, new Object[] {
				container, tableName
		}, lockMode, settings);

		// A null from the pool means the wait ran past settings.timeout.
		if (table == null) {
			throw SQLState.SQLException(
					new StringBuffer().append("Timeout Interrupted Exception: beyond ").append( settings.timeout ).append(
									" msecs to open a table of ").append( container.getName() ).append("." ).toString(),
												721152);
		}

		return table;
	}

	private byte[] readRecordData(BaseTable table, byte[] key, boolean stable) throws SQLException {
		// Keys with page number 0 or less read nothing from disk, so result stays null.
		int pageNumber = rowNumber(key);
		byte[] result = null;

		if (pageNumber > 0) {
			result = PageLoader.readRecord(pageNumber, rowPage(key), tableDef.pageFile, this.getStore());
		}

		// When stable is false, the CachedTable's pending value for the key overrides the disk
		// value, which may be null.
		if (!stable) {
			result = ((CachedTable)table).fetchValue(key, result);
		}

		return result;
	}

	protected void loadKeyRelations(BaseTable table) throws SQLException {
		// Runs once per table definition: the pending flag blocks later calls. Nothing happens
		// without a session connection.
		if (tableDef.pending || (table.getSessionLog() == null)) {
			return;
		}

		tableDef.pending = true;
		tableDef.oldValues = null;
		tableDef.lookupKeys = null;

		// Exported keys are rows in other tables that refer to this one. Self-references and
		// columns not found here are skipped.
		if ((tableDef.checker != null) && (tableDef.checker.foreignKeys != null)) {
			Connection conn= ((Connection)table.getSessionLog());
			ResultSet rs = conn.getMetaData().getExportedKeys(conn.getCatalog(), table.getSchema(), getTableName());
			HashTable m1 = new HashTable(11, 0.75f, true);
			HashTable m2 = new HashTable(11, 0.75f, true);
			HashTable m3 = new HashTable(11, 0.75f, true);
  
			while( rs.next() ){
				int columnIndex = tableDef.findColumnIndex( rs.getString("PKCOLUMN_NAME"), this.name);
				String tableName = rs.getString("FKTABLE_NAME" );

				if( ( columnIndex < 0 ) || getTableName().equalsIgnoreCase( tableName )){
						continue;
				}

				HashTable m;

				// These are JDBC DatabaseMetaData rule codes. An update rule of importedKeyCascade
				// (0) goes to oldValues for cascading updates, importedKeySetDefault (4) is
				// skipped, and any other rule goes to values as a restriction. Entries are grouped
				// by FK_NAME.
				switch (rs.getInt("UPDATE_RULE")) {
				case 0: m = m2; break;
				case 4: continue;
				default: m = m1; break;
				}

				ObjectList keyColumns = (ObjectList)m.get( rs.getString("FK_NAME"));

				if (keyColumns == null) {
					keyColumns = new ObjectList();
					m.put( rs.getString("FK_NAME"), keyColumns);
				}
 
				// Each entry is {this table's column index, referencing table, referencing
				// column}; the check methods build their SQL from it.
				keyColumns.add(new Object[]{new Integer(columnIndex),tableName ,rs.getString("FKCOLUMN_NAME")});
 
				// A cascading delete rule also records the entry in lookupKeys, which
				// checkReferencedRows turns into delete statements.
				if (rs.getInt("DELETE_RULE") == 0) {
					ObjectList deleteColumns = ( ObjectList)m3.get( rs.getString("FK_NAME"));

					if (deleteColumns == null) {
						deleteColumns = new ObjectList();
						m3.put( rs.getString("FK_NAME"), deleteColumns);
					}

					deleteColumns.add(new Object[]{new Integer(columnIndex),tableName,rs.getString("FKCOLUMN_NAME")});
				}
			}

			// Fields are set only for non-empty maps; values and sourceValues are not cleared at
			// the start.
			if (m1.size() > 0) {
				tableDef.values = m1.toArray();
			}

			if (m2.size() > 0) {
				tableDef.oldValues = m2.toArray();
			}

			if (m3.size() > 0) {
				tableDef.lookupKeys = m3.toArray();
			}
		}

		// Imported keys, meaning the parents this table refers to, are read whether or not a
		// checker exists. They are grouped by PK_NAME into sourceValues for checkForeignKeyValues.
		Connection conn= ((Connection)table.getSessionLog());
		ResultSet rs = conn.getMetaData().getImportedKeys(conn.getCatalog(), table.getSchema(), getTableName());
		HashTable m1 = new HashTable(11, 0.75f, true);
 
		while( rs.next() ){
			switch (rs.getInt("UPDATE_RULE")) {
			case 4: continue;
			default:
				break;
			}

			int columnIndex = tableDef.findColumnIndex( rs.getString("FKCOLUMN_NAME"), this.name);
			String tableName = rs.getString("PKTABLE_NAME" );

			if( ( columnIndex < 0 ) || getTableName().equalsIgnoreCase( tableName )){
					continue;
			}
 
			ObjectList keyColumns = (ObjectList)m1.get( rs.getString("PK_NAME"));

			if (keyColumns == null) {
				keyColumns = new ObjectList();
				m1.put( rs.getString("PK_NAME"), keyColumns);
			}

			keyColumns.add(new Object[]{new Integer(columnIndex),tableName ,rs.getString("PKCOLUMN_NAME")});
		}

		if (m1.size() > 0) {
			tableDef.sourceValues = m1.toArray();
		}
	}

	private boolean checkReferencedRows(BaseTable table, byte[] row, boolean cascade) throws SQLException {
		// With nothing to do for the mode asked for, the answer is true.
		if (((!cascade) || (tableDef.lookupKeys == null)) &&
				((cascade) || (tableDef.values == null))) {
			return true;
		}

		Connection conn = ((Connection)table.getSessionLog());
		// Each group produces one statement over its referencing table, matching every link column
		// to the old row's value.
		Object[] d = cascade ? tableDef.lookupKeys : tableDef.values;

		for (int i = 0; i < d.length; i++) {
			ObjectList links = (ObjectList)d[i];
			Object[] values = new Object[links.size()];
			String ns = null;

			for (int j = 0; j < links.size(); j++) {
				Object[] objects = (Object[])links.get(j);
				values[j] = PageLoader.readValue(((Number)objects[0]).intValue(), row, 0,
						row.length, tableDef, this.getStore());

				String newNs1;
				if (j == 0) {
					// For example, links a→x and b→y on table T build "delete from T where [x]=?
					// and [y]=?" with cascade, or "select 1 from T where [x]=? and [y]=?" without.
					String verb = cascade ? "delete " : "select 1 ";
					newNs1 = new StringBuffer().append(verb).append("from ").append(AccessDatabase.qualifyName(
								table.getCatalog(), table.getSchema(), (String)objects[1])).append(" where ").toString();
				} else {
					newNs1 = new StringBuffer().append(ns).append(" and ").toString();
				}

				ns = new StringBuffer().append(newNs1).append("[").append(objects[2]).append("]=?").toString();
			}
			 PreparedStatement ps= conn.prepareStatement( ns+";");

			try {
				for (int j = 0; j < values.length; j++) {
					ps.setObject(1 + j, values[j]);
				}

				if (cascade) {
 					ps.executeUpdate();
				} else {
					ResultSet rs = null;

					try {
						rs = ps.executeQuery();

						// In check mode, any matching referencing row gives false at once; the
						// finally blocks still close the result set and statement.
						if (rs.next()) {
							return false;
						}
					} finally {
						if (rs != null) {
							rs.close();
						}
					}
				}
			} finally {
				  ps.close();
			}
		}

		return true;
	}

	private boolean checkForeignKeyRows(BaseTable table, byte[] row, int[] columnIndex, Object[] columnValues, com.valsalia.concurrent.CacheSettings settings, boolean cascade)
			throws SQLException {
		if (((!cascade) || (tableDef.oldValues == null)) &&
				((cascade) || (tableDef.values == null))) {
			return true;
		}
		Connection conn = ((Connection)table.getSessionLog());
		// tempOnly is forced on while these statements run and restored in the finally, even when
		// one throws.
		boolean tempOnly = settings.tempOnly;
		settings.tempOnly = true;

		try {
			Object[] d = cascade ? tableDef.oldValues : tableDef.values;

			for (int i = 0; i < d.length; i++) {
				ObjectList links = (ObjectList)d[i];
				// values is indexed by position in columnIndex, not by link order. Only links
				// whose column is being changed fill it.
				Object[] values = new Object[columnIndex.length];
				IntList matched = new IntList();
				String ns = null;
				String newNs1 = null;
				String newNs2 = null;

				for (int j = 0; j < links.size(); j++) {
					Object[] objects = (Object[])links.get(j);
					int colIndex = ((Number)objects[0]).intValue();
					int position = com.valsalia.global.ArrayUtil.indexOfInt(columnIndex, colIndex);

					if (position < 0) {
						continue;
					}

					matched.add(position);
					values[position] = PageLoader.readValue(colIndex, row, 0, row.length, tableDef,
							this.getStore());

					String newNs3;

					// The first matched link sets the verb and table. Later ones extend both the
					// set list and the where list.
					if (matched.size() == 1) {
						String verb = cascade ? "update " : "select 1 from ";
						ns = new StringBuffer().append(verb).append(AccessDatabase.qualifyName(
									table.getCatalog(), table.getSchema(), (String)objects[1]))
							.toString();
						newNs1 = " set ";
						newNs3 = " where ";
					} else {
						newNs1 = new StringBuffer().append(newNs1).append(",").toString();
						newNs3 = new StringBuffer().append(newNs2).append(" and ").toString();
					}

					newNs1 = new StringBuffer().append(newNs1).append("[").append(objects[2]).append("]=?")
						.toString();
					newNs2 = new StringBuffer().append(newNs3).append("[").append(objects[2]).append("]=?")
						.toString();
				}

				// A group with no changed link column is skipped.
				if (matched.size() <= 0) {
					continue;
				}

				// With cascade, this builds "update T set [a]=?,[b]=? where [a]=? and [b]=?". New
				// values bind first and old values follow. For example, with two columns,
				// parameters 1 and 2 are new and 3 and 4 are old. Only link columns present in
				// columnIndex take part.
				PreparedStatement ps = ( conn.prepareStatement( new StringBuffer().append(ns) .append( cascade ? newNs1:"")
										   .append( newNs2 ) .append( ";").toString() ) );

				try {
					for (int j = 0; j < matched.size(); j++) {
						if (cascade) {
							ps.setObject(1 + j, columnValues[matched.get(j)]);
							ps.setObject(1 + j + matched.size(), values[matched.get(j)]);
						} else {
							// Without cascade, only the old values are bound, to "select 1 from T
							// where …".
							ps.setObject(1 + j, values[matched.get(j)]);
						}
					}

					if (cascade) {
						ps.executeUpdate();
					} else {
						ResultSet rs = null;

						try {
							rs = ps.executeQuery();

							// Any referencing row that still holds the old values makes the update
							// fail.
							if (rs.next()) {
								return false;
							}
						} finally {
							if (rs != null) {
								rs.close();
							}
						}
					}
				} finally {
					ps.close();
				}
			}
		} finally {
			settings.tempOnly = tempOnly;
		}

		return true;
	}

	private boolean checkForeignKeyValues(BaseTable table, int[] columnIndex, Object[] columnValues) throws SQLException {
		if (tableDef.sourceValues == null) {
			return true;
		}

		Connection conn= ((Connection)table.getSessionLog());

		// Each parent key group becomes "select 1 from P where [k1]=? and …" over the link columns
		// being written.
		for (int i = 0; i < tableDef.sourceValues.length; i++) {
			ObjectList links = (ObjectList)tableDef.sourceValues[i];
			IntList matched = new IntList();
			String ns = null;
			int notNullCount = 0;

			for (int j = 0; j < links.size(); j++) {
				Object[] objects = (Object[])links.get(j);
				int position = com.valsalia.global.ArrayUtil.indexOfInt(columnIndex, ((Number)objects[0]).intValue());

				if (position < 0) {
					continue;
				}

				matched.add(position);

				String newNs2;
				if (ns == null) {
					newNs2 = new StringBuffer().append("select 1 from ").append( AccessDatabase.qualifyName(
										table.getCatalog(), table.getSchema(), (String)objects[1])).append(" where ") .toString();
				} else {
					newNs2 = new StringBuffer().append(ns).append(" and ").toString();
				}

				ns = new StringBuffer().append(newNs2).append("[").append(objects[2]).append("]=?")
					.toString();

				if (columnValues[position] != null) {
					notNullCount++;
				}
			}

			// A group is skipped when none of its columns is written, or when every written value
			// is null.
			if ((ns == null) || (notNullCount <= 0)) {
				continue;
			}
			
			PreparedStatement ps= conn.prepareStatement( ns+";" );
			
			ResultSet rs =null;

			try {
				for (int j = 0; j < matched.size(); j++) {
					ps.setObject(1 + j, columnValues[matched.get(j)]);
				}

				rs = ps.executeQuery();

				// No matching parent row gives false at once; the result set and statement are
				// still closed.
				if (!rs.next()) {
					return false;
				}
			} finally {

				if (rs != null) {
					rs.close();
				}
				
				ps.close();
			}
		}

		return true;
	}
}
