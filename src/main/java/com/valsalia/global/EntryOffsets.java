package com.valsalia.global;

/**
 * Gives the offset of each entry of a packed record area, as the indexed binary searches of
 * ArrayUtil read it.
 */
public interface EntryOffsets {

	/**
	 * @return The start of entry n, relative to the area's offset
	 */
	int getEntryOffset(int n);
}
