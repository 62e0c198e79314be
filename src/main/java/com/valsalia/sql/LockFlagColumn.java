/*
 * A synthetic BIT column with index -2 whose value is the owning result set's lock state. That
 * value is the same for every row.
 */
package com.valsalia.sql;

import java.sql.SQLException;
import java.sql.Types;

public class LockFlagColumn extends FieldDescriptor {

	LockFlagColumn(ResultSetBase source) {
		super(source, -2, "_LockFlag_", Types.BIT, // type
				1,
				1, 0, 0, null);
		this.source = source;
	}

	/**
	 * Both arguments are ignored; only isLocked on the source result set decides the Boolean.
	 */
	public Object evaluate(int row, String tableName) throws SQLException {
		return ((ResultSetBase) source).isLocked() ? Boolean.TRUE : Boolean.FALSE;
	}

	private LockFlagColumn() {
		super();
	}
	/**
	 * @return Object
	 */
	public Object clone() {
		// The private no-argument constructor leaves every field to copyFrom.
		LockFlagColumn v = new LockFlagColumn();
		v.copyFrom(this);
		return v;
	}

}
