package com.valsalia.sql;

import com.valsalia.concurrent.BlockLock;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.TimeoutTask;
import com.valsalia.expr.AggregateFunction;
import com.valsalia.expr.BinaryOperation;
import com.valsalia.expr.ColumnRef;
import com.valsalia.expr.ColumnRef2;
import com.valsalia.expr.ExpressionUtil;
import com.valsalia.expr.FunctionCall;
import com.valsalia.expr.FunctionCall2;
import com.valsalia.expr.NaryExpression;
import com.valsalia.expr.SortBuffer;
import com.valsalia.expr.Subquery;
import com.valsalia.expr.UnaryExpression;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.BufferAllocator;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.AbstractResultSet;
import com.valsalia.sql.common.Column;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Properties;

/**
 * Static entry points between the connection and the query engine: the URL parser, compiling and
 * running statements, and the cursor work of the scrollable result sets.
 * <P>
 * A SELECT over one table is compiled (createEntry) by opening the table through the connection
 * and binding the names of the query to the table's columns. It runs (executeQuery) as a
 * ScrollableResultSet2 that reads its rows from the table cursor a window at a time
 * (prepareScroll, fetchJoinedRows, skipRows, skipJoinedRows, countRows), or, with ORDER BY or
 * DISTINCT, that holds every row, read, made distinct and sorted at once. Joins, grouping, set
 * operations, subqueries and the statements that change data are declared with the signatures
 * their callers use and fail with a feature-not-supported error until they are written.
 */
public final class EntryFactory {

	private EntryFactory() {
	}

	// ------------------------------------------------------------------------------------------
	// URL

	/**
	 * Parses the URL of a driver row into connection settings (see ConnectionUrl for the syntax).
	 * The properties of the URL are merged over info into settings.properties; info itself is not
	 * changed.
	 *
	 * @param driverType row of SQLState.Driver_Infos
	 * @return the settings; path is "" (never null) for an empty local location
	 */
	public static CacheSettings parseURL(int driverType, String url, Properties info) throws SQLException {
		return ConnectionUrl.parse(driverType, url == null ? null : url.trim(), info);
	}

	// ------------------------------------------------------------------------------------------
	// cursors

	/**
	 * Releases a row reader; null is ignored.
	 *
	 * @param mode passed on to RowSource.release (-1 releases everything)
	 */
	public static void release(RowSource reader, int mode) throws SQLException {
		if (reader != null) {
			reader.release(mode);
		}
	}

	/**
	 * Releases every cursor, going on after a failure; the first failure is thrown at the end.
	 */
	static void closeCursors(RowSource[] cursors, int mode) throws SQLException {
		SQLException first = null;
		for (int i = 0; cursors != null && i < cursors.length; i++) {
			try {
				release(cursors[i], mode);
			}
			catch (SQLException e) {
				if (first == null) {
					first = e;
				}
			}
		}
		if (first != null) {
			throw first;
		}
	}

	/**
	 * Puts a cursor back to a position saved by RowSource.saveState; null is before its first row.
	 */
	static void restorePosition(RowSource cursor, byte[] position) throws SQLException {
		if (position == null) {
			cursor.beforeFirst();
		}
		else {
			cursor.restoreState(position);
		}
	}

	/**
	 * Moves a sort buffer before its first record.
	 */
	static void rewind(SortBuffer cursor) throws SQLException {
		if (cursor != null) {
			cursor.resetCursor();
		}
	}

	/**
	 * Moves a sort buffer after its last record.
	 */
	static void forwardToEnd(SortBuffer cursor) throws SQLException {
		if (cursor != null) {
			cursor.moveToEnd();
		}
	}

	// ------------------------------------------------------------------------------------------
	// compiling

	/** Open mode of a table a query only reads: shared read (concurrent.AccessModes). */
	private static final int READ_MODE = 6;

	/** Open mode of a table a query may change (FOR UPDATE, updatable result): shared read/write. */
	private static final int WRITE_MODE = 3;

	/** Rows a result reads at once when the statement sets no fetch size. */
	private static final int DEFAULT_BATCH = 100;

	/**
	 * Compiles a query statement of a handle (SqlHandle.openResult): the result owns the source.
	 *
	 * @param readOnly false when the result is to be updatable
	 */
	static StatementResult create(int level, Object outer, SelectNode select, QuerySource source, int fetchSize,
			boolean readOnly, CacheSettings settings) throws SQLException {
		InnerStatement query = createEntry(level, outer, select, new QueryContext(source), fetchSize, readOnly,
				settings);
		query.statementSource = source;
		return query;
	}

	/**
	 * Compiles a query: opens its tables and binds its names.
	 *
	 * @param level   0 for a statement; the nesting depth of a subquery
	 * @param outer   the enclosing query of a subquery, or null
	 * @param context the compile context; context.columns receives the select list
	 */
	static InnerStatement createEntry(int level, Object outer, SelectNode select, QueryContext context,
			int fetchSize, boolean readOnly, CacheSettings settings) throws SQLException {
		InnerStatement query = new InnerStatement(select, context, settings, fetchSize, readOnly);
		try {
			compile(query);
		}
		catch (SQLException e) {
			query.release(0);
			throw e;
		}
		catch (RuntimeException e) {
			query.release(0);
			throw e;
		}
		return query;
	}

