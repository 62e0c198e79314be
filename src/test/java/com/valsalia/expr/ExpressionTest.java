package com.valsalia.expr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valsalia.sql.ExtendedFunctionInterface;
import com.valsalia.sql.SqlParser;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

/**
 * Expressions parsed by SqlParser.parseExpression and evaluated by the expression classes,
 * grouped by operator family. Constant operands are folded while parsing; operands given as ?
 * markers are bound afterwards, so the same operators are checked at run time too.
 */
public class ExpressionTest {

	/** Parses text, binds its ? markers to params in order and evaluates it. */
	private static Object eval(String text, Object... params) throws SQLException {
		Object e = SqlParser.parseExpression(0, text, 0, null);
		Row row = new Row();
		row.rowValues = new Object[][] { params };
		bind(e, row);
		return ExpressionUtil.resolve(e, 0, null);
	}

	private static void bind(Object e, Row row) {
		if (e instanceof ColumnRef2) {
			((ColumnRef2) e).setSource(row);
		} else if (e instanceof Object[]) {
			for (Object o : (Object[]) e) {
				bind(o, row);
			}
		} else if (e instanceof BinaryOperation) {
			bind(((BinaryOperation) e).left, row);
			bind(((BinaryOperation) e).right, row);
		} else if (e instanceof UnaryExpression) {
			bind(((UnaryExpression) e).operand, row);
		} else if (e instanceof NaryExpression) {
			bind(((NaryExpression) e).operands, row);
		} else if (e instanceof FunctionCall) {
			bind(((FunctionCall) e).getParameters(), row);
		} else if (e instanceof FunctionCall2) {
			bind(((FunctionCall2) e).getArguments(), row);
		} else if (e instanceof AggregateFunction) {
			bind(((AggregateFunction) e).getValue(), row);
		}
	}

	/** The value of text both folded (constant) and at run time (operands as parameters). */
	private static void same(Object expected, String constant, String withParams, Object... params) throws SQLException {
		assertValue(constant, expected, eval(constant));
		assertValue(withParams, expected, eval(withParams, params));
	}

	private static void assertValue(String text, Object expected, Object actual) {
		if (expected instanceof Number && actual instanceof Number && !(expected instanceof BigDecimal)) {
			assertEquals(text, ((Number) expected).doubleValue(), ((Number) actual).doubleValue(), 1e-9);
		} else if (expected instanceof BigDecimal && actual instanceof Number) {
			assertEquals(text, 0, ((BigDecimal) expected).compareTo(new BigDecimal(actual.toString())));
		} else {
			assertEquals(text, expected, actual);
		}
	}

	private static SQLException parseError(String text) {
		try {
			Object e = SqlParser.parseExpression(0, text, 0, null);
			ExpressionUtil.resolve(e, 0, null);
		} catch (SQLException e) {
			return e;
		}
		fail("no error for " + text);
		return null;
	}

	@Test
	public void arithmetic() throws Exception {
		same(7, "1 + 2 * 3", "? + ? * ?", 1, 2, 3);
		same(9, "(1 + 2) * 3", "(? + ?) * ?", 1, 2, 3);
		same(3.5, "7 / 2", "? / ?", 7, 2);
		same(1, "7 % 3", "? % ?", 7, 3);
		same(-5, "-(2 + 3)", "-(? + ?)", 2, 3);
		same(new BigDecimal("3.75"), "1.25 * 3", "? * ?", new BigDecimal("1.25"), 3);
		same(1, "5 & 3", "? & ?", 5, 3);
		same(7, "5 | 3", "? | ?", 5, 3);
		same(-6, "~5", "~?", 5);
		same(null, "1 + NULL", "? + ?", 1, null);
		same(null, "NULL * 2", "? * ?", null, 2);
		same(null, "-NULL", "-?", (Object) null);
		assertNull(eval("? % ?", 7, 0));
	}

