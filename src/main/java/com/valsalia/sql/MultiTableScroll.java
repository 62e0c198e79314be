package com.valsalia.sql;

/**
 * The fetching state of rows read straight from the table cursors of a query, in the order of the
 * tables (nested loops over the cursors of a join). positions[i][j] is the saved position of
 * cursor j when table i starts its loop; positions[i][i] is where table i starts (null: before its
 * first row).
 */
final class MultiTableScroll extends RowContext {

	/** The compiled query: its conditions per table (plan.conditions) and plan.postFilter. */
	protected InnerStatement plan;

	/** The table whose loop is running. */
	protected int tableIndex;

	protected byte[][][] positions;

	/** The subqueries of the conditions, reopened when the rows are read again; or null. */
	protected SubqueryEvaluator[] subqueries;

	protected MultiTableScroll(InnerStatement plan, QueryContext context, Object[] values, int offset,
			int maxRows, int tableCount) {
		super(context, values, offset, maxRows);
		this.plan = plan;
		positions = new byte[tableCount][tableCount][];
	}

	protected void release() {
		super.release();
		positions = null;
		subqueries = null;
	}
}
