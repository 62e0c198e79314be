package com.valsalia.sql.common;

/**
 * A result set that a server sends whole to the client instead of keeping a cursor for it.
 */
public interface DetachedResultSet extends java.io.Serializable {
}
