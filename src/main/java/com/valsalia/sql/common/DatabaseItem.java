package com.valsalia.sql.common;

/**
 * A service of the server, as the server finds it by id.
 */
public interface DatabaseItem {

	int getId();

	/**
	 * @return the connection of the service with the id, or null
	 */
	ConnectionItem findConnection(int id);
}
