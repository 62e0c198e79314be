package com.valsalia.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.expr.AggregateFunction;
import com.valsalia.expr.BinaryOperation;
import com.valsalia.expr.ColumnRef;
import com.valsalia.expr.ColumnRef2;
import com.valsalia.expr.FunctionCall;
import com.valsalia.global.ObjectList;
import com.valsalia.sql.common.Column;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

/**
 * Parsing whole statements: one test per statement family, checking the node type and the fields
 * the connection and the executor read.
 */
public class ParserTest {

	private static ParseResult parse(String sql) throws Exception {
		SqlParser parser = new SqlParser((CacheSettings) null);
		parser.parse(sql);
		return (ParseResult) parser.getResult().value;
	}

	/** The only statement of sql, which must be of the given class and node type. */
	@SuppressWarnings("unchecked")
	private static <T extends ParseNode> T one(String sql, Class<T> type, int nodeType) throws Exception {
		ParseResult result = parse(sql);
		assertEquals(sql, 1, result.nodes.elements());
		ParseNode node = (ParseNode) result.nodes.get2(0);
		assertSame(sql, type, node.getClass());
		assertEquals(sql, nodeType, node.nodeType);
		return (T) node;
	}

	private static void assertTable(String name, Object table) {
		assertTrue(String.valueOf(table), table instanceof Column);
		assertEquals(name, ((Column) table).getName());
	}

	private static SQLException syntaxError(String sql) throws Exception {
		try {
			parse(sql);
		} catch (SQLException e) {
			assertEquals(sql, 270336, e.getErrorCode());
			return e;
		}
		fail("no syntax error in " + sql);
		return null;
	}

	@Test
	public void selectWithEveryClause() throws Exception {
		String sql = "SELECT DISTINCT TOP 5 a AS x, b y, t.*, * INTO target FROM t1 t, t2 "
				+ "WHERE a > 1 GROUP BY a, b HAVING COUNT(*) > 1 ORDER BY a DESC, 2 LIMIT 10, 20";
		SelectNode s = one(sql, SelectNode.class, 74);
		assertEquals(sql, s.sql);
		assertEquals(Boolean.TRUE, s.quantifier);
		assertEquals(5, ((Number) s.top).intValue());
		assertEquals(4, s.columns.elements());
		ColumnRef x = (ColumnRef) s.columns.get2(0);
		assertEquals("a", x.getName());
		assertEquals("x", x.getAlias());
		assertEquals("y", ((ColumnRef) s.columns.get2(1)).getAlias());
		assertArrayEquals(new String[] { "t" }, (String[]) s.columns.get2(2));
		assertEquals(0, ((String[]) s.columns.get2(3)).length);
		assertEquals("target", ((ObjectList) s.into).get2(0));
		assertEquals(2, s.fromTables.elements());
		assertTable("t1", s.fromTables.get2(0));
		assertEquals("t", ((Column) s.fromTables.get2(0)).getAlias());
		assertTable("t2", s.fromTables.get2(1));
		assertEquals(32, ((BinaryOperation) s.where).operator);
		assertEquals(2, s.groupBy.elements());
		assertTrue(((BinaryOperation) s.having).left instanceof AggregateFunction);
		assertEquals(2, s.orderBy.elements());
		assertTrue("DESC wraps the item", s.orderBy.get2(0) instanceof Object[]);
		assertEquals(2, ((Number) s.orderBy.get2(1)).intValue());
		assertEquals(10, ((Number) s.limit[0]).intValue());
		assertEquals(20, ((Number) s.limit[1]).intValue());
		assertNull(s.operands);

		SelectNode plain = one("select 1", SelectNode.class, 74);
		assertEquals(Boolean.FALSE, plain.quantifier);
		assertNull(plain.fromTables);
		assertEquals(1, ((Number) plain.columns.get2(0)).intValue());
		assertArrayEquals(new Object[] { 50 }, (Object[]) one("SELECT TOP 50 PERCENT a FROM t", SelectNode.class, 74).top);
		assertEquals("x.csv", one("SELECT * INTO OUTFILE 'x.csv' FROM t", SelectNode.class, 74).into);
		assertEquals(75, one("SELECT a FROM t FOR UPDATE", SelectNode.class, 75).nodeType);
		syntaxError("SELECT a FROM t, u FOR UPDATE");
		SelectNode tree = one("SELECT id FROM t START WITH id = 1 CONNECT BY PRIOR id = parent", SelectNode.class, 74);
		assertEquals(5, tree.connectBy.length);
		assertNotNull(tree.connectBy[0]);
	}

