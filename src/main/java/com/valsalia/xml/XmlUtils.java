package com.valsalia.xml;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import com.valsalia.concurrent.EntryReader;
import com.valsalia.global.BufferAllocator;
import com.valsalia.global.CharArrayBuffer;

class XmlUtils
{

	/**
	 * Value must hold only digits valid for radix, since Character.digit returns -1 otherwise and
	 * corrupts the sum; long inputs can overflow int.
	 */
	protected static void writeCharRef(CharArrayBuffer buf, char[] value,
			int offset, int length, int radix) throws XmlException
	{
		int ccc = 0;
		for (int i = 0; i < length; ++i)
		{
			ccc *= radix;
			ccc += Character.digit(value[offset + i], radix);
		}

		if (ccc >= 0x110000)
			throw new XmlException(2, "err:XQST0090",
					"Character reference to illegal XML character:"
							+ (radix == 10 ? "&#" : "&#x")
							+ new String(value, offset, length) + ";");

		// Code points above the BMP become a surrogate pair; 0x1F600 gives 0xD83D, 0xDE00.
		if (ccc >= 0x10000)
		{
			// Write surrogate
			ccc -= 0x10000;
			buf.append((char) ((ccc >> 10) + 0xd800));
			buf.append((char) ((ccc & 0x3ff) + 0xdc00));
		}
		else if (((ccc < (int) ' ' && ccc != 9 && ccc != 13 && ccc != 10))
				|| (ccc >= 0xd800 && ccc < 0xe000) // Surrogate
				|| ccc >= 0xfffe // Endian mark
		)
		{
			// Unsupported XML char
			throw new XmlException(2, "err:XQST0090",
					"Character reference to illegal XML character:"
							+ (radix == 10 ? "&#" : "&#x")
							+ new String(value, offset, length) + ";");
		}
		else 
		{
			buf.append((char) ccc);
		}
	}

	protected static void writeCharCodes(CharArrayBuffer buf, String name,
			int radix)
	{
		for (int i = 0; i < name.length(); )
		{
			// a char above U+FFFF is one code, not its two halves
			int ccc = name.codePointAt(i);

			int erased, mod;
			if (radix == 16)
			{
				// Hex output has no prefix or separator between characters.
				buf.append(Integer.toHexString(ccc));
			}
			else 
			{
				// Digits go in at a fixed position, so 123 is written as 1, 2, 3 in reading order.
				erased = buf.length();
				// Digits are inserted at the same position, so they end up most significant first
				do
				{
					mod = ccc % 10;
					buf.insert(erased, (char) ('0' + mod));
					ccc /= 10;
				}
				while (ccc != 0);
			}

			i += Character.charCount(name.codePointAt(i));
		}
	}

	public final static String normalizeSpace(String value)
	{
		if (value != null && value.length() != 0)
		{
			char[] tmp = value.toCharArray();
			value = collapseSpaces(tmp, 0, tmp.length);
		}

		return value;
	}

	public final static String collapseSpaces(final char[] value,
			final int offset, final int len)
	{
		// The result can never be longer than the input because whitespace runs only shrink.
		char[] tmp = new char[len];
		int postOffset = offset;
		int count = 0;
		char spaceChar = ' '; // Trim left
		while (postOffset < offset + len)
		{
			char chr = value[postOffset++];
			switch (chr)
			{
				case '\t':
				case '\n':
				case '\r':
				case ' ':
					// Leading whitespace and repeats after a space are dropped.
					if (spaceChar == ' ')
						continue;
					chr = ' ';
				// Falls through so the normalized space is stored.
				default:
			}

			tmp[count++] = chr;
			spaceChar = chr;
		}

		// Trim right
		if (count > 0 && tmp[count - 1] == ' ')
			--count;
		String result = new String(tmp, 0, count);

		return result;
	}

	public static boolean isAbsolute2(String text)
	{
		try
		{
			URI uri = new URI(text);

			return uri.isAbsolute();
		}
		catch (URISyntaxException exc)
		{
			return false;
		}
	}

