package com.valsalia.concurrent;

import java.sql.SQLException;

class StatementSource extends DelegatingResult {

  private BufferSource source;
  private long position = -1;

  protected StatementSource(EntryReader reader, BufferSource buffer) throws
      SQLException {
    super(reader);
    source = buffer;
  }

  protected long getPosition() throws SQLException {
    return source.position();
  }

  protected void setPosition(long offset) throws SQLException {
    source.sync();
    delegate.setPosition(offset);
  }

  public void setOffset(long offset) throws SQLException {
    position = offset;
  }

  public int read(byte buffer[], int offset, int length) throws SQLException {
    source.ensureLength(position + length);
    delegate.setOffset(position);
    int read = delegate.read(buffer, offset, length);
    if (read > 0)
      position += read;
    return read;
  }

  public void write(byte buffer[], int offset, int length) throws SQLException {
    source.ensureLength(position + length);
    delegate.setOffset(position);
    delegate.write(buffer, offset, length);
    position += length;
  }
}