	@Test
	public void joinsUnionsAndDerivedTables() throws Exception {
		SelectNode s = one("SELECT a FROM t1 INNER JOIN t2 ON t1.a = t2.b LEFT OUTER JOIN t3 USING (c)", SelectNode.class, 74);
		assertEquals(1, s.fromTables.elements());
		JoinedTable outer = (JoinedTable) s.fromTables.get2(0);
		assertEquals(Lexer.JOIN_LEFT, outer.joinType);
		assertTable("t3", outer.right);
		assertEquals("c", ((ObjectList) outer.condition).get2(0));
		JoinedTable inner = (JoinedTable) outer.left;
		assertEquals(Lexer.JOIN_INNER, inner.joinType);
		assertTable("t1", inner.left);
		assertTrue(inner.condition instanceof BinaryOperation);
		assertTrue(((JoinedTable) one("SELECT a FROM (t1 JOIN t2 ON t1.a = t2.a)", SelectNode.class, 74).fromTables.get2(0)).pk);

		SelectNode u = one("SELECT a FROM t1 UNION ALL SELECT b FROM t2 UNION SELECT c FROM t3 ORDER BY 1", SelectNode.class, 74);
		assertNotNull(u.unionChain);
		assertEquals(3, u.unionChain.parts.elements());
		assertEquals(2, u.unionChain.operators.size());
		assertEquals(Lexer.SET_UNION_ALL, u.unionChain.operators.get(0));
		assertEquals(Lexer.SET_UNION, u.unionChain.operators.get(1));
		assertEquals(1, u.orderBy.elements());

		// A subquery in FROM is a table of the query engine, built when that engine is present.
		boolean engine;
		try {
			Class.forName("com.valsalia.sql.DerivedTable");
			engine = true;
		} catch (ClassNotFoundException e) {
			engine = false;
		}
		String derived = "SELECT d.a FROM (SELECT a FROM t) d";
		if (engine) {
			SelectNode d = one(derived, SelectNode.class, 74);
			assertEquals(1, d.operands.length);
			assertEquals("d", ((Column) d.fromTables.get2(0)).getAlias());
		} else {
			assertTrue(syntaxError(derived).getMessage().contains("DerivedTable"));
		}
	}

	@Test
	public void subqueriesAreListedPerStatementAndLevel() throws Exception {
		SelectNode s = one("SELECT a FROM t WHERE a IN (SELECT b FROM u WHERE b IN (SELECT c FROM v)) "
				+ "AND EXISTS (SELECT 1 FROM w) AND a > ALL (SELECT d FROM x)", SelectNode.class, 74);
		assertEquals(3, s.operands.length);
		assertEquals(3, s.modifiers.length);
		assertEquals(40, s.modifiers[0].getKind());
		assertEquals(43, s.modifiers[1].getKind());
		assertEquals(139, s.modifiers[2].getKind());
		assertEquals("(SELECT b FROM u WHERE b IN (SELECT c FROM v))", s.modifiers[0].text);
		// The nested subquery belongs to the first one's level, not to the statement.
		assertEquals(1, s.operands[0].projections.length);
		assertEquals(1, s.modifiers[0].aliases.length);
		assertEquals("u", ((Column) s.operands[0].select.fromTables.get2(0)).getName());
		assertNull(s.operands[1].projections);

		// The executor hands the subquery's first column to the operand.
		AliasList in = s.modifiers[0];
		assertSame(in, in.evaluate(0, null));
		in.setValues(new Object[] { 1, 2 });
		assertArrayEquals(new Object[] { 1, 2 }, (Object[]) in.evaluate(0, null));
		BinaryOperation test = BinaryOperation.createIn(2, null, in);
		assertEquals(Boolean.TRUE, test.evaluate(0, null));

		// Later statements of the same text do not inherit the subqueries of earlier ones.
		ParseResult two = parse("SELECT a FROM t WHERE a IN (SELECT b FROM u); SELECT c FROM v");
		assertEquals(1, ((ParseNode) two.nodes.get2(0)).operands.length);
		assertNull(((ParseNode) two.nodes.get2(1)).operands);
		assertNull(((ParseNode) two.nodes.get2(1)).modifiers);
	}

