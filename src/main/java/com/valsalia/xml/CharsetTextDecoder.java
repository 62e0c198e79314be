package com.valsalia.xml;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes bytes through a named charset (java.nio.charset) and checks that every decoded char is
 * allowed in XML. For the charsets whose characters take a varying number of bytes.
 */
public final class CharsetTextDecoder
  implements Transcoder
{
  private final Charset charset;

  public int getInputBlockSize()
  {
    return 1;
  }

  public int getOutputBlockSize()
  {
    return 2;
  }

  /**
   * @throws XmlException when the charset is not known
   */
  protected CharsetTextDecoder(String charsetName) throws XmlException
  {
    Charset cs = null;
    try {
      cs = Charset.forName(charsetName);
    }
    catch (IllegalArgumentException e) {
      try {
        cs = Charset.forName(charsetName.replace('_', '-'));
      }
      catch (IllegalArgumentException e2) {
        throw new XmlException(2, "3", "Unsupported encoding: " + charsetName);
      }
    }
    this.charset = cs;
  }

  /**
   * Decodes the longest prefix of whole characters; bytes of a character cut off at the end are
   * left for the next call. ioInfo[0] receives the bytes consumed and ioInfo[1] the chars produced.
   */
  public void decode(byte inBytes[], int inOffset, int inLength, char outCharArray[], int outOffset, int outLength, int ioInfo[])
    throws XmlException
  {
    int bad = run(inBytes, inOffset, inLength, outCharArray, outOffset, outLength, ioInfo);
    if (bad >= 0) {
      throw new XmlException(2, "err:XQST0090", "Invalid " + charset.name() + " input"
        + (bad > 0 ? ": illegal XML character 0x" + Integer.toHexString(bad) : ""));
    }
  }

  /**
   * Same as decode, but stops quietly before bad input or a char XML does not allow, and after the
   * first '&gt;'.
   */
  public void encode(byte inBytes[], int inOffset, int inLength, char outArray[], int outOffset, int outLength, int ioInfo[])
  {
    run(inBytes, inOffset, inLength, outArray, outOffset, outLength, ioInfo);
    for (int i = 0; i < ioInfo[1]; i++) {
      if (outArray[outOffset + i] == '>') {
        // the bytes of the chars up to the '>' (re-encoded, as the charset may be any width)
        int bytes = charset.encode(CharBuffer.wrap(outArray, outOffset, i + 1)).remaining();
        ioInfo[0] = Math.min(bytes, ioInfo[0]);
        ioInfo[1] = i + 1;
        break;
      }
    }
  }

  /**
   * @return -1 when all went well, 0 for malformed input, else the char XML does not allow;
   *     ioInfo holds what was decoded before the problem
   */
  private int run(byte[] in, int inOffset, int inLength, char[] out, int outOffset, int outLength, int[] ioInfo)
  {
    CharsetDecoder decoder = charset.newDecoder()
      .onMalformedInput(CodingErrorAction.REPORT)
      .onUnmappableCharacter(CodingErrorAction.REPLACE);
    ByteBuffer src = ByteBuffer.wrap(in, inOffset, inLength);
    CharBuffer dst = CharBuffer.wrap(out, outOffset, outLength);
    CoderResult result = decoder.decode(src, dst, false);
    int produced = dst.position() - outOffset;
    ioInfo[0] = src.position() - inOffset;
    ioInfo[1] = produced;
    for (int i = 0; i < produced; i++) {
      char c = out[outOffset + i];
      if (c < ' ' ? (c != '\t' && c != '\n' && c != '\r') : (c == 0xFFFE || c == 0xFFFF)) {
        ioInfo[1] = i;
        ioInfo[0] = charset.encode(CharBuffer.wrap(out, outOffset, i)).remaining();
        return c;
      }
    }
    return result.isMalformed() && produced == 0 ? 0 : -1;
  }
}
