package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.IntObjectMap;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlDateUtil;
import com.valsalia.sql.common.Column;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Vector;

/**
 * common table accessor. This class is responsible for resolving cell value
 * using expressions.
 * 
 */
public class FileTable extends BaseTable {

    /**
     * Maps a row position to a one-row buffer copy, filled by loadRow in mode 1 and dropped per
     * row by addRowMark.
     */
    private IntObjectMap rowCache = new IntObjectMap();

    /**
     * constructor
     */
    protected FileTable(Transaction session, String path, Column type, int mode, CacheSettings settings) {
        super(session, path, type, mode, settings);
    }

    /**
     * get file based table
     */
    protected AbstractLockingTable getTable() throws SQLException {
        return (AbstractLockingTable) requireHandle();
    }

    /**
     * Checks row rowPos on the table; negative positions fail.
     */
    protected boolean seekRow(int rowPos) throws SQLException {
        // Negative positions are rejected without touching the table.
        if (rowPos < 0)
            return false;
        return getTable().isLocked(rowPos);
    }

    /**
     * match key
     */
    protected boolean matchKey(Object key, byte[] b) throws SQLException {
        int locator = ByteConverter.bytesToInt(b);
        // Both a failed tryLock and an SQLException from acquireLock give false; neither error is
        // passed on.
        if (!tryLock(locator)) {
            return false;
        }
        try {
            // force lock
            getTable().acquireLock(key,locator,false,cacheSettings.timeout);
            return true;
        }
        catch (SQLException t) {
            return false;
        }
    }

    /**
     * matchKey without locking.
     */
    protected boolean matchKeyCached(Object key, byte[] b) throws SQLException {
        return getTable().isEqualKey(key, b);
    }

    /**
     * fetch table rows to lst
     */
    public void fetchRows(Vector lst) throws SQLException {
        // Rows are filled only when the handle is not usable; otherwise lst is left unchanged.
        if (!isHandleUsable()) {
            getTable().fillRows(lst);
        }
    }

    /**
     * Builds a result set from the fetched rows.
     */
    public ResultSet toResultSet() throws SQLException {
        Vector lst = new Vector();
        fetchRows(lst);
        return getTable().buildResultSet(lst, ownerName);
    }

    /**
     * Move the column m offset from current position.
     */
    protected boolean moveRelative(Cursor2 buffer, int m) throws SQLException {
        // Stepping forward from the last counted row forces a full count, so rows beyond the
        // current count become reachable. Error code 721152 from that count is ignored; others are
        // rethrown.
        if (m == 1 && getRowPosition(buffer) + 1 == getRowCount(false)) {
            // the last row moved to

            try {
                getRowCount(true);
            }
            catch (SQLException e) {
                // error 721152 is tolerated here
                if (e.getErrorCode() != 721152) {
                    throw e;
                }
            }
        }

        // offset minus position is the first row of the loaded block. For example, offset 12,
        // position 2 and count 5 cover rows 10..14: m=1 stays in the block at position 3,
        // while m=3 (row 15) loads.
        int rowPos = ((OffsetRowBuffer) buffer).offset + m;
        ((OffsetRowBuffer) buffer).offset = ((OffsetRowBuffer) buffer).offset - buffer.position;
        if (rowPos < ((OffsetRowBuffer) buffer).offset + buffer.count
            && ((OffsetRowBuffer) buffer).offset <= rowPos) {
            buffer.position = rowPos - ((OffsetRowBuffer) buffer).offset;
            ((OffsetRowBuffer) buffer).offset = rowPos;
            return true;
        }

        // Here offset still holds the block start, not rowPos.
        return loadRow(rowPos, buffer, buffer.mode);
    }

    /**
     * load row rowPos into buffer.
     */
    protected boolean loadRow(int rowPos, Cursor2 buffer, int mode) throws SQLException {
        // A cached copy is served first, whatever the mode.
        Cursor2 pending = (Cursor2) rowCache.get(rowPos);
        if (pending != null) {
            buffer.copyFrom(pending);
            return true;
        }

        if (mode == 1) {
            boolean ok = getTable().readRecords(session, rowPos, mode, buffer, cacheSettings.timeout) > 0;
            // Only single-row loads in mode 1 are cached. When the cache exceeds the default size
            // it is emptied as a whole.
            if (buffer.count == 1) {
                // keep this pending buffer's data
                Cursor2 ev = getTable().getRowBuffer(this, 1);
                ev.copyFrom(buffer);
                if (rowCache.size() > getDefaultCacheSize()) {
                    rowCache.clear();
                }
                rowCache.put(ev.computeIndex(0), ev);
            }
            return ok;
        }
        return getTable().readRecords(session, rowPos, mode, buffer, cacheSettings.timeout) > 0;
    }

