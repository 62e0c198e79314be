/*
 * Implements a JDBC ResultSet whose rows come from a remote data source: movement, row changes,
 * warnings and state checks are delegated to dataSource, while column reads are served from a
 * local row cache. Relative movement (next, previous, relative) walks a cached block of rows and
 * fetches a new block only when the cursor leaves it; absolute movement (first, last, absolute,
 * beforeFirst, afterLast) replaces the cache with the single current row. Every typed getter reads
 * rowCache[cachePos] through columnValue and converts the raw value with ValueConverter, using the
 * column's type name. For updatable sets, pending values and changed-column flags are collected
 * locally and sent by updateRow or insertRow; calls that act on the server's current row first run
 * ensureRowLoaded to realign it with getRow(). Column labels are resolved to 1-based indexes
 * through findColumn.
 */
package com.valsalia.sql.remote;

import java.sql.SQLXML;
import java.sql.RowId;
import java.sql.NClob;
import java.sql.SQLFeatureNotSupportedException;
import com.valsalia.global.ObjectIntMap;
import com.valsalia.global.SQLState;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.common.ColumnInfo;
import com.valsalia.sql.common.ResultSetMetaDataImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * <p>Description: ResultSet implementation for the remote driver.</p>
 */
public class RemoteResultSet2 implements ResultSet {
    /**
     * Receives every fetch, positioning, update and status call; this class keeps only the cursor
     * bookkeeping and the cached rows.
     */
    private RemoteProtocol dataSource;
    /**
     * Supplies the column descriptions, the concurrency mode and the cursor name; its column count
     * sizes the update arrays and bounds valid column indexes.
     */
    private RowBase info;
    /**
     * Maps column labels to zero-based positions; built once in the constructor from info.columns.
     */
    private transient ObjectIntMap columnMap = null;
    private transient RemoteStatement statement = null;
    private transient boolean updating;
    /**
     * One flag per column, set by updateObject and cleared by discardUpdates; null for read-only
     * sets, so any update attempt fails with the "not updatable" error.
     */
    private transient boolean[] updatedFlags = null;
    /**
     * Pending column values, indexed from zero like updatedFlags; the array has one slot more than
     * there are columns, and the loop in discardUpdates only clears the column slots.
     */
    private transient Object[] rowValues = null;
    /**
     * Number of rows requested per forward block in moveCursor; always at least 1, and held at 1
     * for updatable sets.
     */
    private transient int fetchSize;
    /**
     * The block of rows currently held locally; null until the first move, and empty after a fetch
     * or absolute move that found no row.
     */
    private transient Object[][] rowCache = null;
    /**
     * getRow() returns this plus one, so -1 means before the first row and getRow() reports 0.
     */
    private transient int rowIndex = -1; //rowIndex is 0 base
    /**
     * Date, time and timestamp getters without a Calendar pass this value on; it is null when
     * there is no statement.
     */
    public Calendar getCalendar() {
        if (this.statement != null) {
            return this.statement.getCalendar();
        }
        return null;
    }

    /**
     * Index into rowCache of the current row; Integer.MIN_VALUE while on the insert row, which
     * makes columnValue report a cursor error.
     */
    private transient int cachePos = 0;
    /**
     * cachePos saved by moveToInsertRow and put back by restorePosition.
     */
    private transient int savedRow = -1;
    /**
     * Only ever assigned FETCH_FORWARD, so getFetchDirection reports FETCH_FORWARD whatever
     * direction was accepted.
     */
    private transient int fetchDirection = ResultSet.FETCH_FORWARD;
    /**
     * Affects only getType and the forward-only check in setFetchDirection; moveCursor and
     * moveToRow behave the same for every type.
     */
    private int type = ResultSet.TYPE_SCROLL_INSENSITIVE;
    /**
     * The raw value from the latest successful columnValue call; wasNull reads it, and a failed
     * read leaves it unchanged.
     */
    private Object lastValue = null;
    /**
     * Set by close so a second close returns at once without calling dataSource.close again.
     */
    private boolean closed = false;


    RemoteResultSet2(RemoteProtocol dataSource, RemoteStatement statement,
                     RowBase info,
                     int fetchSize) throws SQLException {
        this.dataSource = dataSource;
        this.statement = statement;
        this.info = info;
        this.fetchSize = fetchSize;
        // Zero or negative fetch sizes fall back to 10 rows per block.
        if (this.fetchSize <= 0) {
            this.fetchSize = 10;
        }
        // Updatable sets request one row per block and get their flag and value arrays here;
        // read-only sets leave both arrays null.
        if (this.getConcurrency() == ResultSet.CONCUR_UPDATABLE) {
            this.fetchSize = 1;
            this.updatedFlags = new boolean[info.columns.length];
            this.rowValues = new Object[ (info.columns.length) + 1];
        }
        // findColumn adds one to the positions stored here, giving JDBC's 1-based indexes.
        columnMap = ColumnInfo.buildLookup(info.columns);
    }


