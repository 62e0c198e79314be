package com.valsalia.sql;

/**
 * A compiled DELETE (node type 77), run by EntryFactory.executeDelete.
 */
final class DeleteNode extends StatementResult {

	/** The parse node of the statement. */
	protected IndexedRangeRef node;

	protected DeleteNode(IndexedRangeRef node, StatementSource source) {
		super(source);
		this.node = node;
	}

	protected void release(int mode) {
		super.release(mode);
		node = null;
	}
}
