/*
 * Static helpers that evaluate, type, size, print and simplify expression trees and constant
 * values for the expression engine. Values arrive as plain Java objects, Object[] rows or
 * Expression nodes; resolve evaluates nodes, and compareValues infers an int type code for each
 * operand before compareTyped sends the pair to a routine for its kind (numbers, strings, bytes,
 * chars, dates or booleans). Each routine either returns a folded constant or the pair is rebuilt
 * as a BinaryOperation to be evaluated later. simplify flattens chains of one operator, merges
 * OR-ed equalities into IN operations and folds constants through combineOperands. The only shared
 * state is the static extendedFunctions array, which registerFunction grows and which
 * parseFunction and createFunction search.
 */
package com.valsalia.expr;

import com.valsalia.codec.DateUtil;
import com.valsalia.codec.StringUtil;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.BufferAllocator;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.DefaultValues;
import com.valsalia.global.HashTable;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlAppendable;
import com.valsalia.global.SqlDateUtil;
import com.valsalia.global.StringCodec;
import com.valsalia.global.ValueConverter;
import com.valsalia.codec.RowNavigator;
import com.valsalia.sql.ExtendedFunctionInterface;
import com.valsalia.sql.common.SqlTypeUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Every member is static and the class keeps no per-instance state; operator codes used throughout
 * are the ones operatorSymbol names, e.g. 22 is +, 63 is AND and 64 is OR.
 */
public class ExpressionUtil {

	/**
	 * Same sentinel value that indexOfValue returns when no element matches.
	 */
	public static final int NO_INDEX = -1;

	/**
	 * Registered handlers, searched in registration order by findExtendedFunction. It starts
	 * empty, and registerFunction replaces it with a copy that is one element longer, so a
	 * reference taken earlier still points at a complete array.
	 */
	private static ExtendedFunctionInterface[] extendedFunctions = new ExtendedFunctionInterface[0];

	// /////////////////////////////////////////////////////////////////////////
	// Resolve operations. //
	// /////////////////////////////////////////////////////////////////////////

	public static final Object[] resolveAll(Object[] expresses, int flag, String charset) throws SQLException {
		// The result array has the input's length so that each expression and its value share an
		// index.
		Object[] as = new Object[expresses.length];
		resolveInto(expresses, as, flag, charset);
		return as;
	}

	/**
	 * results must be at least as long as expresses; slot i receives the value of expresses[i],
	 * and any extra slots are left as they were.
	 */
	public static final void resolveInto(Object[] expresses, Object[] results, int flag, String charset) throws SQLException {
		for (int i = 0; i < expresses.length; i++) {
			results[i] = ExpressionUtil.resolve(expresses[i], flag, charset);
		}
	}

	/**
	 * An Expression is evaluated, an Object[] is resolved element by element into a fresh array so
	 * the input array is not modified, and any other value, null included, comes back unchanged.
	 * Nesting is kept: {e1, {1, e2}} becomes {v1, {1, v2}}.
	 */
	public static final Object resolve(Object obj, int flag, String charset) throws SQLException {
		if (obj instanceof Expression) {
			obj = ((Expression) obj).evaluate(flag, charset);
		} else if (obj instanceof Object[]) {
			Object[] oo = (Object[]) obj;
			Object[] result = new Object[oo.length];
			for (int i = 0; i < oo.length; i++) {
				result[i] = resolve(oo[i], flag, charset);
			}
			obj = result;
		}
		return obj;
	}