    /**
     * Changing the type later alters getType and the fetch-direction check only, not how rows are
     * fetched.
     */
    protected void setType(int type) {
        this.type = type;
    }

    /**
     * Reads the column from the current cached row and records it for wasNull; columnIndex is
     * 1-based, so column 1 is slot 0.
     */
    private Object columnValue(int columnIndex) throws SQLException {
        try {
            return lastValue = rowCache[cachePos][columnIndex - 1];
        }
        catch (NullPointerException e) {
            throw SQLState.SQLException(
                    "Please move the cursor to a data row first!",
                    139264);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // An empty cache (cachePos 0 with length 0) or the insert-row marker puts cachePos out
            // of range; any other index error means the column number is wrong.
            if (cachePos < 0 || cachePos >= rowCache.length) {
                throw SQLState.SQLException(
                        "Please move the cursor to a data row first!",
                        139264);
            }
            throw SQLState.SQLException("Invalid column index: " + columnIndex,
                                        217346);
        }
    }

    /**
     * Shared by next, previous and relative; synchronized because it changes cachePos, rowCache
     * and rowIndex together.
     */
    private synchronized boolean moveCursor(int offset) throws SQLException {
        cachePos += offset;
        // Inside the current window only cachePos changes; no rows are fetched.
        if (rowCache != null && cachePos >= 0 && cachePos < rowCache.length) {
        }
        else {
            // With no cache or a one-row cache the shift is 0, so after an absolute move next()
            // gives cachePos 1 and requests fetchSize rows starting at offset 1. Example for
            // relative(25) from cachePos 2 in a 10-row cache: cachePos 27, shift 9, fetch from
            // offset 18.
            int shift = 0;
            if (rowCache != null && rowCache.length > 1) {
                shift = rowCache.length - 1;
            }
            // When the cursor leaves the cached window, a new block is fetched. Going forward it
            // starts at cachePos less (length - 1), going backward it is one row wide and also starts
            // at cachePos less (length - 1). Example: with a 10-row cache, next() from cachePos 9
            // gives cachePos 10 and shift 9, so the fetch starts at offset 1 for fetchSize rows.
            rowCache = dataSource.fetchRows(cachePos - shift, cachePos >= 0?fetchSize : 1);
            // The new block always starts at the current row, whichever direction the cursor
            // moved.
            cachePos = 0;
        }
        // rowIndex moves by offset even when the fetch returns no rows, so after next() returns
        // false getRow() is one past the last row number.
        rowIndex += offset;
        // A move inside the window always returns true, since the window then holds at least the
        // current row.
        return rowCache.length > 0;
    }

    /**
     * Backs first, last, absolute, beforeFirst, afterLast and the realignment in ensureRowLoaded;
     * on success it leaves a one-row cache holding the data source's current row.
     */
    private synchronized boolean moveToRow(int row) throws SQLException {
        boolean result;
        // Row 0 means before the first row; the data source is reset and no row is loaded, so the
        // result is false.
        if (row == 0) {
            result = false;
            dataSource.beforeFirst();
            rowIndex = -1;
        }
        else {
            result = dataSource.absolute(row);
            // after a failed move, or one back from the last row, the data source tells the row it is on
            rowIndex = result && row > 0 ? row - 1 : this.getRowCount() - 1;
        }
        // Every absolute move resets the cache index, since the new cache holds only this row.
        this.cachePos = 0;
        if (result) {
            // The one-slot array is reused when it already has that size, avoiding a new
            // allocation on repeated absolute moves.
            if (rowCache == null || rowCache.length != 1) {
                rowCache = new Object[1][];
            }
            rowCache[0] = dataSource.getCurrentRow();
        }
        else {
            // An empty cache makes column reads fail with the cursor message, and a following
            // next() starts a fresh fetch at cachePos 1 with shift 0.
            rowCache = new Object[0][];
        }
        return result;
    }

    /**
     * Before a call that acts on the data source's current row, a missing or multi-row cache is
     * replaced by re-running moveToRow(getRow()); with no cache yet getRow() is 0, which resets to
     * before the first row. A one-row or empty cache is taken as already matching.
     */
    private void ensureRowLoaded() throws SQLException {
        if (rowCache == null || rowCache.length > 1) {
            moveToRow(this.getRow());
        }
    }

    private int getRowCount() throws SQLException {
        return dataSource.getRowCount();
    }

    /**
     * Column numbers are 1-based; an index outside the column array raises
     * ArrayIndexOutOfBoundsException here.
     */
    private String getColumnTypeName(int columnIndex) throws SQLException {
        return info.columns[columnIndex - 1].getTypeName();
    }

