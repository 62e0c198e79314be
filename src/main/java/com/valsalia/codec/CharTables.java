package com.valsalia.codec;

import java.nio.charset.Charset;

/**
 * 256-entry byte translation tables of CodePage: each byte maps to the byte of its upper-case
 * letter, so that text compares without regard to case. charTable is built from code page 1252
 * (whose letters also cover the ASCII half of code page 850), altCharTable from code page 850.
 */
final class CharTables {

	static final byte[] charTable = upperCaseTable("windows-1252");

	static final byte[] altCharTable = upperCaseTable("IBM850");

	private CharTables() {
	}

	private static byte[] upperCaseTable(String charset) {
		Charset cs = Charset.forName(charset);
		byte[] all = new byte[256];
		for (int i = 0; i < 256; i++) {
			all[i] = (byte) i;
		}
		String text = new String(all, cs);
		byte[] table = all.clone();
		for (int i = 0; i < 256 && text.length() == 256; i++) {
			String up = text.substring(i, i + 1).toUpperCase(java.util.Locale.ROOT);
			byte[] b = up.getBytes(cs);
			if (up.length() == 1 && b.length == 1 && new String(b, cs).equals(up)) {
				table[i] = b[0];
			}
		}
		return table;
	}
}
