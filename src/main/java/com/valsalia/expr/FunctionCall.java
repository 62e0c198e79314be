package com.valsalia.expr;

import com.valsalia.global.SQLState;
import com.valsalia.global.SqlDateUtil;
import com.valsalia.global.StringCodec;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.common.SqlTypeUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * A call of a built-in scalar function. The function is identified by its id (the constants
 * below); findFunction maps a name, any of its aliases, to the id. Arguments are evaluated when
 * the call is; a NULL argument gives NULL except for CASE, IIF, NZ, ISNULL, COALESCE, IFNULL,
 * NULLIF, SWITCH, CHOOSE, ISNUMERIC and ISDATE, which handle NULL themselves.
 * <p>
 * Function ids (names in brackets are aliases):
 * <pre>
 *  -2 CASE (args: operand or null, when, then, ..., [else])
 *   0 ABS        1 SGN [SIGN]    2 INT          3 FIX          4 ROUND        5 SQR [SQRT]
 *   6 EXP        7 LOG [LN]      8 LOG10        9 SIN         10 COS         11 TAN
 *  12 ATN [ATAN]13 ASIN        14 ACOS        15 ATAN2       16 CEILING [CEIL] 17 FLOOR
 *  18 MOD       19 POWER [POW]  20 PI          21 RND [RAND]  22 DEGREES     23 RADIANS
 *  24 TRUNCATE [TRUNC]          25 COT
 *  30 ASC [ASCII]               31 CHR [CHAR, CHR$, CHRW]     32 LEFT [LEFT$]
 *  33 RIGHT [RIGHT$]            34 MID [MID$, SUBSTRING, SUBSTR]
 *  35 LEN [LENGTH, CHAR_LENGTH, CHARACTER_LENGTH]             36 UCASE [UPPER, UCASE$]
 *  37 LCASE [LOWER, LCASE$]     38 INSTR       39 INSTRREV    40 LOCATE [POSITION]
 *  41 REPLACE   42 CONCAT       43 SPACE [SPACE$]             44 STRING [STRING$]
 *  45 REPEAT [REPLICATE]        46 STRREVERSE [REVERSE]       47 LTRIM [LTRIM$]
 *  48 RTRIM [RTRIM$]            49 INSERT      50 STRCOMP     51 OCTET_LENGTH [LENB]
 *  52 HEX [HEX$]                53 OCT [OCT$]
 *  60 NOW [CURRENT_TIMESTAMP, SYSDATE, GETDATE]  61 DATE [CURDATE, CURRENT_DATE, DATE$]
 *  62 TIME [CURTIME, CURRENT_TIME, TIME$]        63 YEAR        64 MONTH
 *  65 DAY [DAYOFMONTH]          66 HOUR        67 MINUTE      68 SECOND      69 WEEKDAY
 *  70 DAYOFWEEK 71 DAYOFYEAR    72 WEEK        73 QUARTER     74 MONTHNAME   75 DAYNAME
 *  76 WEEKDAYNAME               77 DATEADD     78 DATEDIFF    79 DATEPART [EXTRACT]
 *  80 DATESERIAL81 TIMESERIAL   82 DATEVALUE   83 TIMEVALUE   84 TIMESTAMPADD
 *  85 TIMESTAMPDIFF             86 TIMER
 *  90 CSTR      91 CINT         92 CLNG        93 CDBL        94 CSNG        95 CDATE [CVDATE]
 *  96 CBOOL     97 CBYTE        98 CCUR        99 CDEC       100 VAL        101 FORMAT
 * 102 CAST [CONVERT] (args: value, Integer type code, Integer precision, Integer scale)
 * 103 TRIM [TRIM$] (args: value[, characters[, BOTH | LEADING | TRAILING]])
 * 104 IIF      105 NZ          106 ISNULL     107 COALESCE   108 IFNULL [NVL]
 * 109 NULLIF   110 ISNUMERIC   111 ISDATE     112 SWITCH     113 CHOOSE     114 GREATEST
 * 115 LEAST
 * </pre>
 * Date intervals (DATEADD, DATEDIFF, DATEPART, TIMESTAMPADD, TIMESTAMPDIFF, EXTRACT) are given as
 * text or a bare word: yyyy year, q quarter, m month, y day of year, d day, w weekday, ww week, h
 * hour, n minute, s second (also the spelled-out names and the JDBC SQL_TSI_ names).
 */
public class FunctionCall implements Expression, Serializable {

	private static final long serialVersionUID = 1L;

	public static final int CASE = -2;
	public static final int ABS = 0, SGN = 1, INT = 2, FIX = 3, ROUND = 4, SQR = 5, EXP = 6, LOG = 7, LOG10 = 8, SIN = 9, COS = 10,
			TAN = 11, ATN = 12, ASIN = 13, ACOS = 14, ATAN2 = 15, CEILING = 16, FLOOR = 17, MOD = 18, POWER = 19, PI = 20, RND = 21,
			DEGREES = 22, RADIANS = 23, TRUNCATE = 24, COT = 25;
	public static final int ASC = 30, CHR = 31, LEFT = 32, RIGHT = 33, MID = 34, LEN = 35, UCASE = 36, LCASE = 37, INSTR = 38,
			INSTRREV = 39, LOCATE = 40, REPLACE = 41, CONCAT = 42, SPACE = 43, STRING = 44, REPEAT = 45, STRREVERSE = 46, LTRIM = 47,
			RTRIM = 48, INSERT = 49, STRCOMP = 50, OCTET_LENGTH = 51, HEX = 52, OCT = 53;
	public static final int NOW = 60, DATE = 61, TIME = 62, YEAR = 63, MONTH = 64, DAY = 65, HOUR = 66, MINUTE = 67, SECOND = 68,
			WEEKDAY = 69, DAYOFWEEK = 70, DAYOFYEAR = 71, WEEK = 72, QUARTER = 73, MONTHNAME = 74, DAYNAME = 75, WEEKDAYNAME = 76,
			DATEADD = 77, DATEDIFF = 78, DATEPART = 79, DATESERIAL = 80, TIMESERIAL = 81, DATEVALUE = 82, TIMEVALUE = 83,
			TIMESTAMPADD = 84, TIMESTAMPDIFF = 85, TIMER = 86;
	public static final int CSTR = 90, CINT = 91, CLNG = 92, CDBL = 93, CSNG = 94, CDATE = 95, CBOOL = 96, CBYTE = 97, CCUR = 98,
			CDEC = 99, VAL = 100, FORMAT = 101, CAST = 102, TRIM = 103;
	public static final int IIF = 104, NZ = 105, ISNULL = 106, COALESCE = 107, IFNULL = 108, NULLIF = 109, ISNUMERIC = 110,
			ISDATE = 111, SWITCH = 112, CHOOSE = 113, GREATEST = 114, LEAST = 115;

	/** Result type taken from the first argument. */
	private static final int ARG0 = Integer.MIN_VALUE;
	/** Result type worked out per function in getType. */
	private static final int OWN = Integer.MIN_VALUE + 1;
	private static final int UNKNOWN = -80298029;

	private static final String[] NAMES = new String[116];
	private static final int[] MIN_ARGS = new int[116];
	/** -1: any number. */
	private static final int[] MAX_ARGS = new int[116];
	private static final int[] TYPES = new int[116];
	private static final HashMap IDS = new HashMap();

	private static void define(int id, int min, int max, int type, String names) {
		String[] all = names.split(" ");
		NAMES[id] = all[0];
		MIN_ARGS[id] = min;
		MAX_ARGS[id] = max;
		TYPES[id] = type;
		for (int i = 0; i < all.length; i++) {
			IDS.put(all[i], Integer.valueOf(id));
		}
	}

