/*
 * Converts field values to and from raw bytes: trimming, comparing and copying byte ranges,
 * encoding chars through a charset, a 17-byte packed BCD decimal format, IEEE 754 doubles built
 * and parsed bit by bit, and fixed-width text for BigDecimal. Every method is static and the class
 * keeps no state; callers pass an array with an offset and a length. copyBytes and decodeDouble
 * modify the array they are given. encodeDecimal and decodeDecimal share one layout: byte 0 holds
 * sign and scale, and digits sit right-aligned in nibbles 2..33, with the fraction in the last
 * decimals nibbles.
 */
package com.valsalia.codec;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.CipherDefaults;
import com.valsalia.global.StringCodec;
import com.valsalia.global.ValueConverter;

import java.math.BigDecimal;

public final class NumberCodec {
    /**
     * Returns true when len is 0 or negative, since the loop never runs.
     */
    public static boolean allBytesEqual(byte[] arr, int start, int len, byte test) {
        int end = start + len;
        for (int i = start; i < end; i++) {
            if (arr[i] != test) return false;
        }
        return true;
    }

    public static final byte[] encodeChars(char[] arr, String charset) {
        return encodeChars(arr, 0, arr.length, charset);
    }

    public static final byte[] encodeChars(char[] arr, int off, int len, String charset) {
        return StringCodec.encode(ValueConverter.charsToStringRange(arr, off, len), charset);
    }

    /**
     * Scans back from the last byte while it equals trim, leaving i one past the last kept byte.
     * If everything was trimmed, bit 0x20 of stringNullIfBlank chooses null over the shared empty
     * array. For example, "ab  " trimmed of spaces gives a 2-byte copy "ab".
     */
    public static final byte[] trimTrailingBytes(byte[] arr, int off, int len, byte trim, int stringNullIfBlank) {
        int i = len - 1;
        while (i >= 0 && arr[off + i] == trim) {
            i--;
        }
        if (++i == 0) {
            return (stringNullIfBlank & 0x20) != 0 ? null : CipherDefaults.EMPTY_BYTES;
        }
        return ArrayUtil.copyRange(arr, off, i);
    }

    /**
     * Unlike trimTrailingBytes, an empty or all-trim range always returns null here.
     */
    public static final byte[] trimLeadingBytes(byte[] arr, int off, int len, byte trim) {
        int i = 0;
        while (i < len && arr[off + i] == trim) {
            i++;
        }
        int newLen = len - i;
        if (newLen == 0) {
            return null;
        }
        return ArrayUtil.copyRange(arr, off + i, newLen);
    }

    // Compares unsigned bytes starting from the last common position and moving backwards.
    public static final int compareBytes(byte[] arr1, int off1, int len1, byte[] arr2, int off2, int len2) {
        // Only the first minLen bytes of each range are compared, and the last differing byte
        // decides: {1,2} against {2,1} compares 2 with 1 and returns 1. When the common part
        // matches, the longer range wins with MAX_VALUE or MIN_VALUE rather than a length
        // difference.
        int minLen = len1 < len2 ? len1 : len2;
        int idx1 = off1 + (minLen - 1);
        int idx2 = off2 + (minLen - 1);
        int remaining = minLen;
        while (remaining-- != 0) {
            byte b = arr1[idx1--];
            byte b2 = arr2[idx2--];
            if (b != b2) {
                // Negative bytes get 256 added so they compare as unsigned; 0x80 (-128) becomes
                // 128 and ranks above 0x7F.
                return ((b < 0 ? b + 256 : b) - (b2 < 0 ? b2 + 256 : b2));
            }
        }
        if (len1 == len2) {
            return 0;
        }
        if (len1 > len2) {
            return Integer.MAX_VALUE;
        }
        return Integer.MIN_VALUE;
    }

    public static final void copyBytes(byte[] arr, int srcOff, int destOff, int len) {
        if (len > 0) {
            // System.arraycopy within one array handles overlapping source and destination as if
            // through a temporary copy.
            System.arraycopy(arr, srcOff, arr, destOff, len);
        }
    }

