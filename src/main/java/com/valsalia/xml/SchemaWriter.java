package com.valsalia.xml;

import java.sql.SQLException;

import com.valsalia.concurrent.EntryReader;
import com.valsalia.global.CharArrayBuffer;

/**
 * Implementations append their text to the buffer and then write it out through the reader in the
 * given encoding.
 */
interface SchemaWriter {
  public abstract void writeTo(EntryReader reader, CharArrayBuffer buffer, String encoding) throws SQLException;
}
