package com.valsalia.sql.admin;

/**
 * Base of the admin's event dispatchers.
 */
abstract class DispatcherBase {
}
