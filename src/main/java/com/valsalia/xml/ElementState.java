package com.valsalia.xml;

import com.valsalia.parser.Symbol;

/**
 * An element that knows the character range of its markup in the source it was parsed from:
 * from its '&lt;' to the end of its end tag. While a parse on another thread is still inside the
 * element, the range is open (end &lt; 0) and readers wait for it to close.
 */
class ElementState extends XmlElement {

	private static final long serialVersionUID = -3018837560243410726L;

	/** Offset of the element's '&lt;' in its source. */
	transient long start;

	/**
	 * Length of the element's markup in characters; negative while the element is not closed.
	 */
	transient volatile int end = -1;

	/** Identity of the element among its siblings, -1 when it has none. */
	transient long id = -1;

	/**
	 * @param name the element's name
	 * @param startToken the '&lt;' token that opens the start tag
	 */
	ElementState(ExternalIdentity name, Symbol startToken) {
		super(name);
		this.start = startToken == null ? 0 : startToken.start;
	}

	/**
	 * Closes the element's range at the end of the token that ends the element ('&gt;' of the end
	 * tag, or '/&gt;').
	 */
	void setResult(Symbol endToken) {
		synchronized (this) {
			this.end = (int) (endToken.end - start);
			notifyAll();
		}
	}

	/**
	 * Marks the element closed without a range, after a failed parse.
	 */
	void abandon() {
		synchronized (this) {
			if (this.end < 0) {
				this.end = 0;
			}
			notifyAll();
		}
	}

	/**
	 * Waits until the parse that builds this element has closed it.
	 */
	void ensureLoaded() {
		if (end >= 0) {
			return;
		}
		synchronized (this) {
			while (end < 0) {
				try {
					// Timed, as a failed parse may close the range without a notification.
					wait(10L);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	public Object getChildren() {
		ensureLoaded();
		return super.getChildren();
	}

	protected Object getAttributes() {
		ensureLoaded();
		return super.getAttributes();
	}
}
