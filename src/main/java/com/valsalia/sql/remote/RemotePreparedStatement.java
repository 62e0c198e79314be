/*
 * Collects positional parameter values for a prepared statement on the client, then passes the
 * whole value array to the inherited remote execute call. Each setter turns its argument into a
 * plain Java value, such as a boxed number, String, byte[], char[] or date/time object. It stores
 * the value through setParameter, which also marks the slot in a parallel flag array.
 * verifyParameters has to pass before executeQuery, executeUpdate, execute or addBatch runs, and
 * it rejects any slot whose flags are still zero. addBatch queues the current value array and
 * starts fresh arrays; executeBatch then sends each queued entry in order and clears the batch in
 * a finally block.
 */
package com.valsalia.sql.remote;

import java.sql.SQLXML;
import java.sql.RowId;
import java.sql.NClob;
import java.sql.SQLFeatureNotSupportedException;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.CharArrayBuffer;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.SQLState;
import com.valsalia.global.ValueConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Parameter state is held in parameterValues and parameterFlags, both sized parameterCount and
 * indexed from 0, while the JDBC methods index from 1; with a count of 0 both arrays stay null.
 */
public class RemotePreparedStatement extends RemoteStatement implements PreparedStatement {

    private int parameterCount;
    /**
     * True while the stored values have not been checked since the last reset or clear;
     * verifyParameters scans the flags only while this is true.
     */
    private boolean parametersPending;
    /**
     * One byte per parameter; a slot counts as set when its byte is non-zero, whichever bits are
     * on.
     */
    private byte[] parameterFlags;
    private Object[] parameterValues;

    public RemotePreparedStatement(final RemoteProtocol driver, final RemoteConnection connection, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability, final int parameterCount) throws SQLException {
        super(driver, connection, resultSetType, resultSetConcurrency, resultSetHoldability);
        this.parameterCount = 0;
        this.parametersPending = false;
        this.parameterCount = parameterCount;
        // Allocates the arrays only when the statement has parameters, so a parameterless
        // statement keeps null arrays and pending stays false.
        resetParameters();
    }

    /**
     * Replaces both arrays with new zeroed ones rather than clearing them, so an array already
     * queued by addBatch is not touched by later setters.
     */
    private void resetParameters() {
        if (this.parameterCount > 0) {
            this.parametersPending = true;
            this.parameterFlags = new byte[this.parameterCount];
            this.parameterValues = new Object[this.parameterCount];
        }
    }

    /**
     * Maps the 1-based index onto the arrays: with 3 parameters, index 1 writes slot 0, and index
     * 4 or 0 runs off the array and is reported as "ParameterIndex is from 1 to 3, but you have
     * used 4". A null array, which means no parameters or a closed statement, reaches the
     * NullPointerException branch instead.
     */
    private void setParameter(final int parameterIndex, final Object val) throws SQLException {
        try {
            this.parameterValues[parameterIndex - 1] = val;
            // bit 1: set by a setter, bit 4: holds a value that clearParameters drops
            this.parameterFlags[parameterIndex - 1] |= 1;
            this.parameterFlags[parameterIndex - 1] |= 4;
        } catch (NullPointerException e) {
            throw SQLState.SQLException("Your statment hasn't any parameter!", 139299);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw SQLState.SQLException("ParameterIndex is from 1 to " + this.parameterValues.length + ", but you have used " + parameterIndex, 139299);
        }
    }

    /**
     * Fails on the first slot, in index order, whose flag byte is still 0, naming it by its
     * 1-based number. After a clean pass it clears pending, so later executes skip the scan until
     * clearParameters or addBatch sets it again.
     */
    private void verifyParameters() throws SQLException {
        if (this.parametersPending) {
            for (int i = 0; i < this.parameterValues.length; ++i) {
                if (this.parameterFlags[i] == 0) {
                    throw SQLState.SQLException("Please set value for parameter " + (i + 1) + ".", 139299);
                }
            }
            this.parametersPending = false;
        }
    }

    /**
     * Converts the remote reply to an update count: a null reply gives 0, and anything else must
     * be a Number, which is cut to int.
     */
    private int executeParams(final Object[] params) throws SQLException {
        final Object obj = this.executeWithParams(76, params);
        if (obj == null) {
            return 0;
        }
        return ((Number) obj).intValue();
    }

