package com.valsalia.xml;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.EntryReader;
import com.valsalia.concurrent.SourceFactory;
import com.valsalia.global.BufferAllocator;
import com.valsalia.global.CharArrayBuffer;
import com.valsalia.global.ParserOptions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;

/**
 * What the XML tests share: files written by the test, parsing them, and a text form of a tree
 * to compare trees with.
 */
final class XmlFiles {

	private XmlFiles() {
	}

	static CacheSettings settings() throws SQLException {
		return new CacheSettings(0, null, null, null);
	}

	static File write(File dir, String name, byte[] content) throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), content);
		return f;
	}

	static File write(File dir, String name, String content) throws IOException {
		return write(dir, name, content.getBytes(StandardCharsets.UTF_8));
	}

	static XmlDocument parse(File file, CacheSettings settings) throws Exception {
		DocumentLoader loader = new DocumentLoader(new ParserOptions(1, 6), settings);
		return loader.load(SourceFactory.resolve(file.getPath(), settings), null);
	}

	static XmlDocument parse(File file) throws Exception {
		return parse(file, settings());
	}

	/** The element written with XmlElement.writeTo in the encoding, as bytes. */
	static byte[] written(XmlElement element, String encoding) throws Exception {
		CacheSettings settings = settings();
		EntryReader out = SourceFactory.createNamed("XMLT", settings);
		try {
			element.writeTo(out, new CharArrayBuffer(), encoding);
			byte[] b = new byte[(int) out.length()];
			int n = 0;
			while (n < b.length) {
				n += out.readAt(n, b, n, b.length - n);
			}
			return b;
		} finally {
			out.close();
		}
	}

	/**
	 * A tree as text: elements with their name, namespace and attributes (name=value), then the
	 * children; other nodes as their kind and text.
	 */
	static String dump(Object node) {
		StringBuilder sb = new StringBuilder();
		dump(node, sb);
		return sb.toString();
	}

	private static void dump(Object o, StringBuilder sb) {
		if (o instanceof BufferAllocator) {
			BufferAllocator list = (BufferAllocator) o;
			sb.append('[');
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				dump(list.get(i), sb);
			}
			sb.append(']');
		} else if (o instanceof XmlElement) {
			XmlElement e = (XmlElement) o;
			sb.append('<').append(e.name);
			if (e.namespaceUri != null && e.namespaceUri.length() > 0) {
				sb.append('{').append(e.namespaceUri).append('}');
			}
			Object attributes = e.getAttributes();
			if (attributes != null) {
				sb.append(' ');
				dump(attributes, sb);
			}
			sb.append('>');
			if (e.getChildren() != null) {
				dump(e.getChildren(), sb);
			}
			sb.append("</").append(e.name).append('>');
		} else if (o instanceof AttributeNode) {
			AttributeNode a = (AttributeNode) o;
			sb.append(a.name).append('=').append(a.attributeValue);
		} else if (o instanceof String) {
			sb.append('"').append(o).append('"');
		} else if (o == null) {
			sb.append("null");
		} else {
			sb.append(o.getClass().getSimpleName()).append('(').append(o).append(')');
		}
	}
}
