package com.valsalia.sql.remote;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * A result set that stays in the server of the RMI form (sql.server.RMIResultSetServer):
 * {@link #getRows} reads a block of rows, the other methods are those of java.sql.ResultSet with
 * streams and large objects as arrays.
 */
public interface RemoteResultSet3 extends Remote {

	Object[][] getRows(int cursorOffset, int maxRow) throws java.rmi.RemoteException, SQLException;

	Object[] getCurrentRow() throws java.rmi.RemoteException, SQLException;

	Object getObject(Object value, int type) throws java.rmi.RemoteException, SQLException;

	boolean next() throws RemoteException, SQLException;

	void close() throws RemoteException, SQLException;

	boolean wasNull() throws RemoteException, SQLException;

	String getString(int i) throws RemoteException, SQLException;

	boolean getBoolean(int i) throws RemoteException, SQLException;

	byte getByte(int i) throws RemoteException, SQLException;

	RemoteResultSetMetaData getMetaData() throws RemoteException, SQLException;

	short getShort(int i) throws RemoteException, SQLException;

	int getInt(int i) throws RemoteException, SQLException;

	long getLong(int i) throws RemoteException, SQLException;

	float getFloat(int i) throws RemoteException, SQLException;

	double getDouble(int i) throws RemoteException, SQLException;

	java.math.BigDecimal getBigDecimal(int i) throws RemoteException, SQLException;

	java.math.BigDecimal getBigDecimal(int i, int scale) throws RemoteException, SQLException;

	byte[] getBytes(int i) throws RemoteException, SQLException;

	java.sql.Date getDate(int i) throws RemoteException, SQLException;

	java.sql.Time getTime(int i) throws RemoteException, SQLException;

	java.sql.Timestamp getTimestamp(int i) throws RemoteException, SQLException;

	byte[] getAsciiStream(int i) throws RemoteException, SQLException;

	byte[] getBinaryStream(int i) throws RemoteException, SQLException;

	SQLWarning getWarnings() throws RemoteException, SQLException;

	void clearWarnings() throws RemoteException, SQLException;

	String getCursorName() throws RemoteException, SQLException;

	Object getObject(int i) throws RemoteException, SQLException;

	int findColumn(String columnName) throws RemoteException, SQLException;

	java.sql.Array getArray(int i) throws RemoteException, SQLException;

	java.sql.Blob getBlob(int i) throws RemoteException, SQLException;

	java.sql.Clob getClob(int i) throws RemoteException, SQLException;

	java.sql.Ref getRef(int i) throws RemoteException, SQLException;

	Object getObject(int i, java.util.Map map) throws RemoteException, SQLException;

	char[] getCharacterStream(int i) throws RemoteException, SQLException;

	java.sql.Date getDate(int i, java.util.Calendar cal) throws RemoteException, SQLException;

	java.sql.Time getTime(int i, java.util.Calendar cal) throws RemoteException, SQLException;

	java.sql.Timestamp getTimestamp(int i, java.util.Calendar cal) throws RemoteException, SQLException;

	void moveToCurrentRow() throws RemoteException, SQLException;

	void moveToInsertRow() throws RemoteException, SQLException;

	void cancelRowUpdates() throws RemoteException, SQLException;

	void refreshRow() throws RemoteException, SQLException;

	void deleteRow() throws RemoteException, SQLException;

	void updateRow() throws RemoteException, SQLException;

	void insertRow() throws RemoteException, SQLException;

	void updateObject(int i, Object object) throws RemoteException, SQLException;

	void updateObject(int i, Object object, int dataType) throws RemoteException, SQLException;

	void updateCharacterStream(int i, char[] cs) throws RemoteException, SQLException;

	void updateBinaryStream(int i, byte[] bs) throws RemoteException, SQLException;

	void updateAsciiStream(int i, byte[] bs) throws RemoteException, SQLException;

	void updateTimestamp(int i, java.sql.Timestamp value) throws RemoteException, SQLException;

	void updateTime(int i, java.sql.Time value) throws RemoteException, SQLException;

	void updateDate(int i, java.sql.Date value) throws RemoteException, SQLException;

	void updateString(int i, String value) throws RemoteException, SQLException;

	void updateBigDecimal(int i, java.math.BigDecimal value) throws RemoteException, SQLException;

	void updateFloat(int i, float value) throws RemoteException, SQLException;

	void updateDouble(int i, double value) throws RemoteException, SQLException;

	void updateLong(int i, long value) throws RemoteException, SQLException;

	void updateInt(int i, int value) throws RemoteException, SQLException;

	void updateShort(int i, short value) throws RemoteException, SQLException;

	void updateByte(int i, byte value) throws RemoteException, SQLException;

	void updateBytes(int i, byte[] value) throws RemoteException, SQLException;

	void updateBoolean(int i, boolean value) throws RemoteException, SQLException;

	void updateNull(int i) throws RemoteException, SQLException;

	boolean rowDeleted() throws RemoteException, SQLException;

	boolean rowInserted() throws RemoteException, SQLException;

	boolean rowUpdated() throws RemoteException, SQLException;

	int getConcurrency() throws RemoteException, SQLException;

	int getType() throws RemoteException, SQLException;

	int getFetchSize() throws RemoteException, SQLException;

	void setFetchSize(int i) throws RemoteException, SQLException;

	int getFetchDirection() throws RemoteException, SQLException;

	void setFetchDirection(int direction) throws RemoteException, SQLException;

	boolean previous() throws RemoteException, SQLException;

	boolean relative(int rows) throws RemoteException, SQLException;

	boolean absolute(int i) throws RemoteException, SQLException;

	int getRow() throws RemoteException, SQLException;

	boolean last() throws RemoteException, SQLException;

	boolean first() throws RemoteException, SQLException;

	void afterLast() throws RemoteException, SQLException;

	void beforeFirst() throws RemoteException, SQLException;

	boolean isLast() throws RemoteException, SQLException;

	boolean isFirst() throws RemoteException, SQLException;

	boolean isBeforeFirst() throws RemoteException, SQLException;

	boolean isAfterLast() throws RemoteException, SQLException;

	void readObject(java.io.ObjectInputStream stream) throws RemoteException, IOException, ClassNotFoundException;

	void writeObject(java.io.ObjectOutputStream stream) throws RemoteException, IOException;

	java.net.URL getURL(int i) throws RemoteException, SQLException;

	void updateRef(int i, java.sql.Ref value) throws RemoteException, SQLException;

	void updateBlob(int i, java.sql.Blob value) throws RemoteException, SQLException;

	void updateClob(int i, java.sql.Clob value) throws RemoteException, SQLException;

	void updateArray(int i, java.sql.Array value) throws RemoteException, SQLException;
}
