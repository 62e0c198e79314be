package com.valsalia.sql.admin;

import com.valsalia.sql.common.CommonDescriptor;

import java.sql.SQLException;

/**
 * What the admin window asks of a remote server.
 */
class AdminClient {
	private AdminClient() {
	}

	/** @return true when the admin runtime administers a remote server */
	static boolean isRemote() {
		return AdminRuntime.remote != null;
	}

	/**
	 * Sends a command frame to the remote server: 100 start, 101 stop, 103 remove a service (the
	 * value is {serviceId}), 102 add one ({ids, row}), 200 open a connection ({serviceId}), 201
	 * close one ({serviceId, connectionId}).
	 */
	static void sendCommand(int command, Object value) throws SQLException {
		AdminRuntime.remote.sendDescriptor(value instanceof int[] ? new CommonDescriptor(command, (int[]) value, null)
				: new CommonDescriptor(command, null, value));
	}
}
