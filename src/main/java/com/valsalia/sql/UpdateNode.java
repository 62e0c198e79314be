package com.valsalia.sql;

/**
 * A compiled UPDATE (node type 76), run by EntryFactory.executeUpdate.
 */
final class UpdateNode extends StatementResult {

	/** The parse node of the statement. */
	protected ParameterBinding node;

	protected UpdateNode(ParameterBinding node, StatementSource source) {
		super(source);
		this.node = node;
	}

	protected void release(int mode) {
		super.release(mode);
		node = null;
	}
}
