package com.valsalia.xml;

import com.valsalia.parser.Symbol;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The scanner of the XML parser: reads the characters of the document, of the entities it
 * references and of its external DTD subset, and hands the grammar's tokens ({@link XmlTokens})
 * to the parser one at a time.
 * <p>
 * It does the lexical work of XML: white space inside tags and declarations is skipped, an
 * attribute is a name token and a value token (the value normalized, its references expanded),
 * character references and declared entities are expanded (the five predefined entities stay
 * references), and end-of-line sequences become line feeds. It also keeps the element depth, so
 * that white space outside the root element is S and text inside it is CHARDATA, and the
 * namespace declarations of the start tag the parser works on.
 * <p>
 * Offsets are char positions from the start of the source a token was read from, its owner.
 */
final class EventDispatcher {

	// kinds of input frames
	private static final int DOCUMENT = 0, FRAGMENT = 1, GENERAL = 2, PARAMETER = 3, EXTERNAL_SUBSET = 4;

	// modes of the scanner
	private static final int CONTENT = 0, DOCTYPE = 1, SUBSET = 2, ELEMENT_DECL = 3, ATTLIST_DECL = 4,
			ENTITY_DECL = 5, NOTATION_DECL = 6;

	private static final String[] PREDEFINED = { "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'" };

	/** One source being read: the document, a fragment, or an entity it references. */
	private static final class Frame {
		final CharSource reader;
		final AbstractSource entity;
		final String name;
		final int kind;
		final Frame parent;
		/** The scanner's source while this frame is read. */
		final AbstractSource outerSource;
		char[] buf = new char[4096];
		int pos, len;
		/** Offset of buf[0] in the source. */
		int base;
		boolean eof;
		int line = 1, column = 1;
		boolean afterCR;

		Frame(int kind, CharSource reader, AbstractSource entity, String name, Frame parent, AbstractSource outerSource) {
			this.kind = kind;
			this.reader = reader;
			this.entity = entity;
			this.name = name;
			this.parent = parent;
			this.outerSource = outerSource;
		}
	}

	private final XmlParser parser;

	/** The document or external entity whose declarations are read: relative system ids resolve against it. */
	AbstractSource source;

	private Frame frame;
	private final ArrayDeque<XmlToken> queue = new ArrayDeque<XmlToken>();
	private XmlToken last;
	private int mode;
	/** Elements open. */
	private int depth;
	/** The frames the open elements start in: an element must end in the same one. */
	private final ArrayList<Frame> openFrames = new ArrayList<Frame>();
	private boolean rootSeen, doctypeSeen, internalSubset;
	private int includeDepth;
	/** Progress inside the declaration being read. */
	private int declState, declCount, parenDepth;
	/** Namespace declarations (prefix, uri) of the start tag scanned last. */
	private final ArrayList<String> pendingDeclarations = new ArrayList<String>();
	/** Entities whose replacement text is being expanded in a literal, against recursion. */
	private final HashSet<String> expanding = new HashSet<String>();
	private final StringBuilder text = new StringBuilder();

	// start of the token being read
	private Frame markFrame;
	private int markOffset, markLine, markColumn;

	EventDispatcher(XmlParser parser) {
		this.parser = parser;
	}

	// ---------------------------------------------------------------- starting

	private void clear() {
		frame = null;
		queue.clear();
		last = null;
		mode = CONTENT;
		depth = 0;
		openFrames.clear();
		rootSeen = doctypeSeen = internalSubset = false;
		includeDepth = 0;
		pendingDeclarations.clear();
		expanding.clear();
		source = null;
	}

	/**
	 * Starts on a document: locks it and reads it from its start.
	 */
	void open(XmlDocument document) throws XmlException {
		clear();
		document.lock();
		source = document;
		frame = new Frame(DOCUMENT, document.iterator(), document, null, null, null);
		mark();
		queue.add(token(XmlTokens.BOF, null));
	}

	/**
	 * Starts on the characters of one element, to parse it again.
	 */
	void openFragment(CharSource chars) {
		clear();
		frame = new Frame(FRAGMENT, chars, null, null, null, null);
		mark();
		queue.add(token(XmlTokens.FRAGMENT, null));
	}

	// ---------------------------------------------------------------- parser side

	/**
	 * The next token; the end-of-input token again and again at the end.
	 */
	Symbol nextSymbol() throws XmlException {
		XmlToken t = queue.isEmpty() ? scan() : queue.poll();
		last = t;
		return t;
	}

	/**
	 * Opens the namespace scope of the start tag the parser works on and declares its prefixes.
	 */
	void openScope() {
		NamespaceStack scope = parser.eventBuffer;
		scope.pushScope();
		for (int i = 0; i + 1 < pendingDeclarations.size(); i += 2) {
			scope.declarePrefix(pendingDeclarations.get(i), pendingDeclarations.get(i + 1));
		}
		pendingDeclarations.clear();
	}

