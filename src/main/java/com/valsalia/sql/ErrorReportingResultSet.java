/*
 * Wraps a JDBC ResultSet so that a SQLException raised by the underlying driver object is handed
 * to a ConnectionWrapper before it reaches the caller. Every method except getStatement forwards
 * to the stored delegate inside a try block whose catch calls handleError and then rethrows the
 * same exception object. Because the same object is rethrown, callers see the driver's message,
 * SQLState and vendor code unchanged. Cursor position, column values, warnings and closed state
 * all live in the delegate; the wrapper keeps only three references assigned in the constructor.
 * getMetaData is the one getter that returns a wrapped object, and isWrapperFor and unwrap answer
 * for the wrapper itself before asking the delegate.
 */
package com.valsalia.sql;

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
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.sql.SQLXML;
import java.sql.RowId;
import java.sql.NClob;

/**
 * Delegating result set that passes every SQLException to the error handler
 * before rethrowing it.
 */
public class ErrorReportingResultSet implements ResultSet {

    /**
     * Driver result set that receives each forwarded call; all row data and cursor state are read
     * from and written to it, and none of it is cached in this class.
     */
    private ResultSet delegate;
    /**
     * Receiver of reported exceptions; it is also handed to each MetaDataWrapper created by
     * getMetaData, so both objects hold the same ConnectionWrapper instance.
     */
    private ConnectionWrapper errorHandler;
    /**
     * Returned as-is by getStatement, which never consults the delegate, so callers get the object
     * supplied by whoever built this wrapper rather than the one the driver reports.
     */
    private Statement statement;

    /**
     * Stores the three references without checking them. A null delegate makes the first forwarded
     * call fail with NullPointerException, which the catch blocks do not intercept because they
     * catch only SQLException. A null errorHandler makes handleError throw NullPointerException in
     * place of the SQLException being reported.
     */
    public ErrorReportingResultSet(ResultSet delegate,
            ConnectionWrapper errorHandler, Statement statement) {
        this.delegate = delegate;
        this.errorHandler = errorHandler;
        this.statement = statement;
    }

    /**
     * Single funnel for reporting: every catch block in this class calls it before rethrowing, so
     * a subclass can override it to change reporting for all methods at once. If the handler
     * itself throws, that exception leaves the calling method and the original SQLException is not
     * rethrown.
     */
    protected void handleError(SQLException e) {
        errorHandler.handleError(e);
    }

    /**
     * Looks up a column by 1-based index with a type map for user-defined SQL types; the raw Map
     * is forwarded unchanged. Only SQLException is caught, here and in the other forwarding
     * methods, so a RuntimeException from the driver skips handleError and propagates directly.
     */
    public Object getObject(int columnIndex, Map map) throws SQLException {
        try {
            return delegate.getObject(columnIndex, map);
        } catch (SQLException e) {
            // Reporting happens before the rethrow, so the handler observes the failure even when
            // the caller later swallows the exception. throw e rethrows the same instance, keeping
            // its stack trace and any chained exceptions.
            handleError(e);
            throw e;
        }
    }
    
