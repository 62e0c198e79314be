package com.valsalia.sql;

/**
 * The fetching state of a result over cursors (ScrollableResultSet2.scrollState): which rows of
 * the query are returned and how many are read at once. MultiTableScroll reads them from the
 * table cursors; ColumnCursor2 from a sort buffer.
 */
abstract class RowContext {

	/** The context of the query the rows belong to. */
	protected QueryContext context;

	/** The values of a result row (the compiled select list). */
	protected Object[] values;

	/** A condition on the produced rows besides those of the plan, or null. */
	protected Object condition;

	/** Rows skipped before the first returned row. */
	protected int offset;

	/** Rows returned at most (TOP, LIMIT, Statement.setMaxRows, the evaluation cap). */
	protected int maxRows;

	/** The percentage of the rows returned (TOP n PERCENT); 100 returns them all. */
	protected int percent = 100;

	/** Rows fetched at once into the window of the result set. */
	protected int batchSize;

	protected RowContext(QueryContext context, Object[] values, int offset, int maxRows) {
		this.context = context;
		this.values = values;
		this.offset = offset;
		this.maxRows = maxRows;
	}

	protected void release() {
		context = null;
		values = null;
		condition = null;
	}
}
