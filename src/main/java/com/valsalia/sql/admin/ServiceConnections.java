package com.valsalia.sql.admin;

import com.valsalia.global.ObjectList;
import com.valsalia.sql.common.ConnectionContext;
import com.valsalia.sql.common.RemoteService;

/**
 * The connections of a service at the time it is made, in the order of their ids.
 */
class ServiceConnections {
	private final ObjectList connections = new ObjectList();

	ServiceConnections(RemoteService service) {
		if (service == null) {
			return;
		}
		int[] ids = service.getConnectionIds();
		java.util.Arrays.sort(ids);
		for (int i = 0; i < ids.length; i++) {
			ConnectionContext connection = service.getConnection(ids[i]);
			if (connection != null) {
				connections.add(connection);
			}
		}
	}

	int size() {
		return connections.elements();
	}

	ConnectionContext get(int index) {
		return (ConnectionContext) connections.elementAt(index);
	}
}