	/**
	 * Reads an external entity in place, next: kind 20 is the external DTD subset, which comes as
	 * EXT_START, its declarations, EXT_END. A subset that cannot be read is left out.
	 */
	void dispatch(int kind, String name, String publicId, String systemId, boolean flag) throws XmlException {
		AbstractSource subset = null;
		if (systemId != null && source instanceof AbstractStatementSource) {
			try {
				subset = parser.parseCached((AbstractStatementSource) source, publicId, systemId);
				subset.lock();
			} catch (XmlException e) {
				// Not validating: the document is read without the declarations it lacks.
				parser.onError(1024, 1025, e.getMessage(), e);
				subset = null;
			}
		}
		mark();
		XmlDeclaration declaration = subset instanceof AbstractStatementSource ? ((AbstractStatementSource) subset).cache
				: new XmlDeclaration();
		queue.add(token(XmlTokens.EXT_START, declaration));
		if (subset == null) {
			queue.add(token(XmlTokens.EXT_END, null));
			return;
		}
		push(EXTERNAL_SUBSET, subset, name);
		mode = SUBSET;
		internalSubset = false;
	}

	/**
	 * Expands the references in a default value of an attribute declaration and normalizes its
	 * white space, as for a value in a start tag.
	 */
	String expandValue(String value) throws XmlException {
		StringBuilder out = new StringBuilder(value.length());
		expandAttribute(value, out);
		return out.toString();
	}

	/**
	 * What a token is, for a message.
	 */
	String describe(Symbol token) {
		String what = token.option >= 0 && token.option < XmlTokens.NAMES.length ? XmlTokens.NAMES[token.option]
				: "token " + token.option;
		if (token.value instanceof String || token.value instanceof ExternalIdentity) {
			String v = token.value.toString();
			if (v.length() > 40) {
				v = v.substring(0, 37) + "...";
			}
			what += " '" + v + "'";
		}
		return what;
	}

	/**
	 * Where the last token was read: " at line L, column C" and the entity, if any.
	 */
	String describePlace() {
		if (last == null) {
			return "";
		}
		return place(last.line, last.column, last.entity);
	}

	/**
	 * The exception with the place of the token added to its message, unless it names one.
	 */
	XmlException placed(XmlException e, XmlToken token) {
		String message = e.getMessage();
		if (message == null || message.contains(" at line ")) {
			return e;
		}
		if (message.endsWith(".")) {
			message = message.substring(0, message.length() - 1);
		}
		return new XmlException(e.getCode(), e.getSqlState(), message + place(token.line, token.column, token.entity) + ".", e);
	}

	private static String place(int line, int column, String entity) {
		return " at line " + line + ", column " + column + (entity == null ? "" : " of entity '" + entity + "'");
	}

	private XmlException error(String message) {
		Frame f = frame;
		return new XmlException(2, "3", message + (f == null ? "" : place(f.line, f.column, f.name)) + ".");
	}

	/**
	 * An error placed at the start of the token being read.
	 */
	private XmlException errorAtMark(String message) {
		return new XmlException(2, "3", message + place(markLine, markColumn, markFrame.name) + ".");
	}

	// ---------------------------------------------------------------- characters

	private boolean fill(Frame f) throws XmlException {
		if (f.eof) {
			return false;
		}
		if (f.pos > 0) {
			System.arraycopy(f.buf, f.pos, f.buf, 0, f.len - f.pos);
			f.base += f.pos;
			f.len -= f.pos;
			f.pos = 0;
		}
		if (f.len == f.buf.length) {
			char[] bigger = new char[f.buf.length * 2];
			System.arraycopy(f.buf, 0, bigger, 0, f.len);
			f.buf = bigger;
		}
		int n;
		try {
			n = f.reader.read(f.buf, f.len, f.buf.length - f.len);
			if (n == 0) {
				n = f.reader.read(f.buf, f.len, f.buf.length - f.len);
			}
		} catch (XmlException e) {
			// The bad input is in the block being read: somewhere after the place reached.
			throw new XmlException(e.getCode(), e.getSqlState(), e.getMessage() + " after" + place(f.line, f.column, f.name).substring(3) + ".", e);
		}
		if (n <= 0) {
			f.eof = true;
			return false;
		}
		f.len += n;
		return true;
	}

	/**
	 * The char k places ahead in the current frame, or -1 past its end.
	 */
	private int peek(int k) throws XmlException {
		Frame f = frame;
		while (f.pos + k >= f.len) {
			if (!fill(f)) {
				return -1;
			}
		}
		return f.buf[f.pos + k];
	}

	private void advance() {
		Frame f = frame;
		char c = f.buf[f.pos++];
		if (c == '\n') {
			if (!f.afterCR) {
				f.line++;
			}
			f.column = 1;
		} else if (c == '\r') {
			f.line++;
			f.column = 1;
		} else {
			f.column++;
		}
		f.afterCR = c == '\r';
	}

	private void advance(int n) {
		for (int i = 0; i < n; i++) {
			advance();
		}
	}

	/**
	 * Takes the next char, a line feed for an end-of-line sequence.
	 */
	private char take() throws XmlException {
		char c = (char) peek(0);
		advance();
		if (c == '\r') {
			if (peek(0) == '\n') {
				advance();
			}
			return '\n';
		}
		return c;
	}

