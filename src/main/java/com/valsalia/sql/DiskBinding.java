package com.valsalia.sql;

/**
 * A binding kept in an index file (cursor), for tables too large to index in memory; refresh
 * opens the file.
 */
public abstract class DiskBinding extends Binding {

	/** The condition of the rows indexed: its text and its parsed form; null for every row. */
	public static final class ExpressionSpec {
		public String sqlText;
		public Object parsedExpr;
	}

	public final ExpressionSpec expressionSpec = new ExpressionSpec();

	/** The index file; open after refresh. */
	public BTreeFile cursor;

	protected DiskBinding(Object expression) {
		super(expression);
	}

	public Object getCondition() {
		return expressionSpec.parsedExpr;
	}

	public int getKeyLength() {
		return cursor == null ? 0 : cursor.keyLength;
	}

	/** Opens the index file, or makes it anew when the table changed. */
	public abstract void refresh(String encoding) throws java.sql.SQLException;
}