	@Test
	public void insertUpdateDelete() throws Exception {
		ExpressionRef values = one("INSERT INTO t (a, b) VALUES (1, 'x'), (2, NULL)", ExpressionRef.class, 73);
		assertTable("t", values.target);
		assertEquals(2, values.table.elements());
		assertEquals("b", values.table.get2(1));
		ObjectList rows = (ObjectList) values.argument;
		assertEquals(2, rows.elements());
		assertArrayEquals(new Object[] { 1, "x" }, (Object[]) rows.get2(0));
		assertArrayEquals(new Object[] { 2, null }, (Object[]) rows.get2(1));

		ParseResult params = parse("INSERT INTO t VALUES (?, ?, 3)");
		assertEquals(2, params.parameterCount);
		ExpressionRef p = (ExpressionRef) params.nodes.get2(0);
		assertNull(p.table);
		assertEquals(1, ((ColumnRef2) ((Object[]) ((ObjectList) p.argument).get2(0))[1]).getColumnIndex());
		assertTrue(one("INSERT INTO t SELECT * FROM u", ExpressionRef.class, 73).argument instanceof SelectNode);
		assertTrue(one("INSERT INTO t ?", ExpressionRef.class, 73).argument instanceof ColumnRef2);

		ParameterBinding update = one("UPDATE t SET a = 1, b = b + 1 WHERE c = 'x' AND d > 2", ParameterBinding.class, 76);
		assertTable("t", update.owner);
		assertEquals(2, update.typeInfo.elements());
		Object[] set = (Object[]) update.typeInfo.get2(0);
		assertEquals("a", set[0]);
		assertEquals(1, ((Number) set[1]).intValue());
		assertEquals("the WHERE condition split at AND", 2, update.valueInfo.elements());

		IndexedRangeRef delete = one("DELETE FROM t x WHERE a IS NULL", IndexedRangeRef.class, 77);
		assertTable("t", delete.column);
		assertEquals("x", delete.column.getAlias());
		assertEquals(1, delete.range.elements());
		assertNull(one("DELETE FROM t", IndexedRangeRef.class, 77).range);
		syntaxError("DELETE t WHERE");
	}

	@Test
	public void tableAndIndexDefinitions() throws Exception {
		CachedTableData create = one("CREATE TABLE t (id INTEGER PRIMARY KEY, name VARCHAR(20) NOT NULL DEFAULT 'x', "
				+ "price DECIMAL(10,2), d DATE, CONSTRAINT u1 UNIQUE (name))", CachedTableData.class, 79);
		assertTable("t", create.tableInfo);
		assertNull(create.forUpdate);
		assertEquals(4, create.columnNames.elements());
		ColumnDescriptor id = (ColumnDescriptor) create.columnNames.get2(0);
		assertEquals("id", id.getName());
		assertEquals(Types.INTEGER, id.getType());
		assertTrue(id.isPrimaryKey());
		ColumnDescriptor name = (ColumnDescriptor) create.columnNames.get2(1);
		assertEquals(Types.VARCHAR, name.getType());
		assertEquals(20, name.getSize());
		assertFalse(name.isNullable());
		assertEquals("x", name.getDefaultValue());
		ColumnDescriptor price = (ColumnDescriptor) create.columnNames.get2(2);
		assertEquals(10, price.getSize());
		assertEquals(2, price.getScale());
		assertEquals(1, create.columnTypes.elements());
		ConstraintDefinition unique = (ConstraintDefinition) create.columnTypes.get2(0);
		assertEquals(116, unique.constraintType);
		assertEquals("u1", unique.constraintName);
		ObjectList[] groups = ConstraintDefinition.buildConstraints(create.columnNames, create.columnTypes);
		assertEquals("id", ((ConstraintDefinition) groups[0].get2(0)).columnList.get2(0));
		assertEquals(1, groups[1].elements());

		CachedTableData copy = one("CREATE TABLE IF NOT EXISTS t2 AS SELECT * FROM t", CachedTableData.class, 79);
		assertEquals(Boolean.TRUE, copy.forUpdate);
		assertTrue(copy.keyValue instanceof SelectNode);

		DescribeNode drop = one("DROP TABLE IF EXISTS s.t", DescribeNode.class, 78);
		assertEquals(Boolean.TRUE, drop.ifExists);
		assertEquals("t", drop.table.getName());
		assertEquals("s", drop.table.getSchema());

		HandleBinding alter = one("ALTER TABLE t ADD c INTEGER, DROP d", HandleBinding.class, 121);
		assertTable("t", alter.owner);
		assertNotNull(alter.descriptor);
		assertNotNull(one("RENAME TABLE t TO u", HandleBinding.class, 121).descriptor);

		CreateIndexNode index = one("CREATE UNIQUE INDEX ix ON t (a, b DESC)", CreateIndexNode.class, 146);
		assertTable("t", index.table);
		assertEquals(1, index.indexes.length);
		// What the connection's index statement (type 146) hands to createIndexes.
		assertSame(index.table, index.columnDefs);
		assertSame(index.indexes[0], index.values.get2(0));
		FieldDefinition ix = index.indexes[0];
		assertEquals("a+b", ix.expression);
		assertArrayEquals(new boolean[] { false, true }, ix.flags);
		BaseTableInfo dropIndex = one("DROP INDEX IF EXISTS ix ON t", BaseTableInfo.class, 4);
		assertTable("t", dropIndex.connection);
		assertEquals("ix", dropIndex.columns.get2(0));
		ValuesClause reindex = one("REINDEX ix, iy ON t", ValuesClause.class, 146);
		assertEquals(2, reindex.values.elements());

		JoinNode view = one("CREATE VIEW v (x) AS SELECT a FROM t", JoinNode.class, 12);
		assertEquals("v", view.viewName.getName());
		assertEquals("x", view.columns.get2(0));
		assertEquals("a", ((ColumnRef) view.query.columns.get2(0)).getName());
		assertFalse(view.replace);
		assertTrue(one("CREATE OR REPLACE VIEW v AS SELECT 1", JoinNode.class, 12).replace);
		assertEquals(Boolean.TRUE, one("DROP VIEW IF EXISTS v", CheckNode.class, 13).ifExists);
	}

