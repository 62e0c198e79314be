package com.valsalia.xml;

/**
 * Reads the XML or text declaration ("&lt;?xml version=... encoding=... standalone=...?&gt;") at
 * the start of the first decoded characters of an entity, before the decoder for the whole entity
 * is chosen.
 */
final class XmlDeclScanner {

	private final char[] chars;
	private final int end;
	private int pos;
	private final QNameParts parts;
	private final XmlDeclaration declaration;

	/**
	 * Fills parts: localName with the version, namespaceUri with the encoding.
	 */
	XmlDeclScanner(QNameParts parts, char[] chars, int offset, int length) {
		this.parts = parts;
		this.declaration = null;
		this.chars = chars;
		this.pos = offset;
		this.end = offset + length;
	}

	/**
	 * Fills the version, encoding and standalone fields of the declaration.
	 */
	XmlDeclScanner(XmlDeclaration declaration, char[] chars, int offset, int length) {
		this.parts = null;
		this.declaration = declaration;
		this.chars = chars;
		this.pos = offset;
		this.end = offset + length;
	}

	/**
	 * @return 1 when the characters start with a declaration (its fields are then set), else 0
	 */
	int scan() {
		if (!startsWith("<?xml") || pos + 5 >= end || !isSpace(chars[pos + 5])) {
			return 0;
		}
		pos += 5;
		String version = null, encoding = null, standalone = null;
		for (;;) {
			skipSpaces();
			if (pos >= end) {
				return 0;
			}
			if (startsWith("?>")) {
				break;
			}
			int nameStart = pos;
			while (pos < end && chars[pos] != '=' && !isSpace(chars[pos])) {
				pos++;
			}
			String name = new String(chars, nameStart, pos - nameStart);
			skipSpaces();
			if (pos >= end || chars[pos] != '=') {
				return 0;
			}
			pos++;
			skipSpaces();
			if (pos >= end || (chars[pos] != '"' && chars[pos] != '\'')) {
				return 0;
			}
			char quote = chars[pos++];
			int valueStart = pos;
			while (pos < end && chars[pos] != quote) {
				pos++;
			}
			if (pos >= end) {
				return 0;
			}
			String value = new String(chars, valueStart, pos - valueStart);
			pos++;
			if (name.equals("version")) {
				version = value;
			} else if (name.equals("encoding")) {
				encoding = value;
			} else if (name.equals("standalone")) {
				standalone = value;
			}
		}
		if (parts != null) {
			parts.localName = version;
			parts.namespaceUri = encoding;
		} else {
			if (version != null) {
				declaration.version = version;
			}
			declaration.encoding = encoding;
			if (standalone != null) {
				declaration.standalone = "yes".equals(standalone) ? Boolean.TRUE : Boolean.FALSE;
			}
		}
		return 1;
	}

	private boolean startsWith(String s) {
		if (pos + s.length() > end) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (chars[pos + i] != s.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private void skipSpaces() {
		while (pos < end && isSpace(chars[pos])) {
			pos++;
		}
	}

	private static boolean isSpace(char c) {
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}
}
