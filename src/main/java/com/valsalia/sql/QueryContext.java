package com.valsalia.sql;

import com.valsalia.global.ObjectList;

/**
 * The compile context of one query level: what its select list became (columns), the aggregates
 * of the list (header) and the values an enclosing query hands in (pending). A nested query (a
 * subquery, the source query of a pivot) gets its own context from the enclosing one.
 */
class QueryContext implements NativeHandle {

	/** The source of the statement; shared by the nested contexts. */
	protected StatementSource source;

	/** The context of the enclosing query, or null at the top level. */
	protected QueryContext outer;

	/** The select list once compiled: one bound value (column or expression) per result column. */
	protected Object[] columns;

	/** The aggregate functions of the select list, for grouping; null when there are none. */
	protected ObjectList header;

	/** Values of the enclosing query made visible to this level; consumed when compiled. */
	protected Object pending;

	protected QueryContext(StatementSource source) {
		this.source = source;
	}

	/**
	 * A context for a query nested in the one of outer.
	 */
	protected QueryContext(QueryContext outer) {
		this.outer = outer;
		this.source = outer == null ? null : outer.source;
	}

	public void dispose(int mode) {
		columns = null;
		header = null;
		pending = null;
	}
}
