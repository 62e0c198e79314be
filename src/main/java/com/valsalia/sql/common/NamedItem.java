package com.valsalia.sql.common;

/**
 * A database offered by a server, as a list of settings shows it.
 */
public interface NamedItem {

	String getName();

	String getUrl();

	boolean isAutoRun();

	boolean isLogEnabled();

	String getLogFile();
}
