package com.valsalia.parser;

/**
 * One entry of the LR parse stack: a token delivered by a scanner, or the nonterminal built by a
 * reduction.
 */
public class Symbol {

	/** Symbol number: the terminal or nonterminal id from the grammar. */
	public int option;

	/** Parser state entered after this symbol was pushed; set by the driver. */
	public int state;

	/** Offset of the first character of the symbol in the input, or -1 when unknown. */
	public int start = -1;

	/** Offset just past the last character of the symbol in the input, or -1 when unknown. */
	public int end = -1;

	/** Semantic value: the token's text or literal, or the value built by a reduction. */
	public Object value;

	public Symbol(int option, Object value) {
		this.option = option;
		this.value = value;
	}

	public Symbol(int option, Object value, int start, int end) {
		this.option = option;
		this.value = value;
		this.start = start;
		this.end = end;
	}

	/** The bottom entry of a parse stack: no symbol, just the start state. */
	public Symbol(int option, int state) {
		this.option = option;
		this.state = state;
	}

	public String toString() {
		return "#" + option + (value == null ? "" : "(" + value + ")");
	}
}