    // Byte 0: bit 7 set for positive values, low 6 bits hold the scale; then 33 BCD nibbles, inverted for negatives.
    public static String decodeDecimal(byte[] arr, int off, int width, int decimals) {
        int mask;
        // A zero first byte means no value was stored, as encodeDecimal writes all zeros for null
        // or empty input.
        if (arr[off] == 0) {
            return null;
        }
        StringBuffer result = new StringBuffer(36);
        // When bit 7 is clear the digits were stored inverted, and XOR with 15 restores each
        // nibble, so a stored 0xF decodes to 0.
        if ((arr[off] & 0x80) != 0) {
            mask = 0;
        } else {
            result.append('-');
            mask = 15;
        }
        // The scale stored in the low 6 bits must equal decimals; a mismatch yields null rather
        // than a rescaled value.
        int intDigits = arr[off] & 63;
        if (intDigits != decimals) {
            return null;
        }
        boolean leadingZero = true;
        int i = 2;
        while (true) {
            // Integer digits are nibbles 2 up to 33 - decimals, since nibbles 0 and 1 form byte 0.
            // Nibble i lives in byte i/2, in the high half for even i and the low half for odd i.
            if (i >= 34 - intDigits) {
                break;
            }
            int nibble = i % 2 != 0 ? arr[off + i / 2] & 15 : (arr[off + i / 2] >> 4) & 15;
            if (leadingZero && (nibble ^ mask) != 0) {
                leadingZero = false;
            }
            if (!leadingZero) {
                result.append((char) ((nibble ^ mask) + 48));
            }
            i++;
        }
        // If every integer nibble was zero, one '0' is written so the result reads like "0.5".
        if (leadingZero) {
            result.append('0');
        }
        result.append('.');
        // The fraction stops at the first nibble that is not 0..9 after unmasking. For example,
        // 12.5 encoded with decimals 2 holds 1 and 2 in nibbles 30 and 31 and 5 and 0 in nibbles
        // 32 and 33, which decodes to "12.50".
        for (int pos = 34 - intDigits; pos < 34; pos++) {
            int nibble = pos % 2 != 0 ? arr[off + pos / 2] & 15 : (arr[off + pos / 2] >> 4) & 15;
            char c = (char) ((nibble ^ mask) + 48);
            if (c < '0' || c > '9') {
                break;
            }
            result.append(c);
        }
        return result.toString();
    }

    /**
     * Null or empty input returns 17 zero bytes, which decodeDecimal reads back as null. decimals
     * must fit in the low 6 bits (0..63) for decodeDecimal to read it.
     */
    public static byte[] encodeDecimal(String value, int decimals) {
        int mask;
        byte[] bb = new byte[17];
        if (value == null || value.length() == 0) {
            return bb;
        }
        if (value.charAt(0) == '-') {
            // A negative value has bit 7 clear and bit 6 set, and every other byte starts as 0xFF,
            // so unfilled nibbles read as zero after inversion. The '-' itself is later skipped as
            // a non-digit.
            bb[0] = (byte) (64 + decimals);
            mask = 15;
            for (int i = 1; i < 17; i++) {
                bb[i] = -1;
            }
        } else {
            bb[0] = (byte) (192 + decimals);
            mask = 0;
        }
        // 46 is '.'.
        int dotAt = value.indexOf(46);
        if (dotAt >= 0) {
            int k = 0;
            int fracPos = dotAt + 1;
            // Fraction digits fill nibbles from 34 - decimals rightwards. Digits beyond decimals
            // are dropped, not rounded, and non-digits are skipped, so "1.239" with decimals 2
            // stores 2 and 3.
            while (k < decimals && fracPos < value.length()) {
                char number = (char) (value.charAt(fracPos) - '0');
                // number is a char, so a character below '0' wraps to a large value and fails the
                // test like any other non-digit.
                if (number >= 0 && number < '\n') {
                    int kk = (34 - decimals) + k;
                    int nibble = number ^ mask;
                    if (kk % 2 != 0) {
                        bb[kk / 2] = (byte) ((bb[kk / 2] & 240) | nibble);
                    } else {
                        bb[kk / 2] = (byte) ((bb[kk / 2] & 15) | (nibble << 4));
                    }
                    k++;
                }
                fracPos++;
            }
        } else {
            // With no '.', the integer scan starts at the last character of the string.
            dotAt = value.length();
        }
        // Integer digits are written right to left, ending just before the fraction nibbles. The
        // scan stops at nibble 2, so digits beyond 32 - decimals are dropped from the left.
        int nibbleIndex = (34 - decimals) - 1;
        int intPos = dotAt - 1;
        while (nibbleIndex > 1 && intPos >= 0) {
            char number = (char) (value.charAt(intPos) - '0');
            if (number >= 0 && number < '\n') {
                int nibble = number ^ mask;
                if (nibbleIndex % 2 != 0) {
                    bb[nibbleIndex / 2] = (byte) ((bb[nibbleIndex / 2] & 240) | nibble);
                } else {
                    bb[nibbleIndex / 2] = (byte) ((bb[nibbleIndex / 2] & 15) | (nibble << 4));
                }
                nibbleIndex--;
            }
            intPos--;
        }
        return bb;
    }

