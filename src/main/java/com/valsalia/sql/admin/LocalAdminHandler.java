package com.valsalia.sql.admin;

import com.valsalia.sql.common.Transaction;
import com.valsalia.sql.server.ServerRegistry;

import java.sql.SQLException;

/**
 * The handler of a local admin: the services of a local registry follow their connections
 * themselves, so it has nothing to add to the events.
 */
class LocalAdminHandler implements AdminHandler {
	protected ServerRegistry registry;

	LocalAdminHandler(ServerRegistry registry) {
		this.registry = registry;
	}

	public void doTransaction(int event, Transaction arg) throws SQLException {
	}

	public void dispose() {
		registry = null;
	}
}
