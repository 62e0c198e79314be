/*
 * Translates bytes to chars through a per-encoding table from StringCodec, one byte in and one
 * char out. decode throws on control characters that XML does not allow, while encode stops on
 * them or just after the first '>'. Both write the consumed and produced counts into counter, so
 * the caller can resume from there.
 */
package com.valsalia.xml;

import com.valsalia.global.StringCodec;

public final class XmlCharDecoder
  implements Transcoder
{
  private char[] charTable;
  private byte[] byteTable;

  public int getInputBlockSize()
  {
    return 1;
  }

  public int getOutputBlockSize() {
    return 1;
  }

  public XmlCharDecoder(int encoding)
  {
    charTable = StringCodec.getCharTable(encoding);
    byteTable = StringCodec.getByteTable(encoding);
  }

  // counter[0] receives the number of bytes read, counter[1] the number of chars written
  public void decode(byte[] src, int srcOffset, int srcLen, char[] dest, int destOffset, int destLen, int[] counter)
    throws XmlException
  {
    int i = 0; int j = 0;
    for (; (i < srcLen) && (j < destLen); 
      i++)
    {
      // Masking with 0xFF turns a negative byte such as -1 into index 255.
      char c = charTable[(src[(srcOffset + i)] & 0xFF)];

      // With srcLen 5 and destLen 3, the loop ends after 3 bytes and counter holds 3 and 3.
      if (c >= ' ')
      {
        dest[(destOffset + j)] = c;
        j++;
      }
      else
      {
        switch (c) {
        case '\t':
        case '\n':
        case '\r':
          dest[(destOffset + j)] = c;
          j++;
          break;
        default:
          throw new XmlException(2, "err:XQST0090", new StringBuffer().append("Illegal XML character: 0x").append(Integer.toHexString(c)).toString());
        }
      }
    }

    counter[0] = i;
    counter[1] = j;
  }

  // Stops after the first '>' or before a control character that XML does not allow
  public void encode(byte[] src, int srcOffset, int srcLen, char[] dest, int destOffset, int destLen, int[] counter)
  {
    int i = 0; int j = 0;
    for (; (i < srcLen) && (j < destLen); 
      i++)
    {
      char c = charTable[(src[(srcOffset + i)] & 0xFF)];

      if (c >= ' ')
      {
        dest[(destOffset + j)] = c;
        j++;

        if (c == '>')
        {
          // break skips the loop increment, so i is bumped here to count the '>'; for input a>b
          // the counts are 2 and 2.
          i++;
          break;
        }
      }
      else
      {
        switch (c) {
        case '\t':
        case '\n':
        case '\r':
          dest[(destOffset + j)] = c;
          j++;
          break;
        default:
          // The rejected byte is not counted, so a caller resuming at counter[0] meets it again.
          counter[0] = i;
          counter[1] = j;
          return;
        }
      }
    }

    counter[0] = i;
    counter[1] = j;
  }
}
