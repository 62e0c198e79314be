package com.valsalia.sql.admin;

import com.valsalia.sql.common.NamedItem;

/**
 * Told when an item is added to or removed from a {@link ServerConfigChangeSource}.
 */
public interface ServerConfigChangeHandle {
	/**
	 * @param event {@link ServerConfigChangeSource#CHANGE_ADD} or
	 *              {@link ServerConfigChangeSource#CHANGE_REMOVE}
	 */
	void onConnectionChanged(int event, NamedItem item);
}
