package com.valsalia.sql;

import com.valsalia.expr.BinaryOperation;
import com.valsalia.expr.ExpressionUtil;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.ValueConverter;

import java.sql.SQLException;

/**
 * A temporary index held in memory: one value of the expression per row. A search compares the
 * stored values with the value of the condition, as the expression evaluator compares values.
 */
public class SimpleBinding extends Binding {

	/** The value of each entry; rows holds its row. Null values are not indexed. */
	private final ObjectList values = new ObjectList();

	private final IntList rows = new IntList();

	public SimpleBinding(Object expression) {
		super(expression);
	}

	/** Keys are the bytes of the value (ValueConverter.toByteArray). */
	public int getKeyLength() {
		return 0;
	}

	public synchronized void addEntry(Object value, int row, String encoding) throws SQLException {
		if (value != null) {
			values.add(value);
			rows.add(row);
		}
	}

	public synchronized void removeEntry(Object value, int row, String encoding) throws SQLException {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i) == row && equal(values.get(i), value, encoding)) {
				values.deleteAt(i);
				rows.removeAt(i);
				return;
			}
		}
	}

	public synchronized int lookup(Object value, String encoding) throws SQLException {
		for (int i = 0; i < rows.size(); i++) {
			if (equal(values.get(i), value, encoding)) {
				return rows.get(i);
			}
		}
		return 0;
	}

	public synchronized IntList search(BinaryOperation condition, Object[] keys, int flag) throws SQLException {
		IntList found = new IntList();
		if (condition.operator == 96 || condition.operator == 99) {
			found.addAll(rows);
			return found;
		}
		Object operand = BinaryOperation.create(condition.operator, condition.right, flag, null);
		for (int i = 0; i < rows.size(); i++) {
			if (matches(condition.operator, values.get(i), operand, flag)) {
				found.add(rows.get(i));
			}
		}
		return found;
	}

	/**
	 * @param operand the value of the condition as BinaryOperation.create gives it
	 */
	private static boolean matches(int operator, Object value, Object operand, int flag) throws SQLException {
		switch (operator) {
		case 38:
		case 39:
			// a LIKE looks up the literal prefix of its pattern; the rows found are checked again
			byte[] prefix = (byte[]) operand;
			byte[] bytes = ValueConverter.toByteArray(value, null);
			if (bytes == null || bytes.length < prefix.length) {
				return false;
			}
			for (int i = 0; i < prefix.length; i++) {
				if (bytes[i] != prefix[i]) {
					return false;
				}
			}
			return true;
		case 40: {
			Object[] items = (Object[]) operand;
			for (int i = 0; i < items.length; i++) {
				if (Boolean.TRUE.equals(ExpressionUtil.compareValues(30, value, items[i], flag, null))) {
					return true;
				}
			}
			return false;
		}
		case 41: {
			Object[] bounds = (Object[]) operand;
			return Boolean.TRUE.equals(ExpressionUtil.compareValues(34, value, bounds[0], flag, null))
					&& Boolean.TRUE.equals(ExpressionUtil.compareValues(35, value, bounds[1], flag, null));
		}
		default:
			return Boolean.TRUE.equals(ExpressionUtil.compareValues(operator, value, operand, flag, null));
		}
	}

	private static boolean equal(Object a, Object b, String encoding) throws SQLException {
		return Boolean.TRUE.equals(ExpressionUtil.compareValues(30, a, b, 32, encoding));
	}

	public byte[][] encode(Object value, String encoding) throws SQLException {
		byte[] key = ValueConverter.toByteArray(value, encoding);
		return new byte[][] { key, key };
	}

	public synchronized void clear() {
		values.clear();
		rows.clear();
		initialized = false;
	}
}
