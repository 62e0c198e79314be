package com.valsalia.sql.admin;

import com.valsalia.sql.common.ConnectionProperties;

/**
 * The admin runtime's dispatcher: the registry, the handler, the server and the windows listen to
 * it.
 */
class AdminContext extends TransactionDispatcher {
	void register(ConnectionProperties listener) {
		addListener(listener);
	}
}