	@Test
	public void strings() throws Exception {
		same("abcd", "'ab' || 'cd'", "? || ?", "ab", "cd");
		// The operator takes NULL as empty text (as Access's &); the function CONCAT gives NULL.
		same("ab", "'ab' || NULL", "? || ?", "ab", null);
		same(null, "CONCAT('a', NULL, 'b')", "CONCAT(?, ?, ?)", "a", null, "b");
		same(Boolean.TRUE, "'b' $ 'abc'", "? $ ?", "b", "abc");
		same(Boolean.FALSE, "'x' $ 'abc'", "? $ ?", "x", "abc");
		same(null, "NULL $ 'abc'", "? $ ?", null, "abc");
		same("ABC", "UPPER('abc')", "UPPER(?)", "abc");
		same("abc", "LCASE('ABC')", "LCASE(?)", "ABC");
		same(3, "LENGTH('abc')", "LEN(?)", "abc");
		same("bcd", "SUBSTRING('abcdef' FROM 2 FOR 3)", "MID(?, ?, ?)", "abcdef", 2, 3);
		same("a", "TRIM('  a  ')", "TRIM(?)", "  a  ");
		same("a ", "TRIM(LEADING FROM '  a ')", "LTRIM(?)", "  a ");
		same("a", "TRIM('x' FROM 'xxaxx')", "TRIM('x' FROM ?)", "xxaxx");
		same("axc", "REPLACE('abc', 'b', 'x')", "REPLACE(?, ?, ?)", "abc", "b", "x");
		same("ab", "LEFT('abc', 2)", "LEFT(?, ?)", "abc", 2);
		same(3, "POSITION('c' IN 'abc')", "INSTR(?, ?)", "abc", "c");
		same("A", "CHAR(65)", "CHR(?)", 65);
		same(65, "ASCII('A')", "ASCII(?)", "A");
		same(null, "UPPER(NULL)", "UPPER(?)", (Object) null);
		same(null, "LENGTH(NULL)", "LEN(?)", (Object) null);
	}

	@Test
	public void datesAndTimes() throws Exception {
		Date d = Date.valueOf("2020-03-04");
		same(Date.valueOf("2020-03-05"), "{d '2020-03-04'} + 1", "? + 1", d);
		same(2020, "YEAR({d '2020-03-04'})", "YEAR(?)", d);
		same(3, "MONTH({d '2020-03-04'})", "MONTH(?)", d);
		same(4, "DAYOFMONTH({d '2020-03-04'})", "DAY(?)", d);
		same("Wednesday", "{fn DAYNAME({d '2020-03-04'})}", "DAYNAME(?)", d);
		same(Date.valueOf("2020-03-05"), "DATEADD('d', 1, {d '2020-03-04'})", "DATEADD('d', ?, ?)", 1, d);
		same(Boolean.TRUE, "{d '2020-03-04'} < {d '2020-03-05'}", "? < ?", d, Date.valueOf("2020-03-05"));
		same(Timestamp.valueOf("2020-03-04 10:00:00"), "{ts '2020-03-04 10:00:00'}", "?", Timestamp.valueOf("2020-03-04 10:00:00"));
		same(null, "YEAR(NULL)", "YEAR(?)", (Object) null);
		same(null, "{d '2020-03-04'} < NULL", "? < ?", d, null);
	}

