package com.valsalia.sql;

/**
 * An entry of a HandleTable, found by its tag.
 */
class TaggedValues {

	/** The handle the entry is registered under. */
	protected int tag;
}
