/*
 * Exposes one local JDBC ResultSet to RMI clients. Most methods forward straight to the wrapped
 * result set. getRows and getCurrentRow instead copy whole rows into a reused Object[][] buffer,
 * so a client can fetch many values in one remote call. Stream getters and updaters swap streams
 * for byte or char arrays: on the way out a column is read fully into memory, and on the way in an
 * array is wrapped in a reader or input stream. The constructor caches the metadata and column
 * count that row copying relies on, and close, finalize and unreferenced release the result set.
 */
package com.valsalia.sql.server;

import com.valsalia.global.ObjectList;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.remote.RemoteResultSet3;
import com.valsalia.sql.remote.RemoteResultSetMetaData;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * RMI server object that exposes a local ResultSet to remote clients.
 */
public class RMIResultSetServer extends UnicastRemoteObject implements RemoteResultSet3, Unreferenced {
	/**
	 * Read once in the constructor; getMetaData wraps this cached object rather than asking the
	 * result set again.
	 */
	ResultSetMetaData metaData;
	/**
	 * Shared by getRows and getCurrentRow and kept between calls. Its inner row arrays are
	 * allocated once and overwritten on every fetch, so an array already handed out changes when
	 * another fetch runs in the same JVM.
	 */
	private transient Object[][] rowBuffer = null;
	/**
	 * Number of columns copied per row; fixed at construction.
	 */
	private transient int columnCount;
	private ResultSet resultSet;
	/**
	 * Table alias passed to ValueConverter; stays null unless the wrapped result set is an
	 * AbstractResultSet.
	 */
	private String sourceName = null;

	/**
	 * Moves the cursor by cursorOffset, then copies up to maxRow rows starting at the row it lands
	 * on. An offset of 1 is a plain next(), 0 keeps and re-reads the current row, and a negative
	 * offset moves back with relative(). If the first move fails, an empty array is returned.
	 */
	public Object[][] getRows(int cursorOffset, final int maxRow) throws java.rmi.RemoteException,
			SQLException {
		int rowIndex;
		boolean hasNext;
		if (cursorOffset == 1) {
			hasNext = resultSet.next();
		} else if (cursorOffset > 1) {
			// This checks the result-set type. A forward-only
			// cursor cannot use relative(), so it is stepped with next() cursorOffset times. For
			// example, an offset of 3 calls next() three times, and only the last result is kept.
			if (resultSet.getType() == ResultSet.TYPE_FORWARD_ONLY) {
				while (true) {
					hasNext = resultSet.next();
					if (--cursorOffset <= 0) {
						break;
					}
				}
			} else {
				hasNext = resultSet.relative(cursorOffset);
			}
		} else if (cursorOffset == 0) {
			// No movement: the row under the cursor is taken as the first row to copy.
			hasNext = true;
		} else {
			hasNext = resultSet.relative(cursorOffset);
		}
		// The first row is copied whenever the initial move succeeded. Later rows need rowIndex <
		// maxRow before next() is called, so the cursor never moves past the last copied row. With
		// maxRow 3, rows 0 to 2 are copied, and the check fails at rowIndex 3 without calling
		// next().
		for (rowIndex = 0; hasNext; hasNext = rowIndex < maxRow && resultSet.next()) {
			ensureRowCapacity(rowIndex, maxRow);
			for (int i = 0; i < columnCount; i++) {
				// JDBC columns are 1-based, buffer slots 0-based.
				rowBuffer[rowIndex][i] = resultSet.getObject(i + 1);
			}
			rowIndex++;
		}
		Object[][] retVal;
		// When the buffer is exactly full, the buffer itself is returned. Otherwise a shorter
		// array is built holding the same row references; for example, 5 rows from a 16-slot
		// buffer give a 5-element array.
		if (rowBuffer != null && rowIndex == rowBuffer.length) {
			retVal = rowBuffer;
		} else {
			retVal = new Object[rowIndex][];
			for (int i = 0; i < rowIndex; i++) {
				retVal[i] = rowBuffer[i];
			}
		}
		return retVal;
	}

