/*
 * Supplies the shared row-lock, index-query and observer logic for a table whose storage format is
 * left to subclasses through the abstract read, fetch, build and key methods. Row locks live in
 * lockCache, keyed by row id, with TABLE_LOCK_KEY standing for a table-wide lock; acquireLock,
 * waitForLock, isEqualKey, releaseKey and clearCache read or change it. openEntry turns an index
 * comparison into a cached CacheEntry of matching row keys. lookupRecord and loadValue re-read
 * rows through fetchRow into QueryResult work areas pooled by getWorkArea and releaseWorkArea.
 * Observers and RowFilter callbacks are told of updates and deletes so filtered views follow
 * changes.
 */
package com.valsalia.sql;

import com.valsalia.codec.RowList;
import com.valsalia.concurrent.ArrayCloser;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.expr.BinaryOperation;
import com.valsalia.expr.ExpressionUtil;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.CipherDefaults;
import com.valsalia.global.HashTable;
import com.valsalia.global.ObjectList;
import com.valsalia.global.RowStatus;
import com.valsalia.global.SQLState;
import com.valsalia.global.ValueConverter;
import com.valsalia.global.WaitQueue;
import com.valsalia.sql.common.ColumnInfo;
import com.valsalia.sql.common.Index;
import com.valsalia.sql.common.ListResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public abstract class Table extends TableHandle {
    /**
     * Row locks by row id, each stored under a copy of the id; an entry under TABLE_LOCK_KEY locks
     * the whole table.
     */
    private HashTable lockCache;

    /**
     * Lock levels for callers; none of the methods here reads them.
     */
    public static final int LOCK_NONE = 0;
    public static final int LOCK_READ = 1;
    public static final int LOCK_WRITE = 2;

    /**
     * FilteredTable views that onEvent may move onto a RowFilter.
     */
    private WaitQueue observers;
    /**
     * RowFilter instances that notifyUpdate and notifyDelete report to.
     */
    private ObjectList callbacks;
    /**
     * Idle QueryResult work areas, keyed by a three-char string of block size, column count and
     * field flags.
     */
    private HashTable workAreas;

    protected abstract byte[] readRecord(byte[] rowId, int mode) throws SQLException;

    /**
     * Resets the work area, clears minCount rows from row 0, then lets fetchRow fill it; its count
     * becomes output.count, so true means at least one row was read. A NullPointerException is
     * rethrown as SQLException 393216 naming the table.
     */
    protected boolean lookupRecord(Transaction session, byte[] keyData, QueryResult output, int minCount, int queryType) throws SQLException {
        try {
            output.start = 0;
            output.count = 0;
            output.markRow(0, minCount);
            output.count = fetchRow(session, keyData, minCount, output.records, output, queryType);
            return output.count > 0;
        } catch (NullPointerException e) {
            throw SQLState.SQLException(
                    "Maybe you are trying to access a closed table " + this.getTableName(),
                    393216);
        }
    }

    /**
     * Field flags are part of each QueryResult's shape and of the work-area pool key; subclasses
     * may override the 0 default.
     */
    protected int getFieldFlags() {
        return 0;
    }

    /**
     * Callers treat the returned value as the number of rows read into output, with a positive
     * count meaning found.
     */
    protected abstract int fetchRow(Transaction session, byte[] keyData, int minCount, byte[][] keyBuffers, QueryResult output, int queryType) throws SQLException;

    protected abstract byte[] buildRow(BaseTable file, byte[] keyData, QueryResult output, int[] layout, Object[] metaFields, Object[] extraFields, int[] intMeta, boolean mode, CacheSettings serverMeta, String charset) throws SQLException;

    protected abstract boolean deleteRecord(BaseTable file, byte[] keyData, boolean mode, CacheSettings ext, String charset) throws SQLException;

    protected static boolean isNull(Object itemsCount) {
        return itemsCount == null;
    }

    /**
     * @return true when a row status of a work area (QueryResult.flags) marks no row read
     */
    protected static boolean isNullMarker(int status) {
        // Example: a status without the MATCHED bit masks to 0, so the row counts as not read.
        return (status & RowStatus.MATCHED) == 0;
    }

    /**
     * Starts with an empty lock cache sized 100, and no observers, callbacks or pooled work areas.
     */
    protected Table(String dbPath, String name, int rowSize, int colSize, int majorVer, int minorVer, int reserved) throws SQLException {
        super(dbPath, name, rowSize, colSize, majorVer, minorVer, reserved);
        this.lockCache = new HashTable(100);
        this.observers = new WaitQueue();
        this.callbacks = new ObjectList();
        this.workAreas = new HashTable();
    }

    protected abstract ArrayCloser createLock(Object session, byte[] rowId, boolean generateIfMissing, int lockMode) throws SQLException;

    /**
     * True when the row itself or the whole table has a lock entry, whoever owns it.
     */
    protected boolean isLocked(byte[] rowId) throws SQLException {
        return this.lockCache.get(rowId) != null || this.lockCache.get(CipherDefaults.TABLE_LOCK_KEY) != null;
    }

    /**
     * Returns null when the caller already holds the row lock or the table lock, either as its
     * owner or through an AbstractConnection whose session is the caller; otherwise it makes a
     * lock with createLock and caches it. While another owner holds the table lock it waits in 5
     * ms steps.
     */
    protected ArrayCloser acquireLock(Object session, byte[] rowId, boolean generateIfMissing, int lockMode) throws SQLException {
        try {
            ArrayCloser lock = (ArrayCloser) this.lockCache.get(rowId);
            if (lock == null) {
                // Wait while another owner holds the table-wide lock
                int total;
                for (total = 0; (lock = (ArrayCloser) this.lockCache.get(CipherDefaults.TABLE_LOCK_KEY)) != null; total += 5) {
                    if (lock.getOwner() == session) {
                        return null;
                    }

                    if (lock.getOwner() instanceof AbstractConnection && ((AbstractConnection) lock.getOwner()).session == session) {
                        return null;
                    }

                    // In this loop lockMode is the wait budget compared with total. Example:
                    // lockMode 20 passes checks at totals 0, 5, 10, 15 and 20, then throws on the
                    // sixth check, when total is 25.
                    if (total > lockMode) {
                        throw SQLState.SQLException(
                                "Table " + this.getTableName() + " has been locked by another process",
                                721152);
                    }

                    try {
                        Thread.sleep(5L);
                    } catch (InterruptedException e) {
                    }
                }
            } else {
                if (lock.getOwner() == session) {
                    return null;
                }

                if (lock.getOwner() instanceof AbstractConnection && ((AbstractConnection) lock.getOwner()).session == session) {
                    return null;
                }
            }

            lock = this.createLock(session, rowId, generateIfMissing, lockMode);
            // Cached under a copy so later changes to the caller's array do not affect the stored
            // key.
            this.lockCache.put(ArrayUtil.copyOf(rowId), lock);
            return lock;
        } catch (SQLException e) {
            // Every SQLException in the body, including the timeout above and any from createLock,
            // is replaced by one with code 721152. The text says Table header only when rowId is
            // the very TABLE_LOCK_KEY array (a reference comparison); otherwise it prints the row
            // id.
            throw SQLState.SQLException((rowId == CipherDefaults.TABLE_LOCK_KEY ? "Table header " : "Rowid " + ValueConverter.toStr(rowId, null)) + " in " + this.getTableName() + " has been locked by another process", 721152);
        }
    }

    /**
     * Returns false at once when the caller owns the row lock, or, when the row has none, the
     * table lock. Otherwise it polls isLocked every 5 ms, returning true when timeoutMs runs out
     * and false once both entries are gone. Example: timeoutMs 12 checks at 12, 7, 2 and -3,
     * returning true on the fourth check if still locked.
     */
    protected boolean waitForLock(Transaction conn, byte[] rowId, int timeoutMs) throws SQLException {
        ArrayCloser lock = (ArrayCloser) this.lockCache.get(rowId);
        if (lock != null) {
            if (lock.getOwner() == conn) {
                return false;
            }

            if (lock.getOwner() instanceof AbstractConnection && ((AbstractConnection) lock.getOwner()).session == conn) {
                return false;
            }
        } else {
            lock = (ArrayCloser) this.lockCache.get(CipherDefaults.TABLE_LOCK_KEY);
            if (lock != null) {
                if (lock.getOwner() == conn) {
                    return false;
                }

                if (lock.getOwner() instanceof AbstractConnection && ((AbstractConnection) lock.getOwner()).session == conn) {
                    return false;
                }
            }
        }

        while (this.isLocked(rowId)) {
            if (timeoutMs <= 0) {
                return true;
            }

            timeoutMs -= 5;

            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
            }
        }

        return false;
    }

    protected void releaseLock(byte[] rowId, ArrayCloser lock) throws SQLException {
        // acquireLock returns null for a lock the caller already owns, and passing that null here
        // leaves the owner's entry in place.
        if (lock != null) {
            this.lockCache.remove(rowId);
            ArrayCloser.close(lock);
        }
    }

    /**
     * Releases the lock under key only when object owns it, directly or through an
     * AbstractConnection session. The entry is removed under the lockCache monitor, put back if
     * another owner holds it, and closed outside the monitor. Returns false only when closing
     * fails; no entry and a foreign owner both give true.
     */
    protected boolean isEqualKey(Object object, byte[] key) {
        ArrayCloser lock = null;
        synchronized (this.lockCache) {
            lock = (ArrayCloser) this.lockCache.remove(key);
            // A lock held by another owner goes back into the cache
            if (lock != null && lock.getOwner() != object
                    && (!(lock.getOwner() instanceof AbstractConnection) || ((AbstractConnection) lock.getOwner()).session != object)) {
                this.lockCache.put(ArrayUtil.copyOf(key), lock);
                lock = null;
            }
        }

        if (lock != null) {
            try {
                ArrayCloser.close(lock);
            } catch (SQLException e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Drops every lock owned directly by the owner's session and, for a FilteredTable, stops
     * observing it.
     */
    protected void handleChange(BaseTable owner) {
        this.releaseKey(owner.session);
        if (owner instanceof FilteredTable) {
            this.removeObserver((FilteredTable) owner);
        }

    }

    /**
     * Unlike isEqualKey, only direct ownership counts, so a lock owned by an AbstractConnection
     * whose session matches stays. The key array is taken before the loop while releaseLock
     * removes entries, and close failures are ignored so the remaining locks are still released.
     */
    protected void releaseKey(Object session) {
        if (this.lockCache.size() > 0) {
            Object[] ks = this.lockCache.keys();

            for (int i = 0; i < ks.length; ++i) {
                ArrayCloser lock = (ArrayCloser) this.lockCache.get(ks[i]);
                if (lock != null && lock.getOwner() == session) {
                    try {
                        this.releaseLock((byte[]) ks[i], lock);
                    } catch (SQLException e) {
                    }
                }
            }
        }

    }

    public boolean isIdle() {
        // Also requires that no locks are cached.
        return super.isIdle() && this.lockCache.size() == 0;
    }

    /**
     * Takes the locks and empties the cache under the monitor, then closes each outside it,
     * ignoring failures so every lock gets a close attempt.
     */
    public void clearCache() throws SQLException {
        super.clearCache();
        if (this.lockCache.size() > 0) {
            Object[] values = null;
            synchronized (this.lockCache) {
                values = this.lockCache.values();
                this.lockCache.clear();
            }

            for (int i = 0; i < values.length; ++i) {
                try {
                    ArrayCloser.close((ArrayCloser) values[i]);
                } catch (SQLException e) {
                }
            }
        }

    }

    /**
     * Row ids are the byte form of an int; this and encodeRowId convert both ways through
     * ByteConverter.
     */
    protected int decodeRowId(byte[] keyObj) {
        return ByteConverter.bytesToInt(keyObj);
    }

    protected byte[] encodeRowId(int rowId) {
        return ByteConverter.intToBytes(rowId);
    }

    protected abstract boolean isKeyValid(byte[] keyData);

    protected abstract boolean isRowValid(byte[] headerBytes);

    protected abstract byte[] getHeaderKey();

    protected abstract byte[] getTrailerKey();

    protected abstract int getRowSize(byte[] keyData) throws SQLException;

    /**
     * Adds one RowEntry per cached lock with its owner, row id, row size and lock state; nothing
     * is added for a closed table. The loop pairs ks[i] with vs[i], so both arrays are taken in
     * one synchronized block.
     */
    public void fillRows(Vector result) throws SQLException {
        if (!this.isClosed() && this.lockCache.size() > 0) {
            Object[] ks = null;
            Object[] vs = null;
            synchronized (this.lockCache) {
                ks = this.lockCache.keys();
                vs = this.lockCache.values();
            }

            for (int i = 0; i < ks.length; ++i) {
                byte[] key = (byte[]) ks[i];
                ArrayCloser lock = (ArrayCloser) vs[i];
                result.addElement(new RowEntry(lock.getOwner(), this, key, this.getRowSize(key), this.getLockState()));
            }
        }

    }

    /**
     * Builds rows with a record number, one value per table column and two STATUS columns: the
     * status text and the RowEntry itself. Example: a 3-column table gives 6 columns, with STATUS
     * at 4 and 5. Column values come through fetchRow into one work area and stay null when no row
     * is read.
     */
    protected ResultSet buildResultSet(Vector lockedRows, String encoding) throws SQLException {
        ColumnInfo[] meta = new ColumnInfo[this.getColumnCount() + 3];
        meta[0] = new ColumnInfo(null, 0, "RECORD NUMBER", 4, 1, 8, 0, 0, encoding);

        for (int i = 0; i < this.getColumnCount(); ++i) {
            meta[1 + i] = FieldDescriptor.fromValue(this.getColumn(i), encoding);
        }

        meta[this.getColumnCount() + 1] = new ColumnInfo(null, 0, "STATUS", 12, 1, 40, 0, 0, encoding);
        meta[this.getColumnCount() + 2] = new ColumnInfo(null, 0, "STATUS", 2000, 1, 40, 0, 0, encoding);
        ObjectList data = new ObjectList(lockedRows.size());
        if (lockedRows.size() > 0) {
            QueryResult mr = this.getWorkArea(1);

            for (int i = 0; i < lockedRows.size(); ++i) {
                RowEntry meDat = (RowEntry) lockedRows.elementAt(i);
                Object[] vs = new Object[meta.length];
                vs[0] = ValueConverter.intObject(meDat.recordNumber);
                if (this.fetchRow((Transaction) null, meDat.rowId, 1, (byte[][]) null, mr, 0) > 0) {
                    for (int j = 0; j < this.getColumnCount(); ++j) {
                        vs[1 + j] = this.evaluate(mr, meta[1 + j], 32, encoding);
                    }
                }

                vs[this.getColumnCount() + 1] = meDat.getStatus();
                vs[this.getColumnCount() + 2] = meDat;
                data.add(vs);
            }
        }

        return new ListResultSet(meta, data, encoding);
    }

    protected abstract TypedValueArray prepareQuery(int i, ComparisonExpr expr, String encoding) throws SQLException;

    protected abstract boolean checkFilter(int i, TypedValueArray filter, String encoding) throws SQLException;

    protected abstract CacheEntry executeQuery(int indexPos, ComparisonExpr condition, TypedValueArray resultSet, String key, int mode, String encoding) throws SQLException;

    /**
     * Requires the column's rowCache slot to be a Binding; openEntry uses the returned pair as
     * keys[0] and keys[1].
     */
    private byte[][] encodeValue(int column, Object value, String encoding) throws SQLException {
        return ((Binding) this.rowCache[column]).encode(value, encoding);
    }

    /**
     * Finds row keys matching an index comparison on condition.columnName. A Binding column turns
     * the condition into encoded byte keys for resultSet.fetchResult, and any other column goes
     * through prepareQuery, checkFilter and executeQuery. Unresolved conditions are looked up in
     * and stored to the entry cache.
     */
    protected CacheEntry openEntry(RowData rowData, ComparisonExpr condition, int joinType, CacheSettings options, String charsetHint) throws SQLException {
        this.ensureOpen();
        int colIndex = this.indexes.indexOf(condition.columnName);
        // A column missing from indexes is an internal error with code 393216.
        if (colIndex < 0) {
            throw SQLState.SQLException("Inner error on query with index expression", 393216);
        } else {
            Object filterArray = null;
            if (this.rowCache[colIndex] instanceof Binding) {
                filterArray = ComparisonExpr.optimizeDecimal(condition, BinaryOperation.create(condition.operator, condition.right, 32, charsetHint), 32, charsetHint);
            } else {
                filterArray = condition.right instanceof TypedValueArray ? (TypedValueArray) condition.right : this.prepareQuery(colIndex, condition, charsetHint);
            }

            // The key is built from both the condition and its computed filter value.
            String cacheKey = ComparisonExpr.appendTo(condition, filterArray).toString();
            CacheEntry result = null;
            // Only unresolved conditions use the cache, both here and in the finally block.
            if (!condition.resolved) {
                result = this.getEntry(cacheKey, condition.resolved);
                if (result != null) {
                    return result;
                }
            }

            // Stays false, so every result this method builds is set unpinned.
            boolean pinned = false;

            byte[][] keys;
            try {
                if (this.rowCache[colIndex] instanceof Binding) {
                    Object[] arr;
                    int i;
                    switch (condition.operator) {
                        // Operator 38 takes a byte-array filter. When the encoded keys are longer,
                        // both are cut to its length; when shorter, an empty entry comes back.
                        // Example: a 3-byte filter with 5-byte keys keeps the first 3 bytes of
                        // each. A null keys[0] skips the check.
                        case 38:
                            byte[] keyBytes = (byte[]) filterArray;
                            keys = this.encodeValue(colIndex, keyBytes, charsetHint);
                            if (keys[0] instanceof byte[] && keyBytes.length != keys[0].length) {
                                if (keyBytes.length < keys[0].length) {
                                    keys[0] = ArrayUtil.subBytes(keys[0], 0, keyBytes.length);
                                    keys[1] = ArrayUtil.subBytes(keys[1], 0, keyBytes.length);
                                } else {
                                    result = ByteEntry.empty(cacheKey);
                                    return result;
                                }
                            }
                            break;
                        // For 41, an empty entry comes back unless comparing arr[0] and arr[1]
                        // with operator 35 gives Boolean true; for 40, an empty array gives an
                        // empty entry. Each value's encoded pair fills slots 2i and 2i+1.
                        case 40:
                        case 41:
                            arr = (Object[]) filterArray;
                            if (condition.operator == 41) {
                                Object rs = ExpressionUtil.compareValues(35, arr[0], arr[1], joinType, charsetHint);
                                if (!(rs instanceof Boolean) || !((Boolean) rs)) {
                                    result = ByteEntry.empty(cacheKey);
                                    return result;
                                }
                            } else if (arr.length == 0) {
                                result = ByteEntry.empty(cacheKey);
                                return result;
                            }

                            keys = new byte[arr.length * 2][];

                            for (i = 0; i < arr.length; ++i) {
                                byte[][] enc = this.encodeValue(colIndex, arr[i], charsetHint);
                                keys[i * 2 + 0] = enc[0];
                                keys[i * 2 + 1] = enc[1];
                            }

                            // For 40 with several values, the pairs are reordered by
                            // sortPairedByObjects, with the slot 2i+1 keys passed first and the
                            // slot 2i keys second, then written back to the same slots.
                            if (condition.operator == 40 && arr.length > 1) {
                                byte[][] mins = new byte[arr.length][];
                                byte[][] maxs = new byte[arr.length][];

                                for (i = 0; i < arr.length; ++i) {
                                    mins[i] = keys[i * 2 + 1];
                                    maxs[i] = keys[i * 2 + 0];
                                }

                                ArrayUtil.sortPairedByObjects(mins, maxs, 0, arr.length, charsetHint);
                                keys = new byte[arr.length * 2][];

                                for (i = 0; i < arr.length; ++i) {
                                    keys[i * 2 + 0] = maxs[i];
                                    keys[i * 2 + 1] = mins[i];
                                }
                            }
                            break;
                        // 96 and 99 pass two null keys.
                        case 96:
                        case 99:
                            keys = new byte[2][];
                            break;
                        default:
                            // Any other operator encodes the filter value directly.
                            keys = this.encodeValue(colIndex, filterArray, charsetHint);
                    }

                    result = new ByteEntry(cacheKey, this.resultSet.fetchResult((Binding) this.rowCache[colIndex], condition, keys, options, charsetHint), 94);
                } else {
                    TypedValueArray filterArrayObj = (TypedValueArray) filterArray;
                    // A filter rejected by checkFilter gives an empty entry without calling
                    // executeQuery.
                    if (this.checkFilter(colIndex, filterArrayObj, charsetHint)) {
                        result = this.executeQuery(colIndex, condition, filterArrayObj, cacheKey, joinType, charsetHint);
                    } else {
                        result = ByteEntry.empty(cacheKey);
                    }
                }

                // A negated condition re-reads each found row and keeps it only if the first
                // column value is non-null and the condition holds.
                if (condition.negated && result.size() > 0) {
                    RowList containers = new RowList(200);
                    // rowData must be a QueryResult here, or the cast throws ClassCastException.
                    QueryResult data = (QueryResult) rowData;
                    result.rewind();

                    while (result.hasNext()) {
                        if (this.lookupRecord((Transaction) null, result.current(), data, 1, options.lockTimeout) && !isNull(data.columnValues[0]) && ExpressionUtil.resolveBoolean(condition, joinType, charsetHint)) {
                            containers.addRow(result.current());
                        }
                    }

                    result = new BitEntry(cacheKey, containers, result.mode);
                }

                return result;
            } finally {
                if (result != null) {
                    result.pinned = pinned;
                }

                // Runs for each return inside the try, so empty entries from the early returns are
                // cached as well when the condition is unresolved.
                if (!condition.resolved) {
                    this.putEntry(cacheKey, result);
                }

            }
        }
    }

    protected abstract Object evaluate(Object v1, Index index, int mode, String charset) throws SQLException;

    /**
     * Re-reads each row key in entry into rowData, which must be a QueryResult, and collects into
     * a new RowList the keys whose row makes condition resolve true under invertFlag. Unlike the
     * negated branch of openEntry, the first column is not checked for null.
     */
    public Object loadValue(RowData rowData, CacheEntry entry, BinaryOperation condition, int invertFlag, CacheSettings cacheOptions, String encoding) throws SQLException {
        RowList filtered = new RowList(200);
        entry.rewind();
        QueryResult mr = (QueryResult) rowData;

        while (entry.hasNext()) {
            if (this.lookupRecord((Transaction) null, entry.current(), mr, 1, cacheOptions.lockTimeout) && ExpressionUtil.resolveBoolean(condition, invertFlag, encoding)) {
                filtered.addRow(entry.current());
            }
        }

        return filtered;
    }

    protected abstract byte[] buildKeys(BaseTable file, int[] metaData, Object[] extraMeta, Object[] fields, CacheSettings cacheOptions, String encoding) throws SQLException;

    public abstract boolean insertRow(RowOperation change) throws SQLException;

    public abstract void updateRow(RowOperation change) throws SQLException;

    public abstract void removeRow(RowOperation change, boolean flag) throws SQLException;

    /**
     * After the base handling, when any observer other than m exists, all other observers are
     * moved onto one new RowFilter registered as a callback, and m alone stays observed. Example:
     * observers a, m, b end as just m, with b queued before a. Re-adding m at the end does not
     * disturb the downward loop, since only lower indexes remain.
     */
    protected void onEvent(BaseTable m) throws SQLException {
        super.onEvent(m);
        if (this.observers.elements() != 0) {
            if (this.observers.elements() > 1 || this.observers.elements() == 1 && this.observers.get(0) != m) {
                // Every observer except m moves onto this new RowFilter, registered as a
                // callback so later updates and deletes queue for them.
                RowFilter filter = new RowFilter(this);
                if (this.observers.elements() > 0) {
                    this.addCallback(filter);
                    synchronized (this.observers) {
                        for (int i = this.observers.elements() - 1; i >= 0; --i) {
                            FilteredTable cv = (FilteredTable) this.observers.removeAt(i);
                            if (cv == m) {
                                this.observers.add(cv);
                            } else {
                                cv.setFilter(filter);
                                filter.enqueue(cv);
                            }
                        }
                    }
                }
            }

        }
    }

    protected void addObserver(FilteredTable model) {
        synchronized (this.observers) {
            this.observers.add(model);
        }
    }

    protected void removeObserver(FilteredTable model) {
        synchronized (this.observers) {
            this.observers.removeElement(model);
        }
    }

    /**
     * Private: only onEvent registers callbacks, while removeCallback is open to subclasses.
     */
    private void addCallback(RowFilter filter) {
        synchronized (this.callbacks) {
            this.callbacks.add(filter);
        }
    }

    protected void removeCallback(RowFilter filter) {
        synchronized (this.callbacks) {
            this.callbacks.removeElement(filter);
        }
    }

    /**
     * Every registered RowFilter receives the same ByteKey holding the old and new key.
     */
    protected void notifyUpdate(byte[] oldKey, byte[] newKey) {
        // The size check outside the lock only skips work; the loop rereads the size under the
        // monitor.
        if (this.callbacks.elements() > 0) {
            ByteKey layout = new ByteKey(oldKey, newKey, null);
            synchronized (this.callbacks) {
                for (int i = 0; i < this.callbacks.elements(); ++i) {
                    ((RowFilter) this.callbacks.get(i)).register(layout);
                }

            }
        }
    }

    /**
     * Each registered RowFilter is given keyData through addKey, in registration order.
     */
    protected void notifyDelete(byte[] keyData) {
        if (this.callbacks.elements() > 0) {
            synchronized (this.callbacks) {
                for (int i = 0; i < this.callbacks.elements(); ++i) {
                    ((RowFilter) this.callbacks.get(i)).addKey(keyData);
                }

            }
        }
    }

    protected abstract int getDefaultRowSize();

    /**
     * A blockSize of zero or less uses getDefaultRowSize. Each shape value is cast to char, so
     * only its low 16 bits count; e.g. block size 1, 5 columns and flags 0 give chars 1, 5, 0.
     * Removing the area from the pool under the lock gives each pooled area to one caller only.
     */
    public QueryResult getWorkArea(int blockSize) {
        if (blockSize <= 0) {
            blockSize = this.getDefaultRowSize();
        }

        StringBuffer buffer = new StringBuffer(3);
        buffer.append((char) blockSize);
        buffer.append((char) this.getColumnCount());
        buffer.append((char) this.getFieldFlags());
        String key = buffer.toString();
        QueryResult mr;
        synchronized (this.workAreas) {
            // Take a pooled work area of the same shape, or make a new one
            mr = (QueryResult) this.workAreas.remove(key);
            if (mr == null) {
                mr = new QueryResult(blockSize, this.getColumnCount(), this.getFieldFlags());
            }
        }

        return mr;
    }

    /**
     * Closes the area and pools it under the same three-char key getWorkArea builds; mr must be a
     * QueryResult. With more than 50 pooled, the pool is cleared first, so it holds at most 51
     * areas, and a put under an existing key replaces the earlier area.
     */
    protected void releaseWorkArea(RowData mr) {
        if (mr != null) {
            mr.close();
            StringBuffer buffer = new StringBuffer(3);
            buffer.append((char) mr.size);
            buffer.append((char) mr.fieldCount);
            buffer.append((char) ((QueryResult) mr).fieldFlags);
            String key = buffer.toString();
            synchronized (this.workAreas) {
                if (this.workAreas.size() > 50) {
                    this.workAreas.clear();
                }

                this.workAreas.put(key, mr);
            }
        }
    }
}
