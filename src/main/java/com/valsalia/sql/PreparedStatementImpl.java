/*
 * Implements JDBC PreparedStatement over a parsed SqlHandle whose cursors Row holds one flags
 * array and one values array per batch row. Every setter converts its argument and funnels it into
 * setParameter, which writes into the currently loaded row and marks its flags. addBatch records
 * contiguous row numbers as int[] ranges in the inherited batch list and then loads the next row.
 * executeBatch runs each range, or each plain SQL string, through executeStatement or
 * executeUpdateInternal. close gives the handle back to the connection.
 */
package com.valsalia.sql;

import com.valsalia.expr.Row;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.CharArrayBuffer;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.IntList;
import com.valsalia.global.SQLState;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.common.ResultSetMetaDataImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

public class PreparedStatementImpl extends ResultStatement implements PreparedStatement {
	/**
	 * The parsed statement; its cursors object owns all per-row parameter storage, so this
	 * statement only borrows rows from it.
	 */
	protected SqlHandle sqlHandle = null;
	/**
	 * Set whenever a new row is loaded or parameters are cleared; checkParametersSet scans the
	 * flags only while this is true.
	 */
	private boolean parametersChanged = false;
	private int parameterCount = 0;
	// bit flags per parameter; 0 means the parameter has not been set
	protected byte[] parameterFlags;
	/**
	 * The current row's values, where index 0 holds parameter 1; it stays null when the statement
	 * has no parameters.
	 */
	private Object[] parameterValues;
	/**
	 * Passed unchanged to every executeStatement and executeUpdateInternal call.
	 */
	private Object owner;
	/**
	 * @param parameterIndex
	 *            int
	 * @param x
	 *            InputStream
	 * @param length
	 *            int
	 */
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// A non-null stream is stored as raw bytes by setBinaryStream, with no character decoding.
		if (x == null) {
			setParameter(parameterIndex, null);
		} else {
			setBinaryStream(parameterIndex, x, length);
		}
	}

	public int getParameterCount() {
		return parameterCount;
	}

	protected Object[] getParameterValues() {
		return parameterValues;
	}

	/**
	 * Points the parameter arrays at row rowIndex of the shared storage, so later setters write
	 * straight into that batch row. Raising parametersChanged makes the next check scan the new
	 * row's flags. With no parameters the arrays stay null, which is why setters then fail with
	 * the no-parameter message.
	 */
	private void loadBatchRow(int rowIndex) {
		if (parameterCount > 0) {
			parametersChanged = true;
			parameterFlags = sqlHandle.cursors.rowFlags[rowIndex];
			parameterValues = sqlHandle.cursors.rowValues[rowIndex];
		}
	}

	/**
	 * Grows the row storage so that index newCount exists, adding 100 rows of headroom. For
	 * example, ensureBatchCapacity(0) with no storage gives k = 0 and allocates rows 0..99. When
	 * rowCount reaches 100, k = 100 < 101, so the arrays grow to 200. Rows 0..99 are copied by
	 * reference and rows 100..199 are freshly allocated.
	 */
	private void ensureBatchCapacity(int newCount) {
		if (parameterCount > 0) {
			int k = sqlHandle.cursors.rowValues == null ? 0 : sqlHandle.cursors.rowValues.length;
			if (k < newCount + 1) {
				int newLength = newCount + 100;
				byte[][] fs = new byte[newLength][];
				Object[][] rs = new Object[fs.length][];
				if (k > 0) {
					System.arraycopy(sqlHandle.cursors.rowFlags, 0, fs, 0, k);
					System.arraycopy(sqlHandle.cursors.rowValues, 0, rs, 0, k);
				}
				for (int i = k; i < fs.length; i++) {
					fs[i] = new byte[parameterCount];
					rs[i] = new Object[parameterCount];
				}
				sqlHandle.cursors.rowFlags = fs;
				sqlHandle.cursors.rowValues = rs;
			}
		}
	}

	protected PreparedStatementImpl(AbstractConnection conn, String sqlString, int resultSetType, int resultSetConcurrency, int resultSetHoldability,
			Object owner) throws SQLException {
		super(conn, resultSetType, resultSetConcurrency, resultSetHoldability);
		sqlHandle = conn.parse(sqlString, false);
		// A fresh handle gets its Row here; a handle that already has one only has its row count
		// reset to 0.
		if (sqlHandle.cursors == null) {
			sqlHandle.forwardOnly = true;
			sqlHandle.cursors = new Row();
			// For a callable statement every result is opened as soon as the handle is created.
			if (this instanceof CallableStatement) {
				for (int i = 0; i < sqlHandle.results.length; i++) {
					sqlHandle.openResult(i, this);
				}
			}
		} else {
			sqlHandle.cursors.rowCount = 0;
		}
		parameterCount = sqlHandle.parsed.parameterCount;
		// Row 0 must exist and be loaded before any setter runs, because setters write into the
		// loaded row's arrays.
		ensureBatchCapacity(0);
		loadBatchRow(0);
		this.owner = owner;
		// This flag is passed to release in close.
		setReusable(true);
	}

	public ResultSet executeQuery() throws SQLException {
		checkOpen();
		checkParametersSet();
		// The code passed to executeStatement selects the kind of execution, and the result is
		// cast to ResultSet.
		return (ResultSet) executeStatement(74, sqlHandle, null, owner);
	}

	public int executeUpdate() throws SQLException {
		checkOpen();
		checkParametersSet();
		Object r = executeStatement(76, sqlHandle, null, owner);
		// A null result from executeStatement is reported as zero rows.
		if (r == null)
			return 0;
		return ((Number) r).intValue();
	}

	/**
	 * Element i of params becomes parameter i + 1. Unlike execute, executeQuery and executeUpdate,
	 * this path does not call checkParametersSet, and it returns the inherited results' values.
	 */
	protected Object[] executeWithValues(int executeType, Object[] params) throws SQLException {
		checkOpen();
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				setParameter(i + 1, params[i]);
			}
		}
		executeStatement(executeType, sqlHandle, null, owner);
		return results.values();
	}

	protected void markParameterSet(int parameterIndex) throws SQLException {
		try {
			// The index is 1-based and is decremented in place, so the out-of-range message adds 1
			// back to report what the caller passed. An index of 0 becomes -1 and is reported as
			// 0.
			parameterFlags[--parameterIndex] |= 2;
		} catch (NullPointerException e) {
			throw SQLState.SQLException("Your statment hasn't any parameter!", 139299);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw SQLState.SQLException(
					"ParameterIndex is from 1 to " + parameterValues.length + ", but you have used " + (parameterIndex + 1), 139299);
		}
	}

	private void setParameter(int parameterIndex, Object x) throws SQLException {
		try {
			// Both bits are set on every call, including calls with a null value, so setNull
			// counts as setting the parameter.
			parameterFlags[--parameterIndex] |= 1;
			parameterFlags[parameterIndex] |= 4;
			parameterValues[parameterIndex] = x;
		} catch (NullPointerException e) {
			throw SQLState.SQLException("Your statment hasn't any parameter!", 139299);
		} catch (ArrayIndexOutOfBoundsException e) {
			// When the flags array is null there are no parameters, and the NullPointerException
			// is turned into an SQLException.
			throw SQLState.SQLException(
					"ParameterIndex is from 1 to " + parameterValues.length + ", but you have used " + (++parameterIndex), 139299);
		}
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		setParameter(parameterIndex, null);
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		setParameter(parameterIndex, x ? Boolean.TRUE : Boolean.FALSE);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		setParameter(parameterIndex, new Byte(x));
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		setParameter(parameterIndex, new Short(x));
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		setParameter(parameterIndex, ValueConverter.intObject(x));
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		setParameter(parameterIndex, ValueConverter.longObject(x));
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		setParameter(parameterIndex, new Float(x));
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		setParameter(parameterIndex, ValueConverter.doubleObject(x));
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		setParameter(parameterIndex, x);
	}

	/**
	 * @param parameterIndex
	 *            int
	 * @param x
	 *            String
	 */
	public void setString(int parameterIndex, String x) throws SQLException {
		setParameter(parameterIndex, x);
	}

	/**
	 * @param parameterIndex
	 *            int
	 * @param x
	 *            byte[]
	 */
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		setParameter(parameterIndex, x);
	}

	/**
	 * @param parameterIndex
	 *            int
	 * @param x
	 *            Date
	 */
	public void setDate(int parameterIndex, Date x) throws SQLException {
		// The two-argument date, time and timestamp setters use the statement's calendar and defer
		// to the calendar overloads below.
		setDate(parameterIndex, x, getCalendar());
	}

	/**
	 * @param parameterIndex
	 *            int
	 * @param x
	 *            Time
	 */
	public void setTime(int parameterIndex, Time x) throws SQLException {
		setTime(parameterIndex, x, getCalendar());
	}

	/**
	 * @param parameterIndex
	 *            int
	 * @param x
	 *            Timestamp
	 */
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		setTimestamp(parameterIndex, x, getCalendar());
	}

	/**
	 * @param parameterIndex
	 *            int
	 * @param x
	 *            InputStream
	 * @param length
	 *            int
	 */
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		if (x == null) {
			setParameter(parameterIndex, null);
		} else {
			setBinaryStream(parameterIndex, x, length);
		}
	}

	/**
	 * @param parameterIndex
	 *            int
	 * @param x
	 *            InputStream
	 * @param length
	 *            int
	 */
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		if (x == null) {
			setParameter(parameterIndex, null);
		} else if (length >= 0) {
			// With a known length, exactly length bytes are allocated. If the stream ends early,
			// the array keeps its full length and the unread tail stays zero, so length 10 with 6
			// bytes available stores 10 bytes, the last 4 of them zero.
			byte[] r = new byte[length];
			try {
				int off = 0, len;
				while (off < length && (len = x.read(r, off, length - off)) >= 0) {
					off += len;
				}
			} catch (IOException e) {
				throw SQLState.SQLException(e.toString(), 393216);
			}
			setParameter(parameterIndex, r);
		} else {
			// With a negative length, the whole stream is read in 1 KB chunks into a growable
			// buffer.
			byte[] b = new byte[1024];
			GrowableByteArrayStream r = new GrowableByteArrayStream(4096);
			try {
				int len;
				while ((len = x.read(b)) >= 0) {
					r.write(b, 0, len);
				}
			} catch (IOException e) {
				throw SQLState.SQLException(e.toString(), 393216);
			}
			setParameter(parameterIndex, r.toByteArray());
		}
	}

	/**
	 * @throws SQLException
	 */
	public void clearParameters() throws SQLException {
		// Only the values and bit 4 are cleared; bits 1 and 2 stay, so a parameter set earlier
		// still passes checkParametersSet and is sent as null.
		if (parameterValues != null) {
			for (int i = 0; i < parameterValues.length; i++) {
				parameterValues[i] = null;
				if ((parameterFlags[i] & 4) != 0) {
					parameterFlags[i] -= 4;
				}
			}
			parametersChanged = true;
		}
	}

	/**
	 * Any parameter whose flags are all zero in the current row fails execution, naming its
	 * 1-based number. A full scan passes only when no parameter is unset, and the flag is then
	 * lowered, so repeated executions with unchanged parameters skip the scan.
	 */
	private void checkParametersSet() throws SQLException {
		if (parametersChanged) {
			for (int i = 0; i < parameterValues.length; i++) {
				if (parameterFlags[i] == 0) {
					throw SQLState.SQLException("Please set value for parameter " + (i + 1) + ".", 139299);
				}
			}
			parametersChanged = false;
		}
	}

	/**
	 * @param parameterIndex
	 *            int
	 * @param x
	 *            Object
	 * @param targetSqlType
	 *            int
	 * @param scale
	 *            int
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
		// A null value is stored as null with no conversion. Otherwise the value is converted only
		// when it is not already the Java class for targetSqlType. scale is used only for DECIMAL
		// and NUMERIC.
		if (x != null) {
			switch (targetSqlType) {
			case Types.BIT:
				if (!(x instanceof Boolean)) {
					x = ValueConverter.toBooleanObject(x);
				}
				break;
			case Types.CHAR:
			case Types.LONGVARCHAR:
			case Types.VARCHAR:
				if (!(x instanceof String)) {
					x = ValueConverter.toStr(x, getSqlString());
				}
				break;
			case Types.DECIMAL:
			case Types.NUMERIC:
				if (!(x instanceof BigDecimal)) {
					x = ValueConverter.toScaledBigDecimal(x, scale, getSqlString());
				}
				break;
			case Types.TINYINT:
				if (!(x instanceof Byte)) {
					x = new Byte(ValueConverter.toByte(x, getSqlString()));
				}
				break;
			case Types.SMALLINT:
			case 1116:
				if (!(x instanceof Short)) {
					x = new Short(ValueConverter.toShort(x, getSqlString()));
				}
				break;
			case Types.INTEGER:
				// INTEGER and BIGINT always go through the converter, even for a value already of
				// the matching class.
				x = ValueConverter.toIntegerObject(x, getSqlString());
				break;
			case Types.BIGINT:
				x = ValueConverter.toLongObject(x, getSqlString());
				break;
			case Types.REAL:
				if (!(x instanceof Float)) {
					x = ValueConverter.toFloatObject(x, getSqlString());
				}
				break;
			case Types.FLOAT:
			case Types.DOUBLE:
				if (!(x instanceof Double)) {
					x = ValueConverter.toDoubleObject(x, getSqlString(), null);
				}
				break;
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case 1113:
			case 1114:
			case 1117:
				if (!(x instanceof byte[])) {
					x = ValueConverter.toByteArray(x, getSqlString());
				}
				break;
			case Types.DATE:
				if (!(x instanceof Date)) {
					x = ValueConverter.toDate(x, getSqlString(), null);
				}
				break;
			case Types.TIME:
				if (!(x instanceof Time)) {
					x = ValueConverter.toTime(x, getSqlString(), null);
				}
				break;
			case Types.TIMESTAMP:
				if (!(x instanceof Timestamp)) {
					x = ValueConverter.toTimestamp(x, getSqlString(), null);
				}
				break;
			case 1118:
			case Types.JAVA_OBJECT:
				// These two types always pass through deserialize, whatever the value's class.
				x = ValueConverter.deserialize(x);
				break;
			case 1115:
				if (!(x instanceof Character)) {
					x = ValueConverter.toCharacterObject(x);
				}
				break;
			case Types.BLOB:
				if (!(x instanceof byte[]) && !(x instanceof Blob)) {
					x = ValueConverter.toBlob(x, getSqlString());
				}
				break;
			case Types.CLOB:
				if (!(x instanceof char[]) && !(x instanceof Clob)) {
					x = ValueConverter.toClob(x, getSqlString());
				}
				break;
			}
		}
		// Types not listed in the switch are stored as given.
		setParameter(parameterIndex, x);
	}

	/**
	 * @param parameterIndex
	 *            int
	 * @param x
	 *            Object
	 * @param targetSqlType
	 *            int
	 */
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		// Delegating with scale 0 means a DECIMAL or NUMERIC value that needs converting gets
		// scale 0.
		setObject(parameterIndex, x, targetSqlType, 0);
	}

	/**
	 * @param parameterIndex
	 *            int
	 * @param x
	 *            Object
	 */
	public void setObject(int parameterIndex, Object x) throws SQLException {
		// No conversion is done; the object is stored as given.
		setParameter(parameterIndex, x);
	}

	public boolean execute() throws SQLException {
		checkOpen();
		checkParametersSet();
		Object r = executeStatement(-80298029, sqlHandle, null, owner);
		// True only when executeStatement returns a ResultSet.
		return r instanceof ResultSet;
	}

	/**
	 * @throws SQLException
	 */
	public void close() throws SQLException {
		// The superclass closes first. The null check makes a second close skip the release, and
		// afterwards setters fail with the no-parameter message because the arrays are null.
		super.close();
		if (sqlHandle != null) {
			connection.release(sqlHandle, isReusable());
			sqlHandle = null;
			parameterFlags = null;
			parameterValues = null;
		}
	}

	/**
	 * @return ResultSetMetaData
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		checkOpen();
		// Only result 0 is opened. Metadata is built from its query columns when it is an
		// InnerStatement and is read-only unless the concurrency is CONCUR_UPDATABLE; any other
		// result yields null.
		StatementResult resultHandle = sqlHandle.openResult(0, this);
		if (resultHandle instanceof InnerStatement) {
			Object[] columns = ((QueryContext) resultHandle.handle).columns;
			return new ResultSetMetaDataImpl(getResultSetConcurrency() != ResultSet.CONCUR_UPDATABLE,
					FieldDescriptor.fromObjects(columns, getSqlString()));
		}
		return null;
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		// The calendar overloads convert the value through the ValueConverter calendar helpers
		// before storing it.
		setParameter(parameterIndex, ValueConverter.toTimestampWithCalendar(x, cal, null, null, false));
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		setParameter(parameterIndex, ValueConverter.toTimeWithCalendar(x, cal, null, null, false));
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		setParameter(parameterIndex, ValueConverter.toDateWithCalendar(x, cal, null, null, false));
	}
	/**
	 * @param parameterIndex
	 *            int
	 * @param x
	 *            Array
	 */
	public void setArray(int parameterIndex, Array x) throws SQLException {
		setParameter(parameterIndex, x);
	}

	/**
	 * @param parameterIndex
	 *            int
	 * @param x
	 *            Clob
	 */
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		if (x == null) {
			setParameter(parameterIndex, null);
		} else {
			// The whole Clob is copied into a String starting at position 1, which is the first
			// character in JDBC Clob indexing.
			setParameter(parameterIndex, x.getSubString(1, (int) x.length()));
		}
	}

	/**
	 * @param parameterIndex
	 *            int
	 * @param x
	 *            Blob
	 */
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		if (x == null) {
			setParameter(parameterIndex, null);
		} else {
			// The whole Blob is copied into a byte array starting at position 1, so the stored
			// value no longer depends on the Blob object.
			setParameter(parameterIndex, x.getBytes(1, (int) x.length()));
		}
	}

	/**
	 * @param parameterIndex
	 *            int
	 * @param x
	 *            Ref
	 */
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		setParameter(parameterIndex, x);
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		setParameter(parameterIndex, null);
	}

	/**
	 * @param parameterIndex
	 *            int
	 * @param reader
	 *            Reader
	 * @param length
	 *            int
	 */
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		if (reader == null) {
			setParameter(parameterIndex, null);
		} else {
			char[] ch = null;
			try {
				if (length >= 0) {
					// A non-negative length is an upper bound; the reader is read until that many
					// characters arrive or it ends.
					ch = new char[length];
					int len1 = 0, len2;
					while (len1 < length && (len2 = reader.read(ch, len1, length - len1)) >= 0) {
						len1 += len2;
					}
					if (len1 < length) {
						// A short read is trimmed, so length 100 with 40 characters available
						// stores a 40-character array.
						ch = ArrayUtil.subChars(ch, 0, len1);
					}
				} else {
					// A negative length reads the entire reader in 256-character chunks. The value
					// is stored as char[] rather than String.
					final int BUFFER_LENGTH = 256;
					final int STRING_BUFFER_LENGTH = 1024;
					char[] buffer = new char[BUFFER_LENGTH];
					int len;
					CharArrayBuffer sb = new CharArrayBuffer(STRING_BUFFER_LENGTH);
					while ((len = reader.read(buffer)) != -1) {
						sb.append(buffer, 0, len);
					}
					ch = sb.toCharArray();
				}
			} catch (IOException e) {
				throw SQLState.SQLException(e.toString(), 393216);
			}
			setParameter(parameterIndex, ch);
		}
	}

	/**
	 * @throws SQLException
	 */
	public void clearBatch() throws SQLException {
		// Resetting the row count and reloading row 0 makes the next setters overwrite the first
		// batch row.
		super.clearBatch();
		sqlHandle.cursors.rowCount = 0;
		loadBatchRow(0);
	}

	/**
	 * @throws SQLException
	 */
	public void addBatch() throws SQLException {
		// The current row must pass the parameter check before it is queued.
		checkParametersSet();
		int[] r = null;
		if (batch.size() > 0) {
			Object o = batch.get(batch.size() - 1);
			// When the last entry is a row range, it is extended to the current row. For example,
			// three addBatch calls in a row give one entry {0, 2} instead of three entries. A SQL
			// string added between calls ends the range, so the next call starts a new one.
			if (o instanceof int[]) {
				r = (int[]) o;
				r[1] = sqlHandle.cursors.rowCount;
			}
		}
		if (r == null) { // new range
			int[] rs = new int[] { sqlHandle.cursors.rowCount, sqlHandle.cursors.rowCount };
			batch.add(rs);
		}
		// Moving to the next row, growing storage if needed and loading that row leaves the queued
		// row's values untouched. The new row has zero flags, so every parameter must be set again
		// before the next addBatch.
		sqlHandle.cursors.rowCount++;
		ensureBatchCapacity(sqlHandle.cursors.rowCount);
		loadBatchRow(sqlHandle.cursors.rowCount);
	}

	/**
	 * @return int[]
	 */
	public int[] executeBatch() throws SQLException {
		checkOpen();
		Object[] args = null;
		IntList result = new IntList();
		int[] r;
		try {
			// Each range entry is run with args = {range, null}, and executeStatement puts that
			// range's update counts into args[1].
			sqlHandle.cursors.rowCount = 0;
			if (batch.size() == 1) {
				Object batchItem = batch.get(0);
				if (batchItem instanceof int[]) {
					args = new Object[] { (int[]) batchItem, null };
					executeStatement(76, sqlHandle, args, owner);
					r = (int[]) args[1];
					// args goes back to null after each successful range, so in the catch a
					// non-null args means the failure happened inside a range execution.
					args = null;
				} else {
					// A batch entry that is not a range is a SQL string added directly and runs as
					// a plain update.
					r = new int[] { executeUpdateInternal((String) batchItem, owner) };
				}
			} else {
				for (int i = 0; i < batch.size(); i++) {
					Object batchItem = batch.get(i);
					if (batchItem instanceof int[]) {
						args = new Object[] { (int[]) batchItem, null };
						executeStatement(76, sqlHandle, args, owner);
						result.addAll((int[]) args[1]);
						args = null;
					} else {
						result.add(executeUpdateInternal((String) batchItem, owner));
					}
				}
				// With several entries, every entry's counts are appended in batch order into one
				// array.
				r = result.toArray();
			}
			sqlHandle.cursors.rowCount = 0;
			loadBatchRow(0);
		} catch (SQLException e) {
			// get counts
			int[] lastCounts;
			// These are the counts of the entries that ran before the failing one; each run closes
			// the results of the one before.
			if (args == null) {
				// When the failure came from a string entry or happened before any range ran, the
				// counts collected so far are reported.
				lastCounts = result.toArray();
			} else { // batch
				// Otherwise the failing range's args[1] is reported, which stays null if
				// executeStatement filled nothing before throwing.
				lastCounts = (int[]) args[1];
			}
			BatchUpdateException be = new BatchUpdateException(e.toString(), e.getSQLState(), e.getErrorCode(), lastCounts);
			be.setNextException(e);
			throw be;
		} finally {
			// The batch is cleared whether execution succeeds or fails, so a failed batch cannot
			// be run again.
			clearBatch();
		}
		return r;
	}

	/**
	 * @param parameterIndex
	 *            int
	 * @param x
	 *            URL
	 */
	public void setURL(int parameterIndex, URL x) throws SQLException {
		setParameter(parameterIndex, x);
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		// open all results
		for (int i = 0; i < sqlHandle.results.length; i++) {
			sqlHandle.openResult(i, this);
		}
		return ParameterMetaDataFactory.createParameterMetaData(sqlHandle.results, parameterCount);
	}

	// JDBC 4

	public void setNString(int parameterIndex, String value) throws SQLException {
		// National strings are stored exactly like ordinary strings.
		setString(parameterIndex, value);
	}

	/**
	 * Builds the exception that every unsupported JDBC 4 setter below throws, naming the method in
	 * its message.
	 */
	private static SQLFeatureNotSupportedException notSupported(String method) {
		return new SQLFeatureNotSupportedException(method + " is not supported.");
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw notSupported("setRowId");
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		throw notSupported("setNClob");
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw notSupported("setNClob");
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		throw notSupported("setNClob");
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		throw notSupported("setSQLXML");
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		throw notSupported("setNCharacterStream");
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		throw notSupported("setNCharacterStream");
	}

	/**
	 * The long-length and no-length Clob, Blob and stream overloads are all rejected, while the
	 * int-length stream setters above read the data in full.
	 */
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw notSupported("setClob(int, Reader, long)");
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		throw notSupported("setClob(int, Reader)");
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		throw notSupported("setBlob(int, InputStream, long)");
	}

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		throw notSupported("setBlob(int, InputStream)");
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw notSupported("setAsciiStream(int, InputStream, long)");
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		throw notSupported("setAsciiStream(int, InputStream)");
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		throw notSupported("setBinaryStream(int, InputStream, long)");
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		throw notSupported("setBinaryStream(int, InputStream)");
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		throw notSupported("setCharacterStream(int, Reader, long)");
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		throw notSupported("setCharacterStream(int, Reader)");
	}
}