	/**
	 * Makes slot rowIndex usable, growing the outer array and allocating a columnCount-wide row if
	 * that slot is still empty. Growth doubles the old length with a floor of 16, capped at maxRow
	 * but never below rowIndex + 1. From nothing with maxRow 100 it is max(1, min(100, 16)) = 16;
	 * at rowIndex 16 it becomes max(17, min(100, 32)) = 32; with maxRow 20 that second step gives
	 * 20 instead.
	 */
	private void ensureRowCapacity(final int rowIndex, final int maxRow) {
		if (rowBuffer == null || rowIndex >= rowBuffer.length) {
			final int oldLength = rowBuffer == null ? 0 : rowBuffer.length;
			final int newLength = Math.max(rowIndex + 1, Math.min(maxRow, Math.max(16, oldLength * 2)));
			final Object[][] grown = new Object[newLength][];
			if (rowBuffer != null) {
				// Existing row arrays are carried over, so their allocations are reused after
				// growth.
				System.arraycopy(rowBuffer, 0, grown, 0, oldLength);
			}
			rowBuffer = grown;
		}
		if (rowBuffer[rowIndex] == null) {
			rowBuffer[rowIndex] = new Object[columnCount];
		}
	}

	/**
	 * Copies the row under the cursor into buffer slot 0 without moving the cursor; the returned
	 * array is the same one getRows uses for its first row.
	 */
	public Object[] getCurrentRow() throws java.rmi.RemoteException, SQLException {
		ensureRowCapacity(0, 1);
		for (int i = 0; i < columnCount; i++) {
			rowBuffer[0][i] = resultSet.getObject(i + 1);
		}
		return rowBuffer[0];
	}

	/**
	 * Converts a value the client already holds to the requested type, using the table alias
	 * captured at construction.
	 */
	public Object getObject(Object value, int type) throws java.rmi.RemoteException, SQLException {
		return ValueConverter.convertToType(value, type, sourceName);
	}

	/**
	 * Metadata and column count are read here once, and getRows and getCurrentRow copy exactly
	 * that many columns per row.
	 */
	public RMIResultSetServer(final ResultSet resultSet) throws RemoteException, SQLException {
		this.resultSet = resultSet;
		metaData = this.resultSet.getMetaData();
		columnCount = metaData.getColumnCount();
		if (resultSet instanceof com.valsalia.sql.common.AbstractResultSet) {
			sourceName = ((com.valsalia.sql.common.AbstractResultSet) resultSet).getTableAlias();
		}
	}

	/**
	 * RMI calls this once no remote client holds a reference; requesting a collection can let
	 * finalize close the result set sooner.
	 */
	public void unreferenced() {
		Runtime.getRuntime().gc();
	}

	protected void finalize() throws Exception {
		if (resultSet != null) {
			resultSet.close();
		}
	}

	public boolean next() throws RemoteException, SQLException {
		return resultSet.next();
	}

	public void close() throws RemoteException, SQLException {
		// The null check and reset make a second close a no-op and keep finalize from closing
		// again.
		if (resultSet != null) {
			resultSet.close();
			resultSet = null;
		}
	}

	public boolean wasNull() throws RemoteException, SQLException {
		return resultSet.wasNull();
	}

	public String getString(final int i) throws RemoteException, SQLException {
		return resultSet.getString(i);
	}

	public boolean getBoolean(final int i) throws RemoteException, SQLException {
		return resultSet.getBoolean(i);
	}

	public byte getByte(final int i) throws RemoteException, SQLException {
		return resultSet.getByte(i);
	}

	/**
	 * Each call creates a new remote metadata object around the cached metadata.
	 */
	public RemoteResultSetMetaData getMetaData() throws RemoteException, SQLException {
		return new RMIResultSetMetaDataServer(metaData);
	}

	public short getShort(final int i) throws RemoteException, SQLException {
		return resultSet.getShort(i);
	}

	public int getInt(final int i) throws RemoteException, SQLException {
		return resultSet.getInt(i);
	}

	public long getLong(final int i) throws RemoteException, SQLException {
		return resultSet.getLong(i);
	}

	public float getFloat(final int i) throws RemoteException, SQLException {
		return resultSet.getFloat(i);
	}

	public double getDouble(final int i) throws RemoteException, SQLException {
		return resultSet.getDouble(i);
	}

	public java.math.BigDecimal getBigDecimal(final int i) throws RemoteException, SQLException {
		return resultSet.getBigDecimal(i);
	}

