package com.valsalia.sql.common;

import java.sql.SQLException;

/**
 * The connection a session belongs to, as the session and its tables see it.
 */
public interface CommonConnection extends Transaction {

	/**
	 * Sends an event to the connection's transaction listener, if it has one.
	 *
	 * @param action event code (see ConnectionProperties)
	 * @param arg    what the event is about
	 */
	void doTransaction(int action, Transaction arg) throws SQLException;

	/**
	 * @return the server-side service the connection belongs to, or null outside a server
	 */
	Object getService();
}
