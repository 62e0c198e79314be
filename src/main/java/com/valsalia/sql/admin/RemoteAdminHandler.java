package com.valsalia.sql.admin;

import com.valsalia.sql.common.RemoteService;
import com.valsalia.sql.common.Transaction;
import com.valsalia.sql.server.ServerRegistry;

import java.sql.SQLException;

/**
 * The handler of a remote admin: the mirrors of the server's services follow its events: started
 * (-100), stopped (-101), removed (-103).
 */
class RemoteAdminHandler extends LocalAdminHandler {
	RemoteAdminHandler(ServerRegistry registry) {
		super(registry);
	}

	public void doTransaction(int event, Transaction arg) throws SQLException {
		if (registry != null) {
			switch (event) {
			case -100:
				((RemoteService) arg).start();
				break;
			case -101:
				((RemoteService) arg).stop();
				break;
			case -103:
				registry.removeConnection((RemoteService) arg);
				break;
			}
		}
	}
}
