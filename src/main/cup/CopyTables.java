import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build helper (run by the Maven profile "generate-parser", not part of the driver): copies the
 * packed parse tables and the terminal ids out of the parser and symbol classes that the CUP
 * generator writes for src/main/cup/sql.cup, into com.valsalia.sql.SqlTokens.
 * <p>
 * Usage: java CopyTables.java GeneratedParser.java GeneratedSymbols.java path/to/SqlTokens.java
 */
public class CopyTables {

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: java CopyTables.java <parser.java> <symbols.java> <SqlTokens.java>");
			System.exit(2);
		}
		String parser = read(args[0]);
		String symbols = read(args[1]);
		String rules = packedTable(parser, "_production_table");
		String actions = packedTable(parser, "_action_table");
		String gotos = packedTable(parser, "_reduce_table");

		StringBuilder out = new StringBuilder();
		out.append("package com.valsalia.sql;\n\n");
		out.append("/**\n");
		out.append(" * Terminal ids and packed parse tables of the SQL grammar, generated from src/main/cup/sql.cup by\n");
		out.append(" * \"mvn -B -ntp -Pgenerate-parser generate-sources\" (src/main/cup/CopyTables.java writes this file).\n");
		out.append(" * Do not edit: change the grammar and regenerate. The tables are decoded with\n");
		out.append(" * ByteConverter.decodeTable and driven by com.valsalia.parser.XmlParserBase.\n");
		out.append(" */\n");
		out.append("public interface SqlTokens {\n\n");
		Matcher m = Pattern.compile("public static final int (\\w+) = (\\d+);").matcher(symbols);
		java.util.TreeMap<Integer, String> ids = new java.util.TreeMap<>();
		while (m.find()) {
			String name = m.group(1);
			if (!name.startsWith("RESERVED_") && !name.equals("error")) {
				ids.put(Integer.valueOf(m.group(2)), name);
			}
		}
		int count = 0;
		for (java.util.Map.Entry<Integer, String> e : ids.entrySet()) {
			out.append("\tint ").append(e.getValue()).append(" = ").append(e.getKey()).append(";\n");
			count++;
		}
		if (count == 0) {
			throw new IllegalStateException("no terminal ids found in " + args[1]);
		}
		out.append('\n');
		appendConstant(out, "Production table: {left-hand nonterminal id, right-hand length} per production.", "RULE_TABLE", rules);
		appendConstant(out, "Action table: (terminal, action) pairs per state, ending with (-1, default).", "ACTION_TABLE", actions);
		appendConstant(out, "Goto table: (nonterminal, state) pairs per state, ending with (-1, default).", "GOTO_TABLE", gotos);
		out.append("}\n");
		Files.write(Paths.get(args[2]), out.toString().getBytes(StandardCharsets.UTF_8));
		System.out.println("Wrote " + args[2] + ": " + count + " terminal ids, tables of " + rules.length() + ", "
				+ actions.length() + " and " + gotos.length() + " chars.");
	}

	private static String read(String file) throws IOException {
		return new String(Files.readAllBytes(Path.of(file)), StandardCharsets.UTF_8);
	}

	/** The string the generator packs one table into, with its Java escapes undone. */
	private static String packedTable(String source, String field) {
		Matcher m = Pattern.compile(field + "(?:\\[\\]\\[\\])?\\s*=\\s*unpackFromStrings\\(new String\\[\\]\\s*\\{(.*?)\\}\\);",
				Pattern.DOTALL).matcher(source);
		if (!m.find()) {
			throw new IllegalStateException("table " + field + " not found");
		}
		StringBuilder value = new StringBuilder();
		Matcher lit = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(m.group(1));
		while (lit.find()) {
			unescape(lit.group(1), value);
		}
		return value.toString();
	}

	private static void unescape(String s, StringBuilder out) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '\\') {
				out.append(c);
				continue;
			}
			char n = s.charAt(++i);
			switch (n) {
			case 'u': {
				while (s.charAt(i) == 'u') {
					i++;
				}
				out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
				i += 3;
				break;
			}
			case 'n': out.append('\n'); break;
			case 't': out.append('\t'); break;
			case 'r': out.append('\r'); break;
			case 'b': out.append('\b'); break;
			case 'f': out.append('\f'); break;
			case '"': out.append('"'); break;
			case '\'': out.append('\''); break;
			case '\\': out.append('\\'); break;
			default: {
				int j = i;
				int max = n <= '3' ? 3 : 2;
				while (j < s.length() && j < i + max && s.charAt(j) >= '0' && s.charAt(j) <= '7') {
					j++;
				}
				out.append((char) Integer.parseInt(s.substring(i, j), 8));
				i = j - 1;
			}
			}
		}
	}

	private static void appendConstant(StringBuilder out, String doc, String name, String value) {
		out.append("\t/** ").append(doc).append(" */\n");
		out.append("\tString ").append(name).append(" =\n\t\t\"");
		int line = 0;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			String e;
			if (c == '"' || c == '\\') {
				e = "\\" + c;
			} else if (c >= 0x20 && c < 0x7f) {
				e = String.valueOf(c);
			} else if (c < 0x100) {
				e = String.format("\\%03o", (int) c);
			} else {
				e = String.format("\\u%04x", (int) c);
			}
			if (line + e.length() > 96) {
				out.append("\" +\n\t\t\"");
				line = 0;
			}
			out.append(e);
			line += e.length();
		}
		out.append("\";\n\n");
	}
}
