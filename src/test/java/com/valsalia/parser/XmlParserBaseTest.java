package com.valsalia.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valsalia.global.ByteConverter;
import com.valsalia.global.ObjectStack;
import java.sql.SQLException;
import org.junit.Test;

/**
 * The LR driver on a grammar of its own, given as packed tables:
 * <pre>
 * 0: $START ::= E EOF      1: E ::= E PLUS NUM      2: E ::= NUM
 * </pre>
 * Terminals: EOF 0, error 1, PLUS 2, NUM 3; nonterminals: $START 0, E 1.
 */
public class XmlParserBaseTest {

	private static final int EOF = 0, PLUS = 2, NUM = 3;

	private static final short[][] RULES = decode(new short[][] { { 0, 2 }, { 1, 3 }, { 1, 1 } });

	// shift to state k is k+1, reduce production p is -(p+1); each row ends with (-1, default)
	private static final short[][] ACTIONS = decode(new short[][] {
			{ NUM, 3, -1, 0 }, // 0: . NUM
			{ EOF, 4, PLUS, 5, -1, 0 }, // 1: E . EOF | E . PLUS NUM
			{ -1, -3 }, // 2: E ::= NUM .
			{ -1, -1 }, // 3: $START ::= E EOF .
			{ NUM, 6, -1, 0 }, // 4: E PLUS . NUM
			{ -1, -2 } }); // 5: E ::= E PLUS NUM .

	private static final short[][] GOTOS = decode(new short[][] { { 1, 1, -1, -1 }, { -1, -1 }, { -1, -1 },
			{ -1, -1 }, { -1, -1 }, { -1, -1 } });

	/** Packs a table the way the generator does and decodes it again. */
	private static short[][] decode(short[][] table) {
		StringBuilder sb = new StringBuilder();
		sb.append((char) (table.length >>> 16)).append((char) table.length);
		for (short[] row : table) {
			sb.append((char) (row.length >>> 16)).append((char) row.length);
			for (short v : row) {
				sb.append((char) (v + 2));
			}
		}
		return ByteConverter.decodeTable(sb.toString());
	}

	/** Adds up "n + n + ..." given as tokens. */
	static class Adder extends XmlParserBase {
		private final Symbol[] input;
		private int next;
		int reductions;

		Adder(Symbol... input) {
			this.input = input;
		}

		public short[][] getRuleTable() {
			return RULES;
		}

		public short[][] getActionTable() {
			return ACTIONS;
		}

		public short[][] getGotoTable() {
			return GOTOS;
		}

		protected void initContext() {
			reductions = 0;
		}

		public Symbol createNode(int rule, XmlParserBase parser, ObjectStack stack, int top) {
			reductions++;
			switch (rule) {
			case 0:
				parser.finish();
				return new ParseResult(0, ((Symbol) stack.get(top - 1)).value);
			case 1: {
				int left = ((Integer) ((Symbol) stack.get(top - 2)).value).intValue();
				int right = ((Integer) ((Symbol) stack.get(top)).value).intValue();
				return new ParseResult(1, Integer.valueOf(left + right));
			}
			default:
				return new ParseResult(1, ((Symbol) stack.get(top)).value);
			}
		}

		public int getCaseMode() {
			return 0;
		}

		public int getPrecedence() {
			return 0;
		}

		public int getSkipCount() {
			return EOF;
		}

		public int getVersion() {
			return 1;
		}

		public void reset() {
			next = 0;
		}

		public Symbol nextToken() {
			return next < input.length ? input[next++] : new Symbol(EOF, null, 99, 99);
		}
	}

	private static Symbol num(int v, int at) {
		return new Symbol(NUM, Integer.valueOf(v), at, at + 1);
	}

	private static Symbol plus(int at) {
		return new Symbol(PLUS, "+", at, at + 1);
	}

	@Test
	public void parsesAndRunsTheActions() throws Exception {
		Adder p = new Adder(num(1, 0), plus(1), num(2, 2), plus(3), num(3, 4));
		Symbol result = p.parse();
		assertEquals(Integer.valueOf(6), result.value);
		assertEquals(4, p.reductions); // two additions, one NUM, the start production
		// the parser can be used again
		assertEquals(Integer.valueOf(6), p.parse().value);
	}

	@Test
	public void reductionsCarryTheSpanOfTheirSymbols() throws Exception {
		final int[] span = new int[2];
		Adder p = new Adder(num(4, 10), plus(12), num(5, 14)) {
			public Symbol createNode(int rule, XmlParserBase parser, ObjectStack stack, int top) {
				if (rule == 0) {
					Symbol e = (Symbol) stack.get(top - 1);
					span[0] = e.start;
					span[1] = e.end;
				}
				return super.createNode(rule, parser, stack, top);
			}
		};
		assertEquals(Integer.valueOf(9), p.parse().value);
		assertEquals(10, span[0]);
		assertEquals(15, span[1]);
	}

	@Test
	public void syntaxErrorNamesTheTokenAndItsOffset() throws Exception {
		Adder p = new Adder(num(1, 0), plus(1), plus(2));
		try {
			p.parse();
			fail("no syntax error");
		} catch (SQLException e) {
			assertEquals(270336, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains("offset 2"));
			assertTrue(e.getMessage(), e.getMessage().contains("'+'"));
		}
	}

	@Test
	public void unexpectedEndOfInput() throws Exception {
		Adder p = new Adder(num(1, 0), plus(1));
		try {
			p.parse();
			fail("no syntax error");
		} catch (SQLException e) {
			assertEquals(270336, e.getErrorCode());
			assertTrue(e.getMessage(), e.getMessage().contains("end of input"));
		}
	}
}