	public java.math.BigDecimal getBigDecimal(final int i, final int scale) throws RemoteException, SQLException {
		return resultSet.getBigDecimal(i, scale);
	}

	public byte[] getBytes(final int i) throws RemoteException, SQLException {
		return resultSet.getBytes(i);
	}

	public java.sql.Date getDate(final int i) throws RemoteException, SQLException {
		return resultSet.getDate(i);
	}

	public java.sql.Time getTime(final int i) throws RemoteException, SQLException {
		return resultSet.getTime(i);
	}

	public java.sql.Timestamp getTimestamp(final int i) throws RemoteException, SQLException {
		return resultSet.getTimestamp(i);
	}

	/**
	 * Streams cannot be returned over RMI, so the whole column is read into memory and returned as
	 * bytes; null stays null. Characters are decoded and re-encoded with the platform default
	 * charset.
	 */
	public byte[] getAsciiStream(final int i) throws RemoteException, SQLException {
		try {
			final InputStream stream = resultSet.getAsciiStream(i);
			if (stream == null) {
				return null;
			}
			StringBuffer sbText = new StringBuffer();
			final BufferedReader br = new BufferedReader(new InputStreamReader(stream));
			final char[] cs = new char[256];
			int n;
			// Reads at most 255 characters per call into the 256-char buffer; -1 ends the loop.
			while ((n = br.read(cs, 0, 255)) >= 0) {
				sbText.append(cs, 0, n);
			}
			br.close();
			return sbText.toString().getBytes();
		} catch (IOException e) {
			// Only the message of an I/O failure is kept, as a RemoteException.
			throw new RemoteException(e.getMessage());
		}
	}