	/**
	 * Compiles an INSERT (node type 73): the target columns (all columns in table order when the
	 * statement names none) and the rows of VALUES, or the query of INSERT ... SELECT as parent.
	 */
	static StatementResult create(boolean forwardOnly, ExpressionRef insert, StatementSource source, int fetchSize,
			CacheSettings settings) throws SQLException {
		RowSource cursor = openTarget(source, insert.target);
		try {
			int[] columns;
			if (insert.table == null) {
				columns = new int[cursor.getColumnCount()];
				for (int i = 0; i < columns.length; i++) {
					columns[i] = cursor.getColumn(i).getOrdinal();
				}
			}
			else {
				columns = new int[insert.table.size()];
				for (int i = 0; i < columns.length; i++) {
					columns[i] = targetColumn(cursor, insert.target, (String) insert.table.get(i)).getOrdinal();
				}
			}
			Object[][] rows = null;
			InnerStatement parent = null;
			final ObjectList parameters = new ObjectList();
			if (insert.argument instanceof SelectNode) {
				parent = createEntry(0, null, (SelectNode) insert.argument, new QueryContext(source), fetchSize, true,
						settings);
				if (parent.selectClause.items.length != columns.length) {
					parent.release(0);
					throw columnCountError(columns.length, parent.selectClause.items.length);
				}
			}
			else if (insert.argument instanceof ObjectList) {
				ObjectList values = (ObjectList) insert.argument;
				rows = new Object[values.size()][];
				Names noColumns = new Names() {
					FieldDescriptor column(String name) throws SQLException {
						throw SQLState.SQLException("Column " + name + " can't be read in VALUES.",
								SQLState.C_Invalid_Column_Name);
					}

					void parameter(ColumnRef2 marker) {
						parameters.add(marker);
					}
				};
				for (int r = 0; r < rows.length; r++) {
					Object row = values.get(r);
					rows[r] = row instanceof Object[] ? (Object[]) row : new Object[] { row };
					if (rows[r].length != columns.length) {
						throw columnCountError(columns.length, rows[r].length);
					}
					bind(rows[r], noColumns);
				}
			}
			else {
				throw notYet("INSERT from a parameter");
			}
			CachedRowData plan = new CachedRowData(source, columns, rows, parent, null);
			plan.fromClause.tables = new StatementResult.TableEntry[] { new StatementResult.TableEntry(insert.target) };
			plan.parameters = parameters;
			return plan;
		}
		finally {
			release(cursor, -1);
		}
	}

	/** Compiles an UPDATE (node type 76). */
	static StatementResult create(ParameterBinding update, StatementSource source, int fetchSize,
			CacheSettings settings) throws SQLException {
		return new UpdateNode(update, source);
	}

	/** Compiles a DELETE (node type 77). */
	static StatementResult create(IndexedRangeRef delete, StatementSource source, int fetchSize,
			CacheSettings settings) throws SQLException {
		return new DeleteNode(delete, source);
	}

	private static void compile(InnerStatement query) throws SQLException {
		SelectNode select = query.select;
		if (select.unionChain != null) {
			throw notYet("set operations (UNION and the like)");
		}
		if (select.groupBy != null || select.having != null) {
			throw notYet("GROUP BY");
		}
		if (select.connectBy != null) {
			throw notYet("CONNECT BY");
		}
		if (select.into instanceof String) {
			query.outfile = (String) select.into;
		}
		else if (select.into != null) {
			throw notYet("SELECT ... INTO a table");
		}
		openTables(query);

		// the select list
		QueryContext context = query.getContext();
		ObjectList values = new ObjectList(select.columns == null ? 0 : select.columns.size());
		for (int i = 0; select.columns != null && i < select.columns.size(); i++) {
			Object item = select.columns.get(i);
			if (item instanceof String[]) {
				addAllColumns(query, (String[]) item, values);
			}
			else {
				values.add(unwrapColumn(bind(ExpressionUtil.cloneValue(item), query)));
			}
		}
		Object[] items = new Object[values.size()];
		values.copyInto(items);
		context.columns = items;
		query.selectClause.items = items;

		// WHERE: the condition on the rows of the only table, or on the one row of a query without
		// tables
		Object where = select.where == null ? null : bind(ExpressionUtil.cloneValue(select.where), query);
		if (query.cursors.length == 0) {
			query.postFilter = where;
		}
		else {
			query.conditions[0][0] = where;
		}

		// DISTINCT (TRUE), DISTINCTROW (FALSE: the rows of one table are distinct anyway), DISTINCT ON
		if (select.quantifier instanceof ObjectList) {
			ObjectList on = (ObjectList) select.quantifier;
			query.distinctOn = new Object[on.size()];
			for (int i = 0; i < on.size(); i++) {
				query.distinctOn[i] = bind(ExpressionUtil.cloneValue(on.get(i)), query);
			}
		}
		else {
			query.distinct = Boolean.TRUE.equals(select.quantifier);
		}

		// TOP n, TOP n PERCENT, LIMIT [offset,] count
		if (select.top instanceof Number) {
			query.rowLimit = ((Number) select.top).intValue();
		}
		else if (select.top instanceof Object[]) {
			query.percent = ((Number) ((Object[]) select.top)[0]).intValue();
		}
		if (select.limit != null) {
			query.limitOffset = bind(select.limit[0], query);
			Object count = bind(select.limit[1], query);
			if (count instanceof Number) {
				int n = ((Number) count).intValue();
				if (query.rowLimit <= 0 || n < query.rowLimit) {
					query.rowLimit = n;
				}
			}
			else {
				query.limitCount = count;
			}
		}

		compileOrderBy(query, items);
	}

	/**
	 * Opens the tables of the FROM clause through the connection.
	 */
	private static void openTables(InnerStatement query) throws SQLException {
		SelectNode select = query.select;
		int count = select.fromTables == null ? 0 : select.fromTables.size();
		if (count > 1) {
			throw notYet("queries over more than one table (joins)");
		}
		query.fromClause.tables = new StatementResult.TableEntry[count];
		query.cursors = new RowSource[count];
		query.conditions = new Object[count][1];
		int mode = select.nodeType == 75 || !query.readOnly ? WRITE_MODE : READ_MODE;
		AbstractConnection connection = query.getContext().source.connection;
		for (int i = 0; i < count; i++) {
			Object item = select.fromTables.get(i);
			if (item instanceof RowSource || !(item instanceof Column)) {
				throw notYet("derived tables, joined tables and table functions in FROM");
			}
			Column table = (Column) item;
			query.fromClause.tables[i] = new StatementResult.TableEntry(table);
			query.cursors[i] = connection.openTable(select.nodeType, table, mode,
					java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT, false);
		}
	}

	/**
	 * Adds the columns of * (names empty) or of qualifier.* (names holding the qualifier).
	 */
	private static void addAllColumns(InnerStatement query, String[] names, ObjectList values) throws SQLException {
		StatementResult.TableEntry[] tables = query.fromClause.tables;
		boolean found = false;
		for (int t = 0; t < tables.length; t++) {
			if (names.length == 0 || isTableName(tables[t].table, names[0])) {
				found = true;
				RowSource cursor = query.cursors[t];
				int count = cursor.getColumnCount();
				for (int c = 0; c < count; c++) {
					values.add(cursor.getColumn(c));
				}
			}
		}
		if (!found) {
			throw SQLState.SQLException(names.length == 0 ? "SELECT * needs a FROM clause."
					: "Table " + names[0] + " of " + names[0] + ".* isn't in the FROM clause.",
					SQLState.C_Invalid_Column_Name);
		}
	}

