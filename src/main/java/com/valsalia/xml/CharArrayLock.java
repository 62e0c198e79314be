/*
 * Serves the characters of a string as a source. lock throws an XmlException if the source is
 * already locked, unlock clears the flag, and iterator wraps the char array.
 */
package com.valsalia.xml;

class CharArrayLock extends AbstractSource {
	/* characters of the source string */
	char[] chars;

	public CharSource iterator() {
		return new CharArrayReader2(chars);
	}

	CharArrayLock(String source) {
		this.chars = source.toCharArray();
	}

	public void unlock() throws XmlException {
		this.closed = false;
	}

	public void lock() throws XmlException {
		if (closed)
			throw new XmlException(2, "2",null);
		this.closed = true;
	}

}
