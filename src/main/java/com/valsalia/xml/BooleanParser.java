package com.valsalia.xml;

/**
 * Values of XML Schema attributes: xs:boolean and the non-negative integers of the occurrence
 * attributes. Surrounding white space is ignored.
 */
final class BooleanParser {

	private BooleanParser() {
	}

	/**
	 * "true" or "1" is true, "false" or "0" false.
	 */
	static boolean parseBoolean(String value) throws XmlException {
		String v = value == null ? "" : value.trim();
		if (v.equals("true") || v.equals("1")) {
			return true;
		}
		if (v.equals("false") || v.equals("0")) {
			return false;
		}
		throw new XmlException(2, "err:FORG0001", "Invalid boolean value: " + value);
	}

	static boolean parse(String value) throws XmlException {
		return parseBoolean(value);
	}

	/**
	 * A non-negative integer.
	 */
	static int parseInt(String value) throws XmlException {
		String v = value == null ? "" : value.trim();
		try {
			int n = Integer.parseInt(v);
			if (n >= 0) {
				return n;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new XmlException(2, "err:FORG0001", "Invalid non-negative integer: " + value);
	}

	static int toInt(String value) throws XmlException {
		return parseInt(value);
	}
}
