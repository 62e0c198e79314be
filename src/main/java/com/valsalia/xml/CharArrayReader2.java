package com.valsalia.xml;

/**
 * Reads chars in the range from offset to offset+count of a shared array without copying it.
 */
final class CharArrayReader2 implements CharSource {
  private int position;
  private char[] chars;
  private int offset;
  private int limit;

  public CharArrayReader2(char[] ca) {
    this(ca, 0, ca.length);
  }

  public CharArrayReader2(char[] ca, int offset, int count) {
    chars = ca;
    this.offset = offset;
    limit = (offset + count);
  }

  protected CharArrayReader2 subReader(int position1, int len) {
    return new CharArrayReader2(chars, this.offset + position1, len);
  }

  /**
   * Returns -1 once the position reaches limit; otherwise copies at most the remaining chars and
   * advances.
   */
  public int read(char[] ca, int offset1, int count) throws XmlException {
    if (position >= limit) return -1;
    if (position + count > limit) {
      count = limit - position;
    }
    System.arraycopy(chars, position + offset, ca, offset1, count);
    position += count;
    return count;
  }

  // moves the read position back by up to the given number of chars
  public int skip(int bytes) {
    if (position - offset < bytes) {
      bytes = position - offset;
    }
    position -= bytes;
    return bytes;
  }
}
