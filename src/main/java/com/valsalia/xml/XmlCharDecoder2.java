/*
 * Turns bytes into chars one for one by keeping the low 7 bits of each byte, accepting printable
 * characters plus tab, line feed and carriage return. decode throws XmlException on any other
 * control character, while encode stops without error there and also stops after the first '>'.
 * Both stop when either the input or the output room runs out, and report the bytes consumed in
 * uc[0] and the chars written in uc[1], so uc needs at least two slots.
 */
package com.valsalia.xml;

/**
 * 7-bit character decoder for XML input
 */

public final class XmlCharDecoder2 implements Transcoder {
    /*
    * block size
    */
    public int getInputBlockSize() {
        // One byte in gives one char out, matching the one-for-one loops below.
        return 1;
    }

    public int getOutputBlockSize() {
        return 1;
    }

    /*
    * decode
    */
    public void decode(byte[] b, int bi, int bcount, char[] c, int ci, int ccount, int[] uc) throws XmlException {
        int i = 0;

        int j = 0;

        // Ends at whichever runs out first; e.g. 5 legal bytes with room for 3 chars gives uc =
        // {3, 3}, leaving 2 bytes for the next call.
        for (; (i < bcount) && (j < ccount); i++) {
            // A byte with the top bit set loses that bit, e.g. 0xC1 becomes 0x41, 'A', so bytes
            // above 0x7F are not rejected here.
            char ch = (char) (0x007f & b[bi + i]); // keep the low 7 bits

            if (ch >= 0x0020) {
                c[ci + j++] = ch;
            } else {
                switch (ch) {
                    case 0x0009:
                    case 0x000a:
                    case 0x000d:
                        c[ci + j++] = ch;
                        break;
                    default:
                        // Thrown before uc is written, so the caller gets no count of the
                        // characters decoded before the bad byte.
                        throw new XmlException(2, "err:XQST0090",
                                "Illegal XML character: 0x"
                                        + Integer.toHexString(ch));
                }
            }
        }

        uc[0] = i;
        uc[1] = j;
    }

    /*
    * decode up to and including the first '>', stopping silently at an illegal character
    */
    public void encode(byte[] b, int bi, int bcount, char[] c, int ci, int ccount, int[] uc) {
        int i = 0;
        int j = 0;

        for (; (i < bcount) && (j < ccount); i++) {
            char ch = (char) (0x007f & b[bi + i]); // keep the low 7 bits

            if (ch >= 0x0020) {
                c[ci + j++] = ch;

                if (ch == 0x003e) { // stop after '>'
                    // Counts the '>' as consumed; e.g. the bytes "<a>b" give uc = {3, 3}, leaving
                    // 'b' unread.
                    i++;

                    break;
                }
            } else {
                switch (ch) {
                    case 0x0009:
                    case 0x000a:
                    case 0x000d:
                        c[ci + j++] = ch;
                        break;
                    default:
                        // The illegal byte is not counted, so a following call that starts at it
                        // stops at once with uc = {0, 0}.
                        uc[0] = i;
                        uc[1] = j;

                        return;
                }
            }
        }

        uc[0] = i;
        uc[1] = j;
    }
}
