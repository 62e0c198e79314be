package com.valsalia.xml;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.valsalia.concurrent.CacheSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlWriteTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** The tree of the file, written back and parsed again, is the same tree. */
	private void roundTrip(String xml, String encoding) throws Exception {
		XmlDocument doc = XmlFiles.parse(XmlFiles.write(dir.getRoot(), "in.xml", xml));
		byte[] written = XmlFiles.written(doc.root, encoding);
		String declaration = "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>";
		byte[] head = declaration.getBytes(StandardCharsets.US_ASCII);
		byte[] file = new byte[head.length + written.length];
		System.arraycopy(head, 0, file, 0, head.length);
		System.arraycopy(written, 0, file, head.length, written.length);
		XmlDocument again = XmlFiles.parse(XmlFiles.write(dir.getRoot(), "out.xml", file));
		assertEquals(XmlFiles.dump(doc.root), XmlFiles.dump(again.root));
	}

	@Test
	public void writtenTreesParseBackToTheSameTree() throws Exception {
		roundTrip(XmlParseTest.CATALOG, "UTF-8");
		roundTrip("<r a='x &lt; &quot;y&quot; &amp; z' b='tab&#9;nl&#10;'>a &gt; b, \"q\" 'a' ]]&gt; &amp;&lt;"
				+ "<e/><f g=\"1\">\u00e9\u20ac\ud83d\ude00 &#x1F600;</f><![CDATA[ <not> markup ]]><!--c--><?p d?></r>", "UTF-8");
		roundTrip("<r><s>caf\u00e9</s><t>\u00fcber &#228;</t></r>", "ISO-8859-1");
	}

	@Test
	public void serializedTreesReadBackTheSame() throws Exception {
		XmlDocument doc = XmlFiles.parse(XmlFiles.write(dir.getRoot(), "in.xml", XmlParseTest.CATALOG));
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		new java.io.ObjectOutputStream(bytes).writeObject(doc.root);
		Object back = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(XmlFiles.dump(doc.root), XmlFiles.dump(back));
		XmlElement book = (XmlElement) ((XmlElement) back).getChild(1);
		assertEquals("en", book.getAttributeValue("lang", 0, false));

		// a keyref keeps the key it refers to
		SequenceElement keyref = new SequenceElement(null);
		keyref.setStringAttribute(24, "bookKey");
		bytes = new java.io.ByteArrayOutputStream();
		new java.io.ObjectOutputStream(bytes).writeObject(keyref);
		back = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("bookKey", ((SequenceElement) back).substitutionGroup);
	}

	@Test
	public void buildsEmptyDocuments() throws Exception {
		CacheSettings settings = XmlFiles.settings();
		byte[] plain = DocumentLoader.buildEmptyDocument("table", settings);
		assertEquals("<?xml version=\"1.0\"?><table/>", new String(plain, StandardCharsets.ISO_8859_1));
		Properties p = new Properties();
		p.setProperty("versionNumber", "1.1");
		settings.properties = p;
		settings.encoding = "UTF-16";
		byte[] utf16 = DocumentLoader.buildEmptyDocument("table", settings);
		File f = XmlFiles.write(dir.getRoot(), "empty.xml", utf16);
		XmlDocument doc = XmlFiles.parse(f);
		assertEquals("<table></table>", XmlFiles.dump(doc.root));
		assertEquals("1.1", doc.cache.version);
		assertEquals("UTF-16", doc.cache.encoding);
	}
}
