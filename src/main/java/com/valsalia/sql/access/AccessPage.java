/*
 * Shared base for pages of an Access database file: it holds a page's number, format level, size
 * and bytes, with constants for page types, object types, Jet levels and file signatures. A child
 * page is built from a parent, taking its format and page size and one more level of nesting, so a
 * chain of pages read from one another stops with an error once it is more than 255 levels deep.
 * The static helpers convert text between bytes and characters in two forms: plain two-byte form
 * with the low byte first, and a compressed form that starts with the bytes FF FE and switches
 * between one-byte and two-byte runs at each zero byte. encodeTextForColumn picks the compressed
 * form only where the column allows it and it saves room.
 */
package com.valsalia.sql.access;

import com.valsalia.global.Constants;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

abstract class AccessPage {

    // page types
    static final byte PAGE_INDEX = -1;
    static final byte PAGE_FREE = 0;
    static final byte PAGE_DATA = 1;
    static final byte PAGE_TABLE_DEF = 2;
    static final byte PAGE_INDEX_NODE = 3;
    static final byte PAGE_LEAF_NODE = 4;
    static final byte PAGE_USAGE_MAP = 5;

    // object types
    static final int OBJECT_FORM = 0;
    static final int OBJECT_TABLE = 1;
    static final int OBJECT_MACRO = 2;
    static final int OBJECT_RESERVED = 3;
    static final int OBJECT_REPORT = 4;
    static final int OBJECT_VIEW = 5;
    static final int OBJECT_LINKED_TABLE = 6;
    static final int OBJECT_MODULE = 7;
    static final int OBJECT_RELATIONSHIP = 8;
    static final int OBJECT_UNKNOWN_9 = 9;
    static final int OBJECT_UNKNOWN_10 = 10;
    static final int OBJECT_DATABASE = 11;
    static final int OBJECT_UNKNOWN_12 = 12;
    static final int OBJECT_NONE = -1;

    /**
     * Indexed by the OBJECT_* codes 0 to 11; OBJECT_UNKNOWN_12 and OBJECT_NONE have no entry here.
     */
    private static final String OBJECT_TYPE_NAMES[] = {
        "Form", "TABLE", "Macro", "RESERVED NAME", "Report", "VIEW",
        "LINKED TABLE", "Module", "Relationship", "Unknown 9", "Unknown 10",
        "Database"
    };

    // jet database levels
    static final int LEVEL_NONE = 0;
    static final int LEVEL_ONE = 1;
    static final int LEVEL_TWO = 2;
    static final int LEVEL_THREE = 3;

    // signatures
    static final byte JET_SIGNATURE[] = "Standard Jet DB".getBytes();
    static final byte ACE_SIGNATURE[] = "Standard ACE DB".getBytes();

    static final byte FLAG_NO = (byte)'N';
    static final byte FLAG_YES = (byte)'S';

    protected static final int PAGE_HEADER_SIZE = 12;

    int pageNumber;
    int format;
    int pageSize;
    byte pageData[];

    /**
     * PAGE_FREE and any code not listed fall through to the generic name "page".
     */
    protected static String pageTypeName(byte pageType) {
        switch (pageType) {
        case PAGE_DATA:        return "data page";
        case PAGE_INDEX:       return "index page";
        case PAGE_INDEX_NODE:  return "index node page";
        case PAGE_LEAF_NODE:   return "leaf node page";
        case PAGE_TABLE_DEF:   return "table definition page";
        case PAGE_USAGE_MAP:   return "usage map page";
        }

        return "page";
    }

    /**
     * A code outside 0..11, such as OBJECT_UNKNOWN_12 or OBJECT_NONE, makes the array lookup
     * throw, and the catch returns a name built from the number instead.
     */
    protected static String objectTypeName(int objectType) {
        try {
            return OBJECT_TYPE_NAMES[objectType];
        } catch (ArrayIndexOutOfBoundsException e) {
            return new StringBuffer().append("Unkown ")
                .append(objectType).toString();
        }
    }

    /**
     * The column code in this package treats level zero as Jet3, with shorter column definitions
     * and text that takes one byte a character.
     */
    static final boolean isLevelZero(int jetLevel)
    { return (jetLevel == LEVEL_NONE); }

    static final boolean isLevelNonZero(int jetLevel)
    { return (jetLevel != LEVEL_NONE); }

    static final boolean isLevelAtLeastTwo(int jetLevel)
    { return (jetLevel >= LEVEL_TWO); }

