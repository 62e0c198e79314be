package com.valsalia.sql.admin;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.sql.common.ConnectionProperties;
import com.valsalia.sql.common.RemoteService;
import com.valsalia.sql.server.ServerRegistry;

import java.sql.SQLException;

/**
 * The registry of a remote admin: it mirrors the services of the server it administers, filled
 * from the rows of the handshake and kept in step by the server's events.
 */
class RemoteRegistry extends ServerRegistry {
	RemoteRegistry(ConnectionProperties listener, String host, int adminPort, String option) {
		super(listener, host, adminPort, option);
	}

	/**
	 * A mirror keeps the server's ids and never opens a server of its own; the server starts the
	 * auto-run services, so their mirrors start as running.
	 */
	protected RemoteService createConnection(int id, int sequence, int priority, CacheSettings info, String name,
			boolean autoRun, boolean logEnabled, String logFile) throws SQLException {
		RemoteService service = new RemoteService(id, sequence, priority, info, transactionHandler, name, autoRun,
				logEnabled, logFile);
		if (autoRun) {
			service.start();
		}
		return service;
	}
}
