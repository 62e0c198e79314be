package com.valsalia.global;

/**
 * Removes backslash escapes from the string literals of SQL text.
 */
public final class EscapeParser {

	private EscapeParser() {
	}

	/**
	 * Rewrites the backslash escapes inside '...' and "..." literals: \n, \r, \t, \b, \0 and \Z
	 * (Ctrl-Z) become their control characters, \\ a backslash, and an escaped quote the quote
	 * itself, doubled when it is the literal's own quote so that the literal stays closed
	 * (<code>'It\'s'</code> gives <code>'It''s'</code>). \% and \_ stay as they are for LIKE
	 * patterns, as does a backslash before any other character. Text outside literals, including
	 * -- and /* comments, is not changed.
	 *
	 * @return sql itself when nothing changed, otherwise a new array
	 */
	public static char[] unescape(char[] sql) {
		StringBuilder out = null;
		char quote = 0;
		int i = 0;
		final int n = sql.length;
		while (i < n) {
			char c = sql[i];
			if (quote == 0) {
				if (c == '\'' || c == '"') {
					quote = c;
				} else if (c == '-' && i + 1 < n && sql[i + 1] == '-') {
					int end = i;
					while (end < n && sql[end] != '\n')
						end++;
					if (out != null)
						out.append(sql, i, end - i);
					i = end;
					continue;
				} else if (c == '/' && i + 1 < n && sql[i + 1] == '*') {
					int end = i + 2;
					while (end + 1 < n && !(sql[end] == '*' && sql[end + 1] == '/'))
						end++;
					end = Math.min(n, end + 2);
					if (out != null)
						out.append(sql, i, end - i);
					i = end;
					continue;
				}
			} else if (c == quote) {
				quote = 0;
			} else if (c == '\\' && i + 1 < n) {
				String rep = replacement(sql[i + 1], quote);
				if (rep != null) {
					if (out == null) {
						out = new StringBuilder(n);
						out.append(sql, 0, i);
					}
					out.append(rep);
					i += 2;
					continue;
				}
			}
			if (out != null)
				out.append(c);
			i++;
		}
		if (out == null)
			return sql;
		char[] result = new char[out.length()];
		out.getChars(0, result.length, result, 0);
		return result;
	}

	// What an escape sequence inside a literal quoted with quote becomes; null keeps it.
	private static String replacement(char e, char quote) {
		switch (e) {
		case 'n':
			return "\n";
		case 'r':
			return "\r";
		case 't':
			return "\t";
		case 'b':
			return "\b";
		case '0':
			return "\0";
		case 'Z':
			return "\u001a";
		case '\\':
			return "\\";
		case '\'':
		case '"':
			return e == quote ? new String(new char[] { e, e }) : String.valueOf(e);
		default:
			return null;
		}
	}
}
