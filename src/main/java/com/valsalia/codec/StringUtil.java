/*
 * Collects static text helpers for Strings, char arrays and encoded byte arrays, with no state
 * beyond the mode constants. Byte-level trimming scans for the kept range first and decodes only
 * that range with StringCodec. String-level stripping works on characters after
 * ValueConverter.toStr, and trimValue picks between the two by the value's type and a mode
 * constant. Search and replace on char arrays goes through indexOfChars, which replaceLimited
 * calls repeatedly to collect match positions before building the result. The remaining methods
 * format numbers, match LIKE patterns, and reverse, repeat, map and split text.
 */
package com.valsalia.codec;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ObjectList;
import com.valsalia.global.StringCodec;
import com.valsalia.global.ValueCache;
import com.valsalia.global.ValueConverter;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.StringTokenizer;

public final class StringUtil {
    /**
     * Values act as bit flags as trimPattern reads them: bit 1 trims the start and bit 2 the end,
     * so MODE_BOTH (3) does both.
     */
    public static final int MODE_LEFT = 1;
    public static final int MODE_RIGHT = 2;
    public static final int MODE_BOTH = 3;

    // Right-aligns the number in a field of the given width, padded with fillChar;
    // the whole field becomes '*' when the integer part does not fit.
    public static final String formatFixed(Number number, int length, int decimalPlaces, byte fillChar) {
        String numStr = number.toString();
        // A double such as 1.0E10 prints in exponent form; toPlainString rewrites it as plain
        // digits so the split at the decimal point below sees every digit.
        if (!(number instanceof BigDecimal) && numStr.indexOf(69) >= 0) {
            numStr = new BigDecimal(numStr).toPlainString();
        }
        int dot = numStr.indexOf(46);
        int leftLen = 0;
        int rightLen = 0;
        if (dot < 0) {
            leftLen = numStr.length();
        } else {
            leftLen = dot;
            rightLen = (numStr.length() - dot) - 1;
        }
        // Fill count is the width minus the decimals, minus the integer characters (sign
        // included), minus one for the point when decimals are wanted. For 3.5 with width 8 and 2
        // decimals this is 8-2-1-1 = 4, giving four fill bytes, then '3', '.', '5' and a padding
        // '0'.
        int availLen = (length - decimalPlaces) - leftLen;
        if (decimalPlaces > 0) {
            availLen--;
        }
        byte[] result = new byte[length];
        if (availLen < 0) {
            for (int c = 0; c < length; c++) {
                result[c] = 42;
            }
        } else {
            // Writes past the end of result throw and are swallowed by the catch, keeping what was
            // written so far. Extra fractional digits are therefore cut rather than rounded, and
            // with 0 decimal places the point itself no longer fits, so 3.5 in width 8 yields
            // seven fill bytes then 3.
            try {
                int i = 0;
                while (i < availLen) {
                    result[i++] = fillChar;
                }
                int j = 0;
                while (j < leftLen) {
                    result[i++] = (byte) numStr.charAt(j++);
                }
                // The point is written even for an integer input, and j++ steps over the source's
                // own point.
                result[i++] = 46;
                j++;
                while (j < numStr.length()) {
                    result[i++] = (byte) numStr.charAt(j++);
                }
                // Remaining positions become '0', padding the fraction out to decimalPlaces
                // digits.
                while (i < length) {
                    result[i++] = 48;
                }
            } catch (Exception ex) {
            }
        }
        return ValueCache.asString(new String(result));
    }

