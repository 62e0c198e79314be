/*
 * Keeps the sort column indexes of a statement's sort spec and, when the query context has a
 * header, builds an ExpressionBlock for iterating rows. The kinds and columns go to that block
 * only when the sort spec has an expression. release hands the SortBuffer back through flush
 * before dropping it.
 */
package com.valsalia.sql;

import com.valsalia.expr.ExpressionBlock;
import com.valsalia.expr.SortBuffer;

import java.sql.SQLException;

class ColumnCursor2 extends RowContext {
	protected int[] columnIndexes = null;

	protected SortBuffer cursor = null;

	protected ExpressionBlock rowIterator = null;
	protected boolean hasSortKey = false;
	protected OwnerHandle source = null;

	protected ColumnCursor2(InnerStatement s, QueryContext c, Object[] row, int startIndex, int endIndex, int bufferSize) throws SQLException {
		super(c, row, startIndex, endIndex);
		columnIndexes = s.sortSpec.columnIndexes;
		// Without a header, rowIterator stays null.
		if (c.header != null) {
			rowIterator = new ExpressionBlock(c.header,

					s.sortSpec.expression == null ? null : s.sortSpec.kinds, s.sortSpec.expression == null ? null : c.columns, bufferSize);
		}
		// hasSortKey depends only on kinds being present, whether or not the sort spec has an
		// expression.
		hasSortKey = s.sortSpec.kinds != null;
	}

	protected void release() {
		super.release();
		columnIndexes = null;
		if (cursor != null) {
			// flush runs before the reference is cleared, and the null check makes a second
			// release skip this step.
			cursor.flush();
			cursor = null;
		}
	}
}
