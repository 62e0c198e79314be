package com.valsalia.xml;

import java.io.UnsupportedEncodingException;

/**
 * Decodes bytes through a named charset and checks that every decoded char is allowed in XML.
 */
public final class CharsetTextDecoder
  implements Transcoder
{
  private String charsetName;

  public int getInputBlockSize()
  {
    return 1;
  }

  public int getOutputBlockSize()
  {
    return 2;
  }

  protected CharsetTextDecoder(String charsetName)
  {
    this.charsetName = charsetName;
  }

  /**
   * An unsupported charset name falls back to the platform default charset without reporting it.
   */
  private String decodeString(byte[] bytes, int offset, int length)
  {
    if (this.charsetName != null) {
      try {
        return new String(bytes, offset, length, this.charsetName);
      }
      catch (UnsupportedEncodingException exc) {
      }
    }
    return new String(bytes, offset, length);
  }

  /**
   * Input is capped at two bytes per output char, so outLength 10 limits input to 20 bytes.
   * ioInfo[0] receives the bytes consumed and ioInfo[1] the chars produced.
   */
  public void decode(byte inBytes[], int inOffset, int inLength, char outCharArray[], int outOffset, int outLength, int ioInfo[])
    throws XmlException
  {
    if (inLength >> 1 > outLength) {
      inLength = outLength << 1;
    }
    String str = decodeString(inBytes, inOffset, inLength);
    int strLen = str.length();
    // A lone trailing '?' that comes from a high-bit byte is taken to be an incomplete multibyte
    // sequence. It is dropped, together with one input byte, so the next call can decode it again.
    if ((str.charAt(strLen - 1) == '?') && (strLen > 1) && (str.charAt(strLen - 2) != '?') && ((inBytes[(inOffset + inLength - 1)] & 0x80) != 0))
    {
      strLen--;
      inLength--;
    }
    str.getChars(0, strLen, outCharArray, outOffset);
    ioInfo[0] = inLength;
    ioInfo[1] = strLen;
    // Chars below space other than tab, newline and carriage return are rejected, and so are
    // surrogates and U+FFFE/U+FFFF.
    for (int i = 0; i < strLen; i++) {
      char c = outCharArray[(outOffset + i)];
      if (c >= ' ') {
        if ((c > 55295) && ((c < 57344) || (c > 65533)) && ((c < 65536) || (c > 1114111)))
        {
          throw new XmlException(2, "err:XQST0090", new StringBuffer()
            .append("Illegal XML character: 0x")
            .append(Integer.toHexString(c))
            .toString());
        }
      } else {
        switch (c) {
        case '\t':
        case '\n':
        case '\r':
          break;
        default:
          throw new XmlException(2, "err:XQST0090", new StringBuffer()
            .append("Illegal XML character: 0x")
            .append(Integer.toHexString(c))
            .toString());
        }
      }
    }
  }

  /**
   * Same truncation and trailing-byte handling as decode, but with no XML character check.
   */
  public void encode(byte inBytes[], int inOffset, int inLength, char outArray[], int outOffset, int outLength, int ioInfo[])
  {
    if (inLength >> 1 > outLength) {
      inLength = outLength << 1;
    }
    String str = decodeString(inBytes, inOffset, inLength);
    int strLen = str.length();
    if ((str.charAt(strLen - 1) == '?') && (strLen > 1) && (str.charAt(strLen - 2) != '?') && ((inBytes[(inOffset + inLength - 1)] & 0x80) != 0))
    {
      strLen--;
      inLength--;
    }
    str.getChars(0, strLen, outArray, outOffset);
    ioInfo[0] = inLength;
    ioInfo[1] = strLen;
  }
}
