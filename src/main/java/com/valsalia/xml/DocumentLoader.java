/*
 * Maps declared charset names to Java encoding names, hands out pooled XmlParser instances that
 * load XML documents, and offers static helpers that treat an element's children as table rows.
 * selectNodes samples rows to build a PathTrie of column paths (attributes and leaf elements).
 * extractRow, lookupValue and findValue read values through those paths; insertRow, writeRowAt,
 * writeSubset and writeTo create or overwrite them; getValue, writeAll and writeByPaths remove or
 * move them. load takes parsers from nodePool and recycle puts them back, both locking on the pool
 * object, while release empties the pool and drops the settings. The remaining getters read the
 * attribute text of a named child and parse it.
 */
package com.valsalia.xml;

import com.valsalia.codec.StringUtil;
import com.valsalia.codec2.Base64Codec;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.BufferAllocator;
import com.valsalia.global.HashTable;
import com.valsalia.global.ObjectIntMap;
import com.valsalia.global.ObjectList;
import com.valsalia.global.StringCodec;
import com.valsalia.global.ValueConverter;
import java.sql.SQLException;

/**
 * Instances own the parser pool, the worker executor and the settings; every row and path helper
 * below is static and needs no instance.
 */
public class DocumentLoader
{
    /**
     * Filled once by the static block and read only by resolveCharset; every key is written in
     * upper case.
     */
    static private com.valsalia.global.HashTable charsetAliases = new com.valsalia.global.HashTable(640, true);

    // Leading bytes of a document and the encoding each pattern implies
    protected static final byte[][] encodingSignatures;
    /**
     * Entry i names the encoding for row i of encodingSignatures, so both arrays must keep the
     * same length and order; four different rows share the UCS-4 name.
     */
    protected static final String[] signatureEncodings;

    /**
     * Set by the constructor and set to null by release.
     */
    com.valsalia.global.ParserOptions resolver;
    /**
     * Handed to each parser that acquireTask builds; after release it is null, so parsers built
     * later receive null settings.
     */
    com.valsalia.concurrent.CacheSettings options;