	@Test
	public void comparisonsAndLogic() throws Exception {
		same(Boolean.TRUE, "1 = 1", "? = ?", 1, 1);
		same(Boolean.TRUE, "1 < 2", "? < ?", 1, 2);
		same(Boolean.TRUE, "2 >= 2", "? >= ?", 2, 2);
		same(Boolean.TRUE, "'a' <> 'b'", "? <> ?", "a", "b");
		same(Boolean.FALSE, "'a' > 'b'", "? > ?", "a", "b");
		// A NULL operand makes a comparison unknown, folded or not.
		same(null, "NULL = NULL", "? = ?", null, null);
		same(null, "NULL < 1", "? < ?", null, 1);
		same(null, "1 <> NULL", "? <> ?", 1, null);
		// Three-valued AND, OR and NOT.
		same(Boolean.FALSE, "FALSE AND NULL", "? AND ?", Boolean.FALSE, null);
		same(null, "TRUE AND NULL", "? AND ?", Boolean.TRUE, null);
		same(Boolean.TRUE, "TRUE OR NULL", "? OR ?", Boolean.TRUE, null);
		same(null, "FALSE OR NULL", "? OR ?", Boolean.FALSE, null);
		same(Boolean.TRUE, "NOT (1 = 2)", "NOT (? = ?)", 1, 2);
		same(null, "NOT NULL", "NOT ?", (Object) null);
		same(Boolean.TRUE, "NULL IS NULL", "? IS NULL", (Object) null);
		same(Boolean.FALSE, "1 IS NULL", "? IS NULL", 1);
		same(Boolean.TRUE, "1 IS NOT NULL", "? IS NOT NULL", 1);
	}

	@Test
	public void likeBetweenIn() throws Exception {
		same(Boolean.TRUE, "'abc' LIKE 'a%'", "? LIKE ?", "abc", "a%");
		same(Boolean.TRUE, "'abc' LIKE 'a_c'", "? LIKE 'a_c'", "abc");
		same(Boolean.TRUE, "'abc' NOT LIKE 'b%'", "? NOT LIKE 'b%'", "abc");
		same(Boolean.TRUE, "'a%c' LIKE 'a\\%c' ESCAPE '\\'", "? LIKE 'a\\%c' ESCAPE '\\'", "a%c");
		same(Boolean.FALSE, "'abc' LIKE 'a\\%c' {escape '\\'}", "? LIKE 'a\\%c' {escape '\\'}", "abc");
		same(Boolean.TRUE, "'ABC' ILIKE 'a%'", "? ILIKE 'a%'", "ABC");
		same(null, "NULL LIKE 'a'", "? LIKE 'a'", (Object) null);
		same(null, "'a' LIKE NULL", "'a' LIKE ?", (Object) null);

		same(Boolean.TRUE, "3 BETWEEN 1 AND 5", "? BETWEEN ? AND ?", 3, 1, 5);
		same(Boolean.FALSE, "3 NOT BETWEEN 1 AND 5", "? NOT BETWEEN 1 AND 5", 3);
		same(Boolean.FALSE, "0 BETWEEN 1 AND NULL", "? BETWEEN 1 AND ?", 0, null);
		same(null, "NULL BETWEEN 1 AND 5", "? BETWEEN 1 AND 5", (Object) null);
		same(null, "3 BETWEEN 1 AND NULL", "? BETWEEN 1 AND ?", 3, null);

		same(Boolean.TRUE, "2 IN (1, 2, 3)", "? IN (?, ?)", 2, 1, 2);
		same(Boolean.TRUE, "5 NOT IN (1, 2)", "? NOT IN (1, 2)", 5);
		same(null, "NULL IN (1, 2)", "? IN (1, 2)", (Object) null);
		same(null, "2 IN (1, NULL)", "? IN (1, ?)", 2, null);
		same(Boolean.TRUE, "1 IN (1, NULL)", "? IN (1, ?)", 1, null);
	}

	/** A subquery result as the executor hands it over. */
	private static final class Rows implements Subquery {
		final int kind;
		final Object[] values;

		Rows(int kind, Object... values) {
			this.kind = kind;
			this.values = values;
		}

		public int getKind() {
			return kind;
		}

		public Object evaluate(int flag, String charset) {
			return values;
		}

		public int sizeOf(int flag) {
			return 0;
		}

		public int getSqlType() {
			return Types.INTEGER;
		}

		public StringBuffer appendTo(StringBuffer sb) {
			return sb.append("(subquery)");
		}