    static final boolean isLevelAtLeastThree(int jetLevel)
    { return (jetLevel >= LEVEL_THREE); }

    /**
     * Byte 0 of the page holds its type, to be compared against the PAGE_* codes.
     */
    protected byte getPageType()
    { return pageData[0]; }

    protected AccessPage() {}

  /**
   * The parent must already be set up, since format and page size come from it; pageNumber is the
   * number the caller expected to read, not one taken from the bytes.
   */
  protected AccessPage(AccessPage parent, int expectedPageNumber, byte pageData[]) throws SQLException
  {
    // Depth is zero for a page made with the no-argument constructor; 255 nested levels are
    // allowed and the next one throws, naming the parent's page number.
    recursionDepth = parent.recursionDepth + 1;
    if (recursionDepth > MAX_BYTE_LENGTH)
      throw SQLState.SQLException("Found some recursive information at page " + parent.pageNumber, 143360);
    format = parent.format;
    pageSize = parent.pageSize;
    pageNumber = expectedPageNumber;
    this.pageData = pageData;
    // The bytes must already be loaded: byte 1 has to equal PAGE_DATA (1), otherwise the page is
    // rejected as invalid.
    if (this.pageData[1] != PAGE_DATA)
      throw SQLState.SQLException("An invalid Access page " + expectedPageNumber, 139264);
  }

    /**
     * A null array gives null; otherwise the whole array is decoded.
     */
    protected static Object decodeText(byte src[], boolean checkUnicodeBom) {
        if (src == null)
            return null;
        return decodeText(src, 0, src.length, checkUnicodeBom);
    }

