package com.valsalia.xml;

/**
 * Terminal ids of the XML grammar (src/main/cup/xml.cup), in the order the grammar declares its
 * terminals: the scanner's token kinds. Keep in step with the grammar.
 */
final class XmlTokens {

	static final int EOF = 0;
	static final int error = 1;
	static final int BOF = 2;
	static final int FRAGMENT = 3;
	static final int XMLDECL = 4;
	static final int LT = 5;
	static final int NAME = 6;
	static final int ATTVALUE = 7;
	static final int GT = 8;
	static final int EMPTY_END = 9;
	static final int ETAG = 10;
	static final int CHARDATA = 11;
	static final int S = 12;
	static final int CDATA = 13;
	static final int PI_TARGET = 14;
	static final int PI_DATA = 15;
	static final int PI_END = 16;
	static final int COMMENT = 17;
	static final int ENTITY_REF = 18;
	static final int UNDECLARED_REF = 19;
	static final int CHAR_REF = 20;
	static final int DOCTYPE = 21;
	static final int LBRACKET = 22;
	static final int RBRACKET = 23;
	static final int EXT_START = 24;
	static final int EXT_END = 25;
	static final int SYSTEM = 26;
	static final int PUBLIC = 27;
	static final int LITERAL = 28;
	static final int ELEMENT_DECL = 29;
	static final int ATTLIST_DECL = 30;
	static final int ENTITY_DECL = 31;
	static final int NOTATION_DECL = 32;
	static final int DECL_NAME = 33;
	static final int PERCENT = 34;
	static final int NDATA = 35;
	static final int EMPTY = 36;
	static final int ANY = 37;
	static final int PCDATA = 38;
	static final int LPAREN = 39;
	static final int RPAREN = 40;
	static final int PIPE = 41;
	static final int COMMA = 42;
	static final int QMARK = 43;
	static final int STAR = 44;
	static final int PLUS = 45;
	static final int REQUIRED = 46;
	static final int IMPLIED = 47;
	static final int FIXED = 48;
	static final int CDATA_TYPE = 49;
	static final int ID = 50;
	static final int IDREF = 51;
	static final int IDREFS = 52;
	static final int ENTITY_TYPE = 53;
	static final int ENTITIES = 54;
	static final int NMTOKEN = 55;
	static final int NMTOKENS = 56;
	static final int NOTATION = 57;
	static final int NMTOKEN_VALUE = 58;
	static final int PE_REF = 59;
	static final int UNDECLARED_PE_REF = 60;
	static final int INCLUDE_START = 61;
	static final int SECT_END = 62;
	static final int IGNORE_SECT = 63;

	/** What each terminal is, by id, for messages. */
	static final String[] NAMES = {
		"the end of input", "error", "the start of the document", "the start of the fragment",
		"an XML declaration", "'<'", "name", "attribute value", "'>'", "'/>'", "'</'", "text",
		"white space", "a CDATA section", "a processing instruction", "processing instruction data",
		"'?>'", "a comment", "entity reference", "entity reference", "character reference",
		"'<!DOCTYPE'", "'['", "']'", "the external DTD subset", "the end of the external DTD subset",
		"'SYSTEM'", "'PUBLIC'", "literal", "'<!ELEMENT'", "'<!ATTLIST'", "'<!ENTITY'", "'<!NOTATION'",
		"name", "'%'", "'NDATA'", "'EMPTY'", "'ANY'", "'#PCDATA'", "'('", "')'", "'|'", "','", "'?'",
		"'*'", "'+'", "'#REQUIRED'", "'#IMPLIED'", "'#FIXED'", "'CDATA'", "'ID'", "'IDREF'", "'IDREFS'",
		"'ENTITY'", "'ENTITIES'", "'NMTOKEN'", "'NMTOKENS'", "'NOTATION'", "name token",
		"parameter entity reference", "parameter entity reference", "'<![INCLUDE['", "']]>'",
		"'<![IGNORE['" };

	private XmlTokens() {
	}
}
