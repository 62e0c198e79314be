package com.valsalia.sql;

import com.valsalia.expr.BinaryOperation;
import com.valsalia.global.IntList;

import java.sql.SQLException;

/**
 * A temporary index of a table (SqlFunctions): the value of an expression for each row, kept in
 * step with the row changes, that conditions on the expression are answered from. A table keeps
 * its bindings in TableHandle.rowCache under the names of TableHandle.indexes.
 */
public abstract class Binding {

	private static final Object idLock = new Object();

	private static int lastId;

	/** True once the binding holds the rows of its table. */
	public boolean initialized;

	/** The indexed expression: a column, a function of columns, or an array of them. */
	protected Object expression;

	private final int indexId;

	protected Binding(Object expression) {
		this.expression = expression;
		synchronized (idLock) {
			if (lastId == Integer.MAX_VALUE) {
				lastId = 0;
			}
			indexId = ++lastId;
		}
	}

	public Object getExpression() {
		return expression;
	}

	/** @return the condition a row must meet to be indexed, or null for every row */
	public Object getCondition() {
		return null;
	}

	/** @return a number that tells the binding from the others; never 0 */
	public int getIndexId() {
		return indexId;
	}

	/** @return the length of a key, in bytes */
	public abstract int getKeyLength();

	/** Adds the row with the value of the expression. */
	public abstract void addEntry(Object value, int row, String encoding) throws SQLException;

	/** Removes the row with the value of the expression. */
	public abstract void removeEntry(Object value, int row, String encoding) throws SQLException;

	/** @return a row whose expression has value; 0 for none */
	public abstract int lookup(Object value, String encoding) throws SQLException;

	/**
	 * @param keys the bounds of condition, as encode gives them: two per value
	 * @return the rows whose expression meets condition
	 */
	public abstract IntList search(BinaryOperation condition, Object[] keys, int flag) throws SQLException;

	/** @return the lowest and the highest key of value */
	public abstract byte[][] encode(Object value, String encoding) throws SQLException;

	/** Drops every entry: the binding is built again on its next use. */
	public abstract void clear();
}
