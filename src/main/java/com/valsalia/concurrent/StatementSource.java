/*
 * Reads and writes the DelegatingResult target at its own position, first asking the BufferSource
 * to cover the bytes involved. seek only stores the position, and each read or write seeks the
 * target before using it.
 */
package com.valsalia.concurrent;

import java.sql.SQLException;

class StatementSource extends DelegatingResult {

  private BufferSource source;
  /**
   * Stays -1 until seek is called.
   */
  private long position = -1;

  protected StatementSource(EntryReader reader, BufferSource buffer) throws
      SQLException {
    super(reader);
    source = buffer;
  }

  public long length() throws SQLException {
    return source.position();
  }

  public void setLength(long offset) throws SQLException {
    source.sync();
    target.setLength(offset);
  }

  public void seek(long offset) throws SQLException {
    position = offset;
  }

  public int read(byte buffer[], int offset, int length) throws SQLException {
    source.ensureLength(position + length);
    target.seek(position);
    int read = target.read(buffer, offset, length);
    // Only positive counts advance the position, so a -1 at the end of data leaves it unchanged.
    if (read > 0)
      position += read;
    return read;
  }

  public void write(byte buffer[], int offset, int length) throws SQLException {
    source.ensureLength(position + length);
    target.seek(position);
    target.write(buffer, offset, length);
    position += length;
  }
}