    // Builds the IEEE 754 bit pattern bit by bit and returns it big-endian.
    public static byte[] encodeDouble(double value) {
        // Special values return fixed bit patterns before the bit arithmetic below runs.
        if (value == Double.POSITIVE_INFINITY) {
            return ByteConverter.longToBytes(9218868437227405312L);
        }
        if (value == Double.NEGATIVE_INFINITY) {
            return ByteConverter.longToBytes(-4503599627370496L);
        }
        if (value == 0.0d) {
            return ByteConverter.longToBytes(0L);
        }
        if (value == -0.0d) {
            return ByteConverter.longToBytes(Long.MIN_VALUE);
        }
        if (value == Double.MAX_VALUE) {
            return ByteConverter.longToBytes(9218868437227405311L);
        }
        if (value == Double.MIN_VALUE) {
            return ByteConverter.longToBytes(1L);
        }
        if (Double.isNaN(value)) {
            return ByteConverter.longToBytes(9221120237041090560L);
        }
        // The sign is kept apart so the rest works on a positive magnitude, and it becomes bit 0
        // of bit2 at the end.
        boolean sign = value < 0.0d;
        if (sign) {
            value = -value;
        }
        // Splits the value into a whole part and a fraction, so 6.25 gives 6 and 0.25.
        double fraction = value % 1.0d;
        double integerPart = value - fraction;
        // bits[0..1023] hold the integer part, bits[1024..] the fraction
        byte[] bits = new byte[1024 + 1024 + 64];
        // Writes the integer part right to left ending at bits[1023], so bits[1023 - k] has weight
        // 2^k. For 6 this leaves ones at 1021 and 1022.
        int bitIndex = 1023;
        double integerRest = integerPart;
        while (true) {
            if (integerRest / 2.0d == 0.0d || bitIndex < 0) {
                break;
            } else if (integerRest % 2.0d == 0.0d) {
                integerRest /= 2.0d;
            } else {
                integerRest = (integerRest - 1.0d) / 2.0d;
                bits[bitIndex] = 1;
            }
            bitIndex--;
        }
        // Fraction bits follow from bits[1024] with weights 2^-1, 2^-2 and so on, found by
        // repeated doubling; 0.25 sets bits[1025].
        double d1 = fraction;
        int i = 1024;
        while (d1 > 0.0d && i < bits.length) {
            d1 *= 2.0d;
            if (d1 >= 1.0d) {
                bits[i] = 1;
                d1 -= 1.0d;
            }
            i++;
        }
        // firstOne is the leading one, with exponent 1023 - firstOne; for 6.25 that is 1021,
        // giving exponent 2.
        int firstOne = 0;
        while (firstOne < bits.length && bits[firstOne] != 1) {
            firstOne++;
        }
        int mHead;
        // For normal numbers the 52 mantissa bits start right after the leading one. Below
        // exponent -1022 they start at the fixed position 2046 used for subnormals.
        if (1023 - firstOne >= -1022) {
            mHead = firstOne + 1;
        } else {
            mHead = 1023 - (-1022 - 1);
        }
        // mBitIndex is the last of the 52 kept bits, and the bit after it decides whether to
        // round.
        int mBitIndex = 51 + mHead;
        // round half to even on the 52-bit mantissa
        if (bits[mBitIndex + 1] == 1) {
            // Rounds up when the guard bit is set and either the last kept bit or any later bit is
            // 1. The carry ripples left and can create a new leading one, so the leading one is
            // searched for again below.
            boolean more_1_bit = bits[mBitIndex] == 1;
            if (!more_1_bit) {
                for (int k = mBitIndex + 2; !more_1_bit && k < bits.length; k++) {
                    more_1_bit = bits[k] == 1;
                }
            }
            boolean increase = more_1_bit;
            int j = mBitIndex;
            while (increase && j >= 0) {
                if (bits[j] == 0) {
                    bits[j] = 1;
                    increase = false;
                } else {
                    bits[j] = 0;
                }
                j--;
            }
        }
        // Starting two places before the old head also catches a carry that moved the leading one
        // up by one place.
        int headIndex = mHead - 2;
        if (headIndex < 0) {
            headIndex = 0;
        }
        while (headIndex < bits.length && bits[headIndex] != 1) {
            headIndex++;
        }
        int exp = 1023 - headIndex;
        // A normal result skips the implicit leading one. A result that is too small is forced
        // into the subnormal layout with biased exponent 0, and one that is too large becomes
        // infinity with the right sign.
        if (exp >= -1022 && exp <= 1023) {
            headIndex++;
        } else if (exp < -1022) {
            exp = -1022 - 1;
            headIndex = 1023 - exp;
        } else if (exp > 1023) {
            return sign ? ByteConverter.longToBytes(-4503599627370496L) : ByteConverter.longToBytes(9218868437227405312L);
        }
        byte[] bit2 = new byte[64];
        int bitCursor = 0;
        if (sign) {
            bit2[0] = 1;
        }
        // The mantissa fills bit2[12..63], the exponent bit2[1..11] and the sign bit2[0].
        int bitPos = 64 - 52;
        while (bitPos < bit2.length && headIndex < bits.length) {
            bit2[bitPos] = bits[headIndex];
            headIndex++;
            bitPos++;
        }
        // The biased exponent is written least significant bit first from bit2[11] down; 6.25
        // gives 1025, which is 10000000001 in binary.
        int biasedExp = exp + 1023;
        int expBit = 11;
        while (biasedExp > 0) {
            bit2[expBit] = (byte) (biasedExp % 2);
            biasedExp /= 2;
            expBit--;
        }
        byte[] result = new byte[8];
        // Packs the 64 bits most significant first, so result[0] holds the sign and the top
        // exponent bits.
        for (int b = 0; b < 8; b++) {
            for (int j = 0; j < 8; j++) {
                result[b] = (byte) (result[b] << 1);
                result[b] = (byte) (result[b] + bit2[bitCursor]);
                bitCursor++;
            }
        }
        return result;
    }

