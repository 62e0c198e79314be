package com.valsalia.sql.admin;

import com.valsalia.sql.common.ConnectionProperties;

/**
 * Keeps the admin runtime's registry in step with the events it hears.
 */
interface AdminHandler extends ConnectionProperties {
	/** Stops handling events. */
	void dispose();
}
