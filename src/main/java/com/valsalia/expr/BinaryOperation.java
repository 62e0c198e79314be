package com.valsalia.expr;

import com.valsalia.global.BufferAllocator;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.global.StringCodec;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.common.SqlTypeUtil;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * An operator with two operands. The operator codes are those of ExpressionUtil.operatorSymbol:
 * 20 *, 22 +, 23 -, 24 /, 25 %, 26 ||, 27 $, 30 =, 32 >, 33 <, 34 >=, 35 <=, 36 !=, 37 ==, 63 AND,
 * 64 OR, 65 NOT (of the right operand; the left is null), 67-71 bitwise, and the predicate forms
 * 38 LIKE, 39 ILIKE, 40 IN, 41 BETWEEN, 43 EXISTS.
 * <p>
 * The right operand of the predicate forms is an array: LIKE and ILIKE hold {pattern, escape
 * Character}, BETWEEN {low, high} (and TRUE in a third slot for the function form BETWEEN(value,
 * low, high)), and IN holds the subquery in slot 0 (null for a value list) followed by the listed
 * values. EXISTS has the parser's NOT flag (null or Boolean.TRUE) on the left and the subquery on
 * the right. The NOT forms of LIKE, ILIKE, IN and BETWEEN are the positive form under a NOT (65),
 * so an operator code always means its positive predicate; all of these survive
 * ExpressionUtil.simplify, which rebuilds operations from operator, left and right. A comparison
 * whose right operand is a Subquery of kind 139 (ALL) or 140 (ANY) compares with every row of the
 * subquery.
 * <p>
 * Evaluation follows SQL's three-valued logic: a comparison, an arithmetic operation, LIKE,
 * BETWEEN or IN with a NULL operand gives null (unknown); AND and OR give null only when the known
 * operand does not decide; NOT unknown is unknown. Values are compared and computed by
 * ExpressionUtil.compareValues.
 */
public class BinaryOperation implements Expression, Operator, Serializable {

	private static final long serialVersionUID = 1L;

	public int operator;

	public Object left;

	public Object right;

	public BinaryOperation(int op, Object left, Object right) {
		this.operator = op;
		this.left = left;
		this.right = right;
	}

