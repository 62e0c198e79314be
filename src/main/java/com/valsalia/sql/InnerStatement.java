package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.TimeoutTask;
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

	/** The table of SELECT ... INTO a table, made and filled when the query runs; null for none. */
	protected com.valsalia.sql.common.Column intoTable;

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

	// ---- queries read into memory at once: joins, grouping, subqueries, derived tables and the
	// parts of set operations

	/** 0 for a statement; the nesting depth of a subquery or of the part of a set operation. */
	protected int level;

	/** The enclosing query of a subquery, whose columns it may read; or null. */
	protected InnerStatement outerQuery;

	/** True when the query reads columns of an enclosing query: it runs again for each outer row. */
	protected boolean correlated;

	/** True when the rows of the tables are read into memory and joined, grouped there. */
	protected boolean inMemory;

	/**
	 * The FROM clause of a query in memory: an Integer is a table (its index), a JoinedTable joins
	 * two such trees with its condition bound; null without FROM.
	 */
	protected Object joinTree;

	/** Per table: what its bound columns read the current row through. */
	protected SingleRowAccessor[] accessors;

	/** Per table: its columns, reading through its accessor. */
	protected FieldDescriptor[][] tableColumns;

	/** Per table: the rows read (Object[] indexed by column ordinal); null until read. */
	protected ObjectList[] tableRows;

	/** Per table: the row the accessor stands on (null: the null row of an outer join). */
	protected Object[][] currentRows;

	/** Per table: the query of a derived table, or null. */
	protected InnerStatement[] derived;

	/** The compiled subqueries, at the index of their operand in select.modifiers; or null. */
	protected InnerStatement[] subqueries;

	/** Column names of USING and NATURAL joins: unqualified, they name the left column. */
	protected ObjectList usingNames;

	/** True for GROUP BY, HAVING or aggregates in the select list. */
	protected boolean grouped;

	/** The HAVING condition, bound; or null. */
	protected Object having;

	/** The aggregate functions of the select list, HAVING and ORDER BY. */
	protected ObjectList aggregates = new ObjectList(4);

	/**
	 * START WITH / CONNECT BY, bound: {start condition or null, TRUE for NOCYCLE, TRUE when PRIOR
	 * stands on the left, left, right}; or null.
	 */
	protected Object[] connectBy;

	/** The timeout of the current run. */
	protected TimeoutTask task;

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
		releaseParts(mode);
		unionParts = derived = subqueries = null;
		super.release(mode);
	}

	/**
	 * Closes the cursors no run took and the rows read into memory, here and in the parts, the
	 * derived tables and the subqueries; what was compiled stays.
	 */
	protected void releaseParts(int mode) {
		RowSource[] open = takeCursors();
		try {
			EntryFactory.closeCursors(open, settings == null ? mode : settings.delayedCloseMillis);
		}
		catch (SQLException e) {
			// released anyway: nothing is left to close
		}
		tableRows = null;
		releaseAll(unionParts, mode);
		releaseAll(derived, mode);
		releaseAll(subqueries, mode);
	}

	private static void releaseAll(InnerStatement[] queries, int mode) {
		for (int i = 0; queries != null && i < queries.length; i++) {
			if (queries[i] != null) {
				queries[i].releaseParts(mode);
			}
		}
	}
}
