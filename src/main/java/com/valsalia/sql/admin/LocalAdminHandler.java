package com.valsalia.sql.admin;

import com.valsalia.sql.common.ConnectionContext;
import com.valsalia.sql.common.RemoteService;
import com.valsalia.sql.common.Transaction;
import com.valsalia.sql.server.ServerRegistry;

import java.sql.SQLException;

/**
 * The handler of a local admin: a closed connection (201) leaves its service.
 */
class LocalAdminHandler implements AdminHandler {
	protected ServerRegistry registry;

	LocalAdminHandler(ServerRegistry registry) {
		this.registry = registry;
	}

	public void doTransaction(int event, Transaction arg) throws SQLException {
		if (registry != null && event == 201 && ((ConnectionContext) arg).getService() instanceof RemoteService) {
			RemoteService service = (RemoteService) ((ConnectionContext) arg).getService();
			// the service hands the event on to this handler again, when it no longer holds the connection
			if (service.getConnection(((ConnectionContext) arg).getId()) == arg) {
				service.doTransaction(201, arg);
			}
		}
	}

	public void dispose() {
		registry = null;
	}
}
