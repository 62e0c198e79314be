package com.valsalia.sql.server;

import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.SQLState;
import com.valsalia.sql.AbstractConnection;
import com.valsalia.sql.CallInterface;
import com.valsalia.sql.ResultStatement;
import com.valsalia.sql.remote.RmiMetaData;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;

/**
 * Exports the metadata of a connection of the server to a client of the RMI form: the metadata
 * requests (8200 to 8231) are answered by CallInterface as for a socket client.
 */
public class RMIMetaDataServer extends UnicastRemoteObject implements RmiMetaData {

	private static final long serialVersionUID = 1L;

	private final transient AbstractConnection connection;

	public RMIMetaDataServer(AbstractConnection connection) throws RemoteException {
		this.connection = connection;
	}

	public Object call(int code, Object argument) throws SQLException {
		if (code < 8200 || code > 8231) {
			throw SQLState.SQLException("Inner Error for call metadata function " + code, 393216);
		}
		return answer(CallInterface.response(code, argument(argument), connection));
	}

	/**
	 * Answers a request of a statement as CallInterface does for a socket client.
	 */
	static Object call(int code, Object argument, ResultStatement statement) throws SQLException {
		return answer(CallInterface.response(code, argument(argument), statement));
	}

	private static GrowableByteArrayStream argument(Object argument) throws SQLException {
		GrowableByteArrayStream buffer = new GrowableByteArrayStream(64);
		buffer.writeObject(argument);
		return buffer;
	}

	private static Object answer(Object reply) throws SQLException {
		if (reply instanceof SQLException) {
			throw (SQLException) reply;
		}
		return reply;
	}
}