	/**
	 * ORDER BY: a number is a column of the result, the name of a result column's alias is that
	 * column, anything else an expression over the tables.
	 */
	private static void compileOrderBy(InnerStatement query, Object[] items) throws SQLException {
		ObjectList orderBy = query.select.orderBy;
		if (orderBy == null || orderBy.size() == 0) {
			return;
		}
		query.orderBy = new Object[orderBy.size()];
		query.descending = new boolean[orderBy.size()];
		for (int i = 0; i < orderBy.size(); i++) {
			Object item = orderBy.get(i);
			if (item instanceof Object[] && ((Object[]) item).length == 1) {
				query.descending[i] = true;
				item = ((Object[]) item)[0];
			}
			if (item instanceof Number) {
				int column = ((Number) item).intValue();
				if (column < 1 || column > items.length) {
					throw SQLState.SQLException("ORDER BY " + column + " doesn't name a column of the result, which has "
							+ items.length + " columns.", SQLState.C_Invalid_Column_Number);
				}
				query.orderBy[i] = new Integer(column - 1);
				continue;
			}
			int alias = -1;
			if (item instanceof ColumnRef && ((ColumnRef) item).getTarget() == null) {
				String name = ((ColumnRef) item).getName();
				for (int c = 0; c < items.length && alias < 0; c++) {
					if (items[c] instanceof ColumnRef && name.equalsIgnoreCase(((ColumnRef) items[c]).getAlias())) {
						alias = c;
					}
				}
			}
			query.orderBy[i] = alias >= 0 ? (Object) new Integer(alias) : bind(ExpressionUtil.cloneValue(item), query);
		}
	}

	/**
	 * A plain column reference of the select list is its column (which describes the result column
	 * with the table's metadata); an aliased one keeps its alias.
	 */
	private static Object unwrapColumn(Object value) {
		if (value instanceof ColumnRef) {
			ColumnRef ref = (ColumnRef) value;
			if (ref.getAlias() == null && ref.getTarget() instanceof FieldDescriptor) {
				return ref.getTarget();
			}
		}
		return value;
	}

	/**
	 * Binds the column references of an expression to the columns of the query's tables and
	 * collects its parameter markers.
	 *
	 * @return the bound expression
	 */
	private static Object bind(Object e, final InnerStatement query) throws SQLException {
		return bind(e, new Names() {
			FieldDescriptor column(String name) throws SQLException {
				return findColumn(query, name);
			}

			void parameter(ColumnRef2 marker) {
				query.parameters.add(marker);
			}
		});
	}

	/** What the names of an expression are bound to. */
	private abstract static class Names {
		/** @return the column of the name; throws when there is none */
		abstract FieldDescriptor column(String name) throws SQLException;

		void parameter(ColumnRef2 marker) {
		}
	}

	/**
	 * Binds the column references of an expression and hands its parameter markers to names.
	 * Arrays and the operand arrays of operations are bound in place.
	 *
	 * @return the bound expression
	 */
	private static Object bind(Object e, Names names) throws SQLException {
		if (e instanceof ColumnRef) {
			ColumnRef ref = (ColumnRef) e;
			Object target = ref.getTarget();
			if (target == null || target instanceof FieldDescriptor) {
				ref.setTarget(names.column(ref.getName()));
			}
			else {
				ref.setTarget(bind(target, names));
			}
		}
		else if (e instanceof ColumnRef2) {
			names.parameter((ColumnRef2) e);
		}
		else if (e instanceof BinaryOperation) {
			BinaryOperation op = (BinaryOperation) e;
			op.left = bind(op.left, names);
			op.right = bind(op.right, names);
		}
		else if (e instanceof UnaryExpression) {
			UnaryExpression op = (UnaryExpression) e;
			op.operand = bind(op.operand, names);
		}
		else if (e instanceof NaryExpression) {
			bind((Object) ((NaryExpression) e).operands, names);
		}
		else if (e instanceof FunctionCall) {
			bind((Object) ((FunctionCall) e).getParameters(), names);
		}
		else if (e instanceof FunctionCall2) {
			bind((Object) ((FunctionCall2) e).getArguments(), names);
		}
		else if (e instanceof AggregateFunction) {
			throw notYet("aggregate functions");
		}
		else if (e instanceof Subquery || e instanceof AliasList) {
			throw notYet("subqueries");
		}
		else if (e instanceof Object[]) {
			Object[] items = (Object[]) e;
			for (int i = 0; i < items.length; i++) {
				items[i] = bind(items[i], names);
			}
		}
		return e;
	}

	/**
	 * Finds the column a name stands for: the whole name in any table, else qualifier.column with
	 * the qualifier naming a table (its alias, its name or catalog.name).
	 */
	private static FieldDescriptor findColumn(InnerStatement query, String name) throws SQLException {
		StatementResult.TableEntry[] tables = query.fromClause.tables;
		FieldDescriptor found = null;
		for (int t = 0; t < tables.length; t++) {
			FieldDescriptor column = query.cursors[t].findColumn(name);
			if (column != null) {
				if (found != null) {
					throw SQLState.SQLException("Column " + name + " is ambiguous: more than one table has it.",
							SQLState.C_Invalid_Column_Name);
				}
				found = column;
			}
		}
		for (int dot = name.lastIndexOf('.'); found == null && dot > 0; dot = name.lastIndexOf('.', dot - 1)) {
			String qualifier = name.substring(0, dot);
			for (int t = 0; t < tables.length && found == null; t++) {
				if (isTableName(tables[t].table, qualifier)) {
					found = query.cursors[t].findColumn(name.substring(dot + 1));
				}
			}
		}
		if (found == null) {
			StringBuffer message = new StringBuffer("Column not found: ").append(name);
			if (tables.length == 0) {
				message.append(" (the query reads no table).");
			}
			else {
				message.append(" isn't a column of ");
				for (int t = 0; t < tables.length; t++) {
					message.append(t == 0 ? "" : ", ").append(tables[t].table.getName());
				}
				message.append('.');
			}
			throw SQLState.SQLException(message.toString(), SQLState.C_Invalid_Column_Name);
		}
		return found;
	}

