package com.valsalia.sql;

import java.sql.SQLException;

/**
 * A temporary index held in memory whose expression gives several values per row (an Object[]):
 * the row is indexed under each of them.
 */
public class HashIndex extends SimpleBinding {

	/** The index kind the binding was made for (FieldDefinition.type). */
	protected final int kind;

	public HashIndex(int kind, Object expression) {
		super(expression);
		this.kind = kind;
	}

	public void addEntry(Object value, int row, String encoding) throws SQLException {
		if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			for (int i = 0; i < values.length; i++) {
				super.addEntry(values[i], row, encoding);
			}
		}
		else {
			super.addEntry(value, row, encoding);
		}
	}

	public void removeEntry(Object value, int row, String encoding) throws SQLException {
		if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			for (int i = 0; i < values.length; i++) {
				super.removeEntry(values[i], row, encoding);
			}
		}
		else {
			super.removeEntry(value, row, encoding);
		}
	}
}