    /**
     * Bulk copy the rows in result set rs to table with column indextes.
     */
    protected int copyFromResultSet(int[] indexes, ResultSet set) throws SQLException {
        AbstractLockingTable tf = getTable();
        tf.onEvent(this);
        int rows = 0;
        // One buffer is reused for every row.
        Object[] buffer = new Object[indexes.length];
        boolean applyOffsets = false;
        Calendar cal = calendar;
        while (set.next()) {
            for (int i = 0; i < indexes.length; i++) {
                Object val = set.getObject(i + 1);
                // use calendar
                if (val instanceof java.util.Date && cal != null) {
                    if (val instanceof java.sql.Date) {
                        val = SqlDateUtil.utilDateToSqlDate(
                            (java.sql.Date) val,
                            cal,
                            applyOffsets);
                    }
                    else if (val instanceof java.sql.Time) {
                        val = SqlDateUtil.toSqlTime((java.sql.Time) val, cal, applyOffsets);
                    }
                    else {
                        val = SqlDateUtil.toTimestamp(
                            (java.util.Date) val,
                            cal,
                            applyOffsets);
                    }
                }
                buffer[i] = val;
            }
            // Each row is written as soon as it is read; the returned count is the number of rows
            // read.
            tf.updateRows(this, indexes, buffer, null, cacheSettings, ownerName);
            rows++;
        }
        return rows;
    }

    /**
     * insert a row from values to columns of this table.
     */
    protected int insertRows(int[] indexes, Object[] newValues, Object[] resultRows) throws SQLException {
        AbstractLockingTable tb = getTable();
        tb.onEvent(this);
        return tb.updateRows(this, indexes, newValues, resultRows, cacheSettings, ownerName);
    }

    /**
     * Applies values to row dir after dropping it from the row cache.
     */
    protected int updateRows(Cursor2 pos, int dir, int[] cols, Object[] subRows, Object[] resultRows, int[] indexes, boolean safe)
        throws SQLException {
        // The cached copy is dropped first, so loadRow will not serve the old values.
        addRowMark(dir);
        return getTable().readBatch(this, dir, pos, cols, subRows, resultRows, indexes, safe, cacheSettings, ownerName);
    }

    /**
     * Make row rowIndex visible or not visible.
     */
    protected boolean setRowVisible(int rowIndex, boolean visible) throws SQLException {
        // The cached copy is dropped before the visibility change, as in updateRows.
        addRowMark(rowIndex);
        return getTable().tryLock(this, rowIndex, visible, cacheSettings, ownerName);
    }

    /**
     * If this value has not been loaded in the row buffer, load it first,
     * then return it.
     */
    protected Object getCellValue(Cursor2 buffer, IndexedFieldDescriptor info, int runtimeRow, String encoding) throws SQLException {
        // Position 0 is the before-first position set by resetRow and yields null.
        if (getRowPosition(buffer) == 0) {
            return null;// null row
        }

        try {
            // Each cell is evaluated at most once per buffer slot; the loaded flags record which
            // cells are done.
            if (buffer.loaded[buffer.position][info.sourceIndex] == false) {
                buffer.cells[buffer.position][info.sourceIndex] = getTable()
                    .evaluate(buffer.rows[buffer.position], info, runtimeRow, encoding);
                buffer.loaded[buffer.position][info.sourceIndex] = true;
            }
            return buffer.cells[buffer.position][info.sourceIndex];
        }
        catch (NullPointerException e) {
            throw SQLState.SQLException("Maybe you are trying to access a closed table " + getName(), 393216);
        }
    }

    /**
     * Returns the row position of buffer.
     */
    protected int getRowPosition(Cursor2 buffer) throws SQLException {
        return ((OffsetRowBuffer) buffer).offset;
    }

    /**
     * reset current row to nonexistent position.
     */
    protected void resetRow(Cursor2 buffer) throws SQLException {
        ((OffsetRowBuffer) buffer).offset = 0; // the very beginning
        buffer.position = 0;
        buffer.count = 0;
    }

    /**
     * reset current row to the position after the last row.
     */
    protected void resetRowToEnd(Cursor2 buffer) throws SQLException {
        ((OffsetRowBuffer) buffer).offset = getRowCount(false) + 1; // the very
                                                                    // end
        buffer.position = 0;
        buffer.count = 0;
    }

    /**
     * Hands base back to the table; errors are ignored.
     */
    protected void onCursorOpen(RowData base) {


        // Errors while recycling are ignored, so opening a cursor never fails here.
        try {
            getTable().recycleBuffer(base);
        }
        catch (SQLException e) {
            // ignore error
        }
    }

    /**
     * Drops row rowIndex from the row cache.
     */
    protected void addRowMark(int rowIndex) {
        rowCache.remove(rowIndex);
    }

    /**
     * clear cache
     */
    protected void clearCache() {
        rowCache.clear();
    }
}
