package com.valsalia.sql.admin;

import com.valsalia.sql.common.ConnectionProperties;
import com.valsalia.sql.server.ServerRegistry;

/**
 * The registry of a remote admin: it mirrors the services of the server it administers, filled
 * from the rows of the handshake and kept in step by the server's events.
 */
class RemoteRegistry extends ServerRegistry {
	RemoteRegistry(ConnectionProperties listener, String host, int adminPort, String option) {
		super(listener, host, adminPort, option);
	}
}
