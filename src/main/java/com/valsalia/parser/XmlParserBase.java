package com.valsalia.parser;

import com.valsalia.global.ObjectStack;
import com.valsalia.global.SQLState;

/**
 * Table-driven LALR(1) parser shared by the SQL parser and the XML document parser.
 * <p>
 * A subclass supplies three tables, a scanner and the semantic actions through the hooks below;
 * {@link #parse()} runs the shift/reduce loop over them. The tables are {@code short[][]} arrays
 * as decoded by {@code ByteConverter.decodeTable}:
 * <ul>
 * <li>rule table: one row {left-hand nonterminal id, right-hand length} per production;</li>
 * <li>action table: one row per state, pairs (terminal id, action) ending with the pair
 * (-1, default action); an action k &gt; 0 shifts and enters state k-1, k &lt; 0 reduces
 * production -k-1, 0 is a syntax error;</li>
 * <li>goto table: one row per state, pairs (nonterminal id, next state) ending with (-1, -1)
 * or (-1, default state).</li>
 * </ul>
 * The action of the start production (production 0, "start ::= X EOF") must call
 * {@link #finish()}; the parse then ends and returns the symbol that production built.
 */
public abstract class XmlParserBase {

	/** Parse stack; the entry at index i is the symbol pushed i-th, 0 being the start state. */
	protected ObjectStack parseStack = new ObjectStack(64);

	/** Index of the top of {@link #parseStack}. */
	protected int top;

	/** The token not consumed yet. */
	protected Symbol lookahead;

	private boolean done;

	/** Production table: one row {left-hand id, right-hand length} per production. */
	public abstract short[][] getRuleTable();

	/** Action table, indexed by state. */
	public abstract short[][] getActionTable();

	/** Goto table, indexed by state. */
	public abstract short[][] getGotoTable();

	/** Creates the object that runs the semantic actions; called once per parse, first. */
	protected abstract void initContext() throws Exception;

	/**
	 * Runs the semantic action of one production.
	 *
	 * @param rule the production number
	 * @param parser this parser
	 * @param stack the parse stack; the right-hand symbols of the production are its top entries
	 * @param top index of the top of the stack: the k-th symbol from the right end of the
	 *        production is {@code stack.get(top - k)}
	 * @return the symbol of the left-hand side; its id, state and position are set by the driver
	 */
	public abstract Symbol createNode(int rule, XmlParserBase parser, ObjectStack stack, int top) throws Exception;

	/** State the parse starts in. */
	public abstract int getCaseMode();

	/** Number of the start production. */
	public abstract int getPrecedence();

	/** Terminal id of the end of input. */
	public abstract int getSkipCount();

	/** Terminal id of the error token (no grammar of this driver uses error recovery). */
	public abstract int getVersion();

	/** Prepares the scanner and the actions before the first token is read. */
	public void reset() throws Exception {
	}

	/** Returns the next token; must go on returning the end-of-input token at the end. */
	public abstract Symbol nextToken() throws Exception;

	/** Called by the action of the start production: the parse ends after this reduction. */
	public void finish() {
		done = true;
	}

	/**
	 * Parses the whole input.
	 *
	 * @return the symbol built by the start production
	 * @throws Exception a syntax error (see {@link #syntaxError(Symbol)}) or what an action or the
	 *         scanner throws
	 */
	public Symbol parse() throws Exception {
		short[][] rules = getRuleTable();
		short[][] actions = getActionTable();
		short[][] gotos = getGotoTable();
		initContext();
		reset();
		done = false;
		parseStack.clear();
		parseStack.push(new Symbol(0, getCaseMode()));
		top = 0;
		lookahead = nextToken();
		while (true) {
			if (lookahead == null) {
				throw new IllegalStateException("The scanner returned no token.");
			}
			int state = ((Symbol) parseStack.get(top)).state;
			int action = findAction(actions, state, lookahead.option);
			if (action > 0) {
				lookahead.state = action - 1;
				parseStack.push(lookahead);
				top++;
				lookahead = nextToken();
			} else if (action < 0) {
				int rule = -action - 1;
				Symbol lhs = createNode(rule, this, parseStack, top);
				if (lhs == null) {
					throw new IllegalStateException("No symbol built for production " + rule + ".");
				}
				short[] row = rules[rule];
				int length = row[1];
				// The new symbol spans its right-hand side; an empty one sits where the next token
				// starts.
				if (lhs.start < 0 && lhs.end < 0) {
					if (length > 0) {
						lhs.start = ((Symbol) parseStack.get(top - length + 1)).start;
						lhs.end = ((Symbol) parseStack.get(top)).end;
					} else {
						lhs.start = lhs.end = lookahead.start;
					}
				}
				for (int i = 0; i < length; i++) {
					parseStack.pop();
				}
				top -= length;
				lhs.option = row[0];
				if (done) {
					// the start production: nothing is pushed for it
					return lhs;
				}
				lhs.state = findGoto(gotos, ((Symbol) parseStack.get(top)).state, row[0]);
				parseStack.push(lhs);
				top++;
			} else {
				syntaxError(lookahead);
				// A subclass that does not throw cannot recover either.
				throw SQLState.SQLException("Syntax error.", 270336);
			}
		}
	}

	/**
	 * Called when the lookahead token cannot follow the symbols read so far. The default throws
	 * an SQLException (code 270336) naming the token and its offset.
	 */
	protected void syntaxError(Symbol token) throws Exception {
		StringBuffer sb = new StringBuffer("Syntax error");
		if (token.option == getSkipCount()) {
			sb.append(" at the end of input");
		} else {
			if (token.start >= 0) {
				sb.append(" at offset ").append(token.start);
			}
			if (token.value != null) {
				sb.append(" near '").append(token.value).append('\'');
			} else {
				sb.append(" (token ").append(token.option).append(')');
			}
		}
		throw SQLState.SQLException(sb.append('.').toString(), 270336);
	}

	/** Terminal ids that the given state accepts, for error messages; the default entry excluded. */
	protected int[] expectedTokens(int state) {
		short[] row = getActionTable()[state];
		int n = 0;
		for (int i = 0; i + 1 < row.length && row[i] >= 0; i += 2) {
			if (row[i + 1] != 0) {
				n++;
			}
		}
		int[] ids = new int[n];
		n = 0;
		for (int i = 0; i + 1 < row.length && row[i] >= 0; i += 2) {
			if (row[i + 1] != 0) {
				ids[n++] = row[i];
			}
		}
		return ids;
	}

	/** State on top of the parse stack. */
	protected int currentState() {
		return ((Symbol) parseStack.get(top)).state;
	}

	private static int findAction(short[][] table, int state, int terminal) {
		short[] row = table[state];
		for (int i = 0; i + 1 < row.length; i += 2) {
			if (row[i] == terminal || row[i] == -1) {
				return row[i + 1];
			}
		}
		return 0;
	}

	private static int findGoto(short[][] table, int state, int nonterminal) {
		short[] row = table[state];
		for (int i = 0; i + 1 < row.length; i += 2) {
			if (row[i] == nonterminal || row[i] == -1) {
				if (row[i + 1] < 0) {
					break;
				}
				return row[i + 1];
			}
		}
		throw new IllegalStateException("No goto entry for nonterminal " + nonterminal + " in state " + state + ".");
	}
}
