package com.valsalia.xml;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlParseTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	static final String CATALOG = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
			+ "<!-- before the DOCTYPE -->\n"
			+ "<!DOCTYPE catalog [\n"
			+ "  <!ELEMENT catalog (book*)>\n"
			+ "  <!ELEMENT book (title, x:note?)>\n"
			+ "  <!ATTLIST book id ID #REQUIRED\n"
			+ "                 lang CDATA \"en\"\n"
			+ "                 kind (paper|ebook) 'paper'>\n"
			+ "  <!ENTITY pub \"Acme &amp; Co\">\n"
			+ "  <!ENTITY % common \"<!ENTITY year '2024'>\">\n"
			+ "  %common;\n"
			+ "  <!NOTATION gif SYSTEM \"image/gif\">\n"
			+ "]>\n"
			+ "<?style type=\"text/css\"?>\n"
			+ "<catalog xmlns=\"urn:books\" xmlns:x=\"urn:extra\">\n"
			+ "  <book id=\" b1 \"><title>First &pub;</title><x:note x:by=\"me\">&year; &#65;&#x42;</x:note></book>\n"
			+ "  <book id=\"b2\" lang=\"de\"><![CDATA[<raw> & stuff]]><!-- inner --><?tool run  now?></book>\n"
			+ "</catalog>\n"
			+ "<!-- after -->\n";

	@Test
	public void parsesPrologDoctypeEntitiesNamespacesCdataCommentsAndPis() throws Exception {
		XmlDocument doc = XmlFiles.parse(XmlFiles.write(dir.getRoot(), "catalog.xml", CATALOG));
		assertEquals("[\"\n\", CommentNode( before the DOCTYPE ), \"\n\"]", XmlFiles.dump(doc.prolog));
		assertEquals("catalog", doc.docType.rootName);
		assertEquals("[\"\n\", XmlProcessingInstruction(style), \"\n\"]", XmlFiles.dump(doc.epilog));
		assertEquals("[\"\n\", CommentNode( after ), \"\n\"]", XmlFiles.dump(doc.documentNodes));
		assertEquals("<catalog{urn:books} [xmlns=urn:books, xmlns:x=urn:extra]>[\"\n  \", "
				+ "<book{urn:books} id=b1>[<title{urn:books}>[\"First Acme \", TextNode(amp), \" Co\"]</title>, "
				+ "<x:note{urn:extra} x:by=me>[\"2024 \", HexCharReference(A), HexCharReference(B)]</x:note>]</book>, \"\n  \", "
				+ "<book{urn:books} [id=b2, lang=de]>[CDataNode(<raw> & stuff), CommentNode( inner ), "
				+ "XmlProcessingInstruction(tool)]</book>, \"\n\"]</catalog>", XmlFiles.dump(doc.root));

		XmlElement first = (XmlElement) doc.root.getChild(1);
		XmlElement second = (XmlElement) doc.root.getChild(3);
		// ATTLIST: defaults where the element has no value, types on the attributes
		assertEquals("en", first.getAttributeValue("lang", 0, false));
		assertEquals("paper", first.getAttributeValue("kind", 0, false));
		assertEquals("de", second.getAttributeValue("lang", 0, false));
		assertEquals("ID", ((AttributeNode) first.getAttributes()).attributeType);
		assertEquals("note", ((XmlElement) first.getChild(1)).localName);
		assertFalse(((XmlElement) first.getChild(0)).isEmpty());
		AttributeNode by = (AttributeNode) ((XmlElement) first.getChild(1)).getAttributes();
		assertEquals("urn:extra", by.namespaceUri);
		assertEquals("run  now", ((XmlProcessingInstruction) second.getChild(2)).data);
	}

	@Test
	public void readsTheExternalSubsetAndExternalEntities() throws Exception {
		File root = dir.getRoot();
		XmlFiles.write(root, "ext.dtd", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!ATTLIST doc version CDATA \"2.0\">\n"
				+ "<!ENTITY % inc \"INCLUDE\">\n"
				+ "<![%inc;[ <!ENTITY who \"world\"> ]]>\n"
				+ "<![IGNORE[ <!ENTITY who \"nobody\"> <![ nested ]]> ]]>\n"
				+ "<!ENTITY chap SYSTEM \"chap.xml\">\n");
		XmlFiles.write(root, "chap.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><chap n=\"1\">Hello \u00e9 &who;</chap>"
				.getBytes(StandardCharsets.ISO_8859_1));
		File doc = XmlFiles.write(root, "doc.xml", "<!DOCTYPE doc SYSTEM \"ext.dtd\" [\n  <!ENTITY local \"here\">\n]>\n"
				+ "<doc>&chap; &local;</doc>");
		XmlDocument parsed = XmlFiles.parse(doc);
		assertEquals("<doc>[<chap n=1>\"Hello \u00e9 world\"</chap>, \" here\"]</doc>", XmlFiles.dump(parsed.root));
		assertEquals("2.0", parsed.root.getAttributeValue("version", 0, false));
		assertEquals("UTF-8", parsed.docType.externalId.encoding);
		assertEquals("ext.dtd", parsed.docType.publicIds[1]);

		// An external subset that cannot be read is left out.
		parsed = XmlFiles.parse(XmlFiles.write(root, "lost.xml", "<!DOCTYPE doc SYSTEM \"missing.dtd\"><doc a='1'/>"));
		assertEquals("<doc a=1></doc>", XmlFiles.dump(parsed.root));
	}

	@Test
	public void malformedDocumentsGiveTheirPlace() throws Exception {
		String[][] cases = {
				{ "<r>\n  <a>\n</r>", "</r> does not close <a> at line 3, column 4." },
				{ "<r>\n<a/>", "r is not closed at line 2, column 5." },
				{ "", "The document has no root element at line 1, column 1." },
				{ "<r a='1' a='2'/>", "Element r has a duplicate attribute a at line 1, column 12." },
				{ "<r>a & b</r>", "at line 1, column 7." },
				{ "<r/>\n<s/>", "<s> can not be another root element at line 2, column 3." },
				{ "text<r/>", "Unexpected text 'text' at line 1, column 1." },
				{ "<r a=1/>", "A quoted value expected for the attribute a at line 1, column 6." },
				{ "<r><!-- a -- b --></r>", "'--' is not allowed in a comment at line 1, column 11." },
				{ "<!DOCTYPE r [<!ENTITY e '&e;'>]><r>&e;</r>", "The entity 'e' references itself at line 1, column 4 of entity 'e'." },
				{ "<!DOCTYPE r [\n<!ELEMENT r ANY>\n<!FOO>]><r/>", "Unknown declaration in the DTD at line 3, column 1." },
				{ "<r>\n <?xml version='1.0'?></r>", "'<?xml' is only allowed at the start of an entity at line 2," },
				{ "<r x='&undeclared;'/>", "The entity 'undeclared' is not declared at line 1, column 20." },
				{ "<r>\u0001</r>", "Illegal XML character: 0x1" },
		};
		for (int i = 0; i < cases.length; i++) {
			File f = XmlFiles.write(dir.getRoot(), "bad" + i + ".xml", cases[i][0]);
			try {
				XmlFiles.parse(f);
				fail("no error for " + cases[i][0]);
			} catch (XmlException e) {
				assertTrue(cases[i][0] + " gave: " + e.getMessage(), e.getMessage().contains(cases[i][1]));
			}
		}
		// ignoreDirtyXML=true keeps what was read before the error
		com.valsalia.concurrent.CacheSettings settings = XmlFiles.settings();
		settings.properties = new java.util.Properties();
		settings.properties.setProperty("ignoreDirtyXML", "true");
		XmlDocument doc = XmlFiles.parse(XmlFiles.write(dir.getRoot(), "dirty.xml", "<r><a>x</a><b>y</c>"), settings);
		assertEquals("<r>[<a>\"x\"</a>, <b>\"y\"</b>]</r>", XmlFiles.dump(doc.root));
	}
}
