import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build helper (run by the Maven profile "generate-parser", not part of the library): copies the
 * packed parse tables that the CUP generator writes for src/main/cup/xml.cup into the three
 * decodeTable calls of com.valsalia.xml.XmlParser (between the GENERATED TABLES markers), and
 * checks that com.valsalia.xml.XmlTokens has the generator's terminal ids.
 * <p>
 * Usage: java CopyXmlTables.java GeneratedParser.java GeneratedSymbols.java XmlParser.java XmlTokens.java
 */
public class CopyXmlTables {

	private static final String BEGIN = "// BEGIN GENERATED TABLES", END = "// END GENERATED TABLES";

	public static void main(String[] args) throws IOException {
		if (args.length != 4) {
			System.err.println("usage: java CopyXmlTables.java <parser.java> <symbols.java> <XmlParser.java> <XmlTokens.java>");
			System.exit(2);
		}
		String parser = read(args[0]);
		checkIds(read(args[1]), read(args[3]), args[3]);

		StringBuilder tables = new StringBuilder(BEGIN).append('\n');
		appendTable(tables, "forTable", "production table", literals(parser, "_production_table"));
		appendTable(tables, "intTable", "action table", literals(parser, "_action_table"));
		appendTable(tables, "hTable", "goto table", literals(parser, "_reduce_table"));
		tables.append("        ").append(END);

		String target = read(args[2]);
		int from = target.indexOf(BEGIN);
		int to = target.indexOf(END);
		if (from < 0 || to < from) {
			throw new IllegalStateException("no " + BEGIN + " ... " + END + " in " + args[2]);
		}
		target = target.substring(0, from) + tables + target.substring(to + END.length());
		Files.write(Path.of(args[2]), target.getBytes(StandardCharsets.UTF_8));
		System.out.println("Wrote the parse tables into " + args[2]);
	}

	private static String read(String file) throws IOException {
		return new String(Files.readAllBytes(Path.of(file)), StandardCharsets.UTF_8);
	}

	/** The string literals, as written, that the generator packs one table into. */
	private static String literals(String source, String field) {
		Matcher m = Pattern.compile(field + "(?:\\[\\]\\[\\])?\\s*=\\s*unpackFromStrings\\(new String\\[\\]\\s*\\{(.*?)\\}\\);",
				Pattern.DOTALL).matcher(source);
		if (!m.find()) {
			throw new IllegalStateException("table " + field + " not found");
		}
		StringBuilder joined = new StringBuilder();
		Matcher lit = Pattern.compile("\"(?:[^\"\\\\]|\\\\.)*\"").matcher(m.group(1));
		while (lit.find()) {
			if (joined.length() > 0) {
				joined.append(" +\n            ");
			}
			joined.append(lit.group());
		}
		return joined.toString();
	}

	private static void appendTable(StringBuilder out, String field, String what, String literals) {
		out.append("        // ").append(what).append('\n');
		out.append("        ").append(field).append(" = com.valsalia.global.ByteConverter.decodeTable(\n            ")
				.append(literals).append(");\n");
	}

	/** Fails unless every terminal of the grammar has its id in XmlTokens. */
	private static void checkIds(String symbols, String tokens, String tokensFile) {
		Map<String, String> generated = ids(symbols, "public static final int (\\w+) = (\\d+);");
		Map<String, String> written = ids(tokens, "static final int (\\w+) = (\\d+);");
		StringBuilder wrong = new StringBuilder();
		for (Map.Entry<String, String> e : generated.entrySet()) {
			if (!e.getValue().equals(written.get(e.getKey()))) {
				wrong.append(' ').append(e.getKey()).append('=').append(e.getValue());
			}
		}
		if (wrong.length() > 0) {
			throw new IllegalStateException(tokensFile + " is not in step with the grammar; expected" + wrong);
		}
	}

	private static Map<String, String> ids(String source, String pattern) {
		Map<String, String> ids = new TreeMap<>();
		Matcher m = Pattern.compile(pattern).matcher(source);
		while (m.find()) {
			ids.put(m.group(1), m.group(2));
		}
		return ids;
	}
}
