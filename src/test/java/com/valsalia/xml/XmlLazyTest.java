package com.valsalia.xml;

import static org.junit.Assert.*;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import com.valsalia.concurrent.CacheSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Elements near the root are read again from their characters after release(); large files are
 * parsed on the loader's worker thread.
 */
public class XmlLazyTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void releasedElementsAreParsedAgainWithTheirContext() throws Exception {
		String xml = "<!DOCTYPE t [<!ENTITY co \"ACME\"><!ATTLIST r state CDATA \"new\">]>\n"
				+ "<t xmlns:p=\"urn:p\" xmlns=\"urn:d\">"
				+ "<r id=\"1\"><p:n>&co; \u00e9</p:n><deep><a><b><c>x</c></b></a></deep></r>"
				+ "<r id=\"2\" state=\"old\"><p:n>two</p:n></r></t>";
		XmlDocument doc = XmlFiles.parse(XmlFiles.write(dir.getRoot(), "t.xml", xml));
		String tree = XmlFiles.dump(doc.root);
		CachedItem first = (CachedItem) doc.root.getChild(0);
		first.release();
		assertEquals(XmlFiles.dump(doc.root.getChild(0)), "<r{urn:d} id=1>[<p:n{urn:p}>\"ACME \u00e9\"</p:n>, "
				+ "<deep{urn:d}><a{urn:d}><b{urn:d}><c{urn:d}>\"x\"</c></b></a></deep>]</r>");
		assertEquals("new", first.getAttributeValue("state", 0, false));

		((CachedItem) doc.root).release();
		assertEquals(tree, XmlFiles.dump(doc.root));

		// a changed element keeps its change: it is no longer released
		CachedItem second = (CachedItem) doc.root.getChild(1);
		second.setAttribute("state", "done");
		((CachedItem) doc.root).release();
		second.release();
		assertEquals("done", second.getAttributeValue("state", 0, false));
	}

	@Test
	public void filesOver8MbAreParsedOnTheWorkerThread() throws Exception {
		File big = new File(dir.getRoot(), "big.xml");
		int rows = 0;
		try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(big), StandardCharsets.UTF_8))) {
			w.write("<?xml version=\"1.0\"?>\n<table>");
			for (long size = 0; size < 8500000; rows++) {
				String row = "<row id=\"" + rows + "\"><name>n\u00e4me " + rows + "</name><v>" + rows * 7 + "</v></row>";
				w.write(row);
				size += row.length() + 1;
			}
			w.write("</table>");
		}
		assertTrue(big.length() > 8388608L);
		CacheSettings settings = XmlFiles.settings();
		settings.maxCacheEntries = 1 << 20;
		XmlDocument doc = XmlFiles.parse(big, settings);
		// the root comes first; reading its children waits for the end of the parse
		assertEquals("table", doc.root.name);
		assertEquals(rows, DocumentLoader.countValues(doc.root));
		int last = rows - 1;
		assertEquals("<row id=" + last + ">[<name>\"n\u00e4me " + last + "\"</name>, <v>\"" + last * 7 + "\"</v>]</row>",
				XmlFiles.dump(doc.root.getChild(last)));

		// an error before the root element goes to the caller, one after it to the document
		String line = "0123456789012345678901234567890123456789012345678901234567890123456789\n";
		File bad = new File(dir.getRoot(), "bad.xml");
		try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(bad), StandardCharsets.UTF_8))) {
			w.write("<!--\n");
			for (int i = 0; i < 125000; i++) {
				w.write(line);
			}
			w.write("--><?xml version='1.0'?><table/>");
		}
		try {
			XmlFiles.parse(bad, settings);
			fail();
		} catch (XmlException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("'<?xml' is only allowed at the start of an entity at line 125002, column 4"));
		}
		try (Writer w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(bad), StandardCharsets.UTF_8))) {
			w.write("<table>\n");
			for (int i = 0; i < 125000; i++) {
				w.write(line);
			}
			w.write("</tabel>");
		}
		doc = XmlFiles.parse(bad, settings);
		assertEquals(1, DocumentLoader.countValues(doc.root));
		assertTrue(String.valueOf(doc.parseError), doc.parseError.getMessage().contains("</tabel> does not close <table> at line 125002, column 8"));
	}
}
