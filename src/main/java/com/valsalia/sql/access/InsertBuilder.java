package com.valsalia.sql.access;

import com.valsalia.global.ObjectList;

/**
 * The parts of a saved INSERT (append) query, gathered from its MSysQueries rows.
 */
class InsertBuilder
{
	String name;
	String table;
	String sql;
	ObjectList columns = new ObjectList();
	ObjectList values = new ObjectList();
}
