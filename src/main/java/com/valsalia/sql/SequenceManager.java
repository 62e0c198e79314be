/*
 * Creates, drops, alters and reads sequence files, each of which begins with a fixed 39-byte
 * header. A shared static table caches one SequenceGenerator per sequence and also serves as a
 * lock: a thread claims a key by putting the placeholder under it. Create, drop and alter remove
 * that key when they finish. getSequence loads a generator on first use, while readSequenceState
 * reads the header and writes the next value back.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.BlockLock;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.EntryReader;
import com.valsalia.concurrent.SourceFactory;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.HashTable;
import com.valsalia.global.IntObjectMap;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.Column;

import java.sql.SQLException;

public class SequenceManager
{
  /**
   * Shared by all connections; a value is a SequenceGenerator, the placeholder, or null after a
   * failed load.
   */
  private static transient HashTable sequenceCache = new HashTable(200, true);

  // Marks an entry that is being loaded or locked by another thread.
  private static final transient Object placeholder = new Object();

  /**
   * The caller whose putIfAbsent finds no entry loads the generator from the file and publishes
   * it. Other callers return the published generator, or poll every 5 ms while the placeholder
   * remains, with no time limit; interrupts during the wait are swallowed.
   */
  protected static SequenceGenerator getSequence(SequenceFunction function)
    throws SQLException
  {
    while (true) {
      Object entry = sequenceCache.putIfAbsent(function.sequenceName, placeholder);
      if (entry == null)
        try {
          SequenceGenerator state = new SequenceGenerator();
          readCurrentValue(function, state);
          sequenceCache.put(function.sequenceName, state);
          return state;
        } catch (SQLException e) {
          // The placeholder is replaced before rethrowing, so the failed load does not leave it
          // behind.
          sequenceCache.put(function.sequenceName, null);
          throw e;
        }
      if ((entry instanceof SequenceGenerator)) {
        return (SequenceGenerator)entry;
      }
      try {
        Thread.sleep(5L);
      }
      catch (InterruptedException e) {
      }
    }
  }

  /**
   * Polls under the table's monitor until key is free or holds only a cached generator, then
   * claims it with the placeholder and returns true. At least one attempt is made, and timeout
   * falls by 5 after each completed sleep; example: timeout 12 allows attempts at 12, 7 and 2
   * before false. An interrupted sleep does not lower it.
   */
  protected static final boolean waitForSequenceLock(HashTable table, String key, int timeout)
  {
    do
    {
      synchronized (table) {
        Object entry = table.get(key);
        // A cached sequence state is overwritten, so the entry must be removed afterwards to force
        // a reload.
        if ((entry == null) || ((entry instanceof SequenceGenerator))) {
          table.put(key, placeholder);
          return true;
        }
      }
      try {
        Thread.sleep(5L);
        timeout -= 5;
      }
      catch (InterruptedException e)
      {
      }
    } while (timeout > 0);
    return false;
  }

  private static byte[] serializeSequenceHeader(SequenceOptions header) throws SQLException {
    // Layout: type at 0 (4 bytes); increment at 4, start at 12, minimum at 20 and maximum at 28 (8
    // bytes each); cache size at 36 (2 bytes); byte 38 is 1 only for a cycling sequence.
    byte[] data = new byte[39];
    ByteConverter.writeValue(header.sqlType, data, 0, 4);
    ByteConverter.writeValue(header.increment, data, 4, 8);
    ByteConverter.writeValue(header.start, data, 12, 8);
    ByteConverter.writeValue(header.minValue, data, 20, 8);
    ByteConverter.writeValue(header.maxValue, data, 28, 8);
    ByteConverter.writeValue(header.cacheSize, data, 36, 2);
    if (header.cycle) {
      data[38] = 1;
    }
    return data; } 
  private static void deserializeSequenceHeader(SequenceOptions header, byte[] data) throws SQLException { header.sqlType = ByteConverter.readInt(data, 0, 4);
    header.increment = ByteConverter.readLong(data, 4, 8);
    header.start = ByteConverter.readLong(data, 12, 8);
    header.minValue = ByteConverter.readLong(data, 20, 8);
    header.maxValue = ByteConverter.readLong(data, 28, 8);
    header.cacheSize = ByteConverter.readInt(data, 36, 2);
    // A stored cache size of 0 or less reads back as 1.
    if (header.cacheSize <= 0) header.cacheSize = 1;
    header.cycle = (data[38] != 0); } 
  protected static BlockLock getSequenceFile(AbstractConnection connection, Column name) throws SQLException {
    // When the connection root is a file, sequences are placed relative to its folder.
    BlockLock location = connection.getConnectionInfo().rootFile;
    if ((location != null) && (location.isFile())) {
      location = location.getParent();
    }
    // A catalog that is a database file (an Access .mdb) keeps its SEQ files in its folder.
    BlockLock catalog = connection.getCatalogFile(name.getCatalog() != null ? name.getCatalog() : connection.getCatalog(), null);
    if (catalog.isFile()) {
      return catalog.createSibling(name.getName(), "SEQ");
    }
    return AbstractConnection.resolveFile(connection, location, name, "SEQ", false); } 
  protected static int createSequence(AbstractConnection connection, boolean ifNotExists, Column name, IntObjectMap options) throws SQLException {
    SequenceOptions header = SequenceOptions.fromOptions(options);
    BlockLock file = getSequenceFile(connection, name);

    // An existing file gives 0 under IF NOT EXISTS and an error otherwise; a directory of that
    // name is always an error.
    if (file.exists()) {
      if (file.isFile()) {
        if (ifNotExists) return 0;
        throw SQLState.SQLException("Failed to create sequence " + file + " because it exists.", 786710);
      }

      throw SQLState.SQLException("Failed to create sequence " + file + " because there is a directory with the same name.", 245760);
    }

    String key = TableHandle.cacheKeyOf(file, connection.getTimeout());
    try {
      // Claiming the key makes other callers of waitForSequenceLock wait while the file is created
      // and its header written; the finally releases the key on every path.
      if (!waitForSequenceLock(sequenceCache, key, connection.getConnectionInfo().lockTimeout)) {
        throw SQLState.SQLException("Failed to create sequence " + file + " because it's open.", 4097);
      }
      SourceFactory.create(file, null, connection.getTimeout(), connection.getConnectionInfo());
      EntryReader reader = SourceFactory.open(file, 1, connection.getTimeout(), new CacheSettings(0, null, null, null));
      try
      {
        reader.writeFully(0L, serializeSequenceHeader(header));
      } finally {
        reader.close();
        reader = null;
      }
      return 1;
    } finally {
      sequenceCache.remove(key);
    }
  }
  /**
   * Returns 1 after deleting and 0 when the file is absent under IF EXISTS; the file is deleted
   * only once the key is claimed.
   */
  protected static final int dropSequence(AbstractConnection connection, boolean ifExists, Column name) throws SQLException {
    BlockLock file = getSequenceFile(connection, name);
    if (!file.exists()) {
      if (ifExists) return 0;
      throw SQLState.SQLException("Failed to drop sequence " + file + " because it doesn't exist.", 212992);
    }if (!file.isFile()) {
      throw SQLState.SQLException("Failed to drop sequence " + file + " because it is a directory, not a file.", 212992);
    }

    String key = TableHandle.cacheKeyOf(file, connection.getTimeout());
    try {
      if (!waitForSequenceLock(sequenceCache, key, connection.getConnectionInfo().lockTimeout)) {
        throw SQLState.SQLException("Failed to drop sequence " + file + " because it's open.", 4097);
      }
      file.delete();
      return 1;
    } finally {
      sequenceCache.remove(key);
    }
  }
  /**
   * Reads the existing header, merges the new options into it and rewrites all 39 bytes in place
   * while holding the key; a header shorter than 39 bytes is rejected as invalid.
   */
  protected static int alterSequence(AbstractConnection connection, Column name, IntObjectMap options) throws SQLException {
    BlockLock file = getSequenceFile(connection, name);

    if (file.isFile()) {
      String key = TableHandle.cacheKeyOf(file, connection.getTimeout());
      try {
        if (!waitForSequenceLock(sequenceCache, key, connection.getConnectionInfo().lockTimeout)) {
          throw SQLState.SQLException("Failed to alter sequence " + file + " because it's open.", 4097);
        }
        EntryReader reader = SourceFactory.open(file, 1, connection.getTimeout(), new CacheSettings(0, null, null, null));
        try
        {
          byte[] data = new byte[39];
          if (reader.readFully(0L, data) < data.length) {
            throw SQLState.SQLException("An invalid sequence file", 147456);
          }
          SequenceOptions header = new SequenceOptions();
          deserializeSequenceHeader(header, data);
          SequenceOptions.applyOptions(header, options);
          reader.writeFully(0L, serializeSequenceHeader(header));
        } finally {
          reader.close();
          reader = null;
        }
        return 1;
      } finally {
        sequenceCache.remove(key);
      }
    }

    if (file.isDirectory()) {
      throw SQLState.SQLException("Failed to alter sequence " + file + " because there is a directory with the same name.", 245760);
    }

    throw SQLState.SQLException("Failed to alter sequence " + file + " because it doesn't exist.", 786710);
  }

  /**
   * Fills state with the type and the current value derived from the header, without writing to
   * the file; a missing file or a directory of that name throws.
   */
  protected static void readCurrentValue(SequenceFunction function, SequenceGenerator state)
    throws SQLException
  {
    if (function.sequence.isFile()) {
      EntryReader reader = SourceFactory.open(function.sequence, 1, function.connId, new CacheSettings(0, null, null, null));
      try
      {
        byte[] data = new byte[39];
        if (reader.readFully(0L, data) < data.length) {
          throw SQLState.SQLException("An invalid sequence file", 147456);
        }
        SequenceOptions header = new SequenceOptions();
        deserializeSequenceHeader(header, data);
        state.sqlType = header.sqlType;
        state.currentValue = SequenceGenerator.currentValueOf(header);
      } finally {
        reader.close();
        reader = null;
      }
      return;
    }

    if (function.sequence.isDirectory()) {
      throw SQLState.SQLException("Failed to get current sequence " + function.sequence + " because there is a directory with the same name.", 245760);
    }

    throw SQLState.SQLException("Failed to get current sequence " + function.sequence + " because it doesn't exist.", 786710);
  }

  protected static void readSequenceState(SequenceFunction function, SequenceGenerator state)
    throws SQLException
  {
    if (function.sequence.isFile()) {
      EntryReader reader = SourceFactory.open(function.sequence, 1, function.connId, new CacheSettings(0, null, null, null));
      try
      {
        byte[] data = new byte[39];
        if (reader.readFully(0L, data) < data.length) {
          throw SQLState.SQLException("An invalid sequence file", 147456);
        }
        SequenceOptions header = new SequenceOptions();
        deserializeSequenceHeader(header, data);
        state.sqlType = header.sqlType;
        // applyHeader runs first, so the start value written back is whatever it leaves in header,
        // not the one that was read.
        state.applyHeader(header);
        // Only the next value field is written back.
        ByteConverter.writeValue(header.start, data, 12, 8);
        reader.writeAt(12L, data, 12, 8);
      }
      finally
      {
        reader.close();
        reader = null;
      }
      return;
    }

    if (function.sequence.isDirectory()) {
      throw SQLState.SQLException("Failed to get sequence " + function.sequence + " because there is a directory with the same name.", 245760);
    }

    throw SQLState.SQLException("Failed to get sequence " + function.sequence + " because it doesn't exist.", 212992);
  }
}
