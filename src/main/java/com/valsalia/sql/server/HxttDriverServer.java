package com.valsalia.sql.server;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * The RMI form of a service: RmiConnection binds one under the service's name.
 */
public class HxttDriverServer extends UnicastRemoteObject {

	private static final long serialVersionUID = 1L;

	public HxttDriverServer() throws RemoteException {
	}
}
