package com.valsalia.xml;

/**
 * Character source of a document that can be locked and iterated.
 */
abstract class AbstractSource {

	/**
	 * Set while the source is locked.
	 */
	protected boolean closed = false;
	/** Unlocks the source when it is garbage collected. */
	protected void finalize() throws XmlException {
		// Releases a lock left held when the object is discarded.
		unlock();
	}

	/**
	 * Open the data channel
	 */
	public abstract void lock() throws XmlException;

	/**
	 * Close the data channel
	 */
	public abstract void unlock() throws XmlException;

	/**
	 * Any Source has a letter iterator
	 */
	public abstract CharSource iterator();

	public boolean isLocked() {
		return closed;
	}

	public boolean canClose() {
		return true;
	}
}
