package com.valsalia.global;

import java.io.InputStream;

// InputStream giving one byte per char of a String: the low 8 bits of the char
// (ASCII / ISO-8859-1 text; chars above 0xff are cut to their low byte).
public class StringInputStream extends InputStream {

	private final String text;
	private int pos;

	public StringInputStream(String text) {
		this.text = text;
	}

	public int read() {
		return pos < text.length() ? text.charAt(pos++) & 0xff : -1;
	}

	public int read(byte[] b, int off, int len) {

		if (len <= 0)
			return 0;
		if (pos >= text.length())
			return -1;

		int n = Math.min(len, text.length() - pos);
		for (int i = 0; i < n; i++)
			b[off + i] = (byte) text.charAt(pos++);
		return n;
	}

	public int available() {
		return text.length() - pos;
	}
}