		public Object clone() {
			return this;
		}
	}

	@Test
	public void subqueryOperands() throws Exception {
		assertEquals(Boolean.TRUE, BinaryOperation.createIn(2, null, new Rows(40, 1, 2)).evaluate(0, null));
		assertEquals(Boolean.FALSE, BinaryOperation.createIn(3, null, new Rows(40)).evaluate(0, null));
		assertNull(BinaryOperation.createIn(3, null, new Rows(40, 1, null)).evaluate(0, null));
		assertEquals(Boolean.TRUE, new BinaryOperation(43, null, new Rows(43, 1)).evaluate(0, null));
		assertEquals(Boolean.TRUE, new BinaryOperation(43, Boolean.TRUE, new Rows(43)).evaluate(0, null));
		assertEquals(Boolean.TRUE, new BinaryOperation(32, 5, new Rows(139, 1, 2)).evaluate(0, null));
		assertEquals(Boolean.TRUE, new BinaryOperation(32, 5, new Rows(139)).evaluate(0, null));
		assertNull(new BinaryOperation(32, 5, new Rows(139, 1, null)).evaluate(0, null));
		assertEquals(Boolean.TRUE, new BinaryOperation(37, 2, new Rows(140, 1, 2)).evaluate(0, null));
		assertEquals(Boolean.FALSE, new BinaryOperation(37, 2, new Rows(140)).evaluate(0, null));
		assertEquals(4L, ((Number) new BinaryOperation(22, 1, new Rows(0, 3)).evaluate(0, null)).longValue());
		assertNull(new BinaryOperation(22, 1, new Rows(0)).evaluate(0, null));
		try {
			new BinaryOperation(22, 1, new Rows(0, 3, 4)).evaluate(0, null);
			fail("two rows for a single value");
		} catch (SQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("more than one row"));
		}
	}

	@Test
	public void caseAndCast() throws Exception {
		same("y", "CASE WHEN 1 = 1 THEN 'y' ELSE 'n' END", "CASE WHEN ? = 1 THEN 'y' ELSE 'n' END", 1);
		same("two", "CASE 2 WHEN 1 THEN 'one' WHEN 2 THEN 'two' END", "CASE ? WHEN 1 THEN 'one' WHEN 2 THEN 'two' END", 2);
		same(null, "CASE 3 WHEN 1 THEN 'one' END", "CASE ? WHEN 1 THEN 'one' END", 3);
		same("n", "CASE WHEN NULL THEN 'y' ELSE 'n' END", "CASE WHEN ? THEN 'y' ELSE 'n' END", (Object) null);
		same("other", "CASE NULL WHEN NULL THEN 'null' ELSE 'other' END", "CASE ? WHEN 1 THEN 'one' ELSE 'other' END", (Object) null);
		same("a", "IIF(1 = 1, 'a', 'b')", "IIF(?, 'a', 'b')", Boolean.TRUE);
		same(2, "COALESCE(NULL, 2)", "COALESCE(?, ?)", null, 2);
		same(null, "NULLIF(1, 1)", "NULLIF(?, ?)", 1, 1);
		same("x", "IFNULL(NULL, 'x')", "IFNULL(?, 'x')", (Object) null);

		same(12, "CAST('12' AS INTEGER)", "CAST(? AS INTEGER)", "12");
		same("12.5", "CAST(12.5 AS VARCHAR(10))", "CAST(? AS VARCHAR(10))", new BigDecimal("12.5"));
		same(Date.valueOf("2020-01-31"), "CAST('2020-01-31' AS DATE)", "CAST(? AS DATE)", "2020-01-31");
		same(null, "CAST(NULL AS INTEGER)", "CAST(? AS INTEGER)", (Object) null);
		assertEquals(Integer.class, eval("CAST(? AS INTEGER)", "7").getClass());
	}

	@Test
	public void numericFunctions() throws Exception {
		same(3, "ABS(-3)", "ABS(?)", -3);
		same(new BigDecimal("2.57"), "ROUND(2.567, 2)", "ROUND(?, 2)", new BigDecimal("2.567"));
		same(1, "MOD(7, 3)", "MOD(?, ?)", 7, 3);
		same(1024, "POWER(2, 10)", "POWER(?, 10)", 2);
		same(4, "SQRT(16)", "SQR(?)", 16);
		same(2, "FLOOR(2.5)", "FLOOR(?)", new BigDecimal("2.5"));
		same(3, "CEILING(2.1)", "CEILING(?)", new BigDecimal("2.1"));
		same(null, "ABS(NULL)", "ABS(?)", (Object) null);
	}

	/** Feeds the values to the aggregate of text (its argument a column named x) and evaluates it. */
	private static Object aggregate(String text, Object... values) throws SQLException {
		AggregateFunction f = (AggregateFunction) SqlParser.parseExpression(0, text, 0, null);
		f.reset();
		for (Object v : values) {
			Object arg = f.getValue();
			if (arg instanceof Object[]) { // GROUP_CONCAT: {expressions, order, separator}
				arg = ((Object[]) ((Object[]) arg)[0])[0];
			}
			if (arg instanceof ColumnRef) {
				((ColumnRef) arg).setFixedResult(v);
			}
			f.accumulate(0, null);
		}
		return f.evaluate(0, null);
	}

	@Test
	public void aggregatesSkipNull() throws Exception {
		Object[] values = { 1, null, 3, 3 };
		assertValue("SUM", 7, aggregate("SUM(x)", values));
		assertValue("SUM", 3, aggregate("SUM(x)", null, 1, 2));
		assertValue("COUNT", 3, aggregate("COUNT(x)", values));
		assertValue("COUNT(*)", 4, aggregate("COUNT(*)", values));
		assertValue("AVG", 7.0 / 3, aggregate("AVG(x)", values));
		assertValue("MIN", 1, aggregate("MIN(x)", values));
		assertValue("MAX", 3, aggregate("MAX(x)", values));
		assertValue("COUNT DISTINCT", 2, aggregate("COUNT(DISTINCT x)", values));
		assertValue("SUM DISTINCT", 4, aggregate("SUM(DISTINCT x)", values));
		assertValue("AVG DISTINCT", 2, aggregate("AVG(DISTINCT x)", values));
		assertValue("STDDEV", Math.sqrt(8.0 / 9), aggregate("STDDEV(x)", values));
		assertEquals("1,3,3", aggregate("GROUP_CONCAT(x)", values));
		for (String f : new String[] { "SUM(x)", "AVG(x)", "MIN(x)", "MAX(x)", "STDDEV(x)", "GROUP_CONCAT(x)" }) {
			assertNull(f, aggregate(f, null, null));
			assertNull(f, aggregate(f));
		}
		assertValue("COUNT of nulls", 0, aggregate("COUNT(x)", null, null));
		assertValue("COUNT DISTINCT of none", 0, aggregate("COUNT(DISTINCT x)"));
		assertValue("COUNT(*) of none", 0, aggregate("COUNT(*)"));

		// a null key reads back as no bytes, cached or not, and sorts before any bytes
		for (boolean cached : new boolean[] { false, true }) {
			ValueCodec codec = new ValueCodec(cached, new com.valsalia.concurrent.CacheSettings(0, null, null, null));
			byte[] a = new byte[5], b = new byte[5];
			codec.writeBytes(null, a, 0);
			codec.writeBytes(new byte[] { 1 }, b, 0);
			assertTrue(codec.compareEncoded(a, 0, b, 0) < 0);
			assertEquals(0, codec.readBytes(a, 0).length);
			codec.release();
		}
	}

	/** A user function library for ExpressionUtil.registerFunction. */
	public static final class Twice implements ExtendedFunctionInterface {
		public boolean isExtendedFunction(String name, Object[] args) {
			return "TWICE".equalsIgnoreCase(name) && args != null && args.length == 1;
		}

		public int getType(String name) {
			return Types.INTEGER;
		}

		public int[] getParameterTypes(String name) {
			return new int[] { Types.INTEGER };
		}

		public Object evaluate(String name, Object[] args) {
			return args[0] == null ? null : Integer.valueOf(2 * ((Number) args[0]).intValue());
		}

		public int estimateValueSize(String name) {
			return 4;
		}
	}

	@Test
	public void functionsAndErrors() throws Exception {
		// An unknown function stays a name to be resolved against the tables when the statement
		// runs: it is not a function call.
		Object unknown = SqlParser.parseExpression(0, "NOSUCHFN(1)", 0, null);
		assertSame(ColumnRef.class, unknown.getClass());
		assertEquals("NOSUCHFN(1)", ((ColumnRef) unknown).getName());

		ExpressionUtil.registerFunction(Twice.class.getName());
		assertEquals(14, ((Number) eval("TWICE(?)", 7)).intValue());
		assertNull(eval("TWICE(?)", (Object) null));
		Object upper = SqlParser.parseExpression(0, "TWICE(?)", 0, null), lower = SqlParser.parseExpression(0, "twice(?)", 0, null);
		assertEquals(upper, lower);
		assertEquals(upper.hashCode(), lower.hashCode());
		// a call serializes without its function library, keeping its name, arguments and type
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		new java.io.ObjectOutputStream(bytes).writeObject(upper);
		Expression back = (Expression) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(upper.toString(), back.toString());
		assertEquals(Types.INTEGER, back.getSqlType());

		SQLException e = parseError("UPPER('a', 'b')");
		assertEquals(270336, e.getErrorCode());
		assertTrue(e.getNextException().getMessage(), e.getNextException().getMessage().contains("takes 1 argument"));
		assertTrue(parseError("ABS()").getNextException().getMessage().contains("takes 1 argument"));
		assertTrue(parseError("CAST(1 AS NOSUCHTYPE)").getNextException().getMessage().contains("NOSUCHTYPE"));
		assertTrue(parseError("CAST('x' AS INTEGER)").getMessage().contains("x"));
		try {
			eval("CAST(? AS INTEGER)", "not a number");
			fail("bad cast");
		} catch (SQLException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("not a number"));
		}
		assertEquals(270336, parseError("1 +").getErrorCode());
		assertEquals(270336, parseError("SUM(a, b)").getErrorCode());
	}

	@Test
	public void literalsAndText() throws Exception {
		assertEquals(Boolean.TRUE, eval("TRUE"));
		assertEquals(Boolean.FALSE, eval("FALSE"));
		assertNull(eval("NULL"));
		assertEquals(new BigDecimal("1.5"), eval("1.5"));
		assertEquals("it's", eval("'it''s'"));
		assertArrayEquals(new Object[] { 1, "a" }, (Object[]) eval("(1, 'a')"));
		// Run mode 6 reads the column defaults stored in Access files.
		assertEquals("abc", SqlParser.parseExpression(6, "\"abc\"", 0, null));
		assertEquals("ab", SqlParser.parseExpression(6, "\"a\" & \"b\"", 0, null));
		assertEquals(Date.valueOf("2020-01-31"), SqlParser.parseExpression(6, "#2020-01-31#", 0, null));
		assertTrue(ExpressionUtil.resolve(SqlParser.parseExpression(6, "=Now()", 0, null), 0, null) instanceof Timestamp);
		Object e = SqlParser.parseExpression(0, "a + 1 > b", 0, null);
		assertTrue(e instanceof BinaryOperation);
		assertEquals("a+1>b", e.toString());
		assertEquals(e, ExpressionUtil.cloneValue(e));
	}
}
