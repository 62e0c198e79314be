package com.valsalia.sql.admin;

import com.valsalia.sql.common.ConnectionProperties;

/**
 * Hands events on to the listeners added to it.
 */
interface TransactionListenerSource {
	void addListener(ConnectionProperties listener);

	void removeListener(ConnectionProperties listener);
}
