package com.valsalia.sql.common;

/**
 * What a server event is about, with the service it belongs to.
 */
public interface TransactionSource extends Transaction {

	/**
	 * @return the service, or null outside a server
	 */
	DatabaseItem getDatabaseItem();
}
