package com.valsalia.sql;

/**
 * A page of an index file held in memory: the file it belongs to, the page above it (null for the
 * root) and the byte offset of the page in the file. The file's BlockCache keeps one node object
 * per page, keyed by that offset, and hands a cached child back only to its own parent page.
 *
 * @param <F> the index file class of the page format
 */
abstract class IndexNodeBase<F extends BlockCache> {

	/** The index file of this page. */
	protected final F file;

	/** The branch page that points to this page, or null for the root. */
	protected IndexNodeBase<F> parent;

	/** Byte offset of the page in the file. */
	protected long position;

	protected IndexNodeBase(F file, IndexNodeBase<F> parent, long position) {
		this.file = file;
		this.parent = parent;
		this.position = position;
	}
}
