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
 * SQL解析器。
 *
 */
public class SqlParser extends XmlParserBase {

	protected static final short[][] actionTable = ByteConverter
			.decodeTable("");

	protected static final short[][] gotoTable = ByteConverter
			.decodeTable("");

	protected static final short[][] ruleTable = ByteConverter
			.decodeTable("");

	protected ActionReducer context;

	protected CacheSettings connection;

	private int fetchSize;

	private String databaseName = null;

	String input;

	Lexer lexer = new Lexer();

	private int tokenIndex;

	int tokenCount;

	int position;

	ObjectList stateStack = new ObjectList(5);

	ObjectList valueStack = new ObjectList(5);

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
		return 0;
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

	protected SqlParser(CacheSettings cx) {
		connection = cx;
	}

	private SqlParser(int fetchSize, String databaseName) {
		this.fetchSize = fetchSize;
		this.databaseName = databaseName;
	}

	protected int getFetchSize() {
		return connection == null ? fetchSize : connection.poolSize;
	}

	protected String getDatabaseName() {
		return connection == null ? databaseName : connection.databaseName;
	}

	public void setInput(String input) {
		this.input = input;
		lexer.setReader(new StringReader(this.input));
	}

	public final static Object parseExpression(int p_runMode, String expr,
			int fetchSize, String databaseName) throws SQLException {
		try {
			SqlParser parser = new SqlParser(fetchSize, databaseName);
			parser.lexer.runMode = p_runMode;
			parser.setInput("SELECT " + expr); // 用SELECT括起来，作为选择项解析。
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
