package com.valsalia.parser;

/**
 * Symbol of the XML document parser: the same stack entry under the name its actions use.
 */
public class ParseResult extends Symbol {

	public ParseResult(int id, Object value) {
		super(id, value);
	}

	public ParseResult(int id, Object value, int start, int end) {
		super(id, value, start, end);
	}
}
