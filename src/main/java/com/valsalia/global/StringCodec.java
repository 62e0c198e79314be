package com.valsalia.global;

import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Converts between text and bytes in a named charset, handing on to java.nio.charset. The names
 * are Java's charset names and their historical aliases (ISO8859_1, UTF_8, Cp1252, MS936...); a
 * null or unknown name means the platform default.
 */
public final class StringCodec {

	private static final ConcurrentHashMap<String, Charset> charsets = new ConcurrentHashMap<String, Charset>();

	private StringCodec() {
	}

	private static Charset charsetOf(String name) {
		if (name == null) {
			return Charset.defaultCharset();
		}
		Charset cs = charsets.get(name);
		if (cs == null) {
			cs = lookup(name);
			if (cs == null) {
				cs = lookup(name.replace('_', '-'));
			}
			if (cs == null) {
				cs = Charset.defaultCharset();
			}
			charsets.put(name, cs);
		}
		return cs;
	}

	private static Charset lookup(String name) {
		try {
			return Charset.forName(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static String decode(byte[] b, String charset) {
		return decode(b, 0, b.length, charset);
	}

	public static String decode(byte[] b, int off, int len, String charset) {
		return new String(b, off, len, charsetOf(charset));
	}

	public static char[] decodeChars(byte[] b, String charset) {
		return decode(b, charset).toCharArray();
	}

	public static byte[] encode(String s, String charset) {
		return s.getBytes(charsetOf(charset));
	}

	/**
	 * @return s with every occurrence of from replaced by to, taken literally
	 */
	public static String replace(String s, String from, String to) {
		return s.replace(from, to);
	}
}