	private static boolean isTableName(Column table, String qualifier) {
		if (table.getAlias() != null) {
			return qualifier.equalsIgnoreCase(table.getAlias());
		}
		return qualifier.equalsIgnoreCase(table.getName())
				|| table.getCatalog() != null && qualifier.equalsIgnoreCase(table.getCatalog() + "." + table.getName());
	}

	// ------------------------------------------------------------------------------------------
	// running queries

	/**
	 * Caps the rows a single-table SELECT reads, for the evaluation limits of AbstractConnection:
	 * the scan of each table ends after offset + limit rows.
	 *
	 * @param selectClause the select list of the compiled query
	 * @param tables       the tables of its FROM clause (StatementResult.TableEntry)
	 * @param offset       rows to skip first
	 * @param limit        rows read at most
	 */
	static void applyRowLimit(Object selectClause, Object[] tables, int offset, int limit) throws SQLException {
		int cap = offset + limit;
		for (int i = 0; i < tables.length; i++) {
			StatementResult.TableEntry table = (StatementResult.TableEntry) tables[i];
			if (table.readLimit < 0 || cap < table.readLimit) {
				table.readLimit = cap;
			}
		}
	}

	/**
	 * Runs a compiled SELECT. The first run reads through the cursors the compilation opened;
	 * every further run compiles the query again, keeping the row caps applied to it.
	 *
	 * @param inUse        true when the statement handle is shared by a running statement
	 * @param task         the timeout of the statement
	 * @param statement    the statement the result belongs to, or null
	 * @param maxRows      rows returned at most, 0 for all
	 * @param fetchSize    rows read at once, 0 for the default
	 * @param keepCursors  true to leave the cursors open when the result is closed
	 * @param forUpdate    true to lock the rows read
	 * @return the result set
	 */
	static AbstractResultSet executeQuery(boolean inUse, InnerStatement query, TimeoutTask task,
			ResultStatement statement, int maxRows, int fetchSize, boolean keepCursors, boolean forUpdate,
			CacheSettings settings) throws SQLException {
		if (query.unionParts != null) {
			throw notYet("set operations (UNION and the like)");
		}
		InnerStatement run = query;
		RowSource[] cursors = query.takeCursors();
		if (cursors == null) {
			run = createEntry(0, null, query.select, new QueryContext(query.getContext().source), query.fetchSize,
					query.readOnly, query.settings);
			for (int i = 0; i < run.fromClause.tables.length; i++) {
				run.fromClause.tables[i].readLimit = query.fromClause.tables[i].readLimit;
			}
			cursors = run.takeCursors();
		}
		try {
			return open(run, cursors, task, statement, maxRows, fetchSize, keepCursors,
					forUpdate || run.select.nodeType == 75, settings);
		}
		catch (SQLException e) {
			closeQuietly(cursors, settings.delayedCloseMillis);
			throw e;
		}
		catch (RuntimeException e) {
			closeQuietly(cursors, settings.delayedCloseMillis);
			throw e;
		}
	}

	private static AbstractResultSet open(InnerStatement run, RowSource[] cursors, TimeoutTask task,
			ResultStatement statement, int maxRows, int fetchSize, boolean keepCursors, boolean forUpdate,
			CacheSettings settings) throws SQLException {
		run.bindParameters();
		int flag = settings.sqlType;
		String charset = settings.databaseName;

		CacheSettings session = (CacheSettings) settings.clone();
		session.mode = flag;
		session.tableAlias = null;
		if (run.fromClause.tables.length == 1) {
			Column table = run.fromClause.tables[0].table;
			session.tableAlias = table.getAlias() != null ? table.getAlias() : table.getName();
		}

		int limit = maxRows > 0 ? maxRows : Integer.MAX_VALUE;
		int count = run.limitCount == null ? run.rowLimit : toInt(run.limitCount, flag, charset);
		if (count > 0 && count < limit) {
			limit = count;
		}
		run.startOffset = run.limitOffset == null ? 0 : toInt(run.limitOffset, flag, charset);
		for (int i = 0; i < cursors.length; i++) {
			// a capped table is read row by row, never skipped over to its end
			if (run.fromClause.tables[i].readLimit >= 0 && run.conditions[i][0] == null) {
				run.conditions[i][0] = Boolean.TRUE;
			}
		}

		Object[] values = run.selectClause.items;
		ScrollableResultSet2 result;
		if (cursors.length == 0 || run.orderBy != null || run.distinct || run.distinctOn != null) {
			ObjectList rows = readAll(run, cursors, values, task, limit);
			result = new ScrollableResultSet2(task, statement, cursors, null, values, rows, forUpdate, session);
		}
		else {
			result = new ScrollableResultSet2(task, statement, cursors, null, values, new ObjectList(), forUpdate,
					session);
			MultiTableScroll scroll = new MultiTableScroll(run, run.getContext(), values, 0, limit, cursors.length);
			scroll.percent = run.percent;
			scroll.batchSize = fetchSize > 0 ? fetchSize : DEFAULT_BATCH;
			result.setScroll(scroll, true);
			result.applyFetchPlan();
		}
		result.keepCursors = keepCursors;
		if (forUpdate) {
			result.lockCurrentRow();
		}
		return result;
	}

