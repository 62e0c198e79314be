package com.valsalia.sql;

import com.valsalia.parser.XmlParserBase;
import com.valsalia.parser.Symbol;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.ObjectList;
import com.valsalia.global.ObjectStack;
import com.valsalia.global.SQLState;

import java.io.StringReader;
import java.sql.SQLException;

/**
 * SQL parser: the LR driver of XmlParserBase over the tables generated from src/main/cup/sql.cup
 * (kept in SqlTokens), the Lexer as scanner and ActionReducer as the semantic actions.
 * <p>
 * One instance parses one text at a time; a connection shares its parser under a lock.
 */
public class SqlParser extends XmlParserBase {

	protected static final short[][] actionTable = ByteConverter
			.decodeTable(SqlTokens.ACTION_TABLE);

	protected static final short[][] gotoTable = ByteConverter
			.decodeTable(SqlTokens.GOTO_TABLE);

	protected static final short[][] ruleTable = ByteConverter
			.decodeTable(SqlTokens.RULE_TABLE);

	protected ActionReducer context;

	/** Session settings the actions hand to table functions and derived tables; null for expressions. */
	protected CacheSettings session;

	private int fetchSize;

	private String databaseName = null;

	/** The text being parsed; rule 3 cuts each statement's SQL out of it. */
	String input;

	Lexer lexer = new Lexer();

	/** The scanner's options (dialect, runMode): the same object as {@link #lexer}. */
	Lexer settings = lexer;

	private int tokenIndex;

	/** Number of ? markers in the input, counted by the lexer. */
	int tokenCount;

	/** Nesting level of the subquery being parsed; 0 outside subqueries. */
	int position;

	/** Per nesting level, the plans (ColumnList) of the subqueries met at that level. */
	ObjectList stateStack = new ObjectList(5);

	/** Per nesting level, the expressions (AliasList) standing for those subqueries. */
	ObjectList valueStack = new ObjectList(5);

	private Symbol result;

	public short[][] getActionTable() {
		return actionTable;
	}

	public short[][] getGotoTable() {
		return gotoTable;
	}

	public short[][] getRuleTable() {
		return ruleTable;
	}

	protected void initContext() {
		context = new ActionReducer();
	}

	public Symbol createNode(int inRule, XmlParserBase state,
			ObjectStack output, int returnPoint) throws Exception {
		return context.reduce(inRule, state, output, returnPoint);
	}

	public int getCaseMode() {
		return 0;
	}

	public int getPrecedence() {
		return 0;
	}

	public int getSkipCount() {
		return SqlTokens.EOF;
	}

	public int getVersion() {
		return 1;
	}

	public void reset() throws Exception {
		context.state = this;
		tokenIndex = 0;
		tokenCount = lexer.tokenize();
		position = 0;
		stateStack.clear();
		valueStack.clear();
	}

	public Symbol nextToken() throws Exception {
		return lexer.getToken(tokenIndex++);
	}

	/**
	 * Throws the syntax error with the offset and the text of the token that does not fit.
	 */
	protected void syntaxError(Symbol token) throws Exception {
		StringBuffer sb = new StringBuffer("Syntax error");
		if (token.option == SqlTokens.EOF) {
			sb.append(": unexpected end of SQL");
		} else if (token.option == SqlTokens.STMT_END) {
			// the statement-end token spans its whole statement: the error is at its end
			sb.append(": unexpected end of statement");
			if (input != null && token.end > 0 && token.end <= input.length()) {
				sb.append(" at offset ").append(token.end);
			}
		} else {
			sb.append(" at offset ").append(token.start);
			String text = null;
			if (input != null && token.start >= 0 && token.end > token.start && token.end <= input.length()) {
				text = input.substring(token.start, token.end);
			} else if (token.value != null) {
				text = token.value.toString();
			}
			if (text != null) {
				sb.append(" near \"").append(text).append('"');
			}
		}
		if (input != null) {
			sb.append(" in: ").append(input);
		}
		throw SQLState.SQLException(sb.toString(), 270336);
	}

	protected SqlParser(CacheSettings cx) {
		session = cx;
	}

	private SqlParser(int fetchSize, String databaseName) {
		this.fetchSize = fetchSize;
		this.databaseName = databaseName;
	}

	protected int getFetchSize() {
		return session == null ? fetchSize : session.poolSize;
	}

	protected String getDatabaseName() {
		return session == null ? databaseName : session.databaseName;
	}

	public void setInput(String input) {
		this.input = input;
		lexer.setReader(new StringReader(this.input));
	}

	/**
	 * Parses a text of one or more statements; {@link #getResult()} then holds the ParseResult.
	 */
	public Symbol parse(String sql) throws Exception {
		result = null;
		setInput(sql);
		result = parse();
		return result;
	}

	/** The symbol built by the last {@link #parse(String)}: its value is the ParseResult. */
	public Symbol getResult() {
		return result;
	}

	public final static Object parseExpression(int p_runMode, String expr,
			int fetchSize, String databaseName) throws SQLException {
		try {
			SqlParser parser = new SqlParser(fetchSize, databaseName);
			parser.lexer.runMode = p_runMode;
			parser.setInput("SELECT " + expr); // parsed as the only item of a select list
			return ((SelectNode) ((ParseResult) parser.parse().value).nodes
					.get(0)).columns.get(0);
		} catch (Exception e) {
			SQLException r;
			if (e instanceof SQLException) {
				r = SQLState.SQLException("Can't parse " + expr + "",
						270336);
				r.setNextException((SQLException) e);
			} else {
				r = SQLState.SQLException("Can't parse " + expr + ""
						+ e.getMessage(), 270336);
			}
			throw r;
		}
	}
}