  static{
    // IANA charset names mapped to Java encoding names
      charsetAliases.put("EBCDIC-CP-US" , "Cp037");
      charsetAliases.put("EBCDIC-CP-CA" , "Cp037");
      charsetAliases.put("EBCDIC-CP-NL" , "Cp037");
      charsetAliases.put("EBCDIC-CP-WT" , "Cp037");
      charsetAliases.put("EBCDIC-CP-DK" , "Cp277");
      charsetAliases.put("EBCDIC-CP-NO" , "Cp277");
      charsetAliases.put("EBCDIC-CP-FI" , "Cp278");
      charsetAliases.put("EBCDIC-CP-SE" , "Cp278");
      charsetAliases.put("EBCDIC-CP-IT" , "Cp280");
      charsetAliases.put("EBCDIC-CP-ES" , "Cp284");
      charsetAliases.put("EBCDIC-CP-GB" , "Cp285");
      charsetAliases.put("EBCDIC-CP-FR" , "Cp297");
      charsetAliases.put("EBCDIC-CP-AR1" , "Cp420");
      charsetAliases.put("EBCDIC-CP-GR" , "Cp423");
      charsetAliases.put("EBCDIC-CP-HE" , "Cp424");
      charsetAliases.put("EBCDIC-CP-BE" , "Cp500");
      charsetAliases.put("EBCDIC-CP-CH" , "Cp500");
      charsetAliases.put("EBCDIC-CP-ROECE" , "Cp870");
      charsetAliases.put("EBCDIC-CP-YU" , "Cp870");
      charsetAliases.put("EBCDIC-CP-IS" , "Cp871");
      charsetAliases.put("EBCDIC-CP-TR" , "Cp905");
      charsetAliases.put("EBCDIC-CP-AR2" , "Cp918");
      // Both of these names lead to the same Java name, "Unicode".
      charsetAliases.put("UTF-16" , "Unicode");
      charsetAliases.put("ISO-10646-UCS-2" , "Unicode");
      charsetAliases.put("ANSI_X3.4-1986" , "ASCII");
      // Names that already equal their Java name (ASCII, BIG5, GB18030, UTF-16BE, UTF-16LE) are
      // listed so that they are also found, though resolveCharset would return an unlisted name
      // unchanged anyway.
      charsetAliases.put("ASCII" , "ASCII");
      charsetAliases.put("CP367" , "ASCII");
      charsetAliases.put("CSASCII" , "ASCII");
      charsetAliases.put("IBM-367" , "ASCII");
      charsetAliases.put("IBM367" , "ASCII");
      charsetAliases.put("ISO-IR-6" , "ASCII");
      charsetAliases.put("ISO646-US" , "ASCII");
      charsetAliases.put("ISO_646.IRV:1991" , "ASCII");
      charsetAliases.put("US" , "ASCII");
      charsetAliases.put("US-ASCII" , "ASCII");
      charsetAliases.put("BIG5" , "BIG5");
      charsetAliases.put("CSBIG5" , "BIG5");
      charsetAliases.put("CP037" , "Cp037");
      charsetAliases.put("CSIBM037" , "Cp037");
      charsetAliases.put("IBM-37" , "Cp037");
      charsetAliases.put("IBM037" , "Cp037");
      charsetAliases.put("CP1026" , "Cp1026");
      charsetAliases.put("CSIBM1026" , "Cp1026");
      charsetAliases.put("IBM-1026" , "Cp1026");
      charsetAliases.put("IBM1026" , "Cp1026");
      charsetAliases.put("CP1047" , "Cp1047");
      charsetAliases.put("IBM-1047" , "Cp1047");
      charsetAliases.put("IBM1047" , "Cp1047");
      charsetAliases.put("CCSID01140" , "Cp1140");
      charsetAliases.put("CP01140" , "Cp1140");
      charsetAliases.put("IBM-1140" , "Cp1140");
      charsetAliases.put("IBM01140" , "Cp1140");
      charsetAliases.put("CCSID01141" , "Cp1141");
      charsetAliases.put("CP01141" , "Cp1141");
      charsetAliases.put("IBM-1141" , "Cp1141");
      charsetAliases.put("IBM01141" , "Cp1141");
      charsetAliases.put("CCSID01142" , "Cp1142");
      charsetAliases.put("CP01142" , "Cp1142");
      charsetAliases.put("IBM-1142" , "Cp1142");
      charsetAliases.put("IBM01142" , "Cp1142");
      charsetAliases.put("CCSID01143" , "Cp1143");
      charsetAliases.put("CP01143" , "Cp1143");
      charsetAliases.put("IBM-1143" , "Cp1143");
      charsetAliases.put("IBM01143" , "Cp1143");
      charsetAliases.put("CCSID01144" , "Cp1144");
      charsetAliases.put("CP01144" , "Cp1144");
      charsetAliases.put("IBM-1144" , "Cp1144");
      charsetAliases.put("IBM01144" , "Cp1144");
      charsetAliases.put("CCSID01145" , "Cp1145");
      charsetAliases.put("CP01145" , "Cp1145");
      charsetAliases.put("IBM-1145" , "Cp1145");
      charsetAliases.put("IBM01145" , "Cp1145");
      charsetAliases.put("CCSID01146" , "Cp1146");
      charsetAliases.put("CP01146" , "Cp1146");
      charsetAliases.put("IBM-1146" , "Cp1146");
      charsetAliases.put("IBM01146" , "Cp1146");
      charsetAliases.put("CCSID01147" , "Cp1147");
      charsetAliases.put("CP01147" , "Cp1147");
      charsetAliases.put("IBM-1147" , "Cp1147");
      charsetAliases.put("IBM01147" , "Cp1147");
      charsetAliases.put("CCSID01148" , "Cp1148");
      charsetAliases.put("CP01148" , "Cp1148");
      charsetAliases.put("IBM-1148" , "Cp1148");
      charsetAliases.put("IBM01148" , "Cp1148");
      charsetAliases.put("CCSID01149" , "Cp1149");
      charsetAliases.put("CP01149" , "Cp1149");
      charsetAliases.put("IBM-1149" , "Cp1149");
      charsetAliases.put("IBM01149" , "Cp1149");
      charsetAliases.put("WINDOWS-1250" , "Cp1250");
      charsetAliases.put("WINDOWS-1251" , "Cp1251");
      charsetAliases.put("WINDOWS-1252" , "Cp1252");
      charsetAliases.put("WINDOWS-1253" , "Cp1253");
      charsetAliases.put("WINDOWS-1254" , "Cp1254");
      charsetAliases.put("WINDOWS-1255" , "Cp1255");
      charsetAliases.put("WINDOWS-1256" , "Cp1256");
      charsetAliases.put("WINDOWS-1257" , "Cp1257");
      charsetAliases.put("WINDOWS-1258" , "Cp1258");
      charsetAliases.put("CP273" , "Cp273");
      charsetAliases.put("CSIBM273" , "Cp273");
      charsetAliases.put("IBM-273" , "Cp273");
      charsetAliases.put("IBM273" , "Cp273");
      charsetAliases.put("CP277" , "Cp277");
      charsetAliases.put("CSIBM277" , "Cp277");
      charsetAliases.put("IBM-277" , "Cp277");
      charsetAliases.put("IBM277" , "Cp277");
      charsetAliases.put("CP278" , "Cp278");
      charsetAliases.put("CSIBM278" , "Cp278");
      charsetAliases.put("IBM-278" , "Cp278");
      charsetAliases.put("IBM278" , "Cp278");
      charsetAliases.put("CP280" , "Cp280");
      charsetAliases.put("CSIBM280" , "Cp280");
      charsetAliases.put("IBM-280" , "Cp280");
      charsetAliases.put("IBM280" , "Cp280");
      charsetAliases.put("CP284" , "Cp284");
      charsetAliases.put("CSIBM284" , "Cp284");
      charsetAliases.put("IBM-284" , "Cp284");
      charsetAliases.put("IBM284" , "Cp284");
      charsetAliases.put("CP285" , "Cp285");
      charsetAliases.put("CSIBM285" , "Cp285");
      charsetAliases.put("IBM-285" , "Cp285");
      charsetAliases.put("IBM285" , "Cp285");
      charsetAliases.put("CP290" , "Cp290");
      charsetAliases.put("CSIBM290" , "Cp290");
      charsetAliases.put("EBCDIC-JP-KANA" , "Cp290");
      charsetAliases.put("IBM-290" , "Cp290");
      charsetAliases.put("IBM290" , "Cp290");
      charsetAliases.put("CP297" , "Cp297");
      charsetAliases.put("CSIBM297" , "Cp297");
      charsetAliases.put("IBM-297" , "Cp297");
      charsetAliases.put("IBM297" , "Cp297");
      charsetAliases.put("CP420" , "Cp420");
      charsetAliases.put("CSIBM420" , "Cp420");
      charsetAliases.put("IBM-420" , "Cp420");
      charsetAliases.put("IBM420" , "Cp420");
      charsetAliases.put("CP424" , "Cp424");
      charsetAliases.put("CSIBM424" , "Cp424");
      charsetAliases.put("IBM-424" , "Cp424");
      charsetAliases.put("IBM424" , "Cp424");
      // Bare code page numbers such as 437 or 850 are accepted as aliases of the matching Cp name.
      charsetAliases.put("437" , "Cp437");
      charsetAliases.put("CP437" , "Cp437");
      charsetAliases.put("CSPC8CODEPAGE437" , "Cp437");
      charsetAliases.put("IBM-437" , "Cp437");
      charsetAliases.put("IBM437" , "Cp437");
      charsetAliases.put("CP500" , "Cp500");
      charsetAliases.put("CSIBM500" , "Cp500");
      charsetAliases.put("IBM-500" , "Cp500");
      charsetAliases.put("IBM500" , "Cp500");
      charsetAliases.put("CP775" , "Cp775");
      charsetAliases.put("CSPC775BALTIC" , "Cp775");
      charsetAliases.put("IBM-775" , "Cp775");
      charsetAliases.put("IBM775" , "Cp775");
      charsetAliases.put("850" , "Cp850");
      charsetAliases.put("CP850" , "Cp850");
      charsetAliases.put("CSPC850MULTILINGUAL" , "Cp850");
      charsetAliases.put("IBM-850" , "Cp850");
      charsetAliases.put("IBM850" , "Cp850");
      charsetAliases.put("852" , "Cp852");
      charsetAliases.put("CP852" , "Cp852");
      charsetAliases.put("CSPCP852" , "Cp852");
      charsetAliases.put("IBM-852" , "Cp852");
      charsetAliases.put("IBM852" , "Cp852");
      charsetAliases.put("855" , "Cp855");
      charsetAliases.put("CP855" , "Cp855");
      charsetAliases.put("CSIBM855" , "Cp855");
      charsetAliases.put("IBM-855" , "Cp855");
      charsetAliases.put("IBM855" , "Cp855");
      charsetAliases.put("857" , "Cp857");
      charsetAliases.put("CP857" , "Cp857");
      charsetAliases.put("CSIBM857" , "Cp857");
      charsetAliases.put("IBM-857" , "Cp857");
      charsetAliases.put("IBM857" , "Cp857");
      charsetAliases.put("CCSID00858" , "Cp858");
      charsetAliases.put("CP00858" , "Cp858");
      charsetAliases.put("IBM-858" , "Cp858");
      charsetAliases.put("IBM00858" , "Cp858");
      charsetAliases.put("860" , "Cp860");
      charsetAliases.put("CP860" , "Cp860");
      charsetAliases.put("CSIBM860" , "Cp860");
      charsetAliases.put("IBM-860" , "Cp860");
      charsetAliases.put("IBM860" , "Cp860");
      charsetAliases.put("861" , "Cp861");
      charsetAliases.put("CP-IS" , "Cp861");
      charsetAliases.put("CP861" , "Cp861");
      charsetAliases.put("CSIBM861" , "Cp861");
      charsetAliases.put("IBM-861" , "Cp861");
      charsetAliases.put("IBM861" , "Cp861");
      charsetAliases.put("862" , "Cp862");
      charsetAliases.put("CP862" , "Cp862");
      charsetAliases.put("CSPC862LATINHEBREW" , "Cp862");
      charsetAliases.put("IBM-862" , "Cp862");
      charsetAliases.put("IBM862" , "Cp862");
      charsetAliases.put("863" , "Cp863");
      charsetAliases.put("CP863" , "Cp863");
      charsetAliases.put("CSIBM863" , "Cp863");
      charsetAliases.put("IBM-863" , "Cp863");
      charsetAliases.put("IBM863" , "Cp863");
      charsetAliases.put("CP864" , "Cp864");
      charsetAliases.put("CSIBM864" , "Cp864");
      charsetAliases.put("IBM-864" , "Cp864");
      charsetAliases.put("IBM864" , "Cp864");
      charsetAliases.put("865" , "Cp865");
      charsetAliases.put("CP865" , "Cp865");
      charsetAliases.put("CSIBM865" , "Cp865");
      charsetAliases.put("IBM-865" , "Cp865");
      charsetAliases.put("IBM865" , "Cp865");
      charsetAliases.put("866" , "Cp866");
      charsetAliases.put("CP866" , "Cp866");
      charsetAliases.put("CSIBM866" , "Cp866");
      charsetAliases.put("IBM-866" , "Cp866");
      charsetAliases.put("IBM866" , "Cp866");
      charsetAliases.put("CP-AR" , "Cp868");
      charsetAliases.put("CP868" , "Cp868");
      charsetAliases.put("CSIBM868" , "Cp868");
      charsetAliases.put("IBM-868" , "Cp868");
      charsetAliases.put("IBM868" , "Cp868");
      charsetAliases.put("CP-GR" , "Cp869");
      charsetAliases.put("CP869" , "Cp869");
      charsetAliases.put("CSIBM869" , "Cp869");
      charsetAliases.put("IBM-869" , "Cp869");
      charsetAliases.put("IBM869" , "Cp869");
      charsetAliases.put("CP870" , "Cp870");
      charsetAliases.put("CSIBM870" , "Cp870");
      charsetAliases.put("IBM-870" , "Cp870");
      charsetAliases.put("IBM870" , "Cp870");
      charsetAliases.put("CP871" , "Cp871");
      charsetAliases.put("CSIBM871" , "Cp871");
      charsetAliases.put("IBM-871" , "Cp871");
      charsetAliases.put("IBM871" , "Cp871");
      charsetAliases.put("CP918" , "Cp918");
      charsetAliases.put("CSIBM918" , "Cp918");
      charsetAliases.put("IBM-918" , "Cp918");
      charsetAliases.put("IBM918" , "Cp918");
      charsetAliases.put("CCSID00924" , "Cp924");
      charsetAliases.put("CP00924" , "Cp924");
      charsetAliases.put("EBCDIC-LATIN9--EURO" , "Cp924");
      charsetAliases.put("IBM-924" , "Cp924");
      charsetAliases.put("IBM00924" , "Cp924");
      charsetAliases.put("CSEUCPKDFMTJAPANESE" , "EUCJIS");
      charsetAliases.put("EUC-JP" , "EUCJIS");
      charsetAliases.put("EXTENDED_UNIX_CODE_PACKED_FORMAT_FOR_JAPANESE" , "EUCJIS");
      charsetAliases.put("GB18030" , "GB18030");
      charsetAliases.put("CSGB2312" , "GB2312");
      charsetAliases.put("GB2312" , "GB2312");
      charsetAliases.put("ISO-2022-CN" , "ISO2022CN");
      charsetAliases.put("CSISO2022KR" , "ISO2022KR");
      charsetAliases.put("ISO-2022-KR" , "ISO2022KR");
      charsetAliases.put("CP819" , "ISO8859_1");
      charsetAliases.put("CSISOLATIN1" , "ISO8859_1");
      charsetAliases.put("IBM-819" , "ISO8859_1");
      charsetAliases.put("IBM819" , "ISO8859_1");
      charsetAliases.put("ISO-8859-1" , "ISO8859_1");
      charsetAliases.put("ISO-IR-100" , "ISO8859_1");
      charsetAliases.put("ISO_8859-1" , "ISO8859_1");
      charsetAliases.put("L1" , "ISO8859_1");
      charsetAliases.put("LATIN1" , "ISO8859_1");
      charsetAliases.put("CSISOLATIN2" , "ISO8859_2");
      charsetAliases.put("ISO-8859-2" , "ISO8859_2");
      charsetAliases.put("ISO-IR-101" , "ISO8859_2");
      charsetAliases.put("ISO_8859-2" , "ISO8859_2");
      charsetAliases.put("L2" , "ISO8859_2");
      charsetAliases.put("LATIN2" , "ISO8859_2");
      charsetAliases.put("CSISOLATIN3" , "ISO8859_3");
      charsetAliases.put("ISO-8859-3" , "ISO8859_3");
      charsetAliases.put("ISO-IR-109" , "ISO8859_3");
      charsetAliases.put("ISO_8859-3" , "ISO8859_3");
      charsetAliases.put("L3" , "ISO8859_3");
      charsetAliases.put("LATIN3" , "ISO8859_3");
      charsetAliases.put("CSISOLATIN4" , "ISO8859_4");
      charsetAliases.put("ISO-8859-4" , "ISO8859_4");
      charsetAliases.put("ISO-IR-110" , "ISO8859_4");
      charsetAliases.put("ISO_8859-4" , "ISO8859_4");
      charsetAliases.put("L4" , "ISO8859_4");
      charsetAliases.put("LATIN4" , "ISO8859_4");
      charsetAliases.put("CSISOLATINCYRILLIC" , "ISO8859_5");
      charsetAliases.put("CYRILLIC" , "ISO8859_5");
      charsetAliases.put("ISO-8859-5" , "ISO8859_5");
      charsetAliases.put("ISO-IR-144" , "ISO8859_5");
      charsetAliases.put("ISO_8859-5" , "ISO8859_5");
      charsetAliases.put("ARABIC" , "ISO8859_6");
      charsetAliases.put("ASMO-708" , "ISO8859_6");
      charsetAliases.put("CSISOLATINARABIC" , "ISO8859_6");
      charsetAliases.put("ECMA-114" , "ISO8859_6");
      charsetAliases.put("ISO-8859-6" , "ISO8859_6");
      charsetAliases.put("ISO-IR-127" , "ISO8859_6");
      charsetAliases.put("ISO_8859-6" , "ISO8859_6");
      charsetAliases.put("CSISOLATINGREEK" , "ISO8859_7");
      charsetAliases.put("ECMA-118" , "ISO8859_7");
      charsetAliases.put("ELOT_928" , "ISO8859_7");
      charsetAliases.put("GREEK" , "ISO8859_7");
      charsetAliases.put("GREEK8" , "ISO8859_7");
      charsetAliases.put("ISO-8859-7" , "ISO8859_7");
      charsetAliases.put("ISO-IR-126" , "ISO8859_7");
      charsetAliases.put("ISO_8859-7" , "ISO8859_7");
      charsetAliases.put("CSISOLATINHEBREW" , "ISO8859_8");
      charsetAliases.put("HEBREW" , "ISO8859_8");
      charsetAliases.put("ISO-8859-8" , "ISO8859_8");
      charsetAliases.put("ISO-8859-8-I" , "ISO8859_8");
      charsetAliases.put("ISO-IR-138" , "ISO8859_8");
      charsetAliases.put("ISO_8859-8" , "ISO8859_8");
      charsetAliases.put("CSISOLATIN5" , "ISO8859_9");
      charsetAliases.put("ISO-8859-9" , "ISO8859_9");
      charsetAliases.put("ISO-IR-148" , "ISO8859_9");
      charsetAliases.put("ISO_8859-9" , "ISO8859_9");
      charsetAliases.put("L5" , "ISO8859_9");
      charsetAliases.put("LATIN5" , "ISO8859_9");
      charsetAliases.put("CSISO2022JP" , "JIS");
      charsetAliases.put("ISO-2022-JP" , "JIS");
      charsetAliases.put("CSISO13JISC6220JP" , "JIS0201");
      charsetAliases.put("X0201" , "JIS0201");
      charsetAliases.put("CSISO87JISX0208" , "JIS0208");
      charsetAliases.put("ISO-IR-87" , "JIS0208");
      charsetAliases.put("X0208" , "JIS0208");
      charsetAliases.put("X0208DBIJIS_X0208-1983" , "JIS0208");
      charsetAliases.put("CSISO159JISX02121990" , "JIS0212");
      charsetAliases.put("ISO-IR-159" , "JIS0212");
      charsetAliases.put("X0212" , "JIS0212");
      charsetAliases.put("CSKOI8R" , "KOI8_R");
      charsetAliases.put("KOI8-R" , "KOI8_R");
      charsetAliases.put("EUC-KR" , "KSC5601");
      charsetAliases.put("CSWINDOWS31J" , "MS932");
      charsetAliases.put("WINDOWS-31J" , "MS932");
      charsetAliases.put("CSSHIFTJIS" , "SJIS");
      charsetAliases.put("MS_KANJI" , "SJIS");
      charsetAliases.put("SHIFT_JIS" , "SJIS");
      charsetAliases.put("TIS-620" , "TIS620");
      charsetAliases.put("UTF-16BE" , "UTF-16BE");
      charsetAliases.put("UTF-16LE" , "UTF-16LE");
      // UTF-8 is mapped to the Java name UTF8; a name missing from this table passes through
      // resolveCharset unchanged.
      charsetAliases.put("UTF-8" , "UTF8");
      // Each row holds four leading bytes and pairs by index with signatureEncodings, so a new
      // pattern needs a name at the same index there.
      encodingSignatures = new byte[][]{{0, 0, 0, 60}, {60, 0, 0, 0}, {0, 0, 60, 0}, {0, 60, 0, 0}, {0, 60, 0, 63}, {60, 0, 63, 0},
              {60, 63, 120, 109}, {76, 111, -89, -108}};
      signatureEncodings = new String[]{"ISO-10646-UCS-4", "ISO-10646-UCS-4", "ISO-10646-UCS-4", "ISO-10646-UCS-4", "UTF-16BE",
              "UTF-16LE", "UTF-8", "Cp037"};
  }