    /**
     * Sets bit 2 without storing a value. Because verifyParameters only tests the byte against
     * zero, this alone is enough for the slot to pass the check, and clearParameters leaves the
     * bit in place.
     */
    protected void markParameterSet(final int parameterIndex) throws SQLException {
        try {
            this.parameterFlags[parameterIndex - 1] |= 2;
        } catch (NullPointerException e) {
            throw SQLState.SQLException("Your statment hasn't any parameter!", 139299);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw SQLState.SQLException("ParameterIndex is from 1 to " + this.parameterValues.length + ", but you have used " + parameterIndex, 139299);
        }
    }

    public ResultSet executeQuery() throws SQLException {
        checkOpen();
        verifyParameters();
        // Hands over the live value array, so the remote call sees whatever the setters stored;
        // with no parameters the array is null.
        return (ResultSet) this.executeWithParams(74, this.parameterValues);
    }

    public int executeUpdate() throws SQLException {
        checkOpen();
        verifyParameters();
        return executeParams(this.parameterValues);
    }

    /**
     * The SQL type is ignored; a stored null still marks the slot as set.
     */
    public void setNull(final int parameterIndex, final int sqlType) throws SQLException {
        setParameter(parameterIndex, null);
    }

    public void setBoolean(final int parameterIndex, final boolean x) throws SQLException {
        setParameter(parameterIndex, x ? Boolean.TRUE : Boolean.FALSE);
    }

    public void setByte(final int parameterIndex, final byte x) throws SQLException {
        // Byte, Short and Float are boxed directly, while int, long and double go through
        // ValueConverter's boxing helpers.
        setParameter(parameterIndex, new Byte(x));
    }

    public void setShort(final int parameterIndex, final short x) throws SQLException {
        setParameter(parameterIndex, new Short(x));
    }

    public void setInt(final int parameterIndex, final int x) throws SQLException {
        setParameter(parameterIndex, ValueConverter.intObject(x));
    }

    public void setLong(final int parameterIndex, final long x) throws SQLException {
        setParameter(parameterIndex, ValueConverter.longObject(x));
    }

    public void setFloat(final int parameterIndex, final float x) throws SQLException {
        setParameter(parameterIndex, new Float(x));
    }

    public void setDouble(final int parameterIndex, final double x) throws SQLException {
        setParameter(parameterIndex, ValueConverter.doubleObject(x));
    }