	/**
	 * Reads every row of a query at once, for DISTINCT, ORDER BY and queries without tables:
	 * the rows passing the conditions, without repeats, sorted, from the offset on, cut to the
	 * percentage and to limit rows.
	 */
	private static ObjectList readAll(InnerStatement run, RowSource[] cursors, Object[] values, TimeoutTask task,
			int limit) throws SQLException {
		int flag = run.settings.sqlType;
		String charset = run.settings.databaseName;
		int keyCount = run.orderBy == null ? 0 : run.orderBy.length;
		// without ORDER BY the reading stops once the rows wanted are there
		long wanted = run.orderBy == null && run.percent >= 100 ? (long) run.startOffset + limit : Long.MAX_VALUE;
		ObjectList entries = new ObjectList();
		HashSet seen = run.distinct || run.distinctOn != null ? new HashSet() : null;
		if (cursors.length == 0) {
			if (run.postFilter == null || ExpressionUtil.resolveBoolean(run.postFilter, flag, charset)) {
				entries.add((Object) new Object[] { buildRow(values, cursors, flag, charset), null });
			}
		}
		else {
			restorePosition(cursors[0], null);
			while (entries.size() < wanted && step(run, cursors, 1)) {
				if (task != null) {
					task.flush();
				}
				Object[] row = buildRow(values, cursors, flag, charset);
				if (seen != null) {
					Object[] key = run.distinctOn == null ? Arrays.copyOf(row, values.length)
							: ExpressionUtil.resolveAll(run.distinctOn, flag, charset);
					if (!seen.add(new RowKey(key))) {
						continue;
					}
				}
				Object[] sortKeys = new Object[keyCount];
				for (int k = 0; k < keyCount; k++) {
					sortKeys[k] = run.orderBy[k] instanceof Integer ? row[((Integer) run.orderBy[k]).intValue()]
							: ExpressionUtil.resolve(run.orderBy[k], flag, charset);
				}
				entries.add((Object) new Object[] { row, sortKeys });
			}
		}

		Object[] sorted = new Object[entries.size()];
		entries.copyInto(sorted);
		if (keyCount > 0) {
			sort(sorted, run.descending, flag, charset);
		}
		int from = Math.min(run.startOffset, sorted.length);
		int to = sorted.length;
		if (run.percent < 100) {
			to = from + (to - from) * run.percent / 100;
		}
		if (to - from > limit) {
			to = from + limit;
		}
		ObjectList rows = new ObjectList(Math.max(to - from, 1));
		for (int i = from; i < to; i++) {
			rows.add(((Object[]) sorted[i])[0]);
		}
		return rows;
	}

	/**
	 * The values of the select list for the current row, and after them the key of the row of a
	 * single table (as a FlaggedBytes), which an updatable result changes the row by.
	 */
	private static Object[] buildRow(Object[] values, RowSource[] cursors, int flag, String charset)
			throws SQLException {
		Object[] row = new Object[values.length + (cursors.length == 1 ? 1 : 0)];
		ExpressionUtil.resolveInto(values, row, flag, charset);
		if (cursors.length == 1) {
			row[values.length] = new FlaggedBytes(cursors[0].saveState(), cursors[0].isNull());
		}
		return row;
	}