	/**
	 * The operation, or NOT of it when not is TRUE.
	 */
	private static BinaryOperation negatedIf(Boolean not, BinaryOperation op) {
		return Boolean.TRUE.equals(not) ? new BinaryOperation(65, null, op) : op;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Builders used by the parser. //
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * value [NOT] IN list: list is a Subquery, an array of values, or a single value.
	 */
	public static BinaryOperation createIn(Object value, Boolean not, Object list) {
		Object[] items;
		if (list instanceof Subquery) {
			items = new Object[] { list };
		} else if (list instanceof Object[]) {
			Object[] values = (Object[]) list;
			items = new Object[values.length + 1];
			System.arraycopy(values, 0, items, 1, values.length);
		} else {
			items = new Object[] { null, list };
		}
		return negatedIf(not, new BinaryOperation(40, value, items));
	}

	/**
	 * value [NOT] LIKE pattern, with escape as the escape character (null for none).
	 */
	public static BinaryOperation createLike(Object value, Object pattern, Character escape, Boolean not) {
		return negatedIf(not, new BinaryOperation(38, value, new Object[] { pattern, escape }));
	}

	/**
	 * The case-insensitive LIKE.
	 */
	public static BinaryOperation createILike(Object value, Object pattern, Character escape, Boolean not) {
		return negatedIf(not, new BinaryOperation(39, value, new Object[] { pattern, escape }));
	}

	/**
	 * value [NOT] BETWEEN low AND high; a TRUE form marks the function form BETWEEN(value, low,
	 * high).
	 */
	public static BinaryOperation createBetween(Object value, Boolean not, Object low, Object high, Boolean form) {
		Object[] bounds = Boolean.TRUE.equals(form) ? new Object[] { low, high, Boolean.TRUE } : new Object[] { low, high };
		return negatedIf(not, new BinaryOperation(41, value, bounds));
	}

	// /////////////////////////////////////////////////////////////////////////
	// Operand values for index lookups. //
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Evaluates the operand of a condition "column op operand" into what an index lookup needs:
	 * for IN (40) the array of listed and subquery values without nulls, for BETWEEN (41) the
	 * array {low, high}, for LIKE and ILIKE (38, 39) the bytes of the pattern's literal prefix in
	 * charset, and for any other operator the operand's value.
	 */
	public static Object create(int op, Object operand, int flag, String charset) throws SQLException {
		switch (op) {
		case 40: {
			Object[] items = operand instanceof Object[] ? (Object[]) operand : new Object[] { null, operand };
			ObjectList values = new ObjectList(items.length + 4);
			if (items.length > 0 && items[0] != null) {
				Object[] rows = subqueryValues(items[0], flag, charset);
				for (int i = 0; i < rows.length; i++) {
					if (rows[i] != null) {
						values.add(rows[i]);
					}
				}
			}
			for (int i = 1; i < items.length; i++) {
				Object v = value(items[i], flag, charset);
				if (v != null) {
					values.add(v);
				}
			}
			return values.toArray();
		}
		case 41: {
			Object[] bounds = (Object[]) operand;
			return new Object[] { value(bounds[0], flag, charset), value(bounds[1], flag, charset) };
		}
		case 38:
		case 39: {
			Object[] ops = operand instanceof Object[] ? (Object[]) operand : new Object[] { operand, new Character('\\') };
			Object pattern = value(ops[0], flag, charset);
			if (pattern == null) {
				return new byte[0];
			}
			return StringCodec.encode(likePrefix(toText(pattern, charset), escapeOf(ops, flag, charset)), charset);
		}
		default:
			return value(operand, flag, charset);
		}
	}

	/**
	 * Same as create.
	 */
	public static Object evaluate(int op, Object operand, int flag, String charset) throws SQLException {
		return create(op, operand, flag, charset);
	}

	/**
	 * Same as create.
	 */
	public static Object evaluateOperands(int op, Object operands, int flag, String charset) throws SQLException {
		return create(op, operands, flag, charset);
	}

	/**
	 * Tests an index key against the LIKE operands {pattern, escape}. A byte[] key is decoded
	 * up to its first 0 byte with trailing spaces removed. Flag bit 8 compares case-insensitively.
	 */
	public static Boolean evaluate(Object key, Object[] operands, int flag, String charset) throws SQLException {
		String text;
		if (key instanceof byte[]) {
			byte[] b = (byte[]) key;
			int end = 0;
			while (end < b.length && b[end] != 0) {
				end++;
			}
			while (end > 0 && b[end - 1] == ' ') {
				end--;
			}
			text = StringCodec.decode(b, 0, end, charset);
		} else {
			text = toText(ExpressionUtil.resolve(key, flag, charset), charset);
		}
		Object pattern = value(operands[0], flag, charset);
		if (text == null || pattern == null) {
			return null;
		}
		return likeMatch(text, toText(pattern, charset), escapeOf(operands, flag, charset), (flag & 8) != 0) ? Boolean.TRUE : Boolean.FALSE;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Evaluation. //
	// /////////////////////////////////////////////////////////////////////////

	public Object evaluate(int flag, String charset) throws SQLException {
		switch (operator) {
		case 63:
		case 64:
			return evaluateLogical(flag, charset);
		case 65:
			return ExpressionUtil.makeUnary(65, ExpressionUtil.resolve(right, flag, charset));
		case 38:
		case 39:
			return evaluateLike(flag, charset);
		case 40:
			return evaluateIn(flag, charset);
		case 41:
			return evaluateBetween(flag, charset);
		case 43:
			return evaluateExists(flag, charset);
		default:
			break;
		}
		if (isQuantified(right)) {
			return compareQuantified(operator, value(left, flag, charset), (Subquery) right, flag, charset);
		}
		if (isQuantified(left)) {
			return compareQuantified(mirror(operator), value(right, flag, charset), (Subquery) left, flag, charset);
		}
		return apply(operator, value(left, flag, charset), value(right, flag, charset), flag, charset);
	}

	/**
	 * Applies a comparison, arithmetic or string operator to two evaluated values.
	 */
	static Object apply(int op, Object l, Object r, int flag, String charset) throws SQLException {
		switch (op) {
		case 27:
		case 30:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
			if (l == null || r == null) {
				return null;
			}
			if (l instanceof Object[] && r instanceof Object[]) {
				return compareRows(op, (Object[]) l, (Object[]) r, flag, charset);
			}
			break;
		case 25:
			if (l == null || r == null) {
				return null;
			}
			// an integral remainder by zero is unknown rather than an ArithmeticException
			if (ExpressionUtil.isIntegral(l) && ExpressionUtil.isIntegral(r) && ((Number) r).longValue() == 0) {
				return null;
			}
			break;
		case 20:
		case 22:
		case 23:
		case 24:
		case 67:
		case 68:
		case 69:
		case 70:
		case 71:
			if (l == null || r == null) {
				return null;
			}
			break;
		default:
			break;
		}
		return ExpressionUtil.compareValues(op, l, r, flag, charset);
	}

	private Object evaluateLogical(int flag, String charset) throws SQLException {
		Object lv = ExpressionUtil.resolve(left, flag, charset);
		if (lv instanceof Expression) {
			return ExpressionUtil.compareValues(operator, lv, ExpressionUtil.resolve(right, flag, charset), flag, charset);
		}
		Boolean a = toBoolean(lv);
		// The left operand decides alone: FALSE AND x, TRUE OR x.
		if (a != null && a.booleanValue() == (operator == 64)) {
			return a;
		}
		Object rv = ExpressionUtil.resolve(right, flag, charset);
		if (rv instanceof Expression) {
			return ExpressionUtil.compareValues(operator, lv, rv, flag, charset);
		}
		Boolean b = toBoolean(rv);
		if (b != null && b.booleanValue() == (operator == 64)) {
			return b;
		}
		if (a == null || b == null) {
			return null;
		}
		return a; // both TRUE for AND, both FALSE for OR
	}

	private Object evaluateLike(int flag, String charset) throws SQLException {
		Object[] ops = (Object[]) right;
		Object v = value(left, flag, charset);
		Object p = value(ops[0], flag, charset);
		if (v == null || p == null) {
			return null;
		}
		String text = toText(v, charset);
		if ((flag & 2) != 0) {
			int end = text.length();
			while (end > 0 && text.charAt(end - 1) == ' ') {
				end--;
			}
			text = text.substring(0, end);
		}
		boolean match = likeMatch(text, toText(p, charset), escapeOf(ops, flag, charset), operator == 39 || (flag & 8) != 0);
		return match ? Boolean.TRUE : Boolean.FALSE;
	}

	private Object evaluateIn(int flag, String charset) throws SQLException {
		Object[] items = (Object[]) right;
		Object v = value(left, flag, charset);
		Object[] rows = items[0] == null ? null : subqueryValues(items[0], flag, charset);
		int count = items.length - 1 + (rows == null ? 0 : rows.length);
		if (count == 0) {
			return Boolean.FALSE; // nothing to match, even for NULL
		}
		if (v == null) {
			return null;
		}
		int fromSubquery = rows == null ? 0 : rows.length;
		boolean unknown = false;
		for (int i = 0; i < count; i++) {
			Object c = i < fromSubquery ? rows[i] : value(items[i - fromSubquery + 1], flag, charset);
			Boolean eq = toBoolean(apply(37, v, c, flag, charset));
			if (eq == null) {
				unknown = true;
			} else if (eq.booleanValue()) {
				return Boolean.TRUE;
			}
		}
		return unknown ? null : Boolean.FALSE;
	}

	private Object evaluateBetween(int flag, String charset) throws SQLException {
		Object[] bounds = (Object[]) right;
		Object v = value(left, flag, charset);
		Boolean ge = toBoolean(apply(34, v, value(bounds[0], flag, charset), flag, charset));
		if (ge != null && !ge.booleanValue()) {
			return Boolean.FALSE;
		}
		Boolean le = toBoolean(apply(35, v, value(bounds[1], flag, charset), flag, charset));
		if (le != null && !le.booleanValue()) {
			return Boolean.FALSE;
		}
		return ge == null || le == null ? null : Boolean.TRUE;
	}

	private Object evaluateExists(int flag, String charset) throws SQLException {
		Object result = ExpressionUtil.resolve(right, flag, charset);
		boolean exists;
		if (result instanceof Boolean) {
			exists = ((Boolean) result).booleanValue();
		} else {
			exists = rowsOf(result).length > 0;
		}
		return exists != Boolean.TRUE.equals(left) ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * value op ALL (subquery) is TRUE when every row compares TRUE (also for no rows), FALSE when
	 * one compares FALSE, unknown otherwise; value op ANY (subquery) is TRUE when one row compares
	 * TRUE, FALSE when all compare FALSE (also for no rows), unknown otherwise.
	 */
	private static Object compareQuantified(int op, Object v, Subquery sub, int flag, String charset) throws SQLException {
		boolean all = sub.getKind() == 139;
		Object[] rows = subqueryValues(sub, flag, charset);
		boolean unknown = false;
		for (int i = 0; i < rows.length; i++) {
			Boolean b = toBoolean(apply(op, v, rows[i], flag, charset));
			if (b == null) {
				unknown = true;
			} else if (b.booleanValue() != all) {
				return b;
			}
		}
		if (unknown) {
			return null;
		}
		return all ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * Row values: = and == are TRUE when every pair is equal; the orderings compare the first
	 * unequal pair. A NULL in a pair that is reached makes the result unknown.
	 */
	private static Object compareRows(int op, Object[] l, Object[] r, int flag, String charset) throws SQLException {
		if (l.length != r.length) {
			throw SQLState.SQLException("Row values of " + l.length + " and " + r.length + " columns can't be compared.", 139264);
		}
		boolean unknown = false;
		for (int i = 0; i < l.length; i++) {
			Object a = ExpressionUtil.resolve(l[i], flag, charset);
			Object b = ExpressionUtil.resolve(r[i], flag, charset);
			Boolean eq = toBoolean(apply(37, a, b, flag, charset));
			if (eq == null) {
				if (op != 30 && op != 36 && op != 37) {
					return null;
				}
				unknown = true;
			} else if (!eq.booleanValue()) {
				switch (op) {
				case 30:
				case 37:
					return Boolean.FALSE;
				case 36:
					return Boolean.TRUE;
				default:
					return apply(op, a, b, flag, charset);
				}
			}
		}
		if (unknown) {
			return null;
		}
		switch (op) {
		case 30:
		case 34:
		case 35:
		case 37:
			return Boolean.TRUE;
		default:
			return Boolean.FALSE;
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Helpers. //
	// /////////////////////////////////////////////////////////////////////////

	private static boolean isQuantified(Object o) {
		return o instanceof Subquery && (((Subquery) o).getKind() == 139 || ((Subquery) o).getKind() == 140);
	}

	/**
	 * The operator with its operands exchanged: a > b is b < a.
	 */
	private static int mirror(int op) {
		switch (op) {
		case 32:
			return 33;
		case 33:
			return 32;
		case 34:
			return 35;
		case 35:
			return 34;
		default:
			return op;
		}
	}

	/**
	 * The value of an operand; a single-value subquery gives its only row, null for none.
	 */
	private static Object value(Object operand, int flag, String charset) throws SQLException {
		if (operand instanceof Subquery && ((Subquery) operand).getKind() == 0) {
			Object result = ExpressionUtil.resolve(operand, flag, charset);
			if (!(result instanceof Object[]) && !(result instanceof BufferAllocator)) {
				return result;
			}
			Object[] rows = rowsOf(result);
			if (rows.length > 1) {
				throw SQLState.SQLException("Subquery returns more than one row: " + operand, 139264);
			}
			return rows.length == 0 ? null : rows[0];
		}
		return ExpressionUtil.resolve(operand, flag, charset);
	}

	private static Object[] subqueryValues(Object sub, int flag, String charset) throws SQLException {
		Object result = ExpressionUtil.resolve(sub, flag, charset);
		if (result == sub) {
			throw SQLState.SQLException("Subquery " + sub + " has not been evaluated.", 139264);
		}
		return rowsOf(result);
	}

	/**
	 * The first-column values of a subquery result: rows given as arrays contribute their first
	 * element.
	 */
	private static Object[] rowsOf(Object result) {
		Object[] rows;
		if (result == null) {
			return new Object[0];
		} else if (result instanceof Object[]) {
			rows = ((Object[]) result).clone();
		} else if (result instanceof BufferAllocator) {
			BufferAllocator list = (BufferAllocator) result;
			rows = new Object[list.size()];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = list.get(i);
			}
		} else {
			return new Object[] { result };
		}
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] instanceof Object[]) {
				Object[] row = (Object[]) rows[i];
				rows[i] = row.length == 0 ? null : row[0];
			}
		}
		return rows;
	}

	/**
	 * null stays unknown; numbers are true when not zero, text "true"/"false"/"1"/"0" as written.
	 */
	private static Boolean toBoolean(Object v) throws SQLException {
		if (v == null || v instanceof Boolean) {
			return (Boolean) v;
		}
		if (v instanceof Expression) {
			throw SQLState.transferValueException(v, "a boolean value");
		}
		return ValueConverter.toBooleanObject(v);
	}

	static String toText(Object v, String charset) throws SQLException {
		if (v == null || v instanceof String) {
			return (String) v;
		}
		if (v instanceof Character) {
			return v.toString();
		}
		return ValueConverter.toStr(v, charset);
	}

	/**
	 * The escape character of LIKE operands {pattern, escape}; -1 for none.
	 */
	private static int escapeOf(Object[] ops, int flag, String charset) throws SQLException {
		if (ops.length < 2) {
			return -1;
		}
		Object e = ExpressionUtil.resolve(ops[1], flag, charset);
		if (e instanceof Character) {
			return ((Character) e).charValue();
		}
		if (e != null) {
			String s = toText(e, charset);
			if (s.length() == 1) {
				return s.charAt(0);
			}
			if (s.length() > 1) {
				throw SQLState.SQLException("The escape of LIKE must be one character: '" + s + "'.", 139264);
			}
		}
		return -1;
	}

	/**
	 * The literal text before the first wildcard (%, _ or [) of a LIKE pattern.
	 */
	static String likePrefix(String pattern, int escape) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == escape && i + 1 < pattern.length()) {
				sb.append(pattern.charAt(++i));
			} else if (c == '%' || c == '_' || (c == '[' && pattern.indexOf(']', i + 1) > i)) {
				break;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static final int ONE = -1; // _ : any one character
	private static final int ANY = -2; // % : any run of characters
	private static final int SET = -3; // [...] : one character of a set

	/**
	 * SQL LIKE matching: % matches any run of characters, _ any one character, [abc], [a-z] one
	 * character of a set and [!abc] or [^abc] one character outside it; the escape character
	 * makes the next pattern character literal. An unclosed [ is literal.
	 */
	static boolean likeMatch(String text, String pattern, int escape, boolean ignoreCase) {
		// Compile: kinds[i] is a literal character (>= 0) or ONE, ANY, SET; sets[i] holds a set.
		int n = pattern.length();
		int[] kinds = new int[n];
		String[] sets = new String[n];
		boolean[] negatedSets = new boolean[n];
		int count = 0;
		for (int i = 0; i < n; i++) {
			char c = pattern.charAt(i);
			if (c == escape && i + 1 < n) {
				kinds[count++] = pattern.charAt(++i);
			} else if (c == '%') {
				if (count == 0 || kinds[count - 1] != ANY) {
					kinds[count++] = ANY;
				}
			} else if (c == '_') {
				kinds[count++] = ONE;
			} else if (c == '[' && pattern.indexOf(']', i + 1) > i + 1) {
				int close = pattern.indexOf(']', i + 2);
				String body = pattern.substring(i + 1, close);
				boolean not = false;
				if (body.length() > 1 && (body.charAt(0) == '!' || body.charAt(0) == '^')) {
					not = true;
					body = body.substring(1);
				}
				sets[count] = body;
				negatedSets[count] = not;
				kinds[count++] = SET;
				i = close;
			} else {
				kinds[count++] = c;
			}
		}
		// Match with backtracking to the last %.
		int t = 0, p = 0, starP = -1, starT = 0;
		int length = text.length();
		while (t < length) {
			if (p < count && kinds[p] != ANY && matchesOne(kinds[p], sets[p], negatedSets[p], text.charAt(t), ignoreCase)) {
				t++;
				p++;
			} else if (p < count && kinds[p] == ANY) {
				starP = p++;
				starT = t;
			} else if (starP >= 0) {
				p = starP + 1;
				t = ++starT;
			} else {
				return false;
			}
		}
		while (p < count && kinds[p] == ANY) {
			p++;
		}
		return p == count;
	}

	private static boolean matchesOne(int kind, String set, boolean negatedSet, char c, boolean ignoreCase) {
		if (kind == ONE) {
			return true;
		}
		if (kind >= 0) {
			return sameChar((char) kind, c, ignoreCase);
		}
		boolean in = false;
		for (int i = 0; i < set.length() && !in; i++) {
			char from = set.charAt(i);
			if (i + 2 < set.length() && set.charAt(i + 1) == '-') {
				char to = set.charAt(i + 2);
				in = inRange(c, from, to) || (ignoreCase && (inRange(Character.toUpperCase(c), from, to) || inRange(Character.toLowerCase(c), from, to)));
				i += 2;
			} else {
				in = sameChar(from, c, ignoreCase);
			}
		}
		return in != negatedSet;
	}

	private static boolean inRange(char c, char from, char to) {
		return c >= from && c <= to;
	}

	private static boolean sameChar(char a, char b, boolean ignoreCase) {
		return a == b || (ignoreCase && (Character.toUpperCase(a) == Character.toUpperCase(b) || Character.toLowerCase(a) == Character.toLowerCase(b)));
	}

	// /////////////////////////////////////////////////////////////////////////
	// Expression and Operator. //
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Puts a comparison into the form "column op value" after the caller found the column on the
	 * right: the operands are exchanged and the ordering operators mirrored (a < b becomes b > a).
	 * Other operators are left unchanged.
	 */
	public void reset() {
		if (operator != 30 && (operator < 32 || operator > 37)) {
			return;
		}
		Object t = left;
		left = right;
		right = t;
		operator = mirror(operator);
	}

	public boolean containsParameter() {
		return ExpressionUtil.containsParam(left) || ExpressionUtil.containsParam(right);
	}

	public int getType() {
		return ExpressionUtil.operatorPriority(operator);
	}

	public int getSqlType() {
		int type = ExpressionUtil.typeOfOperator(operator);
		if (type != -80298029) {
			return type;
		}
		return ExpressionUtil.combineTypes(operator, SqlTypeUtil.getSqlTypeOf(left), SqlTypeUtil.getSqlTypeOf(right));
	}

	public int sizeOf(int flag) throws SQLException {
		return ExpressionUtil.totalSize(getSqlType(), new Object[] { left, right }, flag, this);
	}

	public Object clone() {
		return new BinaryOperation(operator, ExpressionUtil.cloneValue(left), ExpressionUtil.cloneValue(right));
	}

	public boolean equals(Object obj) {
		while (obj instanceof ColumnRef) {
			obj = ((ColumnRef) obj).getTarget();
		}
		if (obj instanceof BinaryOperation) {
			BinaryOperation op = (BinaryOperation) obj;
			return operator == op.operator && ValueConverter.valuesEqual(left, op.left)
					&& ValueConverter.valuesEqual(right, op.right);
		}
		return false;
	}

	public int hashCode() {
		return appendTo(new StringBuffer()).toString().hashCode();
	}

	public String toString() {
		return format(new StringBuffer(), false).toString();
	}

	public StringBuffer appendTo(StringBuffer sb) {
		return format(sb, true);
	}

	/**
	 * Appends an operand, in parentheses when it is an operator that binds less tightly than
	 * priority. With escapeQuotes the text for equality and hashing is written
	 * (ExpressionUtil.appendValue); otherwise SQL text with quoted literals.
	 */
	public static final StringBuffer appendOperand(StringBuffer sb, int priority, Object operand, boolean escapeQuotes) {
		boolean parenthesize = operand instanceof Operator && ((Operator) operand).getType() < priority;
		if (parenthesize) {
			sb.append('(');
		}
		if (escapeQuotes) {
			ExpressionUtil.appendValue(sb, operand);
		} else if (operand instanceof Expression) {
			sb.append(operand.toString());
		} else {
			ExpressionUtil.appendLiteral(sb, operand, true);
		}
		if (parenthesize) {
			sb.append(')');
		}
		return sb;
	}

	private StringBuffer format(StringBuffer sb, boolean escapeQuotes) {
		int priority = ExpressionUtil.operatorPriority(operator);
		switch (operator) {
		case 38:
		case 39: {
			Object[] ops = (Object[]) right;
			appendOperand(sb, priority, left, escapeQuotes);
			sb.append(operator == 38 ? " LIKE " : " ILIKE ");
			appendOperand(sb, priority + 1, ops[0], escapeQuotes);
			if (ops.length > 1 && ops[1] != null && !(ops[1] instanceof Character && ((Character) ops[1]).charValue() == '\\')) {
				sb.append(" {escape '").append(ops[1]).append("'}");
			}
			return sb;
		}
		case 40: {
			Object[] items = (Object[]) right;
			appendOperand(sb, priority, left, escapeQuotes);
			sb.append(" IN (");
			if (items[0] != null) {
				appendOperand(sb, 0, items[0], escapeQuotes);
			}
			for (int i = 1; i < items.length; i++) {
				if (i > 1) {
					sb.append(',');
				}
				appendOperand(sb, 0, items[i], escapeQuotes);
			}
			return sb.append(')');
		}
		case 41: {
			Object[] bounds = (Object[]) right;
			if (bounds.length > 2 && Boolean.TRUE.equals(bounds[2])) {
				sb.append("BETWEEN(");
				appendOperand(sb, 0, left, escapeQuotes).append(',');
				appendOperand(sb, 0, bounds[0], escapeQuotes).append(',');
				return appendOperand(sb, 0, bounds[1], escapeQuotes).append(')');
			}
			appendOperand(sb, priority + 1, left, escapeQuotes);
			sb.append(" BETWEEN ");
			appendOperand(sb, priority + 1, bounds[0], escapeQuotes).append(" AND ");
			return appendOperand(sb, priority + 1, bounds[1], escapeQuotes);
		}
		case 43:
			sb.append(Boolean.TRUE.equals(left) ? "NOT EXISTS " : "EXISTS ");
			return appendOperand(sb, 0, right, escapeQuotes);
		case 65:
			sb.append("NOT ");
			return appendOperand(sb, priority, right, escapeQuotes);
		default:
			appendOperand(sb, priority, left, escapeQuotes);
			boolean spaced = operator == 63 || operator == 64;
			if (spaced) {
				sb.append(' ');
			}
			sb.append(ExpressionUtil.operatorSymbol(operator));
			if (spaced) {
				sb.append(' ');
			}
			if (isQuantified(right)) {
				sb.append(((Subquery) right).getKind() == 139 ? " ALL " : " ANY ");
			}
			// The right operand of - / % and of the comparisons needs parentheses at equal strength.
			switch (operator) {
			case 20:
			case 22:
			case 26:
			case 63:
			case 64:
			case 67:
			case 68:
			case 69:
				return appendOperand(sb, priority, right, escapeQuotes);
			default:
				return appendOperand(sb, priority + 1, right, escapeQuotes);
			}
		}
	}
}