    // SQL LIKE style matching: '%' matches any run of characters, '_' any single character.
    public static boolean likeMatch(String str, String pattern) {
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // Everything before '%' matched one-to-one, so str position i lines up with it; the
            // rest of the pattern is tried against every suffix from i through the empty one, so
            // for "abc" and "a%c" the suffix "bc" fails and "c" succeeds.
            if (c == '%') {
                String rest = pattern.substring(i + 1);
                for (int j = i; j <= str.length(); j++) {
                    if (likeMatch(str.substring(j), rest)) {
                        return true;
                    }
                }
                return false;
            }
            // The pattern is longer than str and no '%' is left to absorb the difference.
            if (i >= str.length()) {
                return false;
            }
            if (c != '_' && c != str.charAt(i)) {
                return false;
            }
        }
        // Without any '%' the lengths must agree so trailing characters of str are not ignored; an
        // empty pattern matches only an empty string.
        return str.length() == pattern.length();
    }

    /**
     * Appends in after out with out's trailing spaces dropped, e.g. "ab  " plus "cd" gives "abcd";
     * when out is empty or all spaces, in itself is returned rather than a copy.
     */
    public static final byte[] concatTrimmed(byte[] out, byte[] in) {
        int ndx = out.length - 1;
        while (ndx >= 0 && out[ndx] == 32) {
            ndx--;
        }
        if (ndx == -1) {
            return in;
        }
        int ndx2 = ndx + 1;
        byte[] aHeap = new byte[ndx2 + in.length];
        System.arraycopy(out, 0, aHeap, 0, ndx2);
        System.arraycopy(in, 0, aHeap, ndx2, in.length);
        return aHeap;
    }

    /**
     * end acts as a length, not an end index: end characters starting at begin are replaced, so
     * "hello" with begin 1, end 3 and "XY" gives "hXYo".
     */
    public static final String replaceRange(char[] target, int begin, int end, char[] replacement) {
        StringBuffer buffer = new StringBuffer(target.length + replacement.length);
        buffer.append(target, 0, begin);
        buffer.append(replacement);
        buffer.append(target, begin + end, (target.length - end) - begin);
        return buffer.toString();
    }

    /**
     * With trim, trailing spaces stay at the end and only the text before them is reversed: "ab  "
     * becomes "ba  ", while without trim it becomes "  ba".
     */
    public static final char[] reverseChars(char[] source, boolean trim) {
        char[] res = new char[source.length];
        int j = source.length - 1;
        if (trim) {
            while (j >= 0 && source[j] == ' ') {
                j--;
            }
            for (int k = j + 1; k < source.length; k++) {
                res[k] = ' ';
            }
        }
        for (int k2 = 0; k2 <= j; k2++) {
            res[j - k2] = source[k2];
        }
        return res;
    }

    /**
     * Byte counterpart of reverseChars, with the same trim rule applied to space bytes.
     */
    public static final byte[] reverseBytes(byte[] source, boolean trim) {
        byte[] res = new byte[source.length];
        int j = source.length - 1;
        if (trim) {
            while (j >= 0 && source[j] == 32) {
                j--;
            }
            for (int k = j + 1; k < source.length; k++) {
                res[k] = 32;
            }
        }
        for (int k2 = 0; k2 <= j; k2++) {
            res[j - k2] = source[k2];
        }
        return res;
    }

    public static final String trimTrailingSpaces(byte[] in, int offset, int length, String encoding) {
        return trimTrailing(in, offset, length, (byte) 32, encoding);
    }

    /**
     * Scans back from the end of in[offset, offset+length) for the last byte not equal to trimByte
     * and decodes only up to it; an all-trim or empty range gives "" without calling the decoder.
     */
    private static final String trimTrailing(byte[] in, int offset, int length, byte trimByte, String encoding) {
        int ndx = length - 1;
        while (ndx >= 0 && in[offset + ndx] == trimByte) {
            ndx--;
        }
        int length2 = ndx + 1;
        if (length2 == 0) {
            return "";
        }
        return StringCodec.decode(in, offset, length2, encoding);
    }

    /**
     * Mirror of trimTrailing: skips leading trimByte values and decodes the rest of the range,
     * returning "" when nothing is left.
     */
    private static final String trimLeading(byte[] in, int offset, int length, byte trimByte, String encoding) {
        int begin;
        int ndx = 0;
        while (ndx < length && in[offset + ndx] == trimByte) {
            ndx++;
        }
        if (ndx == 0) {
            begin = offset;
        } else {
            begin = offset + ndx;
        }
        int length2 = (offset + length) - begin;
        if (length2 == 0) {
            return "";
        }
        return StringCodec.decode(in, begin, length2, encoding);
    }

    /**
     * Skips leading copies of replacement within the end characters starting at begin (end is a
     * count) and hands the new start and remaining count to subChars; null, not an empty array,
     * comes back when every character matched.
     */
    public static final char[] replaceAllRange(char[] target, int begin, int end, char replacement) {
        int ndx = 0;
        while (ndx < end && target[begin + ndx] == replacement) {
            ndx++;
        }
        if (ndx == 0) {
            begin = begin;
        } else {
            begin += ndx;
        }
        end -= ndx;
        if (end == 0) {
            return null;
        }
        return ArrayUtil.subChars(target, begin, end);
    }

    /**
     * Returns the prefix up to the last character other than ch; a string made only of ch gives ""
     * and null stays null.
     */
    public static final String stripTrailing(String s, char ch) {
        if (s != null) {
            int ndx = s.length();
            int i = ndx;
            while (true) {
                if (i <= 0) {
                    break;
                } else if (s.charAt(i - 1) != ch) {
                    return s.substring(0, i);
                } else {
                    i--;
                }
            }
            return "";
        }
        return null;
    }

    /**
     * Counterpart of stripTrailing that drops ch from the start of s.
     */
    private static final String stripLeading(String s, char ch) {
        if (s != null) {
            int ndx = 0;
            int length = s.length();
            while (true) {
                if (ndx >= length) {
                    break;
                } else if (s.charAt(ndx) != ch) {
                    return s.substring(ndx);
                } else {
                    ndx++;
                }
            }
            return "";
        }
        return null;
    }

    /**
     * Finds the trailing cut first, then scans forward only up to it, so "xxaxx" with 'x' gives
     * "a" and an all-ch string returns "" from the first check.
     */
    public static final String stripChars(String s, char ch) {
        if (s != null) {
            int ndx = s.length();
            while (true) {
                if (ndx <= 0 || s.charAt(ndx - 1) != ch) {
                    break;
                }
                ndx--;
            }
            int begin = ndx;
            if (begin == 0) {
                return "";
            }
            int i = 0;
            while (true) {
                if (i >= begin) {
                    break;
                } else if (s.charAt(i) != ch) {
                    return s.substring(i, begin);
                } else {
                    i++;
                }
            }
            return "";
        }
        return null;
    }

    public static final String trimSpaces(byte[] in, int offset, int length, String encoding) {
        return trimBytes(in, offset, length, (byte) 32, encoding);
    }

    /**
     * Trims trimByte from both ends of in[offset, offset+length) before decoding. For "  ab " the
     * leading scan sets begin 2 and count 3, then the backward scan stops at 'b' and cuts the
     * count to 2, so only "ab" is decoded.
     */
    public static final String trimBytes(byte[] in, int offset, int length, byte trimByte, String encoding) {
        int ndx = 0;
        while (ndx < length && in[offset + ndx] == trimByte) {
            ndx++;
        }
        int begin = offset + ndx;
        int end = length - ndx;
        if (end == 0) {
            return "";
        }
        // A non-trim byte is known to sit at begin, so this backward scan stops by end2 = 0 at the
        // latest.
        int end2 = end - 1;
        while (true) {
            if (end2 < 0) {
                break;
            } else if (in[begin + end2] != trimByte) {
                end = end2 + 1;
                break;
            } else {
                end2--;
            }
        }
        return StringCodec.decode(in, begin, end, encoding);
    }

    /**
     * Byte arrays are trimmed as raw bytes before decoding; anything else is first converted with
     * ValueConverter.toStr and stripped as characters. An unknown mode returns null.
     */
    public static final String trimValue(Object obj, byte trimChar, int trimMode, String encoding) throws SQLException {
        if (obj == null) {
            return null;
        }
        if (obj instanceof byte[]) {
            byte[] raw = (byte[]) obj;
            switch (trimMode) {
                case MODE_LEFT:
                    return trimLeading(raw, 0, raw.length, trimChar, encoding);
                case MODE_RIGHT:
                    return trimTrailing(raw, 0, raw.length, trimChar, encoding);
                case MODE_BOTH:
                    return trimBytes(raw, 0, raw.length, trimChar, encoding);
                default:
                    return null;
            }
        }
        String text = ValueConverter.toStr(obj, encoding);
        switch (trimMode) {
            case MODE_LEFT:
                // Casting a negative byte to char sign-extends it to a value from 0xFF80 up, so
                // trim bytes above 127 are compared as those chars.
                return stripLeading(text, (char) trimChar);
            case MODE_RIGHT:
                return stripTrailing(text, (char) trimChar);
            case MODE_BOTH:
                // String.trim removes every leading and trailing char at or below U+0020, not only
                // spaces, so BOTH with a space trims more widely than LEFT or RIGHT.
                if (trimChar == 32) {
                    return text.trim();
                }
                return stripChars(text, (char) trimChar);
            default:
                return null;
        }
    }

    /**
     * Removes whole repeated copies of pattern from the start (mode bit 1) and the end (bit 2)
     * while compareAt returns 0 at that position, then decodes what remains; "ababXab" with "ab"
     * and mode 3 keeps only "X". The empty-pattern checks stop a loop that would never advance,
     * and the bounds keep the back scan from crossing begin.
     */
    public static final String trimPattern(byte[] in, byte[] pattern, int mode, String encoding) {
        int begin = 0;
        int end = in.length;
        if ((mode & 1) != 0) {
            while (pattern.length > 0 && begin + pattern.length <= end && ArrayUtil.compareAt(in, begin, pattern) == 0) {
                begin += pattern.length;
            }
        }
        if ((mode & 2) != 0) {
            while (pattern.length > 0 && end - pattern.length >= begin && ArrayUtil.compareAt(in, end - pattern.length, pattern) == 0) {
                end -= pattern.length;
            }
        }
        return StringCodec.decode(in, begin, end - begin, encoding);
    }

    /**
     * Returns source itself, not a copy, when it is empty or times is 1 or less, so a count of 0
     * or below leaves the input unchanged.
     */
    public static final char[] repeatChars(char[] source, int times) {
        if (source.length == 0 || times <= 1) {
            return source;
        }
        char[] res = new char[source.length * times];
        int k = 0;
        for (int i = 0; i < times; i++) {
            System.arraycopy(source, 0, res, k, source.length);
            k += source.length;
        }
        return res;
    }

    /**
     * Each input char is looked up in fromTo. At the first match j it becomes toFrom[j], or is
     * dropped when toFrom has no index j, and chars not in fromTo pass through; "abc" with fromTo
     * "ab" and toFrom "X" gives "Xc".
     */
    public static final String translateChars(char[] input, char[] fromTo, char[] toFrom) {
        StringBuffer sb = new StringBuffer(input.length);
        for (int k = 0; k < input.length; k++) {
            int j = 0;
            while (true) {
                if (j >= fromTo.length) {
                    break;
                } else if (input[k] != fromTo[j]) {
                    j++;
                } else {
                    if (j < toFrom.length) {
                        sb.append(toFrom[j]);
                    }
                    break;
                }
            }
            // j only reaches fromTo.length when no match was found, since a match breaks earlier.
            if (j == fromTo.length) {
                sb.append(input[k]);
            }
        }
        return sb.toString();
    }

    /**
     * A negative begin counts as 0, an empty substring matches at begin, and a begin at or past
     * the end yields -1, except the empty-in-empty case at 0. The scan skips to the next position
     * holding substring[0], compares the remaining chars, and on a mismatch resumes one past that
     * start; in "aab" the search for "ab" fails at 0 on the second char and succeeds at 1.
     */
    public static final int indexOfChars(char[] source, int begin, char[] substring) {
        if (begin >= source.length) {
            if (source.length == 0 && begin == 0 && substring.length == 0) {
                return 0;
            }
            return -1;
        }
        if (begin < 0) {
            begin = 0;
        }
        if (substring.length == 0) {
            return begin;
        }
        int start = begin;
        // last is the final start at which substring still fits in source.
        int last = source.length - substring.length;
        search:
        while (true) {
            if (start <= last && source[start] != substring[0]) {
                start++;
                continue;
            }
            if (start > last) {
                return -1;
            }
            int k = start + 1;
            int end = k + substring.length - 1;
            int j = 1;
            while (k < end) {
                if (source[k++] != substring[j++]) {
                    start++;
                    continue search;
                }
            }
            return start;
        }
    }

    public static final char[] replaceAll(char[] input, char[] oldStr, char[] newStr) {
        return replaceLimited(input, oldStr, newStr, 1, Integer.MAX_VALUE);
    }

    /**
     * The first pass collects non-overlapping match positions left to right, at most input.length
     * of them; an empty oldStr advances by one so the search moves on. fromIndex is 1-based:
     * values above 1 drop fromIndex-1 matches from the count and ask copyIntsRange for positions
     * from that offset, while count caps how many are replaced. With no matches left the input
     * array itself is returned.
     */
    public static final char[] replaceLimited(char[] input, char[] oldStr, char[] newStr, int fromIndex, int count) {
        int found = 0;
        int[] tmpSrc = new int[input.length];
        int nFound = 0;
        int searchFrom = 0;
        int pass = 0;
        while (pass < input.length && (found = indexOfChars(input, searchFrom, oldStr)) >= 0) {
            tmpSrc[nFound] = found;
            nFound++;
            searchFrom = found + (oldStr.length == 0 ? 1 : oldStr.length);
            if (searchFrom > input.length) {
                break;
            }
            pass++;
        }
        if (nFound > 0) {
            if (fromIndex > 1) {
                fromIndex--;
                nFound -= fromIndex;
            } else {
                fromIndex = 0;
            }
            if (nFound > count) {
                nFound = count;
            }
            if (fromIndex != 0 && nFound > 0) {
                tmpSrc = ArrayUtil.copyIntsRange(tmpSrc, fromIndex, nFound, nFound);
            }
        }
        if (nFound <= 0) {
            return input;
        }
        int srcPos = 0;
        int k = 0;
        // Each replacement changes the length by newStr.length minus oldStr.length, and a null
        // newStr acts as deletion: "a-b-c" with "-" to "+=" needs 5 + 1*2 = 7 chars, giving
        // "a+=b+=c".
        char[] res = new char[input.length + ((newStr == null ? 0 : newStr.length) - oldStr.length) * nFound];
        // Copies the gap before each match, then newStr, then jumps past oldStr; the tail after
        // the last match is copied after the loop.
        for (int n = 0; n < nFound; n++) {
            if (srcPos != tmpSrc[n]) {
                System.arraycopy(input, srcPos, res, k, tmpSrc[n] - srcPos);
                k += tmpSrc[n] - srcPos;
                srcPos = tmpSrc[n];
            }
            if (newStr != null && newStr.length > 0) {
                System.arraycopy(newStr, 0, res, k, newStr.length);
                k += newStr.length;
            }
            srcPos += oldStr.length;
        }
        if (srcPos < input.length) {
            System.arraycopy(input, srcPos, res, k, input.length - srcPos);
            k += input.length - srcPos;
        }
        return ArrayUtil.subChars(res, 0, k);
    }

    /**
     * Works on a copy of input, mapping each char to toChars at its first index in fromChars, so
     * toChars must reach every matched index. Each position is mapped once, so mappings do not
     * chain (with a to b and b to c, a becomes b), and unlike translateChars no char is dropped.
     */
    public static final char[] mapChars(char[] input, char[] fromChars, char[] toChars) {
        char[] tmp = ArrayUtil.copyOfChars(input);
        for (int i = 0; i < tmp.length; i++) {
            int j = 0;
            while (true) {
                if (j >= fromChars.length) {
                    break;
                } else if (tmp[i] == fromChars[j]) {
                    tmp[i] = toChars[j];
                    break;
                } else {
                    j++;
                }
            }
        }
        return tmp;
    }

    /**
     * Clamps length into 0..input.length, so a too-large request returns the whole input and a
     * negative one an empty range.
     */
    public static final String leftString(char[] input, int length) {
        if (length > input.length) {
            length = input.length;
        } else if (length < 0) {
            length = 0;
        }
        return ValueConverter.charsToStringRange(input, 0, length);
    }

    /**
     * begin is where the last length chars start. A negative length pushes begin past the end and
     * selects the empty range at 0, while a length above input.length selects the whole array; for
     * "hello" and 3, begin is 2 with 3 chars.
     */
    public static final String rightString(char[] input, int length) {
        int begin = input.length - length;
        int end = length;
        if (begin > input.length) {
            end = 0;
            begin = 0;
        } else if (begin < 0) {
            begin = 0;
            end = input.length;
        }
        return ValueConverter.charsToStringRange(input, begin, end);
    }

    /**
     * Empty pieces are skipped, because a separator at begin gives p == begin: leading, doubled
     * and trailing separators add nothing, so "a,,b," gives a and b. Text after the last separator
     * is added only when non-empty, and a null source gives an empty list.
     */
    public static ObjectList splitList(String source, char separator) {
        ObjectList li = new ObjectList(10);
        if (source != null) {
            int begin = 0;
            int p;
            do {
                p = source.indexOf(separator, begin);
                if (p > begin) {
                    li.add(source.substring(begin, p));
                } else if (p < 0 && begin < source.length()) {
                    li.add(source.substring(begin));
                }
                begin = p + 1;
            } while (p >= 0);
        }
        return li;
    }

    public static String[] splitString(String source, char separator) {
        ObjectList li = splitList(source, separator);
        String[] theReturn = new String[li.size()];
        li.copyInto(theReturn);
        return theReturn;
    }

    /**
     * Treats every char that is not a letter or digit as a separator and skips empty tokens, so
     * "ab, c1!d" gives ab, c1 and d; the final token is added after the loop.
     */
    private static ObjectList tokenizeAlnum(String source) {
        ObjectList li = new ObjectList(10);
        if (source != null) {
            int begin = 0;
            int p = 0;
            while (p < source.length()) {
                if (!Character.isLetterOrDigit(source.charAt(p))) {
                    if (p > begin) {
                        li.add(source.substring(begin, p));
                    } else if (p < 0 && begin < source.length()) {
                        li.add(source.substring(begin));
                    }
                    begin = p + 1;
                }
                p++;
            }
            if (begin < source.length()) {
                li.add(source.substring(begin));
            }
        }
        return li;
    }

    public static String[] splitAlphanumeric(String source) {
        ObjectList li = tokenizeAlnum(source);
        String[] theReturn = new String[li.size()];
        li.copyInto(theReturn);
        return theReturn;
    }

    /**
     * Yields each letter or digit of source as its own one-char string, dropping everything else.
     */
    private static ObjectList alphanumericChars(String source) {
        ObjectList li = new ObjectList(10);
        if (source != null) {
            for (int i = 0; i < source.length(); i++) {
                if (Character.isLetterOrDigit(source.charAt(i))) {
                    li.add(source.substring(i, i + 1));
                }
            }
        }
        return li;
    }

    public static String[] alphanumericArray(String source) {
        ObjectList li = alphanumericChars(source);
        String[] theReturn = new String[li.size()];
        li.copyInto(theReturn);
        return theReturn;
    }

    /**
     * Splits on any char in delims, which are not returned as tokens, and keeps only non-empty
     * tokens.
     */
    public static final String[] tokenize(String str, String delims) {
        StringTokenizer tken = new StringTokenizer(str, delims, false);
        ObjectList li = new ObjectList(10);
        while (tken.hasMoreTokens()) {
            String nextToken = tken.nextToken();
            if (nextToken.length() != 0) {
                li.add(nextToken);
            }
        }
        String[] theReturn = new String[li.size()];
        li.copyInto(theReturn);
        return theReturn;
    }
}
