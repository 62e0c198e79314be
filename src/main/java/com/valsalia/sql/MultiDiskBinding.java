package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;

import java.sql.SQLException;

/**
 * A disk binding whose expression gives several values per row (an Object[]): the row is indexed
 * under each of them.
 */
public class MultiDiskBinding extends DiskBinding {

	public MultiDiskBinding(int kind, String name, Object expression, CacheSettings settings) {
		super(kind, name, expression, settings);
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