    /**
     * Resolves a charset name in one lookup: null gives null, a listed alias gives its Java name,
     * and anything else is returned as given. For example "KOI8-R" gives "KOI8_R", "LATIN1" gives
     * "ISO8859_1", and "Foo" comes back as "Foo".
     */
    static public String resolveCharset(String cs){
      if(cs==null)
        return null;
      String ref = (String)charsetAliases.get(cs);
      if(ref!=null)
        return ref;
      else
        return cs;
    }

     /**
      * Runs release when the garbage collector finalizes the loader, so the pooled parsers and
      * settings are dropped with it.
      */
     protected void finalize() {
      release();
     }


   /**
    * Locks on the loader, not on the pool. After release, recycle drops every parser it is given
    * and acquireTask always builds a new one. A recycle or acquireTask that read the field just
    * before this runs keeps working on the emptied pool object, because each reads nodePool into a
    * local first.
    */
   synchronized public void release()
   {
    // The null check lets release run any number of times; a second call finds nodePool already
    // null.
    if(nodePool!=null){
      nodePool.clear();
      nodePool = null;
    }
    resolver = null;
    options = null;
   }


  /**
   * Holds at most 30 idle parsers, the cap enforced by recycle. Access is guarded by locking on
   * the pool object itself, and the field is null after release.
   */
  private com.valsalia.global.WaitQueue nodePool = new com.valsalia.global.WaitQueue();

  /**
   * Runs the parses of files over 8 MB, which go on after the root element is handed out; its
   * threads are daemons and end when idle.
   */
  final java.util.concurrent.ExecutorService workers = newWorkers();