	@Test
	public void sequencesAndDatabases() throws Exception {
		SequenceDefinition seq = one("CREATE SEQUENCE IF NOT EXISTS s START WITH 5 INCREMENT BY 2 NO MAXVALUE CYCLE",
				SequenceDefinition.class, 10);
		assertEquals("s", seq.sequenceName.getName());
		assertEquals(Boolean.TRUE, seq.cycleFlag);
		assertEquals(5, ((Number) seq.attributes.get(SqlTokens.START)).intValue());
		assertEquals(2, ((Number) seq.attributes.get(SqlTokens.INCREMENT)).intValue());
		ExpressionNode alter = one("ALTER SEQUENCE s RESTART WITH 7", ExpressionNode.class, 9);
		assertEquals(7, ((Number) alter.bindings.get(SqlTokens.RESTART)).intValue());
		assertEquals(Boolean.TRUE, one("DROP SEQUENCE IF EXISTS s", BooleanTest.class, 11).ifExists);

		assertEquals("db", one("CREATE DATABASE db", LiteralValue2.class, 5).keyName);
		assertNotNull(one("CREATE DATABASE IF NOT EXISTS db ?", LiteralValue2.class, 5).defaultExpr);
		assertEquals(Boolean.TRUE, one("DROP DATABASE IF EXISTS db", ParameterNode.class, 6).ifExists);
		one("CREATE SCHEMA s", NamedBooleanOption.class, 7);
		one("DROP SCHEMA s", ConstraintOption.class, 8);
		one("CREATE CATALOG c", LiteralValue.class, 2);
		one("PACK TABLE t", SqlOptions.class, 80);
		one("TRUNCATE TABLE t", FlagClause.class, 81);
		assertTable("t", one("EXPORT t", UnaryNode.class, 186).target);
		assertTable("t", one("IMPORT t", NegateNode.class, 187).source);
	}

	@Test
	public void transactionsAndSavepoints() throws Exception {
		one("COMMIT", EmptyOption.class, 181);
		assertNull(one("ROLLBACK", ColumnNameNode.class, 182).savepointName);
		assertEquals("sp1", one("ROLLBACK TO SAVEPOINT sp1", ColumnNameNode.class, 182).savepointName);
		assertEquals("sp1", one("SAVEPOINT sp1", TextNode.class, 184).text2);
		assertEquals("sp1", one("RELEASE SAVEPOINT sp1", IdentifierNode.class, 184).name);
		IsolationClause set = one("SET TRANSACTION ISOLATION LEVEL READ COMMITTED", IsolationClause.class, 171);
		assertEquals(java.sql.Connection.TRANSACTION_READ_COMMITTED, set.options.isolationLevel);
		TransactionOptionNode start = one("START TRANSACTION READ ONLY, ISOLATION LEVEL SERIALIZABLE",
				TransactionOptionNode.class, 172);
		assertEquals(Boolean.TRUE, start.options.readOnly);
		assertEquals(java.sql.Connection.TRANSACTION_SERIALIZABLE, start.options.isolationLevel);
		one("START TRANSACTION", TransactionOptionNode.class, 172);
	}

