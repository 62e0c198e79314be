package com.valsalia.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valsalia.global.ByteConverter;
import com.valsalia.sql.SqlTokens;
import org.junit.Test;

/**
 * The packed tables generated from src/main/cup/sql.cup decode, and keep the production numbers,
 * left-hand ids and right-hand lengths the semantic actions (sql.ActionReducer) rely on.
 */
public class SqlGrammarTablesTest {

	private static final short[][] RULES = ByteConverter.decodeTable(SqlTokens.RULE_TABLE);
	private static final short[][] ACTIONS = ByteConverter.decodeTable(SqlTokens.ACTION_TABLE);
	private static final short[][] GOTOS = ByteConverter.decodeTable(SqlTokens.GOTO_TABLE);

	private static void assertRule(int rule, int lhs, int length) {
		assertEquals("left-hand id of production " + rule, lhs, RULES[rule][0]);
		assertEquals("right-hand length of production " + rule, length, RULES[rule][1]);
	}

	@Test
	public void productionTableMatchesTheActions() {
		assertEquals(480, RULES.length);
		for (short[] row : RULES) {
			assertEquals(2, row.length);
		}
		assertRule(0, 0, 2); // start ::= statement_list EOF
		assertRule(1, 1, 1);
		assertRule(3, 2, 2); // statement STMT_END
		assertRule(4, 3, 1);
		assertRule(38, 14, 0); // empty statement
		assertRule(47, 17, 4); // query_term ORDER BY LIMIT FOR UPDATE
		assertRule(56, 16, 8); // select with FROM and its clauses
		assertRule(57, 15, 5);
		assertRule(186, 71, 12); // PIVOT ... AS alias
		assertRule(249, 53, 7); // START WITH ... CONNECT BY PRIOR ...
		assertRule(278, 89, 1);
		assertRule(312, 89, 5); // x BETWEEN a AND b
		assertRule(371, 20, 11); // CREATE INDEX
		assertRule(410, 135, 0); // subquery marker
		assertRule(411, 42, 4); // ( marker query )
		assertRule(416, 133, 12); // foreign key with a referential action
		assertRule(425, 90, 1);
		assertRule(479, 96, 5);
		int maxLhs = 0;
		for (short[] row : RULES) {
			maxLhs = Math.max(maxLhs, row[0]);
		}
		assertEquals(135, maxLhs);
	}

	@Test
	public void terminalIdsUsedAsOptionKeys() {
		assertEquals(0, SqlTokens.EOF);
		assertEquals(102, SqlTokens.TYPE_INT);
		assertEquals(158, SqlTokens.INCREMENT);
		assertEquals(159, SqlTokens.MINVALUE);
		assertEquals(160, SqlTokens.MAXVALUE);
		assertEquals(161, SqlTokens.START);
		assertEquals(162, SqlTokens.CACHE);
		assertEquals(163, SqlTokens.RESTART);
		assertEquals(164, SqlTokens.CYCLE);
	}

	@Test
	public void actionAndGotoTablesAreWellFormed() {
		assertEquals(ACTIONS.length, GOTOS.length);
		assertTrue(ACTIONS.length > 900);
		for (int s = 0; s < ACTIONS.length; s++) {
			short[] row = ACTIONS[s];
			assertTrue("state " + s, row.length >= 2 && row.length % 2 == 0);
			assertEquals("default entry of state " + s, -1, row[row.length - 2]);
			for (int i = 1; i < row.length; i += 2) {
				int a = row[i];
				assertTrue(a == 0 || (a > 0 && a - 1 < ACTIONS.length) || (a < 0 && -a - 1 < RULES.length));
			}
			short[] g = GOTOS[s];
			assertTrue(g.length % 2 == 0);
			for (int i = 1; i < g.length; i += 2) {
				assertTrue(g[i] < ACTIONS.length);
			}
		}
	}
}