    // Decodes a big-endian IEEE 754 double; the source bytes are shifted to zero in the process.
    public static double decodeDouble(byte[] arr, int off, int len) {
        byte[] value = new byte[1024 + 1024 + 54];
        int valueSize = value.length;
        int pointIndex = 1024;
        byte[] bBits = new byte[64];
        int i = 0;
        int offset = 0;
        // Each byte is read low bit first into positions offset+7 down to offset, so bBits holds
        // the sign at 0, the exponent at 1..11 and the mantissa at 12..63. bBits has room for 8
        // bytes.
        while (i < len) {
            for (int j = 0; j < 8; j++) {
                bBits[offset + (7 - j)] = (byte) (arr[off + i] & 1);
                arr[off + i] = (byte) (arr[off + i] >>> 1);
            }
            offset += 8;
            i++;
        }
        int biasedExp = 0;
        for (int ii = 1; ii < 12; ii++) {
            biasedExp = (biasedExp << 1) + bBits[ii];
        }
        // exp is the unbiased exponent; a biased value of 1025 gives 2.
        int exp = biasedExp - 1023;
        int pos = pointIndex - exp;
        if (exp >= -1022 && exp <= 1023) {
            value[pos] = 1;
            pos++;
        }
        int firstOne = pos;
        boolean firstZero = bBits[12] == 0;
        value[pos] = bBits[12];
        int j = 13;
        pos++;
        boolean allZero = true;
        while (j < bBits.length && pos < valueSize) {
            if (bBits[j] == 1) {
                allZero = false;
            }
            value[pos] = bBits[j];
            j++;
            pos++;
        }
        while (firstOne < valueSize && value[firstOne] != 1) {
            firstOne++;
        }
        int firstOneExp = pointIndex - firstOne;
        if (exp < -1022 || exp <= 1023) {
            int shift;
            double mantissa;
            // Normal exponents add the implicit 1 and give bBits[12] weight 2^-1. Otherwise
            // bBits[12] weighs 2^0 with no implicit 1, which at exp -1023 equals the subnormal
            // value 0.f × 2^-1022.
            if (exp >= -1022 && exp <= 1023) {
                shift = -1;
                mantissa = 1.0d;
            } else {
                shift = 0;
                mantissa = 0.0d;
            }
            for (int index = 12; index < bBits.length; index++) {
                if (bBits[index] == 1) {
                    // For 6.25, exp is 2 and bits 12 and 15 are set, so 1 + 0.5 + 0.0625 = 1.5625,
                    // and times 4 that is 6.25.
                    mantissa += Math.pow(2.0d, (shift + 12) - index);
                }
            }
            double result = mantissa * Math.pow(2.0d, (double) exp);
            return bBits[0] == 1 ? -result : result;
        } else if (firstZero && allZero) {
            return bBits[0] == 1 ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        } else {
            double nan = !firstZero && allZero && bBits[0] == 1 ? Double.NaN : Double.NaN;
            return bBits[0] == 1 ? -nan : nan;
        }
    }