    public void setBigDecimal(final int parameterIndex, final BigDecimal x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setString(final int parameterIndex, final String x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setBytes(final int parameterIndex, final byte[] x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setDate(final int parameterIndex, final Date x) throws SQLException {
        // The Calendar-less date, time and timestamp setters use the inherited getCalendar() and
        // defer to the Calendar overloads below.
        setDate(parameterIndex, x, getCalendar());
    }

    public void setTime(final int parameterIndex, final Time x) throws SQLException {
        setTime(parameterIndex, x, getCalendar());
    }

    public void setTimestamp(final int parameterIndex, final Timestamp x) throws SQLException {
        setTimestamp(parameterIndex, x, getCalendar());
    }

    /**
     * Both ASCII and Unicode streams are stored as raw bytes through setBinaryStream, with no
     * character decoding.
     */
    public void setAsciiStream(final int parameterIndex, final InputStream x, final int length) throws SQLException {
        if (x == null) {
            setParameter(parameterIndex, null);
        } else {
            setBinaryStream(parameterIndex, x, length);
        }
    }

    public void setUnicodeStream(final int parameterIndex, final InputStream x, final int length) throws SQLException {
        if (x == null) {
            setParameter(parameterIndex, null);
        } else {
            setBinaryStream(parameterIndex, x, length);
        }
    }

    public void setBinaryStream(final int parameterIndex, final InputStream x, final int length) throws SQLException {
        if (x == null) {
            setParameter(parameterIndex, null);
        } else if (length >= 0) {
            final byte[] tmpBuf = new byte[length];
            try {
                x.readNBytes(tmpBuf, 0, length);
            } catch (IOException io) {
                throw SQLState.SQLException(io.toString(), 393216);
            }
            setParameter(parameterIndex, tmpBuf);
        } else {
            final byte[] buffer = new byte[1024];
            final GrowableByteArrayStream baos = new GrowableByteArrayStream(4096);
            try {
                int readBytes;
                while ((readBytes = x.read(buffer)) >= 0) {
                    baos.write(buffer, 0, readBytes);
                }
            } catch (IOException io) {
                throw SQLState.SQLException(io.toString(), 393216);
            }
            setParameter(parameterIndex, baos.toByteArray());
        }
    }

    /**
     * Drops every value but keeps the slots' bit 1 and bit 2 flags, so a slot set before clearing
     * still passes verifyParameters and is sent as null unless it is set again.
     */
    public void clearParameters() throws SQLException {
        if (this.parameterValues != null) {
            for (int i = 0; i < this.parameterValues.length; ++i) {
                this.parameterValues[i] = null;
                if ((this.parameterFlags[i] & 4) != 0) {
                    final byte[] parameterFlags = this.parameterFlags;
                    final int n = i;
                    // Subtracts 4 only when bit 4 is on, which clears just that bit and cannot
                    // borrow into the others.
                    parameterFlags[n] -= 4;
                }
            }
            // Forces verifyParameters to scan again before the next execute.
            this.parametersPending = true;
        }
    }

    /**
     * Converts x to the Java type that matches targetSqlType before storing it; a null x and any
     * type code not listed are stored unchanged. Most cases skip conversion when x already has the
     * target class, and scale is used only by DECIMAL and NUMERIC.
     */
    public void setObject(int parameterIndex, Object x, final int targetSqlType, final int scale) throws SQLException {
        if (x != null) {
            switch (targetSqlType) {
                case java.sql.Types.BIT:
                    if (!(x instanceof Boolean)) {
                        x = ValueConverter.toBooleanObject(x);
                    }
                    break;
                case java.sql.Types.TINYINT:
                    if (!(x instanceof Byte)) {
                        x = new Byte(ValueConverter.toByte(x, getUrl()));
                    }
                    break;
                case java.sql.Types.SMALLINT:
                // Code 1116 shares the SMALLINT conversion, just as the other bare numeric codes
                // below share the case they are grouped with.
                case 1116:
                    if (!(x instanceof Short)) {
                        x = new Short(ValueConverter.toShort(x, getUrl()));
                    }
                    break;
                case java.sql.Types.DECIMAL:
                case java.sql.Types.NUMERIC:
                    if (!(x instanceof BigDecimal)) {
                        x = ValueConverter.toScaledBigDecimal(x, scale, getUrl());
                    }
                    break;
                case java.sql.Types.INTEGER:
                    // INTEGER and BIGINT always go through the converter, even when x already has
                    // the target box type.
                    x = ValueConverter.toIntegerObject(x, getUrl());
                    break;
                case java.sql.Types.BIGINT:
                    x = ValueConverter.toLongObject(x, getUrl());
                    break;
                case java.sql.Types.REAL:
                    if (!(x instanceof Float)) {
                        x = ValueConverter.toFloatObject(x, getUrl());
                    }
                    break;
                case java.sql.Types.DOUBLE:
                case java.sql.Types.FLOAT:
                    if (!(x instanceof Double)) {
                        x = ValueConverter.toDoubleObject(x, getUrl(), null);
                    }
                    break;
                case java.sql.Types.BINARY:
                case java.sql.Types.VARBINARY:
                case java.sql.Types.LONGVARBINARY:
                case 1113:
                case 1114:
                case 1117:
                    if (!(x instanceof byte[])) {
                        x = ValueConverter.toByteArray(x, getUrl());
                    }
                    break;
                case java.sql.Types.CHAR:
                case java.sql.Types.VARCHAR:
                case java.sql.Types.LONGVARCHAR:
                {
                    if (!(x instanceof String)) {
                        x = ValueConverter.toStr(x, getUrl());
                    }
                    break;
                }
                case java.sql.Types.DATE:
                    if (!(x instanceof Date)) {
                        x = ValueConverter.toDate(x, getUrl(), null);
                    }
                    break;
                case java.sql.Types.TIME:
                    if (!(x instanceof Time)) {
                        x = ValueConverter.toTime(x, getUrl(), null);
                    }
                    break;
                case java.sql.Types.TIMESTAMP:
                    if (!(x instanceof Timestamp)) {
                        x = ValueConverter.toTimestamp(x, getUrl(), null);
                    }
                    break;
                case 1115:
                    if (!(x instanceof Character)) {
                        x = ValueConverter.toCharacterObject(x);
                    }
                    break;
                case java.sql.Types.JAVA_OBJECT:
                case 1118:
                    // Both object codes always pass x through ValueConverter.deserialize, with no
                    // type check first.
                    x = ValueConverter.deserialize(x);
                    break;
                case java.sql.Types.BLOB:
                    // A Blob or a byte[] is stored as it is; any other value is converted by
                    // toBlob.
                    if (!(x instanceof byte[]) && !(x instanceof java.sql.Blob)) {
                        x = ValueConverter.toBlob(x, getUrl());
                    }
                    break;
                case java.sql.Types.CLOB:
                    // For CLOB, a char[] or Clob is kept, so this path can store a Clob object,
                    // whereas setClob always stores a String.
                    if (!(x instanceof char[]) && !(x instanceof java.sql.Clob)) {
                        x = ValueConverter.toClob(x, getUrl());
                    }
                    break;
            }
        }
        setParameter(parameterIndex, x);
    }

    public void setObject(final int parameterIndex, final Object x, final int targetSqlType) throws SQLException {
        // A scale of 0 is passed, which only matters for DECIMAL and NUMERIC.
        setObject(parameterIndex, x, targetSqlType, 0);
    }

    public void setObject(final int parameterIndex, final Object x) throws SQLException {
        // Stores x with no type conversion at all.
        setParameter(parameterIndex, x);
    }

    public boolean execute() throws SQLException {
        checkOpen();
        verifyParameters();
        // Reports true only when the reply is a ResultSet; any other reply, such as a count or
        // null, gives false.
        return this.executeWithParams(-80298029, this.parameterValues) instanceof ResultSet;
    }

    /**
     * Nulling the arrays makes any setter called after close fail with the "hasn't any parameter"
     * error before the base class closes.
     */
    public void close() throws SQLException {
        if (this.parameterValues != null) {
            this.parameterValues = null;
            this.parameterFlags = null;
        }
        super.close();
    }

    public void setTimestamp(final int parameterIndex, final Timestamp v, final Calendar cal) throws SQLException {
        // The calendar conversion happens when the value is set, so a later change to cal does not
        // affect the stored value.
        setParameter(parameterIndex, ValueConverter.toTimestampWithCalendar(v, cal, null, null, false));
    }

    public void setTime(final int parameterIndex, final Time v, final Calendar cal) throws SQLException {
        setParameter(parameterIndex, ValueConverter.toTimeWithCalendar(v, cal, null, null, false));
    }

    public void setDate(final int parameterIndex, final Date x, final Calendar cal) throws SQLException {
        setParameter(parameterIndex, ValueConverter.toDateWithCalendar(x, cal, null, null, false));
    }

    public void setArray(final int parameterIndex, final Array x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setClob(final int parameterIndex, final Clob x) throws SQLException {
        if (x == null) {
            setParameter(parameterIndex, null);
        } else {
            // Copies the whole Clob content into a String, starting at position 1 as JDBC
            // requires; the length is cast to int.
            setParameter(parameterIndex, x.getSubString(1, (int) x.length()));
        }
    }

    public void setBlob(final int parameterIndex, final Blob x) throws SQLException {
        if (x == null) {
            setParameter(parameterIndex, null);
        } else {
            // Copies all of the Blob's bytes into a byte[] from position 1, so the stored
            // parameter no longer depends on the Blob.
            setParameter(parameterIndex, x.getBytes(1, (int) x.length()));
        }
    }

    public void setRef(final int parameterIndex, final Ref x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setNull(final int parameterIndex, final int sqlType, final String typeName) throws SQLException {
        setParameter(parameterIndex, null);
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        // Reads the metadata through the inherited session and does not send any parameters.
        return session.getMetaData();
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        // Returns null rather than metadata.
        return null;
    }

    /**
     * Stores the characters as a char[], unlike the length-less overload further down, which
     * stores a String.
     */
    public void setCharacterStream(final int parameterIndex, final Reader x, final int length) throws SQLException {
        if (x == null) {
            setParameter(parameterIndex, null);
        } else {
            char[] tmpBuf = null;
            try {
                if (length >= 0) {// length is given
                    tmpBuf = new char[length];
                    int totalReadChars = 0;
                    int readChars;

                    // Reader.read may return fewer chars than asked, so this loops until length is
                    // reached or -1 appears; for example, length 10 with a 6-char reader ends at 6
                    // chars and is then trimmed to a 6-char array.
                    while (totalReadChars < length) {
                        readChars = x.read(tmpBuf, totalReadChars, length - totalReadChars);
                        if (readChars < 0) {
                            break;
                        }
                        totalReadChars += readChars;
                    }
                    if (totalReadChars < length) {
                        // make it equal to readed chars
                        tmpBuf = ArrayUtil.subChars(tmpBuf, 0, totalReadChars);
                    }
                } else {
                    // A negative length reads 1024 chars at a time into a CharArrayBuffer until
                    // -1, then copies the whole content out.
                    tmpBuf = new char[1024];
                    final CharArrayBuffer charArrayBuffer = new CharArrayBuffer(1024);
                    int readedChars;
                    while (true) {
                        readedChars = x.read(tmpBuf);
                        if (readedChars == -1) {
                            break;
                        }
                        charArrayBuffer.append(tmpBuf, 0, readedChars);
                    }
                    tmpBuf = charArrayBuffer.toCharArray();
                }
            } catch (IOException io) {
                throw SQLState.SQLException(io.toString(), 393216);
            }
            setParameter(parameterIndex, tmpBuf);
        }
    }

    public void clearBatch() throws SQLException {
        super.clearBatch();
    }

    /**
     * Queues the checked value array itself, not a copy, and then starts every slot over with zero
     * flags, so each parameter has to be set again before the next addBatch or execute.
     */
    public void addBatch() throws SQLException {
        verifyParameters();
        this.batchStatements.add(this.parameterValues);
        resetParameters();
        // resetParameters already sets pending to true when there are parameters; this line also
        // makes it false for a statement with none.
        this.parametersPending = this.parameterCount > 0;
    }

    /**
     * Entries run in the order they were queued. A String entry goes through doUpdate and an
     * Object[] entry goes through executeParams. The parameter check is not repeated here, since
     * addBatch already ran it.
     */
    public int[] executeBatch() throws SQLException {
        checkOpen();
        try {
            final int[] results = new int[this.batchStatements.size()];
            for (int i = 0; i < this.batchStatements.size(); ++i) {
                try {
                    if (this.batchStatements.get(i) instanceof String) {
                        results[i] = doUpdate((String) this.batchStatements.get(i));
                    } else {
                        results[i] = executeParams((Object[]) this.batchStatements.get(i));
                    }
                } catch (final SQLException b) {
                    // On the first failure, only the counts of the earlier entries are reported:
                    // if entry 2 fails, the exception carries the counts of entries 0 and 1, and
                    // the cause is chained as the next exception.
                    final int[] updateCounts = new int[i];
                    System.arraycopy(results, 0, updateCounts, 0, i);
                    final BatchUpdateException updateException = new BatchUpdateException(b.toString(), b.getSQLState(), b.getErrorCode(), updateCounts);
                    updateException.setNextException(b);
                    throw updateException;
                }
            }
            return results;
        } finally {
            // Clears the queue whether the batch completed or threw, so a failed batch cannot run
            // again.
            clearBatch();
        }
    }

    public void setURL(final int parameterIndex, final URL x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    // JDBC 4: national character values are sent as plain ones, streams of a given length as
    // streams of an int length, streams without a length are read whole

    public void setNString(int parameterIndex, String value) throws SQLException {
        setString(parameterIndex, value);
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        // Casting a long length to int keeps only its low 32 bits, so a length beyond the int
        // range can turn negative and fall into the read-to-end path.
        setCharacterStream(parameterIndex, value, (int) length);
    }

    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        setCharacterStream(parameterIndex, value);
    }

    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        setClob(parameterIndex, value);
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        setCharacterStream(parameterIndex, reader, (int) length);
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        setCharacterStream(parameterIndex, reader);
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        setCharacterStream(parameterIndex, reader, (int) length);
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        setCharacterStream(parameterIndex, reader);
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        setBinaryStream(parameterIndex, inputStream, (int) length);
    }

    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        setBinaryStream(parameterIndex, inputStream);
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        setAsciiStream(parameterIndex, x, (int) length);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        setBinaryStream(parameterIndex, x, (int) length);
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        setCharacterStream(parameterIndex, reader, (int) length);
    }

    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        setBinaryStream(parameterIndex, x);
    }

    /**
     * Reads the entire stream into memory with readAllBytes; a null stream stores null through
     * setBytes.
     */
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        try {
            setBytes(parameterIndex, x == null ? null : x.readAllBytes());
        } catch (IOException e) {
            throw SQLState.SQLException(null, e, 139299);
        }
    }

    /**
     * Stores the reader's full text as a String through setString; a null reader stores null.
     */
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        if (reader == null) {
            setString(parameterIndex, null);
            return;
        }
        try {
            java.io.StringWriter text = new java.io.StringWriter();
            reader.transferTo(text);
            setString(parameterIndex, text.toString());
        } catch (IOException e) {
            throw SQLState.SQLException(null, e, 139299);
        }
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        // Row ids and SQLXML values are rejected with SQLFeatureNotSupportedException rather than
        // stored.
        throw new SQLFeatureNotSupportedException("setRowId");
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        throw new SQLFeatureNotSupportedException("setSQLXML");
    }
}
