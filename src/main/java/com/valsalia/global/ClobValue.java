package com.valsalia.global;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

// Clob held in memory; its text is ValueConverter.toStr of the given value.
public class ClobValue implements Clob {

	private String text;	// null after free()

	public ClobValue(Object value, String charset) throws SQLException {
		text = ValueConverter.toStr(value, charset);
		if (text == null)
			text = "";
	}

	private String text() throws SQLException {
		if (text == null)
			throw SQLState.SQLException("Invalid operation on freed CLOB", 139264);
		return text;
	}

	// 0-based index of the 1-based pos, which may be at most length()+1
	private int index(long pos) throws SQLException {
		if (pos < 1 || pos > text().length() + 1)
			throw SQLState.SQLException("Position 'pos' can not be < 1 or >" + (text().length() + 1), 217353);
		return (int) (pos - 1);
	}

	public long length() throws SQLException {
		return text().length();
	}

	// length is capped at the chars from pos to the end
	public String getSubString(long pos, int length) throws SQLException {
		int start = index(pos);
		if (length < 0)
			throw SQLState.SQLException("length can not be < 0", 217353);
		return text.substring(start, Math.min(text.length(), start + length));
	}

	public Reader getCharacterStream() throws SQLException {
		return new StringReader(text());
	}

	public Reader getCharacterStream(long pos, long length) throws SQLException {
		return new StringReader(getSubString(pos, (int) Math.min(length, Integer.MAX_VALUE)));
	}

	public InputStream getAsciiStream() throws SQLException {
		return new StringInputStream(text());
	}

	public long position(String searchstr, long start) throws SQLException {
		int i = text().indexOf(searchstr, index(start));
		return i < 0 ? -1 : i + 1;
	}

	public long position(Clob searchstr, long start) throws SQLException {
		return position(searchstr.getSubString(1, (int) searchstr.length()), start);
	}

	public int setString(long pos, String str) throws SQLException {
		return setString(pos, str, 0, str.length());
	}

	// overwrites from pos on, extending the text past its end
	public int setString(long pos, String str, int offset, int len) throws SQLException {
		int start = index(pos);
		text = text.substring(0, start) + str.substring(offset, offset + len)
				+ text.substring(Math.min(text.length(), start + len));
		return len;
	}

	public Writer setCharacterStream(long pos) throws SQLException {
		final int start = index(pos);
		return new Writer() {
			private long next = start + 1;

			public void write(char[] cbuf, int off, int len) throws java.io.IOException {
				try {
					next += setString(next, new String(cbuf, off, len));
				} catch (SQLException e) {
					throw new java.io.IOException(e.toString());
				}
			}

			public void flush() {
			}

			public void close() {
			}
		};
	}

	// one char per byte (ISO-8859-1)
	public OutputStream setAsciiStream(long pos) throws SQLException {
		final Writer w = setCharacterStream(pos);
		return new OutputStream() {
			public void write(int b) throws java.io.IOException {
				w.write(b & 0xff);
			}
		};
	}

	public void truncate(long len) throws SQLException {
		if (len < 0 || len > text().length())
			throw SQLState.SQLException("Length can not be < 0 or >" + text.length(), 217353);
		text = text.substring(0, (int) len);
	}

	public void free() {
		text = null;
	}
}