	public static String resolveUri(String baseUri, String relativeUri)
			throws XmlException
	{
		// Relative values that fail URI parsing fall through and are resolved against the base.
		if (isAbsolute2(relativeUri))
		{
			return relativeUri;
		}

		try
		{
			return new URI(baseUri).resolve(relativeUri).toString();
		}
		catch (URISyntaxException | IllegalArgumentException exc)
		{
			throw new XmlException(3, "err:XPTY0004",
					"Invalid URI " + relativeUri);
		}

	}

	protected final static void flushBuffer(EntryReader transport,
			CharArrayBuffer buf, String encoding) throws SQLException
	{
		// Writes nothing for an empty buffer; the buffer is cleared only after a successful write.
		if (buf.length() > 0)
		{
			byte[] data = buf.getBytes(encoding);
			transport.write(data, 0, data.length);
			buf.clear();
		}
	}

	protected static void writeValue(EntryReader transport,
			CharArrayBuffer buffer, Object value, String encoding)
			throws SQLException
	{
		if (value instanceof SchemaWriter)
		{
			((SchemaWriter) value).writeTo(transport, buffer, encoding);
		}
		else if (value instanceof BufferAllocator)
		{
			BufferAllocator list = (BufferAllocator) value;
			Object chrData;

			int c = 0;
			// Lists are written element by element through the same dispatch, so nested lists
			// flatten.
			for ( ; c < list.size(); ++c)
			{
				chrData = list.get(c);

				// Delegate serialization
				writeValue(transport, buffer, chrData, encoding);
			}
		}
		else if (value instanceof String)
		{
			escapeText(buffer, (String) value);
		}
		else if (value instanceof Number)
			buffer.append(((Number) value).toString());
		else if (value instanceof Boolean)
			buffer.append(((Boolean) value).toString());

		// Do nothing if unknown type
	}

	/**
	 * Writes an attribute value between double quotes. Besides the markup chars, tab and line feed
	 * are written as character references, which a parser does not turn into spaces.
	 */
	protected static void writeQuoted(CharArrayBuffer buffer, String value)
	{
		buffer.append('"');
		escape(buffer, value, true);
		buffer.append('"');
	}

	/**
	 * Writes character data: only what a parser would read as markup is escaped ('&', '<', the
	 * '>' of "]]>", and a carriage return, which a parser reads as a line feed), so that text read
	 * from a document is written back as it stood.
	 */
	private static void escapeText(CharArrayBuffer buffer, String value)
	{
		escape(buffer, value, false);
	}

	private static void escape(CharArrayBuffer buffer, String value, boolean attribute)
	{
		int n = value.length();
		for (int i = 0; i < n; ++i)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&':
					buffer.append("&amp;");
					break;
				case '<':
					buffer.append("&lt;");
					break;
				case '\r':
					buffer.append("&#13;");
					break;
				case '"':
					buffer.append(attribute ? "&quot;" : "\"");
					break;
				case '\t':
					buffer.append(attribute ? "&#9;" : "\t");
					break;
				case '\n':
					buffer.append(attribute ? "&#10;" : "\n");
					break;
				case '>':
					boolean cdataEnd = i >= 2 && value.charAt(i - 1) == ']' && value.charAt(i - 2) == ']';
					buffer.append(cdataEnd ? "&gt;" : ">");
					break;
				default:
					buffer.append(c);
			}
		}
	}

	protected static void writeDoctypeIds(final CharArrayBuffer buffer,
			String[] dtd)
	{
		buffer.append(' ');
		// dtd[0] is the public id, or null for a system-only id; dtd[1] is the system id.
		if (dtd[0] == null)
			buffer.append("SYSTEM");
		else 
		{
			// Public & system
			buffer.append("PUBLIC");
			buffer.append(' ');
			writeQuoted(buffer, dtd[0]);
		}

		buffer.append(' ');
		writeQuoted(buffer, dtd[1]);
	}

	public static String resolveBaseUri(String scopeBaseUri, String value)
			throws XmlException
	{
		return null;
	}



}
