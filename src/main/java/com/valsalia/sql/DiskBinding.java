package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.expr.BinaryOperation;
import com.valsalia.global.IntList;
import com.valsalia.global.IntProcedure;

import java.sql.SQLException;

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

	/** The index kind (FieldDefinition.type) and the name the binding was made for. */
	protected final int kind;

	protected final String name;

	protected final CacheSettings settings;

	protected DiskBinding(int kind, String name, Object expression, CacheSettings settings) {
		super(expression);
		this.kind = kind;
		this.name = name;
		this.settings = settings;
	}

	public Object getCondition() {
		return expressionSpec.parsedExpr;
	}

	public int getKeyLength() {
		return cursor == null ? 0 : cursor.keyLength;
	}

	/**
	 * Opens the index file. A temporary index file is made by the index files (BTreeFile), which
	 * offer no way yet to make one apart from a table: until they do, a disk binding cannot be
	 * opened.
	 */
	public void refresh(String encoding) throws SQLException {
		if (cursor == null) {
			throw com.valsalia.global.SQLState.SQLException("A temporary index file for " + name
					+ " can't be made yet.", com.valsalia.global.SQLState.C_Feature_Not_Supported);
		}
	}

	public void addEntry(Object value, int row, String encoding) throws SQLException {
		refresh(encoding);
		cursor.addKey(value, row, encoding);
	}

	public void removeEntry(Object value, int row, String encoding) throws SQLException {
		refresh(encoding);
		cursor.removeKey(value, row, encoding);
	}

	public int lookup(Object value, String encoding) throws SQLException {
		refresh(encoding);
		return new IndexNode(cursor).findRecord(encode(value, encoding));
	}

	public IntList search(BinaryOperation condition, Object[] keys, int flag) throws SQLException {
		refresh(null);
		final IntList found = new IntList();
		byte[][] bounds = new byte[keys.length][];
		for (int i = 0; i < keys.length; i++) {
			bounds[i] = (byte[]) keys[i];
		}
		new IndexNode(cursor).scanRange(new IntProcedure() {
			public void add(int row) {
				found.add(row);
			}
		}, condition, bounds);
		return found;
	}

	public byte[][] encode(Object value, String encoding) throws SQLException {
		refresh(encoding);
		byte[] key = cursor.readBlock(value, encoding);
		return new byte[][] { key, key };
	}

	/** The index file is emptied when the binding is built again (SqlFunctions). */
	public void clear() {
		initialized = false;
	}
}
