package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.ObjectList;

import java.sql.SQLException;

/**
 * A function used as a table in FROM: the function name, its argument expressions and the
 * column names given for its result.
 */
class TableFunction extends DerivedTable
{
	/** The function name. */
	protected String functionName;

	/** The argument expressions. */
	protected ObjectList arguments;

	/** The names of the result columns. */
	protected ObjectList columnNames;

	/** The database (charset) name the arguments are evaluated with. */
	protected String databaseName;

	protected TableFunction(String functionName, ObjectList arguments, ObjectList columnNames,
			CacheSettings settings, String databaseName) throws SQLException
	{
		super(functionName, settings);
		this.functionName = functionName;
		this.arguments = arguments;
		this.columnNames = columnNames;
		this.databaseName = databaseName;
	}
}
