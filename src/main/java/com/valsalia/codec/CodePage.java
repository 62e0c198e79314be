/*
 * Translates numeric code page IDs to Java charset names and back, and rewrites byte ranges in
 * place through lookup tables from CharTables for the DOS and Windows code pages. Most IDs map to
 * "Cp" plus the number and a few map to named charsets. getCodePageId reverses this by matching
 * those names, accepting some extra aliases, or stripping a "Cp" or "MS" prefix and an optional
 * trailing "C". The methods keep no state, and the two table methods leave the array untouched for
 * code pages that have no table.
 */
package com.valsalia.codec;

import com.valsalia.global.SQLState;
import com.valsalia.global.ValueConverter;

import java.sql.SQLException;

public class CodePage {
    public static final int DOS_CODE_PAGE = 850;
    public static final int WINDOWS_CODE_PAGE = 1252;

    /**
     * ID 0 gives null, meaning no charset, rather than an error. Any ID not listed throws
     * SQLException with vendor code 786688 instead of falling back to a default. For example, 1252
     * gives "Cp1252" and 932 gives "MS932".
     */
    public static final String getCharsetName(int codePageID) throws SQLException {
        String charset = null;
        switch (codePageID) {
            case 0:
                charset = null;
                break;
            case 37:
                charset = "Cp037";
                break;
            case 277:
            case 278:
            case 280:
            case 284:
            case 285:
            case 297:
            case 420:
            case 424:
            case 437:
            case 500:
            case 620:
            case 737:
            case 775:
            case 838:
            case 850:
            case 852:
            case 855:
            case 856:
            case 857:
            case 858:
            case 860:
            case 861:
            case 862:
            case 863:
            case 864:
            case 865:
            case 866:
            case 868:
            case 869:
            case 870:
            case 871:
            case 874:
            case 875:
            case 895:
            case 918:
            case 921:
            case 922:
            case 930:
            case 933:
            case 935:
            case 937:
            case 939:
            case 942:
            case 943:
            case 948:
            case 949:
            case 964:
            case 970:
            case 1006:
            case 1025:
            case 1026:
            case 1046:
            case 1097:
            case 1098:
            case 1112:
            case 1122:
            case 1123:
            case 1124:
            case 1140:
            case 1141:
            case 1142:
            case 1143:
            case 1144:
            case 1145:
            case 1146:
            case 1147:
            case 1148:
            case 1149:
            case 1250:
            case 1251:
            case 1252:
            case 1253:
            case 1254:
            case 1255:
            case 1256:
            case 1257:
            case 1258:
            case 1381:
            case 1383:
            case 33722:
                // Every ID in this group is named by concatenation, so 437 becomes "Cp437".
                charset = "Cp" + codePageID;
                break;
            case 592:
                charset = "ISO8859-2";
                break;
            case 932:
                charset = "MS" + codePageID;
                break;
            case 936:
                charset = "GBK";
                break;
            case 950:
                charset = "Big5_HKSCS";
                break;
            case 10000:
                charset = "MacSymbol";
                break;
            case 10006:
                charset = "MacGreek";
                break;
            case 10007:
                charset = "MacCyrillic";
                break;
            case 10029:
                charset = "MacCentralEurope";
                break;
            default:
                throw SQLState.SQLException("Paradox driver doesn't know what's the meaning of codePageID " + codePageID + ". Please email support@vendor.example a paradox sample file and tell him what's your local charset for support.", 786688);
        }
        return charset;
    }

    /**
     * Several aliases share one ID: GBK, MS936 and GB18030 all give 936, and KOI8_R gives 10007.
     * Null, and any name that matches no alias and has no Cp or MS prefix, returns 0 rather than
     * throwing.
     */
    public static final int getCodePageId(String charset) throws SQLException {
        if (charset == null) {
            return 0;
        }
        if (charset.equals("GBK") || charset.equals("MS936") || charset.equals("GB18030")) {
            return 936;
        }
        if (charset.equals("Cp950") || charset.equals("BIG5") || charset.equals("Big5_HKSCS")) {
            return 950;
        }
        if (charset.equals("MS932")) {
            return 932;
        }
        if (charset.equals("MacSymbol")) {
            return 10000;
        }
        if (charset.equals("MacGreek")) {
            return 10006;
        }
        if (charset.equals("MacCyrillic") || charset.equals("KOI8_R")) {
            return 10007;
        }
        if (charset.equals("MacCentralEurope")) {
            return 10029;
        }
        if (charset.equals("ISO8859-2")) {
            return 592;
        }
        if (!charset.startsWith("Cp") && !charset.startsWith("MS")) {
            return 0;
        }
        // Drops the two-letter prefix and one trailing C before parsing, so "Cp1252" gives 1252
        // and "Cp1047C" gives 1047.
        String codePageID = charset.substring(2);
        if (codePageID.endsWith("C")) {
            codePageID = codePageID.substring(0, codePageID.length() - 1);
        }
        return ValueConverter.toInt(codePageID, charset);
    }

    /**
     * Each of the len bytes from off is replaced in place by the table entry indexed by its
     * unsigned value. Code pages other than 850 and 1252 leave the array unchanged.
     */
    public static final void applyCharTable(int codePageID, byte[] arr, int off, int len) {
        byte[] charTable = null;
        switch (codePageID) {
            case 850:
            case 1252:
                charTable = CharTables.charTable;
                break;
        }
        if (charTable != null) {
            for (int i = 0; i < len; i++) {
                // Masking with 255 turns negative bytes into indexes 128..255, so bytes above 0x7F
                // do not index the table negatively.
                arr[off + i] = charTable[arr[off + i] & 255];
            }
        }
    }

    /**
     * Does the same in-place remap with the alternate table, which only code page 850 has; for
     * 1252 this method changes nothing.
     */
    public static final void applyAltCharTable(int codePageID, byte[] arr, int off, int len) {
        byte[] altCharTable = null;
        switch (codePageID) {
            case 850:
                altCharTable = CharTables.altCharTable;
                break;
        }
        if (altCharTable != null) {
            for (int i = 0; i < len; i++) {
                arr[off + i] = altCharTable[arr[off + i] & 255];
            }
        }
    }
}