	/**
	 * Sorts entries {row, keys} by their keys; nulls come first in ascending order.
	 */
	private static void sort(Object[] entries, final boolean[] descending, final int flag, final String charset)
			throws SQLException {
		final SQLException[] failure = new SQLException[1];
		Arrays.sort(entries, new Comparator() {
			public int compare(Object a, Object b) {
				Object[] keysA = (Object[]) ((Object[]) a)[1];
				Object[] keysB = (Object[]) ((Object[]) b)[1];
				for (int k = 0; k < keysA.length; k++) {
					int c;
					try {
						c = compareKeys(keysA[k], keysB[k], flag, charset);
					}
					catch (SQLException e) {
						if (failure[0] == null) {
							failure[0] = e;
						}
						return 0;
					}
					if (c != 0) {
						return descending[k] ? -c : c;
					}
				}
				return 0;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	private static int compareKeys(Object a, Object b, int flag, String charset) throws SQLException {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (Boolean.TRUE.equals(ExpressionUtil.compareValues(33, a, b, flag, charset))) {
			return -1;
		}
		if (Boolean.TRUE.equals(ExpressionUtil.compareValues(32, a, b, flag, charset))) {
			return 1;
		}
		return 0;
	}

	/** The values of a result row, compared as a whole for DISTINCT. */
	private static final class RowKey {
		private final Object[] values;

		RowKey(Object[] values) {
			this.values = values;
		}

		public boolean equals(Object o) {
			return o instanceof RowKey && Arrays.deepEquals(values, ((RowKey) o).values);
		}

		public int hashCode() {
			return Arrays.deepHashCode(values);
		}
	}

	private static int toInt(Object value, int flag, String charset) throws SQLException {
		Object v = ExpressionUtil.resolve(value, flag, charset);
		if (!(v instanceof Number)) {
			throw SQLState.SQLException("LIMIT needs a number, not " + v + ".", SQLState.C_Invalid_Parameter_Value);
		}
		return ((Number) v).intValue();
	}

	private static void closeQuietly(RowSource[] cursors, int mode) {
		try {
			closeCursors(cursors, mode);
		}
		catch (SQLException e) {
			// the failure that led here is the one reported
		}
	}

	/**
	 * Moves the scan of a query one row forward (direction 1) or backward (-1) to the next row
	 * that passes its conditions. A table whose reading is capped ends after its last allowed row.
	 * Only the plan of one table is here; the nested loops of joins come with the joins.
	 *
	 * @return false when no further row passes
	 */
	private static boolean step(InnerStatement plan, RowSource[] cursors, int direction) throws SQLException {
		RowSource cursor = cursors[0];
		Object condition = plan.conditions[0][0];
		int readLimit = plan.fromClause.tables[0].readLimit;
		int flag = plan.settings.sqlType;
		String charset = plan.settings.databaseName;
		while (cursor.moveBy(direction)) {
			if (readLimit >= 0 && cursor.getRowNumber() > readLimit) {
				if (direction > 0) {
					cursor.skipToEnd();
					return false;
				}
				continue;
			}
			if ((condition == null || ExpressionUtil.resolveBoolean(condition, flag, charset))
					&& (plan.postFilter == null || ExpressionUtil.resolveBoolean(plan.postFilter, flag, charset))) {
				return true;
			}
		}
		return false;
	}

	private static void checkTimeout(Object lockManager) throws SQLException {
		if (lockManager instanceof TimeoutTask) {
			((TimeoutTask) lockManager).flush();
		}
	}

	// ------------------------------------------------------------------------------------------
	// statements that change data

	/**
	 * Runs a compiled INSERT.
	 *
	 * @param keysHolder null, or one slot holding on entry what generated keys are asked for
	 *                   (Boolean.TRUE, int[] or String[]) and on return a ResultSet of the keys
	 * @return the inserted row count
	 */
	static int executeInsert(boolean inUse, CachedRowData insert, TimeoutTask task, ResultStatement statement,
			Object[] keysHolder, CacheSettings settings) throws SQLException {
		int flag = settings.sqlType;
		String charset = settings.databaseName;
		RowSource cursor = openTarget(insert.statementSource, insert.fromClause.tables[0].table);
		try {
			int[] keys = keysHolder == null || keysHolder[0] == null ? null
					: keyColumns(cursor, insert.fromClause.tables[0].table, keysHolder[0]);
			Object generated = null;
			int count = 0;
			if (insert.parent != null) {
				InnerStatement query = insert.parent;
				// the evaluation build reads no more rows of a table than a SELECT of its own does
				applyRowLimit(query.selectClause, query.fromClause.tables, 0,
						settings.dbType == 12 || settings.dbType == 14 || settings.dbType == 16 ? 100 : 1000);
				AbstractResultSet rows = executeQuery(inUse, query, task, null, 0, 0, false, false, settings);
				try {
					Object[] values = new Object[insert.columnIndexes.length];
					while (rows.next()) {
						for (int i = 0; i < values.length; i++) {
							values[i] = rows.getObject(i + 1);
						}
						generated = insertRow(cursor, insert.columnIndexes, values, keys, task);
						count++;
					}
				}
				finally {
					rows.close();
				}
			}
			else {
				bindParameters(insert.parameters, insert.statementSource);
				for (int r = 0; r < insert.cachedRows.length; r++) {
					Object[] values = ExpressionUtil.resolveAll(insert.cachedRows[r], flag, charset);
					generated = insertRow(cursor, insert.columnIndexes, values, keys, task);
					count++;
				}
			}
			if (generated != null) {
				keysHolder[0] = generated;
			}
			return count;
		}
		finally {
			release(cursor, -1);
		}
	}

	/**
	 * Runs a batch of one-row inserts at once.
	 *
	 * @param batch            {int[] {first, last} row, int[] counts}
	 * @param count            number of batch rows
	 * @param constantValues   values of the VALUES row that are not parameters
	 * @param columnIds        target columns of the parameter values, or null
	 * @param parameterIndexes parameter of each of those columns, or null
	 * @return the inserted row count
	 */
	static int batchInsert(CachedRowData insert, SqlHandle handle, Object[] batch, int count,
			Object[] constantValues, int[] columnIds, int[] parameterIndexes, CacheSettings settings) throws SQLException {
		int first = ((int[]) batch[0])[0];
		int[] counts = new int[count];
		RowSource cursor = openTarget(insert.statementSource, insert.fromClause.tables[0].table);
		try {
			for (int r = 0; r < count; r++) {
				Object[] values = (Object[]) constantValues.clone();
				for (int i = 0; columnIds != null && i < columnIds.length; i++) {
					values[ArrayUtil.indexOfInt(insert.columnIndexes, columnIds[i])] = handle.cursors.rowValues[first
							+ r][parameterIndexes[i]];
				}
				insertRow(cursor, insert.columnIndexes, values, null, null);
				counts[r] = 1;
			}
		}
		finally {
			batch[1] = counts;
			release(cursor, -1);
		}
		return count;
	}

	/** Runs a compiled UPDATE; returns the updated row count. */
	static int executeUpdate(boolean inUse, UpdateNode update, TimeoutTask task, ResultStatement statement,
			CacheSettings settings) throws SQLException {
		int flag = settings.sqlType;
		String charset = settings.databaseName;
		Column table = update.node.owner;
		RowSource cursor = openTarget(update.statementSource, table);
		try {
			ObjectList parameters = new ObjectList();
			Object[] where = bindTarget(update.node.valueInfo, cursor, table, parameters);
			ObjectList assignments = update.node.typeInfo;
			int[] columns = new int[assignments.size()];
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				Object[] assignment = (Object[]) assignments.get(i);
				columns[i] = targetColumn(cursor, table, (String) assignment[0]).getOrdinal();
				values[i] = assignment[1];
			}
			values = bindTarget(values, cursor, table, parameters);
			bindParameters(parameters, update.statementSource);
			// the rows and their new values are taken first, then changed, so that no row is met twice
			ObjectList keys = new ObjectList();
			ObjectList newValues = new ObjectList();
			cursor.beforeFirst();
			while (cursor.moveBy(1)) {
				checkTimeout(task);
				if (allHold(where, flag, charset)) {
					keys.add(cursor.saveState());
					newValues.add((Object) ExpressionUtil.resolveAll(values, flag, charset));
				}
			}
			int count = 0;
			for (int i = 0; i < keys.size(); i++) {
				if (((ByteRecordBase) cursor).transform((byte[]) keys.get(i), columns, (Object[]) newValues.get(i), null,
						null, false) != null) {
					count++;
				}
			}
			return count;
		}
		finally {
			release(cursor, -1);
		}
	}

	/** Runs a compiled DELETE; returns the deleted row count. */
	static int executeDelete(boolean inUse, DeleteNode delete, TimeoutTask task, ResultStatement statement,
			CacheSettings settings) throws SQLException {
		Column table = delete.node.column;
		RowSource cursor = openTarget(delete.statementSource, table);
		try {
			ObjectList parameters = new ObjectList();
			Object[] where = bindTarget(delete.node.range, cursor, table, parameters);
			bindParameters(parameters, delete.statementSource);
			ObjectList keys = new ObjectList();
			cursor.beforeFirst();
			while (cursor.moveBy(1)) {
				checkTimeout(task);
				if (allHold(where, settings.sqlType, settings.databaseName)) {
					keys.add(cursor.saveState());
				}
			}
			int count = 0;
			for (int i = 0; i < keys.size(); i++) {
				if (((ByteRecordBase) cursor).applyFilter((byte[]) keys.get(i), true)) {
					count++;
				}
			}
			return count;
		}
		finally {
			release(cursor, -1);
		}
	}

	/** Opens the table a statement changes, for writing. */
	private static RowSource openTarget(StatementSource source, Column table) throws SQLException {
		return source.connection.openTable(73, table, WRITE_MODE, java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT, false);
	}

	/** The column of the table a statement changes; a name may be qualified by the table. */
	private static FieldDescriptor targetColumn(RowSource cursor, Column table, String name) throws SQLException {
		FieldDescriptor column = cursor.findColumn(name);
		int dot = name.lastIndexOf('.');
		if (column == null && dot > 0 && isTableName(table, name.substring(0, dot))) {
			column = cursor.findColumn(name.substring(dot + 1));
		}
		if (column == null || column.getOrdinal() < 0) {
			throw SQLState.SQLException("Column not found: " + name + " isn't a column of " + table.getName() + ".",
					SQLState.C_Invalid_Column_Name);
		}
		return column;
	}

	/**
	 * Binds the WHERE conditions (the operands of AND) or the values of a statement that changes a
	 * table to the columns of its cursor, collecting the parameter markers.
	 *
	 * @return the bound copy: an array of conditions that must all hold, or of values; null for none
	 */
	private static Object[] bindTarget(Object expressions, final RowSource cursor, final Column table,
			final ObjectList parameters) throws SQLException {
		if (expressions instanceof ObjectList) {
			ObjectList list = (ObjectList) expressions;
			Object[] conditions = new Object[list.size()];
			list.copyInto(conditions);
			expressions = conditions;
		}
		if (expressions == null) {
			return null;
		}
		return (Object[]) bind(ExpressionUtil.cloneValue(expressions), new Names() {
			FieldDescriptor column(String name) throws SQLException {
				return targetColumn(cursor, table, name);
			}

			void parameter(ColumnRef2 marker) {
				parameters.add(marker);
			}
		});
	}

	/** @return true when every condition holds for the current row (or there is none) */
	private static boolean allHold(Object[] conditions, int flag, String charset) throws SQLException {
		for (int i = 0; conditions != null && i < conditions.length; i++) {
			if (!ExpressionUtil.resolveBoolean(conditions[i], flag, charset)) {
				return false;
			}
		}
		return true;
	}

	private static void bindParameters(ObjectList parameters, StatementSource source) {
		for (int i = 0; parameters != null && i < parameters.size(); i++) {
			((ColumnRef2) parameters.get(i)).setSource(source.getParameters());
		}
	}

	/**
	 * The generated keys asked for, as RecordSet.buildKeys takes them: the 0-based columns, none
	 * for every generated column.
	 */
	private static int[] keyColumns(RowSource cursor, Column table, Object request) throws SQLException {
		if (request instanceof int[]) {
			int[] columns = (int[]) ((int[]) request).clone();
			for (int i = 0; i < columns.length; i++) {
				columns[i]--;
			}
			return columns;
		}
		if (request instanceof String[]) {
			String[] names = (String[]) request;
			int[] columns = new int[names.length];
			for (int i = 0; i < names.length; i++) {
				columns[i] = targetColumn(cursor, table, names[i]).getOrdinal();
			}
			return columns;
		}
		return new int[0];
	}

	/**
	 * Inserts a row through a table cursor.
	 *
	 * @param keys the generated keys asked for (see keyColumns), or null
	 * @return the result set of the generated keys of the row, or null
	 */
	private static java.sql.ResultSet insertRow(RowSource cursor, int[] columns, Object[] values, int[] keys,
			TimeoutTask task) throws SQLException {
		checkTimeout(task);
		Object[] generated = keys == null ? null : new Object[] { keys };
		((ByteRecordBase) cursor).encodeRecord(columns, values, generated);
		return generated == null || !(generated[0] instanceof java.sql.ResultSet) ? null
				: (java.sql.ResultSet) generated[0];
	}

	private static SQLException columnCountError(int columns, int values) {
		return SQLState.SQLException("INSERT names " + columns + " columns but gives " + values + " values.",
				SQLState.C_Invalid_Column_Number);
	}

	/** Runs a table command (node 79); returns its count. */
	static int executeTableCommand(CachedTableData command, SqlHandle handle, TimeoutTask task,
			ResultStatement statement, CacheSettings settings) throws SQLException {
		throw notYet("executeTableCommand");
	}

	/** Checks the query of CREATE VIEW and stores the view through the connection; returns 1. */
	static int createView(JoinNode view, SqlHandle handle, ResultStatement statement, CacheSettings settings)
			throws SQLException {
		throw notYet("createView");
	}

	/** Key assignment (node 88). */
	static int assignKeys(DropNode node, SqlHandle handle, int valueFlag, String encoding)
			throws SQLException {
		throw notYet("assignKeys");
	}

	/** LOAD DATA (node 193). */
	static int loadData(ResultSetHolder node, SqlHandle handle, int valueFlag, String encoding)
			throws SQLException {
		throw notYet("loadData");
	}

	/** Export (export true, node 186) or import (node 187) of data. */
	static int transferData(Object target, boolean export, AbstractConnection connection) throws SQLException {
		throw notYet("transferData");
	}

	/** Writes a result to a CSV file (SELECT ... INTO OUTFILE). */
	static void exportCsv(AbstractResultSet result, BlockLock file, PropertyMap options, CacheSettings settings)
			throws SQLException {
		throw notYet("exportCsv");
	}

	/** Writes a result to an XML file (SELECT ... INTO OUTFILE 'x.xml'). */
	static void exportXml(AbstractResultSet result, BlockLock file, PropertyMap options, CacheSettings settings)
			throws SQLException {
		throw notYet("exportXml");
	}

	// ------------------------------------------------------------------------------------------
	// scrolling of ScrollableResultSet2

	/**
	 * Puts the cursors from tableIndex on at their starts and skips the offset of LIMIT; the start
	 * of each table is saved in positions[i][i] (null: before its first row).
	 */
	static void prepareScroll(byte[][][] positions, int tableIndex, Object plan, RowSource[] cursors,
			Object lockManager, int mode, int maxRows, CacheSettings settings) throws SQLException {
		InnerStatement query = (InnerStatement) plan;
		for (int i = tableIndex; i < cursors.length; i++) {
			cursors[i].beforeFirst();
			positions[i][i] = null;
		}
		if (tableIndex == 0 && cursors.length > 0 && query.startOffset > 0) {
			for (int n = 0; n < query.startOffset && step(query, cursors, 1); n++) {
				checkTimeout(lockManager);
			}
			positions[0][0] = cursors[0].saveState();
		}
	}

	/** Fills the sort buffer of a sorted or grouped result. */
	static void prepareColumnScroll(ColumnCursor2 scroll, Object condition, RowSource[] cursors, Object columns,
			Object rowIterator, Object lockManager, int maxRows, CacheSettings settings) throws SQLException {
		throw notYet("prepareColumnScroll");
	}

	/**
	 * Adds up to count rows to rows, read on from where the cursors stand.
	 */
	static void fetchJoinedRows(RowSource[] cursors, Object[] values, BufferAllocator rows, Object lockManager,
			Object scroll, int count, boolean firstFetch, CacheSettings settings) throws SQLException {
		InnerStatement plan = ((MultiTableScroll) scroll).plan;
		for (int n = 0; n < count; n++) {
			checkTimeout(lockManager);
			if (!step(plan, cursors, 1)) {
				break;
			}
			rows.add((Object) buildRow(values, cursors, settings.sqlType, settings.databaseName));
		}
	}

	/** Adds up to count rows of a sort buffer to rows. */
	static void fetchColumnRows(RowSource[] cursors, Object[] values, BufferAllocator rows, Object lockManager,
			ColumnCursor2 scroll, int count, boolean firstFetch, CacheSettings settings) throws SQLException {
		throw notYet("fetchColumnRows");
	}

	/**
	 * Moves a single cursor without conditions count rows on from where it stands (back for a
	 * negative count).
	 *
	 * @param start where the rows of the result start (null: before the first row)
	 */
	static void skipRows(RowSource cursor, byte[] start, int count) throws SQLException {
		if (count != 0) {
			cursor.moveBy(count);
		}
	}

	/** Moves the scan count rows that pass the conditions (back for a negative count). */
	static void skipJoinedRows(int count, RowSource[] cursors, Object[] values, Object lockManager, Object scroll,
			int maxRows, CacheSettings settings) throws SQLException {
		InnerStatement plan = ((MultiTableScroll) scroll).plan;
		int direction = count > 0 ? 1 : -1;
		for (int n = Math.abs(count); n > 0; n--) {
			checkTimeout(lockManager);
			if (!step(plan, cursors, direction)) {
				break;
			}
		}
	}

	/** Moves a sort buffer count rows. */
	static void skipColumnRows(int count, RowSource[] cursors, int[] columnIndexes, SortBuffer cursor,
			Object condition, CacheSettings settings) throws SQLException {
		throw notYet("skipColumnRows");
	}

	/**
	 * Counts the rows of a scroll from its start; the cursors are left where they stand.
	 *
	 * @param doFetch true when rows may be read to count them
	 */
	static int countRows(RowSource[] cursors, Object scroll, boolean doFetch) throws SQLException {
		if (!(scroll instanceof MultiTableScroll)) {
			throw notYet("counting the rows of a sorted scroll");
		}
		MultiTableScroll multi = (MultiTableScroll) scroll;
		InnerStatement plan = multi.plan;
		RowSource cursor = cursors[0];
		byte[] here = cursor.saveState();
		try {
			restorePosition(cursor, multi.positions[0][0]);
			int count = 0;
			while (step(plan, cursors, 1)) {
				count++;
			}
			return count;
		}
		finally {
			cursor.restoreState(here);
		}
	}

	/**
	 * Registers a row inserted through the result set with its scroll: a scroll over the table
	 * cursors meets the row when it reads the table.
	 */
	static void addInsertedRow(Object scroll, byte[] rowKey, int mode, String tableAlias) throws SQLException {
		if (!(scroll instanceof MultiTableScroll)) {
			throw notYet("addInsertedRow");
		}
	}

	/** Removes a row deleted through the result set from its scroll (see addInsertedRow). */
	static void removeRow(Object scroll, int row) throws SQLException {
		if (!(scroll instanceof MultiTableScroll)) {
			throw notYet("removeRow");
		}
	}

	/** Replaces the key of a row updated through the result set in its scroll (see addInsertedRow). */
	static void replaceRowKey(Object scroll, int row, byte[] newKey) throws SQLException {
		if (!(scroll instanceof MultiTableScroll)) {
			throw notYet("replaceRowKey");
		}
	}

	/** Hands the record statement of an updatable result to the plan of its scroll. */
	static void applyRecord(Object context, Object plan, RowSource[] cursors, Object record) throws SQLException {
		throw notYet("applyRecord");
	}

	// ------------------------------------------------------------------------------------------
	// tables

	/**
	 * Binds the column references of an expression (a default or calculated value, the key of a
	 * temporary index) to the columns of a table, read through resolver: the expression then
	 * evaluates against the row the resolver stands on.
	 *
	 * @param expression the expression
	 * @param resolver   the Lob the values are read through (null: the table itself, a RowSource)
	 * @param table      the table: a TableHandle, a BaseTable or a RowSource
	 * @param context    what the columns are opened for (a common.Column naming the table), or null
	 */
	public static void bindExpression(Object expression, final Object resolver, final Object table,
			final Object context) throws SQLException {
		bind(expression, new Names() {
			FieldDescriptor column(String name) throws SQLException {
				FieldDescriptor column = columnOf(table, (Lob) resolver, context, name);
				if (column == null) {
					throw SQLState.SQLException("Column not found: " + name + " isn't a column of " + table + ".",
							SQLState.C_Invalid_Column_Name);
				}
				return column;
			}
		});
	}

	/**
	 * Registers a temporary index of owner (SqlFunctions): binds its key expression and its
	 * condition (or null) to the columns of owner, read through handler.
	 */
	static void registerIndex(Lob handler, Object owner, String name, SqlFunctions executor, Object binding,
			Object expression, Object condition) throws SQLException {
		bindExpression(expression, handler, owner, null);
		bindExpression(condition, handler, owner, null);
	}

	/**
	 * @return the column of a table read through resolver, or null when the table has no such
	 *     column
	 */
	private static FieldDescriptor columnOf(Object table, Lob resolver, Object context, String name)
			throws SQLException {
		if (table instanceof BaseTable) {
			table = ((BaseTable) table).requireHandle();
		}
		if (table instanceof TableHandle) {
			TableHandle handle = (TableHandle) table;
			int index = handle.columnIndexOf(name);
			return index < 0 ? null
					: handle.openColumn(resolver, index, context instanceof Column ? (Column) context : null, index, null);
		}
		if (table instanceof RowSource) {
			FieldDescriptor column = ((RowSource) table).findColumn(name);
			if (column != null && resolver != null && resolver != table) {
				column = (FieldDescriptor) column.clone();
				column.source = resolver;
			}
			return column;
		}
		throw SQLState.SQLException("Can't bind the columns of " + table + ".", SQLState.C_Feature_Not_Supported);
	}

	/**
	 * @return the position of the table an operand range refers to
	 */
	public static int tableIndexOf(int[] range) throws SQLException {
		throw notYet("tableIndexOf");
	}

	private static SQLException notYet(String operation) {
		return SQLState.SQLException("The query engine cannot run " + operation + " yet.",
				SQLState.C_Feature_Not_Supported);
	}
}