	private boolean startsWith(String s) throws XmlException {
		for (int i = 0; i < s.length(); i++) {
			if (peek(i) != s.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private int offset() {
		return frame.base + frame.pos;
	}

	private static boolean isSpace(int c) {
		return c == ' ' || c == '\n' || c == '\t' || c == '\r';
	}

	/**
	 * @return true when some white space was skipped
	 */
	private boolean skipSpaces() throws XmlException {
		boolean skipped = false;
		while (isSpace(peek(0))) {
			advance();
			skipped = true;
		}
		return skipped;
	}

	private static boolean isNameStart(int c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == ':' || c == '_'
				|| (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF)
				|| (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D)
				|| (c >= 0x2070 && c <= 0x218F) || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF)
				|| (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD)
				// the halves of the chars from U+10000 up
				|| (c >= 0xD800 && c <= 0xDFFF);
	}

	private static boolean isNameChar(int c) {
		return isNameStart(c) || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == 0xB7
				|| (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
	}

	/**
	 * Reads a name, or returns null when none starts here.
	 */
	private String readName() throws XmlException {
		if (!isNameStart(peek(0))) {
			return null;
		}
		return readNameChars();
	}

	/**
	 * Reads a name token (any name chars), or returns null when none starts here.
	 */
	private String readNmtoken() throws XmlException {
		if (!isNameChar(peek(0))) {
			return null;
		}
		return readNameChars();
	}

	private String readNameChars() throws XmlException {
		text.setLength(0);
		while (isNameChar(peek(0))) {
			text.append((char) peek(0));
			advance();
		}
		return text.toString();
	}

	private String requireName(String what) throws XmlException {
		String name = readName();
		if (name == null) {
			throw error(what + " expected" + found());
		}
		return name;
	}

	private String found() throws XmlException {
		int c = peek(0);
		return c < 0 ? ", found the end of input" : ", found '" + (char) c + "'";
	}

	private void expect(char c, String what) throws XmlException {
		if (peek(0) != c) {
			throw error("'" + c + "' expected " + what + found());
		}
		advance();
	}

	// ---------------------------------------------------------------- tokens

	private void mark() {
		Frame f = frame;
		markFrame = f;
		markOffset = f.base + f.pos;
		markLine = f.line;
		markColumn = f.column;
	}

	private XmlToken token(int kind, Object value) {
		Frame f = markFrame;
		int end = f == frame ? offset() : markOffset;
		return new XmlToken(kind, value, markOffset, end, f.reader, markLine, markColumn, f.name);
	}

	/**
	 * Reads the next token that the queue does not hold.
	 */
	private XmlToken scan() throws XmlException {
		for (;;) {
			mark();
			if (peek(0) < 0) {
				XmlToken t = endOfFrame();
				if (t != null) {
					return t;
				}
				continue;
			}
			XmlToken t;
			switch (mode) {
			case CONTENT:
				t = scanContent();
				break;
			case DOCTYPE:
				t = scanDoctype();
				break;
			case SUBSET:
				t = scanSubset();
				break;
			default:
				t = scanDeclaration();
				break;
			}
			if (t != null) {
				return t;
			}
			if (!queue.isEmpty()) {
				return queue.poll();
			}
		}
	}

	/**
	 * At the end of the current frame: the end-of-input token at the end of the document,
	 * EXT_END at the end of the external subset, otherwise back to the frame that referenced the
	 * entity (null).
	 */
	private XmlToken endOfFrame() throws XmlException {
		switch (frame.kind) {
		case DOCUMENT:
		case FRAGMENT:
			return token(XmlTokens.EOF, null);
		case EXTERNAL_SUBSET:
			if (includeDepth > 0 || mode != SUBSET) {
				throw error("The external DTD subset ends inside a declaration");
			}
			pop();
			mode = CONTENT;
			mark();
			return token(XmlTokens.EXT_END, null);
		default:
			if (frame.kind == PARAMETER && mode != CONTENT && mode != DOCTYPE) {
				pop();
				return null;
			}
			if (frame.kind == GENERAL && mode == CONTENT) {
				pop();
				return null;
			}
			throw error("The entity '" + frame.name + "' ends inside markup");
		}
	}

	/**
	 * Reads an entity next, in place of its reference.
	 */
	private void push(int kind, AbstractSource entity, String name) throws XmlException {
		for (Frame f = frame; f != null; f = f.parent) {
			if (f.entity == entity) {
				throw error("The entity '" + name + "' references itself");
			}
		}
		if (kind != EXTERNAL_SUBSET) {
			try {
				entity.lock();
			} catch (XmlException e) {
				throw error("Entity '" + name + "' cannot be read" + (e.getMessage() == null ? "" : ": " + e.getMessage()));
			}
		}
		frame = new Frame(kind, entity.iterator(), entity, name, frame, source);
		if (entity instanceof AbstractStatementSource) {
			source = entity;
		}
	}

	private void pop() throws XmlException {
		Frame f = frame;
		frame = f.parent;
		source = f.outerSource;
		f.entity.unlock();
	}

	// ---------------------------------------------------------------- content

	private XmlToken scanContent() throws XmlException {
		int c = peek(0);
		if (c == '<') {
			int c1 = peek(1);
			if (c1 == '/') {
				return endTag();
			}
			if (c1 == '?') {
				return processingInstruction();
			}
			if (c1 == '!') {
				if (startsWith("<!--")) {
					return comment();
				}
				if (startsWith("<![CDATA[")) {
					advance(9);
					return token(XmlTokens.CDATA, readUntil("]]>", "CDATA section"));
				}
				if (startsWith("<!DOCTYPE")) {
					if (rootSeen || doctypeSeen || frame.kind != DOCUMENT) {
						throw error("A DOCTYPE is only allowed once, before the root element");
					}
					advance(9);
					doctypeSeen = true;
					mode = DOCTYPE;
					declCount = 0;
					return token(XmlTokens.DOCTYPE, null);
				}
				throw error("Unknown markup '<!'");
			}
			if (isNameStart(c1)) {
				return startTag();
			}
			throw error("'<' must start a tag (write &lt; in text)");
		}
		if (c == '&' && depth == 0) {
			throw error("A reference is not allowed outside the root element");
		}
		return text();
	}

	/**
	 * Text up to the next markup; the text of entities it references is read on as part of it.
	 */
	private XmlToken text() throws XmlException {
		StringBuilder sb = new StringBuilder();
		boolean space = true;
		for (;;) {
			int c = peek(0);
			if (c < 0) {
				if (frame.kind == GENERAL && sb.length() > 0) {
					pop();
					continue;
				}
				break;
			}
			if (c == '<') {
				break;
			}
			if (c == '&') {
				if (depth == 0) {
					break;
				}
				Frame f = markFrame;
				int start = markOffset, line = markLine, column = markColumn;
				XmlToken reference = reference();
				if (reference == null) {
					// an entity's text follows: read on
					markFrame = f;
					markOffset = start;
					markLine = line;
					markColumn = column;
					continue;
				}
				if (sb.length() == 0) {
					return reference;
				}
				queue.add(reference);
				return new XmlToken(XmlTokens.CHARDATA, sb.toString(), start, start, f.reader, line, column, f.name);
			}
			if (c == ']' && startsWith("]]>")) {
				throw error("']]>' is not allowed in text");
			}
			char t = take();
			if (!isSpace(t)) {
				space = false;
			}
			sb.append(t);
		}
		if (sb.length() == 0) {
			return null;
		}
		return token(depth == 0 && space ? XmlTokens.S : XmlTokens.CHARDATA, sb.toString());
	}

	/**
	 * A reference in content: a character reference, a predefined or undeclared entity (kept as
	 * references), or a declared entity, whose text is read next (null).
	 */
	private XmlToken reference() throws XmlException {
		mark();
		advance();
		if (peek(0) == '#') {
			return token(XmlTokens.CHAR_REF, characterReference());
		}
		String name = requireName("An entity name after '&' (write &amp; for '&')");
		expect(';', "after the entity name " + name);
		for (int i = 0; i < PREDEFINED.length; i += 2) {
			if (PREDEFINED[i].equals(name)) {
				return token(XmlTokens.ENTITY_REF, name);
			}
		}
		AbstractSource entity = parser.getDocument(name, 1);
		if (entity == null) {
			return token(XmlTokens.UNDECLARED_REF, name);
		}
		push(GENERAL, entity, name);
		return null;
	}

	/**
	 * Reads "#65;" or "#x41;" after the '&amp;' and returns the character.
	 */
	private String characterReference() throws XmlException {
		StringBuilder ref = new StringBuilder();
		for (int c = peek(0); c != ';'; c = peek(0)) {
			if (c < 0 || isSpace(c) || c == '<' || ref.length() > 10) {
				throw error("Malformed character reference");
			}
			ref.append((char) c);
			advance();
		}
		advance();
		return decodeCharacterReference(ref.toString());
	}

	private XmlToken startTag() throws XmlException {
		XmlToken lt;
		advance();
		lt = token(XmlTokens.LT, null);
		mark();
		String name = readName();
		queue.add(token(XmlTokens.NAME, new ExternalIdentity(name)));
		pendingDeclarations.clear();
		for (;;) {
			boolean spaced = skipSpaces();
			mark();
			int c = peek(0);
			if (c == '>') {
				advance();
				queue.add(token(XmlTokens.GT, null));
				depth++;
				openFrames.add(frame);
				rootSeen = true;
				return lt;
			}
			if (c == '/' && peek(1) == '>') {
				advance(2);
				queue.add(token(XmlTokens.EMPTY_END, null));
				rootSeen = true;
				return lt;
			}
			if (c < 0) {
				throw error("The start tag of <" + name + "> is not closed");
			}
			String attribute = readName();
			if (attribute == null) {
				throw error("An attribute name or '>' expected in the start tag of <" + name + ">" + found());
			}
			if (!spaced) {
				throw error("White space is missing before the attribute " + attribute);
			}
			XmlToken attributeName = token(XmlTokens.NAME, new ExternalIdentity(attribute));
			skipSpaces();
			expect('=', "after the attribute name " + attribute);
			skipSpaces();
			mark();
			int quote = peek(0);
			if (quote != '"' && quote != '\'') {
				throw error("A quoted value expected for the attribute " + attribute);
			}
			String raw = literal();
			StringBuilder value = new StringBuilder(raw.length());
			expandAttribute(raw, value);
			queue.add(attributeName);
			queue.add(token(XmlTokens.ATTVALUE, value.toString()));
			if (parser.namespaces) {
				if (attribute.equals("xmlns")) {
					pendingDeclarations.add("");
					pendingDeclarations.add(value.toString());
				} else if (attribute.startsWith("xmlns:")) {
					pendingDeclarations.add(attribute.substring(6));
					pendingDeclarations.add(value.toString());
				}
			}
		}
	}

	private XmlToken endTag() throws XmlException {
		advance(2);
		XmlToken etag = token(XmlTokens.ETAG, null);
		mark();
		String name = requireName("An element name after '</'");
		queue.add(token(XmlTokens.NAME, new ExternalIdentity(name)));
		skipSpaces();
		mark();
		expect('>', "to close the end tag </" + name);
		queue.add(token(XmlTokens.GT, null));
		if (depth > 0) {
			depth--;
			Frame start = openFrames.remove(openFrames.size() - 1);
			if (start != frame) {
				throw error("The element <" + name + "> must end in the entity it starts in");
			}
		}
		return etag;
	}

	/**
	 * A quoted literal as written (end-of-line sequences as line feeds), the quotes taken off.
	 */
	private String literal() throws XmlException {
		int quote = peek(0);
		advance();
		StringBuilder sb = new StringBuilder();
		for (;;) {
			int c = peek(0);
			if (c < 0) {
				throw error("A literal is not closed");
			}
			if (c == quote) {
				advance();
				return sb.toString();
			}
			sb.append(take());
		}
	}

	/**
	 * The chars up to the end marker, which is skipped.
	 */
	private String readUntil(String end, String what) throws XmlException {
		StringBuilder sb = new StringBuilder();
		char first = end.charAt(0);
		for (;;) {
			int c = peek(0);
			if (c < 0) {
				throw errorAtMark("The " + what + " is not closed");
			}
			if (c == first && startsWith(end)) {
				advance(end.length());
				return sb.toString();
			}
			sb.append(take());
		}
	}

	private XmlToken comment() throws XmlException {
		advance(4);
		StringBuilder sb = new StringBuilder();
		for (;;) {
			int c = peek(0);
			if (c < 0) {
				throw errorAtMark("The comment is not closed");
			}
			if (c == '-' && peek(1) == '-') {
				if (peek(2) != '>') {
					throw error("'--' is not allowed in a comment");
				}
				advance(3);
				return token(XmlTokens.COMMENT, sb.toString());
			}
			sb.append(take());
		}
	}

	/**
	 * A processing instruction: PI_TARGET, its data as PI_DATA and S pieces, PI_END; or the XML or
	 * text declaration at the start of an entity.
	 */
	private XmlToken processingInstruction() throws XmlException {
		boolean atStart = offset() == 0 && frame.kind != FRAGMENT
				&& (frame.kind == DOCUMENT || frame.entity instanceof AbstractStatementSource);
		advance(2);
		String target = requireName("A processing instruction target");
		if (target.equalsIgnoreCase("xml")) {
			if (!atStart || !target.equals("xml")) {
				throw errorAtMark("'<?xml' is only allowed at the start of an entity");
			}
			return declaration();
		}
		XmlToken t = token(XmlTokens.PI_TARGET, target);
		if (!startsWith("?>")) {
			if (!skipSpaces()) {
				throw error("White space expected after the processing instruction target " + target);
			}
		}
		StringBuilder piece = new StringBuilder();
		boolean spaces = false;
		mark();
		for (;;) {
			int c = peek(0);
			if (c < 0) {
				throw errorAtMark("The processing instruction " + target + " is not closed");
			}
			boolean end = c == '?' && peek(1) == '>';
			if (piece.length() > 0 && (end || isSpace(c) != spaces)) {
				queue.add(token(spaces ? XmlTokens.S : XmlTokens.PI_DATA, piece.toString()));
				piece.setLength(0);
				mark();
			}
			if (end) {
				advance(2);
				queue.add(token(XmlTokens.PI_END, null));
				return t;
			}
			spaces = isSpace(c);
			piece.append(take());
		}
	}

	/**
	 * The rest of "&lt;?xml version=... encoding=... standalone=...?&gt;".
	 */
	private XmlToken declaration() throws XmlException {
		XmlDeclaration declaration = new XmlDeclaration();
		for (;;) {
			boolean spaced = skipSpaces();
			if (startsWith("?>")) {
				advance(2);
				return token(XmlTokens.XMLDECL, declaration);
			}
			String name = readName();
			if (name == null || !spaced) {
				throw error("Malformed XML declaration");
			}
			skipSpaces();
			expect('=', "after " + name + " in the XML declaration");
			skipSpaces();
			int quote = peek(0);
			if (quote != '"' && quote != '\'') {
				throw error("A quoted value expected for " + name + " in the XML declaration");
			}
			String value = literal();
			if (name.equals("version")) {
				declaration.version = value;
			} else if (name.equals("encoding")) {
				declaration.encoding = value;
			} else if (name.equals("standalone")) {
				if (!value.equals("yes") && !value.equals("no")) {
					throw error("standalone must be 'yes' or 'no'");
				}
				declaration.standalone = value.equals("yes") ? Boolean.TRUE : Boolean.FALSE;
			} else {
				throw error("Unknown name '" + name + "' in the XML declaration");
			}
		}
	}

	// ---------------------------------------------------------------- attribute values and literals

	/**
	 * Appends an attribute value with its references expanded and its white space chars turned
	 * into spaces.
	 */
	private void expandAttribute(String raw, StringBuilder out) throws XmlException {
		int n = raw.length();
		for (int i = 0; i < n; i++) {
			char c = raw.charAt(i);
			if (c == '&') {
				int semi = raw.indexOf(';', i);
				if (semi < 0) {
					throw error("'&' in an attribute value must start a reference (write &amp;)");
				}
				String name = raw.substring(i + 1, semi);
				i = semi;
				if (name.startsWith("#")) {
					out.append(decodeCharacterReference(name));
					continue;
				}
				String predefined = predefined(name);
				if (predefined != null) {
					out.append(predefined);
					continue;
				}
				AbstractSource entity = parser.getDocument(name, 1);
				if (entity == null) {
					throw error("The entity '" + name + "' is not declared");
				}
				if (entity instanceof AbstractStatementSource) {
					throw error("The external entity '" + name + "' cannot be referenced in an attribute value");
				}
				String replacement = entityText(entity, "&" + name);
				expanding.add("&" + name);
				try {
					expandAttribute(replacement, out);
				} finally {
					expanding.remove("&" + name);
				}
			} else if (c == '<') {
				throw error("'<' is not allowed in an attribute value");
			} else if (c == '\t' || c == '\n' || c == '\r') {
				out.append(' ');
			} else {
				out.append(c);
			}
		}
	}

	private static String predefined(String name) {
		for (int i = 0; i < PREDEFINED.length; i += 2) {
			if (PREDEFINED[i].equals(name)) {
				return PREDEFINED[i + 1];
			}
		}
		return null;
	}

	/**
	 * "#65" or "#x41" as the character.
	 */
	private String decodeCharacterReference(String ref) throws XmlException {
		int radix = 10;
		int from = 1;
		if (ref.length() > 1 && ref.charAt(1) == 'x') {
			radix = 16;
			from = 2;
		}
		int code = 0;
		if (from == ref.length()) {
			throw error("Malformed character reference &" + ref + ";");
		}
		for (int i = from; i < ref.length(); i++) {
			int d = Character.digit(ref.charAt(i), radix);
			if (d < 0 || (code = code * radix + d) > 0x10FFFF) {
				throw error("Malformed character reference &" + ref + ";");
			}
		}
		if (!Utf8Decoder.isXmlChar(code)) {
			throw error("Character reference &" + ref + "; to an illegal XML character");
		}
		return new String(Character.toChars(code));
	}

	/**
	 * The replacement text of an entity, read whole (an external one without its text
	 * declaration).
	 */
	private String entityText(AbstractSource entity, String key) throws XmlException {
		if (!expanding.add(key)) {
			throw error("The entity '" + key.substring(1) + "' references itself");
		}
		try {
			try {
				entity.lock();
			} catch (XmlException e) {
				throw error("Entity '" + key.substring(1) + "' cannot be read" + (e.getMessage() == null ? "" : ": " + e.getMessage()));
			}
			StringBuilder sb = new StringBuilder();
			try {
				CharSource reader = entity.iterator();
				char[] buf = new char[1024];
				int n;
				while ((n = reader.read(buf, 0, buf.length)) > 0) {
					sb.append(buf, 0, n);
				}
			} finally {
				entity.unlock();
			}
			if (entity instanceof AbstractStatementSource && sb.length() > 5 && sb.substring(0, 5).equals("<?xml")
					&& isSpace(sb.charAt(5))) {
				int end = sb.indexOf("?>");
				if (end > 0) {
					sb.delete(0, end + 2);
				}
			}
			return sb.toString().replace("\r\n", "\n").replace('\r', '\n');
		} finally {
			expanding.remove(key);
		}
	}

	/**
	 * The replacement text of an entity declared with this literal: parameter entity and
	 * character references are expanded, general entity references stay.
	 */
	private String entityValue(String raw) throws XmlException {
		StringBuilder out = new StringBuilder(raw.length());
		int n = raw.length();
		for (int i = 0; i < n; i++) {
			char c = raw.charAt(i);
			if (c == '%' || (c == '&' && i + 1 < n && raw.charAt(i + 1) == '#')) {
				int semi = raw.indexOf(';', i);
				if (semi < 0) {
					throw error("Malformed reference in an entity value");
				}
				String name = raw.substring(i + 1, semi);
				i = semi;
				if (c == '&') {
					out.append(decodeCharacterReference(name));
					continue;
				}
				AbstractSource entity = parser.getDocument(name, 2);
				if (entity == null) {
					throw error("The parameter entity '" + name + "' is not declared");
				}
				String replacement = entityText(entity, "%" + name);
				expanding.add("%" + name);
				try {
					out.append(entityValue(replacement));
				} finally {
					expanding.remove("%" + name);
				}
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	// ---------------------------------------------------------------- DTD

	private XmlToken scanDoctype() throws XmlException {
		skipSpaces();
		mark();
		int c = peek(0);
		if (c < 0) {
			return null;
		}
		if (c == '>') {
			advance();
			mode = CONTENT;
			return token(XmlTokens.GT, null);
		}
		if (c == '[') {
			advance();
			mode = SUBSET;
			internalSubset = true;
			return token(XmlTokens.LBRACKET, null);
		}
		if (c == '"' || c == '\'') {
			return token(XmlTokens.LITERAL, literal());
		}
		String name = readName();
		if (name == null) {
			throw error("Unexpected '" + (char) c + "' in the DOCTYPE");
		}
		if (declCount++ == 0) {
			return token(XmlTokens.NAME, new ExternalIdentity(name));
		}
		if (name.equals("SYSTEM")) {
			return token(XmlTokens.SYSTEM, name);
		}
		if (name.equals("PUBLIC")) {
			return token(XmlTokens.PUBLIC, name);
		}
		throw error("Unexpected '" + name + "' in the DOCTYPE");
	}

	/**
	 * Between the declarations of the internal or external subset.
	 */
	private XmlToken scanSubset() throws XmlException {
		int c = peek(0);
		if (isSpace(c)) {
			StringBuilder sb = new StringBuilder();
			while (isSpace(peek(0))) {
				sb.append(take());
			}
			return token(XmlTokens.S, sb.toString());
		}
		if (c == '%') {
			advance();
			String name = requireName("A parameter entity name after '%'");
			expect(';', "after the parameter entity name " + name);
			AbstractSource entity = parser.getDocument(name, 2);
			if (entity == null) {
				return token(XmlTokens.UNDECLARED_PE_REF, name);
			}
			XmlToken t = token(XmlTokens.PE_REF, name);
			push(PARAMETER, entity, name);
			return t;
		}
		if (c == '<') {
			if (startsWith("<!--")) {
				return comment();
			}
			if (peek(1) == '?') {
				return processingInstruction();
			}
			if (startsWith("<![")) {
				return conditionalSection();
			}
			if (keyword("<!ELEMENT")) {
				return beginDeclaration(ELEMENT_DECL, XmlTokens.ELEMENT_DECL, 9);
			}
			if (keyword("<!ATTLIST")) {
				return beginDeclaration(ATTLIST_DECL, XmlTokens.ATTLIST_DECL, 9);
			}
			if (keyword("<!ENTITY")) {
				return beginDeclaration(ENTITY_DECL, XmlTokens.ENTITY_DECL, 8);
			}
			if (keyword("<!NOTATION")) {
				return beginDeclaration(NOTATION_DECL, XmlTokens.NOTATION_DECL, 10);
			}
			throw error("Unknown declaration in the DTD");
		}
		if (c == ']') {
			if (includeDepth > 0 && startsWith("]]>")) {
				advance(3);
				includeDepth--;
				return token(XmlTokens.SECT_END, null);
			}
			if (internalSubset && frame.kind == DOCUMENT) {
				advance();
				internalSubset = false;
				mode = DOCTYPE;
				return token(XmlTokens.RBRACKET, null);
			}
		}
		throw error("Unexpected '" + (char) c + "' in the DTD");
	}

	private boolean keyword(String keyword) throws XmlException {
		if (!startsWith(keyword)) {
			return false;
		}
		int c = peek(keyword.length());
		return isSpace(c) || c == '%';
	}

	private XmlToken beginDeclaration(int declarationMode, int kind, int length) throws XmlException {
		advance(length);
		mode = declarationMode;
		declState = 0;
		declCount = 0;
		parenDepth = 0;
		return token(kind, null);
	}

	private XmlToken conditionalSection() throws XmlException {
		advance(3);
		skipDeclarationSpaces();
		String keyword = requireName("INCLUDE or IGNORE");
		skipDeclarationSpaces();
		expect('[', "after " + keyword);
		if (keyword.equals("INCLUDE")) {
			includeDepth++;
			return token(XmlTokens.INCLUDE_START, null);
		}
		if (!keyword.equals("IGNORE")) {
			throw error("INCLUDE or IGNORE expected, found " + keyword);
		}
		int nested = 0;
		for (;;) {
			int c = peek(0);
			if (c < 0) {
				throw error("The IGNORE section is not closed");
			}
			if (c == '<' && startsWith("<![")) {
				advance(3);
				nested++;
			} else if (c == ']' && startsWith("]]>")) {
				advance(3);
				if (nested-- == 0) {
					return token(XmlTokens.IGNORE_SECT, null);
				}
			} else {
				advance();
			}
		}
	}

	/**
	 * Skips white space inside a declaration; a parameter entity reference there is read in
	 * place, and the end of a parameter entity goes on in the frame that referenced it.
	 */
	private void skipDeclarationSpaces() throws XmlException {
		for (;;) {
			int c = peek(0);
			if (c < 0 && frame.kind == PARAMETER) {
				pop();
				continue;
			}
			if (isSpace(c)) {
				advance();
				continue;
			}
			if (c == '%' && isNameStart(peek(1))) {
				advance();
				String name = readName();
				expect(';', "after the parameter entity name " + name);
				AbstractSource entity = parser.getDocument(name, 2);
				if (entity == null) {
					throw error("The parameter entity '" + name + "' is not declared");
				}
				push(PARAMETER, entity, name);
				continue;
			}
			return;
		}
	}

	private XmlToken scanDeclaration() throws XmlException {
		skipDeclarationSpaces();
		mark();
		int c = peek(0);
		if (c < 0) {
			return null;
		}
		if (c == '>' && parenDepth == 0) {
			advance();
			mode = SUBSET;
			return token(XmlTokens.GT, null);
		}
		switch (mode) {
		case ELEMENT_DECL:
			return elementDeclaration(c);
		case ATTLIST_DECL:
			return attlistDeclaration(c);
		case ENTITY_DECL:
			return entityDeclaration(c);
		default:
			return notationDeclaration(c);
		}
	}

	private XmlToken punctuation(int c) throws XmlException {
		int kind;
		switch (c) {
		case '(':
			kind = XmlTokens.LPAREN;
			parenDepth++;
			break;
		case ')':
			kind = XmlTokens.RPAREN;
			parenDepth--;
			break;
		case '|':
			kind = XmlTokens.PIPE;
			break;
		case ',':
			kind = XmlTokens.COMMA;
			break;
		case '?':
			kind = XmlTokens.QMARK;
			break;
		case '*':
			kind = XmlTokens.STAR;
			break;
		case '+':
			kind = XmlTokens.PLUS;
			break;
		default:
			return null;
		}
		advance();
		return token(kind, null);
	}

	private XmlToken elementDeclaration(int c) throws XmlException {
		if (declState == 0) {
			declState = 1;
			return token(XmlTokens.NAME, new ExternalIdentity(requireName("An element name")));
		}
		XmlToken t = punctuation(c);
		if (t != null) {
			return t;
		}
		if (c == '#') {
			advance();
			String keyword = readName();
			if (!"PCDATA".equals(keyword)) {
				throw error("#PCDATA expected");
			}
			return token(XmlTokens.PCDATA, null);
		}
		String name = requireName("A content model");
		if (parenDepth == 0 && name.equals("EMPTY")) {
			return token(XmlTokens.EMPTY, name);
		}
		if (parenDepth == 0 && name.equals("ANY")) {
			return token(XmlTokens.ANY, name);
		}
		return token(XmlTokens.NAME, new ExternalIdentity(name));
	}

	private static final String[] ATTRIBUTE_TYPES = { "CDATA", "ID", "IDREF", "IDREFS", "ENTITY", "ENTITIES",
			"NMTOKEN", "NMTOKENS" };

	/*
	 * States: 0 element name, 1 attribute name, 2 type, 3 after NOTATION, 4 default, 5 inside an
	 * enumeration, 6 inside a NOTATION list, 7 after #FIXED.
	 */
	private XmlToken attlistDeclaration(int c) throws XmlException {
		switch (declState) {
		case 0:
			declState = 1;
			return token(XmlTokens.NAME, new ExternalIdentity(requireName("An element name")));
		case 1:
			declState = 2;
			return token(XmlTokens.NAME, new ExternalIdentity(requireName("An attribute name or '>'")));
		case 2:
			if (c == '(') {
				declState = 5;
				return punctuation(c);
			}
			String type = requireName("An attribute type");
			for (int i = 0; i < ATTRIBUTE_TYPES.length; i++) {
				if (ATTRIBUTE_TYPES[i].equals(type)) {
					declState = 4;
					return token(XmlTokens.CDATA_TYPE + i, type);
				}
			}
			if (type.equals("NOTATION")) {
				declState = 3;
				return token(XmlTokens.NOTATION, type);
			}
			throw error("Unknown attribute type " + type);
		case 3:
			if (c != '(') {
				throw error("'(' expected after NOTATION");
			}
			declState = 6;
			return punctuation(c);
		case 5:
		case 6:
			if (c == '|' || c == ')') {
				if (c == ')') {
					declState = 4;
				}
				return punctuation(c);
			}
			if (declState == 5) {
				String token = readNmtoken();
				if (token == null) {
					throw error("A name token expected in the enumeration" + found());
				}
				return token(XmlTokens.NMTOKEN_VALUE, token);
			}
			return token(XmlTokens.NAME, new ExternalIdentity(requireName("A notation name")));
		case 4:
			if (c == '"' || c == '\'') {
				declState = 1;
				return token(XmlTokens.LITERAL, literal());
			}
			if (c == '#') {
				advance();
				String keyword = readName();
				if ("REQUIRED".equals(keyword)) {
					declState = 1;
					return token(XmlTokens.REQUIRED, null);
				}
				if ("IMPLIED".equals(keyword)) {
					declState = 1;
					return token(XmlTokens.IMPLIED, null);
				}
				if ("FIXED".equals(keyword)) {
					declState = 7;
					return token(XmlTokens.FIXED, null);
				}
			}
			throw error("#REQUIRED, #IMPLIED, #FIXED or a default value expected");
		default:
			if (c != '"' && c != '\'') {
				throw error("A default value expected after #FIXED");
			}
			declState = 1;
			return token(XmlTokens.LITERAL, literal());
		}
	}

	/*
	 * States: 0 name (or '%'), 1 after the name, 2 inside an external id, 3 after the value or
	 * id, 4 after NDATA.
	 */
	private XmlToken entityDeclaration(int c) throws XmlException {
		switch (declState) {
		case 0:
			if (c == '%' && declCount == 0) {
				advance();
				declCount = 1;
				return token(XmlTokens.PERCENT, null);
			}
			declState = 1;
			return token(XmlTokens.DECL_NAME, requireName("An entity name"));
		case 1:
			if (c == '"' || c == '\'') {
				declState = 3;
				return token(XmlTokens.LITERAL, entityValue(literal()));
			}
			return externalId("An entity value or external id", 3);
		case 2:
			return idLiteral(3);
		case 3:
			if ("NDATA".equals(readName())) {
				declState = 4;
				return token(XmlTokens.NDATA, null);
			}
			throw error("NDATA or '>' expected");
		default:
			declState = 3;
			return token(XmlTokens.DECL_NAME, requireName("A notation name"));
		}
	}

	private XmlToken notationDeclaration(int c) throws XmlException {
		switch (declState) {
		case 0:
			declState = 1;
			return token(XmlTokens.DECL_NAME, requireName("A notation name"));
		case 1:
			return externalId("SYSTEM or PUBLIC", 3);
		default:
			return idLiteral(3);
		}
	}

	/**
	 * SYSTEM or PUBLIC; the literals that follow are read in state 2.
	 */
	private XmlToken externalId(String what, int after) throws XmlException {
		String keyword = requireName(what);
		if (keyword.equals("SYSTEM")) {
			declState = 2;
			declCount = 1;
			return token(XmlTokens.SYSTEM, keyword);
		}
		if (keyword.equals("PUBLIC")) {
			declState = 2;
			declCount = 2;
			return token(XmlTokens.PUBLIC, keyword);
		}
		throw error(what + " expected, found " + keyword);
	}

	private XmlToken idLiteral(int after) throws XmlException {
		int c = peek(0);
		if (c != '"' && c != '\'') {
			throw error("A quoted system or public id expected" + found());
		}
		if (--declCount == 0) {
			declState = after;
		}
		return token(XmlTokens.LITERAL, literal());
	}
}
