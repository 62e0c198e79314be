/*
 * A JDBC result set over one or more row sources that either keeps every row in rowStore
 * (fetchedCount below zero) or holds a sliding window of fetched rows, refilled from the cursors
 * through the scroll state. Most positioning methods end in moveCursor, which tracks an absolute
 * row in currentRow and a position inside the window in cursorRow, while resetCursor and seekEnd
 * park before the first or after the last row. Updatable results are allowed only with a single
 * cursor; they buffer column changes in columnUpdated and updateValues until updateRow or
 * insertRow writes them through that cursor, keyed by the FlaggedBytes that ends each row.
 * Integer.MIN_VALUE in cursorRow marks the insert row, and restoreSavedRow, called by next,
 * previous, absolute, relative, beforeFirst and afterLast, leaves it and drops pending edits.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.BufferPool;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.TimeoutTask;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.BufferAllocator;
import com.valsalia.global.IntList;
import com.valsalia.global.SQLState;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.common.AbstractResultSet;
import com.valsalia.sql.common.ListResultSet;
import com.valsalia.sql.common.ColumnInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class ScrollableResultSet2 extends AbstractResultSet implements ExtendedResultSet {

    /**
     * Filled lazily by getMappedColumns: the record ordinals of the resolved columns, with their
     * row positions in mappedPositions and a reusable buffer of the same length in projectedRow.
     */
    private transient int[] mappedColumns = null;
    private transient int[] mappedPositions = null;
    private transient Object[] projectedRow = null;

    /**
     * Set by updateObject and cleared by updateRow or clearUpdates; refreshRow and updateRow do
     * nothing while it is false.
     */
    private transient boolean rowDirty;
    /**
     * Allocated only for CONCUR_UPDATABLE, so the update methods turn a NullPointerException on
     * these arrays into a not-updatable error.
     */
    private transient boolean[] columnUpdated = null;
    private transient Object[] updateValues = null;

    private transient int concurrency = ResultSet.CONCUR_READ_ONLY;

    private transient TimeoutTask lockManager;
    /**
     * Null after close or reset; the update, lock and cursor-name methods use cursors[0] as the
     * single updatable source.
     */
    private transient RowSource[] cursors = null;
    protected SubqueryEvaluator[] readers;
    private transient boolean lockOnRead;
    private BufferAllocator rowStore = null;
    private CacheSettings session;
    protected boolean keepCursors = false;

    private transient Object rowLockToken;

    private static final long FORMAT_VERSION = 2L;

    /**
     * -1 means every row sits in rowStore; 0 or more means rowStore is a window of that many rows
     * fetched from the cursors.
     */
    private transient int fetchedCount = -1;
    /**
     * FETCH_IDLE while the cursors may hold more rows, FETCH_PARTIAL once maxRows stops a fetch,
     * FETCH_DONE once a fetch came back short or seekEnd ran.
     */
    private transient int fetchState = 0;
    private static final int FETCH_IDLE = 0;
    private static final int FETCH_PARTIAL = 1;
    private static final int FETCH_DONE = 2;
    /**
     * Total row count once known, else -1; fetchRows returns it without recounting.
     */
    private transient int knownTotal = -1;
    /**
     * Index inside rowStore: -1 before the first row, Integer.MIN_VALUE on the insert row;
     * currentRow holds the absolute row number.
     */
    private transient int cursorRow = -1;
    /**
     * cursorRow as it was when moveToInsertRow ran, put back by restoreSavedRow.
     */
    private transient int savedRow = -1;

    private transient RowContext scrollState = null;

    /**
     * values holds one entry per column; the descriptors and name lookup built from them are what
     * getMappedColumns and updateRow read.
     */
    private void initRows(Object[] rowValues) {
        values = rowValues;
        columns = FieldDescriptor.fromObjects(rowValues, getTableAlias());
        columnIndex = ColumnInfo.buildLookup(columns);
    }

    /**
     * Example: columns with ordinals 2, -1 and 0 give mappedColumns {2, 0} and mappedPositions {0,
     * 2}; the arrays are built on the first call and reused.
     */
    private int[] getMappedColumns() throws SQLException {
        if (mappedColumns == null) {
            IntList mapped = new IntList(values.length);
            IntList positions = new IntList(values.length);
            for (int index = 0; index < values.length; index++) {
                if (!columns[index].isUnresolved() &&
                    columns[index].getOrdinal() >= 0) {
                    mapped.add(columns[index].getOrdinal());
                    positions.add(index);
                }
            }
            mappedColumns = mapped.toArray();
            // a row holds the key of its record after its values, so it is always projected
            mappedPositions = positions.toArray();
            projectedRow = new Object[mappedColumns.length];
        }
        return mappedColumns;
    }

    /**
     * Fills and returns the shared projectedRow with the values of the mapped columns, so the
     * result is overwritten by the next call.
     */
    private Object[] projectRow(Object[] source) {
        // Before getMappedColumns has run, the source passes through unchanged; insertRow and
        // updateRow pass getMappedColumns as the earlier argument, so Java's left-to-right
        // evaluation builds the projection first.
        if (projectedRow == null) {
            return source;
        }
        for (int index = 0; index < mappedPositions.length; index++) {
            projectedRow[index] = source[mappedPositions[index]];
        }
        return projectedRow;
    }

    /**
     * Throws once close or reset has cleared the cursors.
     */
    private RowSource[] getCursors() throws SQLException {
        if (cursors == null) {
            throw SQLState.SQLException(
                "This current ResultSet is also closed when its refered Statement is closed.",
                393216);
        }
        return cursors;
    }

    /**
     * @return a copy of a small read-only result, which the server sends whole
     */
    public Object getCachedResult() throws SQLException {
        return getCachedResultIfSmall();
    }

    public String getTableName() {
        return getTableAlias();
    }

    public String getTableAlias() {
        return session.tableAlias;
    }

    protected ScrollableResultSet2(TimeoutTask lockMgr,
                          ResultStatement statement,
                          RowSource[] cursors,
                          SubqueryEvaluator[] readers,
                          Object[] initial,
                          BufferAllocator store,
                          boolean lock,
                          CacheSettings session) throws SQLException {
        this.rowStore = store;
        lockOnRead = lock;
        this.session = session;
        currentRow = -1;
        cursorRow = -1;
        savedRow = -1;

        initRows(initial);

        knownTotal = rowStore.size();
        rowCount = nextSequence();

        lockManager = lockMgr;
        this.statement = statement;
        this.cursors = cursors;
        this.readers = readers;
        // Without a statement the defaults stay in place, including read-only concurrency.
        if (statement != null) {
            setFetchDirection(statement.getFetchDirection());
            setResultSetType(statement.getResultSetType());
            // Only a single-cursor result may take the statement's concurrency; joined results are
            // forced to read-only.
            if (cursors != null && cursors.length == 1) {
                concurrency = statement.getResultSetConcurrency();
            } else {
                concurrency = ResultSet.CONCUR_READ_ONLY;
            }
        }

        // updateValues gets one slot more than the column count, while the update loops are
        // bounded by columnUpdated.length.
        if (getConcurrency() == ResultSet.CONCUR_UPDATABLE) {
            columnUpdated = new boolean[initial.length];
            updateValues = new Object[initial.length + 1];
        }

        // The total is left unknown, so in window mode fetchRows counts through
        // EntryFactory.countRows until a fetch sets it.
        knownTotal = -1;
        rowCount = nextSequence();
    }

    /**
     * Example: a 120-row result is copied only when scrollState is a ColumnCursor2, a 30-row one
     * always; updatable results always get null.
     */
    public ListResultSet getCachedResultIfSmall() throws SQLException {
        ListResultSet cached = null;
        if (getConcurrency() == ResultSet.CONCUR_READ_ONLY) {
            // fetchRows(false) may count through the cursors when the total is not yet known.
            int count = fetchRows(false);
            if (count < 50 ||
                count < 200 &&
                scrollState instanceof ColumnCursor2) {
                cached = copyToCachedResult();
            }
        }
        return cached;
    }

    /**
     * Walks the whole result with beforeFirst and next, so the cursor ends after the last row, and
     * a forward-only result that has already moved throws.
     */
    public ListResultSet copyToCachedResult() throws SQLException {
        ColumnInfo[] infos = getColumnInfos();
        BufferAllocator buffer;
        // Fewer than 10000 rows are buffered in an in-memory ObjectList; larger results go to a
        // BufferPool built with the session.
        if (fetchRows(false) < 10000) {
            buffer = new com.valsalia.global.ObjectList(200);
        } else {
            buffer = new BufferPool(null, session);
        }
        beforeFirst();
        while (next()) {
            buffer.add(rowData);
        }
        ListResultSet result = new ListResultSet(infos,
            buffer, session.tableAlias);
        result.setStatement(statement);
        if (warnings != null) {
            result.setWarnings(warnings);
        }
        return result;
    }

    public void close() throws SQLException {
        // The finally block marks the result closed and empties rowStore even when releasing a
        // cursor or reader throws.
        try {
            if (cursors != null) {
                // A lock token created by lockCurrentRow is released through the first cursor
                // before the cursors are closed.
                if (rowLockToken != null) {
                    ( (ResultSetBase) cursors[0]).releaseObject(rowLockToken);
                    rowLockToken = null;
                }

                // With keepCursors set, the cursors and readers are only detached from this
                // object, not closed.
                if (!keepCursors) {
                    int count = 0;
                    if (statement != null) {
                        // The connection's close delay is passed on; it is 0 when there is no
                        // statement.
                        count = ( (ResultStatement) statement).connection.getConnectionInfo().delayedCloseMillis;
                    }
                    EntryFactory.closeCursors(cursors, count);
                }
                cursors = null;
            }

            if (readers != null) {
                if (!keepCursors) {
                    int count = 0;
                    if (statement != null) {
                        count = ( (ResultStatement) statement).connection.getConnectionInfo().delayedCloseMillis;
                    }
                    SubqueryEvaluator.cleanupAll(readers, count);
                }
                readers = null;
            }

            if (scrollState != null) {
                scrollState.release();
                scrollState = null;
            }

            statement = null;
            mappedColumns = null;
            columns = null;
            columnIndex = null;
        } finally {
            closed = true;
            values = null;

            if (rowStore != null) {
                rowStore.clear();
                rowStore = null;
            }

            warnings = null;
        }
    }

    /**
     * Runs only with lockOnRead: walks every row from the start, locks each row key, then parks
     * the cursor before the first row again.
     */
    protected void lockCurrentRow() throws SQLException {
        if (lockOnRead) {

            // Without a connection session, a private Object becomes the lock owner; getLockTarget
            // prefers it over the session from then on.
            if (rowLockToken == null &&
                ( (ResultStatement) statement).connection.session == null) {
                rowLockToken = new Object();
            }

            ResultSetBase resultSet = (ResultSetBase) cursors[0];
            resetCursor();
            Object target = getLockTarget();
            // A Transaction target gets a CloseCallback for each row key; any other target locks
            // through writeLargeObject, whose false result means another owner holds the row.
            if (target instanceof Transaction) {
                Transaction transaction = (Transaction) target;
                while (moveCursor(1)) {
                    try {
                        transaction.addCallback(
                            new CloseCallback(resultSet.statement,
                                              transaction, getRowKey())
                            );
                    } catch (SQLException ex) {
                        // The result is closed before the failure propagates, which also releases
                        // its cursors and lock token.
                        close();
                        throw ex;
                    }
                }
            } else {
                while (moveCursor(1)) {
                    if (resultSet.writeLargeObject(target, getRowKey())) {
                        continue;
                    }
                    try {
                        throw SQLState.SQLException(
                            "Failed to lock record " +
                            ArrayUtil.toHex(getRowKey()) +
                            " because it has been locked by another process",
                            721152);
                    } finally {
                        close();
                    }
                }
            }
            resetCursor();
        }
    }

    /**
     * Only a single-cursor result has a name; the cursor's alias wins over its name.
     */
    public String getCursorName() throws SQLException {
        if (cursors == null || cursors.length != 1) {
            throw SQLState.SQLException(
                "That CONCUR_READ_ONLY resultSet hasn't cursorName.",
                393216);
        }
        return (cursors[0].getAlias() == null ? cursors[0].getName() : cursors[0].getAlias());
    }

    /**
     * Same rule as getCursorName, but returns null instead of throwing.
     */
    public String getCursorNameOrNull() {
        if (cursors == null || cursors.length != 1) {
            return null;
        }
        return (cursors[0].getAlias() == null ? cursors[0].getName() : cursors[0].getAlias());
    }

    public void insertRow() throws SQLException {

        if (getConcurrency() != ResultSet.CONCUR_UPDATABLE) {
            throw SQLState.SQLException(
                "Can't call ResultSet.insertRow() because it is not updatable.",
                139264);
        }

        // insertRow is valid only after moveToInsertRow has set cursorRow to Integer.MIN_VALUE.
        if (cursorRow != Integer.MIN_VALUE) {
            throw SQLState.SQLException(
                "ResultSet.insertRow() called when not on the insert row.",
                139264);
        }

        // Encodes the buffered insert values of the mapped columns into a new record through the
        // first cursor and gets back its key.
        byte[] rowKey = ((ByteRecordBase) cursors[0]).encodeRecord(
            getMappedColumns(), projectRow(updateValues), null);
        // With lockOnRead, the new row is locked the same way lockCurrentRow locks existing rows.
        if (lockOnRead) {
            Object target = getLockTarget();
            if (target instanceof Transaction) {
                ((Transaction) target).addCallback(
                    new CloseCallback( ( (ResultSetBase) cursors[0]).statement,
                                      (Transaction) target, rowKey));
            } else {
                ( (ResultSetBase) cursors[0]).writeLargeObject(target, rowKey);
            }
        }
        // The update buffers are not cleared here, and the cursor stays on the insert row.
        if (scrollState != null) {
            EntryFactory.addInsertedRow(scrollState, rowKey, session.mode, session.tableAlias);
        }
    }

    public void deleteRow() throws SQLException {

        if (getConcurrency() != ResultSet.CONCUR_UPDATABLE) {
            throw SQLState.SQLException(
                "Can't call ResultSet.deleteRow() because it is not updatable.",
                139264);
        }

        {
            // applyFilter's result is checked only after the local row has been marked or removed,
            // so a conflict still takes the row out of this result before the error is thrown.
            boolean applied = ( (ByteRecordBase) cursors[0]).applyFilter(
                getRowKey(),
                true);

            // Either keep the row and mark it deleted, or drop it from the store
            if (session.markDeleted) {
                ( (FlaggedBytes) rowData[rowData.length - 1]).flags
                    |= 1;
            } else {
                // Removing shifts the following rows down one index, so the reload below reads
                // what was the next row at the same cursorRow.
                rowStore.remove(cursorRow);
            }

            if (scrollState != null) {
                EntryFactory.removeRow(scrollState,
                                                    currentRow);
            }

            clearWarnings();
            fetchedCount--;
            // A zero move reloads rowData for the current position, or parks after the end when no
            // row is left there.
            moveCursor(0);

            if (!applied) {
                throw SQLState.SQLException(
                    "Failed to delete a row because it has modified by other transactions.",
                    139264);
            }
        }
    }

    /**
     * Acts only while updates are pending: re-reads the row by its key through the first cursor,
     * stores it back at cursorRow and discards the pending values; a clean row is not re-read.
     */
    public void refreshRow() throws SQLException {
        if (rowDirty) {
            byte[] rowKey = getRowKey();
            if (rowKey != null) {
                try {
                    rowData = cursors[0].withRowBookmark(true, values,
                        rowKey, session.mode, session.tableAlias);
                } catch (NullPointerException ex) {
                    throw SQLState.SQLException(
                        "ResultSet.refreshRow() called but can't find table message.",
                        139264);
                }
                rowStore.set(cursorRow, rowData);
            }
            clearUpdates();
        }
    }

    /**
     * The lock owner: the private token from lockCurrentRow if one was made, else the connection's
     * session.
     */
    private Object getLockTarget() throws SQLException {
        return rowLockToken == null ?
            ( (ResultStatement) statement).connection.session :
            rowLockToken;
    }

    /**
     * Copies each pending value into rowData, writes the mapped columns through the first cursor,
     * applies any ordinal -2 column through the lock methods, then re-reads the row into the
     * window; nothing happens without pending updates.
     */
    public void updateRow() throws SQLException {
        if (rowDirty) {
            // The key is taken before any change, so transform and the ordinal -2 branch both
            // address the record as it was.
            byte[] rowKey = getRowKey();
            int deleteIndex = -1;
            int changed = 0;
            try {
                for (int index = 0; index < columnUpdated.length; index++) {
                    if (columnUpdated[index]) {
                        rowData[index] = updateValues[index];
                        columnUpdated[index] = false;
                        updateValues[index] = null;
                        // An ordinal -2 column is not counted as changed; its new value, read as a
                        // boolean, later chooses writeLargeObject or writeBytes for the row key.
                        if (columns[index].getOrdinal() == -2) {
                            deleteIndex = index;
                        } else if (!columns[index].isUnresolved() &&
                            columns[index].getOrdinal() >= 0) {
                            ++changed;
                        }
                    }
                }
            } catch (NullPointerException ex) {
                throw SQLState.SQLException(
                    "Can't call ResultSet.updateRow() because it is not updatable.",
                    139264);
            }
            // Cleared before writing, so a failing transform leaves no pending updates, while the
            // copied values stay in rowData.
            rowDirty = false;
            if (changed > 0) {
                byte[] newKey = ( (ByteRecordBase) cursors[0]).transform(
                    rowKey, getMappedColumns(),
                    projectRow(rowData), null, null, false);

                // A null key means the record was changed by another transaction; a different key
                // is stored in the row's trailing FlaggedBytes and in the scroll state.
                if (newKey == null) {
                    throw SQLState.SQLException(
                        "Failed to update a row because it has modified by other transactions.",
                        139264);
                } else if (!ArrayUtil.bytesEqual(rowKey, newKey)) {
                    ( (FlaggedBytes) rowData[rowData.length - 1]).data = newKey;
                    if (scrollState != null) {
                        EntryFactory.replaceRowKey(scrollState, currentRow, newKey);
                    }
                }
            }
            if (deleteIndex >= 0) {
                ResultSetBase resultSet = (ResultSetBase) cursors[0];
                if (ValueConverter.toBoolean(rowData[deleteIndex])) {
                    resultSet.writeLargeObject(getLockTarget(), rowKey);
                } else {
                    resultSet.writeBytes(getLockTarget(), rowKey);
                }
            }

             // getRowKey now returns the new key if transform produced one, so the re-read row
             // replaces the old one at cursorRow.
             rowData = cursors[0].withRowBookmark(true, values,getRowKey(), session.mode, session.tableAlias);
             rowStore.set(cursorRow, rowData);
        }
    }

    /**
     * Discards the pending column values of the current row; on the insert row this throws
     * instead.
     */
    public void cancelRowUpdates() throws SQLException {
        if (cursorRow == Integer.MIN_VALUE) {
            throw SQLState.SQLException(
                "ResultSet.cancelRowUpdates() called when on the insert row.",
                139264);
        }
        clearUpdates();
    }

    private void clearUpdates() throws SQLException {
        if (rowDirty) {
            rowDirty = false;
            try {
                for (int index = 0; index < columnUpdated.length; index++) {
                    if (columnUpdated[index]) {
                        columnUpdated[index] = false;
                        updateValues[index] = null;
                    }
                }
            } catch (NullPointerException ex) {
                throw SQLState.SQLException(
                    "ResultSet is not updatable.",
                    139264);
            }
        }
    }

    /**
     * Drops pending updates on the current row and keeps its window position in savedRow; a second
     * call while on the insert row keeps the values already set there.
     */
    public void moveToInsertRow() throws SQLException {
        if (getConcurrency() != ResultSet.CONCUR_UPDATABLE) {
            throw SQLState.SQLException(
                "Can't use ResultSet.moveToInsertRow() when it is not updatable.",
                139264);
        }

        // Integer.MIN_VALUE marks the insert row
        if (cursorRow != Integer.MIN_VALUE) {
            clearWarnings();
            cancelRowUpdates();
            savedRow = cursorRow;
            cursorRow = Integer.MIN_VALUE;
        }
    }

    public void moveToCurrentRow() throws SQLException {
        if (getConcurrency() == ResultSet.CONCUR_UPDATABLE) {
            restoreSavedRow();
        }
    }

    /**
     * Leaving the insert row reloads rowData from savedRow when that index is still inside the
     * window, else leaves no current row; pending updates are dropped in every case, which is why
     * next, previous and the other moves discard unsaved changes.
     */
    private void restoreSavedRow() throws SQLException {
        if (cursorRow == Integer.MIN_VALUE) {
            cursorRow = savedRow;
            if (cursorRow >= 0 && cursorRow < getRowCount2()) {
                rowData = (Object[]) rowStore.get(cursorRow);
            } else {
                rowData = null;
            }
        }
        clearUpdates();
    }

    /**
     * In window mode, being past the buffered rows counts as after last only once fetching has
     * stopped: a full 10-row window with cursorRow 10 and FETCH_IDLE is not after last.
     */
    public boolean isAfterLast() throws SQLException {
        if (fetchedCount < 0) {
            return cursorRow >= rowStore.size();
        } else {
            return cursorRow >= rowStore.size() && fetchState != FETCH_IDLE;
        }
    }


    /**
     * Parks before the first row; in window mode the cursors are rewound to their saved start
     * positions and the window is emptied, while a fully loaded rowStore is kept.
     */
    private void resetCursor() throws SQLException {
        if (fetchedCount >= 0) {
            // A multi-table scroll restores each cursor i to positions[i][i] and starts again at
            // table 0; a column scroll rewinds its single cursor.
            if (scrollState instanceof MultiTableScroll) {
                MultiTableScroll scroll = (MultiTableScroll) scrollState;
                scroll.tableIndex = 0;
                for (int index = 0; index < cursors.length; index++) {
                    EntryFactory.restorePosition(cursors[index],
                                                        scroll.positions[index][
                                                        index]);
                }
            } else {
                EntryFactory.rewind(( (ColumnCursor2) scrollState).
                                     cursor);
            }
            rowStore.clear();
            fetchedCount = 0;
        }
        fetchState = FETCH_IDLE;
        cursorRow = -1;
        currentRow = -1;
        rowData = null;
    }

    /**
     * Parks after the last row: in window mode the cursors are driven to their end and the window
     * emptied, then currentRow becomes the row total from fetchRows.
     */
    private void seekEnd() throws SQLException {
        if (fetchedCount >= 0) {
            if (scrollState instanceof MultiTableScroll) {
                ( (MultiTableScroll) scrollState).tableIndex = 0;
                // Once a fetch has stopped, the cursors need no further walk, so only FETCH_IDLE
                // drives them forward.
                if (fetchState == FETCH_IDLE) {
                    // With a known total the cursors are replayed from the start to the last row.
                    if (knownTotal >= 0) {
                        resetCursor();
                        moveCursor(knownTotal);
                        // The window ends on the last row; one more step leaves the cursors after
                        // it, where a finished fetch has them.
                        moveCursor(1);
                    } else if (cursors.length == 1 &&
                               ( (MultiTableScroll) scrollState).plan.conditions[0][0] == null &&
                               (cursors[0].opened || session.markDeleted)) {
                        cursors[0].skipToEnd();
                    } else if ( ( (MultiTableScroll) scrollState).plan.postFilter == null) {
                        while (moveCursor(10000)) {
                            ;
                        }
                    } else {
                        while (moveCursor(1)) {
                            ;
                        }
                    }
                }
            } else {
                EntryFactory.forwardToEnd(( (ColumnCursor2) scrollState).cursor);
            }
            rowStore.clear();
            fetchedCount = 0;
        }
        fetchState = FETCH_DONE;
        // cursorRow becomes the window size: 0 in window mode, since the window was just cleared,
        // or rowStore's size when fully loaded.
        cursorRow = getRowCount2();
        currentRow = fetchRows(true);
        rowData = null;
    }

    /**
     * In window mode, when the last buffered row is reached before fetching has stopped, the
     * answer comes from a one-row peek forward and a step back, which may refetch the window.
     */
    public boolean isLast() throws SQLException {
        if (cursorRow < 0) {
            return false;
        } else if (fetchedCount < 0) {
            return cursorRow == rowStore.size() - 1;
        } else if (cursorRow == rowStore.size() - 1) {
            if (fetchState != FETCH_IDLE) {
                return true;
            } else if (fetchedCount <= cursorRow + 1) {
                try {
                    return !moveCursor(1);
                } finally {
                    moveCursor( -1);
                }
            }
        }
        return false;
    }

    /**
     * A result already before the first row returns at once, even when forward-only.
     */
    public void beforeFirst() throws SQLException {
        if (cursorRow != -1) {
            if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
                throw SQLState.SQLException(
                    "Called ResultSet.beforeFirst() but this resultset is TYPE_FORWARD_ONLY.",
                    139264);
            }
            clearWarnings();
            restoreSavedRow();
            resetCursor();
        }
    }

    public void afterLast() throws SQLException {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            throw SQLState.SQLException(
                "Called ResultSet.afterLast() but this resultset is TYPE_FORWARD_ONLY.",
                139264);
        }

        clearWarnings();
        restoreSavedRow();
        seekEnd();
        rowData = null;
    }

    /**
     * Unlike next, this skips restoreSavedRow; resetCursor sets cursorRow to -1 directly.
     */
    public boolean first() throws SQLException {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            throw SQLState.SQLException(
                "Called ResultSet.first(), but this resultset is TYPE_FORWARD_ONLY.",
                139264);
        }

        resetCursor();
        return moveCursor(1);
    }

    /**
     * seekEnd parks after the end, and the step back fetches or reads the last row.
     */
    public boolean last() throws SQLException {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            throw SQLState.SQLException(
                "Called ResultSet.last(), but this resultset is TYPE_FORWARD_ONLY.",
                139264);
        }

        seekEnd();
        return moveCursor( -1);
    }

    public boolean absolute(int row) throws SQLException {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            throw SQLState.SQLException(
                "Called ResultSet.absolute(int row), but this resultset is TYPE_FORWARD_ONLY.",
                139264);
        }
        if (row == 0) {
            throw SQLState.SQLException(
                "Row is 0 in ResultSet.absolute(int row).",
                139264);
        }
        clearWarnings();
        restoreSavedRow();

        int target;
        // Example with 20 rows: absolute(3) targets index 2, absolute(-1) index 19, and
        // absolute(-21) index -1, which parks before the first row and returns false.
        if (row > 0) {
            target = row - 1;
        } else {
            target = fetchRows(true) + row;
        }
        if (target < 0 ||
            target >= (fetchedCount >= 0 ? scrollState.maxRows : rowStore.size())) {
            if (target < 0) {
                resetCursor();
            } else {
                seekEnd();
            }
            return false;
        } else {
            // Going back, the walk restarts from the front when the target is nearer the start
            // than the current row: from row 90, target 30 resets (30 < 60) and moves 31 forward,
            // while target 70 moves 20 back.
            if (target < currentRow && target < currentRow - target) {
                resetCursor();
            }
            return moveCursor(target - currentRow);
        }
    }

    /**
     * Works on forward-only results too; it first leaves the insert row and drops pending updates.
     */
    public boolean next() throws SQLException {
        clearWarnings();
        restoreSavedRow();
        return moveCursor(1);
    }

    public boolean previous() throws SQLException {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            throw SQLState.SQLException(
                "Called ResultSet.previous(), but this resultset is TYPE_FORWARD_ONLY.",
                139264);
        }
        clearWarnings();
        restoreSavedRow();
        return moveCursor( -1);
    }

    public boolean relative(int row) throws SQLException {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) {
            throw SQLState.SQLException(
                "Called ResultSet.relative(int row), but this resultset is TYPE_FORWARD_ONLY.",
                139264);
        }
        // On the insert row there is no base to move from, so this throws before restoreSavedRow
        // runs.
        if (cursorRow == Integer.MIN_VALUE) {
            throw SQLState.SQLException(
                "Called ResultSet.relative(int row), but there is no current row.",
                139264);
        }
        clearWarnings();
        restoreSavedRow();
        return moveCursor(row);
    }

    /**
     * Moves by delta rows and loads rowData, returning false when the move lands before the first
     * or after the last row; synchronized so only one thread rebuilds the window at a time.
     */
    private synchronized boolean moveCursor(int delta) throws SQLException {
        this.checkNotClosed();

        // Both indexes shift together, and the window is refilled only when cursorRow leaves it.
        currentRow += delta;
        cursorRow += delta;
        if (fetchedCount < 0) {
            if (currentRow < 0 || currentRow >= rowStore.size()) {
                if (currentRow < 0) {
                    resetCursor();
                } else {
                    seekEnd();
                }
                return false;
            }
        } else {
            if (currentRow < 0) {
                resetCursor();
                return false;
            }

            // Outside the buffered window: refill the buffer from the cursors
            if (cursorRow < 0 || cursorRow >= getRowCount2()) {
                // fetchOffset places the target relative to where the cursors stopped, at the end
                // of the current window: in a 10-row window, stepping from cursorRow 0 to -1 gives
                // -11 (-12 once FETCH_DONE), and stepping from 9 to 10 gives 0.
                int fetchOffset;
                if ( (cursorRow < 0)) {
                    if (fetchState == FETCH_DONE) {
                        fetchOffset = cursorRow - fetchedCount - 1;
                    } else {
                        fetchOffset = cursorRow - fetchedCount;
                    }
                } else {
                    fetchOffset = cursorRow - fetchedCount;
                }
                int savedFetchedCount = fetchedCount;
                rowStore.clear();

                fetchedCount = 0;
                // Example: fetch size 50 at currentRow 980 with maxRows 1000 fetches 20 rows.
                int batch = getFetchSize();
                if (batch > scrollState.maxRows - currentRow) {
                    batch = scrollState.maxRows - currentRow;
                }
                // A jump farther ahead than one batch, or more than one batch behind, fetches only
                // the target row.
                if (fetchOffset > batch || fetchOffset + batch < 0) {
                    batch = 1;
                }
                // start adds the scroll state's offset; a nonzero start makes the cursors skip
                // that many rows before the fetch.
                int start = fetchOffset + scrollState.offset;
                if (scrollState instanceof MultiTableScroll) {
                    MultiTableScroll scroll = (MultiTableScroll) scrollState;
                    if (start != 0) {
                        // A lone cursor without a condition that is open, or under markDeleted,
                        // skips by position; otherwise skipJoinedRows walks the joined rows.
                        if (cursors.length == 1 &&
                            scroll.plan.conditions[0][0] == null &&
                            (cursors[0].opened || session.markDeleted)) {
                            EntryFactory.skipRows(cursors[0],
                                                                scroll.positions[0][
                                                                0],
                                                                start);
                        } else {
                            EntryFactory.skipJoinedRows(start, cursors,
                                                                values,
                                                                lockManager,
                                                                scroll,
                                                                scrollState.maxRows,
                                                                session);
                        }
                    }

                    // The final flag is true only for a fetch from row 0 with subqueries and no
                    // condition.
                    EntryFactory.fetchJoinedRows(cursors, values,
                                                        rowStore,
                                                        lockManager,
                                                        scroll, batch,
                                                        scroll.subqueries != null &&
                                                        scrollState.condition == null &&
                                                        currentRow == 0,
                                                        session);
                } else {
                    ColumnCursor2 scroll = (ColumnCursor2) scrollState;
                    if (start != 0) {
                        EntryFactory.skipColumnRows(start, cursors,
                            scroll.columnIndexes, scroll.cursor,
                            scrollState.condition, session);
                    }

                    EntryFactory.fetchColumnRows(cursors, values,
                                                        rowStore,
                                                        lockManager,
                                                        scroll,
                                                        batch,
                                                        scroll.rowIterator != null &&
                                                        scrollState.condition ==
                                                        null &&
                                                        currentRow == 0,
                                                        session);
                }
                fetchedCount = rowStore.size();

                // A short fetch means the cursors ran out: 7 rows back for a batch of 50 at
                // currentRow 40 gives knownTotal 47 when delta is at most 1.
                if (fetchedCount < batch) {
                    // A forward step from an empty window after the end is undone, so currentRow
                    // stays at the total.
                    if (fetchState == FETCH_DONE &&
                        savedFetchedCount == 0 && delta > 0) {
                        currentRow -= delta;
                    }
                    knownTotal = (delta <= 1 ? currentRow + fetchedCount :
                                  fetchRows(true));
                    fetchState = FETCH_DONE;
                } else if (batch == 0) {
                    knownTotal = currentRow;
                    fetchState = FETCH_PARTIAL;
                } else {
                    fetchState = FETCH_IDLE;
                }

                // Nothing fetched: a backward move parks before the first row, a forward one after
                // the last with currentRow at knownTotal.
                if (fetchedCount < 1) {
                    if (delta < 0) {
                        cursorRow = -1;
                        currentRow = -1;
                    } else {
                        cursorRow = 0;
                        currentRow = knownTotal;
                    }
                    rowData = null;
                    return false;
                } else if (cursors.length == 1 &&
                           cursors[0] instanceof ResultSetBase) {
                    // A record left pending in the single cursor's session is applied to the
                    // scroll plan after the fetch, then cleared.
                    RowData data = ( (ResultSetBase) cursors[0]).getSession();
                    if (data.getPendingRecord() != null) {
                        applyStatement(data.getPendingRecord());
                        data.clearPending();
                    }
                }
                // The fetch started at the target row, so it is the window's first entry.
                cursorRow = 0;
            }
        }
        rowData = (Object[]) rowStore.get(cursorRow);
        return true;
    }

    /**
     * Each fetched row ends with a FlaggedBytes holding the record key; with no current row this
     * throws, and a row whose last value is not a FlaggedBytes yields null.
     */
    private byte[] getRowKey() throws SQLException {
        try {
            return ( (FlaggedBytes) rowData[rowData.length - 1]).data;
        } catch (NullPointerException ex) {
            if (cursorRow == Integer.MIN_VALUE) {
                throw SQLState.SQLException(
                    "ResultSet.refreshRow(), ResultSet.deleteRow(), and ResultSet.updateRow() can't be called when on the insert row.",
                    139264);
            } else {
                throw SQLState.SQLException(
                    "Please move the cursor to a data row first.",
                    139264);
            }
        } catch (ClassCastException ex) {
        }
        return null;
    }


    /**
     * Takes a 1-based index; columnUpdated is written first, so a bad index fails there and the
     * error reports it in 1-based form.
     */
    public void updateObject(int index, Object value) throws SQLException {
        try {
            --index;
            columnUpdated[index] = true;
            updateValues[index] = value;
            rowDirty = true;
        } catch (NullPointerException ex) {
            throw SQLState.SQLException(
                "ResultSet is not updatable.",
                139264);
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw SQLState.SQLException(
                "An incorrect columnIndex:" +
                 (++index) + ".",
                217346);
        }
    }

    public int getConcurrency() {
        return concurrency;
    }

    public boolean rowUpdated() throws SQLException {
        return checkRowFlag((byte) 2);
    }

    public boolean rowInserted() throws SQLException {
        return checkRowFlag((byte) 4);
    }

    public boolean rowDeleted() throws SQLException {
        return checkRowFlag((byte) 1);
    }

    /**
     * Tests a flag bit on the row's trailing FlaggedBytes (1 deleted, 2 updated, 4 inserted); a
     * row ending in anything else reports false.
     */
    private boolean checkRowFlag(byte flag) {
        try {
            return FlaggedBytes.hasFlag(
                (FlaggedBytes) rowData[rowData.length - 1], flag);
        } catch (ClassCastException ex) {
            return false;
        }
    }

    /**
     * Writes the type, alias, mode and column values, then walks every row with beforeFirst and
     * next, writing each row as its length and elements and ending with -1; readObject reads them
     * in the same order, and the cursor is left after the last row.
     */
    private void writeObject(java.io.ObjectOutputStream stream) throws
        IOException {
        try {
            switch (getType()) {
                // A scroll-sensitive result is written as scroll-insensitive.
                case ResultSet.TYPE_SCROLL_SENSITIVE: {
                    stream.writeInt(ResultSet.TYPE_SCROLL_INSENSITIVE);
                    break;
                }
                default: {
                    stream.writeInt(getType());
                }
            }
            stream.writeObject(session.tableAlias);
            stream.writeInt(session.mode);
            stream.writeInt(values.length);
            for (int index = 0; index < values.length; ++index) {
                stream.writeObject(values[index]);
            }
            beforeFirst();
            while (next()) {
                stream.writeInt(rowData.length);
                for (int index = 0; index < rowData.length; ++index) {
                    stream.writeObject(rowData[index]);
                }
            }
            stream.writeInt( -1);
        } catch (SQLException ex) {
            // SQL failures surface as an IOException that carries only the message.
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Rebuilds a read-only, fully loaded result with no cursors and fetchedCount -1; the stored
     * type is read and then replaced by TYPE_SCROLL_INSENSITIVE.
     */
    private void readObject(java.io.ObjectInputStream stream) throws IOException,
        ClassNotFoundException {
        setResultSetType(stream.readInt());
        setResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE);
        try {
            session = new CacheSettings(0, null, null, null);
        } catch (SQLException ex) {
        }
        session.tableAlias = (String) stream.readObject();
        session.mode = stream.readInt();
        int valueCount = stream.readInt();

        Object[] restored = new Object[valueCount];
        for (int index = 0; index < valueCount; ++index) {
            restored[index] = stream.readObject();
        }

        initRows(restored);
        rowStore = new com.valsalia.global.ObjectList(500);

        int rowLength;
        // A negative length ends the rows, matching the -1 that writeObject writes last.
        while ( (rowLength = stream.readInt()) >= 0) {
            Object[] row = new Object[rowLength];
            for (int index = 0; index < rowLength; ++index) {
                row[index] = stream.readObject();
            }
            rowStore.add(row);
        }

        concurrency = ResultSet.CONCUR_READ_ONLY;
        fetchDirection = ResultSet.FETCH_FORWARD;
        fetchSize = 0;
        fetchedCount = -1;
        currentRow = -1;
        cursorRow = -1;
        savedRow = -1;
        knownTotal = rowStore.size();
        lockManager = new TimeoutTask("");
    }

    /**
     * Only a multi-table scroll applies the pending record to its plan; a column scroll ignores
     * it.
     */
    protected void applyStatement(ByteRecordBase record) throws SQLException {
        if (scrollState instanceof MultiTableScroll) {
            EntryFactory.applyRecord(null,
                                                ( (MultiTableScroll) scrollState).plan,
                                                cursors, record);
        }
    }

    /**
     * Rows in the current window, or all rows when fully loaded.
     */
    private int getRowCount2() {
        return (fetchedCount < 0 ? rowStore.size() : fetchedCount);
    }

    /**
     * Total rows: the rowStore size when fully loaded, else knownTotal if set, else a count
     * through EntryFactory, capped at maxRows and not stored.
     */
    public int fetchRows(boolean doFetch) throws SQLException {
        if (fetchedCount < 0) {
            return rowStore.size();
        } else if (knownTotal >= 0) {
            return knownTotal;
        } else {
            int count = EntryFactory.countRows(cursors, scrollState, doFetch);
            if (count > scrollState.maxRows) {
                count = scrollState.maxRows;
            }
            return count;
        }
    }

    /**
     * Installs the scroll state with a fetch size capped at maxRows; if_true selects window mode
     * (fetchedCount 0), while false keeps every row in rowStore (-1).
     */
    protected void setScroll(RowContext scroll,
                                      boolean if_true) throws SQLException {
        if (scroll != null) {
            scrollState = scroll;
            fetchSize = scroll.batchSize;
            if (fetchSize > scroll.maxRows) {
                fetchSize = scroll.maxRows;
            }
        }

        cursorRow = -1;
        savedRow = -1;
        fetchedCount = if_true ? 0 : -1;
    }

    /**
     * Prepares the scroll state's cursors from their start, lowers maxRows when percent is below
     * 100, then rewinds to the first row.
     */
    protected void applyFetchPlan() throws SQLException {
        int start = 0;
        if (scrollState != null) {
            if (scrollState instanceof MultiTableScroll) {
                MultiTableScroll scroll = (MultiTableScroll) scrollState;
                if (scroll.subqueries != null) {
                    for (int index = 0; index < scroll.subqueries.length; index++) {
                        scroll.subqueries[index].reopen();
                    }
                }
                scroll.tableIndex = start;

                EntryFactory.prepareScroll(scroll.positions, start, scroll.plan,
                    cursors, lockManager, 48,
                    scroll.maxRows, session);

                // Shrink the row limit when only a percentage of rows is wanted
                if (scrollState.percent < 100) {
                    int realCount = EntryFactory.countRows(cursors, scrollState, true);
                    // Integer arithmetic: 250 rows at 10 percent give 25, and 9 rows at 10 percent
                    // give 0.
                    int estimated = realCount * scrollState.percent / 100;
                    if (estimated < scrollState.maxRows) {
                        scrollState.maxRows = estimated;
                    }
                }

                EntryFactory.restorePosition(cursors[scroll.tableIndex],scroll.positions[scroll.tableIndex][scroll.tableIndex]);
            } else {
                ColumnCursor2 scroll = (ColumnCursor2) scrollState;
                if (scroll.source != null) {
                    if (scroll.rowIterator != null) {
                        scroll.rowIterator.release();
                    }
                    EntryFactory.prepareColumnScroll(scroll, scroll.source.condition,
                        cursors,
                        scroll.source.columns, scroll.rowIterator, lockManager,
                        scroll.maxRows, session);
                }
                if (scrollState.percent < 100) {
                    int realCount = EntryFactory.countRows(cursors, scrollState, true);
                    int estimated = realCount * scrollState.percent / 100;
                    if (estimated < scrollState.maxRows) {
                        scrollState.maxRows = estimated;
                    }
                }

                EntryFactory.rewind( ((ColumnCursor2) scrollState).cursor);
            }
        }
    }

    /**
     * Queues each marked value with updateObject, then updateRow writes them; with null values,
     * updateRow still applies any changes already pending.
     */
    public void setMarkedRowValues(boolean[] changed, Object[] newValues) throws SQLException {
        if (newValues != null) {
            for (int index = 0; index < changed.length; index++) {
                if (changed[index]) {
                    updateObject(index + 1, newValues[index]);
                }
            }
        }
        updateRow();
    }

    /**
     * Fills every column from newValues, which needs at least one entry per column, then inserts
     * the row; the cursor stays on the insert row.
     */
    public void setRowValues(Object[] newValues) throws SQLException {
        moveToInsertRow();
        if (newValues != null) {
            for (int index = 0; index < columnUpdated.length; index++) {
                updateObject(index + 1, newValues[index]);
            }
        }
        insertRow();
    }

    /**
     * Detaches the cursors, readers and scroll state without closing them and switches to fully
     * loaded mode, so a later close leaves them open.
     */
    protected void reset() {
        cursors = null;
        readers = null;
        scrollState = null;
        fetchedCount = -1;
    }
}
