package com.valsalia.sql;

import java.sql.SQLException;

/**
 * The statement of a stored procedure called by a callable statement: the procedure's SQL,
 * prepared once and run at each call with the caller's parameters copied in and out.
 */
class CallableStatementHolder {

	/** The prepared procedure SQL. */
	final PreparedStatementImpl statement;

	/**
	 * @param connection    the connection of the caller
	 * @param caller        the callable statement, whose result set settings the procedure uses
	 * @param procedureName the name of the procedure
	 * @throws SQLException if the procedure does not exist or its SQL cannot be prepared
	 */
	CallableStatementHolder(AbstractConnection connection, CallableStatementImpl caller, String procedureName)
			throws SQLException {
		CallStatementInfo procedure = connection.getProcedure(connection.getCatalog(), null, procedureName);
		statement = new PreparedStatementImpl(connection, procedure.sqlText, caller.getResultSetType(),
				caller.getResultSetConcurrency(), caller.getResultSetHoldability(), null);
	}

	/**
	 * Closes the procedure's statement; a failure is ignored, since the caller is closing too.
	 */
	void closeStatement() {
		try {
			statement.close();
		}
		catch (SQLException e) {
		}
	}
}
