package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.expr.ColumnRef2;
import com.valsalia.global.ObjectList;

import java.sql.SQLException;

/**
 * A compiled SELECT (node types 74 and 75): what EntryFactory.createEntry makes of a SelectNode
 * and EntryFactory.executeQuery runs. The compilation opens the tables of the FROM clause and
 * binds the names of the query to their columns; the first run reads through those cursors and
 * every further run compiles the SelectNode again, so each result set has cursors and bound
 * expressions of its own.
 */
final class InnerStatement extends StatementResult {

	/** The select list: one compiled value per result column (QueryContext.columns). */
	static final class SelectClause {
		protected Object[] items;
	}

	/** What a sorted or grouped scroll (ColumnCursor2) sorts by. */
	static final class SortSpec {
		/** The result columns the sort records are made of. */
		protected int[] columnIndexes;

		/** The expression the groups are rolled up by, or null. */
		protected Object expression;

		/** The group keys. */
		protected Object[] kinds;
	}

	// ---- read by AbstractConnection.limitRows and executeOnce (and fromClause)

	protected SelectClause selectClause = new SelectClause();

	/** The GROUP BY expressions, or null. */
	protected Object[] groupBy;

	/** TOP n or the count of LIMIT; 0 when there is none. */
	protected int rowLimit;

	/** The queries of a chain of set operations (UNION ...), or null. */
	protected InnerStatement[] unionParts;

	/** unionOperators[i] joins unionParts[i + 1] to the parts before it. */
	protected int[] unionOperators;

	/** The file of SELECT ... INTO OUTFILE, or null. */
	protected String outfile;

	// ---- the compiled query

	/** The parse node; compiled again for each further run. */
	protected SelectNode select;

	/** The connection settings the query runs with. */
	protected CacheSettings settings;

	protected int fetchSize;

	protected boolean readOnly;

	/** The cursors over the tables, in FROM order; null once a result set took them. */
	protected RowSource[] cursors;

	/**
	 * conditions[i][0] is the condition on the rows of table i, tested as soon as table i stands
	 * on a row (null: every row). The further slots are for the join conditions of later issues.
	 */
	protected Object[][] conditions;

	/** A condition tested once every table stands on a row, or null. */
	protected Object postFilter;

	/**
	 * The sort keys of ORDER BY: an Integer is a column of the result (0-based), anything else an
	 * expression over the tables; null when there is no ORDER BY.
	 */
	protected Object[] orderBy;

	protected boolean[] descending;

	/** DISTINCT: true to drop repeated result rows. */
	protected boolean distinct;

	/** DISTINCT ON (...): the expressions a repeated row is told by, or null. */
	protected Object[] distinctOn;

	/** The offset of LIMIT, as written: a Number, a parameter marker or null. */
	protected Object limitOffset;

	/** The count of LIMIT as written when it is a parameter marker, or null. */
	protected Object limitCount;

	/** The offset of LIMIT for the current run: result rows skipped at the start. */
	protected int startOffset;

	/** TOP n PERCENT: the percentage of the rows returned; 100 for all. */
	protected int percent = 100;

	protected SortSpec sortSpec;

	/** The parameter markers of the query, bound to the parameter rows of the handle at each run. */
	protected ObjectList parameters = new ObjectList(4);

	protected InnerStatement(SelectNode select, QueryContext context, CacheSettings settings, int fetchSize,
			boolean readOnly) {
		this.select = select;
		this.handle = context;
		this.settings = settings;
		this.fetchSize = fetchSize;
		this.readOnly = readOnly;
	}

	/**
	 * @return the compile context of the query (the handle of the statement)
	 */
	protected QueryContext getContext() {
		return (QueryContext) handle;
	}

	/**
	 * Binds the parameter markers to the current parameter rows of the statement's handle.
	 */
	protected void bindParameters() {
		QueryContext context = getContext();
		StatementSource source = context == null ? null : context.source;
		if (source != null && source.getParameters() != null) {
			for (int i = 0; i < parameters.size(); i++) {
				((ColumnRef2) parameters.get(i)).setSource(source.getParameters());
			}
		}
	}

	/**
	 * @return the cursors for a run, which the caller then owns; null when a run took them before
	 */
	protected synchronized RowSource[] takeCursors() {
		RowSource[] taken = cursors;
		cursors = null;
		return taken;
	}

	/**
	 * Releases the cursors no run took, the parts of a chain and the context. The cursors are
	 * closed as a result set closes them, after the connection's close delay.
	 */
	protected void release(int mode) {
		RowSource[] open = takeCursors();
		try {
			EntryFactory.closeCursors(open, settings == null ? mode : settings.delayedCloseMillis);
		}
		catch (SQLException e) {
			// released anyway: nothing is left to close
		}
		if (unionParts != null) {
			for (int i = 0; i < unionParts.length; i++) {
				if (unionParts[i] != null) {
					unionParts[i].release(mode);
				}
			}
			unionParts = null;
		}
		super.release(mode);
	}
}
