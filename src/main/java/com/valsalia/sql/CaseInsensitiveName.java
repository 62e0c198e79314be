package com.valsalia.sql;

/**
 * Something a session keeps by a name that ignores case (Transaction.cacheStatement).
 */
public interface CaseInsensitiveName {

	String getName();
}