    /**
     * The result type depends on the input: a String when checkUnicodeBom is set and the data
     * starts with FF FE, otherwise the char array from decodeChars, so callers must handle both.
     */
    protected static Object decodeText(byte src[], int srcStartIndex, int length, boolean checkUnicodeBom) {
        if (checkUnicodeBom && length >= 2 && src[srcStartIndex] == (byte)0xff && src[srcStartIndex + 1] == (byte)0xfe) {
            srcStartIndex += 2;
            length -= 2;
            StringBuffer value = new StringBuffer(length);
            // a zero byte switches between one-byte and two-byte characters
            boolean unicodeMode = false;
            int i = 0;
            try {
                // i counts bytes read after the BOM; for example FF FE 41 00 3A 26 gives 'A', then
                // the zero switches to two-byte mode, then 0x3A + (0x26 << 8) = 0x263A.
                while (i < length) {
                    if (src[srcStartIndex] == 0)
                        unicodeMode = !unicodeMode;
                    else
                        if (unicodeMode) {
                            value.append((char)((src[srcStartIndex] & 0xFF) + ((src[srcStartIndex + 1] & 0xFF) << 8)));
                            i++;
                            // A two-byte character advances i and the index one extra time here,
                            // so both of its bytes are consumed.
                            srcStartIndex++;
                        } else
                            value.append((char)(src[srcStartIndex] & 0xFF));
                    i++;
                    srcStartIndex++;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // If the second byte of a two-byte character lies past the end of the array, only
                // its low byte is kept and decoding stops there.
                value.append((char)(src[srcStartIndex] & 0xFF));
            }
            return value.toString();
        } else
            return decodeChars(src, srcStartIndex, length);
    }

    /**
     * Each character is two bytes, low byte first, so length 6 gives 3 characters and an odd last
     * byte within length is dropped.
     */
    protected static char[] decodeChars(byte src[], int srcStartIndex, int length) {
        int nchars = length / 2;
        char dst[] = new char[nchars];
        int i = 0;
        try {
            for(; i < nchars; i++) {
                dst[i] = (char)((src[srcStartIndex] & 0xFF) +((src[srcStartIndex + 1] & 0xFF) << 8));
                srcStartIndex += 2;
            }

        }
        catch(ArrayIndexOutOfBoundsException e) {
            // If the array ends in the middle of a pair, that character keeps only its low byte
            // and the slots after it stay zero.
            dst[i] = (char)(src[srcStartIndex] & 0xFF);
        }
        return dst;
    }

    /**
     * -1 and -2 are the bytes FF FE that start compressed text; an empty or one-byte array never
     * has the mark.
     */
    protected static boolean hasUnicodeBom(byte value[]) {
        return value.length > 1 && value[0] == -1 && value[1] == -2;
    }

    /**
     * Plain form, two bytes a character with the low byte first, so "AB" becomes 41 00 42 00; null
     * gives Constants.EMPTY_BYTES.
     */
    protected static byte[] encodeText(String value) {
        if (value == null)
            return Constants.EMPTY_BYTES;
        byte buffer[] = new byte[value.length() << 1];
        for(int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            buffer[i << 1] = (byte)ch;
            buffer[(i << 1) + 1] = (byte)(ch >>> 8);
        }

        return buffer;
    }

    protected static byte[] encodeText(char value[]) {
        if (value == null)
            return Constants.EMPTY_BYTES;
        else
            return encodeText(value, 0, value.length);
    }

    /**
     * startIndex + length must lie within value; no compression is tried here.
     */
    protected static byte[] encodeText(char value[], int startIndex, int length) {
        byte buffer[] = new byte[length << 1];
        for(int i = 0; i < length; i++) {
            char ch = value[startIndex + i];
            buffer[i << 1] = (byte)ch;
            buffer[(i << 1) + 1] = (byte)(ch >>> 8);
        }

        return buffer;
    }

    /**
     * Unlike the other encodeText overloads, a null array gives null here rather than
     * Constants.EMPTY_BYTES.
     */
    protected static byte[] encodeText(char value[], Column col) {
        if (value == null)
            return null;
        else
            return encodeTextForColumn(value, 0, value.length, col);
    }

  private static byte[] encodeTextForColumn(char value[], int startIndex, int length, Column col)
  {
    // Compression is considered only for a column marked readOnly (readColumnDef sets it from the
    // compressed-text bit) or of type -1, and never for an autoIncrement one; any other column
    // gets the plain form.
    boolean compressedAllowed = (col.readOnly || col.getType() == -1) && 
!col.autoIncrement;
    if (!compressedAllowed)
      return encodeText(value, startIndex, length);
    boolean compressed = false;
    switch (col.getType())
    {
    // Type -1 text is compressed only up to 32 characters; other types need a column size above 2.
    case -1: 
      compressed = length <= 32;
      break;
    default: 
      compressed = col.getSize() > 2;
    }
    if (compressed)
    {
      // compressed form: BOM, then runs of one-byte and two-byte characters separated by zero bytes
      GrowableByteArrayStream buffer = new GrowableByteArrayStream(length * 2 + 2);
      boolean unicode = false;
      buffer.writeByte((byte)-1);
      buffer.writeByte((byte)-2);
      int i;
      for (i = 0; i < length; i++)
      {
        char theChar = value[startIndex + i];
        // A character whose low byte is zero, such as U+0100, would put a zero byte in the output
        // that decodeText reads as a mode switch, so the loop stops and the plain form is used
        // instead.
        if ((theChar & 0xFF) == 0)
          break;
        // Characters below 0x100 take one byte; a zero byte is written only where the mode
        // changes.
        if ((theChar & 0xFF00) == 0) {
          if (unicode)
          {
            unicode = false;
            buffer.writeByte((byte)0);
          }
          buffer.writeByte((byte)(theChar & 0xFF));
        } else {
          if (!unicode)
          {
            unicode = true;
            buffer.writeByte((byte)0);
          }
          buffer.writeByte((byte)(theChar & 0xFF));
          // '\b' is 8, so this writes the high byte.
          buffer.writeByte((byte)(theChar >>> '\b'));
        }
      }

      // i reaches length only when no character stopped the loop.
      if (i == length)
      {
        // Compression must save at least two bytes: "ABC" gives FF FE 41 42 43, 5 bytes against 6,
        // saving 1, so the plain form is used; "ABCD" gives 6 against 8, so the compressed bytes
        // are returned.
        int saved = (length << 1) - buffer.size();
        if (saved >= 2)
          switch (col.getType()) {
          case -1: 
            if (buffer.size() < 256)
              return buffer.toByteArray();
            break;
          default: 
            return buffer.toByteArray();
          }
      }
    }
    return encodeText(value, startIndex, length);
  }

    /**
     * Set by the child-page constructor and checked against MAX_BYTE_LENGTH.
     */
    protected int recursionDepth = 0;
    /**
     * Serves the constructor as the limit on page nesting depth.
     */
    protected static final int MAX_BYTE_LENGTH = 255;
    protected static final int HALF_PAGE_SIZE = 2048;
    protected static final int PAGE_SIZE = 4096;
}
