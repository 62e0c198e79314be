package com.valsalia.xml;

/**
 * Transcoder for UTF-8. A character takes one to four bytes (a four-byte one becomes a surrogate
 * pair), so byte and char offsets do not map one to one: the block sizes differ and the reader
 * keeps block maps.
 */
public final class Utf8Decoder implements Transcoder {

	public int getInputBlockSize() {
		return 1;
	}

	public int getOutputBlockSize() {
		return 2;
	}

	/**
	 * Decodes the longest prefix of whole characters that fits; a sequence cut off at the end of
	 * the input is left for the next call. aux[0] receives the bytes consumed, aux[1] the chars
	 * produced.
	 */
	public void decode(byte[] input, int inputIndex, int inputLength, char[] output, int outputIndex,
			int outputLength, int[] aux) throws XmlException {
		run(input, inputIndex, inputLength, output, outputIndex, outputLength, aux, true);
	}

	/**
	 * As decode, but stops after the first '&gt;' and, without throwing, before the first byte
	 * that is not valid UTF-8 or not an XML character.
	 */
	public void encode(byte[] input, int inputIndex, int inputLength, char[] output, int outputIndex,
			int outputLength, int[] aux) {
		try {
			run(input, inputIndex, inputLength, output, outputIndex, outputLength, aux, false);
		} catch (XmlException e) {
			// not thrown when strict is false
		}
	}

	private static void run(byte[] in, int inOff, int inLen, char[] out, int outOff, int outLen, int[] aux,
			boolean strict) throws XmlException {
		int i = 0;
		int o = 0;
		while (i < inLen && o < outLen) {
			int b = in[inOff + i] & 0xFF;
			int need;
			int cp;
			if (b < 0x80) {
				need = 0;
				cp = b;
			} else if (b >= 0xC2 && b <= 0xDF) {
				need = 1;
				cp = b & 0x1F;
			} else if (b >= 0xE0 && b <= 0xEF) {
				need = 2;
				cp = b & 0x0F;
			} else if (b >= 0xF0 && b <= 0xF4) {
				need = 3;
				cp = b & 0x07;
			} else {
				if (!strict) {
					break;
				}
				throw new XmlException(2, "err:XQST0090", "Invalid UTF-8 byte: 0x" + Integer.toHexString(b));
			}
			if (i + need >= inLen) {
				// cut off: left for the next call
				break;
			}
			boolean bad = false;
			for (int k = 1; k <= need; k++) {
				int c = in[inOff + i + k] & 0xFF;
				if ((c & 0xC0) != 0x80) {
					bad = true;
					break;
				}
				cp = (cp << 6) | (c & 0x3F);
			}
			// overlong forms, surrogates and code points past U+10FFFF
			if (!bad && ((need == 2 && cp < 0x800) || (need == 3 && (cp < 0x10000 || cp > 0x10FFFF))
					|| (cp >= 0xD800 && cp <= 0xDFFF))) {
				bad = true;
			}
			if (bad) {
				if (!strict) {
					break;
				}
				throw new XmlException(2, "err:XQST0090", "Invalid UTF-8 sequence at byte 0x" + Integer.toHexString(b));
			}
			if (!isXmlChar(cp)) {
				if (!strict) {
					break;
				}
				throw new XmlException(2, "err:XQST0090", "Illegal XML character: 0x" + Integer.toHexString(cp));
			}
			if (cp >= 0x10000) {
				if (o + 1 >= outLen) {
					break;
				}
				cp -= 0x10000;
				out[outOff + o++] = (char) ((cp >> 10) + 0xD800);
				out[outOff + o++] = (char) ((cp & 0x3FF) + 0xDC00);
			} else {
				out[outOff + o++] = (char) cp;
			}
			i += need + 1;
			if (!strict && cp == '>') {
				break;
			}
		}
		aux[0] = i;
		aux[1] = o;
	}

	/**
	 * Tab, line feed, carriage return, and the code points from space up that are not surrogates,
	 * U+FFFE or U+FFFF.
	 */
	static boolean isXmlChar(int cp) {
		if (cp < 0x20) {
			return cp == 0x9 || cp == 0xA || cp == 0xD;
		}
		return cp <= 0xD7FF || (cp >= 0xE000 && cp <= 0xFFFD) || (cp >= 0x10000 && cp <= 0x10FFFF);
	}
}
