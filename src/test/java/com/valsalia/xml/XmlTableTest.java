package com.valsalia.xml;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Repeated elements as the rows of a table: PathTrie columns and DocumentLoader's row operations.
 */
public class XmlTableTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private static final String PEOPLE = "<people>\n"
			+ " <person id=\"1\"><name>Ann</name><age>31</age><addr zip=\"111\"/></person>\n"
			+ " <person id=\"2\"><name>Bob</name><age>42</age><city>Rome</city></person>\n"
			+ "</people>";

	private static String row(XmlElement table, PathTrie pt, int pos) {
		Object[] row = DocumentLoader.extractRow(table, pt, pos);
		return row == null ? null : Arrays.toString(row);
	}

	private static String columns(PathTrie pt) {
		StringBuilder sb = new StringBuilder();
		for (NodePath np : pt.segments) {
			sb.append(np.path).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void selectsColumnsAndReadsRows() throws Exception {
		XmlDocument doc = XmlFiles.parse(XmlFiles.write(dir.getRoot(), "people.xml", PEOPLE));
		PathTrie pt = DocumentLoader.selectNodes(doc, doc.root, "person", 0, true);
		assertEquals("person", pt.name);
		assertEquals("@id name age addr/@zip city", columns(pt));
		assertEquals(5, DocumentLoader.countValues(doc.root));
		assertNull(row(doc.root, pt, 0)); // white space between the rows
		assertEquals("[1, Ann, 31, 111, null]", row(doc.root, pt, 1));
		assertEquals("[2, Bob, 42, null, Rome]", row(doc.root, pt, 3));
		assertEquals("Bob", DocumentLoader.lookupValue(doc.root, pt, 1, 3));
		assertEquals("111", DocumentLoader.lookupValue(doc.root, pt, 3, 1));
		assertEquals("2", DocumentLoader.lookupValue(doc.root, pt, 0, 3));
		assertNull(DocumentLoader.lookupValue(doc.root, pt, 4, 1));

		// without a row name the first child element names the rows; case-insensitive names
		PathTrie any = DocumentLoader.selectNodes(doc, doc.root, null, 0, false);
		assertEquals("person", any.name);
		assertEquals("@id name age addr/@zip city", columns(any));
		assertEquals("[2, Bob, 42, null, Rome]", row(doc.root, any, 3));
		assertEquals("Ann", DocumentLoader.findValue((XmlElement) doc.root.getChild(1), new NodePath("NAME"), 0, false, 0));
	}

	@Test
	public void insertsWritesRemovesAndRenamesColumns() throws Exception {
		XmlDocument doc = XmlFiles.parse(XmlFiles.write(dir.getRoot(), "people.xml", PEOPLE));
		PathTrie pt = DocumentLoader.selectNodes(doc, doc.root, "person", 0, true);
		int count = DocumentLoader.insertRow(doc.root, pt, new Object[] { "3", "Cy", "27", "999", null });
		assertEquals(6, count);
		assertEquals("<person id=3>[<name>\"Cy\"</name>, <age>\"27\"</age>, <addr zip=999></addr>]</person>",
				XmlFiles.dump(doc.root.getChild(5)));
		assertEquals("[3, Cy, 27, 999, null]", row(doc.root, pt, 5));

		DocumentLoader.writeRowAt(doc.root, 1, pt, new Object[] { "1", "Ann", "32", null, "Pisa" });
		assertEquals("[1, Ann, 32, null, Pisa]", row(doc.root, pt, 1));
		DocumentLoader.writeSubset(doc.root, 3, pt, new int[] { 2, 1 }, new Object[] { "43", "Bo" });
		assertEquals("[2, Bo, 43, null, Rome]", row(doc.root, pt, 3));

		// rename a column in place, move another under a new element
		DocumentLoader.writeByPaths(doc.root, pt, new int[] { 1, 2 }, new String[] { "fullname", "info/age" });
		pt.replaceSteps(new int[] { 1, 2 }, new String[] { "fullname", "info/age" });
		assertEquals("@id fullname info/age addr/@zip city", columns(pt));
		assertEquals("[2, Bo, 43, null, Rome]", row(doc.root, pt, 3));
		assertEquals("<person id=2>[<fullname>\"Bo\"</fullname>, <city>\"Rome\"</city>, <info><age>\"43\"</age></info>]</person>",
				XmlFiles.dump(doc.root.getChild(3)));

		// drop a column from every row, then a row
		DocumentLoader.writeAll(doc.root, pt, 4);
		assertEquals("[2, Bo, 43, null, null]", row(doc.root, pt, 3));
		DocumentLoader.removeItem(doc.root, 3, true);
		assertEquals(5, DocumentLoader.countValues(doc.root));
		assertEquals("[3, Cy, 27, 999, null]", row(doc.root, pt, 4));
		pt.appendStep("note");
		assertEquals(6, pt.segments.length);
	}

	@Test
	public void renamingAColumnKeepsItsSiblingUnderTheSamePrefix() throws Exception {
		XmlDocument doc = XmlFiles.parse(XmlFiles.write(dir.getRoot(), "deep.xml",
				"<people><person><p><q><r>1</r><s>2</s></q></p></person></people>"));
		com.valsalia.global.ObjectList cols = new com.valsalia.global.ObjectList();
		cols.add(new NodePath("p/q/r"));
		cols.add(new NodePath("p/q/s"));
		PathTrie pt = new PathTrie("person", cols, true);
		assertEquals("[1, 2]", row(doc.root, pt, 0));
		pt.replaceSteps(new int[] { 0 }, new String[] { "p/q/t" });
		assertEquals("[null, 2]", row(doc.root, pt, 0));
	}

	@Test
	public void movesTheOnlyColumnOfARow() throws Exception {
		XmlDocument doc = XmlFiles.parse(XmlFiles.write(dir.getRoot(), "ages.xml", "<people><person><age>31</age></person></people>"));
		PathTrie pt = DocumentLoader.selectNodes(doc, doc.root, "person", 0, true);
		DocumentLoader.writeByPaths(doc.root, pt, new int[] { 0 }, new String[] { "info/age" });
		assertEquals("<person><info><age>\"31\"</age></info></person>", XmlFiles.dump(doc.root.getChild(0)));
	}
}
