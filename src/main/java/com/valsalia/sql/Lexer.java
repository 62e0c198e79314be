package com.valsalia.sql;

import com.valsalia.expr.ColumnRef2;
import com.valsalia.global.SQLState;
import com.valsalia.parser.ParseValue;
import com.valsalia.parser.Symbol;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Scanner of the SQL parser. {@link #tokenize()} reads the whole input at once and turns it into
 * the terminals of src/main/cup/sql.cup (ids in {@link SqlTokens}); the parser then takes them one
 * by one with {@link #getToken(int)}.
 * <p>
 * Token contract (what the actions of ActionReducer read):
 * <ul>
 * <li>IDENT: the name as a String, quotes of [..], `..` and ".." removed (doubled closing quotes
 * stand for one). A dot-separated name is several IDENT/DOT tokens; a word right after a dot, or
 * right before ".name", is always a name even if it is a keyword.</li>
 * <li>STRING: the text of '..' (with '' for a quote); N'..' too; ".." in Access literal mode.</li>
 * <li>NUMBER: an integer literal as Integer, Long or BigDecimal. NUMBER2: a literal with a
 * fraction (BigDecimal) or an exponent (Double). In sequence statements a '-' directly before a
 * number after a sequence option keyword belongs to the number.</li>
 * <li>PARAM: each ? as new ColumnRef2(n), n = 0, 1, ... in order over the whole text;
 * {@link #tokenize()} returns how many there are.</li>
 * <li>keywords carry their text as written; the data-type keywords carry the java.sql.Types code
 * in sqlType (TYPE_PLAIN, TYPE_CHARS, TYPE_LEN, TYPE_DEC, NUMBER_TYPE, KW_INT2 = LONG, KW_CHAR1 =
 * CHAR, KW_CHAR2 = CHARACTER, DATE, TIME, TIMESTAMP); after AS in CREATE/ALTER SEQUENCE a type is
 * TYPE_INT (id 102) whose value is the Integer type code.</li>
 * <li>folded into one token: IS [NOT] (IS_OP), [NOT] IN / LIKE / ILIKE / BETWEEN / EXISTS (value
 * Boolean.TRUE for the NOT form, else null), IF [NOT] EXISTS, GROUP BY, ORDER BY, PRIMARY KEY,
 * FOREIGN KEY, CONNECT BY [NOCYCLE] (sqlType 1 with NOCYCLE), START WITH / INCREMENT BY /
 * RESTART WITH (START, INCREMENT, RESTART), CREATE OR REPLACE (REPLACE), set operators (SET_OP,
 * sqlType {@link #SET_UNION} ...), join kinds (JOIN_OP, sqlType {@link #JOIN_INNER} ..., value
 * TRUE for NATURAL), ON UPDATE / ON DELETE actions (REF_ACTION, sqlType bit 1 = ON UPDATE CASCADE,
 * bit 2 = ON DELETE CASCADE), ", INTERVAL" inside a call (INTERVAL_MARK), DOUBLE PRECISION,
 * CHARACTER VARYING, LONG VARCHAR / LONG BINARY.</li>
 * <li>the AND of "x BETWEEN a AND b" is BETWEEN_AND.</li>
 * <li>operators: EQ (=), COMPARE_OP with sqlType 30 (==), 32 (&gt;), 33 (&lt;), 34 (&gt;=),
 * 35 (&lt;=), 36 (&lt;&gt; !=); BIT_OP with 67 (&amp;), 68 (|), 69 (^), 70 (&lt;&lt;), 71 (&gt;&gt;);
 * TILDE; CONCAT (||); DOLLAR ($).</li>
 * <li>JDBC escapes: "{" then ESC_KW (the keyword in lower case: d, t, ts, fn, escape, v ...),
 * "{call" gives LBRACE CALL, "{?" LBRACE PARAM, and {oj ...} is dropped around its content.
 * "ESCAPE 'c'" is turned into {escape 'c'}. A statement starting with CALL gets the braces too.</li>
 * <li>STMT_END at each ';' and after the last statement: start/end are the offsets of the
 * statement's text, value the text of its comments (null without comments). A text with no
 * statement at all gives one empty statement.</li>
 * <li>TRUE and FALSE are BOOL_LIT with the value "true" / "false".</li>
 * </ul>
 * Words that are keywords only in one kind of statement (transaction modes, sequence options,
 * ALTER TABLE actions, statement heads such as COMMIT or TRUNCATE ...) are names elsewhere.
 * <p>
 * Access literal mode (runMode 6, the column default values of an Access file): ".." is a string,
 * &amp; concatenates, #date# is a date literal and a leading '=' is ignored. Dialect 5 accepts
 * #date# literals too.
 */
class Lexer implements SqlTokens {

	/** Join kinds: sqlType of JOIN_OP. */
	static final int JOIN_INNER = 1, JOIN_LEFT = 2, JOIN_RIGHT = 3, JOIN_FULL = 4, JOIN_CROSS = 5;

	/** Set operations: sqlType of SET_OP. */
	static final int SET_UNION = 60, SET_UNION_ALL = 61, SET_EXCEPT = 62, SET_INTERSECT = 63;

	/** Bits of REF_ACTION's sqlType. */
	static final int REF_UPDATE_CASCADE = 1, REF_DELETE_CASCADE = 2;

	/** 1: stored filter or index expression; 6: Access column default value (Access literals). */
	int runMode;

	/** SQL dialect of the connection; 5 accepts #date# literals. */
	int dialect;

	private Reader reader;

	private String text = "";

	private final ArrayList<ParseValue> tokens = new ArrayList<ParseValue>();

	private int paramCount;

	void setReader(Reader reader) {
		this.reader = reader;
	}

	/**
	 * Reads the whole input and splits it into tokens.
	 *
	 * @return the number of ? parameter markers
	 */
	int tokenize() throws SQLException {
		if (reader != null) {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[4096];
			try {
				int n;
				while ((n = reader.read(buf)) > 0) {
					sb.append(buf, 0, n);
				}
			} catch (IOException e) {
				throw SQLState.SQLException("Can't read SQL: " + e.getMessage(), 270336);
			}
			text = sb.toString();
			reader = null;
		}
		tokens.clear();
		paramCount = 0;
		ArrayList<Raw> raw = scan(text);
		int segStart = 0;
		int textStart = 0;
		boolean any = false;
		for (int i = 0; i <= raw.size(); i++) {
			boolean last = i == raw.size();
			if (last || raw.get(i).kind == SEMI) {
				int textEnd = last ? text.length() : raw.get(i).start;
				if (!last || i > segStart || !any) {
					statement(raw, segStart, i, textStart, textEnd, !last);
					any = true;
				}
				segStart = i + 1;
				textStart = last ? text.length() : raw.get(i).end;
			}
		}
		return paramCount;
	}

	/** The token at index, or the end-of-input token past the last one. */
	Symbol getToken(int index) {
		if (index < tokens.size()) {
			return tokens.get(index);
		}
		return new ParseValue(EOF, null, text.length(), text.length(), 0);
	}

	/** Number of tokens, the end of input excluded. */
	int getTokenCount() {
		return tokens.size();
	}

	// ---------------------------------------------------------------- raw scanning

	private static final int WORD = 1, QNAME = 2, STR = 3, NUM = 4, OP = 5, QMARK = 6, SEMI = 7,
			HASHDATE = 8;

	/** A lexeme before keywords are recognised. */
	private static final class Raw {
		final int kind;
		final String text;
		final String upper;
		final Object value;
		final int start;
		final int end;

		Raw(int kind, String text, Object value, int start, int end) {
			this.kind = kind;
			this.text = text;
			this.upper = kind == WORD ? text.toUpperCase(Locale.ROOT) : text;
			this.value = value;
			this.start = start;
			this.end = end;
		}
	}

	/** Comments met by the scanner: start and end offsets, body text. */
	private final ArrayList<int[]> commentSpans = new ArrayList<int[]>();
	private final ArrayList<String> commentTexts = new ArrayList<String>();

	private boolean accessLiterals() {
		return runMode == 6;
	}

	private ArrayList<Raw> scan(String s) throws SQLException {
		ArrayList<Raw> out = new ArrayList<Raw>();
		commentSpans.clear();
		commentTexts.clear();
		int n = s.length();
		int i = 0;
		while (i < n) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			int start = i;
			if (c == '-' && i + 1 < n && s.charAt(i + 1) == '-') {
				int e = s.indexOf('\n', i);
				if (e < 0) {
					e = n;
				}
				comment(start, e, s.substring(i + 2, e).trim());
				i = e;
				continue;
			}
			if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
				int e = s.indexOf("*/", i + 2);
				if (e < 0) {
					throw error("Unterminated comment", start);
				}
				comment(start, e + 2, s.substring(i + 2, e).trim());
				i = e + 2;
				continue;
			}
			if (Character.isLetter(c) || c == '_' || c == '@') {
				int e = i + 1;
				while (e < n && (Character.isLetterOrDigit(s.charAt(e)) || s.charAt(e) == '_' || s.charAt(e) == '@')) {
					e++;
				}
				// N'text' is a national string literal: the same String.
				if (e == i + 1 && (c == 'N' || c == 'n') && e < n && s.charAt(e) == '\'') {
					i = quoted(s, e, '\'', STR, start, out);
					continue;
				}
				out.add(new Raw(WORD, s.substring(i, e), null, start, e));
				i = e;
				continue;
			}
			if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(s.charAt(i + 1)))) {
				i = number(s, i, out);
				continue;
			}
			switch (c) {
			case '\'':
				i = quoted(s, i, '\'', STR, start, out);
				continue;
			case '"':
				i = quoted(s, i, '"', accessLiterals() ? STR : QNAME, start, out);
				continue;
			case '`':
				i = quoted(s, i, '`', QNAME, start, out);
				continue;
			case '[':
				i = quoted(s, i, ']', QNAME, start, out);
				continue;
			case '#':
				if (accessLiterals() || dialect == 5) {
					int e = s.indexOf('#', i + 1);
					if (e < 0) {
						throw error("Unterminated date literal", start);
					}
					out.add(new Raw(HASHDATE, s.substring(i + 1, e).trim(), null, start, e + 1));
					i = e + 1;
					continue;
				}
				throw error("Unexpected character '#'", start);
			case '?':
				out.add(new Raw(QMARK, "?", null, start, i + 1));
				i++;
				continue;
			case ';':
				out.add(new Raw(SEMI, ";", null, start, i + 1));
				i++;
				continue;
			default:
			}
			String op = operator(s, i);
			if (op == null) {
				throw error("Unexpected character '" + c + "'", start);
			}
			out.add(new Raw(OP, op, null, start, i + op.length()));
			i += op.length();
		}
		return out;
	}

	private static final String[] OPERATORS = { "<>", "<=", ">=", "!=", "==", "||", "<<", ">>", "(", ")", ",",
			".", "*", "+", "-", "/", "%", "=", "<", ">", "&", "|", "^", "~", "$", "{", "}" };

	private static String operator(String s, int i) {
		for (int k = 0; k < OPERATORS.length; k++) {
			if (s.startsWith(OPERATORS[k], i)) {
				return OPERATORS[k];
			}
		}
		return null;
	}

	private void comment(int start, int end, String body) {
		commentSpans.add(new int[] { start, end });
		commentTexts.add(body);
	}

	/** Scans a quoted string or name starting at the opening quote; returns the offset after it. */
	private int quoted(String s, int i, char close, int kind, int start, ArrayList<Raw> out) throws SQLException {
		StringBuilder sb = new StringBuilder();
		int n = s.length();
		int j = i + 1;
		while (true) {
			if (j >= n) {
				throw error(kind == STR ? "Unterminated string literal" : "Unterminated quoted name", start);
			}
			char c = s.charAt(j);
			if (c == close) {
				if (j + 1 < n && s.charAt(j + 1) == close) {
					sb.append(close);
					j += 2;
					continue;
				}
				break;
			}
			sb.append(c);
			j++;
		}
		String v = sb.toString();
		out.add(new Raw(kind, v, v, start, j + 1));
		return j + 1;
	}

	private int number(String s, int i, ArrayList<Raw> out) throws SQLException {
		int n = s.length();
		int j = i;
		while (j < n && Character.isDigit(s.charAt(j))) {
			j++;
		}
		boolean fraction = false, exponent = false;
		if (j < n && s.charAt(j) == '.' && !(j + 1 < n && s.charAt(j + 1) == '.')) {
			fraction = true;
			j++;
			while (j < n && Character.isDigit(s.charAt(j))) {
				j++;
			}
		}
		if (j < n && (s.charAt(j) == 'e' || s.charAt(j) == 'E')) {
			int k = j + 1;
			if (k < n && (s.charAt(k) == '+' || s.charAt(k) == '-')) {
				k++;
			}
			if (k < n && Character.isDigit(s.charAt(k))) {
				exponent = true;
				j = k;
				while (j < n && Character.isDigit(s.charAt(j))) {
					j++;
				}
			}
		}
		if (j < n && (Character.isLetter(s.charAt(j)) || s.charAt(j) == '_')) {
			throw error("Invalid number", i);
		}
		String t = s.substring(i, j);
		Object v;
		try {
			if (exponent) {
				v = Double.valueOf(t);
			} else if (fraction) {
				v = new BigDecimal(t);
			} else {
				v = integer(new BigInteger(t));
			}
		} catch (NumberFormatException e) {
			throw error("Invalid number", i);
		}
		out.add(new Raw(NUM, t, v, i, j));
		return j;
	}

	private static Number integer(BigInteger b) {
		if (b.bitLength() < 32) {
			return Integer.valueOf(b.intValue());
		}
		if (b.bitLength() < 64) {
			return Long.valueOf(b.longValue());
		}
		return new BigDecimal(b);
	}

	private SQLException error(String message, int offset) {
		return SQLState.SQLException("Syntax error: " + message + " at offset " + offset + " in: " + text, 270336);
	}

	// ---------------------------------------------------------------- keywords

	private static final HashMap<String, Integer> RESERVED = new HashMap<String, Integer>();

	/** Data-type words: {terminal, java.sql.Types code}. */
	private static final HashMap<String, int[]> TYPES = new HashMap<String, int[]>();

	/** Words that are keywords only as the first word of a statement. */
	private static final HashMap<String, Integer> HEADS = new HashMap<String, Integer>();

	private static void reserve(int id, String... words) {
		for (String w : words) {
			RESERVED.put(w, Integer.valueOf(id));
		}
	}

	private static void type(int id, int sqlType, String... words) {
		for (String w : words) {
			TYPES.put(w, new int[] { id, sqlType });
		}
	}

	private static void head(int id, String... words) {
		for (String w : words) {
			HEADS.put(w, Integer.valueOf(id));
		}
	}

	static {
		reserve(SELECT, "SELECT");
		reserve(FROM, "FROM");
		reserve(WHERE, "WHERE");
		reserve(HAVING, "HAVING");
		reserve(ASC, "ASC");
		reserve(DESC, "DESC");
		reserve(LIMIT, "LIMIT");
		reserve(TOP, "TOP");
		reserve(DISTINCT, "DISTINCT");
		reserve(DISTINCTROW, "DISTINCTROW");
		reserve(ALL, "ALL");
		reserve(ANY, "ANY", "SOME");
		reserve(AS, "AS");
		reserve(INTO, "INTO");
		reserve(VALUES, "VALUES");
		reserve(UPDATE, "UPDATE");
		reserve(SET, "SET");
		reserve(DELETE, "DELETE");
		reserve(CREATE, "CREATE");
		reserve(DROP, "DROP");
		reserve(ALTER, "ALTER");
		reserve(TABLE, "TABLE");
		reserve(VIEW, "VIEW");
		reserve(INDEX, "INDEX");
		reserve(SEQUENCE, "SEQUENCE");
		reserve(NULL, "NULL");
		reserve(NOT, "NOT");
		reserve(AND, "AND");
		reserve(OR, "OR");
		reserve(CASE, "CASE");
		reserve(WHEN, "WHEN");
		reserve(THEN, "THEN");
		reserve(ELSE, "ELSE");
		reserve(END, "END");
		reserve(CAST, "CAST");
		reserve(GROUP_CONCAT, "GROUP_CONCAT");
		reserve(ON, "ON");
		reserve(USING, "USING");
		reserve(UNIQUE, "UNIQUE");
		reserve(CONSTRAINT, "CONSTRAINT");
		reserve(CHECK, "CHECK");
		reserve(DEFAULT, "DEFAULT");
		reserve(FOR, "FOR");
		reserve(REFERENCES, "REFERENCES");
		reserve(WITH, "WITH");

		type(TYPE_PLAIN, Types.INTEGER, "INT", "INTEGER", "INT4");
		type(TYPE_PLAIN, Types.SMALLINT, "SMALLINT", "SHORT", "INT2");
		type(TYPE_PLAIN, Types.TINYINT, "TINYINT", "BYTE");
		type(TYPE_PLAIN, Types.BIGINT, "BIGINT", "INT8");
		type(TYPE_PLAIN, Types.BIT, "BIT", "YESNO", "LOGICAL");
		type(TYPE_PLAIN, Types.BOOLEAN, "BOOLEAN");
		type(TYPE_PLAIN, Types.REAL, "REAL", "SINGLE", "FLOAT4");
		type(TYPE_PLAIN, Types.DOUBLE, "DOUBLE", "FLOAT", "FLOAT8");
		type(TYPE_PLAIN, Types.TIMESTAMP, "DATETIME");
		type(TYPE_CHARS, Types.VARCHAR, "VARCHAR", "VARCHAR2", "NVARCHAR", "TEXT", "ALPHANUMERIC");
		type(TYPE_CHARS, Types.BINARY, "BINARY");
		type(TYPE_CHARS, Types.VARBINARY, "VARBINARY");
		type(TYPE_LEN, Types.LONGVARCHAR, "LONGVARCHAR", "MEMO", "LONGTEXT", "LONGCHAR", "NOTE");
		type(TYPE_LEN, Types.CLOB, "CLOB");
		type(TYPE_LEN, Types.LONGVARBINARY, "LONGVARBINARY", "LONGBINARY", "IMAGE", "GENERAL");
		type(TYPE_LEN, Types.BLOB, "BLOB");
		type(TYPE_LEN, 1114, "OLEOBJECT");
		type(TYPE_DEC, Types.DECIMAL, "DECIMAL", "DEC");
		type(TYPE_DEC, Types.NUMERIC, "NUMERIC");
		type(NUMBER_TYPE, Types.NUMERIC, "NUMBER");
		type(KW_INT2, Types.INTEGER, "LONG");
		type(KW_CHAR1, Types.CHAR, "CHAR");
		type(KW_CHAR2, Types.CHAR, "CHARACTER", "NCHAR");
		type(DATE, Types.DATE, "DATE");
		type(TIME, Types.TIME, "TIME");
		type(TIMESTAMP, Types.TIMESTAMP, "TIMESTAMP");

		head(INSERT, "INSERT");
		head(REPLACE, "REPLACE");
		head(COMMIT, "COMMIT");
		head(ROLLBACK, "ROLLBACK");
		head(SAVEPOINT, "SAVEPOINT");
		head(RELEASE, "RELEASE");
		head(START, "START");
		head(DECLARE, "DECLARE");
		head(PACK, "PACK");
		head(TRUNCATE, "TRUNCATE");
		head(EXPORT, "EXPORT");
		head(IMPORT, "IMPORT");
		head(REINDEX, "REINDEX");
		head(RENAME, "RENAME");
		head(CALL, "CALL");
	}

	// ---------------------------------------------------------------- statements

	/** State while one statement is turned into tokens. */
	private ArrayList<Raw> raw;
	private int segEnd;
	private int depth;
	private int[] betweenPending = new int[16];
	private boolean connectBy;
	private boolean sequenceStmt, transactionStmt, alterTableStmt, tableDefStmt, rollbackStmt,
			renameStmt;
	private int trimSideAt;
	private final ArrayList<Boolean> braces = new ArrayList<Boolean>();

	private void statement(ArrayList<Raw> raw, int from, int to, int textStart, int textEnd, boolean semicolon)
			throws SQLException {
		this.raw = raw;
		this.segEnd = to;
		depth = 0;
		java.util.Arrays.fill(betweenPending, 0);
		connectBy = false;
		trimSideAt = -1;
		braces.clear();
		String w1 = from < to && raw.get(from).kind == WORD ? raw.get(from).upper : "";
		String w2 = from + 1 < to && raw.get(from + 1).kind == WORD ? raw.get(from + 1).upper : "";
		sequenceStmt = (w1.equals("CREATE") || w1.equals("ALTER")) && w2.equals("SEQUENCE");
		transactionStmt = (w1.equals("SET") || w1.equals("START")) && w2.equals("TRANSACTION");
		alterTableStmt = w1.equals("ALTER") && w2.equals("TABLE");
		tableDefStmt = alterTableStmt || (w1.equals("CREATE") && w2.equals("TABLE")) || w1.equals("DECLARE");
		rollbackStmt = w1.equals("ROLLBACK");
		renameStmt = w1.equals("RENAME");
		boolean callBraces = w1.equals("CALL");
		int first = tokens.size();
		if (callBraces) {
			add(LBRACE, "{", raw.get(from).start, raw.get(from).start, 0);
		}
		int i = from;
		while (i < to) {
			i = token(i, from);
		}
		if (callBraces) {
			int p = raw.get(to - 1).end;
			add(RBRACE, "}", p, p, 0);
		}
		// statement text: from its first non-blank character to the last one before ';'
		int s = textStart, e = textEnd;
		while (s < e && Character.isWhitespace(text.charAt(s))) {
			s++;
		}
		while (e > s && Character.isWhitespace(text.charAt(e - 1))) {
			e--;
		}
		String comments = null;
		for (int k = 0; k < commentSpans.size(); k++) {
			int[] span = commentSpans.get(k);
			if (span[0] >= textStart && span[1] <= textEnd) {
				comments = comments == null ? commentTexts.get(k) : comments + "\n" + commentTexts.get(k);
			}
		}
		if (tokens.size() == first && !semicolon && comments == null && first > 0) {
			return;
		}
		add(STMT_END, comments, s, e, 0);
	}

	private ParseValue add(int id, Object value, int start, int end, int sqlType) {
		ParseValue t = new ParseValue(id, value, start, end, sqlType);
		tokens.add(t);
		return t;
	}

	private ParseValue add(int id, Raw r) {
		return add(id, r.text, r.start, r.end, 0);
	}

	private int lastId() {
		return lastId(1);
	}

	private int lastId(int back) {
		int k = tokens.size() - back;
		return k >= 0 ? tokens.get(k).option : -1;
	}

	private Raw at(int i) {
		return i < segEnd ? raw.get(i) : null;
	}

	private boolean isWord(int i, String upper) {
		Raw r = at(i);
		return r != null && r.kind == WORD && r.upper.equals(upper);
	}

	private boolean isOp(int i, String op) {
		Raw r = at(i);
		return r != null && r.kind == OP && r.text.equals(op);
	}

	/** True when the last token ends an operand, so that a following word is infix. */
	private boolean afterOperand() {
		int id = lastId();
		if (isNameToken(id)) {
			return true;
		}
		switch (id) {
		case STRING:
		case NUMBER:
		case NUMBER2:
		case RPAREN:
		case PARAM:
		case NULL:
		case BOOL_LIT:
		case END:
		case RBRACE:
		case STAR:
			return true;
		default:
			return false;
		}
	}

	/** Turns the raw lexeme at i (and the words folded with it) into tokens; returns the next index. */
	private int token(int i, int from) throws SQLException {
		Raw r = raw.get(i);
		switch (r.kind) {
		case QNAME:
			add(IDENT, r);
			return i + 1;
		case STR:
			add(STRING, r.value, r.start, r.end, 0);
			return i + 1;
		case NUM: {
			add(r.value instanceof Integer || r.value instanceof Long || (r.value instanceof BigDecimal && r.text.indexOf('.') < 0)
					? NUMBER : NUMBER2, r.value, r.start, r.end, 0);
			return i + 1;
		}
		case QMARK:
			add(PARAM, new ColumnRef2(paramCount++), r.start, r.end, 0);
			return i + 1;
		case HASHDATE:
			dateLiteral(r);
			return i + 1;
		case OP:
			return operatorToken(i, from);
		default:
			return word(i, from);
		}
	}

	private int operatorToken(int i, int from) throws SQLException {
		Raw r = raw.get(i);
		String op = r.text;
		switch (op.charAt(0)) {
		case '(':
			add(LPAREN, r);
			depth++;
			if (depth >= betweenPending.length) {
				betweenPending = java.util.Arrays.copyOf(betweenPending, depth * 2);
			}
			betweenPending[depth] = 0;
			return i + 1;
		case ')':
			add(RPAREN, r);
			if (depth > 0) {
				betweenPending[depth] = 0;
				depth--;
			}
			return i + 1;
		case ',':
			add(COMMA, r);
			return i + 1;
		case '.':
			add(DOT, r);
			return i + 1;
		case '*':
			add(STAR, r);
			return i + 1;
		case '+':
			add(PLUS, r);
			return i + 1;
		case '-': {
			// a signed number after a sequence option keyword
			Raw next = at(i + 1);
			if (sequenceStmt && next != null && next.kind == NUM && next.start == r.end) {
				int last = lastId();
				if (last == START || last == INCREMENT || last == MINVALUE || last == MAXVALUE || last == RESTART
						|| last == CACHE) {
					Object v = negate((Number) next.value);
					add(next.text.indexOf('.') < 0 && next.text.indexOf('e') < 0 && next.text.indexOf('E') < 0 ? NUMBER : NUMBER2,
							v, r.start, next.end, 0);
					return i + 2;
				}
			}
			add(MINUS, r);
			return i + 1;
		}
		case '/':
			add(SLASH, r);
			return i + 1;
		case '%':
			add(PERCENT, r);
			return i + 1;
		case '$':
			add(DOLLAR, r);
			return i + 1;
		case '~':
			add(TILDE, r);
			return i + 1;
		case '^':
			add(BIT_OP, op, r.start, r.end, 69);
			return i + 1;
		case '&':
			if (accessLiterals()) {
				add(CONCAT, r);
			} else {
				add(BIT_OP, op, r.start, r.end, 67);
			}
			return i + 1;
		case '{':
			return openBrace(i);
		case '}':
			if (!braces.isEmpty() && braces.remove(braces.size() - 1).booleanValue()) {
				return i + 1; // end of {oj ...}
			}
			add(RBRACE, r);
			return i + 1;
		case '|':
			if (op.equals("||")) {
				add(CONCAT, r);
			} else {
				add(BIT_OP, op, r.start, r.end, 68);
			}
			return i + 1;
		case '=':
			if (op.equals("==")) {
				add(COMPARE_OP, op, r.start, r.end, 30);
				return i + 1;
			}
			// Access default values may be written "=expression"
			if (accessLiterals() && lastId() == SELECT && tokens.size() == 1) {
				return i + 1;
			}
			add(EQ, r);
			return i + 1;
		case '<':
			if (op.equals("<<")) {
				add(BIT_OP, op, r.start, r.end, 70);
			} else {
				add(COMPARE_OP, op, r.start, r.end, op.equals("<") ? 33 : op.equals("<=") ? 35 : 36);
			}
			return i + 1;
		case '>':
			if (op.equals(">>")) {
				add(BIT_OP, op, r.start, r.end, 71);
			} else {
				add(COMPARE_OP, op, r.start, r.end, op.equals(">") ? 32 : 34);
			}
			return i + 1;
		case '!':
			add(COMPARE_OP, op, r.start, r.end, 36);
			return i + 1;
		default:
			throw error("Unexpected '" + op + "'", r.start);
		}
	}

	private static Object negate(Number n) {
		if (n instanceof Integer) {
			return Integer.valueOf(-n.intValue());
		}
		if (n instanceof Long) {
			long l = n.longValue();
			return l == -(long) Integer.MIN_VALUE ? (Object) Integer.valueOf(Integer.MIN_VALUE) : (Object) Long.valueOf(-l);
		}
		if (n instanceof Double) {
			return Double.valueOf(-n.doubleValue());
		}
		BigDecimal b = ((BigDecimal) n).negate();
		return b.scale() == 0 && b.unscaledValue().bitLength() < 64 ? (Object) Long.valueOf(b.longValue()) : b;
	}

	private int openBrace(int i) {
		Raw r = raw.get(i);
		Raw next = at(i + 1);
		if (next != null && next.kind == WORD) {
			if (next.upper.equals("OJ")) {
				braces.add(Boolean.TRUE);
				return i + 2;
			}
			braces.add(Boolean.FALSE);
			add(LBRACE, r);
			if (next.upper.equals("CALL")) {
				add(CALL, next);
			} else {
				add(ESC_KW, next.text.toLowerCase(Locale.ROOT), next.start, next.end, 0);
			}
			return i + 2;
		}
		braces.add(Boolean.FALSE);
		add(LBRACE, r);
		return i + 1;
	}

	/** #date# of Access: turned into the JDBC escape {d '...'}, {t '...'} or {ts '...'}. */
	private void dateLiteral(Raw r) {
		String[] kindAndText = convertDate(r.text);
		add(LBRACE, "{", r.start, r.start, 0);
		add(ESC_KW, kindAndText[0], r.start, r.start, 0);
		add(STRING, kindAndText[1], r.start, r.end, 0);
		add(RBRACE, "}", r.end, r.end, 0);
	}

	/** Parses m/d/y or y-m-d dates with an optional h:m[:s] [AM|PM] time. */
	static String[] convertDate(String s) {
		String t = s.trim();
		int year = -1, month = 0, day = 0, hour = -1, minute = 0, second = 0;
		try {
			String datePart = t, timePart = null;
			int sp = t.indexOf(' ');
			if (t.indexOf(':') >= 0 && (sp < 0 || t.indexOf(':') < sp)) {
				datePart = null;
				timePart = t;
			} else if (sp >= 0) {
				datePart = t.substring(0, sp);
				timePart = t.substring(sp + 1).trim();
			}
			if (datePart != null) {
				String[] p = datePart.split("[-/.]");
				if (p.length != 3) {
					return new String[] { "ts", t };
				}
				if (p[0].length() == 4) {
					year = Integer.parseInt(p[0]);
					month = Integer.parseInt(p[1]);
					day = Integer.parseInt(p[2]);
				} else {
					month = Integer.parseInt(p[0]);
					day = Integer.parseInt(p[1]);
					year = Integer.parseInt(p[2]);
					if (p[2].length() <= 2) {
						year += year < 30 ? 2000 : 1900;
					}
				}
			}
			if (timePart != null) {
				String u = timePart.toUpperCase(Locale.ROOT);
				boolean pm = u.endsWith("PM"), am = u.endsWith("AM");
				if (pm || am) {
					u = u.substring(0, u.length() - 2).trim();
				}
				String[] p = u.split(":");
				hour = Integer.parseInt(p[0].trim());
				minute = p.length > 1 ? Integer.parseInt(p[1].trim()) : 0;
				second = p.length > 2 ? Integer.parseInt(p[2].trim()) : 0;
				if (pm && hour < 12) {
					hour += 12;
				} else if (am && hour == 12) {
					hour = 0;
				}
			}
		} catch (NumberFormatException e) {
			return new String[] { "ts", t };
		}
		String date = year < 0 ? null : String.format("%04d-%02d-%02d", year, month, day);
		String time = hour < 0 ? null : String.format("%02d:%02d:%02d", hour, minute, second);
		if (date == null) {
			return new String[] { "t", time };
		}
		if (time == null) {
			return new String[] { "d", date };
		}
		return new String[] { "ts", date + " " + time };
	}

	private int word(int i, int from) throws SQLException {
		Raw r = raw.get(i);
		String u = r.upper;
		// a word after a dot, or before ".name", is a name
		if (lastId() == DOT && i > from && raw.get(i - 1).kind == OP) {
			add(IDENT, r);
			return i + 1;
		}
		if (isOp(i + 1, ".")) {
			Raw after = at(i + 2);
			if (after != null && (after.kind == WORD || after.kind == QNAME || (after.kind == OP && after.text.equals("*")))) {
				add(IDENT, r);
				return i + 1;
			}
		}
		// the first word of a statement
		if (i == from) {
			if (u.equals("CREATE") && isWord(i + 1, "OR") && isWord(i + 2, "REPLACE")) {
				add(REPLACE, "REPLACE", r.start, raw.get(i + 2).end, 0);
				return i + 3;
			}
			Integer h = HEADS.get(u);
			if (h != null) {
				add(h.intValue(), r);
				return i + 1;
			}
		}
		int folded = fold(i, u);
		if (folded > 0) {
			return folded;
		}
		int id = contextual(i, u);
		if (id >= 0) {
			if (id != Integer.MAX_VALUE) {
				add(id, r);
			}
			return i + 1;
		}
		// integer types after AS in a sequence statement: the option 102 with the type code
		int[] type = TYPES.get(u);
		if (type != null) {
			if (sequenceStmt && lastId() == AS) {
				add(TYPE_INT, Integer.valueOf(type[1]), r.start, r.end, type[1]);
			} else {
				add(type[0], r.text, r.start, r.end, type[1]);
			}
			return i + 1;
		}
		Integer k = RESERVED.get(u);
		if (k != null) {
			int kid = k.intValue();
			if (kid == AND && betweenPending[depth] > 0) {
				betweenPending[depth]--;
				kid = BETWEEN_AND;
			}
			add(kid, r);
			return i + 1;
		}
		if (u.equals("TRUE") || u.equals("FALSE")) {
			add(BOOL_LIT, u.toLowerCase(Locale.ROOT), r.start, r.end, 0);
			return i + 1;
		}
		add(IDENT, r);
		return i + 1;
	}

	/** Multi-word forms; returns the index after them, or 0 when the word starts none. */
	private int fold(int i, String u) throws SQLException {
		Raw r = raw.get(i);
		if (u.equals("NOT")) {
			Raw n = at(i + 1);
			if (n != null && n.kind == WORD) {
				int id = negatable(n.upper);
				if (id >= 0) {
					addNegatable(id, Boolean.TRUE, r.start, n.end);
					return i + 2;
				}
			}
			return 0;
		}
		int id = negatable(u);
		if (id == IS_OP) {
			if (isWord(i + 1, "NOT")) {
				add(IS_OP, Boolean.TRUE, r.start, raw.get(i + 1).end, 0);
				return i + 2;
			}
			add(IS_OP, null, r.start, r.end, 0);
			return i + 1;
		}
		if (id >= 0) {
			addNegatable(id, null, r.start, r.end);
			return i + 1;
		}
		if (u.equals("IF")) {
			if (isWord(i + 1, "EXISTS")) {
				add(IF_EXISTS, "IF EXISTS", r.start, raw.get(i + 1).end, 0);
				return i + 2;
			}
			if (isWord(i + 1, "NOT") && isWord(i + 2, "EXISTS")) {
				add(IF_NOT_EXISTS, "IF NOT EXISTS", r.start, raw.get(i + 2).end, 0);
				return i + 3;
			}
			return 0;
		}
		if ((u.equals("GROUP") || u.equals("ORDER")) && isWord(i + 1, "BY")) {
			add(u.equals("GROUP") ? GROUP_BY : ORDER_BY, u + " BY", r.start, raw.get(i + 1).end, 0);
			return i + 2;
		}
		if ((u.equals("PRIMARY") || u.equals("FOREIGN")) && isWord(i + 1, "KEY")) {
			add(u.equals("PRIMARY") ? PRIMARY_KEY : FOREIGN_KEY, u + " KEY", r.start, raw.get(i + 1).end, 0);
			return i + 2;
		}
		if (u.equals("CONNECT") && isWord(i + 1, "BY")) {
			connectBy = true;
			if (isWord(i + 2, "NOCYCLE")) {
				add(CONNECT_BY, "CONNECT BY NOCYCLE", r.start, raw.get(i + 2).end, 1);
				return i + 3;
			}
			add(CONNECT_BY, "CONNECT BY", r.start, raw.get(i + 1).end, 0);
			return i + 2;
		}
		if (u.equals("START") && isWord(i + 1, "WITH")) {
			add(START, "START WITH", r.start, raw.get(i + 1).end, 0);
			return i + 2;
		}
		if (sequenceStmt && (u.equals("INCREMENT") && isWord(i + 1, "BY") || u.equals("RESTART") && isWord(i + 1, "WITH"))) {
			add(u.equals("INCREMENT") ? INCREMENT : RESTART, u + " " + raw.get(i + 1).upper, r.start, raw.get(i + 1).end, 0);
			return i + 2;
		}
		if (u.equals("UNION") || u.equals("EXCEPT") || u.equals("INTERSECT")
				|| (u.equals("MINUS") && (isWord(i + 1, "SELECT") || isOp(i + 1, "(")))) {
			int code = u.equals("UNION") ? SET_UNION : u.equals("INTERSECT") ? SET_INTERSECT : SET_EXCEPT;
			int end = r.end, next = i + 1;
			if (isWord(i + 1, "ALL")) {
				if (code == SET_UNION) {
					code = SET_UNION_ALL;
				}
				end = raw.get(i + 1).end;
				next = i + 2;
			} else if (isWord(i + 1, "DISTINCT")) {
				end = raw.get(i + 1).end;
				next = i + 2;
			}
			add(SET_OP, null, r.start, end, code);
			return next;
		}
		int join = join(i);
		if (join > 0) {
			return join;
		}
		if (u.equals("ON") && (isWord(i + 1, "DELETE") || isWord(i + 1, "UPDATE"))) {
			return referentialAction(i);
		}
		if (u.equals("DOUBLE") && isWord(i + 1, "PRECISION")) {
			add(TYPE_PLAIN, r.text, r.start, raw.get(i + 1).end, Types.DOUBLE);
			return i + 2;
		}
		if ((u.equals("CHARACTER") || u.equals("CHAR")) && isWord(i + 1, "VARYING")) {
			add(TYPE_CHARS, r.text, r.start, raw.get(i + 1).end, Types.VARCHAR);
			return i + 2;
		}
		if (u.equals("LONG") && (isWord(i + 1, "VARCHAR") || isWord(i + 1, "BINARY") || isWord(i + 1, "VARBINARY"))) {
			add(TYPE_LEN, r.text, r.start, raw.get(i + 1).end,
					isWord(i + 1, "VARCHAR") ? Types.LONGVARCHAR : Types.LONGVARBINARY);
			return i + 2;
		}
		if (u.equals("ESCAPE")) {
			Raw n = at(i + 1);
			if (n != null && n.kind == STR) {
				add(LBRACE, "{", r.start, r.start, 0);
				add(ESC_KW, "escape", r.start, r.end, 0);
				add(STRING, n.value, n.start, n.end, 0);
				add(RBRACE, "}", n.end, n.end, 0);
				return i + 2;
			}
			return 0;
		}
		if (u.equals("DELETE") && isOp(i + 1, "*") && isWord(i + 2, "FROM")) {
			add(DELETE, r);
			return i + 2;
		}
		if (u.equals("TRIM") && isOp(i + 1, "(") && hasFromInside(i + 1)) {
			add(TRIM, r);
			Raw side = at(i + 2);
			if (side != null && side.kind == WORD
					&& (side.upper.equals("LEADING") || side.upper.equals("TRAILING") || side.upper.equals("BOTH"))) {
				trimSideAt = i + 2;
			}
			return i + 1;
		}
		if (i == trimSideAt) {
			add(TRIM_SIDE, u, r.start, r.end, 0);
			return i + 1;
		}
		if (u.equals("INTERVAL") && lastId() == COMMA && depth > 0) {
			ParseValue comma = tokens.remove(tokens.size() - 1);
			add(INTERVAL_MARK, "INTERVAL", comma.start, r.end, 0);
			return i + 1;
		}
		if ((u.equals("COUNTER") || u.equals("AUTOINCREMENT") || u.equals("IDENTITY")) && tableDefStmt) {
			// "name COUNTER" as a column definition: an integer column numbered automatically
			int before = lastId(2);
			if (!u.equals("IDENTITY") && (before == LPAREN || before == COMMA || before == ADD || before == ALTER
					|| before == MODIFY) && isNameToken(lastId())) {
				add(KW_INT2, r.text, r.start, r.end, Types.INTEGER);
			}
			add(AUTO_INCREMENT, r);
			// IDENTITY(seed, increment) and AUTOINCREMENT(seed, increment) arguments are ignored
			if (isOp(i + 1, "(")) {
				int j = i + 2;
				while (j < segEnd && !isOp(j, ")")) {
					j++;
				}
				return Math.min(j + 1, segEnd);
			}
			return i + 1;
		}
		return 0;
	}

	private static boolean isNameToken(int id) {
		switch (id) {
		case IDENT:
		case TYPE_PLAIN:
		case TYPE_CHARS:
		case TYPE_LEN:
		case TYPE_DEC:
		case NUMBER_TYPE:
		case KW_INT2:
		case KW_CHAR1:
		case KW_CHAR2:
		case DATE:
		case TIME:
		case TIMESTAMP:
			return true;
		default:
			return false;
		}
	}

	private static int negatable(String u) {
		if (u.equals("IN")) {
			return IN_OP;
		}
		if (u.equals("LIKE")) {
			return LIKE_OP;
		}
		if (u.equals("ILIKE")) {
			return ILIKE_OP;
		}
		if (u.equals("BETWEEN")) {
			return BETWEEN_OP;
		}
		if (u.equals("EXISTS")) {
			return EXISTS_OP;
		}
		if (u.equals("IS")) {
			return IS_OP;
		}
		return -1;
	}

	private void addNegatable(int id, Boolean not, int start, int end) {
		if (id == BETWEEN_OP && afterOperand()) {
			betweenPending[depth]++;
		}
		add(id, not, start, end, 0);
	}

	/** True when the parenthesis at i encloses a FROM at its own level. */
	private boolean hasFromInside(int i) {
		int d = 0;
		for (int j = i; j < segEnd; j++) {
			Raw r = raw.get(j);
			if (r.kind == OP && r.text.equals("(")) {
				d++;
			} else if (r.kind == OP && r.text.equals(")")) {
				if (--d == 0) {
					return false;
				}
			} else if (d == 1 && r.kind == WORD && r.upper.equals("FROM")) {
				return true;
			}
		}
		return false;
	}

	/** [NATURAL] [INNER | CROSS | LEFT|RIGHT|FULL [OUTER]] JOIN; returns the index after it or 0. */
	private int join(int i) {
		int j = i;
		boolean natural = false;
		if (isWord(j, "NATURAL")) {
			natural = true;
			j++;
		}
		int kind = JOIN_INNER;
		if (isWord(j, "INNER")) {
			j++;
		} else if (isWord(j, "CROSS")) {
			kind = JOIN_CROSS;
			j++;
		} else if (isWord(j, "LEFT") || isWord(j, "RIGHT") || isWord(j, "FULL")) {
			kind = isWord(j, "LEFT") ? JOIN_LEFT : isWord(j, "RIGHT") ? JOIN_RIGHT : JOIN_FULL;
			j++;
			if (isWord(j, "OUTER")) {
				j++;
			}
		}
		if (!isWord(j, "JOIN")) {
			return 0;
		}
		add(JOIN_OP, natural ? Boolean.TRUE : null, raw.get(i).start, raw.get(j).end, kind);
		return j + 1;
	}

	/** ON UPDATE|DELETE CASCADE|RESTRICT|NO ACTION|SET NULL|SET DEFAULT, repeated. */
	private int referentialAction(int i) throws SQLException {
		int start = raw.get(i).start;
		int code = 0;
		int j = i;
		while (isWord(j, "ON") && (isWord(j + 1, "DELETE") || isWord(j + 1, "UPDATE"))) {
			boolean delete = isWord(j + 1, "DELETE");
			j += 2;
			if (isWord(j, "CASCADE")) {
				code |= delete ? REF_DELETE_CASCADE : REF_UPDATE_CASCADE;
				j++;
			} else if (isWord(j, "RESTRICT")) {
				j++;
			} else if (isWord(j, "NO") && isWord(j + 1, "ACTION")) {
				j += 2;
			} else if (isWord(j, "SET") && (isWord(j + 1, "NULL") || isWord(j + 1, "DEFAULT"))) {
				j += 2;
			} else {
				Raw r = at(j);
				throw error("Unknown referential action", r == null ? raw.get(j - 1).end : r.start);
			}
		}
		add(REF_ACTION, null, start, raw.get(j - 1).end, code);
		return j;
	}

	/**
	 * Keywords that depend on the kind of statement or on the neighbouring tokens; returns the
	 * terminal id, Integer.MAX_VALUE to drop the word, or -1 when the word is not one of them here.
	 */
	private int contextual(int i, String u) {
		int last = lastId();
		if (u.equals("CALL") && (last == LBRACE || (last == EQ && lastId(2) == PARAM))) {
			return CALL;
		}
		if ((u.equals("CATALOG") || u.equals("DATABASE") || u.equals("SCHEMA")) && (last == CREATE || last == DROP)) {
			return u.equals("CATALOG") ? CATALOG : u.equals("DATABASE") ? DATABASE : SCHEMA;
		}
		if ((u.equals("TEMPORARY") || u.equals("TEMP")) && (last == CREATE || last == REPLACE)) {
			return TEMPORARY;
		}
		if (u.equals("TRANSACTION") && (last == SET || last == START) && tokens.size() >= 1 && transactionStmt) {
			return TRANSACTION;
		}
		if (transactionStmt) {
			if (u.equals("ISOLATION")) {
				return ISOLATION;
			}
			if (u.equals("LEVEL")) {
				return LEVEL;
			}
			if (u.equals("READ")) {
				return READ;
			}
			if (u.equals("UNCOMMITTED")) {
				return UNCOMMITTED;
			}
			if (u.equals("COMMITTED")) {
				return COMMITTED;
			}
			if (u.equals("REPEATABLE")) {
				return REPEATABLE;
			}
			if (u.equals("SERIALIZABLE")) {
				return SERIALIZABLE;
			}
			if (u.equals("ONLY")) {
				return ONLY;
			}
			if (u.equals("WRITE")) {
				return WRITE;
			}
		}
		if (u.equals("SAVEPOINT") && (last == TO || last == RELEASE)) {
			return SAVEPOINT;
		}
		if (u.equals("TO") && (rollbackStmt || renameStmt || alterTableStmt)) {
			return TO;
		}
		if (sequenceStmt) {
			if (u.equals("INCREMENT")) {
				return INCREMENT;
			}
			if (u.equals("MINVALUE")) {
				return MINVALUE;
			}
			if (u.equals("MAXVALUE")) {
				return MAXVALUE;
			}
			if (u.equals("CACHE")) {
				return CACHE;
			}
			if (u.equals("CYCLE")) {
				return CYCLE;
			}
			if (u.equals("RESTART")) {
				return RESTART;
			}
			if (u.equals("START")) {
				return START;
			}
			if (u.equals("NO") && at(i + 1) != null && at(i + 1).kind == WORD) {
				return NO;
			}
		}
		if (alterTableStmt) {
			if (u.equals("ADD")) {
				return ADD;
			}
			if (u.equals("MODIFY")) {
				return MODIFY;
			}
			if (u.equals("RENAME")) {
				return RENAME;
			}
			if (u.equals("COLUMN") && (last == ADD || last == ALTER || last == MODIFY || last == DROP || last == RENAME)) {
				return Integer.MAX_VALUE;
			}
		}
		if (u.equals("COMMENT") && at(i + 1) != null && at(i + 1).kind == STR) {
			return COMMENT;
		}
		if (u.equals("AUTO_INCREMENT") && tableDefStmt) {
			return AUTO_INCREMENT;
		}
		if (u.equals("OUTFILE") && last == INTO) {
			return OUTFILE;
		}
		if (u.equals("ROLLUP") && last == WITH) {
			return ROLLUP;
		}
		if ((u.equals("PIVOT") || u.equals("UNPIVOT")) && isOp(i + 1, "(") && afterOperand()) {
			return u.equals("PIVOT") ? PIVOT : UNPIVOT;
		}
		if (u.equals("PRIOR") && (last == CONNECT_BY || (last == EQ && connectBy))) {
			return PRIOR;
		}
		if (u.equals("PERCENT") && last == NUMBER && lastId(2) == TOP) {
			return PERCENT;
		}
		return -1;
	}
}
