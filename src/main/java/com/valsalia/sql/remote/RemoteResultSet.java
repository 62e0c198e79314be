package com.valsalia.sql.remote;

import com.valsalia.sql.common.ColumnInfo;
import com.valsalia.sql.common.ResultSetMetaDataImpl;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * A result set of the RMI form: it reads its rows a block at a time from the result set in the
 * server (RemoteResultSet3), as RemoteResultSet2 does over a socket.
 */
public class RemoteResultSet extends RemoteResultSet2 {

	public RemoteResultSet(RemoteResultSet3 resultSet) throws SQLException {
		super(new Source(resultSet), null, rowBase(resultSet), 0);
	}

	private static RowBase rowBase(RemoteResultSet3 resultSet) throws SQLException {
		try {
			RowBase info = new RowBase();
			info.columns = columnsOf(resultSet.getMetaData());
			info.concurrency = resultSet.getConcurrency();
			return info;
		}
		catch (RemoteException e) {
			throw AbstractRemotePreparedBase.remoteError(e);
		}
	}

	/**
	 * @return the columns of a result set in the server
	 */
	static ColumnInfo[] columnsOf(RemoteResultSetMetaData metaData) throws SQLException {
		try {
			ColumnInfo[] columns = new ColumnInfo[metaData.getColumnCount()];
			for (int i = 0; i < columns.length; i++) {
				columns[i] = new ColumnInfo(null, i + 1, metaData.getColumnLabel(i + 1), metaData.getColumnType(i + 1),
						metaData.isNullable(i + 1), metaData.getColumnDisplaySize(i + 1), metaData.getPrecision(i + 1),
						metaData.getScale(i + 1), null);
			}
			return columns;
		}
		catch (RemoteException e) {
			throw AbstractRemotePreparedBase.remoteError(e);
		}
	}

	/**
	 * @return the ResultSetMetaData of a result set in the server, read once
	 */
	static ResultSetMetaData metaData(RemoteResultSetMetaData metaData) throws SQLException {
		return new ResultSetMetaDataImpl(true, columnsOf(metaData));
	}

	/**
	 * The calls of RemoteResultSet2 on its rows, made on the result set in the server.
	 */
	private static final class Source extends RemoteProtocol {

		private final RemoteResultSet3 rs;

		Source(RemoteResultSet3 rs) {
			super(new byte[0]);
			this.rs = rs;
		}

		protected Object[][] fetchRows(int start, int count) throws SQLException {
			try {
				return rs.getRows(start, count);
			}
			catch (RemoteException e) {
				throw AbstractRemotePreparedBase.remoteError(e);
			}
		}

		protected Object[] getCurrentRow() throws SQLException {
			try {
				return rs.getCurrentRow();
			}
			catch (RemoteException e) {
				throw AbstractRemotePreparedBase.remoteError(e);
			}
		}

		protected boolean absolute(int row) throws SQLException {
			try {
				return rs.absolute(row);
			}
			catch (RemoteException e) {
				throw AbstractRemotePreparedBase.remoteError(e);
			}
		}

		protected void beforeFirst() throws SQLException {
			try {
				rs.beforeFirst();
			}
			catch (RemoteException e) {
				throw AbstractRemotePreparedBase.remoteError(e);
			}
		}

		protected int getRowCount() throws SQLException {
			try {
				return rs.getRow();
			}
			catch (RemoteException e) {
				throw AbstractRemotePreparedBase.remoteError(e);
			}
		}

		protected void close() {
			try {
				rs.close();
			}
			catch (RemoteException | SQLException e) {
				// the server dropped the result set already
			}
		}

		protected SQLWarning fetchWarnings() throws SQLException {
			try {
				return rs.getWarnings();
			}
			catch (RemoteException e) {
				throw AbstractRemotePreparedBase.remoteError(e);
			}
		}

		protected void clearRemoteWarnings() throws SQLException {
			try {
				rs.clearWarnings();
			}
			catch (RemoteException e) {
				throw AbstractRemotePreparedBase.remoteError(e);
			}
		}

		/**
		 * values holds the new row's columns (and one slot more).
		 */
		protected void insertRow(Object[] values) throws SQLException {
			try {
				rs.moveToInsertRow();
				for (int i = 0; i < values.length - 1; i++) {
					rs.updateObject(i + 1, values[i]);
				}
				rs.insertRow();
				rs.moveToCurrentRow();
			}
			catch (RemoteException e) {
				throw AbstractRemotePreparedBase.remoteError(e);
			}
		}

		protected void updateRow(boolean[] changed, Object[] values) throws SQLException {
			try {
				for (int i = 0; i < changed.length; i++) {
					if (changed[i]) {
						rs.updateObject(i + 1, values[i]);
					}
				}
				rs.updateRow();
			}
			catch (RemoteException e) {
				throw AbstractRemotePreparedBase.remoteError(e);
			}
		}

		protected void deleteRow() throws SQLException {
			try {
				rs.deleteRow();
			}
			catch (RemoteException e) {
				throw AbstractRemotePreparedBase.remoteError(e);
			}
		}

		protected boolean rowDeleted() throws SQLException {
			try {
				return rs.rowDeleted();
			}
			catch (RemoteException e) {
				throw AbstractRemotePreparedBase.remoteError(e);
			}
		}

		protected boolean rowInserted() throws SQLException {
			try {
				return rs.rowInserted();
			}
			catch (RemoteException e) {
				throw AbstractRemotePreparedBase.remoteError(e);
			}
		}

		protected boolean rowUpdated() throws SQLException {
			try {
				return rs.rowUpdated();
			}
			catch (RemoteException e) {
				throw AbstractRemotePreparedBase.remoteError(e);
			}
		}

		protected boolean isBeforeFirst() throws SQLException {
			try {
				return rs.isBeforeFirst();
			}
			catch (RemoteException e) {
				throw AbstractRemotePreparedBase.remoteError(e);
			}
		}

		protected boolean isAfterLast() throws SQLException {
			try {
				return rs.isAfterLast();
			}
			catch (RemoteException e) {
				throw AbstractRemotePreparedBase.remoteError(e);
			}
		}

		protected boolean isFirst() throws SQLException {
			try {
				return rs.isFirst();
			}
			catch (RemoteException e) {
				throw AbstractRemotePreparedBase.remoteError(e);
			}
		}

		protected boolean isLast() throws SQLException {
			try {
				return rs.isLast();
			}
			catch (RemoteException e) {
				throw AbstractRemotePreparedBase.remoteError(e);
			}
		}
	}
}
