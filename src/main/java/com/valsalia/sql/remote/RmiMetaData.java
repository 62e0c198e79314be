package com.valsalia.sql.remote;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;

/**
 * The metadata of a connection in the server of the RMI form (sql.server.RMIMetaDataServer):
 * answers the metadata requests of the socket protocol (8200 to 8231, see CallInterface) with
 * the same values.
 */
public interface RmiMetaData extends Remote {

	Object call(int code, Object argument) throws RemoteException, SQLException;
}
