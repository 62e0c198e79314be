package com.valsalia.xml;

import static org.junit.Assert.*;

import java.nio.charset.Charset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The byte order mark and the encoding declaration pick the decoder; an element released and
 * read again from its character range gives the same tree in each encoding.
 */
public class XmlEncodingTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private static String document(String declared, String text) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"");
		if (declared != null) {
			sb.append(" encoding=\"").append(declared).append('"');
		}
		sb.append("?>\n<rows>");
		// long enough for the reader to decode many blocks
		for (int i = 0; i < 200; i++) {
			sb.append("<row n=\"").append(i).append("\"><t>").append(text).append(' ').append(i).append("</t></row>\n");
		}
		return sb.append("</rows>").toString();
	}

	private void check(String charset, byte[] bom, String declared, String text) throws Exception {
		byte[] body = document(declared, text).getBytes(Charset.forName(charset));
		byte[] bytes = new byte[bom.length + body.length];
		System.arraycopy(bom, 0, bytes, 0, bom.length);
		System.arraycopy(body, 0, bytes, bom.length, body.length);
		XmlDocument doc = XmlFiles.parse(XmlFiles.write(dir.getRoot(), charset + bom.length + ".xml", bytes));
		String what = charset + " declared as " + declared;
		XmlElement row = (XmlElement) doc.root.getChild(2 * 150);
		assertEquals(what, "<row n=150><t>\"" + text + " 150\"</t></row>", XmlFiles.dump(row));
		String tree = XmlFiles.dump(doc.root);

		// a row deep in the file, then the root, read again from the source
		((CachedItem) row).release();
		assertEquals(what, "<row n=150><t>\"" + text + " 150\"</t></row>", XmlFiles.dump(row));
		((CachedItem) doc.root).release();
		assertEquals(what, tree, XmlFiles.dump(doc.root));
	}

	@Test
	public void utf16ByByteOrderMarkOrDeclaration() throws Exception {
		check("UTF-16LE", new byte[] { (byte) 0xFF, (byte) 0xFE }, "UTF-16", "gr\u00fc\u00dfe \u20ac");
		check("UTF-16BE", new byte[] { (byte) 0xFE, (byte) 0xFF }, null, "gr\u00fc\u00dfe \u20ac");
		// no mark: the first bytes of "<?xml" give the byte order
		check("UTF-16LE", new byte[0], "UTF-16", "\u65e5\u672c");
		check("UTF-16BE", new byte[0], "UTF-16", "\u65e5\u672c");
	}

	@Test
	public void latin1AndCodePagesByDeclaration() throws Exception {
		check("ISO-8859-1", new byte[0], "ISO-8859-1", "caf\u00e9 \u00fcber");
		check("windows-1252", new byte[0], "windows-1252", "\u20ac \u201cq\u201d");
		check("IBM850", new byte[0], "IBM850", "\u00e7a \u00f1");
	}

	@Test
	public void utf8WithOrWithoutMarkAndMultiByteCharsets() throws Exception {
		check("UTF-8", new byte[0], null, "\u00e9t\u00e9 \u65e5\u672c \ud83d\ude00");
		check("UTF-8", new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, "UTF-8", "\u00e9t\u00e9");
		check("Shift_JIS", new byte[0], "Shift_JIS", "\u65e5\u672c\u8a9e \uff76\uff85");
	}
}