    /**
     * Column lookup by label; case sensitivity and which of two duplicate labels wins are decided
     * by the driver, since the name is passed straight through.
     */
    public Object getObject(String columnName) throws SQLException {
        try {
            return delegate.getObject(columnName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The index is 1-based, so the first column is 1; an index of 0 or one past the column count
     * raises SQLException in the driver, which is reported and rethrown.
     */
    public Object getObject(int i) throws SQLException {
        try {
            return delegate.getObject(i);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Label-based counterpart of the type-map overload above; the same map object is handed to the
     * driver.
     */
    public Object getObject(String colName, Map map) throws SQLException {
        try {
            return delegate.getObject(colName, map);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * A SQL NULL comes back as false, indistinguishable from a stored false until wasNull is
     * called afterwards on this wrapper.
     */
    public boolean getBoolean(String columnName) throws SQLException {
        try {
            return delegate.getBoolean(columnName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public boolean getBoolean(int i) throws SQLException {
        try {
            return delegate.getBoolean(i);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Primitive getters return 0 for SQL NULL under JDBC; because these wrappers perform no extra
     * column reads, a following wasNull still refers to this read.
     */
    public byte getByte(int columnIndex) throws SQLException {
        try {
            return delegate.getByte(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Selects the String overload of the delegate's getByte, so the argument is matched as a
     * column label.
     */
    public byte getByte(String columnIndex) throws SQLException {
        try {
            return delegate.getByte(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Short and byte values are converted from the column type by the driver; a value that does
     * not fit is the driver's to reject with SQLException, which then reaches handleError.
     */
    public short getShort(String columnName) throws SQLException {
        try {
            return delegate.getShort(columnName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public short getShort(int i) throws SQLException {
        try {
            return delegate.getShort(i);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Any conversion from the stored column type to int is done by the driver, and the wrapper
     * returns its result untouched.
     */
    public int getInt(int columnIndex) throws SQLException {
        try {
            return delegate.getInt(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public int getInt(String columnName) throws SQLException {
        try {
            return delegate.getInt(columnName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public long getLong(int columnIndex) throws SQLException {
        try {
            return delegate.getLong(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public long getLong(String columnName) throws SQLException {
        try {
            return delegate.getLong(columnName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Float and double getters return 0 for SQL NULL, just like the integer getters, so wasNull is
     * the way to tell the two apart.
     */
    public float getFloat(int columnIndex) throws SQLException {
        try {
            return delegate.getFloat(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public float getFloat(String columnName) throws SQLException {
        try {
            return delegate.getFloat(columnName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public double getDouble(int columnIndex) throws SQLException {
        try {
            return delegate.getDouble(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public double getDouble(String columnName) throws SQLException {
        try {
            return delegate.getDouble(columnName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The array returned by the driver is passed through without this method copying it.
     */
    public byte[] getBytes(String columnName) throws SQLException {
        try {
            return delegate.getBytes(columnName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        try {
            return delegate.getBytes(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Advances the delegate's cursor; false means it moved past the last row. A SQLException
     * raised while fetching the next row is reported like any other.
     */
    public boolean next() throws SQLException {
        try {
            return delegate.next();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Reports the delegate's type, such as TYPE_FORWARD_ONLY; the scroll methods previous, first,
     * last, absolute and relative need a scrollable type, otherwise the driver throws
     * SQLException.
     */
    public int getType() throws SQLException {
        try {
            return delegate.getType();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * On a forward-only delegate the driver rejects this with SQLException, which is reported and
     * then rethrown.
     */
    public boolean previous() throws SQLException {
        try {
            return delegate.previous();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Closes only the delegate; the stored statement is not touched, and the wrapper has no closed
     * flag of its own, so isClosed reflects the delegate. A failure during close is still reported
     * before being rethrown.
     */
    public void close() throws SQLException {
        try {
            delegate.close();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Unlike the primitive getters, SQL NULL arrives here as a Java null.
     */
    public String getString(String columnName) throws SQLException {
        try {
            return delegate.getString(columnName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public String getString(int columnIndex) throws SQLException {
        try {
            return delegate.getString(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Ref, Blob, Clob, Array, stream and Reader objects from the driver are returned unwrapped, so
     * exceptions thrown later by their own methods do not pass through handleError.
     */
    public Ref getRef(int i) throws SQLException {
        try {
            return delegate.getRef(i);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Ref getRef(String columnName) throws SQLException {
        try {
            return delegate.getRef(columnName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * In the Calendar overloads the driver interprets the stored value in the calendar's time
     * zone; the Calendar is passed on untouched.
     */
    public Time getTime(int columnIndex) throws SQLException {
        try {
            return delegate.getTime(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        try {
            return delegate.getTime(columnIndex, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Time getTime(String columnName) throws SQLException {
        try {
            return delegate.getTime(columnName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Time getTime(String columnName, Calendar cal) throws SQLException {
        try {
            return delegate.getTime(columnName, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The Date getters follow the same pattern as the Time getters; java.sql.Date is the type
     * imported here, not java.util.Date.
     */
    public Date getDate(int columnIndex) throws SQLException {
        try {
            return delegate.getDate(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Date getDate(String columnName, Calendar cal) throws SQLException {
        try {
            return delegate.getDate(columnName, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Date getDate(String columnName) throws SQLException {
        try {
            return delegate.getDate(columnName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        try {
            return delegate.getDate(columnIndex, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Moves to the first row and returns false when the result has no rows; it needs a scrollable
     * delegate.
     */
    public boolean first() throws SQLException {
        try {
            return delegate.first();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Unlike the other object getters, the metadata is wrapped and given this result set's error
     * handler.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        try {
            ResultSetMetaData metaData = delegate.getMetaData();
            // A null from the driver is returned as null instead of being wrapped. Each call
            // builds a new MetaDataWrapper, so two calls return distinct objects even when the
            // driver returns the same one.
            return metaData == null ? null : new MetaDataWrapper(metaData,
                    errorHandler);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Warnings are returned as the driver's chain; they are not handed to handleError, which sees
     * only thrown exceptions.
     */
    public SQLWarning getWarnings() throws SQLException {
        try {
            return delegate.getWarnings();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Clears the delegate's chain, so a later getWarnings returns null until the driver records
     * new warnings.
     */
    public void clearWarnings() throws SQLException {
        try {
            delegate.clearWarnings();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Direction constants such as FETCH_FORWARD are passed through unchanged; under JDBC a driver
     * may treat the value only as a hint.
     */
    public void setFetchDirection(int direction) throws SQLException {
        try {
            delegate.setFetchDirection(direction);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public int getFetchDirection() throws SQLException {
        try {
            return delegate.getFetchDirection();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * A rows value of 0 lets the driver choose the fetch size itself, and a negative value is
     * rejected with SQLException under JDBC rules.
     */
    public void setFetchSize(int rows) throws SQLException {
        try {
            delegate.setFetchSize(rows);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public int getFetchSize() throws SQLException {
        try {
            return delegate.getFetchSize();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Refers to the last column read on the delegate. Each getter here reads exactly one delegate
     * column and nothing else, so calling getInt and then wasNull on the wrapper behaves as it
     * would on the driver.
     */
    public boolean wasNull() throws SQLException {
        try {
            return delegate.wasNull();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Scale overload: the driver returns the value adjusted to scale digits after the decimal
     * point, and the wrapper adds nothing.
     */
    public BigDecimal getBigDecimal(String columnName, int scale)
            throws SQLException {
        try {
            return delegate.getBigDecimal(columnName, scale);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        try {
            return delegate.getBigDecimal(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale)
            throws SQLException {
        try {
            return delegate.getBigDecimal(columnIndex, scale);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        try {
            return delegate.getBigDecimal(columnName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The Timestamp getters pass the Calendar through in the same way as the Time and Date
     * getters.
     */
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        try {
            return delegate.getTimestamp(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Timestamp getTimestamp(String columnName, Calendar cal)
            throws SQLException {
        try {
            return delegate.getTimestamp(columnName, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Timestamp getTimestamp(String columnName) throws SQLException {
        try {
            return delegate.getTimestamp(columnName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal)
            throws SQLException {
        try {
            return delegate.getTimestamp(columnIndex, cal);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The Blob is the driver's own object, so any reading from it happens outside this wrapper.
     */
    public Blob getBlob(int i) throws SQLException {
        try {
            return delegate.getBlob(i);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Blob getBlob(String colName) throws SQLException {
        try {
            return delegate.getBlob(colName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Clob getClob(int i) throws SQLException {
        try {
            return delegate.getClob(i);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Clob getClob(String colName) throws SQLException {
        try {
            return delegate.getClob(colName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Array getArray(String colName) throws SQLException {
        try {
            return delegate.getArray(colName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Array getArray(int i) throws SQLException {
        try {
            return delegate.getArray(i);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Under JDBC a stream obtained from a column is meant to be read before another column is read
     * or the cursor moves, and this wrapper neither enforces nor relaxes that rule.
     */
    public InputStream getAsciiStream(String columnName) throws SQLException {
        try {
            return delegate.getAsciiStream(columnName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        try {
            return delegate.getAsciiStream(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Forwarded unchanged like the other stream getters; whether it is supported is up to the
     * driver.
     */
    public InputStream getUnicodeStream(String columnName) throws SQLException {
        try {
            return delegate.getUnicodeStream(columnName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        try {
            return delegate.getUnicodeStream(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        try {
            return delegate.getBinaryStream(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public InputStream getBinaryStream(String columnName) throws SQLException {
        try {
            return delegate.getBinaryStream(columnName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Returns the delegate's cursor name, which is used in positioned UPDATE ... WHERE CURRENT OF
     * statements; drivers without positioned updates throw SQLException.
     */
    public String getCursorName() throws SQLException {
        try {
            return delegate.getCursorName();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Resolves a label to its 1-based index: for SELECT id, name, the label name gives 2. An
     * unknown label raises SQLException, which is reported.
     */
    public int findColumn(String columnName) throws SQLException {
        try {
            return delegate.findColumn(columnName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Reader getCharacterStream(String columnName) throws SQLException {
        try {
            return delegate.getCharacterStream(columnName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        try {
            return delegate.getCharacterStream(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Cursor-state queries that report the delegate's position; isLast may require the driver to
     * fetch ahead to learn whether another row exists.
     */
    public boolean isBeforeFirst() throws SQLException {
        try {
            return delegate.isBeforeFirst();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public boolean isAfterLast() throws SQLException {
        try {
            return delegate.isAfterLast();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public boolean isFirst() throws SQLException {
        try {
            return delegate.isFirst();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public boolean isLast() throws SQLException {
        try {
            return delegate.isLast();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * beforeFirst and afterLast reposition the delegate without reading rows; a following next or
     * previous then lands on the first or last row.
     */
    public void beforeFirst() throws SQLException {
        try {
            delegate.beforeFirst();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void afterLast() throws SQLException {
        try {
            delegate.afterLast();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public boolean last() throws SQLException {
        try {
            return delegate.last();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Row numbers are 1-based, and 0 means there is no current row, for instance before the first
     * row or after the last.
     */
    public int getRow() throws SQLException {
        try {
            return delegate.getRow();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Absolute positioning: absolute(1) is the first row, absolute(-1) the last row, and
     * absolute(0) places the cursor before the first row; the integer is passed unchanged.
     */
    public boolean absolute(int i) throws SQLException {
        try {
            return delegate.absolute(i);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Moves relative to the current row: relative(2) from row 3 lands on row 5, relative(-1) from
     * row 3 lands on row 2, and relative(0) keeps the row.
     */
    public boolean relative(int i) throws SQLException {
        try {
            return delegate.relative(i);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * A CONCUR_READ_ONLY delegate rejects the update methods below with SQLException, and those
     * rejections are reported too.
     */
    public int getConcurrency() throws SQLException {
        try {
            return delegate.getConcurrency();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * rowUpdated, rowInserted and rowDeleted return the driver's detection of changes to the
     * current row; how much a driver can detect varies.
     */
    public boolean rowUpdated() throws SQLException {
        try {
            return delegate.rowUpdated();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public boolean rowInserted() throws SQLException {
        try {
            return delegate.rowInserted();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public boolean rowDeleted() throws SQLException {
        try {
            return delegate.rowDeleted();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Update methods change only the delegate's row buffer. Nothing reaches the database until
     * updateRow or insertRow, and cancelRowUpdates discards the pending values.
     */
    public void updateNull(int columnIndex) throws SQLException {
        try {
            delegate.updateNull(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateNull(String columnName) throws SQLException {
        try {
            delegate.updateNull(columnName);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        try {
            delegate.updateBoolean(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBoolean(String columnName, boolean x) throws SQLException {
        try {
            delegate.updateBoolean(columnName, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateByte(String columnName, byte x) throws SQLException {
        try {
            delegate.updateByte(columnName, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        try {
            delegate.updateByte(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateShort(String columnName, short x) throws SQLException {
        try {
            delegate.updateShort(columnName, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        try {
            delegate.updateShort(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        try {
            delegate.updateInt(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateInt(String columnName, int x) throws SQLException {
        try {
            delegate.updateInt(columnName, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateLong(String columnName, long x) throws SQLException {
        try {
            delegate.updateLong(columnName, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        try {
            delegate.updateLong(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        try {
            delegate.updateFloat(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateFloat(String columnName, float x) throws SQLException {
        try {
            delegate.updateFloat(columnName, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        try {
            delegate.updateDouble(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateDouble(String columnName, double x) throws SQLException {
        try {
            delegate.updateDouble(columnName, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The BigDecimal is passed by reference, and the driver decides how its precision and scale
     * map onto the column.
     */
    public void updateBigDecimal(int columnIndex, BigDecimal x)
            throws SQLException {
        try {
            delegate.updateBigDecimal(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBigDecimal(String columnName, BigDecimal x)
            throws SQLException {
        try {
            delegate.updateBigDecimal(columnName, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        try {
            delegate.updateString(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateString(String columnName, String x) throws SQLException {
        try {
            delegate.updateString(columnName, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        try {
            delegate.updateBytes(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBytes(String columnName, byte[] x) throws SQLException {
        try {
            delegate.updateBytes(columnName, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The Date, Time and Timestamp setters take no Calendar, so the driver applies its default
     * time zone handling.
     */
    public void updateDate(int columnIndex, Date x) throws SQLException {
        try {
            delegate.updateDate(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateDate(String columnName, Date x) throws SQLException {
        try {
            delegate.updateDate(columnName, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateTime(String columnName, Time x) throws SQLException {
        try {
            delegate.updateTime(columnName, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateTime(int columnIndex, Time x) throws SQLException {
        try {
            delegate.updateTime(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateTimestamp(String columnName, Timestamp x)
            throws SQLException {
        try {
            delegate.updateTimestamp(columnName, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateTimestamp(int columnIndex, Timestamp x)
            throws SQLException {
        try {
            delegate.updateTimestamp(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The int length is forwarded as given. The long overloads further down take the same value
     * without the int limit, and the overloads without a length let the driver read to the end of
     * the stream.
     */
    public void updateAsciiStream(String columnName, InputStream x, int length)
            throws SQLException {
        try {
            delegate.updateAsciiStream(columnName, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length)
            throws SQLException {
        try {
            delegate.updateAsciiStream(columnIndex, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBinaryStream(String columnName, InputStream x, int length)
            throws SQLException {
        try {
            delegate.updateBinaryStream(columnName, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length)
            throws SQLException {
        try {
            delegate.updateBinaryStream(columnIndex, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateCharacterStream(String columnName, Reader reader,
            int length) throws SQLException {
        try {
            delegate.updateCharacterStream(columnName, reader, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length)
            throws SQLException {
        try {
            delegate.updateCharacterStream(columnIndex, x, length);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The int argument is a scale: for DECIMAL and NUMERIC values it sets the digits after the
     * decimal point, and for stream or Reader values JDBC treats it as the length.
     */
    public void updateObject(String columnName, Object x, int scale)
            throws SQLException {
        try {
            delegate.updateObject(columnName, x, scale);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateObject(String columnName, Object x) throws SQLException {
        try {
            delegate.updateObject(columnName, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateObject(int columnIndex, Object x, int scale)
            throws SQLException {
        try {
            delegate.updateObject(columnIndex, x, scale);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        try {
            delegate.updateObject(columnIndex, x);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Only valid while on the insert row; the usual order is moveToInsertRow, then update calls,
     * then insertRow, then moveToCurrentRow.
     */
    public void insertRow() throws SQLException {
        try {
            delegate.insertRow();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Writes the pending updates of the current row; the driver rejects a call made while on the
     * insert row.
     */
    public void updateRow() throws SQLException {
        try {
            delegate.updateRow();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Deletes the current row in the delegate and the database; whether the row then disappears
     * from the cursor depends on the driver, as rowDeleted reports.
     */
    public void deleteRow() throws SQLException {
        try {
            delegate.deleteRow();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Rereads the current row from the database and discards updates made since the last
     * updateRow.
     */
    public void refreshRow() throws SQLException {
        try {
            delegate.refreshRow();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void cancelRowUpdates() throws SQLException {
        try {
            delegate.cancelRowUpdates();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * The delegate remembers the current row while on the insert row, so moveToCurrentRow can
     * return to it.
     */
    public void moveToInsertRow() throws SQLException {
        try {
            delegate.moveToInsertRow();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    public void moveToCurrentRow() throws SQLException {
        try {
            delegate.moveToCurrentRow();
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
    }

    /**
     * Returns the stored statement without calling the delegate, so this method cannot throw and
     * nothing is reported. The result can differ from what delegate.getStatement() would give.
     */
    public Statement getStatement() throws SQLException {
        return statement;
    }

	/**
	 * Under JDBC a column value that is not a well-formed URL makes the driver throw SQLException,
	 * and that exception flows through handleError.
	 */
	@Override
	public URL getURL(int columnIndex) throws SQLException {
		try {
            return delegate.getURL(columnIndex);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
	}

	@Override
	public URL getURL(String columnLabel) throws SQLException {
		try {
            return delegate.getURL(columnLabel);
        } catch (SQLException e) {
            handleError(e);
            throw e;
        }
	}

	/**
	 * The reference, LOB and array setters forward the caller's objects to the driver as they are.
	 */
	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		try {
			delegate.updateRef(columnIndex, x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException {
		try {
			delegate.updateRef(columnLabel, x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		try {
			delegate.updateBlob(columnLabel, x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		try {
			delegate.updateBlob(columnIndex, x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException {
		try {
			delegate.updateClob(columnLabel, x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		try {
			delegate.updateClob(columnIndex, x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException {
		try {
			delegate.updateArray(columnLabel, x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException {
		try {
			delegate.updateArray(columnIndex, x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	// JDBC 4

	public int getHoldability() throws SQLException {
		// Reports whether the delegate's cursor survives a commit, as HOLD_CURSORS_OVER_COMMIT or
		// CLOSE_CURSORS_AT_COMMIT.
		try {
			return delegate.getHoldability();
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * National character variants for NCHAR, NVARCHAR and NCLOB columns, forwarded with the same
	 * report-and-rethrow handling as the other getters.
	 */
	public Reader getNCharacterStream(String x) throws SQLException {
		try {
			return delegate.getNCharacterStream(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Reader getNCharacterStream(int x) throws SQLException {
		try {
			return delegate.getNCharacterStream(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public NClob getNClob(String x) throws SQLException {
		try {
			return delegate.getNClob(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public NClob getNClob(int x) throws SQLException {
		try {
			return delegate.getNClob(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public String getNString(String x) throws SQLException {
		try {
			return delegate.getNString(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public String getNString(int x) throws SQLException {
		try {
			return delegate.getNString(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * Typed lookup: the driver converts the column to the requested class, such as Integer.class,
	 * and an unsupported conversion raises SQLException, which is reported here.
	 */
	public <T> T getObject(String x1, Class<T> x2) throws SQLException {
		try {
			return delegate.getObject(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public <T> T getObject(int x1, Class<T> x2) throws SQLException {
		try {
			return delegate.getObject(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * The RowId is the driver's own object and is returned unwrapped.
	 */
	public RowId getRowId(String x) throws SQLException {
		try {
			return delegate.getRowId(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public RowId getRowId(int x) throws SQLException {
		try {
			return delegate.getRowId(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * The SQLXML object is returned unwrapped, and its life after the cursor moves is governed by
	 * the driver.
	 */
	public SQLXML getSQLXML(String x) throws SQLException {
		try {
			return delegate.getSQLXML(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public SQLXML getSQLXML(int x) throws SQLException {
		try {
			return delegate.getSQLXML(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * Reflects only the delegate's state, so closing the delegate by any other path also makes
	 * this true.
	 */
	public boolean isClosed() throws SQLException {
		try {
			return delegate.isClosed();
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * The wrapper is checked first: isWrapperFor(ResultSet.class) or
	 * isWrapperFor(ErrorReportingResultSet.class) returns true without touching the delegate. A
	 * null class throws NullPointerException from isInstance before the delegate is asked.
	 */
	public boolean isWrapperFor(Class<?> x) throws SQLException {
		if (x.isInstance(this)) {
			return true;
		}
		// The delegate decides only for types this wrapper is not an instance of, such as a
		// driver-specific result set interface.
		try {
			return delegate.isWrapperFor(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * A class this wrapper is an instance of yields the wrapper itself, so unwrap(ResultSet.class)
	 * keeps error reporting in place instead of exposing the driver object.
	 */
	public <T> T unwrap(Class<T> x) throws SQLException {
		if (x.isInstance(this)) {
			return x.cast(this);
		}
		// In every other case the delegate's answer is returned unwrapped, and calls made on that
		// object bypass handleError.
		try {
			return delegate.unwrap(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * The long form allows lengths above Integer.MAX_VALUE, and the two-argument form lets the
	 * driver read until the end of the stream.
	 */
	public void updateAsciiStream(String x1, InputStream x2, long x3) throws SQLException {
		try {
			delegate.updateAsciiStream(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateAsciiStream(String x1, InputStream x2) throws SQLException {
		try {
			delegate.updateAsciiStream(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateAsciiStream(int x1, InputStream x2, long x3) throws SQLException {
		try {
			delegate.updateAsciiStream(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateAsciiStream(int x1, InputStream x2) throws SQLException {
		try {
			delegate.updateAsciiStream(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateBinaryStream(String x1, InputStream x2, long x3) throws SQLException {
		try {
			delegate.updateBinaryStream(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateBinaryStream(String x1, InputStream x2) throws SQLException {
		try {
			delegate.updateBinaryStream(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateBinaryStream(int x1, InputStream x2, long x3) throws SQLException {
		try {
			delegate.updateBinaryStream(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateBinaryStream(int x1, InputStream x2) throws SQLException {
		try {
			delegate.updateBinaryStream(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * When a length is given to the Blob stream updates, it is the number of bytes the driver
	 * reads, passed through unchanged.
	 */
	public void updateBlob(String x1, InputStream x2, long x3) throws SQLException {
		try {
			delegate.updateBlob(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateBlob(String x1, InputStream x2) throws SQLException {
		try {
			delegate.updateBlob(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateBlob(int x1, InputStream x2, long x3) throws SQLException {
		try {
			delegate.updateBlob(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateBlob(int x1, InputStream x2) throws SQLException {
		try {
			delegate.updateBlob(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateCharacterStream(String x1, Reader x2, long x3) throws SQLException {
		try {
			delegate.updateCharacterStream(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateCharacterStream(String x1, Reader x2) throws SQLException {
		try {
			delegate.updateCharacterStream(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateCharacterStream(int x1, Reader x2, long x3) throws SQLException {
		try {
			delegate.updateCharacterStream(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateCharacterStream(int x1, Reader x2) throws SQLException {
		try {
			delegate.updateCharacterStream(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * For the Clob updates that take a Reader, the length counts characters, not bytes.
	 */
	public void updateClob(String x1, Reader x2, long x3) throws SQLException {
		try {
			delegate.updateClob(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateClob(String x1, Reader x2) throws SQLException {
		try {
			delegate.updateClob(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateClob(int x1, Reader x2, long x3) throws SQLException {
		try {
			delegate.updateClob(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateClob(int x1, Reader x2) throws SQLException {
		try {
			delegate.updateClob(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * The national character stream updates mirror updateCharacterStream for NCHAR-type columns,
	 * with the same length forms.
	 */
	public void updateNCharacterStream(String x1, Reader x2, long x3) throws SQLException {
		try {
			delegate.updateNCharacterStream(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateNCharacterStream(String x1, Reader x2) throws SQLException {
		try {
			delegate.updateNCharacterStream(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateNCharacterStream(int x1, Reader x2, long x3) throws SQLException {
		try {
			delegate.updateNCharacterStream(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateNCharacterStream(int x1, Reader x2) throws SQLException {
		try {
			delegate.updateNCharacterStream(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * NClob updates come in three forms: a Reader with a length, a Reader read to its end, and an
	 * existing NClob object.
	 */
	public void updateNClob(String x1, Reader x2, long x3) throws SQLException {
		try {
			delegate.updateNClob(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateNClob(String x1, Reader x2) throws SQLException {
		try {
			delegate.updateNClob(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateNClob(String x1, NClob x2) throws SQLException {
		try {
			delegate.updateNClob(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateNClob(int x1, Reader x2, long x3) throws SQLException {
		try {
			delegate.updateNClob(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateNClob(int x1, Reader x2) throws SQLException {
		try {
			delegate.updateNClob(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateNClob(int x1, NClob x2) throws SQLException {
		try {
			delegate.updateNClob(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * Sets an NCHAR-type column from a Java String, and a null String is forwarded to the driver
	 * as it is.
	 */
	public void updateNString(String x1, String x2) throws SQLException {
		try {
			delegate.updateNString(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateNString(int x1, String x2) throws SQLException {
		try {
			delegate.updateNString(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateRowId(String x1, RowId x2) throws SQLException {
		try {
			delegate.updateRowId(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateRowId(int x1, RowId x2) throws SQLException {
		try {
			delegate.updateRowId(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * In this last forwarding pair, as in each forwarding method above, the try, handleError,
	 * rethrow shape is what routes the method's failures to the ConnectionWrapper.
	 */
	public void updateSQLXML(String x1, SQLXML x2) throws SQLException {
		try {
			delegate.updateSQLXML(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void updateSQLXML(int x1, SQLXML x2) throws SQLException {
		try {
			delegate.updateSQLXML(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}
}
