package com.valsalia.xml;

import com.valsalia.parser.ParseResult;

/**
 * A token of the XML scanner: its kind (an {@link XmlTokens} id), its value, its character range
 * in the source it was read from, and that source.
 */
final class XmlToken extends ParseResult {

	/** The characters the token was read from; offsets are relative to their start. */
	final CharSource owner;

	/** Line and column of the token's first character, from 1. */
	final int line, column;

	/** Name of the entity the token was read from, null for the document. */
	final String entity;

	XmlToken(int kind, Object value, int start, int end, CharSource owner, int line, int column, String entity) {
		super(kind, value, start, end);
		this.owner = owner;
		this.line = line;
		this.column = column;
		this.entity = entity;
	}
}