    /**
     * Renders value as ISO8859_1 text in len bytes. Text of exactly len bytes is used as is,
     * shorter text is right-aligned with spaces, and null becomes all spaces. Longer text is cut
     * when only trailing fraction zeros overflow, or otherwise rewritten in scientific form. It
     * returns null if it already contains 'E' (69) or cannot be fitted.
     */
    public static final byte[] encodeBigDecimal(BigDecimal value, int len) {
        byte[] result = null;
        byte[] text = value == null ? CipherDefaults.EMPTY_BYTES : StringCodec.encode(value.toString(), "ISO8859_1");
        if (text.length == len) {
            result = text;
        } else if (text.length < len) {
            byte[] padded = new byte[len];
            int denc = padded.length - text.length;
            for (int i = 0; i < denc; i++) {
                padded[i] = 32;
            }
            System.arraycopy(text, 0, padded, denc, text.length);
            result = padded;
        } else if (ArrayUtil.indexOfByte(text, (byte) 69) < 0) {
            // Trailing fraction zeros carry no value, so if the text up to the last nonzero digit
            // fits, it is cut to len bytes; "1.500" with len 3 gives "1.5".
            if (value.scale() > 0 && text[text.length - 1] == 48) {
                int upEnd = text.length - 2;
                while (text[upEnd] == 48) {
                    upEnd--;
                }
                if (text[upEnd] == 46) {
                    upEnd--;
                }
                if (upEnd + 1 <= len) {
                    return ArrayUtil.copyRange(text, 0, len);
                }
            }
            if (len > 2) {
                // fall back to scientific notation
                StringBuffer sb = new StringBuffer(len);
                boolean negate = value.signum() == -1;
                if (negate) {
                    value = value.negate();
                }
                // Keeps only digits, dropping the sign, the '.' and leading zeros, so "0.00123"
                // gives "123".
                for (int i = 0; i < text.length; i++) {
                    byte j = text[i];
                    if (j >= 48 && j <= 57 && (j != 48 || sb.length() > 0)) {
                        sb.append((char) (text[i] & 255));
                    }
                }
                // e counts powers of ten until the magnitude lies in [1, 10): 12345.6 gives 4 and
                // 0.00123 gives -3. Rounding mode 1 in divide is BigDecimal.ROUND_DOWN.
                BigDecimal n10 = new BigDecimal("10");
                int e = 0;
                if (value.doubleValue() >= 10.0d) {
                    do {
                        e++;
                        value = value.divide(n10, 1);
                    } while (value.doubleValue() >= 10.0d);
                } else if (value.doubleValue() < 1.0d) {
                    do {
                        e--;
                        value = value.multiply(n10);
                    } while (value.doubleValue() < 1.0d);
                }
                // Puts the point after the first digit, so "123" becomes "1.23", and with e of -3
                // later "1.23E-3".
                sb.insert(1, '.');
                if (negate) {
                    sb.insert(0, '-');
                }
                // needed is the length of "E" plus the exponent, and stays 0 when e is 0.
                int needed = 0;
                if (e > 0) {
                    needed = new StringBuffer().append("E").append(e).toString().length();
                } else if (e < 0) {
                    needed = new StringBuffer().append("E").append(e).toString().length();
                }
                // At least two characters must remain besides the exponent. Digits are cut, not
                // rounded, to make room, and spaces are then added at the front.
                if (len - needed > 1) {
                    if (len - sb.length() - needed < 0) {
                        sb.setLength(len - needed);
                    }
                    if (e > 0) {
                        sb.append(new StringBuffer().append("E").append(e).toString());
                    } else if (e < 0) {
                        sb.append(new StringBuffer().append("E").append(e).toString());
                    }
                    int pad = len - sb.length();
                    while (--pad > 0) {
                        sb.insert(0, ' ');
                    }
                    result = StringCodec.encode(sb.toString(), "ISO8859_1");
                }
            }
        }
        return result;
    }
}
