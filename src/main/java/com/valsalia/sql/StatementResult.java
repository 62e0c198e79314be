package com.valsalia.sql;

import com.valsalia.sql.common.Column;

/**
 * A compiled statement of a SqlHandle: the form EntryFactory.create builds from a parse node and
 * AbstractConnection.executeOnce runs (InnerStatement for a SELECT, the DML plans for the other
 * statements). It holds the source of the statement (its handle and settings) and, as a
 * NativeHandleHolder, the handle of its own resources.
 */
abstract class StatementResult extends NativeHandleHolder {

	/** The tables a statement reads or changes; tables is null when it has none of its own. */
	static final class FromClause {
		protected TableEntry[] tables;
	}

	/** A table of the FROM clause (the target table of a statement that changes data). */
	static final class TableEntry {
		/** The name and alias of the table as written in the statement. */
		protected Column table;

		/** Rows of the table read at most (EntryFactory.applyRowLimit); -1 for all. */
		protected int readLimit = -1;

		protected TableEntry(Column table) {
			this.table = table;
		}
	}

	/** The tables of the statement; AbstractConnection caches the handles of statements with tables. */
	protected FromClause fromClause = new FromClause();

	/** The source the statement was compiled from; null once released. */
	protected StatementSource statementSource;

	protected StatementResult() {
	}

	protected StatementResult(StatementSource source) {
		statementSource = source;
	}

	/**
	 * Releases the statement's resources; SqlHandle.close calls it with its close mode.
	 */
	protected void close(int mode) {
		release(mode);
	}

	protected void release(int mode) {
		super.release(mode);
		if (statementSource != null) {
			statementSource.close(mode);
			statementSource = null;
		}
	}
}
