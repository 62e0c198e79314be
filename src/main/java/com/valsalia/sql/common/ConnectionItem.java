package com.valsalia.sql.common;

/**
 * A connection of a service, as the server and its consoles see it.
 */
public interface ConnectionItem extends TransactionSource {

	int getId();

	/**
	 * Records that a request for the connection came in.
	 */
	void touch();

	/**
	 * @return how deep the connection is nested in the work of another one
	 */
	int getPosition();

	/**
	 * @return what a console shows of a new connection (event 200)
	 */
	Object getPendingValues();

	/**
	 * @return what a console shows of the connection's status or SQL text (events 202, 203)
	 */
	Object getCanceledValues();
}
