package com.valsalia.sql.access;

import com.valsalia.global.ObjectList;

/**
 * The parts of a saved UPDATE query, gathered from its MSysQueries rows.
 */
class UpdateBuilder
{
	String name;
	String table;
	String where;
	String sql;
	ObjectList columns = new ObjectList();
	ObjectList values = new ObjectList();
}