	static {
		define(ABS, 1, 1, ARG0, "ABS");
		define(SGN, 1, 1, Types.INTEGER, "SGN SIGN");
		define(INT, 1, 1, ARG0, "INT");
		define(FIX, 1, 1, ARG0, "FIX");
		define(ROUND, 1, 2, ARG0, "ROUND");
		define(SQR, 1, 1, Types.DOUBLE, "SQR SQRT");
		define(EXP, 1, 1, Types.DOUBLE, "EXP");
		define(LOG, 1, 2, Types.DOUBLE, "LOG LN");
		define(LOG10, 1, 1, Types.DOUBLE, "LOG10");
		define(SIN, 1, 1, Types.DOUBLE, "SIN");
		define(COS, 1, 1, Types.DOUBLE, "COS");
		define(TAN, 1, 1, Types.DOUBLE, "TAN");
		define(ATN, 1, 1, Types.DOUBLE, "ATN ATAN");
		define(ASIN, 1, 1, Types.DOUBLE, "ASIN");
		define(ACOS, 1, 1, Types.DOUBLE, "ACOS");
		define(ATAN2, 2, 2, Types.DOUBLE, "ATAN2");
		define(CEILING, 1, 1, ARG0, "CEILING CEIL");
		define(FLOOR, 1, 1, ARG0, "FLOOR");
		define(MOD, 2, 2, OWN, "MOD");
		define(POWER, 2, 2, Types.DOUBLE, "POWER POW");
		define(PI, 0, 0, Types.DOUBLE, "PI");
		define(RND, 0, 1, Types.DOUBLE, "RND RAND");
		define(DEGREES, 1, 1, Types.DOUBLE, "DEGREES");
		define(RADIANS, 1, 1, Types.DOUBLE, "RADIANS");
		define(TRUNCATE, 1, 2, ARG0, "TRUNCATE TRUNC");
		define(COT, 1, 1, Types.DOUBLE, "COT");

		define(ASC, 1, 1, Types.INTEGER, "ASC ASCII");
		define(CHR, 1, 1, Types.VARCHAR, "CHR CHAR CHR$ CHRW");
		define(LEFT, 2, 2, Types.VARCHAR, "LEFT LEFT$");
		define(RIGHT, 2, 2, Types.VARCHAR, "RIGHT RIGHT$");
		define(MID, 2, 3, Types.VARCHAR, "MID MID$ SUBSTRING SUBSTR");
		define(LEN, 1, 1, Types.INTEGER, "LEN LENGTH CHAR_LENGTH CHARACTER_LENGTH");
		define(UCASE, 1, 1, Types.VARCHAR, "UCASE UPPER UCASE$");
		define(LCASE, 1, 1, Types.VARCHAR, "LCASE LOWER LCASE$");
		define(INSTR, 2, 4, Types.INTEGER, "INSTR");
		define(INSTRREV, 2, 4, Types.INTEGER, "INSTRREV");
		define(LOCATE, 1, 3, Types.INTEGER, "LOCATE POSITION");
		define(REPLACE, 3, 6, Types.VARCHAR, "REPLACE");
		define(CONCAT, 1, -1, Types.VARCHAR, "CONCAT");
		define(SPACE, 1, 1, Types.VARCHAR, "SPACE SPACE$");
		define(STRING, 2, 2, Types.VARCHAR, "STRING STRING$");
		define(REPEAT, 2, 2, Types.VARCHAR, "REPEAT REPLICATE");
		define(STRREVERSE, 1, 1, Types.VARCHAR, "STRREVERSE REVERSE");
		define(LTRIM, 1, 1, Types.VARCHAR, "LTRIM LTRIM$");
		define(RTRIM, 1, 1, Types.VARCHAR, "RTRIM RTRIM$");
		define(INSERT, 4, 4, Types.VARCHAR, "INSERT");
		define(STRCOMP, 2, 3, Types.INTEGER, "STRCOMP");
		define(OCTET_LENGTH, 1, 1, Types.INTEGER, "OCTET_LENGTH LENB");
		define(HEX, 1, 1, Types.VARCHAR, "HEX HEX$");
		define(OCT, 1, 1, Types.VARCHAR, "OCT OCT$");

		define(NOW, 0, 0, Types.TIMESTAMP, "NOW CURRENT_TIMESTAMP SYSDATE GETDATE");
		define(DATE, 0, 1, Types.DATE, "DATE CURDATE CURRENT_DATE DATE$");
		define(TIME, 0, 1, Types.TIME, "TIME CURTIME CURRENT_TIME TIME$");
		define(YEAR, 1, 1, Types.INTEGER, "YEAR");
		define(MONTH, 1, 1, Types.INTEGER, "MONTH");
		define(DAY, 1, 1, Types.INTEGER, "DAY DAYOFMONTH");
		define(HOUR, 1, 1, Types.INTEGER, "HOUR");
		define(MINUTE, 1, 1, Types.INTEGER, "MINUTE");
		define(SECOND, 1, 1, Types.INTEGER, "SECOND");
		define(WEEKDAY, 1, 2, Types.INTEGER, "WEEKDAY");
		define(DAYOFWEEK, 1, 1, Types.INTEGER, "DAYOFWEEK");
		define(DAYOFYEAR, 1, 1, Types.INTEGER, "DAYOFYEAR");
		define(WEEK, 1, 2, Types.INTEGER, "WEEK");
		define(QUARTER, 1, 1, Types.INTEGER, "QUARTER");
		define(MONTHNAME, 1, 2, Types.VARCHAR, "MONTHNAME");
		define(DAYNAME, 1, 1, Types.VARCHAR, "DAYNAME");
		define(WEEKDAYNAME, 1, 3, Types.VARCHAR, "WEEKDAYNAME");
		define(DATEADD, 3, 3, Types.TIMESTAMP, "DATEADD");
		define(DATEDIFF, 2, 5, Types.INTEGER, "DATEDIFF");
		define(DATEPART, 2, 4, Types.INTEGER, "DATEPART EXTRACT");
		define(DATESERIAL, 3, 3, Types.DATE, "DATESERIAL");
		define(TIMESERIAL, 3, 3, Types.TIME, "TIMESERIAL");
		define(DATEVALUE, 1, 1, Types.DATE, "DATEVALUE");
		define(TIMEVALUE, 1, 1, Types.TIME, "TIMEVALUE");
		define(TIMESTAMPADD, 3, 3, Types.TIMESTAMP, "TIMESTAMPADD");
		define(TIMESTAMPDIFF, 3, 3, Types.INTEGER, "TIMESTAMPDIFF");
		define(TIMER, 0, 0, Types.DOUBLE, "TIMER");

		define(CSTR, 1, 1, Types.VARCHAR, "CSTR");
		define(CINT, 1, 1, Types.SMALLINT, "CINT");
		define(CLNG, 1, 1, Types.INTEGER, "CLNG");
		define(CDBL, 1, 1, Types.DOUBLE, "CDBL");
		define(CSNG, 1, 1, Types.REAL, "CSNG");
		define(CDATE, 1, 1, Types.TIMESTAMP, "CDATE CVDATE");
		define(CBOOL, 1, 1, Types.BIT, "CBOOL");
		define(CBYTE, 1, 1, Types.SMALLINT, "CBYTE");
		define(CCUR, 1, 1, Types.NUMERIC, "CCUR");
		define(CDEC, 1, 1, Types.NUMERIC, "CDEC");
		define(VAL, 1, 1, Types.DOUBLE, "VAL");
		define(FORMAT, 1, 4, Types.VARCHAR, "FORMAT FORMAT$");
		define(CAST, 2, 4, OWN, "CAST CONVERT");
		define(TRIM, 1, 3, Types.VARCHAR, "TRIM TRIM$");

		define(IIF, 3, 3, OWN, "IIF");
		define(NZ, 1, 2, OWN, "NZ");
		define(ISNULL, 1, 2, OWN, "ISNULL");
		define(COALESCE, 1, -1, OWN, "COALESCE");
		define(IFNULL, 2, 2, OWN, "IFNULL NVL");
		define(NULLIF, 2, 2, ARG0, "NULLIF");
		define(ISNUMERIC, 1, 1, Types.BIT, "ISNUMERIC");
		define(ISDATE, 1, 1, Types.BIT, "ISDATE");
		define(SWITCH, 2, -1, OWN, "SWITCH");
		define(CHOOSE, 2, -1, OWN, "CHOOSE");
		define(GREATEST, 1, -1, ARG0, "GREATEST");
		define(LEAST, 1, -1, ARG0, "LEAST");
	}

	/**
	 * The function id (see the class comment).
	 */
	public int functionId;

	private Object[] args;

	public FunctionCall(int functionId, Object[] args) {
		this.functionId = functionId;
		this.args = args == null ? new Object[0] : args;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Lookup and construction. //
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * The id of a function name (case-insensitive): -2 for CASE, -3 for a name that is not a
	 * built-in function. A known name with a wrong number of arguments throws.
	 */
	public static int findFunction(String name, Object[] args) throws SQLException {
		if (name == null) {
			return -3;
		}
		String key = name.trim().toUpperCase(Locale.ENGLISH);
		if (key.equals("CASE")) {
			return CASE;
		}
		Integer id = (Integer) IDS.get(key);
		if (id == null) {
			return -3;
		}
		int count = args == null ? 0 : args.length;
		int f = id.intValue();
		if (count < MIN_ARGS[f] || (MAX_ARGS[f] >= 0 && count > MAX_ARGS[f])) {
			String expected = MIN_ARGS[f] == MAX_ARGS[f] ? String.valueOf(MIN_ARGS[f])
					: MAX_ARGS[f] < 0 ? MIN_ARGS[f] + " or more" : MIN_ARGS[f] + " to " + MAX_ARGS[f];
			throw SQLState.SQLException("Function " + name + " takes " + expected + " argument(s), not " + count + ".", 139299);
		}
		return f;
	}

	/**
	 * Puts the parsed arguments in the form evaluate expects: no arguments become an empty array,
	 * POSITION(a IN b) becomes LOCATE(a, b), a bare word naming a date interval or a conversion
	 * type becomes its text, and CONVERT(value, type) gets its type code.
	 */
	public static Object[] prepareArguments(int func, Object[] args) throws SQLException {
		if (args == null) {
			return new Object[0];
		}
		switch (func) {
		case LOCATE:
			if (args.length == 1) {
				if (args[0] instanceof BinaryOperation && ((BinaryOperation) args[0]).operator == 40) {
					BinaryOperation in = (BinaryOperation) args[0];
					Object[] items = (Object[]) in.right;
					if (items[0] == null && items.length == 2) {
						return new Object[] { in.left, items[1] };
					}
				}
				throw SQLState.SQLException("POSITION needs the form POSITION(substring IN string).", 139299);
			}
			break;
		case DATEADD:
		case DATEDIFF:
		case DATEPART:
		case TIMESTAMPADD:
		case TIMESTAMPDIFF:
			if (args.length > 2 || func == DATEPART) {
				args[0] = wordOf(args[0]);
			}
			break;
		case CAST:
			if (args.length == 2) {
				// CONVERT(value, type)
				Object type = wordOf(args[1]);
				if (!(type instanceof String)) {
					throw SQLState.SQLException("CONVERT needs a type name, not " + args[1] + ".", 139299);
				}
				return new Object[] { args[0], Integer.valueOf(typeCode((String) type)), Integer.valueOf(0), Integer.valueOf(0) };
			}
			break;
		default:
			break;
		}
		return args;
	}

	/**
	 * A bare word parsed as a column reference (DAY, SQL_TSI_DAY, SQL_INTEGER ...) gives its name.
	 */
	private static Object wordOf(Object arg) {
		if (arg instanceof ColumnRef && ((ColumnRef) arg).getTarget() == null) {
			return ((ColumnRef) arg).getName();
		}
		return arg;
	}

	/**
	 * Whether the function takes any number of arguments.
	 */
	public static boolean acceptsAnyParameters(FunctionCall call) {
		return call.functionId >= 0 && MAX_ARGS[call.functionId] < 0;
	}

	/**
	 * Whether the value changes from one evaluation to the next (current date and time, random
	 * numbers), so the call must not be folded to a constant when it is parsed.
	 */
	public static boolean deferEvaluation(FunctionCall call) {
		switch (call.functionId) {
		case NOW:
		case RND:
		case TIMER:
			return true;
		case DATE:
		case TIME:
			return call.args.length == 0;
		default:
			return false;
		}
	}

	private static FunctionCall build(String name, Object[] args) throws SQLException {
		int id = findFunction(name, args);
		if (id < 0) {
			throw SQLState.SQLException("Function " + name + " is not supported in this form.", 213251);
		}
		return new FunctionCall(id, prepareArguments(id, args));
	}

	/**
	 * name(a keyword b 'text'): the three values are the arguments.
	 */
	public static FunctionCall createWithKeyword(String name, Object a, Object b, String text) throws SQLException {
		return build(name, new Object[] { a, b, text });
	}

	/**
	 * name(a FROM b FOR c), as SUBSTRING(s FROM start FOR length).
	 */
	public static FunctionCall createWithThreeArgs(String name, Object a, Object b, Object c) throws SQLException {
		return build(name, new Object[] { a, b, c });
	}

	/**
	 * name(a FROM b), as SUBSTRING(s FROM start) and EXTRACT(part FROM date).
	 */
	public static FunctionCall createWithTwoArgs(String name, Object a, Object b) throws SQLException {
		return build(name, new Object[] { a, b });
	}

	/**
	 * CAST(value AS type[(precision[, scale])]).
	 */
	public static FunctionCall createCast(Object value, String type, int precision, int scale) throws SQLException {
		return new FunctionCall(CAST, new Object[] { value, Integer.valueOf(typeCode(type)), Integer.valueOf(precision), Integer.valueOf(scale) });
	}

	/**
	 * TRIM([BOTH | LEADING | TRAILING] [characters] FROM value).
	 */
	public static FunctionCall createTrim(Object value, String characters, String side) throws SQLException {
		String s = side == null ? "BOTH" : side.trim().toUpperCase(Locale.ENGLISH);
		if (!s.equals("BOTH") && !s.equals("LEADING") && !s.equals("TRAILING")) {
			throw SQLState.SQLException("TRIM takes BOTH, LEADING or TRAILING, not " + side + ".", 139299);
		}
		return new FunctionCall(TRIM, new Object[] { value, characters == null ? " " : characters, s });
	}

	/**
	 * A JDBC escape {keyword value}: d, t and ts give a date, time or timestamp (a CAST when the
	 * value is a parameter), fn and oj the value itself, escape the escape Character of LIKE, and v
	 * a column reference by name.
	 */
	public static Object createEscaped(String keyword, Object value) throws SQLException {
		String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ENGLISH);
		if (k.equals("fn") || k.equals("oj")) {
			return value;
		}
		if (k.equals("d") || k.equals("t") || k.equals("ts")) {
			int type = k.equals("d") ? Types.DATE : k.equals("t") ? Types.TIME : Types.TIMESTAMP;
			if (value instanceof Expression) {
				return new FunctionCall(CAST, new Object[] { value, Integer.valueOf(type), Integer.valueOf(0), Integer.valueOf(0) });
			}
			if (value == null) {
				return null;
			}
			String text = BinaryOperation.toText(value, null).trim();
			switch (type) {
			case Types.DATE:
				return ValueConverter.toDate(text, null, null);
			case Types.TIME:
				return ValueConverter.toTime(text, null, null);
			default:
				return ValueConverter.toTimestamp(text, null, null);
			}
		}
		if (k.equals("escape")) {
			String text = value instanceof Character ? value.toString() : BinaryOperation.toText(value, null);
			if (text == null || text.length() != 1) {
				throw SQLState.SQLException("{escape '" + text + "'} needs exactly one character.", 0x22019);
			}
			return new Character(text.charAt(0));
		}
		if (k.equals("v")) {
			if (value instanceof String) {
				return new ColumnRef((String) value);
			}
			return value;
		}
		throw SQLState.SQLException("Unknown escape {" + keyword + " ...}.", 270336);
	}