	@Test
	public void callsAssignmentsAndDeclarations() throws Exception {
		ParseResult call = parse("{call p(?, ?)}");
		assertEquals(2, call.parameterCount);
		FunctionNode p = (FunctionNode) call.nodes.get2(0);
		assertEquals(188, p.nodeType);
		assertEquals("p", p.name);
		assertNull(p.target);
		assertEquals(2, p.argCount());
		FunctionNode f = one("{? = call f(?)}", FunctionNode.class, 188);
		assertEquals(0, f.target.getColumnIndex());
		assertEquals(1, f.args[0].getColumnIndex());
		assertEquals(0, one("CALL p", FunctionNode.class, 188).argCount());

		DropNode set = one("SET a = 1, b = 'x'", DropNode.class, 88);
		assertEquals(2, set.assignments.elements());
		ResultSetHolder declare = one("DECLARE x, y INTEGER DEFAULT 3", ResultSetHolder.class, 193);
		assertEquals(2, declare.rows.elements());
		assertEquals(Types.INTEGER, declare.locator.getType());
		assertEquals(3, ((Number) declare.lockKey).intValue());
	}

	@Test
	public void jdbcEscapes() throws Exception {
		SelectNode s = one("SELECT {fn UCASE(a)}, {d '2020-01-31'}, {t '10:11:12'}, {ts '2020-01-31 10:11:12'} "
				+ "FROM t WHERE a LIKE 'x\\_%' {escape '\\'}", SelectNode.class, 74);
		assertTrue(s.columns.get2(0) instanceof FunctionCall);
		assertEquals(Date.valueOf("2020-01-31"), s.columns.get2(1));
		assertEquals(Time.valueOf("10:11:12"), s.columns.get2(2));
		assertEquals(Timestamp.valueOf("2020-01-31 10:11:12"), s.columns.get2(3));
		BinaryOperation like = (BinaryOperation) s.where;
		assertEquals(38, like.operator);
		assertEquals(Character.valueOf('\\'), ((Object[]) like.right)[1]);
		SelectNode oj = one("SELECT a FROM {oj t1 LEFT OUTER JOIN t2 ON t1.a = t2.a}", SelectNode.class, 74);
		assertEquals(Lexer.JOIN_LEFT, ((JoinedTable) oj.fromTables.get2(0)).joinType);
	}

	@Test
	public void severalStatementsCommentsAndEmptyText() throws Exception {
		ParseResult r = parse("SELECT 1; SELECT ? ;INSERT INTO t VALUES(?)");
		assertEquals(3, r.nodes.elements());
		assertEquals(2, r.parameterCount);
		assertEquals("SELECT 1", ((ParseNode) r.nodes.get2(0)).sql);
		assertEquals("SELECT ?", ((ParseNode) r.nodes.get2(1)).sql);
		assertEquals(73, ((ParseNode) r.nodes.get2(2)).nodeType);
		assertEquals(1, ((ColumnRef2) ((ObjectList) ((ExpressionRef) r.nodes.get2(2)).argument).get2(0)).getColumnIndex());

		TypedRecordHeader comment = one("-- just a comment", TypedRecordHeader.class, 195);
		assertEquals("just a comment", comment.text);
		one("", TypedRecordHeader.class, 195);
		ParseResult commented = parse("/* a */ SELECT 1 /* b */; -- c");
		assertEquals("a comment after the last statement is no statement", 1, commented.nodes.elements());
		assertEquals("a\nb", ((ParseNode) commented.nodes.get2(0)).text);
		ParseResult empty = parse("SELECT 1; ;SELECT 2");
		assertEquals(3, empty.nodes.elements());
		assertEquals(195, ((ParseNode) empty.nodes.get2(1)).nodeType);
	}

	@Test
	public void syntaxErrorsSayWhere() throws Exception {
		SQLException e = syntaxError("SELECT a FROM t WHERE a = = 1");
		assertTrue(e.getMessage(), e.getMessage().contains("offset 26"));
		assertTrue(e.getMessage(), e.getMessage().contains("near \"=\""));
		assertTrue(e.getMessage(), e.getMessage().contains("SELECT a FROM t WHERE a = = 1"));
		e = syntaxError("SELECT a FROM t WHERE");
		assertTrue(e.getMessage(), e.getMessage().contains("end of statement at offset 21"));
		e = syntaxError("SELECT 1; DELETE FROM WHERE a = 1");
		assertTrue(e.getMessage(), e.getMessage().contains("near \"WHERE\""));
		e = syntaxError("SELECT a FROM t WHERE 'x'");
		assertTrue(e.getMessage(), e.getMessage().contains("boolean"));
		syntaxError("SELECT TOP 101 PERCENT a FROM t");
		syntaxError("SELECT 'unclosed FROM t");
	}
}
