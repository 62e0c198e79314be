package com.valsalia.xml;

/**
 * Characters of an entity read in order; positions count characters from the start of the source.
 */
interface CharSource {

	/**
	 * Reads up to count chars into cbuf at off.
	 *
	 * @return the number of chars read, or -1 at the end of the source
	 */
	public int read(char[] cbuf, int off, int count) throws XmlException;

	/**
	 * Moves the read position back by up to count chars, not before the start of the source.
	 *
	 * @return the number of chars moved back
	 */
	public int skip(int count);
}
