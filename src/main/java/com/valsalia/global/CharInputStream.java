package com.valsalia.global;

import java.io.InputStream;

// InputStream giving two bytes per char of a String, high byte first (UTF-16BE, the
// two-byte Unicode form of ResultSet.getUnicodeStream).
public class CharInputStream extends InputStream {

	private final String text;
	private int pos;	// byte position

	public CharInputStream(String text) {
		this.text = text;
	}

	public int read() {

		if (pos >= text.length() * 2)
			return -1;

		char c = text.charAt(pos >> 1);
		return ((pos++ & 1) == 0 ? c >> 8 : c) & 0xff;
	}

	public int read(byte[] b, int off, int len) {

		if (len <= 0)
			return 0;
		if (pos >= text.length() * 2)
			return -1;

		int n = Math.min(len, text.length() * 2 - pos);
		for (int i = 0; i < n; i++)
			b[off + i] = (byte) read();
		return n;
	}

	public int available() {
		return text.length() * 2 - pos;
	}
}
