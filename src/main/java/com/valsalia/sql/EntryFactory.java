package com.valsalia.sql;

import com.valsalia.concurrent.BlockLock;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.EntryReader;
import com.valsalia.concurrent.SourceFactory;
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
import com.valsalia.global.CharArrayBuffer;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.global.StringCodec;
import com.valsalia.sql.common.AbstractResultSet;
import com.valsalia.sql.common.Column;
import com.valsalia.sql.common.ColumnInfo;
import com.valsalia.xml.XmlElement;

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
 * DISTINCT, that holds every row, read, made distinct and sorted at once. Joins, grouping,
 * subqueries and derived tables read the rows of their tables into memory (SingleRowAccessor per
 * table) and join, filter, group and sort them there; set operations combine the rows of their
 * parts. INSERT, UPDATE and DELETE open their table for writing and change its rows through the
 * table cursor (encodeRecord, transform, applyFilter), which keeps the indexes in step. What is not
 * written yet fails with a feature-not-supported error.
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
		query.level = level;
		query.outerQuery = outer instanceof InnerStatement ? (InnerStatement) outer : null;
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

					Object named(String name) throws SQLException {
						return valueOf(source.connection, name);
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
			compileChain(query);
			return;
		}
		// the query of a built table is compiled in memory (the query over it is, once rewritten)
		if (!query.inMemory && select.fromTables != null && select.fromTables.size() == 1
				&& select.fromTables.get(0) instanceof DerivedTable
				&& ((DerivedTable) select.fromTables.get(0)).subqueryIndex < 0
				&& !(select.fromTables.get(0) instanceof TableFunction)) {
			compileBuiltTable(query);
			return;
		}
		if (select.into instanceof String) {
			query.outfile = (String) select.into;
		}
		else if (select.into != null) {
			ObjectList names = (ObjectList) select.into;
			if (names.size() != 1) {
				throw notYet("SELECT ... INTO more than one name");
			}
			query.intoTable = new Column((String) names.get(0));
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
		int aggregates = query.aggregates.size();
		Object where = select.where == null ? null : bind(ExpressionUtil.cloneValue(select.where), query);
		if (query.aggregates.size() > aggregates) {
			throw SQLState.SQLException("An aggregate function can't stand in WHERE: " + select.where + ".",
					SQLState.C_Invalid_Column_Name);
		}
		if (select.connectBy != null) {
			Object[] connectBy = (Object[]) ExpressionUtil.cloneValue(select.connectBy);
			connectBy[0] = bind(connectBy[0], query);
			connectBy[3] = bind(connectBy[3], query);
			connectBy[4] = bind(connectBy[4], query);
			query.connectBy = connectBy;
		}
		if (query.inMemory) {
			query.postFilter = where;
		}
		else if (query.cursors.length == 0) {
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

		// GROUP BY and HAVING
		if (select.groupBy != null) {
			query.groupBy = new Object[select.groupBy.size()];
			for (int i = 0; i < query.groupBy.length; i++) {
				query.groupBy[i] = bind(ExpressionUtil.cloneValue(select.groupBy.get(i)), query);
			}
		}
		if (select.having != null) {
			query.having = bind(ExpressionUtil.cloneValue(select.having), query);
		}
		compileLimits(query);
		compileOrderBy(query, items, select.orderBy);
		if (select.rightRows != null) {
			compilePivotSource(query, items);
		}
		query.grouped = query.groupBy != null || query.having != null || query.aggregates.size() > 0;
		if (query.grouped) {
			checkGrouped(query, items);
		}
	}

	/** TOP n, TOP n PERCENT and LIMIT [offset,] count of a query. */
	private static void compileLimits(InnerStatement query) throws SQLException {
		SelectNode select = query.select;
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
				if (!(select.top instanceof Number) || n < query.rowLimit) {
					query.rowLimit = n;
				}
			}
			else {
				query.limitCount = count;
			}
		}
	}

	/**
	 * Opens the tables of the FROM clause through the connection. A query over one table reads it
	 * through its cursor; joins, derived tables, grouping and subqueries read the rows of each
	 * table into memory (inMemory) and bind the names to columns that read the current row there.
	 */
	private static void openTables(InnerStatement query) throws SQLException {
		SelectNode select = query.select;
		ObjectList leaves = new ObjectList(4);
		Object tree = null;
		for (int i = 0; select.fromTables != null && i < select.fromTables.size(); i++) {
			Object item = flattenFrom(select.fromTables.get(i), leaves);
			tree = tree == null ? item : new JoinedTable(tree, item, Lexer.JOIN_CROSS, false, null);
		}
		int count = leaves.size();
		query.inMemory = query.level > 0 || count > 1 || select.operands != null || select.groupBy != null
				|| select.connectBy != null
				|| select.having != null || containsAggregate(select.columns) || containsAggregate(select.orderBy)
				|| count == 1 && !(leaves.get(0) instanceof Column && !(leaves.get(0) instanceof RowSource));
		query.fromClause.tables = new StatementResult.TableEntry[count];
		query.cursors = new RowSource[count];
		query.conditions = new Object[count][1];
		int mode = select.nodeType == 75 || !query.readOnly ? WRITE_MODE : READ_MODE;
		AbstractConnection connection = query.getContext().source.connection;
		if (query.inMemory) {
			query.accessors = new SingleRowAccessor[count];
			query.tableColumns = new FieldDescriptor[count][];
			query.currentRows = new Object[count][];
			query.derived = new InnerStatement[count];
		}
		for (int i = 0; i < count; i++) {
			Object item = leaves.get(i);
			query.fromClause.tables[i] = new StatementResult.TableEntry((Column) item);
			if (item instanceof DerivedTable && ((DerivedTable) item).subqueryIndex >= 0) {
				InnerStatement sub = createEntry(query.level + 1, null,
						select.operands[((DerivedTable) item).subqueryIndex].select, new QueryContext(query.getContext()),
						query.fetchSize, true, query.settings);
				query.derived[i] = sub;
				String alias = ((Column) item).getAlias();
				ColumnInfo[] infos = FieldDescriptor.fromObjects(sub.selectClause.items, alias);
				query.accessors[i] = new SingleRowAccessor(null);
				query.tableColumns[i] = new FieldDescriptor[infos.length];
				for (int c = 0; c < infos.length; c++) {
					String name = infos[c].getLabel() != null ? infos[c].getLabel() : infos[c].getName();
					query.tableColumns[i][c] = new FieldDescriptor(query.accessors[i], (Column) item, c, name, infos[c],
							alias);
				}
				continue;
			}
			if (item instanceof TableFunction || !(item instanceof Column)) {
				throw notYet("table functions in FROM");
			}
			query.cursors[i] = item instanceof DerivedTable ? (RowSource) item : connection.openTable(select.nodeType,
					(Column) item, mode, java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT, false);
			if (query.inMemory) {
				RowSource cursor = query.cursors[i];
				query.accessors[i] = new SingleRowAccessor(null);
				query.tableColumns[i] = new FieldDescriptor[cursor.getColumnCount()];
				for (int c = 0; c < query.tableColumns[i].length; c++) {
					FieldDescriptor column = (FieldDescriptor) cursor.getColumn(c).clone();
					column.source = query.accessors[i];
					query.tableColumns[i][c] = column;
				}
			}
		}
		if (query.inMemory) {
			query.joinTree = bindJoins(query, tree);
		}
	}

	/**
	 * A query over a table built from another query (PIVOT, UNPIVOT): the table rewrites a copy of
	 * the query into the query of its source and returns the query over itself, which is compiled
	 * here; the statement keeps its own select, so each run rewrites it again.
	 */
	private static void compileBuiltTable(InnerStatement query) throws SQLException {
		SelectNode select = query.select;
		DerivedTable table = (DerivedTable) select.fromTables.get(0);
		SelectNode source = new SelectNode(select.quantifier, select.top, (ObjectList) select.columns.clone(), null);
		source.applyClauses((ObjectList) select.fromTables.clone(), select.where, select.connectBy, select.groupBy,
				select.groupFlag, select.having);
		source.operands = select.operands;
		source.modifiers = select.modifiers;
		SelectNode outer = table.rewrite(source);
		if (table instanceof PivotQuery) {
			((PivotQuery) table).executePivot(query.getContext(), query.getContext(), query.fetchSize, query.settings);
		}
		else if (table instanceof UnpivotTable) {
			((UnpivotTable) table).prepare(query.getContext(), query.getContext(), query.fetchSize, query.settings);
		}
		outer.into = select.into;
		outer.orderBy = select.orderBy;
		outer.limit = select.limit;
		outer.quantifier = select.quantifier;
		outer.top = select.top;
		query.select = outer;
		query.inMemory = true;
		try {
			compile(query);
		}
		finally {
			query.select = select;
		}
	}

	/**
	 * The source query of a PIVOT (SelectNode.rightRows set by PivotQuery.rewrite), which selects
	 * the group columns, the aggregate and the pivot column: it groups by every column but the
	 * aggregate, keeps the rows of the pivot values (rightConverted) and sorts by the group
	 * columns, so that the rows of one group follow each other.
	 */
	private static void compilePivotSource(InnerStatement query, Object[] items) throws SQLException {
		ObjectList keys = new ObjectList(items.length);
		ObjectList order = new ObjectList(items.length);
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && !containsAggregate(items[i])) {
				keys.add(items[i]);
				if (i < items.length - 2) {
					order.add(new Integer(i));
				}
			}
		}
		if (query.groupBy == null) {
			query.groupBy = keys.toArray();
		}
		query.grouped = true;
		ObjectList tests = new ObjectList(2);
		tests.add(query.postFilter);
		for (int i = 0; i < query.select.rightConverted.size(); i++) {
			tests.add(bind(ExpressionUtil.cloneValue(query.select.rightConverted.get(i)), query));
		}
		query.postFilter = tests.toArray();
		query.orderBy = order.toArray();
		query.descending = new boolean[query.orderBy.length];
	}

	/**
	 * Puts the tables of a FROM item in leaves; returns the item with each table replaced by its
	 * index in leaves.
	 */
	private static Object flattenFrom(Object item, ObjectList leaves) {
		if (item instanceof JoinedTable) {
			JoinedTable join = (JoinedTable) item;
			Object left = flattenFrom(join.left, leaves);
			return new JoinedTable(left, flattenFrom(join.right, leaves), join.joinType, join.flagged, join.condition);
		}
		leaves.add(item);
		return new Integer(leaves.size() - 1);
	}

	/**
	 * Binds the conditions of the joins of a tree from flattenFrom: ON, USING (the named columns
	 * equal on both sides) and NATURAL (every column name both sides have).
	 */
	private static Object bindJoins(InnerStatement query, Object tree) throws SQLException {
		if (!(tree instanceof JoinedTable)) {
			return tree;
		}
		JoinedTable join = (JoinedTable) tree;
		join.left = bindJoins(query, join.left);
		join.right = bindJoins(query, join.right);
		ObjectList names = null;
		if (join.condition instanceof ObjectList) {
			names = new ObjectList(4);
			ObjectList using = (ObjectList) join.condition;
			for (int i = 0; i < using.size(); i++) {
				Object name = using.get(i);
				names.add(name instanceof ColumnRef ? ((ColumnRef) name).getName() : String.valueOf(name));
			}
		}
		else if (join.flagged) {
			names = new ObjectList(4);
			int[] right = leavesOf(join.right);
			for (int t = 0; t < right.length; t++) {
				for (int c = 0; c < query.tableColumns[right[t]].length; c++) {
					String name = query.tableColumns[right[t]][c].getName();
					if (columnIn(query, leavesOf(join.left), name) != null) {
						names.add(name);
					}
				}
			}
		}
		else if (join.condition != null) {
			join.condition = bind(ExpressionUtil.cloneValue(join.condition), query);
			return join;
		}
		if (names != null) {
			Object[] tests = new Object[names.size()];
			for (int i = 0; i < tests.length; i++) {
				String name = (String) names.get(i);
				FieldDescriptor left = columnIn(query, leavesOf(join.left), name);
				FieldDescriptor right = columnIn(query, leavesOf(join.right), name);
				if (left == null || right == null) {
					throw SQLState.SQLException("Column not found: " + name + " of USING isn't on both sides of the join.",
							SQLState.C_Invalid_Column_Name);
				}
				tests[i] = new BinaryOperation(30, left, right);
				if (query.usingNames == null) {
					query.usingNames = new ObjectList(4);
				}
				query.usingNames.add(name.toLowerCase());
			}
			join.condition = tests;
		}
		return join;
	}

	/** The tables of a join tree, in FROM order. */
	private static int[] leavesOf(Object tree) {
		if (tree instanceof Integer) {
			return new int[] { ((Integer) tree).intValue() };
		}
		int[] left = leavesOf(((JoinedTable) tree).left);
		int[] right = leavesOf(((JoinedTable) tree).right);
		int[] all = Arrays.copyOf(left, left.length + right.length);
		System.arraycopy(right, 0, all, left.length, right.length);
		return all;
	}

	/** The first column of the given name among the tables, or null. */
	private static FieldDescriptor columnIn(InnerStatement query, int[] tables, String name) throws SQLException {
		for (int t = 0; t < tables.length; t++) {
			FieldDescriptor column = tableColumn(query, tables[t], name);
			if (column != null) {
				return column;
			}
		}
		return null;
	}

	/** The column of table t of the query by name, or null. */
	private static FieldDescriptor tableColumn(InnerStatement query, int t, String name) throws SQLException {
		if (!query.inMemory) {
			return query.cursors[t].findColumn(name);
		}
		RowSource cursor = query.cursors[t];
		FieldDescriptor original = cursor == null ? null : cursor.findColumn(name);
		FieldDescriptor[] columns = query.tableColumns[t];
		for (int c = 0; c < columns.length; c++) {
			if (original != null ? original == cursor.getColumn(c)
					: name.equalsIgnoreCase(columns[c].getLabel()) || name.equalsIgnoreCase(columns[c].getName())) {
				return columns[c];
			}
		}
		return null;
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
				if (query.inMemory) {
					for (int c = 0; c < query.tableColumns[t].length; c++) {
						values.add(query.tableColumns[t][c]);
					}
					continue;
				}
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
	private static void compileOrderBy(InnerStatement query, Object[] items, ObjectList orderBy) throws SQLException {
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
				InnerStatement root = query;
				while (root.outerQuery != null) {
					root = root.outerQuery;
				}
				root.parameters.add(marker);
			}

			void aggregate(AggregateFunction aggregate) {
				query.aggregates.add(aggregate);
			}

			void subquery(AliasList operand) throws SQLException {
				compileSubquery(query, operand);
			}

			Object named(String name) throws SQLException {
				StatementSource source = query.getContext() == null ? null : query.getContext().source;
				return source == null ? null : valueOf(source.connection, name);
			}
		});
	}

	/** What the names of an expression are bound to. */
	private abstract static class Names {
		/** @return the column of the name; throws when there is none */
		abstract FieldDescriptor column(String name) throws SQLException;

		void parameter(ColumnRef2 marker) {
		}

		/** @return the variable or the NEXTVAL or CURRVAL that the name stands for, or null */
		Object named(String name) throws SQLException {
			return null;
		}

		void aggregate(AggregateFunction aggregate) throws SQLException {
			throw notYet("aggregate functions here");
		}

		void subquery(AliasList operand) throws SQLException {
			throw notYet("subqueries here");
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
				Object named = names.named(ref.getName());
				ref.setTarget(named != null ? named : names.column(ref.getName()));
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
			AggregateFunction aggregate = (AggregateFunction) e;
			names.aggregate(aggregate);
			aggregate.setValue(bind(aggregate.getValue(), names));
		}
		else if (e instanceof AliasList) {
			names.subquery((AliasList) e);
		}
		else if (e instanceof Subquery) {
			throw notYet("subqueries of " + e.getClass().getName());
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
			FieldDescriptor column = tableColumn(query, t, name);
			if (column != null) {
				if (found != null && query.usingNames != null && query.usingNames.contains(name.toLowerCase())) {
					continue;
				}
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
					found = tableColumn(query, t, name.substring(dot + 1));
				}
			}
		}
		if (found == null && query.outerQuery != null) {
			try {
				found = findColumn(query.outerQuery, name);
				query.correlated = true;
			}
			catch (SQLException e) {
				// not a column of an enclosing query either: reported for this query below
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
		if (table.getName() == null || table.getAlias() != null) {
			return qualifier.equalsIgnoreCase(table.getAlias());
		}
		return qualifier.equalsIgnoreCase(table.getName())
				|| table.getCatalog() != null && qualifier.equalsIgnoreCase(table.getCatalog() + "." + table.getName());
	}

	/**
	 * Compiles the subquery an operand of the query stands for (the plan at the operand's index
	 * of the query's level), once; its names may read the columns of the query.
	 */
	private static void compileSubquery(InnerStatement query, AliasList operand) throws SQLException {
		AliasList[] operands = query.select.modifiers;
		for (int i = 0; operands != null && i < operands.length; i++) {
			if (operands[i] == operand) {
				if (query.subqueries == null) {
					query.subqueries = new InnerStatement[operands.length];
				}
				if (query.subqueries[i] == null) {
					query.subqueries[i] = createEntry(query.level + 1, query, query.select.operands[i].select,
							new QueryContext(query.getContext()), query.fetchSize, true, query.settings);
				}
				query.inMemory = true;
				return;
			}
		}
		throw SQLState.SQLException("The subquery " + operand + " doesn't belong to this query.",
				SQLState.C_Feature_Not_Supported);
	}

	/**
	 * Compiles a chain of set operations: each part is a query of its own, run into memory; the
	 * result has the columns of the first part, and ORDER BY names them by number or by name.
	 */
	private static void compileChain(InnerStatement query) throws SQLException {
		ChainNode chain = query.select.unionChain;
		int count = chain.parts.size();
		query.unionParts = new InnerStatement[count];
		query.unionOperators = new int[count - 1];
		query.fromClause.tables = null;
		query.cursors = new RowSource[0];
		for (int i = 0; i < count; i++) {
			Object part = chain.parts.get(i);
			SelectNode select = part instanceof ChainNode ? new SelectNode((ChainNode) part) : (SelectNode) part;
			query.unionParts[i] = createEntry(query.level + 1, query.outerQuery, select,
					new QueryContext(query.getContext()), query.fetchSize, true, query.settings);
			if (i > 0) {
				query.unionOperators[i - 1] = chain.operators.get(i - 1);
				if (query.unionParts[i].selectClause.items.length != query.unionParts[0].selectClause.items.length) {
					throw SQLState.SQLException("The queries of a set operation (UNION and the like) differ in their"
							+ " column counts.", SQLState.C_Invalid_Column_Number);
				}
			}
			query.correlated |= query.unionParts[i].correlated;
		}
		Object[] items = query.unionParts[0].selectClause.items;
		query.getContext().columns = items;
		query.selectClause.items = items;
		compileLimits(query);
		ObjectList orderBy = query.select.orderBy;
		for (int i = 0; orderBy != null && i < orderBy.size(); i++) {
			Object item = orderBy.get(i);
			item = item instanceof Object[] && ((Object[]) item).length == 1 ? ((Object[]) item)[0] : item;
			if (item instanceof Number) {
				continue;
			}
			ColumnInfo[] columns = FieldDescriptor.fromObjects(items, null);
			String name = item instanceof ColumnRef ? ((ColumnRef) item).getName() : String.valueOf(item);
			boolean found = false;
			for (int c = 0; c < columns.length && !found; c++) {
				found = name.equalsIgnoreCase(columns[c].getLabel()) || name.equalsIgnoreCase(columns[c].getName());
				if (found) {
					Object number = new Integer(c + 1);
					orderBy = (ObjectList) orderBy.clone();
					orderBy.set(i, item == orderBy.get(i) ? number : (Object) new Object[] { number });
				}
			}
			if (!found) {
				throw SQLState.SQLException("ORDER BY " + name + " of a set operation doesn't name a column of its"
						+ " result.", SQLState.C_Invalid_Column_Name);
			}
		}
		compileOrderBy(query, items, orderBy);
	}

	/** Walks an expression: visit says whether to go into the parts of e. */
	private interface Visit {
		boolean visit(Object e) throws SQLException;
	}

	private static void walk(Object e, Visit visit) throws SQLException {
		if (e == null || !visit.visit(e)) {
			return;
		}
		if (e instanceof ColumnRef) {
			walk(((ColumnRef) e).getTarget(), visit);
		}
		else if (e instanceof BinaryOperation) {
			walk(((BinaryOperation) e).left, visit);
			walk(((BinaryOperation) e).right, visit);
		}
		else if (e instanceof UnaryExpression) {
			walk(((UnaryExpression) e).operand, visit);
		}
		else if (e instanceof NaryExpression) {
			walk(((NaryExpression) e).operands, visit);
		}
		else if (e instanceof FunctionCall) {
			walk(((FunctionCall) e).getParameters(), visit);
		}
		else if (e instanceof FunctionCall2) {
			walk(((FunctionCall2) e).getArguments(), visit);
		}
		else if (e instanceof AggregateFunction) {
			walk(((AggregateFunction) e).getValue(), visit);
		}
		else if (e instanceof ObjectList) {
			walk(((ObjectList) e).toArray(), visit);
		}
		else if (e instanceof Object[]) {
			Object[] items = (Object[]) e;
			for (int i = 0; i < items.length; i++) {
				walk(items[i], visit);
			}
		}
	}

	private static boolean containsAggregate(Object e) throws SQLException {
		final boolean[] found = new boolean[1];
		walk(e, item -> {
			found[0] |= item instanceof AggregateFunction;
			return !found[0];
		});
		return found[0];
	}

	/**
	 * The rule of a grouped query: outside aggregate functions, the select list, HAVING and ORDER
	 * BY read only the columns GROUP BY groups by (and the columns of enclosing queries).
	 */
	private static void checkGrouped(final InnerStatement query, Object[] items) throws SQLException {
		final HashSet grouped = new HashSet();
		walk(query.groupBy, e -> {
			if (e instanceof FieldDescriptor) {
				grouped.add(new Identity(e));
			}
			return true;
		});
		Visit check = e -> {
			if (e instanceof AggregateFunction) {
				return false;
			}
			if (e instanceof FieldDescriptor && !grouped.contains(new Identity(e))
					&& Arrays.asList(query.accessors).contains(((FieldDescriptor) e).source)) {
				throw SQLState.SQLException("Column " + ((FieldDescriptor) e).getName() + " must be in GROUP BY or"
						+ " inside an aggregate function.", SQLState.C_Invalid_Column_Name);
			}
			return true;
		};
		walk(items, check);
		walk(query.having, check);
		walk(query.orderBy, check);
	}

	/** An object compared by identity. */
	private static final class Identity {
		private final Object o;

		Identity(Object o) {
			this.o = o;
		}

		public boolean equals(Object other) {
			return other instanceof Identity && ((Identity) other).o == o;
		}

		public int hashCode() {
			return System.identityHashCode(o);
		}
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
		InnerStatement run = query;
		RowSource[] cursors = query.takeCursors();
		if (cursors == null) {
			run = createEntry(0, null, query.select, new QueryContext(query.getContext().source), query.fetchSize,
					query.readOnly, query.settings);
			copyLimits(query, run);
			cursors = run.takeCursors();
		}
		try {
			AbstractResultSet result = open(run, cursors, task, statement, maxRows, fetchSize, keepCursors,
					forUpdate || run.select.nodeType == 75, settings);
			if (query.intoTable != null) {
				selectInto(query.intoTable, result, query.getContext().source, task);
			}
			return result;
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

	/** Keeps the row caps applied to a query in its compilation for a further run. */
	private static void copyLimits(InnerStatement from, InnerStatement to) {
		for (int i = 0; from.fromClause.tables != null && i < from.fromClause.tables.length; i++) {
			to.fromClause.tables[i].readLimit = from.fromClause.tables[i].readLimit;
		}
		for (int i = 0; from.unionParts != null && i < from.unionParts.length; i++) {
			copyLimits(from.unionParts[i], to.unionParts[i]);
		}
	}

	private static AbstractResultSet open(InnerStatement run, RowSource[] cursors, TimeoutTask task,
			ResultStatement statement, int maxRows, int fetchSize, boolean keepCursors, boolean forUpdate,
			CacheSettings settings) throws SQLException {
		run.bindParameters();
		int flag = settings.sqlType;

		CacheSettings session = (CacheSettings) settings.clone();
		session.mode = flag;
		session.tableAlias = null;
		if (run.fromClause.tables != null && run.fromClause.tables.length == 1) {
			Column table = run.fromClause.tables[0].table;
			session.tableAlias = table.getAlias() != null ? table.getAlias() : table.getName();
		}

		int limit = prepareLimit(run, maxRows);
		for (int i = 0; i < cursors.length; i++) {
			// a capped table is read row by row, never skipped over to its end
			if (run.fromClause.tables[i].readLimit >= 0 && run.conditions[i][0] == null) {
				run.conditions[i][0] = Boolean.TRUE;
			}
		}

		Object[] values = run.selectClause.items;
		ScrollableResultSet2 result;
		if (run.inMemory || run.unionParts != null) {
			run.task = task;
			ObjectList rows;
			try {
				rows = readAll(run, cursors, values, task, limit);
			}
			finally {
				run.releaseParts(settings.delayedCloseMillis);
			}
			result = new ScrollableResultSet2(task, statement, NO_CURSORS, null, values, rows, false, session);
		}
		else if (cursors.length == 0 || run.orderBy != null || run.distinct || run.distinctOn != null) {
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
		if (forUpdate && !run.inMemory) {
			result.lockCurrentRow();
		}
		return result;
	}

	private static final RowSource[] NO_CURSORS = new RowSource[0];

	/**
	 * The rows a run returns at most (maxRows, TOP, LIMIT); sets the offset of LIMIT for the run.
	 */
	private static int prepareLimit(InnerStatement run, int maxRows) throws SQLException {
		int flag = run.settings.sqlType;
		String charset = run.settings.databaseName;
		int limit = maxRows > 0 ? maxRows : Integer.MAX_VALUE;
		int count = run.limitCount == null ? run.rowLimit : toInt(run.limitCount, flag, charset);
		// rowLimit is 0 also when there is no TOP or LIMIT; a TOP 0 or LIMIT 0 returns no rows.
		boolean given = run.select != null && (run.select.top instanceof Number || run.select.limit != null);
		if ((count > 0 || count == 0 && given) && count < limit) {
			limit = count;
		}
		run.startOffset = run.limitOffset == null ? 0 : toInt(run.limitOffset, flag, charset);
		return limit;
	}

	/**
	 * The rows of a result as they are read: without repeats for DISTINCT, each with its sort keys.
	 */
	private static final class Collector {
		final InnerStatement run;
		final Object[] values;
		final ObjectList entries = new ObjectList();
		final HashSet seen;
		/** Rows wanted: without ORDER BY the reading stops once they are there. */
		final long wanted;

		Collector(InnerStatement run, Object[] values, int limit) {
			this.run = run;
			this.values = values;
			seen = run.distinct || run.distinctOn != null ? new HashSet() : null;
			wanted = run.orderBy == null && run.percent >= 100 && !run.grouped ? (long) run.startOffset + limit
					: Long.MAX_VALUE;
		}

		boolean full() {
			return entries.size() >= wanted;
		}

		/** Adds a row of values; the sort keys and DISTINCT ON are read from where the tables stand. */
		void add(Object[] row) throws SQLException {
			int flag = run.settings.sqlType;
			String charset = run.settings.databaseName;
			if (seen != null) {
				Object[] key = run.distinctOn == null ? Arrays.copyOf(row, values.length)
						: ExpressionUtil.resolveAll(run.distinctOn, flag, charset);
				if (!seen.add(new RowKey(key))) {
					return;
				}
			}
			int keyCount = run.orderBy == null ? 0 : run.orderBy.length;
			Object[] sortKeys = new Object[keyCount];
			for (int k = 0; k < keyCount; k++) {
				sortKeys[k] = run.orderBy[k] instanceof Integer ? row[((Integer) run.orderBy[k]).intValue()]
						: scalar(run.orderBy[k], ExpressionUtil.resolve(run.orderBy[k], flag, charset));
			}
			entries.add((Object) new Object[] { row, sortKeys });
		}
	}

	/** The value of an expression; a subquery standing for one value gives its only row. */
	private static Object scalar(Object expression, Object value) throws SQLException {
		// an aliased item is a ColumnRef over the subquery
		while (expression instanceof ColumnRef && ((ColumnRef) expression).getTarget() != null) {
			expression = ((ColumnRef) expression).getTarget();
		}
		if (expression instanceof AliasList && ((AliasList) expression).getKind() == 0 && value instanceof Object[]) {
			Object[] rows = (Object[]) value;
			if (rows.length > 1) {
				throw SQLState.SQLException("Subquery returns more than one row: " + expression, 139264);
			}
			return rows.length == 0 ? null : rows[0];
		}
		return value;
	}

	/**
	 * Reads every row of a query at once, for DISTINCT, ORDER BY, queries without tables and the
	 * queries in memory: the rows passing the conditions, without repeats, sorted, from the offset
	 * on, cut to the percentage and to limit rows.
	 */
	private static ObjectList readAll(InnerStatement run, RowSource[] cursors, Object[] values, TimeoutTask task,
			int limit) throws SQLException {
		int flag = run.settings.sqlType;
		String charset = run.settings.databaseName;
		Collector collector = new Collector(run, values, limit);
		if (run.unionParts != null) {
			ObjectList rows = runChain(run);
			for (int i = 0; i < rows.size(); i++) {
				collector.add((Object[]) rows.get(i));
			}
		}
		else if (run.inMemory) {
			readMemory(run, cursors, collector);
		}
		else if (cursors.length == 0) {
			if (run.postFilter == null || ExpressionUtil.resolveBoolean(run.postFilter, flag, charset)) {
				collector.add(buildRow(values, cursors, flag, charset));
			}
		}
		else {
			restorePosition(cursors[0], null);
			while (!collector.full() && step(run, cursors, 1)) {
				if (task != null) {
					task.flush();
				}
				collector.add(buildRow(values, cursors, flag, charset));
			}
		}

		Object[] sorted = new Object[collector.entries.size()];
		collector.entries.copyInto(sorted);
		if (run.orderBy != null) {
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

	/** The rows of a subquery, a derived table or the part of a set operation. */
	private static ObjectList rowsOf(InnerStatement query, TimeoutTask task) throws SQLException {
		query.task = task;
		return readAll(query, query.takeCursors(), query.selectClause.items, task, prepareLimit(query, 0));
	}

	/**
	 * The rows of a chain of set operations, left to right: UNION without repeats, UNION ALL with
	 * them, INTERSECT the rows in both, EXCEPT the rows of the left not in the right.
	 */
	private static ObjectList runChain(InnerStatement run) throws SQLException {
		String charset = run.settings.databaseName;
		ObjectList rows = rowsOf(run.unionParts[0], run.task);
		for (int i = 1; i < run.unionParts.length; i++) {
			ObjectList next = rowsOf(run.unionParts[i], run.task);
			switch (run.unionOperators[i - 1]) {
			case Lexer.SET_UNION_ALL:
				rows.addAll(next);
				break;
			case Lexer.SET_INTERSECT:
				next.removeDuplicates(charset);
				rows.removeMatching(true, next, charset);
				break;
			case Lexer.SET_EXCEPT:
				next.removeDuplicates(charset);
				rows.retainAll(true, next, charset);
				break;
			default:
				rows.mergeDistinct(true, next, charset);
				break;
			}
		}
		return rows;
	}

	/** What is done with each combination of rows of the tables. */
	private interface RowSink {
		void row() throws SQLException;
	}

	/**
	 * Reads a query in memory: joins the rows of its tables, keeps those passing WHERE, and
	 * gives the collector each row of values, or of each group of a grouped query.
	 */
	private static void readMemory(final InnerStatement run, RowSource[] cursors, final Collector collector)
			throws SQLException {
		final int flag = run.settings.sqlType;
		final String charset = run.settings.databaseName;
		loadTables(run, cursors);
		evaluateSubqueries(run, false);
		if (!run.grouped) {
			scanRows(run, () -> {
				if (!collector.full() && passes(run)) {
					collector.add(buildRow(collector.values, NO_CURSORS, flag, charset));
				}
			});
			return;
		}
		final java.util.LinkedHashMap groups = new java.util.LinkedHashMap();
		scanRows(run, () -> {
			if (passes(run)) {
				RowKey key = new RowKey(run.groupBy == null ? new Object[0] : ExpressionUtil.resolveAll(run.groupBy, flag,
						charset));
				ObjectList members = (ObjectList) groups.get(key);
				if (members == null) {
					groups.put(key, members = new ObjectList());
				}
				members.add((Object) run.currentRows.clone());
			}
		});
		if (groups.isEmpty() && run.groupBy == null) {
			// aggregates over no rows: one row, COUNT 0 and the others NULL
			groups.put(new RowKey(new Object[0]), new ObjectList());
		}
		Object[] keys = groups.keySet().toArray();
		boolean rollup = Boolean.TRUE.equals(run.select.groupFlag) && run.groupBy != null;
		if (rollup) {
			// WITH ROLLUP: the groups in the order of their keys, each run of groups sharing the
			// first l keys followed by its subtotal over them, the total of all last
			Object[] entries = new Object[keys.length];
			for (int i = 0; i < keys.length; i++) {
				entries[i] = new Object[] { null, ((RowKey) keys[i]).values };
			}
			sort(entries, new boolean[run.groupBy.length], flag, charset);
			for (int i = 0; i < keys.length; i++) {
				keys[i] = new RowKey((Object[]) ((Object[]) entries[i])[1]);
			}
		}
		int levels = rollup ? run.groupBy.length : 0;
		ObjectList[] subtotals = new ObjectList[levels];
		for (int l = 0; l < levels; l++) {
			subtotals[l] = new ObjectList();
		}
		for (int i = 0; i < keys.length; i++) {
			ObjectList members = (ObjectList) groups.get(keys[i]);
			addGroup(run, members, run.groupBy == null ? 0 : run.groupBy.length, collector);
			for (int l = 0; l < levels; l++) {
				subtotals[l].addAll(members);
			}
			// the subtotals of the keys that end here
			int same = 0;
			Object[] key = ((RowKey) keys[i]).values;
			Object[] next = i + 1 < keys.length ? ((RowKey) keys[i + 1]).values : null;
			while (next != null && same < levels && compareKeys(key[same], next[same], flag, charset) == 0) {
				same++;
			}
			for (int l = levels - 1; l >= (next == null ? 0 : same + 1); l--) {
				addGroup(run, subtotals[l], l, collector);
				subtotals[l] = new ObjectList();
			}
		}
	}

	/**
	 * Adds the row of a group: the aggregates over its members, the other values read from its
	 * first member; the group columns from the one at level on are NULL (the subtotals of ROLLUP).
	 * HAVING decides whether the row is added.
	 */
	private static void addGroup(InnerStatement run, ObjectList members, int level, Collector collector)
			throws SQLException {
		int flag = run.settings.sqlType;
		String charset = run.settings.databaseName;
		for (int a = 0; a < run.aggregates.size(); a++) {
			((AggregateFunction) run.aggregates.get(a)).reset();
		}
		for (int m = 0; m < members.size(); m++) {
			setRows(run, (Object[][]) members.get(m));
			for (int a = 0; a < run.aggregates.size(); a++) {
				((AggregateFunction) run.aggregates.get(a)).accumulate(flag, charset);
			}
		}
		setRows(run, members.size() == 0 ? new Object[run.currentRows.length][] : (Object[][]) members.get(0));
		if (run.having == null || ExpressionUtil.resolveBoolean(run.having, flag, charset)) {
			Object[] row = buildRow(collector.values, NO_CURSORS, flag, charset);
			for (int k = level; run.groupBy != null && k < run.groupBy.length; k++) {
				for (int i = 0; i < collector.values.length; i++) {
					if (collector.values[i] != null && collector.values[i].equals(run.groupBy[k])) {
						row[i] = null;
					}
				}
			}
			collector.add(row);
		}
	}

	/**
	 * Calls sink for each row of the FROM clause; with CONNECT BY in the order of the hierarchy:
	 * each row of START WITH (every row without it), then depth first the rows whose key equals
	 * the PRIOR value of their parent. A loop fails unless NOCYCLE is given, which skips it.
	 */
	private static void scanRows(final InnerStatement run, RowSink sink) throws SQLException {
		if (run.connectBy == null) {
			scan(run, run.joinTree, sink);
			return;
		}
		final int flag = run.settings.sqlType;
		final String charset = run.settings.databaseName;
		final boolean priorLeft = Boolean.TRUE.equals(run.connectBy[2]);
		final ObjectList nodes = new ObjectList();
		final ObjectList roots = new ObjectList();
		scan(run, run.joinTree, () -> {
			evaluateSubqueries(run, true);
			Object left = ExpressionUtil.resolve(run.connectBy[3], flag, charset);
			Object right = ExpressionUtil.resolve(run.connectBy[4], flag, charset);
			// {rows, the value children look for (PRIOR), the value a row is found by}
			Object[] node = { run.currentRows.clone(), priorLeft ? left : right, priorLeft ? right : left };
			nodes.add((Object) node);
			if (run.connectBy[0] == null || ExpressionUtil.resolveBoolean(run.connectBy[0], flag, charset)) {
				roots.add((Object) node);
			}
		});
		ObjectList path = new ObjectList();
		for (int i = 0; i < roots.size(); i++) {
			visit(run, (Object[]) roots.get(i), nodes, path, sink);
		}
	}

	private static void visit(InnerStatement run, Object[] node, ObjectList nodes, ObjectList path, RowSink sink)
			throws SQLException {
		setRows(run, (Object[][]) node[0]);
		sink.row();
		path.add((Object) node);
		for (int i = 0; i < nodes.size(); i++) {
			Object[] child = (Object[]) nodes.get(i);
			if (node[1] == null || child[2] == null
					|| compareKeys(node[1], child[2], run.settings.sqlType, run.settings.databaseName) != 0) {
				continue;
			}
			if (path.indexOf(child) >= 0) {
				if (Boolean.TRUE.equals(run.connectBy[1])) {
					continue;
				}
				throw SQLState.SQLException("CONNECT BY loops in the rows of the query; NOCYCLE skips the loop.",
						SQLState.C_Invalid_Parameter_Value);
			}
			visit(run, child, nodes, path, sink);
		}
		path.removeAt(path.size() - 1);
	}

	/** WHERE on the rows the tables stand on, after the subqueries that read them ran. */
	private static boolean passes(InnerStatement run) throws SQLException {
		checkTimeout(run.task);
		evaluateSubqueries(run, true);
		return joins(run, run.postFilter);
	}

	private static void setRows(InnerStatement run, Object[][] rows) throws SQLException {
		for (int t = 0; t < rows.length; t++) {
			setRow(run, t, rows[t]);
		}
		evaluateSubqueries(run, true);
	}

	private static void setRow(InnerStatement run, int table, Object[] row) {
		run.currentRows[table] = row;
		run.accessors[table].setRow(0, row);
	}

	/**
	 * Reads the rows of the tables of a query in memory, once: each table from its cursor (up to
	 * its row cap), each derived table from its query; the cursors are closed then.
	 */
	private static void loadTables(InnerStatement run, RowSource[] cursors) throws SQLException {
		if (run.tableRows != null) {
			return;
		}
		int flag = run.settings.sqlType;
		String charset = run.settings.databaseName;
		int count = run.accessors.length;
		ObjectList[] tableRows = new ObjectList[count];
		for (int t = 0; t < count; t++) {
			int readLimit = run.fromClause.tables[t].readLimit;
			if (run.derived[t] != null) {
				InnerStatement sub = run.derived[t];
				if (readLimit >= 0 && sub.fromClause.tables != null) {
					applyRowLimit(sub.selectClause, sub.fromClause.tables, 0, readLimit);
				}
				tableRows[t] = rowsOf(sub, run.task);
				continue;
			}
			RowSource cursor = cursors[t];
			FieldDescriptor[] columns = run.tableColumns[t];
			int width = 0;
			for (int c = 0; c < columns.length; c++) {
				width = Math.max(width, columns[c].getOrdinal() + 1);
			}
			tableRows[t] = new ObjectList();
			cursor.beforeFirst();
			while (cursor.moveBy(1) && (readLimit < 0 || cursor.getRowNumber() <= readLimit)) {
				checkTimeout(run.task);
				Object[] row = new Object[width];
				for (int c = 0; c < columns.length; c++) {
					row[columns[c].getOrdinal()] = ExpressionUtil.resolve(cursor.getColumn(c), flag, charset);
				}
				tableRows[t].add((Object) row);
			}
			cursors[t] = null;
			release(cursor, run.settings.delayedCloseMillis);
		}
		run.tableRows = tableRows;
	}

	/**
	 * Runs the subqueries of a query (those reading its current rows when correlated is true, the
	 * others when false) and hands their first-column values to their operands.
	 */
	private static void evaluateSubqueries(InnerStatement run, boolean correlated) throws SQLException {
		for (int i = 0; run.subqueries != null && i < run.subqueries.length; i++) {
			InnerStatement sub = run.subqueries[i];
			if (sub == null || sub.correlated != correlated) {
				continue;
			}
			ObjectList rows = rowsOf(sub, run.task);
			Object[] first = new Object[rows.size()];
			for (int r = 0; r < first.length; r++) {
				first[r] = ((Object[]) rows.get(r))[0];
			}
			run.select.modifiers[i].setValues(first);
		}
	}

	/**
	 * Calls sink for each combination of rows of a join tree that passes its join conditions; an
	 * outer join stands its inner side on the null row where no row matches.
	 */
	private static void scan(final InnerStatement run, Object tree, final RowSink sink) throws SQLException {
		if (tree == null) {
			sink.row();
			return;
		}
		if (tree instanceof Integer) {
			int t = ((Integer) tree).intValue();
			ObjectList rows = run.tableRows[t];
			for (int i = 0; i < rows.size(); i++) {
				setRow(run, t, (Object[]) rows.get(i));
				sink.row();
			}
			return;
		}
		final JoinedTable join = (JoinedTable) tree;
		switch (join.joinType) {
		case Lexer.JOIN_LEFT:
			scanOuter(run, join.left, join.right, join.condition, sink, null);
			break;
		case Lexer.JOIN_RIGHT:
			scanOuter(run, join.right, join.left, join.condition, sink, null);
			break;
		case Lexer.JOIN_FULL:
			final HashSet matched = new HashSet();
			final int[] right = leavesOf(join.right);
			final int[] left = leavesOf(join.left);
			scanOuter(run, join.left, join.right, join.condition, sink, matched);
			scan(run, join.right, () -> {
				if (!matched.contains(rowsKey(run, right))) {
					for (int t = 0; t < left.length; t++) {
						setRow(run, left[t], null);
					}
					sink.row();
				}
			});
			break;
		default:
			scan(run, join.left, () -> scan(run, join.right, () -> {
				if (joins(run, join.condition)) {
					sink.row();
				}
			}));
			break;
		}
	}

	/** The outer side's rows each with the matching rows of the inner side, or with its null row. */
	private static void scanOuter(final InnerStatement run, Object outer, final Object inner, final Object condition,
			final RowSink sink, final HashSet matched) throws SQLException {
		final int[] innerTables = leavesOf(inner);
		scan(run, outer, () -> {
			final boolean[] found = new boolean[1];
			scan(run, inner, () -> {
				if (joins(run, condition)) {
					found[0] = true;
					if (matched != null) {
						matched.add(rowsKey(run, innerTables));
					}
					sink.row();
				}
			});
			if (!found[0]) {
				for (int t = 0; t < innerTables.length; t++) {
					setRow(run, innerTables[t], null);
				}
				sink.row();
			}
		});
	}

	/** The rows some tables stand on, compared by identity. */
	private static java.util.List rowsKey(InnerStatement run, int[] tables) {
		Object[] rows = new Object[tables.length];
		for (int t = 0; t < tables.length; t++) {
			rows[t] = run.currentRows[tables[t]];
		}
		return Arrays.asList(rows);
	}

	/** A condition: an expression, all of several (Object[], as the equalities of USING) or none. */
	private static boolean joins(InnerStatement run, Object condition) throws SQLException {
		int flag = run.settings.sqlType;
		String charset = run.settings.databaseName;
		if (condition instanceof Object[]) {
			Object[] tests = (Object[]) condition;
			for (int i = 0; i < tests.length; i++) {
				if (tests[i] != null && !ExpressionUtil.resolveBoolean(tests[i], flag, charset)) {
					return false;
				}
			}
			return true;
		}
		return condition == null || ExpressionUtil.resolveBoolean(condition, flag, charset);
	}

	/**
	 * The values of the select list for the current row, and after them the key of the row of a
	 * single table (as a FlaggedBytes), which an updatable result changes the row by. A subquery
	 * standing for one value gives its only row.
	 */
	private static Object[] buildRow(Object[] values, RowSource[] cursors, int flag, String charset)
			throws SQLException {
		Object[] row = new Object[values.length + (cursors.length == 1 ? 1 : 0)];
		ExpressionUtil.resolveInto(values, row, flag, charset);
		for (int i = 0; i < values.length; i++) {
			row[i] = scalar(values[i], row[i]);
		}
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
		final Object[] values;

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
				Object[] values = constantValues.clone();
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
			Object[] where = bindTarget(update.node.valueInfo, cursor, table, parameters, update.statementSource.connection);
			ObjectList assignments = update.node.typeInfo;
			int[] columns = new int[assignments.size()];
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				Object[] assignment = (Object[]) assignments.get(i);
				columns[i] = targetColumn(cursor, table, (String) assignment[0]).getOrdinal();
				values[i] = assignment[1];
			}
			values = bindTarget(values, cursor, table, parameters, update.statementSource.connection);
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
			Object[] where = bindTarget(delete.node.range, cursor, table, parameters, delete.statementSource.connection);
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

	/**
	 * SELECT ... INTO a table: makes the table with the columns of the result and copies the rows of
	 * the result into it; the result is left after its last row.
	 */
	private static void selectInto(Column table, AbstractResultSet result, StatementSource source, TimeoutTask task)
			throws SQLException {
		com.valsalia.sql.common.ColumnInfo[] infos = result.getColumnInfos();
		ObjectList fields = new ObjectList(infos.length);
		int[] columns = new int[infos.length];
		for (int i = 0; i < columns.length; i++) {
			fields.add(new ColumnDescriptor(infos[i]));
			columns[i] = i;
		}
		source.connection.commit();
		source.connection.defineTable(false, table, fields, ConstraintDefinition.buildConstraints(fields, null));
		RowSource cursor = openTarget(source, table);
		try {
			Object[] values = new Object[columns.length];
			while (result.next()) {
				for (int i = 0; i < values.length; i++) {
					values[i] = result.getObject(i + 1);
				}
				insertRow(cursor, columns, values, null, task);
			}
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
			final ObjectList parameters, final AbstractConnection connection) throws SQLException {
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

			Object named(String name) throws SQLException {
				return valueOf(connection, name);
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
			int[] columns = ((int[]) request).clone();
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
		AbstractConnection connection = handle.connection;
		connection.commit();
		if (command.keyValue == null) {
			return connection.defineTable(command.forUpdate != null, command.tableInfo, command.columnNames,
					ConstraintDefinition.buildConstraints(command.columnNames, command.columnTypes));
		}
		if (!(command.keyValue instanceof SelectNode) || command.columnNames != null) {
			throw notYet("CREATE TABLE with columns and a query, or from a parameter");
		}
		// CREATE TABLE t AS SELECT ...: the columns of the query's result, then its rows
		String select = command.sql.substring(command.sql.toUpperCase().indexOf("SELECT",
				command.sql.toUpperCase().indexOf(command.tableInfo.getName().toUpperCase())));
		java.sql.PreparedStatement query = connection.prepareStatement(select);
		try {
			java.sql.ResultSetMetaData meta = query.getMetaData();
			ObjectList fields = new ObjectList(meta.getColumnCount());
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				int type = meta.getColumnType(i);
				int size = meta.getColumnDisplaySize(i);
				ColumnDescriptor field = new ColumnDescriptor(type == java.sql.Types.VARCHAR && size > 255
						? java.sql.Types.LONGVARCHAR : type, type == java.sql.Types.DECIMAL || type == java.sql.Types.NUMERIC
						? meta.getPrecision(i) : size, meta.getScale(i), null);
				field.setName(meta.getColumnLabel(i));
				fields.add(field);
			}
			if (connection.defineTable(command.forUpdate != null, command.tableInfo, fields, null) == 0) {
				return 0;
			}
		}
		finally {
			query.close();
		}
		java.sql.Statement insert = connection.createStatement();
		try {
			return insert.executeUpdate("INSERT INTO " + command.tableInfo.getName() + " " + select);
		}
		finally {
			insert.close();
		}
	}

	/** Checks the query of CREATE VIEW and stores the view through the connection; returns 1. */
	static int createView(JoinNode view, SqlHandle handle, ResultStatement statement, CacheSettings settings)
			throws SQLException {
		// the query must compile: its tables and columns exist
		release(ViewFactory.open(handle.connection, view.viewName, view.sql), -1);
		// the view file is read back as one script, so each statement there ends with ';'
		if (!view.sql.trim().endsWith(";")) {
			view.sql += ";";
		}
		return handle.connection.createView(view);
	}

	/** SET name = value, ... (node 88): sets variables of the connection; returns 0. */
	static int assignKeys(DropNode node, SqlHandle handle, int valueFlag, String encoding)
			throws SQLException {
		for (int i = 0; i < node.assignments.size(); i++) {
			Object[] assignment = (Object[]) node.assignments.get(i);
			setVariable(handle.connection, (String) assignment[0],
					variableValue(handle.connection, assignment[1], valueFlag, encoding));
		}
		return 0;
	}

	/** DECLARE names type [DEFAULT value] (node 193): variables of the connection; returns 0. */
	static int loadData(ResultSetHolder node, SqlHandle handle, int valueFlag, String encoding)
			throws SQLException {
		Object value = variableValue(handle.connection, node.lockKey, valueFlag, encoding);
		for (int i = 0; i < node.rows.size(); i++) {
			setVariable(handle.connection, String.valueOf(node.rows.get(i)), value);
		}
		return 0;
	}

	private static void setVariable(AbstractConnection connection, String name, Object value) {
		ColumnRef variable = new ColumnRef(name);
		variable.setFixedResult(value);
		connection.variables.put(name.toUpperCase(), variable);
	}

	/** @return the value of an expression over variables and sequences, which reads no table */
	private static Object variableValue(final AbstractConnection connection, Object expression, int valueFlag,
			String encoding) throws SQLException {
		return ExpressionUtil.resolve(bind(ExpressionUtil.cloneValue(expression), new Names() {
			FieldDescriptor column(String name) throws SQLException {
				throw SQLState.SQLException("Column not found: " + name + " (the value reads no table).",
						SQLState.C_Invalid_Column_Name);
			}

			Object named(String name) throws SQLException {
				return valueOf(connection, name);
			}
		}), valueFlag, encoding);
	}

	/** @return the variable or the NEXTVAL or CURRVAL that a name stands for, or null */
	private static Object valueOf(AbstractConnection connection, String name) throws SQLException {
		Object variable = connection.variables.get(name.toUpperCase());
		return variable != null ? variable : SequenceFunction.forName(connection, name);
	}

	/**
	 * EXPORT (export true, node 186) writes every row of the table to the CSV file named after the
	 * table in the database folder; IMPORT (node 187) adds the rows of that file to the table as
	 * INSERT statements do.
	 *
	 * @param target the table (a common.Column)
	 * @return the rows written or added
	 */
	static int transferData(Object target, boolean export, AbstractConnection connection) throws SQLException {
		CacheSettings settings = connection.getConnectionInfo();
		String table = ((Column) target).getName();
		BlockLock folder = settings.rootFile.isFile() ? settings.rootFile.getParent() : settings.rootFile;
		String extension = connection.getPropertyMap().getProperty("csvfileExtension");
		BlockLock file = folder.resolve(table, extension == null || extension.equals(".") ? "csv" : extension);
		if (!AbstractConnection.contains(folder, file)) {
			throw SQLState.SQLException("Can't transfer the data of " + table + " since it is an invalid file name.",
					245760);
		}
		String quoted = "[" + table + "]";
		if (export) {
			java.sql.Statement statement = connection.createStatement();
			try {
				return writeCsv(statement.executeQuery("SELECT * FROM " + quoted), file, connection.getPropertyMap(),
						settings);
			}
			finally {
				statement.close();
			}
		}
		return importCsv(file, quoted, connection, settings);
	}

	/** Writes a result to a CSV file (SELECT ... INTO OUTFILE). */
	static void exportCsv(AbstractResultSet result, BlockLock file, PropertyMap options, CacheSettings settings)
			throws SQLException {
		writeCsv(result, file, options, settings);
	}

	/**
	 * Writes the rows of a result from where it stands as CSV text: the options _CSV_Separator
	 * (default ","), _CSV_Quoter (default a double quote), _CSV_EOL (default CR LF) and _CSV_Header
	 * ("false" leaves out the line of column names); the text is encoded in the connection's
	 * charSet (default UTF-8). A NULL is an empty field, an empty string a quoted empty field.
	 *
	 * @return the rows written
	 */
	private static int writeCsv(java.sql.ResultSet result, BlockLock file, PropertyMap options, CacheSettings settings)
			throws SQLException {
		String separator = options.getProperty("_CSV_Separator", ",");
		String quoter = options.getProperty("_CSV_Quoter", "\"");
		String eol = options.getProperty("_CSV_EOL", "\r\n");
		java.sql.ResultSetMetaData meta = result.getMetaData();
		int count = meta.getColumnCount();
		StringBuilder text = new StringBuilder();
		if (!"false".equalsIgnoreCase(options.getProperty("_CSV_Header"))) {
			for (int i = 1; i <= count; i++) {
				appendCsvField(text.append(i > 1 ? separator : ""), meta.getColumnLabel(i), separator, quoter);
			}
			text.append(eol);
		}
		int rows = 0;
		for (; result.next(); rows++) {
			for (int i = 1; i <= count; i++) {
				String value = result.getString(i);
				text.append(i > 1 ? separator : "");
				if (value != null) {
					appendCsvField(text, value, separator, quoter);
				}
			}
			text.append(eol);
		}
		SourceFactory.create(file, StringCodec.encode(text.toString(), encodingOf(settings)), settings.lockTimeout,
				settings);
		return rows;
	}

	/** Appends a field, quoted when it is empty or holds the separator, the quoter or a line end. */
	private static void appendCsvField(StringBuilder text, String value, String separator, String quoter) {
		boolean plain = value.length() > 0 && (separator.length() == 0 || value.indexOf(separator) < 0)
				&& value.indexOf(quoter) < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0;
		if (plain || quoter.length() == 0) {
			text.append(value);
			return;
		}
		text.append(quoter);
		for (int start = 0, end; start <= value.length(); start = end + quoter.length()) {
			end = value.indexOf(quoter, start);
			if (end < 0) {
				text.append(value, start, value.length());
				break;
			}
			text.append(value, start, end).append(quoter).append(quoter);
		}
		text.append(quoter);
	}

	/**
	 * Adds the rows of a CSV file written as writeCsv writes it to a table with one INSERT
	 * statement run for each row; with a header line its names are the target columns.
	 *
	 * @return the rows added
	 */
	private static int importCsv(BlockLock file, String table, AbstractConnection connection, CacheSettings settings)
			throws SQLException {
		if (!file.exists()) {
			throw SQLState.SQLException("Can't import " + table + ": " + file + " doesn't exist.", 245760);
		}
		PropertyMap options = connection.getPropertyMap();
		EntryReader storage = SourceFactory.open(file, 6, settings.lockTimeout, settings);
		byte[] bytes;
		try {
			bytes = new byte[(int) storage.length()];
			storage.readFullyAt(0, bytes, 0, bytes.length);
		}
		finally {
			storage.close();
		}
		java.util.List records = readCsv(StringCodec.decode(bytes, encodingOf(settings)),
				options.getProperty("_CSV_Separator", ","), options.getProperty("_CSV_Quoter", "\""));
		boolean header = !"false".equalsIgnoreCase(options.getProperty("_CSV_Header"));
		if (records.isEmpty()) {
			return 0;
		}
		String[] first = (String[]) records.get(0);
		for (int r = 1; r < records.size(); r++) {
			if (((String[]) records.get(r)).length > first.length) {
				throw SQLState.SQLException("Can't import " + table + ": record " + (r + 1) + " of " + file + " has "
						+ ((String[]) records.get(r)).length + " fields, more than the " + first.length + " of the first.",
						245760);
			}
		}
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table);
		for (int i = 0; header && i < first.length; i++) {
			sql.append(i == 0 ? " ([" : ", [").append(first[i]).append(i == first.length - 1 ? "])" : "]");
		}
		sql.append(" VALUES (");
		for (int i = 0; i < first.length; i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		java.sql.PreparedStatement insert = connection.prepareStatement(sql.append(')').toString());
		try {
			int rows = 0;
			for (int r = header ? 1 : 0; r < records.size(); r++) {
				String[] fields = (String[]) records.get(r);
				for (int i = 0; i < first.length; i++) {
					insert.setString(i + 1, i < fields.length ? fields[i] : null);
				}
				rows += insert.executeUpdate();
			}
			return rows;
		}
		finally {
			insert.close();
		}
	}

	/**
	 * Splits CSV text into its records, each a String[] of its fields; an unquoted empty field is
	 * null. A line end inside quotes belongs to the field; empty lines are skipped.
	 */
	private static java.util.List readCsv(String text, String separator, String quoter) {
		java.util.List records = new java.util.ArrayList();
		java.util.List fields = new java.util.ArrayList();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		int i = 0;
		int n = text.length();
		while (i <= n) {
			if (quoter.length() > 0 && text.startsWith(quoter, i) && field.length() == 0 && !quoted) {
				// a quoted field: up to the lone quoter, a doubled quoter standing for one
				quoted = true;
				for (i += quoter.length(); i < n; i++) {
					if (text.startsWith(quoter, i)) {
						i += quoter.length();
						if (!text.startsWith(quoter, i)) {
							break;
						}
					}
					field.append(text.charAt(i));
				}
				if (i >= n) {
					i = n;
				}
				continue;
			}
			boolean endOfLine = i == n || text.charAt(i) == '\n' || text.charAt(i) == '\r';
			if (endOfLine || separator.length() > 0 && text.startsWith(separator, i)) {
				fields.add(quoted || field.length() > 0 ? field.toString() : null);
				field.setLength(0);
				quoted = false;
				i += endOfLine ? 1 : separator.length();
				if (endOfLine) {
					if (fields.size() > 1 || fields.get(0) != null) {
						records.add(fields.toArray(new String[fields.size()]));
					}
					fields.clear();
				}
				continue;
			}
			field.append(text.charAt(i++));
		}
		return records;
	}

	/** Writes a result to an XML file (SELECT ... INTO OUTFILE 'x.xml'). */
	static void exportXml(AbstractResultSet result, BlockLock file, PropertyMap options, CacheSettings settings)
			throws SQLException {
		java.sql.ResultSetMetaData meta = result.getMetaData();
		String[] names = new String[meta.getColumnCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = meta.getColumnLabel(i + 1).replaceAll("[^\\w.-]", "_");
		}
		XmlElement table = new XmlElement("table");
		while (result.next()) {
			XmlElement row = new XmlElement("row");
			for (int i = 0; i < names.length; i++) {
				String value = result.getString(i + 1);
				if (value != null) {
					row.appendChild(new XmlElement(names[i], value));
				}
			}
			table.appendChild(row);
		}
		String encoding = encodingOf(settings);
		CharArrayBuffer text = new CharArrayBuffer();
		text.append("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
		EntryReader storage = SourceFactory.open(file, 1, settings.lockTimeout, settings);
		try {
			storage.truncate(0);
			table.writeTo(storage, text, encoding);
		}
		finally {
			storage.close();
		}
	}

	/** The encoding of export and import files: the connection's charSet, else UTF-8. */
	private static String encodingOf(CacheSettings settings) {
		return settings.charset != null ? settings.charset : "UTF-8";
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
