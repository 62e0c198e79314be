package com.valsalia.sql.admin;

import com.valsalia.sql.common.RemoteService;
import com.valsalia.sql.common.Transaction;
import com.valsalia.sql.server.ServerRegistry;

import java.sql.SQLException;

/**
 * The handler of a remote admin: besides closed connections, a service that the server removed
 * (-103) leaves the registry that mirrors the server's.
 */
class RemoteAdminHandler extends LocalAdminHandler {
	RemoteAdminHandler(ServerRegistry registry) {
		super(registry);
	}

	public void doTransaction(int event, Transaction arg) throws SQLException {
		if (registry != null && event == -103) {
			registry.removeConnection((RemoteService) arg);
		}
		super.doTransaction(event, arg);
	}
}
