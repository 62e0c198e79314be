package com.valsalia.sql;

/**
 * The source of a query statement (SELECT, SELECT FOR UPDATE, CREATE VIEW ... AS SELECT).
 */
class QuerySource extends StatementSource {

	protected QuerySource(SqlHandle handle) {
		super(handle);
	}
}
