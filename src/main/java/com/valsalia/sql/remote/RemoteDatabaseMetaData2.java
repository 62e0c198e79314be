package com.valsalia.sql.remote;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * The DatabaseMetaData of a connection of the RMI form: the rows come from the metadata of the
 * connection in the server (RmiMetaData), which answers the requests the socket form sends.
 */
public class RemoteDatabaseMetaData2 extends RemoteDatabaseMetaData {

	private final RemoteConnectionHandle handle;

	public RemoteDatabaseMetaData2(RemoteConnectionHandle handle, RmiMetaData metaData) throws SQLException {
		super(new RemoteConnection(new Source(metaData), handle.getDescriptor(), null), handle.getDescriptor().databaseName);
		this.handle = handle;
	}

	public Connection getConnection() throws SQLException {
		return handle;
	}

	public boolean isReadOnly() throws SQLException {
		return handle.isReadOnly() || getSettings().isReadOnly();
	}

	public int getResultSetHoldability() throws SQLException {
		return handle.getHoldability();
	}

	/**
	 * The requests of RemoteConnection's metadata, made on the metadata in the server.
	 */
	private static final class Source extends RemoteProtocol {

		private final RmiMetaData metaData;

		Source(RmiMetaData metaData) {
			super(new byte[0]);
			this.metaData = metaData;
		}

		protected Object callRemote(int command) throws SQLException {
			return callRemoteWithArg(command, null);
		}

		protected Object callRemoteWithArg(int command, Object arg) throws SQLException {
			try {
				return metaData.call(command, arg);
			}
			catch (RemoteException e) {
				throw AbstractRemotePreparedBase.remoteError(e);
			}
		}
	}
}
