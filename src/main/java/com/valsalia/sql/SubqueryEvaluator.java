package com.valsalia.sql;

import java.sql.SQLException;

/**
 * Runs a subquery of a condition for the rows of the enclosing query (ScrollableResultSet2.readers,
 * MultiTableScroll.subqueries). Only its life cycle is here; the subqueries themselves come with
 * the query executor's joins and subqueries.
 */
final class SubqueryEvaluator {

	/** The compiled subquery; null once cleaned up. */
	protected InnerStatement query;

	protected SubqueryEvaluator(InnerStatement query) {
		this.query = query;
	}

	/**
	 * Makes the subquery run again from its start the next time it is evaluated.
	 */
	protected void reopen() throws SQLException {
		if (query == null) {
			throw new SQLException("The subquery has been closed.");
		}
	}

	protected void cleanup(int mode) {
		if (query != null) {
			query.release(mode);
			query = null;
		}
	}

	/**
	 * Cleans up every evaluator; null entries and a null array are skipped.
	 */
	protected static void cleanupAll(SubqueryEvaluator[] evaluators, int mode) {
		for (int i = 0; evaluators != null && i < evaluators.length; i++) {
			if (evaluators[i] != null) {
				evaluators[i].cleanup(mode);
			}
		}
	}
}