	/**
	 * A null result counts as false, and a one-element array unwraps to its single element, so a
	 * row such as {TRUE} gives true. Any other shape, such as a Number or a two-element array,
	 * throws a conversion error naming the original input rather than the resolved value.
	 */
	public static final boolean resolveBoolean(Object obj, int flag, String charset) throws SQLException {
		Object value = resolve(obj, flag, charset);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value == null) {
			return false;
		}
		if (value instanceof Object[] && ((Object[]) value).length == 1) {
			return resolveBoolean(((Object[]) value)[0], flag, charset);
		}
		throw SQLState.transferValueException(obj, "a boolean value");
	}

	/**
	 * Returns the zero-like value for a type code: false, a zero of the Java class that castToType
	 * produces for that code, empty binary or text, or a date/time built by the deprecated field
	 * constructors. Codes without a case give null.
	 */
	public static final Object defaultValue(int type) throws SQLException {
		switch (type) {
		case -7:
		case 16:
			return Boolean.FALSE;
		case -6:
			return new Byte((byte) 0);
		case -5:
			return ValueConverter.longObject(0L);
		case -4:
		case -3:
		case -2:
		case 1113:
		case 1114:
		case 1117:
		case 1118:
			return DefaultValues.EMPTY_BINARY;
		case -1:
			return DefaultValues.EMPTY_LONG_VARCHAR;
		case 1:
			return "";
		case 2:
		case 3:
			return new BigDecimal("0");
		case 4:
			return ValueConverter.intObject(0);
		case 5:
		case 1112:
		case 1116:
			return new Short((short) 0);
		case 6:
		case 8:
			return ValueConverter.doubleObject(0.0);
		case 7:
			return new Float(0.0F);
		case 91:
		case 311:
			// The deprecated constructor takes the year minus 1900, so -1900 gives year 0; month 0
			// is January and day 1 is the first, in the default time zone.
			return new java.sql.Date(-1900, 0, 1);
		case 92:
			// Midnight through the deprecated hour, minute and second constructor, which places it
			// on January 1, 1970 local time.
			return new Time(0, 0, 0);
		case 93:
			// Year 0, January 1, midnight with zero nanoseconds, by the same year-minus-1900 rule
			// as the date above.
			return new Timestamp(-1900, 0, 1, 0, 0, 0, 0);
		default:
			return null;
		}
	}

	/**
	 * Converts src to the Java class that goes with the type code, evaluating an Expression first.
	 * A value already of the target class is returned as-is, null stays null, and a code with no
	 * case or a conversion that leaves through break returns src in its current state, which for
	 * the date codes is already converted.
	 */
	public static final Object castToType(int type, Object src, int dbFlag, String charset) throws SQLException {
		if (src instanceof Expression) {
			src = ((Expression) src).evaluate(dbFlag, charset);
		}
		if (src != null) {
			switch (type) {
			case -7:
			case 16:
				if (src instanceof Boolean) {
					return src;
				}
				return ValueConverter.toBooleanObject(src);
			case -6:
				if (src instanceof Byte) {
					return src;
				}
				return new Byte(ValueConverter.toByte(src, charset));
			case -5:
				return ValueConverter.toLongObject(src, charset);
			case -4:
			case -3:
			case -2:
			case 1113:
			case 1114:
			case 1117:
			case 1118:
				// For the binary codes a byte[] passes through; text, Boolean, Number and date
				// values go through toByteArray, any other Serializable object is serialized, and
				// an object that is none of these comes back unchanged.
				if (src instanceof byte[]) {
					return src;
				}
				if (!(src instanceof String) && !(src instanceof StringBuffer) && !(src instanceof char[]) && !(src instanceof Boolean)
						&& !(src instanceof Number) && !(src instanceof java.util.Date)) {
					if (src instanceof Serializable) {
						return ValueConverter.serialize((Serializable) src, 32);
					}
					break;
				}
				return ValueConverter.toByteArray(src, charset);
			case -1:
				// Code -1 is held as a char[] rather than a String.
				return ValueConverter.toCharArray(src, charset);
			case 1:
			case 12:
				return ValueConverter.toStr(src, charset);
			case 2:
			case 3:
				return ValueConverter.toBigDecimal(src, charset);
			case 4:
				return ValueConverter.toIntegerObject(src, charset);
			case 5:
			case 1116:
				if (src instanceof Short) {
					return src;
				}
				return new Short(ValueConverter.toShort(src, charset));
			case 6:
			case 8:
			case 1112:
				if (src instanceof Double) {
					return src;
				}
				// Codes 6, 8 and 1112 all become Double, so a Float input is widened here while
				// code 7 keeps Float.
				return ValueConverter.toDoubleObject(src, charset, null);
			case 7:
				if (src instanceof Float) {
					return src;
				}
				return ValueConverter.toFloatObject(src, charset);
			case 91:
				// The value is first made a java.util.Date; if that is already a java.sql.Date it
				// is kept, otherwise toDate narrows it. Codes 92 and 93 follow the same two steps
				// with Time and Timestamp.
				src = ValueConverter.toUtilDate(src, charset);
				if (src instanceof java.sql.Date) {
					break;
				}
				src = ValueConverter.toDate(src, charset, null);
				break;
			case 92:
				src = ValueConverter.toUtilDate(src, charset);
				if (src instanceof Time) {
					break;
				}
				src = ValueConverter.toTime(src, charset, null);
				break;
			case 93:
				src = ValueConverter.toUtilDate(src, charset);
				if (src instanceof Timestamp) {
					break;
				}
				src = ValueConverter.toTimestamp(src, charset, null);
				break;
			case 311:
				// Code 311 stops at a java.util.Date without narrowing to a java.sql subclass.
				src = ValueConverter.toUtilDate(src, charset);
				break;
			case 1115:
				// Code 1115 yields a Character from a Character, a one-element char[] or a
				// one-character String or StringBuffer; longer input is returned as it is, and a
				// StringBuffer comes back as its String.
				if (src instanceof Character) {
					return src;
				}
				if (src instanceof char[]) {
					if (((char[]) src).length == 1) {
						return new Character(((char[]) src)[0]);
					}
					break;
				}
				if (!(src instanceof String) && !(src instanceof StringBuffer)) {
					break;
				}
				src = src.toString();
				if (((String) src).length() == 1) {
					return new Character(((String) src).charAt(0));
				}
				break;
			default:
				break;
			}
		}
		return src;
	}

	public static final int sizeOf(int type, Object obj, int flag) throws SQLException {
		// A fixed-width code reports its width; for the rest fixedSize returns -1 and the value is
		// measured instead, e.g. the String abc gives 3.
		int i = fixedSize(type);
		if (i > 0) {
			return i;
		} else {
			return dataLength(obj, flag);
		}
	}

	/**
	 * Fixed codes ignore the values. A variable-length code sums the sizes of all values, while
	 * any other non-fixed code measures only the first. Example: a char code with {"ab", "cde"}
	 * gives 2 + 3 = 5 in a single-byte default charset.
	 */
	public static final int totalSize(int type, Object[] oo, int flag, Object obj) throws SQLException {
		int size = fixedSize(type);
		if (size <= 0) {
			// Without values a non-fixed size can't be measured, so a null or empty array throws
			// with obj in the message.
			if (oo == null || oo.length <= 0) {
				throw SQLState.SQLException("Failed to calculate " + obj + "'s length.", 139264);
			}
			size = dataLength(oo[0], flag);
			if (isVariableLength(type)) {
				for (int i = 1; i < oo.length; i++) {
					size += dataLength(oo[i], flag);
				}
			}
		}
		return size;
	}

	/**
	 * Storage widths per code: codes -6, 5 and 1116 share the 4 bytes of code 4, and the numeric,
	 * floating and date codes listed all take 8. An unlisted code returns -1, which callers test
	 * with > 0 or <= 0.
	 */
	public static final int fixedSize(int type) throws SQLException {
		switch (type) {
		case -7:
		case 16:
			return 1;
		case -6:
		case 4:
		case 5:
		case 1116:
			return 4;
		case -5:
		case 1112:
			return 8;
		case 2:
		case 3:
		case 7:
		case 8:
			return 8;
		case 6:
			return 8;
		case 91:
		case 92:
		case 93:
			return 8;
		default:
			return -1;
		}
	}

	/**
	 * Measures a value by its Java class. Strings count bytes in the platform default charset, not
	 * in any given charset; every date class, Float, Long and BigInteger count 8; Integer, Byte
	 * and Short count 4; arrays of values sum their elements recursively; null counts 0. A class
	 * with no rule, such as Character, throws.
	 */
	public static final int dataLength(Object obj, int flag) throws SQLException {
		final int result;
		if (obj == null) {
			result = 0;
		} else if (obj instanceof Expression) {
			result = ((Expression) obj).sizeOf(flag);
		} else if (obj instanceof String || obj instanceof StringBuffer) {
			result = obj.toString().getBytes().length;
		} else if (obj instanceof Boolean) {
			result = 1;
		} else if (obj instanceof java.sql.Date) {
			result = 8;
		} else if (obj instanceof Time) {
			result = 8;
		} else if (obj instanceof java.util.Date) {
			result = 8;
		} else if (obj instanceof Float) {
			result = 8;
		} else if (obj instanceof Long || obj instanceof BigInteger) {
			result = 8;
		} else if (obj instanceof Integer || obj instanceof Byte || obj instanceof Short) {
			result = 4;
		} else if (obj instanceof byte[]) {
			result = ((byte[]) obj).length;
		} else if (obj instanceof char[]) {
			// Two bytes per char, so {'a', 'b'} gives 4.
			result = ((char[]) obj).length * 2;
		} else if (obj instanceof Number) {
			// Number classes not matched above, such as Double or BigDecimal, count 8.
			result = 8;
		} else if (obj instanceof Object[]) {
			Object[] oo = (Object[]) obj;
			int i = 0;
			for (int j = 0; j < oo.length; j++) {
				i += dataLength(oo[j], flag);
			}
			result = i;
		} else {
			throw SQLState.SQLException("Failed to calculate " + obj.toString() + "'s length.", 139264);
		}
		return result;
	}

	/**
	 * Copies element by element through cloneValue, so nested arrays and expressions are copied
	 * too; null gives null.
	 */
	public static final Object[] cloneArray(Object[] oo) {
		if (oo == null) {
			return null;
		}
		Object[] oo2 = new Object[oo.length];
		for (int i = 0; i < oo.length; i++) {
			oo2[i] = cloneValue(oo[i]);
		}
		return oo2;
	}

	/**
	 * Expressions clone themselves, Object[], byte[], char[] and int[] get new arrays, and every
	 * other object, such as a String or boxed number, is shared by reference.
	 */
	public static final Object cloneValue(Object obj) {
		if (obj == null) {
			return null;
		} else if (obj instanceof RowNavigator) { // a row cursor (the engine's record sources)
			return null; // Row values are not cloned.
		} else if (obj instanceof Expression) {
			return ((Expression) obj).clone();
		} else if (obj instanceof Object[]) {
			return cloneArray((Object[]) obj);
		} else if (obj instanceof byte[]) {
			return ArrayUtil.copyOf((byte[]) obj);
		} else if (obj instanceof char[]) {
			return ArrayUtil.copyOfChars((char[]) obj);
		} else if (obj instanceof int[]) {
			return ArrayUtil.copyOfInts((int[]) obj);
		} else {
			return obj;
		}
	}

	// Result type of an operator; -80298029 when it depends on the operands.
	protected static final int typeOfOperator(int oper) {
		// Operator 24 yields code 8; comparisons, AND, OR, NOT, ALL, ANY, IS NULL, IS NOT NULL and
		// codes 38 to 43 yield -7, which castToType maps to Boolean; the bitwise codes 67 to 72
		// yield -5, which castToType maps to Long.
		switch (oper) {
		case 24:
			return 8;
		case 27:
		case 30:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 63:
		case 64:
			return -7;
		case 38:
		case 39:
		case 40:
		case 41:
		case 43:
		case 65:
		case 139:
		case 140:
		case 153:
		case 154:
			return -7;
		case 67:
		case 68:
		case 69:
		case 70:
		case 71:
		case 72:
			return -5;
		}
		return -80298029;
	}

	/**
	 * Picks the result type code of a binary operator from its operand types. Equal types keep
	 * that type, except that subtracting two values of the same date code yields -5, matching the
	 * day count that compareDates returns for -. Mixed types consult a table keyed on type1 first,
	 * then a precedence ladder.
	 */
	protected static final int combineTypes(final int operator, int type1, int type2) {
		if (type1 == type2) {
			switch (type1) {
			case 91:
			case 92:
			case 93:
				switch (operator) {
				case 23:
					return -5;
				}
			}
			return type1;
		}
		// Here, 'type1' <> 'type2'.
		switch (type1) {
		// Codes -6, 5 and 1116 keep their code against -6 and widen to the other operand for the
		// numeric codes listed, e.g. 5 with 8 gives 8.
		case -6:
		case 5:
		case 1116:
			switch (type2) {
			case -6:
				return type1;
			case -5:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 1112:
			case 1116:
				return type2;
			}
			break;
		// Code -5 absorbs the smaller integer codes, defers to 2, 3 and 1112, and becomes 8
		// against 6, 7 or 8.
		case -5:
			switch (type2) {
			case -6:
			case -5:
			case 4:
			case 5:
			case 1116:
				return -5;
			case 2:
			case 3:
			case 1112:
				return type2;
			case 6:
			case 7:
			case 8:
				return 8;
			}
			break;
		// Code -1 absorbs the other text codes.
		case -1:
			switch (type2) {
			case 1:
			case 12:
			case 1115:
				return type1;
			}
			break;
		// For 1, 12 and 1115 the right text code wins except that 1115 on the right keeps the left
		// one: 1 with 12 gives 12, and 12 with 1115 gives 12.
		case 1:
		case 12:
		case 1115:
			switch (type2) {
			case -1:
			case 1:
			case 12:
				return type2;
			case 1115:
				return type1;
			}
			break;
		// Code 4 absorbs the smaller integer codes and defers to every wider numeric code.
		case 4:
			switch (type2) {
			case -6:
			case 4:
			case 5:
			case 1116:
				return 4;
			case -5:
			case 2:
			case 3:
			case 6:
			case 7:
			case 8:
			case 1112:
				return type2;
			}
			break;
		// Codes 6, 8 and 1112 keep themselves against narrower numbers and defer to 2, 3, 8 and
		// 1112, so 6 with 8 gives 8 and 8 with 6 gives 8.
		case 6:
		case 8:
		case 1112:
			switch (type2) {
			case -6:
			case -5:
			case 4:
			case 5:
			case 6:
			case 7:
			case 1116:
				return type1;
			case 2:
			case 3:
			case 8:
			case 1112:
				return type2;
			}
			break;
		// Code 7 keeps itself against int-sized codes, becomes 8 against -5, 6 or 8, and defers to
		// 2, 3 and 1112.
		case 7:
			switch (type2) {
			case -6:
			case 4:
			case 5:
			case 7:
			case 1116:
				return type1;
			case -5:
			case 6:
			case 8:
				return 8;
			case 2:
			case 3:
			case 1112:
				return type2;
			}
			break;
		}
		// Pairs the table leaves open, such as a number with text, climb this ladder in order: 12,
		// 1, -1, 2, 3, then 8 or 1112, 6, 7, -5. Example: 4 with 12 gives 12, and 91 with 92 gives
		// 93.
		if ((type1 == 12) || (type2 == 12)) {
			return 12;
		}
		if ((type1 == 1) || (type2 == 1)) {
			return 1;
		}
		if ((type1 == -1) || (type2 == -1)) {
			return -1;
		}
		if ((type1 == 2) || (type2 == 2)) {
			return 2;
		}
		if ((type1 == 3) || (type2 == 3)) {
			return 3;
		}
		if ((type1 == 8) || (type2 == 8) || (type1 == 1112) || (type2 == 1112)) {
			return 8;
		}
		if ((type1 == 6) || (type2 == 6)) {
			return 6;
		}
		if ((type1 == 7) || (type2 == 7)) {
			return 7;
		}
		if ((type1 == -5) || (type2 == -5)) {
			return -5;
		}
		if ((type1 == 91 && type2 == 92) || (type1 == 92 && type2 == 91)) {
			return 93;
		}
		// The unknown-type marker and code 0 yield to the other operand; otherwise the left type
		// is kept.
		if (type1 == -80298029) {
			return type2;
		}
		if (type2 == -80298029) {
			return type1;
		}
		if (type1 == 0) {
			return type2;
		}
		return type1;
	}

	/**
	 * Renders a value as SQL text: expressions and row cursors use their own toString, null
	 * becomes a fixed marker, arrays print as a parenthesised comma list with a single element
	 * printed bare and an empty array as (), and anything else goes through ValueConverter.toStr
	 * with no charset.
	 */
	public static final String toSqlString(Object obj) throws SQLException {
		final String buf;
		if (obj instanceof Expression) {
			buf = obj.toString();
		} else if (obj instanceof RowNavigator) { // a row cursor (the engine's record sources)
			buf = obj.toString();
		} else if (obj == null) {
			buf = "_?_!_null";
		} else if (obj instanceof Object[]) {
			Object[] oo = (Object[]) obj;
			if (oo.length > 0) {
				if (oo.length > 1) {
					String cat = "";
					cat += "(";
					cat += toSqlString(oo[0]);
					for (int i = 1; i < oo.length; i++) {
						cat += ",";
						cat += toSqlString(oo[i]);
					}
					cat += ")";
					buf = cat;
				} else {
					buf = toSqlString(oo[0]);
				}
			} else {
				buf = "()";
			}
		} else {
			buf = ValueConverter.toStr(obj, null);
		}
		return buf;
	}

	/**
	 * Appends a value in SQL form and returns buf for chaining. Strings and Numbers go in raw,
	 * with no quotes; SqlAppendable objects write themselves; null uses the same marker as
	 * toSqlString; arrays nest like toSqlString; everything else, such as byte[], char[] or dates,
	 * is written by appendLiteral in unbracketed mode.
	 */
	public static final StringBuffer appendValue(StringBuffer buf, Object o) {
		if (o instanceof String || o instanceof Number) {
			buf.append(o.toString());
		} else if (o instanceof SqlAppendable) {
			return ((SqlAppendable) o).appendTo(buf);
		} else if (o == null) {
			return buf.append("_?_!_null");
		} else if (o instanceof Object[]) {
			Object[] row = (Object[]) o;
			if (row.length > 0) {
				if (row.length > 1) {
					buf.append('(');
					appendValue(buf, row[0]);
					for (int i = 1; i < row.length; i++) {
						buf.append(',');
						appendValue(buf, row[i]);
					}
					buf.append(')');
				} else {
					appendValue(buf, row[0]);
				}
			} else {
				buf.append('(');
				buf.append(')');
			}
		} else {
			return appendLiteral(buf, o, false);
		}
		return buf;
	}

	/**
	 * Runs appendLiteral in bracket mode, so text holding a quote is wrapped in [ ] instead of
	 * single quotes.
	 */
	public static final String toLiteral(Object o) {
		StringBuffer sb = new StringBuffer();
		appendLiteral(sb, o, true);
		return sb.toString();
	}

	/**
	 * Writes o as a SQL literal. Without bracket, byte[] (decoded by StringCodec) and char[] are
	 * quoted at once; with bracket they become Strings and take the string rule below. No escaping
	 * is done, so in bracket mode a'b becomes [a'b], while without bracket the quote is copied
	 * inside the quotes.
	 */
	protected static final StringBuffer appendLiteral(StringBuffer buf, Object o, boolean bracket) {
		if (o instanceof Object[]) {
			Object[] row = (Object[]) o;
			if (row.length > 0) {
				if (row.length > 1) {
					buf.append('(');
					appendLiteral(buf, row[0], bracket);
					for (int i = 1; i < row.length; i++) {
						buf.append(',');
						appendLiteral(buf, row[i], bracket);
					}
					buf.append(')');
				} else {
					appendLiteral(buf, row[0], bracket);
				}
			} else {
				buf.append('(');
				buf.append(')');
			}
			return buf;
		} else if (o instanceof byte[]) {
			if (!bracket) {
				buf.append('\'');
				buf.append(StringCodec.decode((byte[]) o, null));
				return buf.append('\'');
			} else {
				o = StringCodec.decode((byte[]) o, null);
			}
		} else if (o instanceof char[]) {
			if (!bracket) {
				buf.append('\'');
				buf.append((char[]) o);
				return buf.append('\'');
			} else {
				o = ValueConverter.charsToString((char[]) o);
			}
		}
		if (o instanceof String || o instanceof StringBuffer) {
			if (bracket) {
				int xx;
				if (o instanceof String) {
					xx = ((String) o).indexOf('\'');
				} else {
					xx = ((StringBuffer) o).toString().indexOf("\'");
				}
				// Only text that contains a quote is bracketed; ab still becomes 'ab' in bracket
				// mode.
				if (xx >= 0) { // A quote inside the text: use brackets instead of quotes.
					buf.append('[');
					if (o instanceof String) {
						buf.append((String) o);
					} else {
						buf.append(((StringBuffer) o).toString());
					}
					return buf.append(']');
				}
			}
			buf.append('\'');
			if (o instanceof String) {
				buf.append((String) o);
			} else {
				buf.append(((StringBuffer) o).toString());
			}
			return buf.append('\'');
		}
		if (o == null) {
			return buf.append("null");
		}
		// java.sql.Date and Time are tested first and use the {d '...'} and {t '...'} forms; every
		// other java.util.Date, Timestamp included, takes the {ts '...'} form.
		if (o instanceof java.util.Date) {
			if (o instanceof java.sql.Date) {
				buf.append('{');
				buf.append('d');
				buf.append(' ');
				buf.append('\'');
				buf.append(o.toString());
				buf.append('\'');
				return buf.append('}');
			} else if (o instanceof Time) {
				buf.append('{');
				buf.append('t');
				buf.append(' ');
				buf.append('\'');
				buf.append(o.toString());
				buf.append('\'');
				return buf.append('}');
			} else {
				buf.append('{');
				buf.append('t');
				buf.append('s');
				buf.append(' ');
				buf.append('\'');
				buf.append(o.toString());
				buf.append('\'');
				return buf.append('}');
			}
		}
		return buf.append(o.toString());
	}

	protected static final StringBuffer appendValues(StringBuffer buf, Object[] values, int start, int length) {
		// Nothing is written when values is null or start is past its end. Otherwise length is
		// used as given, so start + length must not exceed values.length, and a length of 0 or 1
		// still writes the element at start. Example: start 1, length 2 over {a, b, c} writes b,c.
		if (values == null || values.length <= start) {
			return buf;
		}
		appendValue(buf, values[start]);
		for (int i = 1; i < length; i++) {
			buf.append(',');
			appendValue(buf, values[start + i]);
		}
		return buf;
	}

	protected static final StringBuffer appendLiterals(StringBuffer buf, Object[] values, int start, int length) {
		// Same walk as appendValues but each element is written by appendLiteral in bracket mode.
		if (values == null || values.length <= start) {
			return buf;
		}
		appendLiteral(buf, values[start], true);
		for (int i = 1; i < length; i++) {
			buf.append(',');
			appendLiteral(buf, values[start + i], true);
		}
		return buf;
	}

	/**
	 * Adds an extended function class once: a handler whose class has exactly this name is
	 * skipped. Otherwise loadExtendedFunction creates it, and the field is replaced by a copy one
	 * slot longer with the new handler last. A load failure propagates as SQLException and leaves
	 * the array as it was.
	 */
	public static final void registerFunction(String clz) throws SQLException {
		for (int i = 0; i < extendedFunctions.length; i++) {
			if (extendedFunctions[i].getClass().getName().equals(clz)) {
				return; // Already registered.
			}
		}
		ExtendedFunctionInterface func = loadExtendedFunction(clz);
		if (func != null) {
			synchronized (extendedFunctions) {
				extendedFunctions = (ExtendedFunctionInterface[]) ArrayUtil.copyArrayRange((Object) extendedFunctions, 0, extendedFunctions.length,
						extendedFunctions.length + 1);
				extendedFunctions[extendedFunctions.length - 1] = func;
			}
		}
	}

	// Compile a special token function.
	public static final Object parseFunction(String token) throws SQLException {
		// The built-in lookup gets no argument list, only the token. A function id of 0 or more
		// becomes a FunctionCall; a negative id falls back to the registered handlers and then to
		// an unsupported-function error.
		final int func = FunctionCall.findFunction(token, null);
		if (func >= 0) {
			FunctionCall funcCall = new FunctionCall(func, FunctionCall.prepareArguments(func, (Object[]) null));
			// A call that accepts any parameters or defers evaluation is returned as a node; any
			// other call is evaluated at once with flag 32 and no charset, and its constant result
			// replaces the call.
			if (FunctionCall.acceptsAnyParameters(funcCall) || FunctionCall.deferEvaluation(funcCall)) {
				// Left unevaluated.
			} else {
				return funcCall.evaluate(32, (String) null);
			}
			return funcCall;
		} else {
			FunctionCall2 extFunc = findExtendedFunction(extendedFunctions, token, null);
			if (extFunc == null) {
				throw SQLState.SQLException("HXTT driver doesn't support function " + token + "() now.", 213251);
			}
			return extFunc;
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Direct APIs to all kinds of expressions. //
	// /////////////////////////////////////////////////////////////////////////

	public static final Object createFunction(String name, Object[] args) throws SQLException {
		// Aggregate functions are tried first, then built-ins; here any id of -2 or more is
		// accepted, unlike parseFunction, which needs 0 or more.
		AggregateFunction ganFunc = AggregateFunction.create(name, false, args);
		if (ganFunc != null) {
			return ganFunc;
		}
		final int func = FunctionCall.findFunction(name, args);
		if (func >= -2) {
			return new FunctionCall(func, FunctionCall.prepareArguments(func, args));
		} else {
			FunctionCall2 extFunc = findExtendedFunction(extendedFunctions, name, args);
			// With no matching handler the call is not rejected: it becomes a ColumnRef whose name
			// is the call text built by FunctionCall2.appendCall.
			return (extFunc != null ? (Object) extFunc : (Object) new ColumnRef(FunctionCall2.appendCall(new java.lang.StringBuffer(), name, args, false).toString()));
		}
	}

	/**
	 * The text of a composite index over plain columns: the names joined by +, the same text
	 * FieldDefinition.compile gives the composite (a, b gives a+b).
	 */
	public static final String joinNames(ColumnRef[] columns) throws SQLException {
		// toSqlString returns the NaryExpression's own toString, so the joined text is whatever
		// that node prints for operator 22.
		return toSqlString(new NaryExpression(22, columns));
	}

	// /////////////////////////////////////////////////////////////////////////
	// Simplify operations. //
	// /////////////////////////////////////////////////////////////////////////

	private static final void collectOperands(BufferAllocator results, Object obj, int oper) {
		// Flattens a nested chain of one binary operator in left-to-right order, e.g. (a+b)+(c+d)
		// with oper 22 adds a, b, c, d. A node with another operator is added whole, and null
		// operands are dropped.
		if (obj instanceof BinaryOperation && ((BinaryOperation) obj).operator == oper) {
			collectOperands(results, ((BinaryOperation) obj).left, oper);
			collectOperands(results, ((BinaryOperation) obj).right, oper);
		} else if (obj != null) {
			results.add(obj);
		}
	}

	/**
	 * Unwraps only the top node, unlike collectOperands: binary, n-ary or unary nodes using oper
	 * give their direct operands, and anything else gives a one-element list holding obj. A null
	 * obj gives null rather than an empty list.
	 */
	public static final ObjectList operandsOf(final Object obj, final int oper) {
		if (obj == null) {
			return null;
		}
		ObjectList results = new ObjectList(5);
		if (obj instanceof BinaryOperation && ((BinaryOperation) obj).operator == oper) {
			BinaryOperation bi = (BinaryOperation) obj;
			results.add(bi.left); // must keep the order
			results.add(bi.right);
		} else if (obj instanceof NaryExpression && ((NaryExpression) obj).operator == oper) {
			results.appendFrom(((NaryExpression) obj).operands, 0);
		} else if (obj instanceof UnaryExpression && ((UnaryExpression) obj).operator == oper) {
			results.add(((UnaryExpression) obj).operand);
		} else {
			results.add(obj);
		}
		return results;
	}

	/**
	 * Rewrites a BinaryOperation bottom-up. For operators 20, 22, 26, AND, OR and 67 to 69 a chain
	 * of the same operator is flattened; any other operator keeps its two operands. After
	 * grouping, each operand is simplified recursively and combineOperands folds and rebuilds the
	 * node; oper is passed on as the flag of compareValues. Any non-binary value, n-ary and unary
	 * nodes included, is returned unchanged.
	 */
	public static final Object simplify(Object obj, int oper, String charset) throws SQLException {
		if (obj instanceof BinaryOperation) {
			ObjectList obs = new ObjectList(5);
			BinaryOperation bi = (BinaryOperation) obj;
			switch (bi.operator) {
			case 20:
			case 22:
			case 26:
			case 63:
			case 64:
			case 67:
			case 68:
			case 69:
				collectOperands(obs, bi, bi.operator);
				break;
			default:
				obs.add(bi.left); // must keep the order
				obs.add(bi.right);
				break;
			}
			// Merge OR-ed comparisons on the same key into one IN-like operation.
			if (bi.operator == 64 && obs.size() > 1) {
				// Terms are grouped by key; walking backwards lets deleteAt remove the current
				// term without shifting the terms still to visit.
				HashTable ht = new HashTable();
				for (int i = obs.size() - 1; i >= 0; i--) {
					if (obs.get(i) instanceof BinaryOperation) {
						BinaryOperation obi = (BinaryOperation) obs.get(i);
						Object key = null;
						Object val = null;
						// For == the key is the side holding a parameter-like value and the other
						// side is the value; when both sides hold one the term is left alone, and
						// when neither does the left side is the key.
						if (obi.operator == 37) {
							if (!containsParam(obi.right) || !containsParam(obi.left)) {
								if (containsParam(obi.right)) {
									key = obi.right;
									val = obi.left;
								} else {
									key = obi.left;
									val = obi.right;
								}
							}
						} else if (obi.operator == 40 && ((Object[]) obi.right)[0] == null) {
							key = obi.left;
							val = obi.right;
						}
						// Each group holds the first term found, the key, then every value, so a
						// size of 3 means a single term matched.
						if (key != null) {
							obs.deleteAt(i);
							BufferAllocator obs2 = (BufferAllocator) ht.get(key);
							if (obs2 == null) {
								obs2 = new ObjectList(5);
								obs2.add(obi);
								obs2.add(key);
								ht.put(key, obs2);
							}
							obs2.add(val);
						}
					}
				}
				// Each group holds the original operation, the key and the values.
				Object[] all = ht.toValueArray();
				for (int i = all.length - 1; i >= 0; i--) {
					BufferAllocator obs2 = (BufferAllocator) all[i];
					// A lone term is put back as it was; two or more build one IN over the key.
					// Example: x==1 OR x==2 OR y==3 gives an IN over x with values 1, 2, plus y==3
					// kept, all appended after the terms that were not grouped. The backward walk
					// collects values in reverse, and reading the group backwards restores the
					// original order.
					if (obs2.size() == 3) {
						obs.add(obs2.get(0));
					} else {
						ObjectList obs3 = new ObjectList(5);
						for (int k = obs2.size() - 1; k >= 2; k--) {
							Object o2 = obs2.get(k);
							if (o2 instanceof Object[]) {
								obs3.appendFrom((Object[]) o2, 1);
							} else {
								obs3.add(o2);
							}
						}
						obs.add(BinaryOperation.createIn(obs2.get(1), null, obs3.toArray()));
					}
				}
			}
			// Operands are simplified only after grouping, so a new IN operation is simplified as
			// well.
			Object[] oo = new Object[obs.size()];
			for (int i = 0; i < oo.length; i++) {
				oo[i] = simplify(obs.get(i), oper, charset);
			}
			return combineOperands(bi.operator, oo, oper, charset);
		} else {
			return obj;
		}
	}

	/**
	 * Folds a flattened operand list. For reorderable operators, parameter-like operands are moved
	 * to the front so the constants end up adjacent; then neighbouring constants are evaluated
	 * with compareValues and the survivors are compacted toward index 0, with pos ending at the
	 * last one. Example: * over {2, x, 3} becomes {x, 2, 3}, then 2 * 3 folds to 6, giving x * 6.
	 */
	private static final Object combineOperands(final int operator, Object[] oo, int i, String charset) throws SQLException {
		final boolean[] hasParams = new boolean[oo.length];
		for (int yy = 0; yy < oo.length; yy++) {
			hasParams[yy] = containsParam(oo[yy]);
		}
		boolean reorder = false;
		switch (operator) {
		case 20:
		case 63:
		case 64:
		case 67:
		case 68:
		case 69:
			reorder = true;
			break;
		// Addition is reordered only when every operand's code is numeric or 0, since for text +
		// concatenates and its operand order decides the result.
		case 22: {
			// All numeric?
			int k = 0;
			for (; k < oo.length; k++) {
				int type = SqlTypeUtil.getSqlTypeOf(oo[k]);
				if (type != 0 && type != 4 && type != 8 && type != 6 && type != 7 && type != -5 && type != 2 && type != 3 && type != 1112) {
					break;
				}
			}
			if (k == oo.length) {
				reorder = true;
			}
			break;
		}
		}
		// Operands with parameters first.
		if (reorder) {
			// Each constant slot is swapped with the next parameter-like operand after it; once
			// none is left, the remaining slots are all constants.
			for (int yy = 0; yy < oo.length - 1; yy++) {
				if (hasParams[yy]) {
					continue;
				}
				int r = yy + 1;
				while (r < oo.length) {
					if (hasParams[r]) {
						// Exchange it.
						Object obj = oo[yy];
						oo[yy] = oo[r];
						oo[r] = obj;
						boolean b = hasParams[yy];
						hasParams[yy] = hasParams[r];
						hasParams[r] = b;
						break;
					}
					r++;
				}
				if (r == oo.length) {
					break; // All traversed.
				}
			}
		}
		// Each operand r is paired with the current survivor at pos; when either of them is
		// parameter-like the pair can't be evaluated, so r is kept next to pos.
		int pos = 0;
		for (int r = 1; r < oo.length; r++) {
			if (hasParams[pos] || hasParams[r]) {
				// A parameter-like r equal to the survivor may fold through typedDefault: x AND x
				// becomes x, and x - x with a numeric x becomes 0. A result that is still a
				// BinaryOperation is dropped and r is kept instead.
				if (hasParams[r] && ValueConverter.valuesEqual(oo[r], oo[pos])) {
					// Same operand twice: try to fold it.
					Object obj = typedDefault(operator, oo[pos]);
					if (!(obj instanceof BinaryOperation)) {
						oo[pos] = obj;
						continue;
					}
				}
				pos++;
				if (pos != r) {
					oo[pos] = oo[r];
					hasParams[pos] = hasParams[r];
				}
				continue;
			}
			// Both are constant values.
			oo[pos] = compareValues(operator, oo[pos], oo[r], i, charset);
		}
		// After reordering, a folded AND or OR constant can only sit at oo[pos], so only that slot
		// is examined; pos > 0 keeps a lone constant as the result.
		if (pos > 0 && (operator == 63 || operator == 64) && oo[pos] instanceof Boolean) {
			boolean value = ((Boolean) oo[pos]).booleanValue();
			if ((operator == 63 && value) || (operator == 64 && !value)) {
				pos--; // AND true, OR false.
			} else {
				oo[0] = oo[pos]; // AND false, OR true.
				pos = 0;
			}
		}
		// pos 0 returns the single survivor, pos 1 a binary node, and higher values an n-ary node
		// over the first pos + 1 entries.
		switch (pos) {
		case 0:
			return oo[0];
		case 1:
			return new BinaryOperation(operator, oo[0], oo[1]);
		default:
			if ((pos + 1) < oo.length) {
				oo = ArrayUtil.copyPrefix(oo, pos + 1);
			}
			return new NaryExpression(operator, oo);
		}
	}

	/**
	 * An Operator reports for itself, an array is parameter-like if any element is, and any other
	 * Expression counts as parameter-like while plain values and null do not. simplify folds only
	 * operands for which this is false.
	 */
	public static final boolean containsParam(Object obj) {
		if (obj instanceof Operator) {
			return ((Operator) obj).containsParameter();
		} else if (obj instanceof Object[]) {
			Object[] oo = (Object[]) obj;
			int r = 0;
			for (; r < oo.length; r++) {
				if (containsParam(oo[r])) {
					return true;
				}
			}
			return false;
		} else {
			return obj instanceof Expression;
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// Calculation operations. //
	// /////////////////////////////////////////////////////////////////////////

	public static boolean hasUnresolved(Object obj) throws SQLException {
		// Looks for an aggregate function anywhere in the tree, following column references to
		// their targets, call arguments, operator operands, arrays and BufferAllocator lists.
		// Expression classes with no case here and plain values report false.
		boolean has = false;
		if (obj instanceof Expression) {
			if (obj instanceof AggregateFunction) {
				return true;
			} else if (obj instanceof ColumnRef) {
				return hasUnresolved(((ColumnRef) obj).getTarget());
			} else if (obj instanceof FunctionCall) {
				return hasUnresolved((Object) ((FunctionCall) obj).getParameters());
			} else if (obj instanceof BinaryOperation) {
				BinaryOperation bi = (BinaryOperation) obj;
				return hasUnresolved(bi.left) || hasUnresolved(bi.right);
			} else if (obj instanceof UnaryExpression) {
				return hasUnresolved(((UnaryExpression) obj).operand);
			} else if (obj instanceof NaryExpression) {
				return hasUnresolved((Object) ((NaryExpression) obj).operands);
			} else if (obj instanceof FunctionCall2) {
				return hasUnresolved((Object) ((FunctionCall2) obj).getArguments());
			}
		} else if (obj instanceof Object[]) {
			Object[] oo = (Object[]) obj;
			for (int i = 0; i < oo.length; i++) {
				if (hasUnresolved(oo[i])) {
					return true;
				}
			}
			return has;
		} else if (obj instanceof BufferAllocator) {
			BufferAllocator values = (BufferAllocator) obj;
			for (int i = 0; i < values.size(); i++) {
				if (hasUnresolved(values.get(i))) {
					return true;
				}
			}
			return has;
		}
		return has;
	}

	public static final double toDouble(Number n) {
		// A Float is converted through its decimal text, so 0.1f gives 0.1 rather than
		// 0.10000000149011612; null reads as 0.0.
		if (n instanceof Float) {
			try {
				return Double.parseDouble(n.toString());
			} catch (NumberFormatException ex) {
				return n.doubleValue();
			}
		} else if (n == null) {
			return 0.0;
		} else {
			return n.doubleValue();
		}
	}

	/**
	 * Evaluates an arithmetic, comparison or bitwise operator on two numbers in one of three
	 * domains: long when both are integral, BigDecimal when either is BigDecimal or BigInteger
	 * (except for %), and double otherwise. Null operands are handled after these.
	 */
	protected static final Object calcNumbers(int oper, Number o1, Number o2) throws SQLException {
		if (o1 != null && o2 != null) {
			// Long arithmetic wraps on overflow as Java does, e.g. Long.MAX_VALUE + 1 gives
			// Long.MIN_VALUE.
			if (isIntegral(o1) && isIntegral(o2)) {
				long i1 = o1.longValue();
				long i2 = o2.longValue();
				switch (oper) {
				case 20:
					return ValueConverter.longObject(i1 * i2);
				case 22:
					return ValueConverter.longObject(i1 + i2);
				case 23:
					return ValueConverter.longObject(i1 - i2);
				case 24:
					// Division by zero is done in double, giving an infinity or NaN instead of an
					// exception; an exact quotient stays a Long (6 / 3 gives 2) and an inexact one
					// becomes a Double (7 / 2 gives 3.5).
					if (i2 == 0) {
						return ValueConverter.doubleObject((double) i1 / i2);
					} else if (i1 % i2 == 0) {
						return ValueConverter.longObject(i1 / i2);
					} else {
						return ValueConverter.doubleObject((double) i1 / i2);
					}
				case 25:
					// Unlike /, a zero divisor here raises Java's ArithmeticException rather than
					// an SQLException.
					return ValueConverter.longObject(i1 % i2);
				case 30:
				case 37:
					return i1 == i2 ? Boolean.TRUE : Boolean.FALSE;
				case 32:
					return i1 > i2 ? Boolean.TRUE : Boolean.FALSE;
				case 33:
					return i1 < i2 ? Boolean.TRUE : Boolean.FALSE;
				case 34:
					return i1 >= i2 ? Boolean.TRUE : Boolean.FALSE;
				case 35:
					return i1 <= i2 ? Boolean.TRUE : Boolean.FALSE;
				case 36:
					return i1 != i2 ? Boolean.TRUE : Boolean.FALSE;
				case 67:
				case 68:
				case 69:
				case 70:
				case 71:
					return bitwiseLong(oper, i1, i2);
				default:
					throw SQLState.SQLException("Two number type can't do " + operatorSymbol(oper) + " operation", 139264);
				}
			}
			// % skips this branch and is computed in double below; operands that are not big
			// numbers are converted through their decimal text.
			if (oper != 25 && (o1 instanceof BigDecimal || o1 instanceof BigInteger || o2 instanceof BigDecimal || o2 instanceof BigInteger)) {
				BigDecimal i1 = (o1 instanceof BigDecimal ? (BigDecimal) o1 : (o1 instanceof BigInteger ? new BigDecimal((BigInteger) o1) : new BigDecimal(o1
						.toString())));
				BigDecimal i2 = (o2 instanceof BigDecimal ? (BigDecimal) o2 : (o2 instanceof BigInteger ? new BigDecimal((BigInteger) o2) : new BigDecimal(o2
						.toString())));
				switch (oper) {
				case 20:
					return i1.multiply(i2);
				case 22:
					return i1.add(i2);
				case 23:
					return i1.subtract(i2);
				case 24: {
					// BigDecimal division by zero yields null.
					if (i2.signum() == 0) {
						return null;
					}
					// The result scale is the larger operand scale, or 10 when that is 0 or less,
					// rounded half up: 1 / 3 gives 0.3333333333.
					int scale = i1.scale() > i2.scale() ? i1.scale() : i2.scale();
					if (scale <= 0) {
						scale = 10;
					}
					return i1.divide(i2, scale, BigDecimal.ROUND_HALF_UP);
				}
				case 30:
				case 37:
					return i1.compareTo(i2) == 0 ? Boolean.TRUE : Boolean.FALSE;
				case 32:
					return i1.compareTo(i2) > 0 ? Boolean.TRUE : Boolean.FALSE;
				case 33:
					return i1.compareTo(i2) < 0 ? Boolean.TRUE : Boolean.FALSE;
				case 34:
					return i1.compareTo(i2) >= 0 ? Boolean.TRUE : Boolean.FALSE;
				case 35:
					return i1.compareTo(i2) <= 0 ? Boolean.TRUE : Boolean.FALSE;
				case 36:
					return i1.compareTo(i2) != 0 ? Boolean.TRUE : Boolean.FALSE;
				case 67:
				case 68:
				case 69:
				case 70:
				case 71:
					return bitwiseLong(oper, i1.longValue(), i2.longValue());
				default:
					throw SQLState.SQLException("Two number type can't do " + operatorSymbol(oper) + " operation", 139264);
				}
			}
			// Bitwise operators cast the doubles to long, dropping any fraction.
			double i1 = toDouble(o1);
			double i2 = toDouble(o2);
			switch (oper) {
			case 20:
				return ValueConverter.doubleObject(i1 * i2);
			case 22:
				return ValueConverter.doubleObject(i1 + i2);
			case 24:
				return ValueConverter.doubleObject(i1 / i2);
			case 25:
				return ValueConverter.doubleObject(i1 % i2);
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
				return bitwiseLong(oper, (long) i1, (long) i2);
			}
			// Comparisons allow a small tolerance.
			double d = i1 - i2;
			// Equality allows a gap of 0.00001, so 0.1 + 0.2 equals 0.3, and > or < needs the
			// difference to exceed that tolerance.
			switch (oper) {
			case 23:
				return ValueConverter.doubleObject(d);
			case 30:
			case 37:
				return d >= -1e-05 && d <= 1e-05 ? Boolean.TRUE : Boolean.FALSE;
			case 32:
				return d > 1e-05 ? Boolean.TRUE : Boolean.FALSE;
			case 33:
				return d < -1e-05 ? Boolean.TRUE : Boolean.FALSE;
			case 34:
				return d >= -1e-05 ? Boolean.TRUE : Boolean.FALSE;
			case 35:
				return d <= 1e-05 ? Boolean.TRUE : Boolean.FALSE;
			case 36:
				return d < -1e-05 || d > 1e-05 ? Boolean.TRUE : Boolean.FALSE;
			default:
				throw SQLState.SQLException("Two number type can't do " + operatorSymbol(oper) + " operation", 139264);
			}
		}
		// At least one operand is null from here. When both are, equality-style operators give
		// true, strict ones false, and any other operator null.
		if (o1 == o2) {
			switch (oper) {
			case 30:
			case 34:
			case 35:
			case 37:
				return Boolean.TRUE;
			case 32:
			case 33:
			case 36:
				return Boolean.FALSE;
			default:
				return null;
			}
		}
		// Arithmetic with a single null operand gives null.
		switch (oper) {
		case 20:
		case 22:
		case 23:
		case 24:
		case 25:
		case 67:
		case 68:
		case 69:
		case 70:
		case 71:
			return null;
		}
		// A null operand equals a zero operand.
		final boolean oo = isZeroNumber(o1) && isZeroNumber(o2);
		// The null side compares as zero: null = 0 is true, 5 > null is true and null > 0 is
		// false. Any non-zero value, even -5, is greater than null.
		switch (oper) {
		case 30:
		case 37:
			return oo ? Boolean.TRUE : Boolean.FALSE;
		case 32:
			return o2 == null && !oo ? Boolean.TRUE : Boolean.FALSE;
		case 33:
			return o1 == null && !oo ? Boolean.TRUE : Boolean.FALSE;
		case 34:
			return o2 != null && !oo ? Boolean.FALSE : Boolean.TRUE;
		case 35:
			return o1 != null && !oo ? Boolean.FALSE : Boolean.TRUE;
		case 36:
			return !oo ? Boolean.TRUE : Boolean.FALSE;
		default:
			throw SQLState.SQLException("Two number type can't do " + operatorSymbol(oper) + " operation", 139264);
		}
	}

	/**
	 * 67, 68 and 69 compute and, or and exclusive or; 70 shifts left and 71 shifts right filling
	 * with zeros, using only the low six bits of the shift count as Java does.
	 */
	private static final Long bitwiseLong(int oper, long i1, long i2) throws SQLException {
		switch (oper) {
		case 67:
			return ValueConverter.longObject(i1 & i2);
		case 68:
			return ValueConverter.longObject(i1 | i2);
		case 69:
			return ValueConverter.longObject(i1 ^ i2);
		case 70:
			return ValueConverter.longObject(i1 << (int) i2);
		case 71:
			return ValueConverter.longObject(i1 >>> (int) i2);
		default:
			throw SQLState.SQLException("Two number type can't do " + operatorSymbol(oper) + " bitwise operation", 139264);
		}
	}

	/**
	 * Evaluates + or || as concatenation, - as concatenation after the left side's trailing spaces, and the
	 * comparison and $ operators. Flag bit 2 strips trailing spaces before comparing, and flag bit
	 * 8 lowercases both sides first.
	 */
	private static final Object compareStrings(int oper, String o1, String o2, int dbFlag, String charset) throws SQLException {
		if (o1 != null && o2 != null) {
			switch (oper) {
			case 22:
			case 26:
				return o1.concat(o2);
			case 23:
				// Both sides are encoded with the charset, joined by StringUtil.concatTrimmed, and
				// decoded back to a String.
				return StringCodec.decode(StringUtil.concatTrimmed(StringCodec.encode(o1, charset), StringCodec.encode(o2, charset)), charset);
			default:
				// Trimming and lowercasing work on local copies, so they affect only this
				// comparison.
				if ((dbFlag & 2) != 0) {
					o1 = StringUtil.stripTrailing(o1, ' ');
					o2 = StringUtil.stripTrailing(o2, ' ');
				}
				if ((dbFlag & 8) != 0) {
					o1 = o1.toLowerCase();
					o2 = o2.toLowerCase();
				}
				switch (oper) {
				case 27:
					// $ is true when the left text occurs inside the right, so ab $ cab is true.
					return o2.indexOf(o1) >= 0 ? Boolean.TRUE : Boolean.FALSE;
				case 30:
				case 37:
					return o1.equals(o2) ? Boolean.TRUE : Boolean.FALSE;
				case 32:
					// Ordering uses String.compareTo, which compares UTF-16 code units, not a
					// collation.
					return o1.compareTo(o2) > 0 ? Boolean.TRUE : Boolean.FALSE;
				case 33:
					return o1.compareTo(o2) < 0 ? Boolean.TRUE : Boolean.FALSE;
				case 34:
					return o1.compareTo(o2) >= 0 ? Boolean.TRUE : Boolean.FALSE;
				case 35:
					return o1.compareTo(o2) <= 0 ? Boolean.TRUE : Boolean.FALSE;
				case 36:
					return !o1.equals(o2) ? Boolean.TRUE : Boolean.FALSE;
				default:
					throw SQLState.SQLException("Two string type can't do " + operatorSymbol(oper) + " operation", 139264);
				}
			}
		}
		// Unless flag 4 is set, null equals an empty string.
		final boolean oo = (o1 == o2) || ((dbFlag & 4) == 0 && (o1 == null ? o2.length() : o1.length()) == 0);
		// One side is null here. Concatenation returns the non-null side, and comparisons treat
		// null as equal to an empty string unless flag bit 4 is set, so null = '' is true and 'a'
		// > null is true; two nulls are equal either way.
		switch (oper) {
		case 22:
		case 23:
		case 26:
			return o2 == null ? o1 : o2;
		case 27:
			return o1 != null && !oo ? Boolean.FALSE : Boolean.TRUE;
		case 30:
		case 37:
			return oo ? Boolean.TRUE : Boolean.FALSE;
		case 32:
			return o2 == null && !oo ? Boolean.TRUE : Boolean.FALSE;
		case 33:
			return o1 == null && !oo ? Boolean.TRUE : Boolean.FALSE;
		case 34:
			return o2 != null && !oo ? Boolean.FALSE : Boolean.TRUE;
		case 35:
			return o1 != null && !oo ? Boolean.FALSE : Boolean.TRUE;
		case 36:
			return !oo ? Boolean.TRUE : Boolean.FALSE;
		default:
			throw SQLState.SQLException("Two string type can't do " + operatorSymbol(oper) + " operation", 139264);
		}
	}

	/**
	 * Byte-array counterpart of compareStrings. + and || copy both arrays into a new one, and -
	 * first drops trailing space bytes from the left array; comparisons honour flag bits 2, 8 and
	 * 4 as compareStrings does.
	 */
	private static final Object compareBytes(int oper, byte[] bins1, byte[] bins2, int dbFlag, String charset) throws SQLException {
		if (bins1 != null && bins2 != null) {
			switch (oper) {
			case 22:
			case 23:
			case 26: {
				int i1 = bins1.length;
				if (oper == 23) {
					// Strip trailing spaces.
					while (i1 > 0 && bins1[i1 - 1] == (byte) ' ') {
						i1--;
					}
				}
				byte[] byts = new byte[i1 + bins2.length];
				for (int i = 0; i < i1; i++) {
					byts[i] = bins1[i];
				}
				for (int i = 0; i < bins2.length; i++) {
					byts[i1 + i] = bins2[i];
				}
				return byts;
			}
			default:
				if ((dbFlag & 2) != 0) {
					bins1 = ArrayUtil.trimTrailingBytes(bins1, (byte) ' ');
					bins2 = ArrayUtil.trimTrailingBytes(bins2, (byte) ' ');
				}
				// Arrays of different length are unequal without comparing content; the test runs
				// after trimming and before lowercasing.
				if (bins1.length != bins2.length && (oper == 30 || oper == 37)) {
					return Boolean.FALSE;
				}
				if ((dbFlag & 8) != 0) {
					// Lowercasing decodes the bytes with the charset, lowercases the text and
					// encodes it again.
					bins1 = ValueConverter.toByteArray(ValueConverter.toStr(bins1, charset).toLowerCase(), charset);
					bins2 = ValueConverter.toByteArray(ValueConverter.toStr(bins2, charset).toLowerCase(), charset);
				}
				if (oper == 27) {
					// $ searches for the left bytes inside the right bytes.
					return ArrayUtil.indexOfSequence(bins2, 0, bins2.length, bins1) >= 0 ? Boolean.TRUE : Boolean.FALSE;
				}
				final int flag = ArrayUtil.compareBytes(bins1, bins2);
				switch (oper) {
				case 30:
					// For = a compareBytes result of Integer.MAX_VALUE or Integer.MIN_VALUE also
					// counts as equal, while == needs exactly 0.
					return flag != 0 && flag != Integer.MAX_VALUE && flag != Integer.MIN_VALUE ? Boolean.FALSE : Boolean.TRUE;
				case 32:
					return flag > 0 ? Boolean.TRUE : Boolean.FALSE;
				case 33:
					return flag < 0 ? Boolean.TRUE : Boolean.FALSE;
				case 34:
					return flag >= 0 ? Boolean.TRUE : Boolean.FALSE;
				case 35:
					return flag <= 0 ? Boolean.TRUE : Boolean.FALSE;
				case 36:
					return flag != 0 ? Boolean.TRUE : Boolean.FALSE;
				case 37:
					return flag == 0 ? Boolean.TRUE : Boolean.FALSE;
				default:
					throw SQLState.SQLException("Two byte[] type can't do " + operatorSymbol(oper) + " operation", 139264);
				}
			}
		}
		// One array is null here: it matches an empty other array unless flag bit 4 is set, and a
		// non-empty array is greater than null.
		final boolean oo = ((dbFlag & 4) == 0 && (bins1 == null ? bins2.length : bins1.length) == 0);
		switch (oper) {
		case 22:
		case 23:
		case 26:
			return bins2 == null ? bins1 : bins2;
		case 27:
			return bins1 != null && !oo ? Boolean.FALSE : Boolean.TRUE;
		case 30:
		case 37:
			return oo ? Boolean.TRUE : Boolean.FALSE;
		case 32:
			return bins2 == null && !oo ? Boolean.TRUE : Boolean.FALSE;
		case 33:
			return bins1 == null && !oo ? Boolean.TRUE : Boolean.FALSE;
		case 34:
			return bins2 != null && !oo ? Boolean.FALSE : Boolean.TRUE;
		case 35:
			return bins1 != null && !oo ? Boolean.FALSE : Boolean.TRUE;
		case 36:
			return !oo ? Boolean.TRUE : Boolean.FALSE;
		default:
			throw SQLState.SQLException("Two string type can't do " + operatorSymbol(oper) + " operation", 139264);
		}
	}

	/**
	 * char[] counterpart of compareBytes: the same concatenation, trimming, length and flag rules,
	 * with lowercasing done through String and $ searching with StringUtil.indexOfChars.
	 */
	private static final Object compareChars(int oper, char[] chars1, char[] chars2, int dbFlag) throws SQLException {
		if (chars1 != null && chars2 != null) {
			switch (oper) {
			case 22:
			case 23:
			case 26: {
				int i1 = chars1.length;
				if (oper == 23) {
					// Strip trailing spaces.
					while (i1 > 0 && chars1[i1 - 1] == ' ') {
						i1--;
					}
				}
				char[] chars = new char[i1 + chars2.length];
				for (int i = 0; i < i1; i++) {
					chars[i] = chars1[i];
				}
				for (int i = 0; i < chars2.length; i++) {
					chars[i1 + i] = chars2[i];
				}
				return chars;
			}
			default:
				if ((dbFlag & 2) != 0) {
					chars1 = ArrayUtil.trimTrailingChars(chars1, ' ');
					chars2 = ArrayUtil.trimTrailingChars(chars2, ' ');
				}
				if (chars1.length != chars2.length && (oper == 30 || oper == 37)) {
					return Boolean.FALSE;
				}
				if ((dbFlag & 8) != 0) {
					chars1 = new String(chars1).toLowerCase().toCharArray();
					chars2 = new String(chars2).toLowerCase().toCharArray();
				}
				if (oper == 27) {
					return StringUtil.indexOfChars(chars2, 0, chars1) >= 0 ? Boolean.TRUE : Boolean.FALSE;
				}
				// The sign of the ArrayUtil.compareChars result is read like compareTo.
				final int flag = ArrayUtil.compareChars(chars1, chars2);
				switch (oper) {
				case 30:
					return flag != 0 && flag != Integer.MAX_VALUE && flag != Integer.MIN_VALUE ? Boolean.FALSE : Boolean.TRUE;
				case 32:
					return flag > 0 ? Boolean.TRUE : Boolean.FALSE;
				case 33:
					return flag < 0 ? Boolean.TRUE : Boolean.FALSE;
				case 34:
					return flag >= 0 ? Boolean.TRUE : Boolean.FALSE;
				case 35:
					return flag <= 0 ? Boolean.TRUE : Boolean.FALSE;
				case 36:
					return flag != 0 ? Boolean.TRUE : Boolean.FALSE;
				case 37:
					return flag == 0 ? Boolean.TRUE : Boolean.FALSE;
				default:
					throw SQLState.SQLException("Two char[] type can't do " + operatorSymbol(oper) + " operation", 139264);
				}
			}
		}
		// As in compareBytes, a single null array matches an empty one unless flag bit 4 is set.
		final boolean oo = ((dbFlag & 4) == 0 && (chars1 == null ? chars2.length : chars1.length) == 0);
		switch (oper) {
		case 22:
		case 23:
		case 26:
			return chars2 == null ? chars1 : chars2;
		case 27:
			return chars1 != null && !oo ? Boolean.FALSE : Boolean.TRUE;
		case 30:
		case 37:
			return oo ? Boolean.TRUE : Boolean.FALSE;
		case 32:
			return chars2 == null && !oo ? Boolean.TRUE : Boolean.FALSE;
		case 33:
			return chars1 == null && !oo ? Boolean.TRUE : Boolean.FALSE;
		case 34:
			return chars2 != null && !oo ? Boolean.FALSE : Boolean.TRUE;
		case 35:
			return chars1 != null && !oo ? Boolean.FALSE : Boolean.TRUE;
		case 36:
			return !oo ? Boolean.TRUE : Boolean.FALSE;
		default:
			throw SQLState.SQLException("Two string type can't do " + operatorSymbol(oper) + " operation", 139264);
		}
	}

	/**
	 * Reduces both dates to milliseconds by class. Two Timestamps, or any pair without a Time, use
	 * getTime; two java.sql.Dates use SqlDateUtil.getNoonMillis; when a Time is involved, each
	 * Time contributes only its seconds of the day times 1000 and the other side its getTime.
	 */
	private static final Object compareDates(int oper, java.util.Date o1, java.util.Date o2) throws SQLException {
		if (o1 != null && o2 != null) {
			long t1;
			long t2;
			if (o1 instanceof java.sql.Timestamp && o2 instanceof java.sql.Timestamp) {
				t1 = o1.getTime();
				t2 = o2.getTime();
			} else if (o1 instanceof java.sql.Date && o2 instanceof java.sql.Date) {
				t1 = SqlDateUtil.getNoonMillis(o1);
				t2 = SqlDateUtil.getNoonMillis(o2);
			} else if (!(o1 instanceof java.sql.Time) && !(o2 instanceof java.sql.Time)) {
				t1 = o1.getTime();
				t2 = o2.getTime();
			} else {
				t1 = (o1 instanceof java.sql.Time ? SqlDateUtil.getSecondsOfDay(o1) * 1000 : o1.getTime());
				t2 = (o2 instanceof java.sql.Time ? SqlDateUtil.getSecondsOfDay(o2) * 1000 : o2.getTime());
			}
			switch (oper) {
			case 22:
				// + adds the two millisecond values and builds a date from the sum.
				return ValueConverter.dateFromMillis(t1 + t2);
			case 23:
				// - gives whole days, truncated toward zero, so values 36 hours apart give 1.
				return ValueConverter.longObject((t1 - t2) / 86400000L);
			case 30:
			case 37:
				return t1 == t2 ? Boolean.TRUE : Boolean.FALSE;
			case 32:
				return t1 > t2 ? Boolean.TRUE : Boolean.FALSE;
			case 33:
				return t1 < t2 ? Boolean.TRUE : Boolean.FALSE;
			case 34:
				return t1 >= t2 ? Boolean.TRUE : Boolean.FALSE;
			case 35:
				return t1 <= t2 ? Boolean.TRUE : Boolean.FALSE;
			case 36:
				return t1 != t2 ? Boolean.TRUE : Boolean.FALSE;
			default:
				throw SQLState.SQLException("Two date type can't do " + operatorSymbol(oper) + " operation", 139264);
			}
		}
		// With a null side, + returns the other side, - returns the left when the right is null
		// and otherwise a date at the negated millis of the right, = is false, <> is true, and >
		// or >= is true only when the right side is null.
		switch (oper) {
		case 22:
			return o2 == null ? o1 : o2;
		case 23:
			return o2 == null ? o1 : ValueConverter.dateFromMillis(-o2.getTime());
		case 30:
		case 37:
			return Boolean.FALSE;
		case 32:
		case 34:
			return o2 == null ? Boolean.TRUE : Boolean.FALSE;
		case 33:
		case 35:
			return o1 == null ? Boolean.TRUE : Boolean.FALSE;
		case 36:
			return Boolean.TRUE;
		default:
			throw SQLState.SQLException("Two date type can't do " + operatorSymbol(oper) + " operation", 139264);
		}
	}

	/**
	 * The number counts seconds for Time and Timestamp and days for other dates: a date plus 2
	 * moves 172,800,000 ms, a Timestamp plus 2 moves 2,000 ms. + and - return the left operand's
	 * class, while comparisons compare the left millis with the scaled number.
	 */
	private static final Object shiftDateByNumber(int oper, java.util.Date o1, Number o2) throws SQLException {
		long t1 = o1.getTime();
		long t2 = o2.longValue() * 1000L; // seconds
		if (!(o1 instanceof Time) &&
				!(o1 instanceof Timestamp)) {
			t2 *= 86400L; // days
		}
		switch (oper) {
		case 22:
			t1 += t2;
			break;
		case 23:
			t1 -= t2;
			break;
		case 30:
		case 37:
			return t1 == t2 ? Boolean.TRUE : Boolean.FALSE;
		case 32:
			return t1 > t2 ? Boolean.TRUE : Boolean.FALSE;
		case 33:
			return t1 < t2 ? Boolean.TRUE : Boolean.FALSE;
		case 34:
			return t1 >= t2 ? Boolean.TRUE : Boolean.FALSE;
		case 35:
			return t1 <= t2 ? Boolean.TRUE : Boolean.FALSE;
		case 36:
			return t1 != t2 ? Boolean.TRUE : Boolean.FALSE;
		default:
			throw SQLState.SQLException("date type can't do " + operatorSymbol(oper) + " operation with number type", 139264);
		}
		if (o1 instanceof Time) {
			return new Time(t1);
		} else if (o1 instanceof Timestamp) {
			return ValueConverter.timestampFromMillis(t1);
		} else {
			return ValueConverter.dateFromMillis(t1);
		}
	}

	private static final Object numberByDate(int oper, Number o1, java.util.Date o2) throws SQLException {
		long t2 = o2.getTime() / 1000L;
		// A java.sql.Date becomes its day count from DateUtil.JULIAN_EPOCH, a Time its epoch
		// seconds divided by 86400, and any other date, such as a Timestamp, its epoch seconds as
		// a Long.
		if (o2 instanceof java.sql.Date) {
			t2 = DateUtil.toJulianDay(o2) - DateUtil.JULIAN_EPOCH;
		} else if (o2 instanceof java.sql.Time) {
			t2 /= 86400L;
		} else {
			return calcNumbers(oper, o1, new Long(t2));
		}
		// The day counts are narrowed to int before calcNumbers.
		return calcNumbers(oper, o1, new Integer((int) t2));
	}

	/**
	 * Null counts as zero, as calcNumbers needs for its null rules; floating values are tested
	 * through an exact BigDecimal, and infinities or NaN are never zero.
	 */
	private static final boolean isZeroNumber(Number o) {
		if (o == null) {
			return true;
		} else if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
			return o.intValue() == 0;
		} else if (o instanceof Long || o instanceof BigInteger) {
			return o.longValue() == 0;
		} else if (o instanceof BigDecimal) {
			return ((BigDecimal) o).signum() == 0;
		} else {
			double d = toDouble(o);
			if (Double.isInfinite(d) || Double.isNaN(d)) {
				return false;
			} else {
				return new BigDecimal(d).signum() == 0;
			}
		}
	}

	/**
	 * These classes take the long path of calcNumbers; BigInteger is included, so a BigInteger
	 * keeps only its low 64 bits there, as BigInteger.longValue does.
	 */
	protected static final boolean isIntegral(Object o) {
		return o instanceof Integer || o instanceof Long || o instanceof Byte || o instanceof Short || o instanceof BigInteger;
	}

	/**
	 * Within this class the symbols are used only in error messages, and an unknown code yields a
	 * placeholder text rather than an exception. Codes 28 and 29 print like 22 and 23; makeUnary
	 * treats them as the unary forms.
	 */
	protected static final String operatorSymbol(int oper) {
		switch (oper) {
		case 20:
			return "*";
		case 22:
		case 28:
			return "+";
		case 23:
		case 29:
			return "-";
		case 24:
			return "/";
		case 25:
			return "%";
		case 26:
			return "||";
		case 27:
			return "$";
		case 30:
			return "=";
		case 32:
			return ">";
		case 33:
			return "<";
		case 34:
			return ">=";
		case 35:
			return "<=";
		case 36:
			return "!=";
		case 37:
			return "==";
		case 63:
			return "AND";
		case 64:
			return "OR";
		case 65:
			return "NOT";
		case 67:
			return "&";
		case 68:
			return "|";
		case 69:
			return "~";
		case 70:
			return "<<";
		case 71:
			return ">>";
		case 72:
			return "^";
		case 139:
			return "ALL";
		case 140:
			return "ANY";
		case 153:
			return "IS NULL";
		case 154:
			return "IS NOT NULL";
		default:
			return " (Unkown operation token " + oper + ") ";
		}
	}

	// Binding strength of an operator; higher binds tighter.
	protected static final int operatorPriority(int oper) {
		// * / % bind tightest (90), then unary 28 and 29 (80), + - || $ (70), codes 38 to 40 (60),
		// comparisons and bitwise operators (50), NOT and the IS NULL forms (40), 41 (30), AND
		// (20) and OR (10); unknown codes get 0.
		switch (oper) {
		case 20:
		case 24:
		case 25:
			return 90;
		case 22:
		case 23:
		case 26:
		case 27:
			return 70;
		case 28:
		case 29:
			return 80;
		case 30:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 67:
		case 68:
		case 69:
		case 70:
		case 71:
		case 72:
			return 50;
		case 38:
		case 39:
		case 40:
			return 60;
		case 41:
			return 30;
		case 63:
			return 20;
		case 64:
			return 10;
		case 65:
		case 153:
		case 154:
			return 40;
		default:
			return 0;
		}
	}

	/**
	 * Resolves and compares keys[i] with values[i] in order and stops at the first pair that is
	 * not TRUE, so a null, FALSE or unfolded result gives FALSE. values must be at least as long
	 * as keys, and empty keys give TRUE.
	 */
	public static final Boolean compareAll(int oper, Object[] keys, Object[] values, int dbFlag, String charset) throws SQLException {
		for (int i = 0; i < keys.length; i++) {
			Object obj = ExpressionUtil.compareValues(oper, resolve(keys[i], dbFlag, charset), resolve(values[i], dbFlag, charset), dbFlag, charset);
			if ((obj instanceof Boolean) && ((Boolean) obj).booleanValue() == true) {
				continue;
			}
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	/**
	 * Infers each operand's type code and hands over to compareTyped; it evaluates arithmetic
	 * operators such as + and * as well as comparisons.
	 */
	public static final Object compareValues(int oper, Object o1, Object o2, int dbFlag, String charset) throws SQLException {
		return compareTyped(oper, SqlTypeUtil.inferSqlType(o1), o1, SqlTypeUtil.inferSqlType(o2), o2, dbFlag, charset);
	}

	/**
	 * Evaluates oper on two constants by type pair. Equal types go to the matching routine, mixed
	 * types are looked up by type1 and then type2 with one side converted as needed, and a pair
	 * with no rule reaches the generic steps at the end, which may fold equal values or rebuild a
	 * BinaryOperation.
	 */
	public static final Object compareTyped(int oper, int type1, Object o1, int type2, Object o2, int dbFlag, String charset) throws SQLException {
		if (type1 == type2) {
			switch (type1) {
			case -7:
			case 16:
				return compareBooleans(oper, (Boolean) o1, (Boolean) o2);
			case -6:
			case -5:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 1112:
			case 1116:
				return calcNumbers(oper, (Number) o1, (Number) o2);
			case -4:
			case -3:
			case -2:
			case 1113:
			case 1114:
			case 1117:
			case 1118:
			case 2004:
				// Every binary and large-object code is compared as bytes after toByteArray, even
				// when the Java classes differ.
				return compareBytes(oper, ValueConverter.toByteArray(o1, charset), ValueConverter.toByteArray(o2, charset), dbFlag, charset);
			case -1:
			case 2005:
				return compareChars(oper, ValueConverter.toCharArray(o1, charset), ValueConverter.toCharArray(o2, charset), dbFlag);
			// Two type-0 operands act like two nulls: equality-style operators and $ are true,
			// strict ones false, and anything else null.
			case 0:
				switch (oper) {
				case 27:
				case 30:
				case 34:
				case 35:
				case 37:
					return Boolean.TRUE;
				case 32:
				case 33:
				case 36:
					return Boolean.FALSE;
				default:
					return null;
				}
			case 1:
			case 12:
			case 1115:
				return compareStrings(oper, ValueConverter.toStr(o1, charset), ValueConverter.toStr(o2, charset), dbFlag, charset);
			case 91:
			case 92:
			case 93:
				return compareDates(oper, (java.util.Date) o1, (java.util.Date) o2);
			// Code 2003 pairs are never folded; the operation is rebuilt as given.
			case 2003:
				return new BinaryOperation(oper, o1, o2);
			default:
				break;
			}
		}
		switch (type1) {
		case -7:
		case 16:
			switch (type2) {
			case -6:
			case -5:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 1112:
			case 1116:
				// A number opposite a Boolean is converted with toBooleanObject before comparing.
				return compareBooleans(oper, (Boolean) o1, ValueConverter.toBooleanObject(o2));
			case -1:
			case 1:
			case 12: {
				// Text meets a Boolean only when it reads true, false or null in any case; any
				// other text falls through to the generic steps below.
				String str = ValueConverter.toStr(o2, charset);
				if ("true".equalsIgnoreCase(str)) {
					return compareBooleans(oper, (Boolean) o1, Boolean.TRUE);
				} else if ("false".equalsIgnoreCase(str)) {
					return compareBooleans(oper, (Boolean) o1, Boolean.FALSE);
				} else if ("null".equalsIgnoreCase(str)) {
					return compareBooleans(oper, (Boolean) o1, (Boolean) null);
				}
				break;
			}
			case 0:
				return compareBooleans(oper, (Boolean) o1, (Boolean) o2);
			default:
				break;
			}
			break;
		case -6:
		case -5:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 1112:
		case 1116:
			switch (type2) {
			case -7:
			case 16:
				return compareBooleans(oper, ValueConverter.toBooleanObject(o1), (Boolean) o2);
			case -6:
			case -5:
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 1112:
			case 1116:
				return calcNumbers(oper, (Number) o1, (Number) o2);
			case -4:
			case -3:
			case -2:
			case -1:
			case 1:
			case 12:
			case 1113:
			case 1114:
			case 1115:
			case 1117:
			case 1118:
			case 2004:
			case 2005:
				// Numbers against text or binary compare as strings through toString, so 10 < '9'
				// is true because "10" sorts before "9".
				return compareStrings(oper, o1.toString(), ValueConverter.toStr(o2, charset), dbFlag, charset);
			case 91:
			case 92:
			case 93:
				return numberByDate(oper, (Number) o1, (java.util.Date) o2);
			default:
				break;
			}
			break;
		case -4:
		case -3:
		case -2:
		case 1113:
		case 1114:
		case 1117:
		case 1118:
		case 2004:
			switch (type2) {
			case -6:
			case -5:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 1112:
			case 1116:
				return compareStrings(oper, ValueConverter.toStr(o1, charset), o2.toString(), dbFlag, charset);
			case -4:
			case -3:
			case -2:
			case -1:
			case 1:
			case 12:
			case 1113:
			case 1114:
			case 1115:
			case 1117:
			case 1118:
			case 2004:
			case 2005:
				return compareBytes(oper, ValueConverter.toByteArray(o1, charset), ValueConverter.toByteArray(o2, charset), dbFlag, charset);
			case 0:
				return compareBytes(oper, ValueConverter.toByteArray(o1, charset), (byte[]) o2, dbFlag, charset);
			case 91:
			case 92:
			case 93:
				// With text and a date, + concatenates their text forms; other operators parse the
				// text as a date, and a parse failure falls through to the generic steps.
				try {
					if (oper == 22) {
						return compareStrings(oper, ValueConverter.toStr(o1, charset), ValueConverter.toStr(o2, charset), dbFlag, charset);
					}
					return compareDates(oper, SqlDateUtil.parseDate(ValueConverter.toStr(o1, charset)), (java.util.Date) o2);
				} catch (SQLException e) {
					break;
				}
			default:
				break;
			}
			break;
		case -1:
		case 2005:
			switch (type2) {
			case -7:
			case 16: {
				String str = ValueConverter.toStr(o1, charset);
				if ("true".equalsIgnoreCase(str)) {
					return compareBooleans(oper, Boolean.TRUE, (Boolean) o2);
				} else if ("false".equalsIgnoreCase(str)) {
					return compareBooleans(oper, Boolean.FALSE, (Boolean) o2);
				} else if ("null".equalsIgnoreCase(str)) {
					return compareBooleans(oper, null, (Boolean) o2);
				}
				break;
			}
			case -6:
			case -5:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 1112:
			case 1116:
				return compareStrings(oper, ValueConverter.toStr(o1, charset), o2.toString(), dbFlag, charset);
			case -4:
			case -3:
			case -2:
			case 1113:
			case 1114:
			case 1117:
			case 1118:
			case 2004:
				return compareBytes(oper, ValueConverter.toByteArray(o1, charset), ValueConverter.toByteArray(o2, charset), dbFlag, charset);
			case -1:
			case 1:
			case 12:
			case 1115:
			case 2005:
				return compareChars(oper, ValueConverter.toCharArray(o1, charset), ValueConverter.toCharArray(o2, charset), dbFlag);
			case 0:
				return compareChars(oper, ValueConverter.toCharArray(o1, charset), (char[]) o2, dbFlag);
			case 91:
			case 92:
			case 93:
				try {
					if (oper == 22) {
						return compareStrings(oper, ValueConverter.toStr(o1, charset), ValueConverter.toStr(o2, charset), dbFlag, charset);
					}
					return compareDates(oper, SqlDateUtil.parseDate(ValueConverter.toStr(o1, charset)), (java.util.Date) o2);
				} catch (SQLException e) {
					break;
				}
			default:
				break;
			}
			break;
		// A type-0 left operand is cast to whatever the right side's routine takes, which only
		// null satisfies for every case, so these calls reach each routine's null handling.
		case 0:
			switch (type2) {
			case -7:
			case 16:
				return compareBooleans(oper, (Boolean) o1, (Boolean) o2);
			case -6:
			case -5:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 1112:
			case 1116:
				return calcNumbers(oper, (Number) o1, (Number) o2);
			case -4:
			case -3:
			case -2:
			case 1113:
			case 1114:
			case 1117:
			case 1118:
			case 2004:
				return compareBytes(oper, (byte[]) o1, ValueConverter.toByteArray(o2, charset), dbFlag, charset);
			case -1:
			case 2005:
				return compareChars(oper, (char[]) o1, ValueConverter.toCharArray(o2, charset), dbFlag);
			case 1:
			case 12:
			case 1115:
				return compareStrings(oper, (String) o1, ValueConverter.toStr(o2, charset), dbFlag, charset);
			case 91:
			case 92:
			case 93:
				return compareDates(oper, (java.util.Date) o1, (java.util.Date) o2);
			default:
				// Subtracting an unlisted right type from a type-0 value gives null.
				if (oper == 23) {
					return null;
				}
				break;
			}
			break;
		case 1:
		case 12:
		case 1115:
			switch (type2) {
			case -7:
			case 16: {
				String str = ValueConverter.toStr(o1, charset);
				if ("true".equalsIgnoreCase(str)) {
					return compareBooleans(oper, Boolean.TRUE, (Boolean) o2);
				} else if ("false".equalsIgnoreCase(str)) {
					return compareBooleans(oper, Boolean.FALSE, (Boolean) o2);
				} else if ("null".equalsIgnoreCase(str)) {
					return compareBooleans(oper, null, (Boolean) o2);
				}
				break;
			}
			case -6:
			case -5:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 1112:
			case 1116:
				return compareStrings(oper, ValueConverter.toStr(o1, charset), o2.toString(), dbFlag, charset);
			case -4:
			case -3:
			case -2:
			case 1113:
			case 1114:
			case 1117:
			case 1118:
			case 2004:
				return compareBytes(oper, ValueConverter.toByteArray(o1, charset), ValueConverter.toByteArray(o2, charset), dbFlag, charset);
			case -1:
			case 2005:
				return compareChars(oper, ValueConverter.toCharArray(o1, charset), ValueConverter.toCharArray(o2, charset), dbFlag);
			case 0:
				return compareStrings(oper, ValueConverter.toStr(o1, charset), (String) o2, dbFlag, charset);
			case 1:
			case 12:
			case 1115:
				return compareStrings(oper, ValueConverter.toStr(o1, charset), ValueConverter.toStr(o2, charset), dbFlag, charset);
			case 91:
			case 92:
			case 93:
				try {
					if (oper == 22) {
						return compareStrings(oper, ValueConverter.toStr(o1, charset), ValueConverter.toStr(o2, charset), dbFlag, charset);
					}
					return compareDates(oper, SqlDateUtil.parseDate(ValueConverter.toStr(o1, charset)), (java.util.Date) o2);
				} catch (SQLException e) {
					break;
				}
			default:
				break;
			}
			break;
		case 91:
		case 92:
		case 93:
			switch (type2) {
			case -6:
			case -5:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 1112:
			case 1116:
				// A date with a number is shifted or compared through shiftDateByNumber.
				return shiftDateByNumber(oper, (java.util.Date) o1, (Number) o2);
			case -4:
			case -3:
			case -2:
			case -1:
			case 1:
			case 12:
			case 1113:
			case 1114:
			case 1115:
			case 1117:
			case 1118:
			case 2004:
			case 2005:
				try {
					// Text on the right is parsed as a date; a parse failure falls through to the
					// generic steps below.
					return compareDates(oper, (java.util.Date) o1, SqlDateUtil.parseDate(ValueConverter.toStr(o2, charset)));
				} catch (SQLException ex) {
					break;
				}
			case 0:
			case 91:
			case 92:
			case 93:
				return compareDates(oper, (java.util.Date) o1, (java.util.Date) o2);
			default:
				break;
			}
			break;
		default:
			break;
		}
		// Subtraction becomes addition of the negated value.
		if (oper == 23) {
			// Unfolded subtraction becomes + of the negated right side: an integer-coded number is
			// negated as an int, and any other Number through negateNumber.
			if (isIntegerType(type2)) {
				return new BinaryOperation(22, o1, ValueConverter.intObject(-((Number) o2).intValue()));
			} else if (o2 instanceof Number) {
				return new BinaryOperation(22, o1, negateNumber(29, (Number) o2));
			}
		}
		// -80298029 marks a type that is not known yet.
		if (ValueConverter.valuesEqual(o1, o2)) {
			// Equal values of known type fold comparison operators directly; otherwise
			// typedDefault decides, and it may still return a BinaryOperation.
			if (type1 != -80298029 && type2 != -80298029) {
				switch (oper) {
				case 27:
				case 30:
				case 34:
				case 35:
				case 37:
					return Boolean.TRUE;
				case 32:
				case 33:
				case 36:
					return Boolean.FALSE;
				}
			}
			return typedDefault(oper, o1);
		}
		// Known, unequal values give FALSE for = and == and TRUE for != even when no type rule
		// matched.
		if (type1 != -80298029 && type2 != -80298029) {
			switch (oper) {
			case 30:
			case 37:
				return Boolean.FALSE;
			case 36:
				return Boolean.TRUE;
			}
		}
		// With flag 1, a date added to text is written as MM/dd/ or MM/dd/yy bytes.
		if (oper == 22 && (dbFlag & 1) != 0) {
			// A date on the right is written as month and day, each padded to two digits and
			// followed by a slash, e.g. month 3 and day 5 give 03/05/, and the bytes re-enter
			// compareTyped as code -2. getMonth() is zero-based, hence the + 1.
			if (o2 instanceof java.sql.Date) {
				GrowableByteArrayStream bs = new GrowableByteArrayStream(10);
				java.sql.Date date = (java.sql.Date) o2;
				int value = date.getMonth() + 1;
				if (value < 10) {
					bs.write((byte) '0');
				}
				bs.write((value + "").getBytes());
				bs.write((byte) '/');
				value = date.getDate();
				if (value < 10) {
					bs.write((byte) '0');
				}
				bs.write((value + "").getBytes());
				bs.write((byte) '/');
				return compareTyped(oper, type1, o1, -2, bs.toByteArray(), dbFlag, charset);
			} else if (o1 instanceof java.sql.Date) {
				GrowableByteArrayStream bs = new GrowableByteArrayStream(8);
				java.sql.Date date = (java.sql.Date) o1;
				int value = date.getMonth() + 1;
				if (value < 10) {
					bs.write((byte) '0');
				}
				bs.write((value + "").getBytes());
				bs.write((byte) '/');
				value = date.getDate();
				if (value < 10) {
					bs.write((byte) '0');
				}
				bs.write((value + "").getBytes());
				bs.write((byte) '/');
				value = date.getYear() % 100;
				if (value < 10) {
					bs.write((byte) '0');
				}
				bs.write((value + "").getBytes());
				return compareTyped(oper, -2, bs.toByteArray(), type2, o2, dbFlag, charset);
			}
		}
		return new BinaryOperation(oper, o1, o2);
	}

	// Result of an operator whose two operands are the same value.
	private static final Object typedDefault(final int operator, final Object obj) throws SQLException {
		// Folds x op x. A numeric x added to itself becomes x * 2 and subtracted becomes 0, while
		// non-numeric + and - stay as x op x. x / x gives 1 and x % x gives 0 regardless of the
		// value, comparisons use reflexive truth, AND, OR, 67 and 68 return x, 69 returns
		// DefaultValues.BIGINT_0, and other operators are rebuilt unchanged.
		int type;
		switch (operator) {
		case 22:
			type = SqlTypeUtil.getSqlTypeOf(obj);
			if (type != 8 && type != 6 && type != 7 && type != 4 && type != -5 && type != 2 && type != 3 && type != 1112) {
				return new BinaryOperation(operator, obj, obj);
			}
			return new BinaryOperation(20, obj, ValueConverter.intObject(2));
		case 23:
			type = SqlTypeUtil.getSqlTypeOf(obj);
			if (type != 8 && type != 6 && type != 7 && type != 4 && type != -5 && type != 2 && type != 3 && type != 1112) {
				return new BinaryOperation(operator, obj, obj);
			}
			return ValueConverter.intObject(0);
		case 24:
			return ValueConverter.intObject(1);
		case 25:
			return ValueConverter.intObject(0);
		case 27:
		case 30:
		case 34:
		case 35:
		case 37:
			return Boolean.TRUE;
		case 32:
		case 33:
		case 36:
			return Boolean.FALSE;
		case 63:
		case 64:
		case 67:
		case 68:
			return obj;
		case 69:
			return DefaultValues.BIGINT_0;
		default:
			return new BinaryOperation(operator, obj, obj);
		}
	}

	/**
	 * false orders before true, so true > false is TRUE and true >= false is TRUE; AND and OR are
	 * plain two-valued logic when both sides are present.
	 */
	private static final Boolean compareBooleans(int oper, Boolean b1, Boolean b2) throws SQLException {
		if (b1 != null && b2 != null) {
			boolean bl1 = b1.booleanValue();
			boolean bl2 = b2.booleanValue();
			switch (oper) {
			case 30:
			case 37:
				return bl1 == bl2 ? Boolean.TRUE : Boolean.FALSE;
			case 32:
				return bl1 && !bl2 ? Boolean.TRUE : Boolean.FALSE;
			case 33:
				return bl2 && !bl1 ? Boolean.TRUE : Boolean.FALSE;
			case 34:
				return bl1 != bl2 && bl2 ? Boolean.FALSE : Boolean.TRUE;
			case 35:
				return bl1 != bl2 && bl1 ? Boolean.FALSE : Boolean.TRUE;
			case 36:
				return bl1 != bl2 ? Boolean.TRUE : Boolean.FALSE;
			case 63:
				return bl1 && bl2 ? Boolean.TRUE : Boolean.FALSE;
			case 64:
				return !bl1 && !bl2 ? Boolean.FALSE : Boolean.TRUE;
			default:
				throw SQLState.SQLException("Two boolean type can't do " + operatorSymbol(oper) + " operation", 139264);
			}
		}
		// A null operand equals false.
		final boolean oo = b1 == null ? b2.booleanValue() == false : b1.booleanValue() == false;
		// One side is null here and compares as false, so null = false is TRUE and true > null is
		// TRUE, while AND and OR use the three-valued rules noted on their cases.
		switch (oper) {
		case 30:
		case 37:
			return oo ? Boolean.TRUE : Boolean.FALSE;
		case 32:
			return b2 == null && oo == false ? Boolean.TRUE : Boolean.FALSE;
		case 33:
			return b1 == null && oo == false ? Boolean.TRUE : Boolean.FALSE;
		case 34:
			return b2 != null && oo == false ? Boolean.FALSE : Boolean.TRUE;
		case 35:
			return b1 != null && oo == false ? Boolean.FALSE : Boolean.TRUE;
		case 36:
			return oo ? Boolean.FALSE : Boolean.TRUE;
		case 63: // three-valued: false AND unknown is false, true AND unknown is unknown
			return (b1 == null ? b2 : b1).booleanValue() ? null : Boolean.FALSE;
		case 64: // three-valued: true OR unknown is true, false OR unknown is unknown
			return (b1 == null ? b2 : b1).booleanValue() ? Boolean.TRUE : null;
		default:
			throw SQLState.SQLException("Two boolean type can't do " + operatorSymbol(oper) + " operation", 139264);
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// General APIs. //
	// /////////////////////////////////////////////////////////////////////////

	public static final boolean allTrue(BufferAllocator obs, int flag, String charset) throws SQLException {
		// Resolves the conditions in list order and stops at the first null or FALSE, so later
		// conditions are not evaluated. A null or empty list is true, and a non-Boolean result
		// throws, naming the unresolved condition.
		if (obs == null) {
			return true;
		}
		for (int k = 0; k < obs.size(); k++) {
			Object obj = resolve(obs.get(k), flag, charset);
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof Boolean)) {
				throw SQLState.SQLException("Can't get a boolean value from " + obs.get(k).toString(), 139264);
			}
			if (((Boolean) obj).booleanValue() == true) {
				continue;
			}
			return false;
		}
		return true;
	}

	/**
	 * Linear search from start using ValueConverter.valuesEqual rather than equals; a null array
	 * or a start at or past the end returns -1.
	 */
	public static final int indexOfValue(Object[] oo, Object obj, int start) {
		if (oo != null) {
			for (int i = start; i < oo.length; i++) {
				if (ValueConverter.valuesEqual(oo[i], obj)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * The text codes that compareTyped hands to compareStrings or compareChars.
	 */
	public static final boolean isCharType(int type) {
		switch (type) {
		case -1:
		case 1:
		case 12:
		case 1115:
		case 2005:
			return true;
		}
		return false;
	}

	/**
	 * The binary codes that compareTyped hands to compareBytes; with isCharType they make up
	 * isVariableLength, which totalSize uses to decide whether to sum every value.
	 */
	public static final boolean isBinaryType(int type) {
		switch (type) {
		case -4:
		case -3:
		case -2:
		case 1113:
		case 1114:
		case 1117:
		case 1118:
		case 2004:
			return true;
		}
		return false;
	}

	/**
	 * Only these four codes are negated as an int by compareTyped's subtraction rewrite; -5 is not
	 * one of them, so a Long goes through negateNumber.
	 */
	public static final boolean isIntegerType(int type) {
		switch (type) {
		case -6:
		case 4:
		case 5:
		case 1116:
			return true;
		}
		return false;
	}

	public static final boolean isVariableLength(int type) {
		return isCharType(type) || isBinaryType(type);
	}

	// Check multi dimensions.
	public static final boolean isAllNull(Object obj) {
		// An array counts as all-null when every element is all-null, recursively, so an empty
		// array and {null, {}} both count; a non-array counts only when it is null.
		if (obj instanceof Object[]) {
			Object[] values = (Object[]) obj;
			for (int i = 0; i < values.length; i++) {
				if (isAllNull(values[i]) == false) {
					return false;
				}
			}
			return true;
		} else {
			return obj == null;
		}
	}

	/**
	 * Folds a unary operator over a constant. A null operand gives null for + and -, null for NOT,
	 * -1 for operator 72, and TRUE only for IS NULL. Dates and variable-length values throw for
	 * the arithmetic operators, and any other case stays a UnaryExpression.
	 */
	public static final Object makeUnary(int operator, Object obj) throws SQLException {
		// The type is inferred once; code 0 is the null operand that the description above refers
		// to.
		int type = SqlTypeUtil.inferSqlType(obj);
		switch (operator) {
		case 28:
		case 29:
			if (type == 0) {
				return null;
			} else if (obj instanceof Number) {
				return negateNumber(operator, (Number) obj);
			} else if (obj instanceof java.util.Date || isVariableLength(type)) {
				throw SQLState.SQLException(SqlTypeUtil.getTypeDeclaration(SqlTypeUtil.getSqlTypeOf(obj), false) + " type can't do " + operatorSymbol(operator) + " operation", 139264);
			}
			break;
		case 65:
			if (type == 0) {
				return null; // NOT unknown is unknown
			} else if (type == -7) {
				// Only code -7 is folded as a Boolean; a Number is tested through intValue, so NOT
				// 0.5 is TRUE because 0.5 truncates to 0.
				return ((Boolean) obj).booleanValue() == false ? Boolean.TRUE : Boolean.FALSE;
			} else if (obj instanceof Number) {
				return ((Number) obj).intValue() == 0 ? Boolean.TRUE : Boolean.FALSE;
			} else if (obj instanceof java.util.Date || isVariableLength(type)) {
				throw SQLState.SQLException(SqlTypeUtil.getTypeDeclaration(SqlTypeUtil.getSqlTypeOf(obj), false) + " type can't do " + operatorSymbol(operator) + " operation", 139264);
			}
			break;
		case 72:
			if (type == 0) {
				return ValueConverter.longObject(-1L);
			} else if (obj instanceof Number) {
				return negateNumber(operator, (Number) obj);
			} else if (obj instanceof java.util.Date || isVariableLength(type)) {
				throw SQLState.SQLException(SqlTypeUtil.getTypeDeclaration(SqlTypeUtil.getSqlTypeOf(obj), false) + " type can't do " + operatorSymbol(operator) + " operation", 139264);
			}
			break;
		case 153:
		case 154:
			if (type == 0) {
				return operator == 153 ? Boolean.TRUE : Boolean.FALSE;
			} else if (type != -80298029) {
				return operator == 154 ? Boolean.TRUE : Boolean.FALSE;
			}
			break;
		}
		return new UnaryExpression(operator, obj);
	}

	/**
	 * Operator 28 returns the number as it is, 72 returns the bitwise complement of its long
	 * value, and 29 negates within the same class. When the class minimum has no positive
	 * counterpart it widens: Integer.MIN_VALUE becomes a Long, Short.MIN_VALUE an Integer,
	 * Byte.MIN_VALUE a Short and Long.MIN_VALUE a BigInteger.
	 */
	private static final Object negateNumber(int oper, Number number) throws SQLException {
		switch (oper) {
		case 28:
			return number;
		case 29:
			if (number == null) {
				return null;
			} else if (number instanceof Integer) {
				int i = number.intValue();
				if (i == Integer.MIN_VALUE) {
					return ValueConverter.longObject((long) -i);
				}
				return ValueConverter.intObject(-i);
			} else if (number instanceof Double) {
				double d = number.doubleValue();
				// Double.MIN_VALUE, the smallest positive double, is returned as a negative
				// BigDecimal built from its text.
				if (d == Double.MIN_VALUE) {
					return new BigDecimal("-" + d);
				}
				return ValueConverter.doubleObject(-d);
			} else if (number instanceof BigDecimal) {
				return ((BigDecimal) number).negate();
			} else if (number instanceof BigInteger) {
				return ((BigInteger) number).negate();
			} else if (number instanceof Long) {
				long l = number.longValue();
				if (l == Long.MIN_VALUE) {
					return new BigInteger("-" + l);
				}
				return ValueConverter.longObject(-l);
			} else if (number instanceof Float) {
				float f = number.floatValue();
				// Float.MIN_VALUE is returned negated as a Double.
				if (f == Float.MIN_VALUE) {
					return ValueConverter.doubleObject(-f);
				}
				return new Float(-f);
			} else if (number instanceof Short) {
				short s = number.shortValue();
				if (s == Short.MIN_VALUE) {
					return ValueConverter.intObject(-s);
				}
				return new Short((short) -s);
			} else if (number instanceof Byte) {
				byte b = number.byteValue();
				if (b == Byte.MIN_VALUE) {
					return new Short((short) -b);
				}
				return new Byte((byte) -b);
			}
			// Number classes not listed, such as AtomicInteger, are negated as a double.
			return ValueConverter.doubleObject(-number.doubleValue());
		case 72:
			return ValueConverter.longObject(~number.longValue());
		}
		throw SQLState.SQLException("Number type can't do " + operatorSymbol(oper) + " operation", 139264);
	}

	/**
	 * Returns a FunctionCall2 bound to the first handler, in registration order, that claims the
	 * name and arguments; a null array or no match gives null.
	 */
	private static final FunctionCall2 findExtendedFunction(ExtendedFunctionInterface[] funcs, String name, Object[] args) throws SQLException {
		if (funcs != null) {
			for (int i = 0; i < funcs.length; i++) {
				if (funcs[i].isExtendedFunction(name, args)) {
					return new FunctionCall2(funcs[i], name, args);
				}
			}
		}
		return null;
	}

	private static final ExtendedFunctionInterface loadExtendedFunction(String clz) throws SQLException {
		try {
			// Class.forName loads the class and newInstance calls its no-argument constructor. A
			// missing class, a failed or refused instantiation, or an object that is not an
			// ExtendedFunctionInterface each becomes an SQLException with code 393216.
			Object obj = Class.forName(clz).newInstance();
			if (!(obj instanceof ExtendedFunctionInterface)) {
				throw SQLState.SQLException(clz + " class doesn't provide extended function interface.", 393216);
			}
			return (ExtendedFunctionInterface) obj;
		} catch (java.lang.ClassNotFoundException ex) {
			throw SQLState.SQLException(clz + " class can't be found.", 393216);
		} catch (java.lang.InstantiationException ex) {
			throw SQLState.SQLException(null, ex, 393216);
		} catch (java.lang.IllegalAccessException ex) {
			throw SQLState.SQLException(null, ex, 393216);
		}
	}
}