  /**
   * Builds one executor per loader: exactly four threads, because core and maximum are equal. The
   * LinkedBlockingQueue has no bound given, so extra tasks wait in the queue instead of being
   * rejected.
   */
  private static java.util.concurrent.ExecutorService newWorkers()
  {
    java.util.concurrent.ThreadPoolExecutor pool = new java.util.concurrent.ThreadPoolExecutor(4, 4, 30L,
        java.util.concurrent.TimeUnit.SECONDS, new java.util.concurrent.LinkedBlockingQueue<Runnable>(),
        new java.util.concurrent.ThreadFactory() {
          // Every thread gets the same name, and as daemons they do not keep the JVM running after
          // the other threads end.
          public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "xml-parse");
            t.setDaemon(true);
            return t;
          }
        });
    // Without this, core threads never time out, and with core equal to maximum the 30 second
    // keep-alive would never apply; with it, an idle pool shrinks to zero threads.
    pool.allowCoreThreadTimeOut(true);
    return pool;
  }

  /**
   * Returns a parser for reuse. The parser is dropped when the loader was released or 30 parsers
   * are already idle. Reading nodePool into a local means a concurrent release cannot null the
   * field between the check and the use.
   */
  protected void recycle(com.valsalia.xml.XmlParser node)
  {
    com.valsalia.global.WaitQueue pool = nodePool;
    if (pool == null)
      return;
    synchronized(pool)
    {
      // Caps the idle pool at 30 parsers; any surplus is left for the garbage collector.
      if(pool.size()<30)
        pool.add(node);
    }
  }

  /**
   * Reuses an idle parser when one is pooled, otherwise builds one owned by this loader with the
   * current options. The lock is held only for the size check and poll; building the parser
   * happens outside it.
   */
  private com.valsalia.xml.XmlParser acquireTask()
  {
    com.valsalia.global.WaitQueue pool = nodePool;
    if (pool != null)
    {
      synchronized(pool)
      {
        if(pool.size()>0)
          return (com.valsalia.xml.XmlParser)pool.poll();
      }
    }
    return new com.valsalia.xml.XmlParser(this, options);
  }


  /**
   * Parses an XML file with a pooled parser, which goes back to the pool when it is done.
   *
   * @param context the file's storage, or null to open it here
   */
  public com.valsalia.xml.XmlDocument load(com.valsalia.concurrent.BlockLock source,   com.valsalia.concurrent.EntryReader context)
      throws com.valsalia.xml.XmlException
  {
    // Each call takes a parser of its own, so concurrent loads never share one; this method does
    // not put p back into the pool.
    com.valsalia.xml.XmlParser p = acquireTask();
    return p.parseInput(source, context);
  }


  /**
   * Builds a fresh parser with a null owner, so it is tied to no loader and never touches a
   * loader's pool or settings.
   */
  static public com.valsalia.xml.XmlDocument parseWith(com.valsalia.concurrent.BlockLock source,   com.valsalia.concurrent.EntryReader context, com.valsalia.concurrent.CacheSettings options) throws com.valsalia.xml.XmlException
  {
    com.valsalia.xml.XmlParser p = new com.valsalia.xml.XmlParser(null, options);
    return p.parseInput(source, context);
  }


  /**
   * Only stores the two settings; the pool and the executor already exist from the field
   * initializers.
   */
  public DocumentLoader(com.valsalia.global.ParserOptions resolve, com.valsalia.concurrent.CacheSettings c)
  {
    options = c;
    resolver = resolve;
  }

    //-----------------------------------------------------------

    /**
     * An external entity: its system id is resolved against the file of the entity that declares
     * it, unless it is absolute.
     *
     * @param n the public id, or null
     * @param pub the notation of an unparsed entity, or null
     */
    static protected com.valsalia.xml.UnparsedEntityDecl createDoctype(com.valsalia.xml.AbstractStatementSource source, String n, String system, String pub, com.valsalia.concurrent.CacheSettings options)
      throws com.valsalia.xml.XmlException
    {
      try
      {
        // base is the storage of the source that declares the entity; it is null when there is no
        // source.
        com.valsalia.concurrent.BlockLock base = source == null ? null : source.pool;
        com.valsalia.concurrent.BlockLock i;
        // The system id goes to SourceFactory with the options when there is no base, or when
        // BlockLock.pathKind or indexOfRoot returns a non-negative value for it; otherwise it is
        // resolved against the parent of base.
        if (base == null || com.valsalia.concurrent.BlockLock.pathKind(system) >= 0
            || com.valsalia.concurrent.BlockLock.indexOfRoot(system) >= 0)
          i = com.valsalia.concurrent.SourceFactory.resolve(system, options);
        else
          i = base.getParent().resolve(system, null);
        // The arguments reach UnparsedEntityDecl in the order n, system, pub, followed by the
        // resolved storage and the options.
        return new com.valsalia.xml.UnparsedEntityDecl(n, system, pub, i, options);
      } catch(java.sql.SQLException t)
      {
        // A resolution failure becomes an XmlException with code 2 and "3", naming the system id
        // and keeping the SQLException as its cause.
        throw new com.valsalia.xml.XmlException(2, "3" , "Invalid system identifier: "+system, t);
      }
    }

    /**
     * Returns the bytes of an XML declaration followed by an empty root element; ctx must not be
     * null. With no encoding and no properties, root "rows" gives <?xml version="1.0"?><rows/> in
     * ISO8859_1; with encoding "UTF-8" and versionNumber "1.1" it gives <?xml version="1.1"
     * encoding="UTF-8"?><rows/> converted with "UTF-8".
     */
    static public byte[] buildEmptyDocument(String root, com.valsalia.concurrent.CacheSettings ctx)
      throws java.sql.SQLException
    {
      com.valsalia.global.CharArrayBuffer out = new com.valsalia.global.CharArrayBuffer();
      out.append("<?xml version=\"");

      // Only the exact property value "1.1" selects 11; a missing properties object, a missing key
      // or any other value keeps 10.
      int docVer = 10;
      if(ctx.properties!=null && "1.1".equals(ctx.properties.getProperty("versionNumber")))
        docVer = 11;

      // docVer can only be 10 or 11 here, so one of the two cases always writes the version.
      switch (docVer) {
        case 10:
          out.append("1.0");
          break;
        case 11:
          out.append("1.1");
          break;
        default:
      }

      out.append("\"");

      // The declared encoding is also the one used for conversion, so the header and the bytes
      // agree; with no encoding the header has no encoding attribute and ISO8859_1 is used.
      String encoding = ctx.encoding;
      if(encoding!=null)
      {
        out.append(" encoding=\"");
        out.append(encoding);
        out.append("\"");
      }else
        encoding = "ISO8859_1";

      out.append("?>");

      out.append("<");
      out.append(root);
      out.append("/>");

      // Conversion can fail with the SQLException that the method declares.
      return com.valsalia.global.ValueConverter.toByteArray(out, encoding);
    }

    /**
     * Null-aware equality: two nulls match, and a null never matches a non-null string in either
     * order, because equals and equalsIgnoreCase return false for a null argument.
     */
    public static boolean matches(String a, String b, boolean ignoreCase) {
        if (ignoreCase) {
            return a != null ? a.equalsIgnoreCase(b) : a == b;
        }
        return a != null ? a.equals(b) : a == b;
    }

    /**
     * As matches; the names of the table view compare case-sensitively when caseSensitive is true.
     */
    public static boolean namesMatch(String a, String b, boolean caseSensitive) {
        // Inverts the flag, because matches takes ignoreCase, not caseSensitive.
        return matches(a, b, !caseSensitive);
    }

    // ── Multi-level path selection ─────────────────────────────

    public static PathTrie selectNodes(
            XmlDocument doc, XmlElement parent, String hintNodeName,
            int maxRows, boolean caseSensitive) {

        // A positive maxRows is used as is, 0 means no limit, and any negative value samples one
        // row; for example -5 gives a limit of 1.
        int limit = maxRows > 0 ? maxRows
                : (maxRows == 0 ? Integer.MAX_VALUE : 1);

        // paths lists the columns in the order they are found; seen maps each path string to its
        // index in paths, so a column is added once. seen compares paths ignoring case unless
        // caseSensitive is true.
        ObjectList paths = new ObjectList();
        ObjectIntMap seen = new ObjectIntMap(32, !caseSensitive);
        // Becomes false once a parent attribute defines a column explicitly. From then on no
        // columns are taken from element names, and the row scans stop at the first matching row.
        boolean canUseNames = true;

        // Handle parent-level attributes (columns)
        Object parentAttrs = parent.getAttributes();
        // A parent attribute whose value has a comma after its first character and splits into
        // exactly three parts defines a column: the attribute name becomes the path, and the parts
        // fill tag, index and kind. For example "3,0,1" gives tag 3, index 0 and kind 1. A part
        // that is not an integer throws, the exception is caught and the attribute is skipped;
        // seen and paths are updated only after all three parses succeed.
        if (parentAttrs != null) {
            // getAttributes returns either a list of AttributeNode or a single AttributeNode, and
            // both branches apply the same rule.
            if (parentAttrs instanceof BufferAllocator) {
                BufferAllocator list = (BufferAllocator) parentAttrs;
                for (int i = 0; i < list.size(); i++) {
                    AttributeNode a = (AttributeNode) list.get(i);
                    if (a.attributeValue.indexOf(',') > 0) {
                        String[] parts = StringUtil.splitString(a.attributeValue, ',');
                        if (parts.length == 3) {
                            NodePath np = new NodePath(null, a.name, false);
                            try {
                                np.tag = Integer.parseInt(parts[0]);
                                np.index = Integer.parseInt(parts[1]);
                                np.kind = Integer.parseInt(parts[2]);
                                seen.put(np.path, paths.size());
                                paths.add(np);
                                canUseNames = false;
                            } catch (Exception ex) { /* ignore */ }
                        }
                    }
                }
            } else {
                AttributeNode a = (AttributeNode) parentAttrs;
                if (a.attributeValue.indexOf(',') > 0) {
                    String[] parts = StringUtil.splitString(a.attributeValue, ',');
                    if (parts.length == 3) {
                        NodePath np = new NodePath(null, a.name, false);
                        try {
                            np.tag = Integer.parseInt(parts[0]);
                            np.index = Integer.parseInt(parts[1]);
                            np.kind = Integer.parseInt(parts[2]);
                            seen.put(np.path, paths.size());
                            paths.add(np);
                            canUseNames = false;
                        } catch (Exception ex) { /* ignore */ }
                    }
                }
            }
        }

        String rootName;
        if (hintNodeName == null) {
            // With no hint, a parent that is not the document root and has a schema or attributes
            // is itself the only row; its name becomes the trie name, and its columns are
            // collected further below.
            if (doc.root != parent && (parent.getSchema() != null || parentAttrs != null)) {
                rootName = parent.name;
            } else {
                // Otherwise the children are rows. The first element child fixes the hint, later
                // elements with other names are skipped, and each match adds its columns until
                // limit rows are sampled. pos counts every position visited, including children
                // that are not elements.
                int count = 0, pos = 0;
                while (count < limit && parent.hasChildAbove(pos)) {
                    Object child = parent.getChild(pos);
                    if (child instanceof XmlElement) {
                        XmlElement el = (XmlElement) child;
                        if (hintNodeName == null) {
                            hintNodeName = el.name;
                        } else if (!namesMatch(el.name, hintNodeName, caseSensitive)) {
                            pos++;
                            continue;
                        }
                        if (canUseNames) {
                            collectEntries(paths, seen, (String[]) null, el, limit);
                            count++;
                        } else {
                            // Setting count to limit ends the scan after the first matching row,
                            // since the columns came from attributes and nothing more is
                            // collected.
                            count = limit;
                        }
                    }
                    pos++;
                }
                // If the loop visited any child, the children are the rows, even if none was an
                // element; in that case hintNodeName can still be null. Example: three item
                // children with limit 2 give the columns of the first two items and the trie name
                // "item".
                if (pos > 0) {
                    return new PathTrie(hintNodeName, paths, caseSensitive);
                }
                // A parent with no children falls back to being its own row under its own name.
                rootName = parent.name;
            }
        } else if (!namesMatch(parent.name, hintNodeName, caseSensitive)) {
            int count = 0, pos = 0;
            while (count < limit && parent.hasChildAbove(pos)) {
                Object child = parent.getChild(pos);
                if (child instanceof XmlElement) {
                    XmlElement el = (XmlElement) child;
                    if (namesMatch(el.name, hintNodeName, caseSensitive)) {
                        if (canUseNames) {
                            collectEntries(paths, seen, (String[]) null, el, limit);
                            count++;
                        } else {
                            count = limit;
                        }
                    }
                }
                pos++;
            }
            if (pos > 0) {
                return new PathTrie(hintNodeName, paths, caseSensitive);
            }
            rootName = parent.name;
        } else {
            // The parent's name matches the hint, so the parent itself is the single row.
            rootName = hintNodeName;
        }

        // When canUseNames is false, paths keeps only the columns taken from the parent's
        // attributes.
        if (canUseNames) {
            collectEntries(paths, seen, (String[]) null, parent, limit);
        }

        return new PathTrie(rootName, paths, caseSensitive);
    }

    /**
     * Adds a column for leafName below the given ancestors unless its joined path is already in
     * seen, which returns a negative value for an absent key. The index is taken before the add,
     * so seen and paths agree.
     */
    private static void addPathEntry(ObjectList paths, ObjectIntMap seen,
                                     String[] ancestors, String leafName, boolean isAttr) {
        NodePath np = new NodePath(ancestors, leafName, isAttr);
        if (seen.get(np.path) < 0) {
            seen.put(np.path, paths.size());
            paths.add(np);
        }
    }

    /**
     * As addPathEntry, for an actual attribute node; the entry is always marked as an attribute.
     */
    private static void addAttributeEntry(ObjectList paths, ObjectIntMap seen,
                                          String[] ancestors, AttributeNode a) {
        NodePath np = new NodePath(ancestors, a.name, true);
        if (seen.get(np.path) < 0) {
            seen.put(np.path, paths.size());
            paths.add(np);
        }
    }

    /**
     * Collects the columns of one row level: schema attributes first, then the element's own
     * attributes, then its children. A child with no children but with attributes becomes a nested
     * level and is searched in turn; every other element child becomes a leaf element column. For
     * <row id="1"><name>x</name><geo lat="1" lon="2"/></row> the columns are id, name, geo/lat and
     * geo/lon. At each level only the first limit positions are scanned.
     */
    private static void collectEntries(ObjectList paths, ObjectIntMap seen,
                                       String[] ancestors, XmlElement parent, int limit) {
        // Schema attributes
        if (parent.getSchema() != null) {
            // Each schema attribute is added under the name of its owner field, marked as an
            // attribute.
            DtdAttribute[] ds = parent.getSchema().attributes;
            for (int i = 0; i < ds.length; i++) {
                addPathEntry(paths, seen, ancestors, ds[i].owner.name, true);
            }
        }

        // Direct attributes
        Object attrsObj = parent.getAttributes();
        if (attrsObj != null) {
            if (attrsObj instanceof BufferAllocator) {
                BufferAllocator attrList = (BufferAllocator) attrsObj;
                for (int i = 0; i < attrList.size(); i++) {
                    addAttributeEntry(paths, seen, ancestors, (AttributeNode) attrList.get(i));
                }
            } else {
                addAttributeEntry(paths, seen, ancestors, (AttributeNode) attrsObj);
            }
        }

        // Recurse into child elements
        int pos = 0;
        while (pos < limit && parent.hasChildAbove(pos)) {
            Object child = parent.getChild(pos);
            if (child instanceof XmlElement) {
                XmlElement el = (XmlElement) child;
                // Only childless elements with attributes become a nested level, and only when
                // their path is not already a column. An element that has both content and
                // attributes becomes a leaf column, and its attributes are not collected.
                if (el.getChildren() == null && el.getAttributes() != null) {
                    String[] childAnc = ancestors;
                    String childPath = NodePath.joinPath(ancestors, el.name, false);
                    // The nested element's own path is never put into seen, so a repeated sibling
                    // of the same name is searched again, and its attributes are kept single by
                    // the seen check in addAttributeEntry.
                    if (seen.get(childPath) < 0) {
                        // Builds a new array one slot longer instead of changing ancestors, so
                        // sibling paths keep the caller's array.
                        childAnc = ancestors == null
                                ? new String[1]
                                : (String[]) ArrayUtil.copyArrayRange(ancestors, 0, ancestors.length, ancestors.length + 1);
                        childAnc[childAnc.length - 1] = el.name;
                        collectEntries(paths, seen, childAnc, el, limit);
                    }
                } else {
                    addPathEntry(paths, seen, ancestors, el.name, false);
                }
            }
            pos++;
        }
    }

    // ── Row operations ──────────────────────────────────

    public static int countValues(XmlElement parent) {
        // Counts rows the way extractRow reads them: a child list counts every entry, including
        // non-element ones, and a single child counts 1.
        if (parent.getChildren() != null) {
            if (parent.getChildren() instanceof BufferAllocator) {
                return ((BufferAllocator) parent.getChildren()).size();
            }
            return 1;
        }
        // A childless parent counts as one row only when it has a schema or attributes, matching
        // the fallback in extractRow.
        if (parent.getSchema() == null && parent.getAttributes() == null) {
            return 0;
        }
        return 1;
    }

    public static Object[] extractRow(XmlElement parent, PathTrie pt, int pos) {
        // A position past the last child falls back to the parent itself as the row when it has a
        // schema or attributes. Otherwise the result is null, as for a child that is not an
        // element (white space between rows).
        if (parent.hasChildAbove(pos)) {
            // A child element whose name differs from pt.name also gives null, through the name
            // check in extractRowValues.
            Object child = parent.getChild(pos);
            return child instanceof XmlElement ? extractRowValues((XmlElement) child, pt) : null;
        }
        if (parent.getSchema() == null && parent.getAttributes() == null) {
            return null;
        }
        return extractRowValues(parent, pt);
    }

    private static Object[] extractRowValues(XmlElement el, PathTrie pt) {
        // Elements not named like the trie are not rows and give null, so differently named
        // siblings are skipped.
        if (!namesMatch(el.name, pt.name, pt.caseSensitive)) {
            return null;
        }
        // The row has one slot per column, in the column order of pt.segments. Columns with no value
        // stay null.
        Object[] row = new Object[pt.segments.length];
        // plainTrie is passed as the element-column table and newTrie as the attribute-column
        // table, matching the parameter order of fillRow.
        fillRow(row, el, pt.plainTrie, pt.newTrie);
        return row;
    }

    /**
     * @param atree element columns below el, or null when none
     * @param ptree attribute columns below el, or null when none
     */
    private static void fillRow(Object[] row, XmlElement el, HashTable atree, HashTable ptree) {
        // Schema attributes
        if (ptree != null && el.getSchema() != null) {
            // Schema defaults go in first, so a direct attribute of the same name overwrites them;
            // a default status of "new" is replaced by status="done" on the element. Each trie
            // value is either a Number, meaning a column index, or a nested HashTable for the next
            // level down.
            DtdAttribute[] ds = el.getSchema().attributes;
            for (int i = 0; i < ds.length; i++) {
                if (ds[i].defaultValue != null) {
                    Object nv = ptree.get(ds[i].owner.name);
                    if (nv instanceof Number) {
                        row[((Number) nv).intValue()] = ds[i].defaultValue;
                    }
                }
            }
        }

        // Direct attributes
        Object attrsObj = ptree == null ? null : el.getAttributes();
        if (attrsObj != null) {
            if (attrsObj instanceof BufferAllocator) {
                BufferAllocator attrList = (BufferAllocator) attrsObj;
                for (int i = 0; i < attrList.size(); i++) {
                    AttributeNode a = (AttributeNode) attrList.get(i);
                    Object nv = ptree.get(a.name);
                    if (nv instanceof Number) {
                        row[((Number) nv).intValue()] = a.attributeValue;
                    }
                }
            } else {
                AttributeNode a = (AttributeNode) attrsObj;
                Object nv = ptree.get(a.name);
                if (nv instanceof Number) {
                    row[((Number) nv).intValue()] = a.attributeValue;
                }
            }
        }

        // Child elements
        int pos = 0;
        // Unlike collectEntries, this loop scans every child with no limit.
        while (el.hasChildAbove(pos)) {
            Object child = el.getChild(pos);
            if (child instanceof XmlElement) {
                XmlElement sub = (XmlElement) child;
                Object atObj = atree == null ? null : atree.get(sub.name);
                if (atObj instanceof Number) {
                    // Handle base64-encoded values (b = bytes, s = string)
                    if (sub.getChildren() instanceof CDataNode
                            && ((CDataNode) sub.getChildren()).text.startsWith("base64")
                            && (((CDataNode) sub.getChildren()).text.charAt(7) == 'b'
                            || ((CDataNode) sub.getChildren()).text.charAt(7) == 's')) {
                        row[((Number) atObj).intValue()] =
                                Base64Codec.decodeFrom(((CDataNode) sub.getChildren()).text, 7);
                        if (((CDataNode) sub.getChildren()).text.charAt(7) == 's') {
                            row[((Number) atObj).intValue()] =
                                    StringCodec.decode((byte[]) row[((Number) atObj).intValue()], "UTF_8");
                        }
                    } else {
                        // Any other content is stored as the raw children object, which may be a
                        // text node, a single element or a list.
                        row[((Number) atObj).intValue()] = sub.getChildren();
                    }
                } else {
                    // A name that is not a column may lead to nested tables; the child is then
                    // filled through its own element and attribute tables, into the same row
                    // array.
                    HashTable subAtree = atObj instanceof HashTable ? (HashTable) atObj : null;
                    Object ptObj = ptree == null ? null : ptree.get(sub.name);
                    HashTable subPtree = ptObj instanceof HashTable ? (HashTable) ptObj : null;
                    // Descending is skipped when both nested tables are null, since that level has
                    // no columns.
                    if (subAtree != subPtree) {
                        fillRow(row, sub, subAtree, subPtree);
                    }
                }
            }
            pos++;
        }
    }

    /**
     * Reads one cell. A position that is absent or holds a non-element gives null; unlike
     * extractRow, there is no fallback to the parent and no check of the row name.
     */
    public static Object lookupValue(XmlElement parent, PathTrie pt, int colIdx, int rowPos) {
        if (parent.hasChildAbove(rowPos)) {
            Object child = parent.getChild(rowPos);
            if (child instanceof XmlElement) {
                return findValue((XmlElement) child, pt.segments[colIdx], colIdx, pt.caseSensitive, 0);
            }
        }
        return null;
    }

    /**
     * Walks np.segments one level per call, with pos as the current depth. columnSeq is used as a
     * position hint: it is passed to getAttributeValue, and at the leaf level the child at index
     * columnSeq is tried first. For the attribute path geo/lat, pos 0 finds the child geo, and at
     * pos 1 lat is read from geo.
     */
    public static Object findValue(XmlElement parent, NodePath np,
                                   int columnSeq, boolean caseSensitive, int pos) {
        String[] segments = np.segments;

        // The last segment names the attribute or the leaf element: an attribute is read from the
        // element reached at segments.length - 1, a leaf element's content is returned there. Each
        // level down increases pos by one.
        if (np.isAttribute && segments.length - 1 == pos) {
            return parent.getAttributeValue(
                    segments[segments.length - 1], columnSeq, !caseSensitive);
        }

        XmlElement el = null;
        // Fast path: if the child at position columnSeq already has the leaf name, it is taken
        // without a scan.
        if (!np.isAttribute && segments.length - 1 == pos
                && parent.hasChildAbove(columnSeq)) {
            Object child = parent.getChild(columnSeq);
            if (child instanceof XmlElement
                    && namesMatch(((XmlElement) child).name, segments[pos], caseSensitive)) {
                el = (XmlElement) child;
            }
        }

        // Fall back to scanning all children for a matching name
        if (el == null) {
            int i = 0;
            // Otherwise the first child element with the segment's name wins; later children of
            // the same name are never read.
            while (parent.hasChildAbove(i)) {
                Object child = parent.getChild(i);
                if (child instanceof XmlElement
                        && namesMatch(((XmlElement) child).name, segments[pos], caseSensitive)) {
                    el = (XmlElement) child;
                    break;
                }
                i++;
            }
        }

        if (el == null) {
            return null;
        }

        // A leaf element gives its children object, such as a text node, not the element itself.
        if (!np.isAttribute && segments.length - 1 == pos) {
            return el.getChildren();
        }

        return findValue(el, np, columnSeq, caseSensitive, pos + 1);
    }

    public static int insertRow(XmlElement parent, PathTrie pt, Object[] row) throws SQLException {
        // Builds a new row element named after the trie and writes only the non-null cells, so
        // null cells create no elements or attributes. The result is whatever appendChildCount
        // returns.
        XmlElement newEl = new XmlElement(pt.name);
        for (int ci = 0; ci < row.length; ci++) {
            if (row[ci] != null) {
                writeTo(newEl, pt.segments[ci], row[ci], ci, pt.caseSensitive, 0);
            }
        }
        return parent.appendChildCount(newEl);
    }

    public static void removeItem(XmlElement parent, int pos, boolean deleteFromContainer) {
        // A negative position or a childless parent changes nothing, and so does a position beyond
        // the list.
        if (pos < 0 || parent.getChildren() == null) {
            return;
        }
        // A single element child can only be row 0; clearing it leaves the parent childless.
        if (parent.getChildren() instanceof XmlElement && pos == 0) {
            parent.setChildren(null);
        } else if (parent.getChildren() instanceof BufferAllocator) {
            BufferAllocator bl = (BufferAllocator) parent.getChildren();
            if (bl.size() > pos) {
                // Removing shifts every later row down by one; setting null keeps later rows at
                // their positions.
                if (deleteFromContainer) {
                    bl.remove(pos);
                } else {
                    bl.set(pos, null);
                }
            }
        }
    }

    public static void writeRowAt(XmlElement parent, int pos, PathTrie pt,
                                  Object[] row) throws SQLException {
        // Overwrites the row at pos, writing every column, null ones included. A single child is
        // touched only when pos is 0, and a non-element entry in a list is left alone.
        if (parent.getChildren() != null) {
            if (parent.getChildren() instanceof XmlElement && pos == 0) {
                writeRowValues((XmlElement) parent.getChildren(), pt, row);
            } else if (parent.getChildren() instanceof BufferAllocator) {
                BufferAllocator bl = (BufferAllocator) parent.getChildren();
                if (bl.get(pos) instanceof XmlElement) {
                    writeRowValues((XmlElement) bl.get(pos), pt, row);
                }
            }
        }
    }

    /**
     * row runs parallel to columnIxs, not to the full column list. With columnIxs {2,5} and row
     * {"a","b"}, column 2 gets "a" and column 5 gets "b".
     */
    public static void writeSubset(XmlElement parent, int pos, PathTrie pt,
                                   int[] columnIxs, Object[] row) throws SQLException {
        if (parent.getChildren() != null) {
            if (parent.getChildren() instanceof XmlElement && pos == 0) {
                writeSubsetValues((XmlElement) parent.getChildren(), pt,
                        columnIxs, row);
            } else if (parent.getChildren() instanceof BufferAllocator) {
                BufferAllocator bl = (BufferAllocator) parent.getChildren();
                if (bl.get(pos) instanceof XmlElement) {
                    writeSubsetValues((XmlElement) bl.get(pos), pt,
                            columnIxs, row);
                }
            }
        }
    }

    private static void writeSubsetValues(XmlElement el, PathTrie pt,
                                          int[] columnIxs, Object[] row) throws SQLException {
        // The row is written only when its element has the trie's name, as in writeRowValues.
        if (namesMatch(el.name, pt.name, pt.caseSensitive)) {
            for (int ci = 0; ci < columnIxs.length; ci++) {
                writeTo(el, pt.segments[columnIxs[ci]], row[ci],
                        columnIxs[ci], pt.caseSensitive, 0);
            }
        }
    }

    private static void writeRowValues(XmlElement el, PathTrie pt,
                                       Object[] row) throws SQLException {
        if (namesMatch(el.name, pt.name, pt.caseSensitive)) {
            for (int ci = 0; ci < row.length; ci++) {
                writeTo(el, pt.segments[ci], row[ci], ci, pt.caseSensitive, 0);
            }
        }
    }

    /**
     * Writes one cell, creating any missing elements along the path. Each level reuses the first
     * child with the segment's name or appends a new one. A leaf element gets value as its whole
     * content, and an attribute gets value converted by ValueConverter.toStr.
     */
    public static void writeTo(XmlElement el, NodePath np, Object value,
                               int columnSeq, boolean caseSensitive, int pos) throws SQLException {
        String[] segments = np.segments;

        // The attribute is set on the element reached at segments.length - 1, with the value
        // converted to a string.
        if (np.isAttribute && segments.length - 1 == pos) {
            el.setAttributeValue(segments[segments.length - 1],
                    ValueConverter.toStr(value, null),
                    columnSeq, !caseSensitive);
            return;
        }

        XmlElement ne = null;
        // A childless element gets the new element as its only child.
        if (el.getChildren() == null) {
            ne = new XmlElement(segments[pos]);
            el.setChildren(ne);
        } else if (el.getChildren() instanceof XmlElement) {
            XmlElement oe = (XmlElement) el.getChildren();
            if (namesMatch(oe.name, segments[pos], caseSensitive)) {
                ne = oe;
            } else {
                ObjectList chs = new ObjectList();
                chs.add(oe);
                el.setChildren(chs);
                ne = new XmlElement(segments[pos]);
                chs.add(ne);
            }
        } else if (el.getChildren() instanceof BufferAllocator) {
            BufferAllocator bl = (BufferAllocator) el.getChildren();
            for (int i = 0; i < bl.size(); i++) {
                if (bl.get(i) instanceof XmlElement
                        && namesMatch(((XmlElement) bl.get(i)).name, segments[pos], caseSensitive)) {
                    ne = (XmlElement) bl.get(i);
                    break;
                }
            }
            // No child of that name in the list: a new one is appended at the end.
            if (ne == null) {
                ne = new XmlElement(segments[pos]);
                bl.add(ne);
            }
        }

        if (!np.isAttribute && segments.length - 1 == pos) {
            ne.setChildren(value);
        } else {
            writeTo(ne, np, value, columnSeq, caseSensitive, pos + 1);
        }
    }

    /**
     * Renames instead of writing: the attribute at the end of the path is renamed to value, or the
     * leaf element's name is set to value. A missing step on the path leaves the tree unchanged.
     */
    private static void setStringAt(XmlElement el, NodePath np, String value,
                                    int columnSeq, boolean caseSensitive, int pos) {
        String[] segments = np.segments;

        if (np.isAttribute && segments.length - 1 == pos) {
            el.renameAttribute(segments[segments.length - 1],
                    value, columnSeq, !caseSensitive);
            return;
        }

        if (el.getChildren() == null) {
            return;
        }

        XmlElement ne = null;
        if (el.getChildren() instanceof XmlElement) {
            XmlElement oe = (XmlElement) el.getChildren();
            if (namesMatch(oe.name, segments[pos], caseSensitive)) {
                ne = oe;
            }
        } else if (el.getChildren() instanceof BufferAllocator) {
            BufferAllocator bl = (BufferAllocator) el.getChildren();
            for (int i = 0; i < bl.size(); i++) {
                if (bl.get(i) instanceof XmlElement
                        && namesMatch(((XmlElement) bl.get(i)).name, segments[pos], caseSensitive)) {
                    ne = (XmlElement) bl.get(i);
                    break;
                }
            }
        }

        if (ne != null) {
            if (!np.isAttribute && segments.length - 1 == pos) {
                ne.setName(value);
            } else {
                setStringAt(ne, np, value, columnSeq, caseSensitive, pos + 1);
            }
        }
    }

    /**
     * Removes and returns instead of only reading. An attribute at the end of the path is removed
     * through removeAttribute. Otherwise only segments[pos] is matched at this level, with no
     * descent: the first child with that name is taken out and its content returned. Anything not
     * found gives null.
     */
    public static Object getValue(XmlElement el, NodePath np, int columnSeq,
                                  boolean caseSensitive, int pos) {
        String[] segments = np.segments;

        if (np.isAttribute && segments.length - 1 == pos) {
            return el.removeAttribute(
                    segments[segments.length - 1], columnSeq, !caseSensitive);
        }

        if (el.getChildren() == null) {
            return null;
        }

        if (el.getChildren() instanceof XmlElement) {
            if (namesMatch(((XmlElement) el.getChildren()).name,
                    segments[pos], caseSensitive)) {
                // The single matching child is removed by clearing the element's children.
                Object val = ((XmlElement) el.getChildren()).getChildren();
                el.setChildren(null);
                return val;
            }
        } else if (el.getChildren() instanceof BufferAllocator) {
            BufferAllocator bl = (BufferAllocator) el.getChildren();
            for (int i = 0; i < bl.size(); i++) {
                if (bl.get(i) instanceof XmlElement
                        && namesMatch(((XmlElement) bl.get(i)).name, segments[pos], caseSensitive)) {
                    XmlElement matched = (XmlElement) bl.get(i);
                    bl.remove(i);
                    return matched.getChildren();
                }
            }
        }

        return null;
    }

    /**
     * Removes the column's value from el, but only when el has the row name.
     */
    private static void writeIfMatch(XmlElement el, String childName,
                                     NodePath np, int columnSeq, boolean caseSensitive) {
        if (namesMatch(el.name, childName, caseSensitive)) {
            getValue(el, np, columnSeq, caseSensitive, 0);
        }
    }

    /**
     * For every row element named pt.name directly under el, removes the value of column columnSeq
     * through getValue; other children are left as they are.
     */
    public static void writeAll(XmlElement el, PathTrie pt, int columnSeq) {
        if (el.getChildren() != null) {
            if (el.getChildren() instanceof XmlElement) {
                writeIfMatch((XmlElement) el.getChildren(),
                        pt.name, pt.segments[columnSeq], columnSeq, pt.caseSensitive);
            } else if (el.getChildren() instanceof BufferAllocator) {
                BufferAllocator bl = (BufferAllocator) el.getChildren();
                for (int j = 0; j < bl.size(); j++) {
                    Object child = bl.get(j);
                    if (child instanceof XmlElement) {
                        writeIfMatch((XmlElement) child,
                                pt.name, pt.segments[columnSeq], columnSeq, pt.caseSensitive);
                    }
                }
            }
        }
    }

    /**
     * Moves columns to new paths on every row; columnIxs and newPaths must have the same length. A
     * column whose new path has the same depth, the same attribute flag and matching ancestors is
     * renamed in place through setStringAt. Any other column is removed and written again at its
     * new path. For example geo/lat to geo/latitude is a rename, while name to info/name moves the
     * value under a new info element.
     */
    public static void writeByPaths(XmlElement el, PathTrie pt,
                                    int[] columnIxs, String[] newPaths) throws SQLException {
        if (el.getChildren() == null) {
            return;
        }

        NodePath[] parsed = new NodePath[columnIxs.length];
        boolean[] canReuse = new boolean[parsed.length];
        for (int i = 0; i < newPaths.length; i++) {
            parsed[i] = new NodePath(newPaths[i]);

            // Only the last segment may differ for a rename, so every segment but the last is
            // compared.
            if (pt.segments[columnIxs[i]].segments.length == parsed[i].segments.length
                    && pt.segments[columnIxs[i]].isAttribute == parsed[i].isAttribute) {
                canReuse[i] = true;
                for (int j = 0; j < parsed[i].segments.length - 1; j++) {
                    if (!namesMatch(pt.segments[columnIxs[i]].segments[j],
                            parsed[i].segments[j], pt.caseSensitive)) {
                        canReuse[i] = false;
                        break;
                    }
                }
            }
        }

        if (el.getChildren() instanceof XmlElement) {
            writeByPathsChecked((XmlElement) el.getChildren(),
                    pt, columnIxs, parsed, canReuse);
        } else if (el.getChildren() instanceof BufferAllocator) {
            BufferAllocator bl = (BufferAllocator) el.getChildren();
            for (int i = 0; i < bl.size(); i++) {
                Object child = bl.get(i);
                if (child instanceof XmlElement) {
                    writeByPathsChecked((XmlElement) child,
                            pt, columnIxs, parsed, canReuse);
                }
            }
        }
    }

    private static void writeByPathsChecked(XmlElement el, PathTrie pt,
                                            int[] columnIxs, NodePath[] parsed,
                                            boolean[] canReuse) throws SQLException {
        if (namesMatch(el.name, pt.name, pt.caseSensitive)) {
            for (int i = 0; i < columnIxs.length; i++) {
                if (canReuse[i]) {
                    setStringAt(el, pt.segments[columnIxs[i]],
                            parsed[i].segments[parsed[i].segments.length - 1],
                            columnIxs[i], pt.caseSensitive, 0);
                } else {
                    Object value = getValue(el, pt.segments[columnIxs[i]],
                            columnIxs[i], pt.caseSensitive, 0);
                    // A row without the old value gets nothing written at the new path.
                    if (value != null) {
                        writeTo(el, parsed[i], value, i, pt.caseSensitive, 0);
                    }
                }
            }
        }
    }

    /**
     * Parses the attribute text as an int; a missing attribute gives -1, and non-numeric text
     * throws NumberFormatException.
     */
    public static int getIntTextOrMinusOne(XmlElement parent, String name) {
        String ret = getText(parent, name);
        return ret != null ? Integer.parseInt(ret) : -1;
    }

    public static int getIntAttr(XmlElement parent, String tag, String attr) {
        return getIntAttrOpt(parent, tag, attr, false);
    }

    /**
     * A missing child or attribute gives 0; non-numeric text throws NumberFormatException.
     */
    private static int getIntAttrOpt(XmlElement parent, String tag, String attr, boolean ignoreCase) {
        String ret = getStringOpt(parent, tag, attr, ignoreCase);
        return ret != null ? Integer.parseInt(ret) : 0;
    }

    public static String getString(XmlElement parent, String tag, String attr) {
        return getStringOpt(parent, tag, attr, false);
    }

    /**
     * Reads attr from the first child that findChild returns for tag; if there is no such child,
     * the result is null.
     */
    private static String getStringOpt(XmlElement parent, String tag, String attr, boolean ignoreCase) {
        XmlElement ne = parent.findChild(tag, ignoreCase);
        if (ne != null) {
            return getText(ne, attr);
        }
        return null;
    }

    public static boolean getBoolAttr(XmlElement parent, String tag, String attr) {
        return getBoolAttrOpt(parent, tag, attr, false);
    }

    /**
     * Only the exact text "true" counts; "TRUE", other text or a missing value give false.
     */
    private static boolean getBoolAttrOpt(XmlElement parent, String tag, String attr, boolean ignoreCase) {
        return "true".equals(getStringOpt(parent, tag, attr, ignoreCase));
    }

    public static String getText(XmlElement parent, String name) {
        // Reads the attribute with position hint 0.
        return parent.getAttributeValue(name, 0, false);
    }

    public static int getIntText(XmlElement parent, String name) {
        String ret = getText(parent, name);
        // A missing attribute gives 0, unlike getIntTextOrMinusOne, which gives -1.
        return ret != null ? Integer.parseInt(ret) : 0;
    }

    public static int getIntAttrDefault(XmlElement parent, String tag, String attr) {
        return getIntAttrDefaultOpt(parent, tag, attr, false);
    }

    private static int getIntAttrDefaultOpt(XmlElement parent, String tag, String attr, boolean inSensitive) {
        String ret = getStringOpt(parent, tag, attr, inSensitive);
        // A missing child or attribute gives -1, unlike getIntAttrOpt, which gives 0.
        return ret != null ? Integer.parseInt(ret) : -1;
    }

    public static boolean isTextTrue(XmlElement parent, String name) {
        return "true".equals(getText(parent, name));
    }

    public static XmlElement findChildPath(XmlElement parent, String[] pathNames, boolean caseSensitive) {
        // pathNames[0] must match the parent's own name; the whole array, starting at index 0,
        // then goes to findChildByPath.
        if (namesMatch(parent.name, pathNames[0], caseSensitive)) {
            return parent.findChildByPath(pathNames, !caseSensitive, 0);
        }
        return null;
    }

    public static ObjectList getList(XmlElement el, String name) {
        return el.findChildren(name, false);
    }

    public static XmlElement getChild(XmlElement parent, String name) {
        return parent.findChild(name, false);
    }

    public static XmlElement getChildByAttr(XmlElement el, String childTag, String attr) {
        return el.findChildUntil(childTag, attr, false);
    }

    public static XmlElement findChildByAttrs(XmlElement el,
                                              String childTag,
                                              String attr1,
                                              String value1,
                                              String attr2,
                                              String value2) {
        return findChildByAttrsOpt(el, childTag, attr1, value1, attr2, value2, false);
    }

    public static XmlElement findChildByAttrsOpt(XmlElement el,
                                                 String childTag,
                                                 String attr1,
                                                 String value1,
                                                 String attr2,
                                                 String value2,
                                                 boolean ignoreCase) {
        // Finds and removes the first direct child with the given name whose two attributes match.
        // Because matches is null-aware, a null value1 or value2 requires that attribute to be
        // absent.
        if (el.getChildren() instanceof XmlElement) {
            XmlElement child = (XmlElement) el.getChildren();
            if (DocumentLoader.matches(child.name, childTag, ignoreCase)
                    && DocumentLoader.matches(value1, getText(child, attr1), ignoreCase)
                    && DocumentLoader.matches(value2, getText(child, attr2), ignoreCase)) {
                // A single matching child is removed by clearing the parent's children, and then
                // returned.
                el.setChildren(null);
                return child;
            }
        } else if (el.getChildren() instanceof BufferAllocator) {
            BufferAllocator list = (BufferAllocator) el.getChildren();
            for (int i = 0; i < list.size(); i++) {
                Object c = list.get(i);
                if (c instanceof XmlElement) {
                    XmlElement child = (XmlElement) c;
                    if (DocumentLoader.matches(child.name, childTag, ignoreCase)
                            && DocumentLoader.matches(value1, getText(child, attr1), ignoreCase)
                            && DocumentLoader.matches(value2, getText(child, attr2), ignoreCase)) {
                        // Only the first match is removed from the list; later children move down
                        // one position.
                        list.remove(i);
                        return child;
                    }
                }
            }
        }
        return null;
    }

}
