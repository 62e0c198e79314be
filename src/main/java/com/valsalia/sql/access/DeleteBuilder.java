package com.valsalia.sql.access;

/**
 * The parts of a saved DELETE query, gathered from its MSysQueries rows.
 */
class DeleteBuilder
{
	String name;
	String table;
	String where;
	String sql;
}