	public byte[] getBinaryStream(final int i) throws RemoteException, SQLException {
		try {
			final InputStream stream = resultSet.getBinaryStream(i);
			if (stream == null) {
				return null;
			}
			// copy raw bytes; decoding binary data as characters would corrupt it
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] bs = new byte[256];
			int n;
			// Loops until read returns -1; a 0-length read adds nothing.
			while ((n = stream.read(bs, 0, 256)) >= 0) {
				out.write(bs, 0, n);
			}
			stream.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new RemoteException(e.getMessage());
		}
	}

	public SQLWarning getWarnings() throws RemoteException, SQLException {
		return resultSet.getWarnings();
	}

	public void clearWarnings() throws RemoteException, SQLException {
		resultSet.clearWarnings();
	}

	public String getCursorName() throws RemoteException, SQLException {
		return resultSet.getCursorName();
	}

	public Object getObject(final int i) throws RemoteException, SQLException {
		return resultSet.getObject(i);
	}

	public int findColumn(final String columnName) throws RemoteException, SQLException {
		return resultSet.findColumn(columnName);
	}

	public java.sql.Array getArray(final int i) throws RemoteException, SQLException {
		return resultSet.getArray(i);
	}

	public java.sql.Blob getBlob(final int i) throws RemoteException, SQLException {
		return resultSet.getBlob(i);
	}

	public java.sql.Clob getClob(final int i) throws RemoteException, SQLException {
		return resultSet.getClob(i);
	}

	public java.sql.Ref getRef(final int i) throws RemoteException, SQLException {
		return resultSet.getRef(i);
	}

	public Object getObject(final int i, final java.util.Map map) throws RemoteException, SQLException {
		return resultSet.getObject(i, map);
	}

	/**
	 * Reads the whole reader into memory as chunks, then joins them into one array of exactly the
	 * total length; null stays null.
	 */
	public char[] getCharacterStream(final int i) throws RemoteException, SQLException {
		try {
			final java.io.Reader reader = resultSet.getCharacterStream(i);
			if (reader == null) {
				return null;
			}
			final ObjectList vec = new ObjectList(10);
			int len = 0;
			int n;
			char[] cs = new char[256];
			while ((n = reader.read(cs)) >= 0) {
				if (n > 0) {
					len += n;
					// A full 256-char buffer is stored as is and replaced with a new one. A
					// partial read is copied to an array of exactly n chars, so every stored chunk
					// length adds up to len. For 600 chars read as 256, 256 and 88, len is 600 and
					// three chunks are joined.
					if (n == 256) {
						vec.add(cs);
						cs = new char[256];
					} else {
						final char[] cs2 = new char[n];
						System.arraycopy(cs, 0, cs2, 0, n);
						vec.add(cs2);
					}
				}
			}
			reader.close();
			cs = new char[len];
			n = 0;
			for (int j = 0; j < vec.elements(); j++) {
				final char[] o = (char[]) vec.elementAt(j);
				System.arraycopy(o, 0, cs, n, o.length);
				n += o.length;
			}
			return cs;
		} catch (IOException e) {
			throw new RemoteException(e.getMessage());
		}
	}

	public java.sql.Date getDate(final int i, final java.util.Calendar cal) throws RemoteException, SQLException {
		return resultSet.getDate(i, cal);
	}

	public java.sql.Time getTime(final int i, final java.util.Calendar cal) throws RemoteException, SQLException {
		return resultSet.getTime(i, cal);
	}

	public java.sql.Timestamp getTimestamp(final int i, final java.util.Calendar cal) throws RemoteException,
			SQLException {
		return resultSet.getTimestamp(i, cal);
	}

	public void moveToCurrentRow() throws RemoteException, SQLException {
		resultSet.moveToCurrentRow();
	}

	public void moveToInsertRow() throws RemoteException, SQLException {
		resultSet.moveToInsertRow();
	}

	public void cancelRowUpdates() throws RemoteException, SQLException {
		resultSet.cancelRowUpdates();
	}

	public void refreshRow() throws RemoteException, SQLException {
		resultSet.refreshRow();
	}

	public void deleteRow() throws RemoteException, SQLException {
		resultSet.deleteRow();
	}

	public void updateRow() throws RemoteException, SQLException {
		resultSet.updateRow();
	}

	public void insertRow() throws RemoteException, SQLException {
		resultSet.insertRow();
	}

	public void updateObject(final int i, final Object object) throws RemoteException, SQLException {
		resultSet.updateObject(i, object);
	}

	public void updateObject(final int i, final Object object, final int dataType) throws RemoteException,
			SQLException {
		resultSet.updateObject(i, object, dataType);
	}

	/**
	 * The client sends the whole value as an array, which is wrapped in a reader whose length is
	 * the array length; null is passed on as a null stream of length 0.
	 */
	public void updateCharacterStream(final int i, final char[] cs) throws RemoteException, SQLException {
		if (cs == null) {
			resultSet.updateCharacterStream(i, null, 0);
		} else {
			resultSet.updateCharacterStream(i, new CharArrayReader(cs), cs.length);
		}
	}

	/**
	 * Same array-to-stream wrapping as updateCharacterStream, over raw bytes.
	 */
	public void updateBinaryStream(final int i, final byte[] bs) throws RemoteException, SQLException {
		if (bs == null) {
			resultSet.updateBinaryStream(i, null, 0);
		} else {
			resultSet.updateBinaryStream(i, new java.io.ByteArrayInputStream(bs), bs.length);
		}
	}

	public void updateAsciiStream(final int i, final byte[] bs) throws RemoteException, SQLException {
		if (bs == null) {
			resultSet.updateAsciiStream(i, null, 0);
		} else {
			resultSet.updateAsciiStream(i, new java.io.ByteArrayInputStream(bs), bs.length);
		}
	}

	public void updateTimestamp(final int i, final java.sql.Timestamp value) throws RemoteException, SQLException {
		resultSet.updateTimestamp(i, value);
	}

	public void updateTime(final int i, final java.sql.Time value) throws RemoteException, SQLException {
		resultSet.updateTime(i, value);
	}

	public void updateDate(final int i, final java.sql.Date value) throws RemoteException, SQLException {
		resultSet.updateDate(i, value);
	}

	public void updateString(final int i, final String value) throws RemoteException, SQLException {
		resultSet.updateString(i, value);
	}

	public void updateBigDecimal(final int i, final java.math.BigDecimal value) throws RemoteException, SQLException {
		resultSet.updateBigDecimal(i, value);
	}

	public void updateFloat(final int i, final float value) throws RemoteException, SQLException {
		resultSet.updateFloat(i, value);
	}

	public void updateDouble(final int i, final double value) throws RemoteException, SQLException {
		resultSet.updateDouble(i, value);
	}

	public void updateLong(final int i, final long value) throws RemoteException, SQLException {
		resultSet.updateLong(i, value);
	}

	public void updateInt(final int i, final int value) throws RemoteException, SQLException {
		resultSet.updateInt(i, value);
	}

	public void updateShort(final int i, final short value) throws RemoteException, SQLException {
		resultSet.updateShort(i, value);
	}

	public void updateByte(final int i, final byte value) throws RemoteException, SQLException {
		resultSet.updateByte(i, value);
	}

	public void updateBytes(final int i, final byte[] value) throws RemoteException, SQLException {
		resultSet.updateBytes(i, value);
	}

	public void updateBoolean(final int i, final boolean value) throws RemoteException, SQLException {
		resultSet.updateBoolean(i, value);
	}

	public void updateNull(final int i) throws RemoteException, SQLException {
		resultSet.updateNull(i);
	}

	public boolean rowDeleted() throws RemoteException, SQLException {
		return resultSet.rowDeleted();
	}

	public boolean rowInserted() throws RemoteException, SQLException {
		return resultSet.rowInserted();
	}

	public boolean rowUpdated() throws RemoteException, SQLException {
		return resultSet.rowUpdated();
	}

	public int getConcurrency() throws RemoteException, SQLException {
		return resultSet.getConcurrency();
	}

	public int getType() throws RemoteException, SQLException {
		return resultSet.getType();
	}

	public int getFetchSize() throws RemoteException, SQLException {
		return resultSet.getFetchSize();
	}

	/**
	 * Requested fetch sizes above 20 are capped at 20, so 100 becomes 20; values of 20 or less,
	 * including 0 and negatives, pass through unchanged.
	 */
	public void setFetchSize(int i) throws RemoteException, SQLException {
		if (i > 20) {
			i = 20;
		}
		resultSet.setFetchSize(i);
	}

	public int getFetchDirection() throws RemoteException, SQLException {
		return resultSet.getFetchDirection();
	}

	public void setFetchDirection(final int direction) throws RemoteException, SQLException {
		resultSet.setFetchDirection(direction);
	}

	public boolean previous() throws RemoteException, SQLException {
		return resultSet.previous();
	}

	public boolean relative(final int rows) throws RemoteException, SQLException {
		return resultSet.relative(rows);
	}

	public boolean absolute(final int i) throws RemoteException, SQLException {
		return resultSet.absolute(i);
	}

	public int getRow() throws RemoteException, SQLException {
		return resultSet.getRow();
	}

	public boolean last() throws RemoteException, SQLException {
		return resultSet.last();
	}

	public boolean first() throws RemoteException, SQLException {
		return resultSet.first();
	}

	public void afterLast() throws RemoteException, SQLException {
		resultSet.afterLast();
	}

	public void beforeFirst() throws RemoteException, SQLException {
		resultSet.beforeFirst();
	}

	public boolean isLast() throws RemoteException, SQLException {
		return resultSet.isLast();
	}

	public boolean isFirst() throws RemoteException, SQLException {
		return resultSet.isFirst();
	}

	public boolean isBeforeFirst() throws RemoteException, SQLException {
		return resultSet.isBeforeFirst();
	}

	public boolean isAfterLast() throws RemoteException, SQLException {
		return resultSet.isAfterLast();
	}

	public void readObject(final java.io.ObjectInputStream stream) throws RemoteException, IOException,
			ClassNotFoundException {
		resultSet = (ResultSet) stream.readObject();
	}

	public void writeObject(final java.io.ObjectOutputStream stream) throws RemoteException, IOException {
		stream.writeObject(resultSet);
	}

	public java.net.URL getURL(final int i) throws RemoteException, SQLException {
		return resultSet.getURL(i);
	}

	public void updateRef(final int i, final java.sql.Ref value) throws RemoteException, SQLException {
		resultSet.updateRef(i, value);
	}

	public void updateBlob(final int i, final java.sql.Blob value) throws RemoteException, SQLException {
		resultSet.updateBlob(i, value);
	}

	public void updateClob(final int i, final java.sql.Clob value) throws RemoteException, SQLException {
		resultSet.updateClob(i, value);
	}

	public void updateArray(final int i, final java.sql.Array value) throws RemoteException, SQLException {
		resultSet.updateArray(i, value);
	}
}
