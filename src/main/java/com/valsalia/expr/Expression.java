package com.valsalia.expr;

import com.valsalia.global.SqlAppendable;
import com.valsalia.global.TypedValue;

import java.sql.SQLException;

/**
 * A value computed when a statement runs: column references, parameter markers, operators,
 * function calls and aggregates. Plain Java values (String, Number, Date, byte[], null ...) are
 * constants and are not wrapped; ExpressionUtil.resolve evaluates an Expression and leaves any
 * other object as it is.
 */
public interface Expression extends TypedValue, SqlAppendable {

	/**
	 * Computes the current value.
	 *
	 * @param flag
	 *            the comparison flags handed through every evaluation (bit 2 strips trailing
	 *            spaces, bit 4 keeps null apart from the empty string, bit 8 compares text
	 *            case-insensitively)
	 * @param charset
	 *            the charset used to turn bytes into text
	 */
	Object evaluate(int flag, String charset) throws SQLException;

	/**
	 * The storage size in bytes of the value, as ExpressionUtil.dataLength measures values.
	 */
	int sizeOf(int flag) throws SQLException;

	/**
	 * The java.sql.Types code of the result, or -80298029 when it is not known yet.
	 */
	int getSqlType();

	/**
	 * Appends the text used for equality and hashing (bound values are written as values).
	 */
	StringBuffer appendTo(StringBuffer sb);

	Object clone();
}
