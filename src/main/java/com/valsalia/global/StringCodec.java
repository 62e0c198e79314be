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

	// ---- encodings by index: the byte order marks first, then single-byte code pages

	/** Byte order marks and the encodings they stand for; their indexes are 0..2. */
	private static final byte[][] BOMS = { { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, { (byte) 0xFF, (byte) 0xFE },
			{ (byte) 0xFE, (byte) 0xFF } };

	private static final String[] BOM_NAMES = { "UTF-8", "UTF-16LE", "UTF-16BE" };

	/** Names of the encodings by index; code pages are added as they are asked for. */
	private static final java.util.ArrayList<String> encodingNames = new java.util.ArrayList<String>(java.util.Arrays.asList(BOM_NAMES));

	/** Decoding tables of the code pages by index (null for the byte order mark entries). */
	private static final java.util.ArrayList<char[]> charTables = new java.util.ArrayList<char[]>(java.util.Arrays.asList(new char[3][]));

	/** Encoding tables of the code pages by index, built when first asked for. */
	private static final java.util.ArrayList<byte[]> byteTables = new java.util.ArrayList<byte[]>(java.util.Arrays.asList(new byte[3][]));

	/**
	 * Finds the encoding a byte order mark at the start of the bytes names.
	 *
	 * @return its index, or -1 when the bytes start with no byte order mark
	 */
	public static int findEncodingIndex(byte[] start) {
		for (int i = 0; i < BOMS.length; i++) {
			byte[] bom = BOMS[i];
			if (start.length >= bom.length) {
				int k = 0;
				while (k < bom.length && start[k] == bom[k]) {
					k++;
				}
				if (k == bom.length) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Finds a single-byte code page by charset name (Java's names and aliases).
	 *
	 * @return its index, or -1 when the name is unknown or the charset is not a single-byte one
	 */
	public static int findEncodingIndex(String name) {
		if (name == null) {
			return -1;
		}
		Charset cs = lookup(name);
		if (cs == null) {
			cs = lookup(name.replace('_', '-'));
		}
		if (cs == null) {
			return -1;
		}
		synchronized (encodingNames) {
			int index = encodingNames.indexOf(cs.name());
			if (index >= 0) {
				return charTables.get(index) != null ? index : -1;
			}
			char[] table = singleByteTable(cs);
			if (table == null) {
				return -1;
			}
			encodingNames.add(cs.name());
			charTables.add(table);
			byteTables.add(null);
			return encodingNames.size() - 1;
		}
	}

	/**
	 * The 256 chars a single-byte charset decodes the bytes 0..255 to (U+FFFD where a byte has no
	 * char), or null when the charset is not a single-byte one.
	 */
	private static char[] singleByteTable(Charset cs) {
		try {
			if (cs.newEncoder().maxBytesPerChar() != 1.0f) {
				return null;
			}
		} catch (UnsupportedOperationException e) {
			return null;
		}
		java.nio.charset.CharsetDecoder decoder = cs.newDecoder()
				.onMalformedInput(java.nio.charset.CodingErrorAction.REPLACE)
				.onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPLACE);
		char[] table = new char[256];
		byte[] one = new byte[1];
		for (int b = 0; b < 256; b++) {
			one[0] = (byte) b;
			try {
				java.nio.CharBuffer out = decoder.reset().decode(java.nio.ByteBuffer.wrap(one));
				if (out.remaining() != 1) {
					return null;
				}
				table[b] = out.get(0);
			} catch (java.nio.charset.CharacterCodingException e) {
				table[b] = '\uFFFD';
			}
		}
		return table;
	}

	/**
	 * @return the byte order mark of the encoding at index, or null for a code page
	 */
	public static byte[] bomOf(int index) {
		return index >= 0 && index < BOMS.length ? BOMS[index].clone() : null;
	}

	/**
	 * @return the charset name of the encoding at index
	 */
	public static String nameOf(int index) {
		synchronized (encodingNames) {
			return encodingNames.get(index);
		}
	}

	/**
	 * @return the 256 chars the code page at index decodes the bytes 0..255 to, or null for an
	 *     encoding that is not a code page
	 */
	public static char[] getCharTable(int index) {
		synchronized (encodingNames) {
			return charTables.get(index);
		}
	}

	/**
	 * @return for each of the 65536 chars the byte the code page at index encodes it to, '?' for a
	 *     char the code page has not; null for an encoding that is not a code page
	 */
	public static byte[] getByteTable(int index) {
		synchronized (encodingNames) {
			char[] chars = charTables.get(index);
			if (chars == null) {
				return null;
			}
			byte[] bytes = byteTables.get(index);
			if (bytes == null) {
				bytes = new byte[65536];
				java.util.Arrays.fill(bytes, (byte) '?');
				// Backwards, so that a char two bytes decode to is encoded to the lower one.
				for (int b = 255; b >= 0; b--) {
					if (chars[b] != '\uFFFD') {
						bytes[chars[b]] = (byte) b;
					}
				}
				byteTables.set(index, bytes);
			}
			return bytes;
		}
	}

	/**
	 * @return s with every occurrence of from replaced by to, taken literally
	 */
	public static String replace(String s, String from, String to) {
		return s.replace(from, to);
	}
}