	/**
	 * The java.sql.Types code of a type name of CAST or CONVERT, including the Access names and the
	 * JDBC SQL_ names.
	 */
	static int typeCode(String name) throws SQLException {
		String n = name == null ? "" : name.trim().toUpperCase(Locale.ENGLISH);
		if (n.startsWith("SQL_")) {
			n = n.substring(4);
		}
		int paren = n.indexOf('(');
		if (paren > 0) {
			n = n.substring(0, paren).trim();
		}
		n = n.replaceAll("\\s+", " ");
		if (n.equals("CHAR") || n.equals("CHARACTER") || n.equals("NCHAR") || n.equals("WCHAR")) {
			return Types.CHAR;
		}
		if (n.equals("VARCHAR") || n.equals("TEXT") || n.equals("STRING") || n.equals("NVARCHAR") || n.equals("WVARCHAR") || n.equals("VARCHAR2")
				|| n.equals("CHARACTER VARYING") || n.equals("CHAR VARYING")) {
			return Types.VARCHAR;
		}
		if (n.equals("MEMO") || n.equals("LONGTEXT") || n.equals("LONGVARCHAR") || n.equals("LONGCHAR") || n.equals("NTEXT") || n.equals("CLOB")
				|| n.equals("WLONGVARCHAR")) {
			return Types.LONGVARCHAR;
		}
		if (n.equals("INTEGER") || n.equals("INT") || n.equals("LONG") || n.equals("INT4") || n.equals("COUNTER") || n.equals("AUTOINCREMENT")) {
			return Types.INTEGER;
		}
		if (n.equals("SMALLINT") || n.equals("SHORT") || n.equals("INT2")) {
			return Types.SMALLINT;
		}
		if (n.equals("TINYINT") || n.equals("BYTE") || n.equals("INT1")) {
			return Types.TINYINT;
		}
		if (n.equals("BIGINT") || n.equals("INT8")) {
			return Types.BIGINT;
		}
		if (n.equals("REAL") || n.equals("SINGLE") || n.equals("FLOAT4")) {
			return Types.REAL;
		}
		if (n.equals("FLOAT")) {
			return Types.FLOAT;
		}
		if (n.equals("DOUBLE") || n.equals("DOUBLE PRECISION") || n.equals("FLOAT8") || n.equals("NUMBER")) {
			return Types.DOUBLE;
		}
		if (n.equals("DECIMAL") || n.equals("DEC")) {
			return Types.DECIMAL;
		}
		if (n.equals("NUMERIC")) {
			return Types.NUMERIC;
		}
		if (n.equals("CURRENCY") || n.equals("MONEY")) {
			return 1112;
		}
		if (n.equals("DATE")) {
			return Types.DATE;
		}
		if (n.equals("TIME")) {
			return Types.TIME;
		}
		if (n.equals("TIMESTAMP") || n.equals("DATETIME") || n.equals("SMALLDATETIME")) {
			return Types.TIMESTAMP;
		}
		if (n.equals("BIT") || n.equals("YESNO") || n.equals("LOGICAL")) {
			return Types.BIT;
		}
		if (n.equals("BOOLEAN") || n.equals("BOOL")) {
			return Types.BOOLEAN;
		}
		if (n.equals("BINARY")) {
			return Types.BINARY;
		}
		if (n.equals("VARBINARY")) {
			return Types.VARBINARY;
		}
		if (n.equals("LONGVARBINARY") || n.equals("LONGBINARY") || n.equals("IMAGE") || n.equals("OLEOBJECT") || n.equals("BLOB")
				|| n.equals("GENERAL")) {
			return Types.LONGVARBINARY;
		}
		if (n.equals("GUID") || n.equals("UNIQUEIDENTIFIER")) {
			return 1117;
		}
		throw SQLState.SQLException("Unknown type " + name + " in CAST or CONVERT.", 139299);
	}

	// /////////////////////////////////////////////////////////////////////////
	// Expression. //
	// /////////////////////////////////////////////////////////////////////////

	public Object[] getParameters() {
		return args;
	}

	public Object evaluate(int flag, String cs) throws SQLException {
		switch (functionId) {
		case CASE:
			return evaluateCase(flag, cs);
		case IIF:
			return resolve(truth(resolve(args[0], flag, cs)) ? args[1] : args[2], flag, cs);
		case NZ: {
			Object v = resolve(args[0], flag, cs);
			if (v != null) {
				return v;
			}
			return args.length > 1 ? resolve(args[1], flag, cs) : "";
		}
		case ISNULL:
			if (args.length == 1) {
				return resolve(args[0], flag, cs) == null ? Boolean.TRUE : Boolean.FALSE;
			}
			// fall through: ISNULL(value, replacement)
		case IFNULL:
		case COALESCE:
			for (int i = 0; i < args.length; i++) {
				Object v = resolve(args[i], flag, cs);
				if (v != null) {
					return v;
				}
			}
			return null;
		case NULLIF: {
			Object a = resolve(args[0], flag, cs);
			Object b = resolve(args[1], flag, cs);
			if (a == null || b == null) {
				return a;
			}
			return Boolean.TRUE.equals(BinaryOperation.apply(37, a, b, flag, cs)) ? null : a;
		}
		case SWITCH:
			for (int i = 0; i + 1 < args.length; i += 2) {
				if (truth(resolve(args[i], flag, cs))) {
					return resolve(args[i + 1], flag, cs);
				}
			}
			return null;
		case CHOOSE: {
			Object i = resolve(args[0], flag, cs);
			if (i == null) {
				return null;
			}
			long index = (long) fix(number(i, cs));
			return index >= 1 && index < args.length ? resolve(args[(int) index], flag, cs) : null;
		}
		case ISNUMERIC:
			return isNumeric(resolve(args[0], flag, cs), cs) ? Boolean.TRUE : Boolean.FALSE;
		case ISDATE:
			return isDate(resolve(args[0], flag, cs), cs) ? Boolean.TRUE : Boolean.FALSE;
		default:
			break;
		}
		Object[] v = new Object[args.length];
		for (int i = 0; i < v.length; i++) {
			v[i] = resolve(args[i], flag, cs);
			if (v[i] == null) {
				return null;
			}
		}
		if (functionId <= COT) {
			return evaluateNumeric(v, cs);
		}
		if (functionId <= OCT) {
			return evaluateString(v, flag, cs);
		}
		if (functionId <= TIMER) {
			return evaluateDate(v, cs);
		}
		return evaluateConversion(v, flag, cs);
	}

	private static Object resolve(Object arg, int flag, String cs) throws SQLException {
		return ExpressionUtil.resolve(arg, flag, cs);
	}

	/**
	 * CASE operand WHEN value THEN result ... ELSE result END compares with ==, and a searched CASE
	 * (no operand) takes the first condition that is TRUE; NULL never matches.
	 */
	private Object evaluateCase(int flag, String cs) throws SQLException {
		int pairs = (args.length - 1) / 2;
		Object operand = args[0] == null ? null : resolve(args[0], flag, cs);
		for (int i = 0; i < pairs; i++) {
			Object when = resolve(args[1 + 2 * i], flag, cs);
			boolean match;
			if (args[0] == null) {
				match = truth(when);
			} else {
				match = operand != null && when != null && Boolean.TRUE.equals(BinaryOperation.apply(37, operand, when, flag, cs));
			}
			if (match) {
				return resolve(args[2 + 2 * i], flag, cs);
			}
		}
		return (args.length - 1) % 2 == 1 ? resolve(args[args.length - 1], flag, cs) : null;
	}