    public BigDecimal getBigDecimal(String columnLabel, int scale) throws
            SQLException {
        return this.getBigDecimal(this.findColumn(columnLabel), scale);
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale) throws
            SQLException {
        // A negative scale is rejected before the column is read, so lastValue keeps its earlier
        // value.
        if (scale < 0) {
            throw SQLState.SQLException(
                    "The scale value of ResultSet.getBigDecimal should >=0",
                    139299);
        }
        return ValueConverter.toScaledBigDecimal(this.columnValue(columnIndex), scale,
                                this.getColumnTypeName(columnIndex));
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        // Unicode streams are served exactly like ASCII streams, with the same converter.
        return getAsciiStream(columnIndex);
    }

    public InputStream getUnicodeStream(String columnLabel) throws
            SQLException {
        return this.getUnicodeStream(this.findColumn(columnLabel));
    }

    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        // The metadata's read-only flag is true for every concurrency other than CONCUR_UPDATABLE.
        return new ResultSetMetaDataImpl(this.getConcurrency() !=
                                         ResultSet.CONCUR_UPDATABLE,
                                         info.columns);
    }

    public int findColumn(String name) throws SQLException {
        // A negative result from the map is taken to mean the label is unknown.
        int index = columnMap.get(name);
        if (index < 0) {
            throw SQLState.SQLException("Invalid column name: " + name,
                                        213249);
        }
        // Zero-based position 2 becomes column 3.
        return index + 1;
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        return ValueConverter.toInputStream(this.columnValue(columnIndex),
                                   this.getColumnTypeName(columnIndex));
    }

    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        return this.getAsciiStream(this.findColumn(columnLabel));
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return ValueConverter.toBigDecimal(this.columnValue(columnIndex),
                               this.getColumnTypeName(columnIndex));
    }

    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return this.getBigDecimal(this.findColumn(columnLabel));
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        return ValueConverter.toBinaryStream(this.columnValue(columnIndex),
                                    this.getColumnTypeName(columnIndex));
    }

    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        return this.getBinaryStream(this.findColumn(columnLabel));
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        return ValueConverter.toBoolean(this.columnValue(columnIndex));
    }

    public boolean getBoolean(String columnLabel) throws SQLException {
        return this.getBoolean(this.findColumn(columnLabel));
    }

    public byte getByte(int columnIndex) throws SQLException {
        return ValueConverter.toByte(this.columnValue(columnIndex),
                               this.getColumnTypeName(columnIndex));
    }

    public byte getByte(String columnLabel) throws SQLException {
        return this.getByte(this.findColumn(columnLabel));
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        return ValueConverter.toByteArray(this.columnValue(columnIndex),
                               this.getColumnTypeName(columnIndex));
    }

    public byte[] getBytes(String columnLabel) throws SQLException {
        return this.getBytes(this.findColumn(columnLabel));
    }

    public Date getDate(int columnIndex) throws SQLException {
        // Uses the statement's calendar, which may be null when there is no statement.
        return getDate(columnIndex, getCalendar());
    }

    public Date getDate(String columnLabel) throws SQLException {
        return this.getDate(this.findColumn(columnLabel));
    }

    public double getDouble(int columnIndex) throws SQLException {
        return ValueConverter.toDouble(this.columnValue(columnIndex),
                                  this.getColumnTypeName(columnIndex),
                                  null);
    }

    public double getDouble(String columnLabel) throws SQLException {
        return this.getDouble(this.findColumn(columnLabel));
    }

    public float getFloat(int columnIndex) throws SQLException {
        return ValueConverter.toFloat(this.columnValue(columnIndex),
                                this.getColumnTypeName(columnIndex));
    }

    public float getFloat(String columnLabel) throws SQLException {
        return this.getFloat(this.findColumn(columnLabel));
    }

    public int getInt(int columnIndex) throws SQLException {
        return ValueConverter.toInt(this.columnValue(columnIndex),
                               this.getColumnTypeName(columnIndex));
    }

    public int getInt(String columnLabel) throws SQLException {
        return this.getInt(this.findColumn(columnLabel));
    }

    public long getLong(int columnIndex) throws SQLException {
        return ValueConverter.toLong(this.columnValue(columnIndex),
                                    this.getColumnTypeName(columnIndex));
    }

    public long getLong(String columnLabel) throws SQLException {
        return this.getLong(this.findColumn(columnLabel));
    }

    public Object getObject(int columnIndex) throws SQLException {
        // Returns the cached value itself, with no conversion by column type.
        return this.columnValue(columnIndex);
    }

    public Object getObject(String columnLabel) throws SQLException {

        return this.getObject(this.findColumn(columnLabel));

    }

    public short getShort(int columnIndex) throws SQLException {
        return ValueConverter.toShort(this.columnValue(columnIndex),this.getColumnTypeName(columnIndex));
    }

    public short getShort(String columnLabel) throws SQLException {
        return this.getShort(this.findColumn(columnLabel));
    }

    public String getString(int columnIndex) throws SQLException {
        return ValueConverter.toStr(this.columnValue(columnIndex),
                                  this.getColumnTypeName(columnIndex));
    }

    public String getString(String columnLabel) throws SQLException {
        return this.getString(this.findColumn(columnLabel));
    }

    public Time getTime(int columnIndex) throws SQLException {
        return getTime(columnIndex, getCalendar());
    }

    public Time getTime(String columnLabel) throws SQLException {
        return this.getTime(this.findColumn(columnLabel));
    }

    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        return this.getTime(this.findColumn(columnLabel), cal);
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        return getTimestamp(columnIndex, getCalendar());
    }

    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return this.getTimestamp(this.findColumn(columnLabel));
    }

    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws
            SQLException {
        return this.getTimestamp(this.findColumn(columnLabel), cal);
    }

    public void close() throws SQLException {
        // Returns at once on a repeated call; closed is set before dataSource.close, so a close
        // that throws is not retried.
        if (closed) {
            return;
        }
        closed = true;
        Throwable t = null;
        dataSource.close();
        if (t != null) {
            throw RemoteResultSet2.<RuntimeException>sneakyThrow(t);
        }
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public boolean wasNull() throws SQLException {
        // True before any column has been read, since lastValue starts as null.
        return lastValue == null;
    }

    public String getCursorName() throws SQLException {
        // A null cursor name is treated as a read-only set and raises an error instead of
        // returning null.
        if (info.cursorName == null) {
            throw SQLState.SQLException(
                    "That CONCUR_READ_ONLY resultSet hasn't cursorName.",
                    393216);
        }
        return info.cursorName;
    }

    public SQLWarning getWarnings() throws SQLException {
        // Warnings are kept by the data source; this class stores none itself.
        return dataSource.fetchWarnings();
    }

    public void clearWarnings() throws SQLException {
        dataSource.clearRemoteWarnings();
    }

    synchronized public boolean next() throws SQLException {
        // Moves one row forward within the cache, fetching a new block only when the cursor leaves
        // it.
        return moveCursor(1);
    }

    public int getConcurrency() throws SQLException {
        return info.concurrency;
    }

    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        return ValueConverter.toDateWithCalendar(this.columnValue(columnIndex), cal,
                                       this.getColumnTypeName(columnIndex),
                                       null, true);
    }

    public java.sql.Time getTime(int columnIndex, Calendar cal) throws
            SQLException {
        return ValueConverter.toTimeWithCalendar(this.columnValue(columnIndex), cal,
                                       this.getColumnTypeName(columnIndex),
                                       null, true);
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws
            SQLException {
        return ValueConverter.toTimestampWithCalendar(this.columnValue(columnIndex), cal,
                                          this.getColumnTypeName(columnIndex),
                                          null, true);
    }

    public java.sql.Date getDate(String columnLabel, Calendar cal) throws
            SQLException {
        return this.getDate(this.findColumn(columnLabel), cal);
    }

    public java.io.Reader getCharacterStream(int columnIndex) throws
            SQLException {
        return ValueConverter.toReader(this.columnValue(columnIndex),
                                this.getColumnTypeName(columnIndex));
    }

    public java.io.Reader getCharacterStream(String columnLabel) throws
            SQLException {
        return this.getCharacterStream(this.findColumn(columnLabel));
    }

    public java.sql.Array getArray(int columnIndex) throws SQLException {
        Object o = this.columnValue(columnIndex);
        // A null column value is returned as null; any non-null value that is not an Array raises
        // an error naming its class.
        if (o != null && (o instanceof Array) == false) {
            throw SQLState.SQLException("Failed to get a java.sql.Array object from " + o.getClass().getName() + ": " + o, 139264);
        }
        return (Array) o;
    }

    public java.sql.Array getArray(String columnLabel) throws SQLException {
        return this.getArray(this.findColumn(columnLabel));
    }

    public java.sql.Blob getBlob(int columnIndex) throws SQLException {
        return ValueConverter.toBlob(this.columnValue(columnIndex),
                                      this.getColumnTypeName(columnIndex));
    }

    public java.sql.Blob getBlob(String columnLabel) throws SQLException {
        return this.getBlob(this.findColumn(columnLabel));
    }

    public java.sql.Clob getClob(int columnIndex) throws SQLException {
        return ValueConverter.toClob(this.columnValue(columnIndex),
                                     this.getColumnTypeName(columnIndex));
    }

    public java.sql.Clob getClob(String columnLabel) throws SQLException {
        return this.getClob(this.findColumn(columnLabel));
    }

    public java.sql.Ref getRef(int columnIndex) throws SQLException {
        Object o = this.columnValue(columnIndex);
        // Same rule as getArray: null passes through, any other non-Ref value raises an error.
        if (o != null && (o instanceof Ref) == false) {
            throw SQLState.SQLException("Failed to get a java.sql.Ref value  from " + o.getClass().getName() + ": " + o, 139264);
        }
        return (Ref) o;
    }

    public java.sql.Ref getRef(String columnLabel) throws SQLException {
        return this.getRef(this.findColumn(columnLabel));
    }

    public Object getObject(int columnIndex, Map map) throws SQLException {

        return this.columnValue(columnIndex);
    }

    public Object getObject(String columnLabel, Map map) throws SQLException {
        return this.getObject(this.findColumn(columnLabel), map);
    }


    public void setFetchDirection(int direction) throws SQLException {
        // Forward-only sets accept only FETCH_FORWARD; the check runs before the value itself is
        // validated.
        if (type == ResultSet.TYPE_FORWARD_ONLY && direction != ResultSet.FETCH_FORWARD) {
            throw SQLState.SQLException("the result set type is TYPE_FORWARD_ONLY.",
                                        139299);
        }
        switch (direction) {
            case ResultSet.FETCH_FORWARD:
            case ResultSet.FETCH_REVERSE:
            case ResultSet.FETCH_UNKNOWN:
                // All three valid directions are stored as FETCH_FORWARD.
                fetchDirection = ResultSet.FETCH_FORWARD;
                break;
            default:
                throw SQLState.SQLException("ResultSet.setFetchDirection(int direction) only accept ResultSet.FETCH_FORWARD, " +
                                            "ResultSet.FETCH_REVERSE or " +
                                            "ResultSet.FETCH_UNKNOWN",
                                            139299);
        }
    }

    public int getFetchDirection() throws SQLException {
        return fetchDirection;
    }

    public void setFetchSize(int rows) throws SQLException {
        // Zero or negative sizes are ignored and the previous size stays; a new size applies only
        // to blocks fetched later.
        if (rows > 0) {
            fetchSize = rows;
            // Updatable sets keep one row per block, whatever size is asked for.
            if (getConcurrency() == ResultSet.CONCUR_UPDATABLE) {
                fetchSize = 1;
            }
        }
    }

    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    public void insertRow() throws SQLException {
        // Sends the whole rowValues array, including values left over from earlier updates, then
        // realigns the data source with getRow().
        dataSource.insertRow(this.rowValues);
        ensureRowLoaded();
    }

    public void deleteRow() throws SQLException {
        dataSource.deleteRow();
        // Reloads the row at the same position number, so the cache shows what the data source now
        // holds there.
        moveToRow(this.getRow());
    }

    public void refreshRow() throws SQLException {
        // Discards the cached copy of the current row and fetches it again through an absolute
        // move.
        moveToRow(this.getRow());
    }

    public void updateRow() throws SQLException {
        // Without pending changes this call does nothing and sends nothing.
        if (this.updating) {
            // Realigns the data source with getRow() first so the changes are applied to this row.
            ensureRowLoaded();
            dataSource.updateRow(this.updatedFlags, rowValues);
            // Flags are cleared before the reload so the next update starts with no columns
            // marked.
            discardUpdates();
            // Reloads the row so later reads show the values as stored by the data source.
            moveToRow(this.getRow());
        }
    }

    public void cancelRowUpdates() throws SQLException {
        // Integer.MIN_VALUE in cachePos marks the insert row, where there are no row updates to
        // cancel.
        if (cachePos == Integer.MIN_VALUE) {
            throw SQLState.SQLException(
                    "ResultSet.cancelRowUpdates() called when on the insert row.",
                    139264);
        }
        this.discardUpdates();
    }

    private void discardUpdates() throws SQLException {
        // Runs only while updates are pending; the flag is dropped first, then each changed
        // column's value is reset to null.
        if (updating) {
            updating = false;
            try {
                for (int i = 0; i < updatedFlags.length; ++i) {
                    if (updatedFlags[i]) {
                        updatedFlags[i] = false;
                        rowValues[i] = null;
                    }
                }
            }
            catch (NullPointerException e) {
                throw SQLState.SQLException("ResultSet is not updatable.",
                                            139264);
            }
        }
    }

    /**
     * Only updatable sets may enter the insert row; a second call while already there keeps the
     * first saved position.
     */
    public void moveToInsertRow() throws SQLException {
        if (this.getConcurrency() != ResultSet.CONCUR_UPDATABLE) {
            throw SQLState.SQLException(
                    "Can't use ResultSet.moveToInsertRow() when it is not updatable.",
                    139264);

        }
        if (cachePos != Integer.MIN_VALUE) {
            // Pending updates of the current row are dropped; cancelRowUpdates cannot fail here
            // because cachePos is not yet the insert-row marker.
            clearWarnings();
            cancelRowUpdates();
            savedRow = cachePos;
            // Integer.MIN_VALUE marks the insert row
            cachePos = Integer.MIN_VALUE;
        }
    }

    public void moveToCurrentRow() throws SQLException {
        // For read-only sets this call does nothing.
        if (getConcurrency() == ResultSet.CONCUR_UPDATABLE) {
            restorePosition();
        }
    }

    private void restorePosition() throws SQLException {
        // Only the cache index is restored; the cached rows themselves are whatever the cache
        // holds now.
        if (cachePos == Integer.MIN_VALUE) {
            cachePos = savedRow;
        }
        // Pending values are discarded on every call, also when the cursor was not on the insert
        // row.
        discardUpdates();
    }

    /**
     * Retrieves the Statement object that produced this ResultSet object.
     * @return Statement the Statement object that produced this ResultSet
     *   object
     * @throws SQLException
     */
    public Statement getStatement() throws SQLException {
        return statement;
    }

    public boolean isBeforeFirst() throws SQLException {
        // Realigns the data source with this cursor before asking where it is; the same step
        // precedes isAfterLast, isFirst and isLast.
        this.ensureRowLoaded();
        return dataSource.isBeforeFirst();
    }

    public boolean isAfterLast() throws SQLException {
        this.ensureRowLoaded();
        return dataSource.isAfterLast();
    }

    public boolean isFirst() throws SQLException {
        this.ensureRowLoaded();
        return dataSource.isFirst();
    }

    public boolean isLast() throws SQLException {
        this.ensureRowLoaded();
        return dataSource.isLast();
    }

    public void beforeFirst() throws SQLException {
        this.moveToRow(0);
    }

    public void afterLast() throws SQLException {
        // Integer.MAX_VALUE is passed to the data source as the target row; rowIndex then comes
        // from getRowCount() if absolute reports false.
        this.moveToRow(Integer.MAX_VALUE);
    }

    public boolean first() throws SQLException {
        return this.moveToRow(1);
    }

    public int getRow() throws SQLException {
        // Reports the position this class tracks, not a value read from the data source.
        return rowIndex + 1;
    }

    public boolean last() throws SQLException {
        // -1 is passed to the data source's absolute call as the target for the last row.
        return this.moveToRow( -1);
    }

    public boolean absolute(int row) throws SQLException {
        return this.moveToRow(row);
    }

    public boolean previous() throws SQLException {
        // Moves one row back; leaving the cache fetches a new one-row block.
        return this.moveCursor(-1);
    }

    public boolean relative(int rows) throws SQLException {
        // relative(0) with a non-empty cache returns true without a fetch; larger jumps that leave
        // the cache fetch from the new position.
        return this.moveCursor(rows);
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws
            SQLException {
        // The buffer is read until full or the stream ends; past its end the tail stays zero, and
        // a negative length throws NegativeArraySizeException.
        byte[] buff = new byte[length];
        try {
            // readNBytes blocks until the buffer is full or the stream ends.
            x.readNBytes(buff, 0, buff.length);
        }
        catch (IOException ex) {
            throw SQLState.SQLException(ex.toString(),
                                        139264);
        }
        this.updateObject(columnIndex, buff);
    }

    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws
            SQLException {
        this.updateAsciiStream(this.findColumn(columnLabel), x, length);
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws
            SQLException {
        this.updateObject(columnIndex, x);
    }

    public void updateBigDecimal(String columnLabel, BigDecimal x) throws
            SQLException {
        this.updateBigDecimal(this.findColumn(columnLabel), x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws
            SQLException {
        // Same handling as updateAsciiStream: a buffer of exactly length bytes, zero-filled past
        // the end of the stream, and a negative length throws NegativeArraySizeException.
        byte[] buff = new byte[length];
        try {
            x.readNBytes(buff, 0, buff.length);
        }
        catch (IOException ex) {
            throw SQLState.SQLException(ex.toString(), 139264);
        }
        this.updateObject(columnIndex, buff);
    }

    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws
            SQLException {
        this.updateBinaryStream(this.findColumn(columnLabel), x, length);
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        this.updateObject(columnIndex, x ? Boolean.TRUE : Boolean.FALSE);
    }

    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        this.updateBoolean(this.findColumn(columnLabel), x);
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        this.updateObject(columnIndex, new Byte(x));
    }

    public void updateByte(String columnLabel, byte x) throws SQLException {
        this.updateByte(this.findColumn(columnLabel), x);
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        this.updateObject(columnIndex, x);
    }

    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        this.updateBytes(this.findColumn(columnLabel), x);
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws
            SQLException {
        // A negative length throws NegativeArraySizeException before any read.
        char[] reads = new char[length];
        try {
            x.read(reads, 0, reads.length);
        }
        catch (IOException ex) {
            throw SQLState.SQLException(ex.toString(), 139264);

        }
        this.updateObject(columnIndex, reads);
    }

    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws
            SQLException {
        this.updateCharacterStream(this.findColumn(columnLabel),reader,length);
    }

    public void updateDate(int columnIndex, Date x) throws SQLException {
        this.updateObject(columnIndex, x);
    }

    public void updateDate(String columnLabel, Date x) throws SQLException {
        this.updateDate(this.findColumn(columnLabel), x);
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        this.updateObject(columnIndex, new Double(x));
    }

    public void updateDouble(String columnLabel, double x) throws SQLException {
        this.updateDouble(this.findColumn(columnLabel), x);
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        this.updateObject(columnIndex, new Float(x));
    }

    public void updateFloat(String columnLabel, float x) throws SQLException {
        this.updateFloat(this.findColumn(columnLabel), x);
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        this.updateObject(columnIndex, new Integer(x));
    }

    public void updateInt(String columnLabel, int x) throws SQLException {
        this.updateInt(this.findColumn(columnLabel), x);
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        this.updateObject(columnIndex, new Long(x));
    }

    public void updateLong(String columnLabel, long x) throws SQLException {
        this.updateLong(this.findColumn(columnLabel), x);
    }

    public void updateNull(int columnIndex) throws SQLException {
        this.updateObject(columnIndex, null);
    }

    public void updateNull(String columnLabel) throws SQLException {
        this.updateNull(this.findColumn(columnLabel));
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        // Realigns the data source with getRow() before recording the value, also for read-only
        // sets, which then fail below.
        this.ensureRowLoaded();
        try {
            // JDBC column numbers are 1-based; the flag and value arrays are 0-based.
            --columnIndex;
            updatedFlags[columnIndex] = true;
            rowValues[columnIndex] = x;
            updating = true;
        }
        catch (NullPointerException e) {
            throw SQLState.SQLException("ResultSet is not updatable.", 139264);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // The column number is turned back to 1-based for the message. With 3 columns, column
            // 4 fails on updatedFlags even though rowValues has a fourth slot.
            throw SQLState.SQLException("An incorrect columnIndex:" + (++columnIndex) + ".", 217346);
        }
    }

    public void updateObject(int columnIndex, Object x, int scale) throws
            SQLException {
        // Non-BigDecimal numbers are scaled through the converter, e.g. an Integer 5 with scale 2
        // is converted with the column's type name; a BigDecimal or any non-number is stored
        // unchanged with no scaling.
        if (x instanceof Number && (x instanceof BigDecimal) == false) {
            x = ValueConverter.toScaledBigDecimal(x, scale, this.getColumnTypeName(columnIndex));
        }
        updateObject(columnIndex, x);
    }

    public void updateObject(String columnLabel, Object x) throws SQLException {
        this.updateObject(this.findColumn(columnLabel), x);
    }

    public void updateObject(String columnLabel, Object x, int scale) throws
            SQLException {
        this.updateObject(this.findColumn(columnLabel), x, scale);
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        this.updateObject(columnIndex, new Short(x));
    }

    public void updateShort(String columnLabel, short x) throws SQLException {
        this.updateShort(this.findColumn(columnLabel), x);
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        this.updateObject(columnIndex, x);

    }

    public void updateString(String columnLabel, String x) throws SQLException {
        this.updateString(this.findColumn(columnLabel), x);
    }

    public void updateTime(int columnIndex, Time x) throws SQLException {
        this.updateObject(columnIndex, x);
    }

    public void updateTime(String columnLabel, Time x) throws SQLException {
        this.updateTime(this.findColumn(columnLabel), x);
    }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        this.updateObject(columnIndex, x);
    }

    public void updateTimestamp(String columnLabel, Timestamp x) throws
            SQLException {
        this.updateTimestamp(this.findColumn(columnLabel), x);
    }

    public int getType() throws SQLException {
        return type;
    }

    public boolean rowUpdated() throws SQLException {
        this.ensureRowLoaded();
        // Realigns first so the answer refers to the row at getRow(); the same holds for
        // rowInserted and rowDeleted.
        return dataSource.rowUpdated();
    }

    public boolean rowInserted() throws SQLException {
        this.ensureRowLoaded();
        return dataSource.rowInserted();
    }

    public boolean rowDeleted() throws SQLException {
        this.ensureRowLoaded();
        return dataSource.rowDeleted();
    }




    public URL getURL(int columnIndex) throws SQLException {
        return ValueConverter.toURL(this.columnValue(columnIndex),
                                       this.getColumnTypeName(columnIndex));
    }

    public URL getURL(String columnLabel) throws SQLException {
        return this.getURL(this.findColumn(columnLabel));
    }


    public void updateRef(int columnIndex, Ref x) throws SQLException {
        this.updateObject(columnIndex, x);
    }

    public void updateRef(String columnLabel, Ref x) throws SQLException {
        this.updateRef(this.findColumn(columnLabel), x);
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        this.updateObject(columnIndex, x);
    }

    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        this.updateBlob(this.findColumn(columnLabel), x);
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        this.updateObject(columnIndex, x);
    }

    public void updateClob(String columnLabel, Clob x) throws SQLException {
        this.updateClob(this.findColumn(columnLabel), x);
    }

    public void updateArray(int columnIndex, Array x) throws
            SQLException {
        this.updateObject(columnIndex, x);
    }
    public void updateArray(String columnLabel, Array x) throws
            SQLException {
        this.updateArray(this.findColumn(columnLabel), x);
    }

    // Rethrows any throwable unchanged, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the unchecked cast a no-op, so a checked Throwable leaves without a throws
        // clause; the RuntimeException return type lets callers write "throw" so the compiler sees
        // the path end.
        throw (T) thrown;
    }


    // JDBC 4: national character values are plain ones, streams of a given length are streams of
    // an int length, streams without a length are read whole; labels go through findColumn

    public int getHoldability() throws SQLException {
        // Without a statement the holdability is CLOSE_CURSORS_AT_COMMIT.
        return statement == null ? ResultSet.CLOSE_CURSORS_AT_COMMIT : statement.getResultSetHoldability();
    }

    public String getNString(int columnIndex) throws SQLException {
        return getString(columnIndex);
    }

    public String getNString(String columnLabel) throws SQLException {
        return getString(findColumn(columnLabel));
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        return getCharacterStream(columnIndex);
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        return getCharacterStream(findColumn(columnLabel));
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // type.cast returns null for a null column value and throws ClassCastException when the
        // raw value is of another class; no conversion is attempted.
        return type.cast(getObject(columnIndex));
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return getObject(findColumn(columnLabel), type);
    }

    public void updateNString(int columnIndex, String value) throws SQLException {
        updateString(columnIndex, value);
    }

    public void updateNString(String columnLabel, String value) throws SQLException {
        updateString(findColumn(columnLabel), value);
    }

    public void updateNClob(int columnIndex, NClob value) throws SQLException {
        updateClob(columnIndex, value);
    }

    public void updateNClob(String columnLabel, NClob value) throws SQLException {
        updateClob(findColumn(columnLabel), value);
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        // The cast keeps only the low 32 bits: a length of 4294967301 becomes 5, and 3000000000
        // becomes negative, which makes the array allocation throw. All long-length updaters below
        // narrow the same way.
        updateCharacterStream(columnIndex, x, (int) length);
    }

    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x, (int) length);
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        updateAsciiStream(columnIndex, x, (int) length);
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        updateBinaryStream(columnIndex, x, (int) length);
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        updateCharacterStream(columnIndex, x, (int) length);
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        updateAsciiStream(findColumn(columnLabel), x, (int) length);
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        updateBinaryStream(findColumn(columnLabel), x, (int) length);
    }

    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x, (int) length);
    }

    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
        // Blob content given as a stream is stored as a byte array through the length-bounded
        // binary path.
        updateBinaryStream(columnIndex, x, (int) length);
    }

    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
        updateBinaryStream(findColumn(columnLabel), x, (int) length);
    }

    public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
        updateCharacterStream(columnIndex, x, (int) length);
    }

    public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x, (int) length);
    }

    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
        updateCharacterStream(columnIndex, x, (int) length);
    }

    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x, (int) length);
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        updateCharacterStream(columnIndex, x);
    }

    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x);
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        // ASCII streams without a length are read whole as bytes through the binary path.
        updateBinaryStream(columnIndex, x);
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        updateBinaryStream(findColumn(columnLabel), x);
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        try {
            // A null stream records a SQL NULL; otherwise the whole stream is read into memory
            // before being stored.
            updateBytes(columnIndex, x == null ? null : x.readAllBytes());
        }
        catch (IOException e) {
            // The IOException becomes the cause of the SQLException, with no message of its own.
            throw SQLState.SQLException(null, e, 139299);
        }
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        updateBinaryStream(findColumn(columnLabel), x);
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        // A null reader records a SQL NULL through updateString.
        if (x == null) {
            updateString(columnIndex, null);
            return;
        }
        try {
            java.io.StringWriter text = new java.io.StringWriter();
            // Reads the whole reader into memory; unlike the length-bounded version, the pending
            // value is a String, not a char array.
            x.transferTo(text);
            updateString(columnIndex, text.toString());
        }
        catch (IOException e) {
            throw SQLState.SQLException(null, e, 139299);
        }
    }

    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x);
    }

    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
        updateBinaryStream(columnIndex, x);
    }

    public void updateBlob(String columnLabel, InputStream x) throws SQLException {
        updateBinaryStream(findColumn(columnLabel), x);
    }

    public void updateClob(int columnIndex, Reader x) throws SQLException {
        updateCharacterStream(columnIndex, x);
    }

    public void updateClob(String columnLabel, Reader x) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x);
    }

    public void updateNClob(int columnIndex, Reader x) throws SQLException {
        updateCharacterStream(columnIndex, x);
    }

    public void updateNClob(String columnLabel, Reader x) throws SQLException {
        updateCharacterStream(findColumn(columnLabel), x);
    }

    public RowId getRowId(int columnIndex) throws SQLException {
        // Row ids, national CLOBs and SQLXML values are rejected in both read and update form.
        throw new SQLFeatureNotSupportedException("getRowId");
    }

    public RowId getRowId(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getRowId");
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateRowId");
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateRowId");
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNClob");
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getNClob");
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSQLXML");
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSQLXML");
    }

    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateSQLXML");
    }

    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        throw new SQLFeatureNotSupportedException("updateSQLXML");
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object itself can be unwrapped; any other interface raises an error.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw SQLState.SQLException("Not a wrapper for " + iface.getName(), 139299);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
