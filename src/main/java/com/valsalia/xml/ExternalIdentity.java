package com.valsalia.xml;

import java.io.Serializable;

/**
 * A qualified XML name: the name as written (prefix:local), its parts and the namespace it is
 * bound to. Base of elements, attributes and element declarations.
 */
public class ExternalIdentity implements Serializable {

	private static final long serialVersionUID = 4101582395412744307L;

	/** Namespace of the reserved prefix xmlns. */
	public static final String XMLNS_NAMESPACE = "http://www.w3.org/2000/xmlns/";

	/** The name as written, prefix included. */
	public String name;

	/** Namespace the name is bound to; null when not resolved, "" when in no namespace. */
	public String namespaceUri;

	/** The part of the name after the prefix. */
	public String localName;

	/** The part of the name before the first colon, null when the name has none. */
	public String prefix;

	/**
	 * A name that is not resolved against any namespace.
	 */
	public ExternalIdentity(String qname) {
		assignName(qname);
	}

	/**
	 * A name with its namespace and local part given.
	 */
	public ExternalIdentity(String qname, String namespaceUri, String localName) {
		assignName(qname);
		this.namespaceUri = namespaceUri;
		this.localName = localName;
	}

	/**
	 * A name resolved against the namespace declarations in scope when namespaces is true. An
	 * attribute name without prefix is in no namespace; an unbound prefix leaves the namespace "".
	 */
	public ExternalIdentity(String qname, boolean namespaces, NamespaceStack scope) {
		assignName(qname);
		if (namespaces && scope != null) {
			if ("xmlns".equals(prefix) || (prefix == null && "xmlns".equals(qname))) {
				this.namespaceUri = XMLNS_NAMESPACE;
			} else {
				String[] parts = scope.processName(qname, new String[3], true);
				this.namespaceUri = parts == null ? "" : parts[0];
			}
		}
	}

	/**
	 * A copy of another name.
	 */
	public ExternalIdentity(ExternalIdentity other) {
		this.name = other.name;
		this.namespaceUri = other.namespaceUri;
		this.localName = other.localName;
		this.prefix = other.prefix;
	}

	public String getName() {
		return name;
	}

	/**
	 * Renames: the prefix and the local part follow the new name, the namespace stays.
	 */
	public void setName(String qname) {
		assignName(qname);
	}

	private void assignName(String qname) {
		this.name = qname;
		int colon = qname == null ? -1 : qname.indexOf(':');
		if (colon < 0) {
			this.prefix = null;
			this.localName = qname;
		} else {
			this.prefix = qname.substring(0, colon);
			this.localName = qname.substring(colon + 1);
		}
	}

	/**
	 * Names are equal when they are written the same.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ExternalIdentity)) {
			return false;
		}
		String other = ((ExternalIdentity) o).name;
		return name == null ? other == null : name.equals(other);
	}

	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	public String toString() {
		return name;
	}
}