	/**
	 * A condition value: NULL and FALSE are not true; numbers are true when not zero.
	 */
	private static boolean truth(Object v) throws SQLException {
		if (v == null) {
			return false;
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		return ValueConverter.toBoolean(v);
	}

	// /////////////////////////////////////////////////////////////////////////
	// Numeric functions. //
	// /////////////////////////////////////////////////////////////////////////

	private Object evaluateNumeric(Object[] v, String cs) throws SQLException {
		switch (functionId) {
		case PI:
			return ValueConverter.doubleObject(Math.PI);
		case RND:
			return ValueConverter.doubleObject(Math.random());
		default:
			break;
		}
		Number x = number(v[0], cs);
		switch (functionId) {
		case ABS:
			if (x instanceof BigDecimal) {
				return ((BigDecimal) x).abs();
			}
			if (x instanceof BigInteger) {
				return ((BigInteger) x).abs();
			}
			if (ExpressionUtil.isIntegral(x)) {
				return integral(Math.abs(x.longValue()), x);
			}
			return floating(Math.abs(ExpressionUtil.toDouble(x)), x);
		case SGN: {
			int sign = x instanceof BigDecimal ? ((BigDecimal) x).signum() : x instanceof BigInteger ? ((BigInteger) x).signum()
					: (int) Math.signum(ExpressionUtil.toDouble(x));
			return ValueConverter.intObject(sign);
		}
		case INT:
		case FLOOR:
			return roundTo(x, 0, BigDecimal.ROUND_FLOOR);
		case CEILING:
			return roundTo(x, 0, BigDecimal.ROUND_CEILING);
		case FIX:
			return roundTo(x, 0, BigDecimal.ROUND_DOWN);
		case ROUND:
			// Rounds half to even, like the Round of the Access dialect: ROUND(2.5) is 2.
			return roundTo(x, v.length > 1 ? toInt(v[1], cs) : 0, BigDecimal.ROUND_HALF_EVEN);
		case TRUNCATE:
			return roundTo(x, v.length > 1 ? toInt(v[1], cs) : 0, BigDecimal.ROUND_DOWN);
		case MOD: {
			Number y = number(v[1], cs);
			if (ExpressionUtil.isIntegral(x) && ExpressionUtil.isIntegral(y)) {
				if (y.longValue() == 0) {
					return null;
				}
				long r = x.longValue() % y.longValue();
				return (x instanceof Long || y instanceof Long || x instanceof BigInteger || y instanceof BigInteger) ? (Object) ValueConverter.longObject(r)
						: (Object) ValueConverter.intObject((int) r);
			}
			if (x instanceof BigDecimal || y instanceof BigDecimal) {
				BigDecimal d = ValueConverter.toBigDecimal(y, cs);
				return d.signum() == 0 ? null : ValueConverter.toBigDecimal(x, cs).remainder(d);
			}
			double d = ExpressionUtil.toDouble(y);
			return d == 0 ? null : ValueConverter.doubleObject(ExpressionUtil.toDouble(x) % d);
		}
		default:
			break;
		}
		double d = ExpressionUtil.toDouble(x);
		double r;
		switch (functionId) {
		case SQR:
			if (d < 0) {
				return null;
			}
			r = Math.sqrt(d);
			break;
		case EXP:
			r = Math.exp(d);
			break;
		case LOG:
			if (v.length > 1) {
				// LOG(base, x)
				double y = ExpressionUtil.toDouble(number(v[1], cs));
				if (d <= 0 || d == 1 || y <= 0) {
					return null;
				}
				r = Math.log(y) / Math.log(d);
			} else {
				if (d <= 0) {
					return null;
				}
				r = Math.log(d);
			}
			break;
		case LOG10:
			if (d <= 0) {
				return null;
			}
			r = Math.log10(d);
			break;
		case SIN:
			r = Math.sin(d);
			break;
		case COS:
			r = Math.cos(d);
			break;
		case TAN:
			r = Math.tan(d);
			break;
		case COT:
			r = 1 / Math.tan(d);
			break;
		case ATN:
			r = Math.atan(d);
			break;
		case ASIN:
			if (d < -1 || d > 1) {
				return null;
			}
			r = Math.asin(d);
			break;
		case ACOS:
			if (d < -1 || d > 1) {
				return null;
			}
			r = Math.acos(d);
			break;
		case ATAN2:
			r = Math.atan2(d, ExpressionUtil.toDouble(number(v[1], cs)));
			break;
		case POWER:
			r = Math.pow(d, ExpressionUtil.toDouble(number(v[1], cs)));
			break;
		case DEGREES:
			r = Math.toDegrees(d);
			break;
		case RADIANS:
			r = Math.toRadians(d);
			break;
		default:
			throw SQLState.SQLException("Inner error: function id " + functionId, 139264);
		}
		if (Double.isNaN(r) || Double.isInfinite(r)) {
			return null;
		}
		return ValueConverter.doubleObject(r);
	}

	/**
	 * A numeric value: numbers as they are, TRUE as -1 and FALSE as 0, text parsed as a double.
	 */
	private static Number number(Object v, String cs) throws SQLException {
		if (v instanceof Number) {
			return (Number) v;
		}
		if (v instanceof Boolean) {
			return ValueConverter.intObject(((Boolean) v).booleanValue() ? -1 : 0);
		}
		if (v instanceof java.util.Date) {
			throw SQLState.transferValueException(v, "a number");
		}
		String s = BinaryOperation.toText(v, cs).trim();
		try {
			return ValueConverter.doubleObject(Double.parseDouble(s));
		} catch (NumberFormatException ex) {
			throw SQLState.transferValueException(v, "a number");
		}
	}

	private static int toInt(Object v, String cs) throws SQLException {
		Number n = number(v, cs);
		if (ExpressionUtil.isIntegral(n)) {
			return n.intValue();
		}
		return (int) Math.rint(ExpressionUtil.toDouble(n));
	}

	private static double fix(Number n) {
		double d = ExpressionUtil.toDouble(n);
		return d < 0 ? Math.ceil(d) : Math.floor(d);
	}

	/**
	 * A long result in the class of the argument where it fits.
	 */
	private static Number integral(long value, Number like) {
		if ((like instanceof Integer || like instanceof Short || like instanceof Byte) && value <= Integer.MAX_VALUE && value >= Integer.MIN_VALUE) {
			if (like instanceof Short && value <= Short.MAX_VALUE && value >= Short.MIN_VALUE) {
				return new Short((short) value);
			}
			return ValueConverter.intObject((int) value);
		}
		return ValueConverter.longObject(value);
	}

	private static Number floating(double value, Number like) {
		if (like instanceof Float) {
			return new Float((float) value);
		}
		return ValueConverter.doubleObject(value);
	}

	/**
	 * Rounds to the given number of decimals (negative: tens, hundreds ...) and keeps the class of
	 * the argument.
	 */
	private static Number roundTo(Number x, int decimals, int mode) {
		if (ExpressionUtil.isIntegral(x) && decimals >= 0) {
			return x;
		}
		if (x instanceof BigDecimal || x instanceof BigInteger) {
			BigDecimal d = x instanceof BigDecimal ? (BigDecimal) x : new BigDecimal((BigInteger) x);
			d = d.setScale(decimals, mode);
			return decimals < 0 ? d.setScale(0) : d;
		}
		if (ExpressionUtil.isIntegral(x)) {
			return integral(new BigDecimal(x.longValue()).setScale(decimals, mode).longValue(), x);
		}
		double d = ExpressionUtil.toDouble(x);
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return x;
		}
		return floating(new BigDecimal(Double.toString(d)).setScale(decimals, mode).doubleValue(), x);
	}

	// /////////////////////////////////////////////////////////////////////////
	// String functions. //
	// /////////////////////////////////////////////////////////////////////////

