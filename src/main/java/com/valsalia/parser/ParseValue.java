package com.valsalia.parser;

/**
 * Symbol of the SQL parser. Tokens of the lexer also carry an int code in {@link #sqlType}: the
 * java.sql.Types code of a data-type keyword, or the operator, join or set-operation code of an
 * operator token.
 */
public class ParseValue extends Symbol {

	public int sqlType;

	public ParseValue(int id, Object value) {
		super(id, value);
	}

	public ParseValue(int id, Object value, int start, int end, int sqlType) {
		super(id, value, start, end);
		this.sqlType = sqlType;
	}
}
