package com.valsalia.xml;

/**
 * Reads the chars from offset to offset+count of a shared array without copying it; positions are
 * relative to offset.
 */
final class CharArrayReader2 implements CharSource {
  private int position;
  private final char[] chars;
  private final int offset;
  private final int count;

  public CharArrayReader2(char[] ca) {
    this(ca, 0, ca.length);
  }

  public CharArrayReader2(char[] ca, int offset, int count) {
    chars = ca;
    this.offset = offset;
    this.count = count;
  }

  /**
   * A reader over the chars from position1 to position1+len of this one.
   */
  protected CharArrayReader2 subReader(int position1, int len) {
    return new CharArrayReader2(chars, this.offset + position1, len);
  }

  /**
   * Returns -1 once the position reaches the end; otherwise copies at most the remaining chars and
   * advances.
   */
  public int read(char[] ca, int offset1, int n) throws XmlException {
    if (position >= count) return -1;
    if (position + n > count) {
      n = count - position;
    }
    System.arraycopy(chars, position + offset, ca, offset1, n);
    position += n;
    return n;
  }

  // moves the read position back by up to the given number of chars
  public int skip(int n) {
    if (position < n) {
      n = position;
    }
    position -= n;
    return n;
  }
}