	private Object evaluateString(Object[] v, int flag, String cs) throws SQLException {
		switch (functionId) {
		case CHR:
			return String.valueOf((char) toInt(v[0], cs));
		case SPACE:
			return repeat(" ", count(v[0], cs));
		case STRING: {
			String c = v[1] instanceof Number ? String.valueOf((char) ((Number) v[1]).intValue()) : text(v[1], cs);
			if (c.length() == 0) {
				throw SQLState.SQLException("STRING needs a character.", 139299);
			}
			return repeat(c.substring(0, 1), count(v[0], cs));
		}
		case CONCAT: {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < v.length; i++) {
				sb.append(text(v[i], cs));
			}
			return sb.toString();
		}
		case HEX:
		case OCT: {
			long n = Math.round(ExpressionUtil.toDouble(number(v[0], cs)));
			if (n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE) {
				// a negative value is written in 32-bit two's complement: HEX(-1) is FFFFFFFF
				return (functionId == HEX ? Integer.toHexString((int) n) : Integer.toOctalString((int) n)).toUpperCase();
			}
			return (functionId == HEX ? Long.toHexString(n) : Long.toOctalString(n)).toUpperCase();
		}
		case OCTET_LENGTH:
			if (v[0] instanceof byte[]) {
				return ValueConverter.intObject(((byte[]) v[0]).length);
			}
			return ValueConverter.intObject(StringCodec.encode(text(v[0], cs), cs).length);
		default:
			break;
		}
		String s = text(v[0], cs);
		boolean ignoreCase = (flag & 8) != 0;
		switch (functionId) {
		case ASC:
			return s.length() == 0 ? null : ValueConverter.intObject(s.charAt(0));
		case LEFT: {
			int n = count(v[1], cs);
			return n >= s.length() ? s : s.substring(0, n);
		}
		case RIGHT: {
			int n = count(v[1], cs);
			return n >= s.length() ? s : s.substring(s.length() - n);
		}
		case MID: {
			// Positions count from 1; a start before 1 or a length past the end is cut to the text.
			long start = toInt(v[1], cs);
			long end = v.length > 2 ? start + count(v[2], cs) : s.length() + 1L;
			int from = (int) Math.max(1, Math.min(start, s.length() + 1L)) - 1;
			int to = (int) Math.max(from, Math.min(end - 1, s.length()));
			return s.substring(from, to);
		}
		case LEN:
			return ValueConverter.intObject(s.length());
		case UCASE:
			return s.toUpperCase();
		case LCASE:
			return s.toLowerCase();
		case LTRIM:
			return trim(s, " ", true, false);
		case RTRIM:
			return trim(s, " ", false, true);
		case STRREVERSE:
			return new StringBuffer(s).reverse().toString();
		case REPEAT:
			return repeat(s, count(v[1], cs));
		case INSTR: {
			// INSTR(s1, s2) or INSTR(start, s1, s2[, compare])
			int start = 1;
			String within = s;
			String find;
			if (v.length == 2) {
				find = text(v[1], cs);
			} else {
				start = toInt(v[0], cs);
				within = text(v[1], cs);
				find = text(v[2], cs);
				if (v.length > 3) {
					ignoreCase = toInt(v[3], cs) == 1;
				}
			}
			if (start < 1) {
				throw SQLState.SQLException("INSTR start must be 1 or more, not " + start + ".", 139299);
			}
			if (start > within.length()) {
				return ValueConverter.intObject(0);
			}
			if (find.length() == 0) {
				return ValueConverter.intObject(start);
			}
			return ValueConverter.intObject(indexOf(within, find, start - 1, ignoreCase) + 1);
		}
		case INSTRREV: {
			// INSTRREV(s1, s2[, start[, compare]]), start -1 for the end
			String find = text(v[1], cs);
			int start = v.length > 2 ? toInt(v[2], cs) : -1;
			if (v.length > 3) {
				ignoreCase = toInt(v[3], cs) == 1;
			}
			if (start == -1) {
				start = s.length();
			}
			if (start < 1) {
				throw SQLState.SQLException("INSTRREV start must be 1 or more, or -1, not " + start + ".", 139299);
			}
			if (start > s.length()) {
				return ValueConverter.intObject(0);
			}
			if (find.length() == 0) {
				return ValueConverter.intObject(start);
			}
			for (int i = start - find.length(); i >= 0; i--) {
				if (s.regionMatches(ignoreCase, i, find, 0, find.length())) {
					return ValueConverter.intObject(i + 1);
				}
			}
			return ValueConverter.intObject(0);
		}
		case LOCATE: {
			// LOCATE(find, s[, start])
			String within = text(v[1], cs);
			int start = v.length > 2 ? toInt(v[2], cs) : 1;
			if (start < 1 || start > within.length() + 1) {
				return ValueConverter.intObject(0);
			}
			return ValueConverter.intObject(indexOf(within, s, start - 1, ignoreCase) + 1);
		}
		case REPLACE: {
			// REPLACE(s, find, replacement[, start[, count[, compare]]]); the result starts at start
			String find = text(v[1], cs);
			String replacement = text(v[2], cs);
			int start = v.length > 3 ? toInt(v[3], cs) : 1;
			int limit = v.length > 4 ? toInt(v[4], cs) : -1;
			if (v.length > 5) {
				ignoreCase = toInt(v[5], cs) == 1;
			}
			if (start < 1) {
				throw SQLState.SQLException("REPLACE start must be 1 or more, not " + start + ".", 139299);
			}
			if (start > s.length()) {
				return "";
			}
			s = s.substring(start - 1);
			if (find.length() == 0 || limit == 0) {
				return s;
			}
			StringBuffer sb = new StringBuffer();
			int from = 0;
			int done = 0;
			int at;
			while ((limit < 0 || done < limit) && (at = indexOf(s, find, from, ignoreCase)) >= 0) {
				sb.append(s, from, at).append(replacement);
				from = at + find.length();
				done++;
			}
			return sb.append(s.substring(from)).toString();
		}
		case INSERT: {
			// INSERT(s, start, length, s2): length characters from start are replaced by s2
			int start = toInt(v[1], cs);
			int length = count(v[2], cs);
			String s2 = text(v[3], cs);
			if (start < 1 || start > s.length() + 1) {
				return s;
			}
			int end = Math.min(s.length(), start - 1 + length);
			return s.substring(0, start - 1) + s2 + s.substring(end);
		}
		case STRCOMP: {
			if (v.length > 2) {
				ignoreCase = toInt(v[2], cs) == 1;
			}
			String t = text(v[1], cs);
			int c = ignoreCase ? s.compareToIgnoreCase(t) : s.compareTo(t);
			return ValueConverter.intObject(c < 0 ? -1 : c > 0 ? 1 : 0);
		}
		default:
			throw SQLState.SQLException("Inner error: function id " + functionId, 139264);
		}
	}

	private static String text(Object v, String cs) throws SQLException {
		return BinaryOperation.toText(v, cs);
	}

	/**
	 * A count or length argument: rounded, not negative.
	 */
	private static int count(Object v, String cs) throws SQLException {
		int n = toInt(v, cs);
		if (n < 0) {
			throw SQLState.SQLException("A length or count can't be negative: " + n + ".", 139299);
		}
		return n;
	}

	private static String repeat(String s, int times) {
		StringBuffer sb = new StringBuffer(s.length() * times);
		for (int i = 0; i < times; i++) {
			sb.append(s);
		}
		return sb.toString();
	}

	private static int indexOf(String within, String find, int from, boolean ignoreCase) {
		if (!ignoreCase) {
			return within.indexOf(find, from);
		}
		for (int i = from; i + find.length() <= within.length(); i++) {
			if (within.regionMatches(true, i, find, 0, find.length())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Removes whole copies of chars from the start and/or the end.
	 */
	private static String trim(String s, String chars, boolean leading, boolean trailing) {
		if (chars.length() == 0) {
			return s;
		}
		int begin = 0;
		int end = s.length();
		if (leading) {
			while (begin + chars.length() <= end && s.startsWith(chars, begin)) {
				begin += chars.length();
			}
		}
		if (trailing) {
			while (end - chars.length() >= begin && s.startsWith(chars, end - chars.length())) {
				end -= chars.length();
			}
		}
		return s.substring(begin, end);
	}

	// /////////////////////////////////////////////////////////////////////////
	// Date functions. //
	// /////////////////////////////////////////////////////////////////////////

	private static final String[] DAY_NAMES = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
	private static final String[] MONTH_NAMES = { "January", "February", "March", "April", "May", "June", "July", "August", "September",
			"October", "November", "December" };

	/** Quarter and weekday as interval codes beside the Calendar fields. */
	private static final int QUARTER_OF_YEAR = 302;

	private Object evaluateDate(Object[] v, String cs) throws SQLException {
		switch (functionId) {
		case NOW:
			return SqlDateUtil.currentTimestamp();
		case DATE:
			if (v.length == 0) {
				return SqlDateUtil.currentSqlDate();
			}
			return dateOnly(date(v[0], cs));
		case TIME:
			if (v.length == 0) {
				return SqlDateUtil.currentSqlTime();
			}
			return timeOnly(date(v[0], cs));
		case TIMER: {
			Calendar cal = Calendar.getInstance();
			double seconds = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND)
					+ cal.get(Calendar.MILLISECOND) / 1000.0;
			return ValueConverter.doubleObject(seconds);
		}
		case DATESERIAL: {
			int y = toInt(v[0], cs);
			if (y >= 0 && y < 30) {
				y += 2000;
			} else if (y >= 30 && y < 100) {
				y += 1900;
			}
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set(y, 0, 1);
			cal.add(Calendar.MONTH, toInt(v[1], cs) - 1);
			cal.add(Calendar.DATE, toInt(v[2], cs) - 1);
			return ValueConverter.dateFromMillis(cal.getTimeInMillis());
		}
		case TIMESERIAL: {
			long seconds = toInt(v[0], cs) * 3600L + toInt(v[1], cs) * 60L + toInt(v[2], cs);
			seconds = Math.floorMod(seconds, 86400L);
			Calendar cal = Calendar.getInstance();
			cal.clear();
			cal.set(1970, 0, 1, (int) (seconds / 3600), (int) (seconds / 60 % 60), (int) (seconds % 60));
			return new Time(cal.getTimeInMillis());
		}
		case DATEVALUE:
			return dateOnly(date(v[0], cs));
		case TIMEVALUE:
			return timeOnly(date(v[0], cs));
		case MONTHNAME: {
			boolean abbreviate = v.length > 1 && truth(v[1]);
			int month = v[0] instanceof java.util.Date ? calendar(date(v[0], cs)).get(Calendar.MONTH) + 1 : toInt(v[0], cs);
			if (month < 1 || month > 12) {
				throw SQLState.SQLException("MONTHNAME needs a month from 1 to 12, not " + month + ".", 139299);
			}
			String name = MONTH_NAMES[month - 1];
			return abbreviate ? name.substring(0, 3) : name;
		}
		case DAYNAME:
			return DAY_NAMES[calendar(date(v[0], cs)).get(Calendar.DAY_OF_WEEK) - 1];
		case WEEKDAYNAME: {
			int day = toInt(v[0], cs);
			boolean abbreviate = v.length > 1 && truth(v[1]);
			int first = v.length > 2 ? firstDay(v[2], cs) : 1;
			if (day < 1 || day > 7) {
				throw SQLState.SQLException("WEEKDAYNAME needs a day from 1 to 7, not " + day + ".", 139299);
			}
			String name = DAY_NAMES[(day - 1 + first - 1) % 7];
			return abbreviate ? name.substring(0, 3) : name;
		}
		case DATEADD:
		case TIMESTAMPADD:
			return dateAdd(interval(v[0], cs), number(v[1], cs), date(v[2], cs));
		case DATEDIFF:
			if (v.length == 2) {
				// DATEDIFF(date1, date2): the days from date2 to date1
				return ValueConverter.intObject((int) (epochDay(date(v[0], cs)) - epochDay(date(v[1], cs))));
			}
			return boundaries(interval(v[0], cs), date(v[1], cs), date(v[2], cs), v.length > 3 ? firstDay(v[3], cs) : 1);
		case TIMESTAMPDIFF:
			return elapsed(interval(v[0], cs), date(v[1], cs), date(v[2], cs));
		case DATEPART:
			return ValueConverter.intObject(datePart(interval(v[0], cs), date(v[1], cs), v.length > 2 ? firstDay(v[2], cs) : 1));
		default:
			break;
		}
		java.util.Date d = date(v[0], cs);
		switch (functionId) {
		case YEAR:
			return ValueConverter.intObject(datePart(Calendar.YEAR, d, 1));
		case MONTH:
			return ValueConverter.intObject(datePart(Calendar.MONTH, d, 1));
		case DAY:
			return ValueConverter.intObject(datePart(Calendar.DAY_OF_MONTH, d, 1));
		case HOUR:
			return ValueConverter.intObject(datePart(Calendar.HOUR_OF_DAY, d, 1));
		case MINUTE:
			return ValueConverter.intObject(datePart(Calendar.MINUTE, d, 1));
		case SECOND:
			return ValueConverter.intObject(datePart(Calendar.SECOND, d, 1));
		case WEEKDAY:
			return ValueConverter.intObject(datePart(Calendar.DAY_OF_WEEK, d, v.length > 1 ? firstDay(v[1], cs) : 1));
		case DAYOFWEEK:
			return ValueConverter.intObject(datePart(Calendar.DAY_OF_WEEK, d, 1));
		case DAYOFYEAR:
			return ValueConverter.intObject(datePart(Calendar.DAY_OF_YEAR, d, 1));
		case WEEK:
			return ValueConverter.intObject(datePart(Calendar.WEEK_OF_YEAR, d, 1));
		case QUARTER:
			return ValueConverter.intObject(datePart(QUARTER_OF_YEAR, d, 1));
		default:
			throw SQLState.SQLException("Inner error: function id " + functionId, 139264);
		}
	}

	private static java.util.Date date(Object v, String cs) throws SQLException {
		java.util.Date d = ValueConverter.toUtilDate(v instanceof char[] || v instanceof byte[] ? (Object) text(v, cs) : v, cs);
		if (d == null) {
			throw SQLState.transferValueException(v, "a date");
		}
		return d;
	}

	private static Calendar calendar(java.util.Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		return cal;
	}

	private static java.sql.Date dateOnly(java.util.Date d) {
		Calendar cal = calendar(d);
		int y = cal.get(Calendar.YEAR), m = cal.get(Calendar.MONTH), day = cal.get(Calendar.DAY_OF_MONTH);
		int era = cal.get(Calendar.ERA);
		cal.clear();
		cal.set(Calendar.ERA, era);
		cal.set(y, m, day);
		return ValueConverter.dateFromMillis(cal.getTimeInMillis());
	}

	private static Time timeOnly(java.util.Date d) {
		Calendar cal = calendar(d);
		int h = cal.get(Calendar.HOUR_OF_DAY), m = cal.get(Calendar.MINUTE), s = cal.get(Calendar.SECOND);
		cal.clear();
		cal.set(1970, 0, 1, h, m, s);
		return new Time(cal.getTimeInMillis());
	}

	/**
	 * The Calendar field (or QUARTER_OF_YEAR) of an interval name.
	 */
	private static int interval(Object v, String cs) throws SQLException {
		String s = text(wordOf(v), cs).trim().toUpperCase(Locale.ENGLISH);
		if (s.startsWith("SQL_TSI_")) {
			s = s.substring(8);
		}
		if (s.equals("YYYY") || s.equals("YY") || s.equals("YEAR")) {
			return Calendar.YEAR;
		}
		if (s.equals("Q") || s.equals("QQ") || s.equals("QUARTER")) {
			return QUARTER_OF_YEAR;
		}
		if (s.equals("M") || s.equals("MM") || s.equals("MONTH")) {
			return Calendar.MONTH;
		}
		if (s.equals("Y") || s.equals("DY") || s.equals("DAYOFYEAR")) {
			return Calendar.DAY_OF_YEAR;
		}
		if (s.equals("D") || s.equals("DD") || s.equals("DAY")) {
			return Calendar.DAY_OF_MONTH;
		}
		if (s.equals("W") || s.equals("DW") || s.equals("WEEKDAY")) {
			return Calendar.DAY_OF_WEEK;
		}
		if (s.equals("WW") || s.equals("WK") || s.equals("WEEK")) {
			return Calendar.WEEK_OF_YEAR;
		}
		if (s.equals("H") || s.equals("HH") || s.equals("HOUR")) {
			return Calendar.HOUR_OF_DAY;
		}
		if (s.equals("N") || s.equals("MI") || s.equals("MINUTE")) {
			return Calendar.MINUTE;
		}
		if (s.equals("S") || s.equals("SS") || s.equals("SECOND")) {
			return Calendar.SECOND;
		}
		if (s.equals("MS") || s.equals("MILLISECOND") || s.equals("FRAC_SECOND")) {
			return Calendar.MILLISECOND;
		}
		throw SQLState.SQLException("Unknown date interval " + v + ".", 139299);
	}

	/**
	 * The first day of the week, 1 (Sunday) to 7 (Saturday); 0 means the default, Sunday.
	 */
	private static int firstDay(Object v, String cs) throws SQLException {
		int first = toInt(v, cs);
		if (first == 0) {
			return 1;
		}
		if (first < 1 || first > 7) {
			throw SQLState.SQLException("The first day of the week must be 0 to 7, not " + first + ".", 139299);
		}
		return first;
	}

	private static Object dateAdd(int field, Number amount, java.util.Date d) throws SQLException {
		long n = ExpressionUtil.isIntegral(amount) ? amount.longValue() : Math.round(ExpressionUtil.toDouble(amount));
		if (n > Integer.MAX_VALUE || n < Integer.MIN_VALUE) {
			throw SQLState.SQLException("Date interval count out of range: " + amount + ".", 139267);
		}
		Calendar cal = calendar(d);
		boolean dateUnit = true;
		switch (field) {
		case QUARTER_OF_YEAR:
			cal.add(Calendar.MONTH, (int) n * 3);
			break;
		case Calendar.DAY_OF_YEAR:
		case Calendar.DAY_OF_WEEK:
			cal.add(Calendar.DATE, (int) n);
			break;
		case Calendar.HOUR_OF_DAY:
		case Calendar.MINUTE:
		case Calendar.SECOND:
		case Calendar.MILLISECOND:
			dateUnit = false;
			cal.add(field, (int) n);
			break;
		default:
			cal.add(field, (int) n);
			break;
		}
		if (d instanceof java.sql.Date && dateUnit) {
			return ValueConverter.dateFromMillis(cal.getTimeInMillis());
		}
		return ValueConverter.timestampFromMillis(cal.getTimeInMillis());
	}

	/**
	 * The milliseconds of the local date and time, counted from 1970-01-01 00:00 local time.
	 */
	private static long localMillis(java.util.Date d) {
		Calendar cal = calendar(d);
		return d.getTime() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
	}

	private static long epochDay(java.util.Date d) {
		return Math.floorDiv(localMillis(d), 86400000L);
	}

	/**
	 * DATEDIFF: the number of interval boundaries crossed from d1 to d2 (the Access rule:
	 * DATEDIFF('yyyy', #12/31/2020#, #1/1/2021#) is 1).
	 */
	private static Object boundaries(int field, java.util.Date d1, java.util.Date d2, int firstDay) {
		long r;
		switch (field) {
		case Calendar.YEAR:
			r = calendar(d2).get(Calendar.YEAR) - (long) calendar(d1).get(Calendar.YEAR);
			break;
		case QUARTER_OF_YEAR:
			r = quarterIndex(calendar(d2)) - quarterIndex(calendar(d1));
			break;
		case Calendar.MONTH:
			r = monthIndex(calendar(d2)) - monthIndex(calendar(d1));
			break;
		case Calendar.DAY_OF_YEAR:
		case Calendar.DAY_OF_MONTH:
			r = epochDay(d2) - epochDay(d1);
			break;
		case Calendar.DAY_OF_WEEK:
			// whole weeks between the two dates
			r = (epochDay(d2) - epochDay(d1)) / 7;
			break;
		case Calendar.WEEK_OF_YEAR: {
			// weeks starting on firstDay; 1970-01-01 was a Thursday (day 5)
			long shift = 5 - firstDay;
			r = Math.floorDiv(epochDay(d2) + shift, 7L) - Math.floorDiv(epochDay(d1) + shift, 7L);
			break;
		}
		case Calendar.HOUR_OF_DAY:
			r = Math.floorDiv(localMillis(d2), 3600000L) - Math.floorDiv(localMillis(d1), 3600000L);
			break;
		case Calendar.MINUTE:
			r = Math.floorDiv(localMillis(d2), 60000L) - Math.floorDiv(localMillis(d1), 60000L);
			break;
		case Calendar.SECOND:
			r = Math.floorDiv(localMillis(d2), 1000L) - Math.floorDiv(localMillis(d1), 1000L);
			break;
		default:
			r = d2.getTime() - d1.getTime();
			break;
		}
		return r >= Integer.MIN_VALUE && r <= Integer.MAX_VALUE ? (Object) ValueConverter.intObject((int) r) : (Object) ValueConverter.longObject(r);
	}

	private static long monthIndex(Calendar cal) {
		return cal.get(Calendar.YEAR) * 12L + cal.get(Calendar.MONTH);
	}

	private static long quarterIndex(Calendar cal) {
		return cal.get(Calendar.YEAR) * 4L + cal.get(Calendar.MONTH) / 3;
	}

	/**
	 * TIMESTAMPDIFF: the whole intervals elapsed from d1 to d2.
	 */
	private static Object elapsed(int field, java.util.Date d1, java.util.Date d2) {
		long r;
		switch (field) {
		case Calendar.YEAR:
		case QUARTER_OF_YEAR:
		case Calendar.MONTH: {
			Calendar c1 = calendar(d1);
			Calendar c2 = calendar(d2);
			long months = monthIndex(c2) - monthIndex(c1);
			// an unfinished last month does not count: 01-31 to 02-28 is 0 months
			long rest1 = c1.get(Calendar.DAY_OF_MONTH) * 86400000L + Math.floorMod(localMillis(d1), 86400000L);
			long rest2 = c2.get(Calendar.DAY_OF_MONTH) * 86400000L + Math.floorMod(localMillis(d2), 86400000L);
			if (months > 0 && rest2 < rest1) {
				months--;
			} else if (months < 0 && rest2 > rest1) {
				months++;
			}
			r = field == Calendar.YEAR ? months / 12 : field == QUARTER_OF_YEAR ? months / 3 : months;
			break;
		}
		case Calendar.WEEK_OF_YEAR:
			r = (localMillis(d2) - localMillis(d1)) / (7 * 86400000L);
			break;
		case Calendar.DAY_OF_YEAR:
		case Calendar.DAY_OF_MONTH:
		case Calendar.DAY_OF_WEEK:
			r = (localMillis(d2) - localMillis(d1)) / 86400000L;
			break;
		case Calendar.HOUR_OF_DAY:
			r = (d2.getTime() - d1.getTime()) / 3600000L;
			break;
		case Calendar.MINUTE:
			r = (d2.getTime() - d1.getTime()) / 60000L;
			break;
		case Calendar.SECOND:
			r = (d2.getTime() - d1.getTime()) / 1000L;
			break;
		default:
			r = d2.getTime() - d1.getTime();
			break;
		}
		return r >= Integer.MIN_VALUE && r <= Integer.MAX_VALUE ? (Object) ValueConverter.intObject((int) r) : (Object) ValueConverter.longObject(r);
	}

	/**
	 * DATEPART: months count from 1, the weekday from firstDay (1 Sunday), the week of the year
	 * from the week holding January 1.
	 */
	private static int datePart(int field, java.util.Date d, int firstDay) {
		Calendar cal = calendar(d);
		switch (field) {
		case QUARTER_OF_YEAR:
			return cal.get(Calendar.MONTH) / 3 + 1;
		case Calendar.MONTH:
			return cal.get(Calendar.MONTH) + 1;
		case Calendar.DAY_OF_WEEK:
			return (cal.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7 + 1;
		case Calendar.WEEK_OF_YEAR: {
			int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
			cal.set(Calendar.DAY_OF_YEAR, 1);
			int offset = (cal.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
			return (dayOfYear - 1 + offset) / 7 + 1;
		}
		default:
			return cal.get(field);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Conversion functions. //
	// /////////////////////////////////////////////////////////////////////////

	private Object evaluateConversion(Object[] v, int flag, String cs) throws SQLException {
		switch (functionId) {
		case CSTR:
			return cstr(v[0], cs);
		case CINT:
			return new Short((short) rounded(v[0], Short.MIN_VALUE, Short.MAX_VALUE, cs));
		case CLNG:
			return ValueConverter.intObject((int) rounded(v[0], Integer.MIN_VALUE, Integer.MAX_VALUE, cs));
		case CBYTE:
			return new Short((short) rounded(v[0], 0, 255, cs));
		case CDBL:
			return ValueConverter.doubleObject(ExpressionUtil.toDouble(number(v[0], cs)));
		case CSNG:
			return new Float((float) ExpressionUtil.toDouble(number(v[0], cs)));
		case CCUR:
			return decimal(v[0], cs).setScale(4, BigDecimal.ROUND_HALF_EVEN);
		case CDEC:
			return decimal(v[0], cs);
		case CDATE: {
			java.util.Date d = date(v[0], cs);
			return d instanceof Timestamp ? d : ValueConverter.timestampFromMillis(d.getTime());
		}
		case CBOOL:
			if (v[0] instanceof Boolean) {
				return v[0];
			}
			if (v[0] instanceof Number) {
				return ExpressionUtil.toDouble((Number) v[0]) != 0 ? Boolean.TRUE : Boolean.FALSE;
			}
			if (isNumeric(v[0], cs)) {
				return ExpressionUtil.toDouble(number(v[0], cs)) != 0 ? Boolean.TRUE : Boolean.FALSE;
			}
			return ValueConverter.toBooleanObject(text(v[0], cs));
		case VAL:
			return ValueConverter.doubleObject(val(text(v[0], cs)));
		case FORMAT:
			return format(v[0], v.length > 1 ? text(v[1], cs) : null, v.length > 2 ? firstDay(v[2], cs) : 1, cs);
		case CAST:
			return cast(v[0], ((Number) v[1]).intValue(), v.length > 2 ? ((Number) v[2]).intValue() : 0, v.length > 3 ? ((Number) v[3]).intValue() : 0,
					flag, cs);
		case TRIM: {
			String s = text(v[0], cs);
			String chars = v.length > 1 ? text(v[1], cs) : " ";
			String side = v.length > 2 ? text(v[2], cs) : "BOTH";
			return trim(s, chars, !side.equals("TRAILING"), !side.equals("LEADING"));
		}
		case GREATEST:
		case LEAST: {
			Object best = v[0];
			for (int i = 1; i < v.length; i++) {
				if (Boolean.TRUE.equals(BinaryOperation.apply(functionId == GREATEST ? 32 : 33, v[i], best, flag, cs))) {
					best = v[i];
				}
			}
			return best;
		}
		default:
			throw SQLState.SQLException("Inner error: function id " + functionId, 139264);
		}
	}

	/**
	 * Rounds half to even and checks the range (Access CInt, CLng, CByte).
	 */
	private static long rounded(Object v, long min, long max, String cs) throws SQLException {
		Number n = number(v, cs);
		long r;
		if (ExpressionUtil.isIntegral(n) && !(n instanceof BigInteger)) {
			r = n.longValue();
		} else {
			BigDecimal d = ValueConverter.toBigDecimal(n instanceof Double || n instanceof Float ? (Object) Double.toString(ExpressionUtil.toDouble(n)) : n, null)
					.setScale(0, BigDecimal.ROUND_HALF_EVEN);
			if (d.compareTo(BigDecimal.valueOf(min)) < 0 || d.compareTo(BigDecimal.valueOf(max)) > 0) {
				throw SQLState.SQLException("Overflow converting " + v + ".", 139267);
			}
			r = d.longValue();
		}
		if (r < min || r > max) {
			throw SQLState.SQLException("Overflow converting " + v + ".", 139267);
		}
		return r;
	}

	private static BigDecimal decimal(Object v, String cs) throws SQLException {
		Number n = number(v, cs);
		if (n instanceof BigDecimal) {
			return (BigDecimal) n;
		}
		if (n instanceof Double || n instanceof Float) {
			return new BigDecimal(Double.toString(ExpressionUtil.toDouble(n)));
		}
		return ValueConverter.toBigDecimal(n, cs);
	}

	/**
	 * Text of a value as the Access CStr writes it: True/False, numbers without a useless .0,
	 * timestamps without a zero fraction.
	 */
	private static String cstr(Object v, String cs) throws SQLException {
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue() ? "True" : "False";
		}
		if (v instanceof Double || v instanceof Float) {
			double d = ExpressionUtil.toDouble((Number) v);
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				return String.valueOf(d);
			}
			if (d == Math.rint(d) && Math.abs(d) < 1e15) {
				return String.valueOf((long) d);
			}
			String s = new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString();
			return s.length() > 30 ? Double.toString(d) : s;
		}
		if (v instanceof BigDecimal) {
			BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
			return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
		}
		if (v instanceof Timestamp) {
			String s = v.toString();
			return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
		}
		return text(v, cs);
	}

	/**
	 * The number at the start of the text, as the Access Val reads it: spaces are skipped, &H and
	 * &O prefixes read hexadecimal and octal, anything else ends the number; no number gives 0.
	 */
	private static double val(String s) {
		StringBuffer sb = new StringBuffer();
		int i = 0;
		int n = s.length();
		while (i < n && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		if (i + 1 < n && s.charAt(i) == '&') {
			char radixChar = Character.toUpperCase(s.charAt(i + 1));
			int radix = radixChar == 'H' ? 16 : radixChar == 'O' ? 8 : 0;
			if (radix > 0) {
				for (i += 2; i < n; i++) {
					char c = s.charAt(i);
					if (Character.digit(c, radix) >= 0) {
						sb.append(c);
					} else if (!Character.isWhitespace(c)) {
						break;
					}
				}
				return sb.length() == 0 ? 0 : (double) Long.parseLong(sb.toString(), radix);
			}
		}
		boolean digits = false, point = false, exponent = false;
		for (; i < n; i++) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				continue;
			}
			if (c >= '0' && c <= '9') {
				digits = true;
				sb.append(c);
			} else if ((c == '+' || c == '-') && (sb.length() == 0 || (exponent && (sb.charAt(sb.length() - 1) == 'E')))) {
				sb.append(c);
			} else if (c == '.' && !point && !exponent) {
				point = true;
				sb.append(c);
			} else if ((c == 'e' || c == 'E' || c == 'd' || c == 'D') && digits && !exponent) {
				exponent = true;
				sb.append('E');
			} else {
				break;
			}
		}
		String number = sb.toString();
		while (number.length() > 0 && !Character.isDigit(number.charAt(number.length() - 1))) {
			number = number.substring(0, number.length() - 1);
		}
		if (!digits || number.length() == 0) {
			return 0;
		}
		try {
			return Double.parseDouble(number);
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	private static boolean isNumeric(Object v, String cs) throws SQLException {
		if (v == null || v instanceof java.util.Date) {
			return false;
		}
		if (v instanceof Number || v instanceof Boolean) {
			return true;
		}
		String s = text(v, cs).trim();
		if (s.length() == 0) {
			return false;
		}
		try {
			Double.parseDouble(s.replace(",", ""));
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	private static boolean isDate(Object v, String cs) {
		if (v instanceof java.util.Date) {
			return true;
		}
		if (v == null || v instanceof Number || v instanceof Boolean) {
			return false;
		}
		try {
			return SqlDateUtil.parseDate(text(v, cs).trim()) != null;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * CAST to a type code: text types are cut to the precision (CHAR also padded to it), exact
	 * numbers get the scale, anything else converts as ExpressionUtil.castToType does.
	 */
	private static Object cast(Object v, int type, int precision, int scale, int flag, String cs) throws SQLException {
		switch (type) {
		case Types.CHAR:
		case Types.VARCHAR: {
			String s = v instanceof java.util.Date || v instanceof Number || v instanceof Boolean ? cstr(v, cs) : text(v, cs);
			if (precision > 0 && s.length() > precision) {
				s = s.substring(0, precision);
			}
			if (type == Types.CHAR && precision > s.length()) {
				s = s + repeat(" ", precision - s.length());
			}
			return s;
		}
		case Types.NUMERIC:
		case Types.DECIMAL: {
			BigDecimal d = decimal(v, cs);
			return precision > 0 || scale > 0 ? d.setScale(scale, BigDecimal.ROUND_HALF_UP) : d;
		}
		case Types.INTEGER:
			return ValueConverter.intObject((int) rounded(v, Integer.MIN_VALUE, Integer.MAX_VALUE, cs));
		case Types.SMALLINT:
			return new Short((short) rounded(v, Short.MIN_VALUE, Short.MAX_VALUE, cs));
		case Types.BIGINT:
			return ValueConverter.longObject(rounded(v, Long.MIN_VALUE, Long.MAX_VALUE, cs));
		case Types.DATE:
			return dateOnly(date(v, cs));
		case Types.TIME:
			return timeOnly(date(v, cs));
		case Types.TIMESTAMP: {
			java.util.Date d = date(v, cs);
			return d instanceof Timestamp ? d : ValueConverter.timestampFromMillis(d.getTime());
		}
		default:
			return ExpressionUtil.castToType(type, v, flag, cs);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// FORMAT. //
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * FORMAT(value[, format[, firstdayofweek]]): the named formats (General Number, Currency,
	 * Fixed, Standard, Percent, Scientific, Yes/No, True/False, On/Off, General Date, Long Date,
	 * Medium Date, Short Date, Long Time, Medium Time, Short Time), date patterns of the letters
	 * yyyy yy q m mm mmm mmmm d dd ddd dddd y w ww h hh n nn s ss AM/PM am/pm, number patterns
	 * (0 # . , % E+), and the text markers > (upper case) and < (lower case). Literal text goes in
	 * double quotes or after a backslash.
	 */
	private static Object format(Object v, String fmt, int firstDay, String cs) throws SQLException {
		if (fmt == null || fmt.length() == 0) {
			return cstr(v, cs);
		}
		String named = fmt.trim().toLowerCase(Locale.ENGLISH);
		boolean isDateValue = v instanceof java.util.Date;
		if (!isDateValue && !(v instanceof Number) && !(v instanceof Boolean) && isNumeric(v, cs) && !looksLikeDatePattern(fmt)) {
			v = number(v, cs);
		}
		if (named.equals("yes/no") || named.equals("true/false") || named.equals("on/off")) {
			boolean b = v instanceof Boolean ? ((Boolean) v).booleanValue() : ExpressionUtil.toDouble(number(v, cs)) != 0;
			int slash = named.indexOf('/');
			String word = b ? fmt.trim().substring(0, slash) : fmt.trim().substring(slash + 1);
			return word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase();
		}
		if (named.equals("general date") || named.equals("long date") || named.equals("medium date") || named.equals("short date")
				|| named.equals("long time") || named.equals("medium time") || named.equals("short time")) {
			java.util.Date d = date(v, cs);
			if (named.equals("general date")) {
				return cstr(d instanceof Timestamp || d instanceof java.sql.Date || d instanceof Time ? d : ValueConverter.timestampFromMillis(d.getTime()), cs);
			}
			String pattern = named.equals("long date") ? "dddd, mmmm d, yyyy" : named.equals("medium date") ? "dd-mmm-yy"
					: named.equals("short date") ? "yyyy-mm-dd" : named.equals("long time") ? "h:nn:ss AM/PM"
							: named.equals("medium time") ? "hh:nn AM/PM" : "hh:nn";
			return formatDate(d, pattern, firstDay);
		}
		if (v instanceof Number || v instanceof Boolean) {
			double d = ExpressionUtil.toDouble(number(v, cs));
			String pattern = named.equals("general number") ? null : named.equals("currency") ? "$#,##0.00;($#,##0.00)"
					: named.equals("fixed") ? "0.00" : named.equals("standard") ? "#,##0.00" : named.equals("percent") ? "0.00%"
							: named.equals("scientific") ? "0.00E+00" : fmt;
			if (pattern == null) {
				return cstr(ValueConverter.doubleObject(d), cs);
			}
			return formatNumber(d, pattern);
		}
		if (isDateValue || looksLikeDatePattern(fmt)) {
			return formatDate(date(v, cs), fmt, firstDay);
		}
		String s = text(v, cs);
		if (fmt.indexOf('>') >= 0) {
			return s.toUpperCase();
		}
		if (fmt.indexOf('<') >= 0) {
			return s.toLowerCase();
		}
		return s;
	}

	private static boolean looksLikeDatePattern(String fmt) {
		String f = fmt.toLowerCase(Locale.ENGLISH);
		for (int i = 0; i < f.length(); i++) {
			char c = f.charAt(i);
			if (c == '"') {
				int close = f.indexOf('"', i + 1);
				i = close < 0 ? f.length() : close;
			} else if (c == '\\') {
				i++;
			} else if ("ymdhnsqw".indexOf(c) >= 0) {
				return true;
			}
		}
		return false;
	}

	private static String formatNumber(double d, String pattern) throws SQLException {
		// E+00 of the Access pattern is E00 with a sign in DecimalFormat.
		String p = pattern.replace("E+", "E").replace("e+", "E").replace("e-", "E");
		try {
			DecimalFormat df = new DecimalFormat(p, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
			df.setRoundingMode(java.math.RoundingMode.HALF_UP);
			String s = df.format(d);
			if (pattern.indexOf("E+") >= 0 || pattern.indexOf("e+") >= 0) {
				int e = s.indexOf('E');
				if (e >= 0 && e + 1 < s.length() && s.charAt(e + 1) != '-') {
					s = s.substring(0, e + 1) + "+" + s.substring(e + 1);
				}
			}
			return s;
		} catch (IllegalArgumentException ex) {
			throw SQLState.SQLException("Invalid number format '" + pattern + "'.", 139299);
		}
	}

	private static String formatDate(java.util.Date d, String fmt, int firstDay) {
		Calendar cal = calendar(d);
		StringBuffer sb = new StringBuffer();
		String lower = fmt.toLowerCase(Locale.ENGLISH);
		boolean twelveHour = lower.indexOf("am/pm") >= 0 || lower.indexOf("a/p") >= 0;
		boolean afterHour = false;
		int i = 0;
		int n = fmt.length();
		while (i < n) {
			char c = lower.charAt(i);
			int run = 1;
			while (i + run < n && lower.charAt(i + run) == c) {
				run++;
			}
			if (c == '"') {
				int close = fmt.indexOf('"', i + 1);
				if (close < 0) {
					close = n;
				}
				sb.append(fmt, i + 1, close);
				i = close + 1;
				continue;
			}
			if (c == '\\' && i + 1 < n) {
				sb.append(fmt.charAt(i + 1));
				i += 2;
				continue;
			}
			if (lower.startsWith("am/pm", i)) {
				boolean pm = cal.get(Calendar.HOUR_OF_DAY) >= 12;
				sb.append(fmt.charAt(i) == 'A' || fmt.charAt(i) == 'P' ? (pm ? "PM" : "AM") : (pm ? "pm" : "am"));
				i += 5;
				continue;
			}
			if (lower.startsWith("a/p", i)) {
				boolean pm = cal.get(Calendar.HOUR_OF_DAY) >= 12;
				sb.append(fmt.charAt(i) == 'A' || fmt.charAt(i) == 'P' ? (pm ? "P" : "A") : (pm ? "p" : "a"));
				i += 3;
				continue;
			}
			switch (c) {
			case 'y':
				if (run >= 3) {
					sb.append(pad(cal.get(Calendar.YEAR), 4));
					run = Math.min(run, 4);
				} else if (run == 2) {
					sb.append(pad(cal.get(Calendar.YEAR) % 100, 2));
				} else {
					sb.append(cal.get(Calendar.DAY_OF_YEAR));
				}
				break;
			case 'q':
				run = 1;
				sb.append(cal.get(Calendar.MONTH) / 3 + 1);
				break;
			case 'm':
				// m and mm right after an hour mean minutes
				if (run <= 2 && afterHour) {
					sb.append(run == 2 ? pad(cal.get(Calendar.MINUTE), 2) : String.valueOf(cal.get(Calendar.MINUTE)));
				} else if (run >= 4) {
					sb.append(MONTH_NAMES[cal.get(Calendar.MONTH)]);
					run = 4;
				} else if (run == 3) {
					sb.append(MONTH_NAMES[cal.get(Calendar.MONTH)].substring(0, 3));
				} else {
					sb.append(run == 2 ? pad(cal.get(Calendar.MONTH) + 1, 2) : String.valueOf(cal.get(Calendar.MONTH) + 1));
				}
				break;
			case 'd':
				if (run >= 4) {
					sb.append(DAY_NAMES[cal.get(Calendar.DAY_OF_WEEK) - 1]);
					run = 4;
				} else if (run == 3) {
					sb.append(DAY_NAMES[cal.get(Calendar.DAY_OF_WEEK) - 1].substring(0, 3));
				} else {
					sb.append(run == 2 ? pad(cal.get(Calendar.DAY_OF_MONTH), 2) : String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
				}
				break;
			case 'w':
				if (run >= 2) {
					sb.append(datePart(Calendar.WEEK_OF_YEAR, d, firstDay));
					run = 2;
				} else {
					sb.append(datePart(Calendar.DAY_OF_WEEK, d, firstDay));
				}
				break;
			case 'h': {
				int h = cal.get(Calendar.HOUR_OF_DAY);
				if (twelveHour) {
					h = h % 12 == 0 ? 12 : h % 12;
				}
				sb.append(run >= 2 ? pad(h, 2) : String.valueOf(h));
				run = Math.min(run, 2);
				break;
			}
			case 'n':
				sb.append(run >= 2 ? pad(cal.get(Calendar.MINUTE), 2) : String.valueOf(cal.get(Calendar.MINUTE)));
				run = Math.min(run, 2);
				break;
			case 's':
				sb.append(run >= 2 ? pad(cal.get(Calendar.SECOND), 2) : String.valueOf(cal.get(Calendar.SECOND)));
				run = Math.min(run, 2);
				break;
			default:
				sb.append(fmt, i, i + run);
				break;
			}
			if (Character.isLetter(c)) {
				afterHour = c == 'h';
			}
			i += run;
		}
		return sb.toString();
	}

	private static String pad(int value, int width) {
		String s = String.valueOf(value);
		while (s.length() < width) {
			s = "0" + s;
		}
		return s;
	}

	// /////////////////////////////////////////////////////////////////////////
	// Type, size and text. //
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * The java.sql.Types code of the result, -80298029 when it depends on values not known yet.
	 */
	public int getType() {
		if (functionId == CASE) {
			for (int i = 2; i < args.length; i += 2) {
				int t = knownType(args[i]);
				if (t != UNKNOWN) {
					return t;
				}
			}
			return (args.length - 1) % 2 == 1 ? SqlTypeUtil.getSqlTypeOf(args[args.length - 1]) : UNKNOWN;
		}
		if (functionId < 0 || functionId >= TYPES.length) {
			return UNKNOWN;
		}
		int type = TYPES[functionId];
		if (type == ARG0) {
			int t = args.length > 0 ? SqlTypeUtil.getSqlTypeOf(args[0]) : UNKNOWN;
			// the numeric functions give a number for text arguments
			if (functionId <= COT && ExpressionUtil.isCharType(t)) {
				return Types.DOUBLE;
			}
			return t;
		}
		if (type != OWN) {
			return type;
		}
		switch (functionId) {
		case MOD:
			return ExpressionUtil.combineTypes(25, SqlTypeUtil.getSqlTypeOf(args[0]), SqlTypeUtil.getSqlTypeOf(args[1]));
		case CAST:
			return ((Number) args[1]).intValue();
		case IIF:
			return firstKnown(1, 1);
		case ISNULL:
			if (args.length == 1) {
				return Types.BIT;
			}
			return firstKnown(0, 1);
		case NZ:
			return args.length == 1 ? SqlTypeUtil.getSqlTypeOf(args[0]) : firstKnown(0, 1);
		case COALESCE:
		case IFNULL:
			return firstKnown(0, 1);
		case SWITCH:
			return firstKnown(1, 2);
		case CHOOSE:
			return firstKnown(1, 1);
		default:
			return UNKNOWN;
		}
	}

	private int firstKnown(int from, int step) {
		for (int i = from; i < args.length; i += step) {
			int t = knownType(args[i]);
			if (t != UNKNOWN) {
				return t;
			}
		}
		return UNKNOWN;
	}

	private static int knownType(Object arg) {
		int t = SqlTypeUtil.getSqlTypeOf(arg);
		return t == Types.NULL ? UNKNOWN : t;
	}

	public int getSqlType() {
		return getType();
	}

	/**
	 * Fixed-size results give their size; text results the size of the arguments, at least 254
	 * bytes; a call of constants the size of its value.
	 */
	public int sizeOf(int flag) throws SQLException {
		int fixed = ExpressionUtil.fixedSize(getType());
		if (fixed > 0) {
			return fixed;
		}
		if (!ExpressionUtil.containsParam(args) && !deferEvaluation(this)) {
			return ExpressionUtil.dataLength(evaluate(flag, null), flag);
		}
		int size = 0;
		for (int i = 0; i < args.length; i++) {
			try {
				size += ExpressionUtil.dataLength(args[i], flag);
			} catch (SQLException ex) {
				// not measurable before the row is read
			}
		}
		return Math.max(size, 254);
	}

	public Object clone() {
		return new FunctionCall(functionId, ExpressionUtil.cloneArray(args));
	}

	public boolean equals(Object obj) {
		while (obj instanceof ColumnRef) {
			obj = ((ColumnRef) obj).getTarget();
		}
		if (obj instanceof FunctionCall) {
			FunctionCall f = (FunctionCall) obj;
			return functionId == f.functionId && ValueConverter.arraysEqual(args, f.args);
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

	private StringBuffer format(StringBuffer sb, boolean values) {
		switch (functionId) {
		case CASE: {
			sb.append("CASE");
			if (args[0] != null) {
				BinaryOperation.appendOperand(sb.append(' '), 0, args[0], values);
			}
			int pairs = (args.length - 1) / 2;
			for (int i = 0; i < pairs; i++) {
				BinaryOperation.appendOperand(sb.append(" WHEN "), 0, args[1 + 2 * i], values);
				BinaryOperation.appendOperand(sb.append(" THEN "), 0, args[2 + 2 * i], values);
			}
			if ((args.length - 1) % 2 == 1) {
				BinaryOperation.appendOperand(sb.append(" ELSE "), 0, args[args.length - 1], values);
			}
			return sb.append(" END");
		}
		case CAST:
			if (args.length == 4 && args[1] instanceof Number) {
				sb.append("CAST(");
				BinaryOperation.appendOperand(sb, 0, args[0], values);
				sb.append(" AS ").append(typeName(((Number) args[1]).intValue()));
				int precision = ((Number) args[2]).intValue();
				int scale = ((Number) args[3]).intValue();
				if (precision > 0) {
					sb.append('(').append(precision);
					if (scale > 0) {
						sb.append(',').append(scale);
					}
					sb.append(')');
				}
				return sb.append(')');
			}
			break;
		case TRIM:
			if (args.length == 3) {
				sb.append("TRIM(").append(args[2]).append(' ');
				BinaryOperation.appendOperand(sb, 0, args[1], false);
				sb.append(" FROM ");
				BinaryOperation.appendOperand(sb, 0, args[0], values);
				return sb.append(')');
			}
			break;
		default:
			break;
		}
		String name = functionId >= 0 && functionId < NAMES.length && NAMES[functionId] != null ? NAMES[functionId] : "FUNCTION" + functionId;
		return FunctionCall2.appendCall(sb, name, args, values);
	}

	private static String typeName(int type) {
		switch (type) {
		case Types.CHAR:
			return "CHAR";
		case Types.VARCHAR:
			return "VARCHAR";
		case Types.LONGVARCHAR:
			return "LONGVARCHAR";
		case Types.INTEGER:
			return "INTEGER";
		case Types.SMALLINT:
			return "SMALLINT";
		case Types.TINYINT:
			return "TINYINT";
		case Types.BIGINT:
			return "BIGINT";
		case Types.REAL:
			return "REAL";
		case Types.FLOAT:
			return "FLOAT";
		case Types.DOUBLE:
			return "DOUBLE";
		case Types.DECIMAL:
			return "DECIMAL";
		case Types.NUMERIC:
			return "NUMERIC";
		case 1112:
			return "CURRENCY";
		case Types.DATE:
			return "DATE";
		case Types.TIME:
			return "TIME";
		case Types.TIMESTAMP:
			return "TIMESTAMP";
		case Types.BIT:
			return "BIT";
		case Types.BOOLEAN:
			return "BOOLEAN";
		case Types.BINARY:
			return "BINARY";
		case Types.VARBINARY:
			return "VARBINARY";
		case Types.LONGVARBINARY:
			return "LONGVARBINARY";
		case 1117:
			return "GUID";
		default:
			return String.valueOf(type);
		}
	}
}
