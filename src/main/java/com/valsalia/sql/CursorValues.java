package com.valsalia.sql;

import com.valsalia.expr.ColumnRef;
import com.valsalia.expr.ExpressionUtil;

import java.sql.SQLException;

/**
 * Caches the value of the target expression for each cursor position.
 */
final class CursorValues extends ColumnRef {

	RowData context;

	public Object[] values = null;

	public boolean[] loaded = null;

	protected CursorValues(RowData cursor3) {
		super(null);
		bindContext(cursor3);
	}

	/**
	 * Sets a cursor as the source of values.
	 */
	private void bindContext(RowData cursor1) {
		this.context = cursor1;
		// Both arrays are sized from the cursor when it is bound, so every position must lie
		// within 0 to size - 1.
		values = new Object[cursor1.size];
		loaded = new boolean[cursor1.size];
	}

	/**
	 * Marks a value unloaded.
	 */
	public void markUnloaded(int position1) {
		loaded[position1] = false;
	}

	/**
	 * Set a fixed value
	 */
	public void setFixedResult(Object resolved2) {
		values[context.position] = resolved2;
		loaded[context.position] = true;
	}

	/**
	 * Gets a value.
	 */
	public Object evaluate(int ts, String collation1) throws SQLException {
		// The value is computed once per position; after markUnloaded it is computed again.
		if (!loaded[context.position]) {
			values[context.position] = ExpressionUtil.resolve(getTarget(), ts, collation1);
			loaded[context.position] = true;
		}
		return values[context.position];
	}

	/**
	 * Clones this value set.
	 */
	public Object clone() {
		// The clone shares the cursor and target but starts with an empty cache.
		CursorValues v = new CursorValues(context);
		v.setTarget(getTarget());
		return v;
	}
}
