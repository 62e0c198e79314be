package com.valsalia.sql;

/**
 * A compiled statement of a SqlHandle: the form EntryFactory.create builds from a parse node and
 * AbstractConnection.executeOnce runs (InnerStatement for a SELECT, the DML plans for the other
 * statements). It holds the source of the statement (its handle and settings) and, as a
 * NativeHandleHolder, the handle of its own resources.
 */
abstract class StatementResult extends NativeHandleHolder {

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
