/*
 * An append-only scratch file of serialized objects and byte arrays, with an optional cache of
 * decoded objects keyed by file position. ensureOpen creates the backing work file on first write,
 * and writePos is the append cursor that every write advances. Records are either a 4-byte length
 * followed by the data, or bare data described by a 12-byte index entry that the caller keeps in
 * its own array. Writers lock the key buffer and then the file; readers lock the val buffer and
 * then the file.
 */
package com.valsalia.concurrent;

import com.valsalia.global.ByteConverter;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.IntKeyCache;
import com.valsalia.global.ParserOptions;
import com.valsalia.global.SQLState;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

public class RecordFile {

  private transient ParserOptions options;
  private transient CacheSettings settings;
  /**
   * The next byte to write. It only grows, and the write methods report it as the position of each
   * new record.
   */
  private transient long writePos = 0;
  // val is the read buffer, key the write buffer
  private transient GrowableByteArrayStream val, key;
  /**
   * Null until ensureOpen runs. Each seek and the read or write after it happen under this
   * object's lock, so another thread can't move the file pointer between them.
   */
  private transient RandomAccessFile file = null;
  /**
   * When false, every read skips the cache; close clears it.
   */
  private transient boolean cached;
  private transient IntKeyCache cache;

  public RecordFile(ParserOptions options, CacheSettings settings, boolean cached) {

    this.options = options;
    this.settings = settings;
    this.cached = cached;
    val = new GrowableByteArrayStream();
    key = new GrowableByteArrayStream();
  }

  /**
   * Double-checked creation: the outer test avoids locking once the file is open, and the inner
   * test stops two threads from both creating a work file. The file comes from SourceFactory, is
   * cast to DiskFile and is reopened in "rw" mode. The cache is built only when caching was
   * requested.
   */
  public void ensureOpen() throws SQLException {
    if (file == null) {
      synchronized (this) {
          if (file == null) {
            String prefix = "HXTT";
            BlockLock raf = SourceFactory.
                createWorkFile(prefix, settings);
            try {
              file = new RandomAccessFile( ( (DiskFile) raf).file,
                                          "rw");
            }
            catch (IOException ex) {
              throw SQLState.SQLException(ex.toString(), 393216);
            }
            if (cached) {
              cache = new IntKeyCache(1024,
                                     settings.
                                     maxCacheEntries);
            }
          }
      }
    }
  }

  /**
   * Closes the file if this object is collected while still open.
   */
  protected void finalize() {
    close();
  }

  /**
   * A repeated call finds file and cache already null and does nothing more. Dropping the cache
   * also turns caching off for any later reads.
   */
  public void close() {
    settings = null;
    if (file != null) {
      try {
        file.close();
      }
      catch (IOException ex1) {}
      finally {
        file = null;
      }
    }
    if (cache != null) {
      cache = null;
      cached = false;
    }
  }

  /**
   * Writes a 4-byte length and then the serialized object at writePos, and stores the negated
   * write position as 4 bytes at b[offset]. Example: writePos 100 and a 20-byte object give 24
   * bytes at 100..123, -100 stored in b, and writePos 124.
   */
  public void writeKeyed(Object keyObj, byte[] b, int offset) throws
      SQLException {

    ensureOpen();
    synchronized (key) {
      key.setSize(4); // reserve 4 bytes for the length
      key.writeObject(keyObj);

      key.setInt(0, key.size() - 4); // fill in key length
      ByteConverter.writeValue( ( int) - writePos, b,
                                   offset, 4);

      synchronized (file) {
        try {
          file.seek(writePos);
          file.write(key.
                     getBuffer(),
                     0, key.size());
        }
        catch (IOException ex) {
          throw SQLState.SQLException(ex.toString(), 393216);
        }
      }

      // key.size() includes the 4 length bytes, so writePos lands just past the record.
      writePos += key.size();
    }
  }

  /**
   * Writes b after a 4-byte length taken from key's first four bytes, and stores the negated start
   * position in k. The header and the body are two separate file writes, both under the key lock,
   * so no other writer can come between them. Example: writePos 0 and a 10-byte b give the length
   * at 0..3, the data at 4..13, and writePos 14.
   */
  public void writeRaw(byte[] b, byte[] k, int offset) throws
      SQLException {

    ensureOpen();
    synchronized (key) {
      key.setInt(0, b.length);

      synchronized (file) {

        try {
          file.seek(writePos);
          file.write(key.
                     getBuffer(), 0, 4);
        }
        catch (IOException ex2) {
          throw SQLState.SQLException(ex2.toString(), 393216);
        }
      }

      ByteConverter.writeValue( ( int) - writePos, k,
                                   offset, 4);
      writePos += 4;

      synchronized (file) {

        try {
          file.seek(writePos);
          file.write(b, 0, b.length);
        }
        catch (IOException ex3) {
          throw SQLState.SQLException(ex3.toString(), 393216);
        }
      }

      writePos += b.length;

    }
  }

  /** The length stored in the four bytes at pos, read through val under its lock and the file's. */
  private int readLength(int pos) throws SQLException {
    synchronized (val) {
      synchronized (file) {
        try {
          file.seek(pos);
          file.read(val.bufferWithCapacity(4),
                    0, 4);
          return val.readInt(0);
        }
        catch (IOException ex) {
          throw SQLState.SQLException(ex.toString(), 393216);
        }
      }
    }
  }

  /**
   * Reads a length-prefixed record as written by writeKeyed or appendValue. A cached object at pos
   * is returned without I/O, but this method adds nothing to the cache.
   */
  public Object readKeyed(int pos)
      throws SQLException {
    if (cached) {
      Object obj = cache.get(pos);
      if (obj != null) {
        return obj;
      }
    }
    int keyLen = readLength(pos);
    pos += 4;
    Object obj;
    synchronized (val) {
      synchronized (file) {
        try {
          file.seek(pos);
          file.read(val.bufferWithCapacity(keyLen),
                    0, keyLen);
        }
        catch (IOException ex2) {
          throw SQLState.SQLException(ex2.toString(), 393216);
        }
      }
      val.setSize(keyLen);
      // The object is decoded while val is still locked, because the next reader reuses that
      // buffer.
      obj = val.readObject();
    }
    return obj;
  }

  /**
   * Works like readKeyed, but on a cache miss it stores the decoded object when caching is on.
   */
  public Object readCached(int pos)
      throws SQLException {
    if (cached) {
      Object obj = cache.get(pos);
      if (obj != null) {
        return obj;
      }
    }
    int len = readLength(pos);
    pos += 4;
    synchronized (val) {
      synchronized (file) {
        try {
          file.seek(pos);
          file.read(val.bufferWithCapacity(len),
                    0, len);
        }
        catch (IOException ex1) {
          throw SQLState.SQLException(ex1.toString(), 393216);
        }
      }
      val.setSize(len);

      if (cached) {
        Object obj = val.readObject();
        cache.put(pos, obj);
        return obj;
      }
      else {
        return val.readObject();
      }
    }
  }

  /**
   * Returns a new array of exactly the stored length. It does not use val, so only the file lock
   * guards the body read.
   */
  public byte[] readBytes(int pos) throws SQLException {
    int len = readLength(pos);
    byte[] ret = new byte[len];
    pos += 4;
    synchronized (file) {
      try {
        file.seek(pos);
        file.read(ret, 0, len);
      }
      catch (IOException ex2) {
        throw SQLState.SQLException(ex2.toString(), 393216);
      }
    }
    return ret;
  }

  /**
   * Copies the record body into b starting at offset and returns its length. b must have room for
   * offset plus that length.
   */
  public int readInto(int pos, byte[] b,
                      int offset) throws SQLException {
    int len = readLength(pos);

    pos += 4;
    synchronized (file) {

      try {
        file.seek(pos);
        file.read(b, offset, len);
      }
      catch (IOException ex2) {
        throw SQLState.SQLException(ex2.toString(), 393216);
      }
    }

    return len;
  }

  /**
   * Writes o with no length header at writePos and describes it in b with a 12-byte index entry:
   * 0xff, then the 8-byte start, then the 3-byte size. Example: writePos 500 and a 40-byte object
   * give bytes 500..539, the entry (0xff, 500, 40), and writePos 540.
   */
  public void appendKeyed(Object o, byte[] b, int offset) throws
      SQLException {
    ensureOpen();
    synchronized (key) {
      key.setSize(0);
      key.writeObject(o);
      synchronized (file) {
        try {
          file.seek(writePos);
          file.write(key.
            getBuffer(), 0,
            key.size());
        }
        catch (IOException ex) {
          throw SQLState.SQLException(ex.toString(), 393216);
        }
      }

      // marker byte of an index entry
      b[offset] = (byte) 0xff;

      // offset of data chunk
      ByteConverter.writeValue(writePos, b,
                                   offset + 1, 8);
      // length of data chunk
      ByteConverter.writeValue(key.size(), b,
                                   offset + 9, 3);
      writePos += key.size();
    }
  }

  /**
   * Uses the same entry layout as appendKeyed but writes b's bytes unchanged. The readRecord
   * methods read an entry from either method back.
   */
  public void appendRawRecord(byte[] b, byte[] k, int offset) throws
      SQLException {
    ensureOpen();
    synchronized (key) {
      synchronized (file) {
        try {
          file.seek(writePos);
          file.write(b, 0, b.length);
        }
        catch (IOException ex) {
          throw SQLState.SQLException(ex.toString(), 393216);
        }
      }

      // marker byte of an index entry
      k[offset] = (byte) 0xff;

      ByteConverter.writeValue(writePos, k,
                                   offset + 1, 8);
      ByteConverter.writeValue(b.length, k,
                                   offset + 9, 3);
      writePos += b.length;
    }
  }

  /**
   * Decodes an index entry from k and deserializes the bytes it points at. A cache hit skips the
   * file, but a miss is not stored here.
   */
  public Object readRecordAt(byte[] k, int offset) throws SQLException {
    // Object offsets are stored as 8-byte values
    long newPos = ByteConverter.
        readLong(k, offset + 1, 8);
    if (cached && newPos < Integer.MAX_VALUE) { // cache keys are ints
      Object obj = cache.get( (int) newPos);
      if (obj != null) {
        return obj;
      }
    }

    int len = ByteConverter.
        readInt(k, offset + 9, 3);

    Object obj;
    synchronized (val) {
      synchronized (file) {

        try {
          file.seek(newPos);
          file.read(val.
                    bufferWithCapacity(len),
                    0, len);
        }
        catch (IOException ex) {
          throw SQLState.SQLException(ex.toString(), 393216);
        }
      }

      val.setSize(len);
      obj = val.readObject();
    }
    return obj;

  }

  /**
   * Works like readRecordAt, but stores the decoded object under its position on a miss. Positions
   * at or past Integer.MAX_VALUE skip the cache in both directions.
   */
  public Object readRecordCached(byte[] k, int offset) throws
      SQLException {

    // Object offsets are stored as 8-byte values
    long newPos = ByteConverter.
        readLong(k, offset + 1, 8);
    if (cached && newPos < Integer.MAX_VALUE) { // cache keys are ints
      Object obj = cache.get( (int) newPos);
      if (obj != null) {
        return obj;
      }
    }

    int len = ByteConverter.
        readInt(k, offset + 9, 3);

    synchronized (val) {
      synchronized (file) {

        try {
          file.seek(newPos);
          file.read(val.
                    bufferWithCapacity(len),
                    0, len);
        }
        catch (IOException ex) {
          throw SQLState.SQLException(ex.toString(), 393216);
        }
      }

      val.setSize(len);

      if (cached && newPos < Integer.MAX_VALUE) {
        Object obj = val.readObject();
        cache.put( (int) newPos, obj);
        return obj;
      }
      else {
        return val.readObject();
      }
    }
  }

  /**
   * Returns the raw bytes an index entry points at, in a new array of the entry's length.
   */
  public byte[] readRecordBytes(byte[] k, int offset) throws SQLException {

    // Object offsets are stored as 8-byte values
    long newPos = ByteConverter.
        readLong(k, offset + 1, 8);

    int len = ByteConverter.
        readInt(k, offset + 9, 3);

    byte[] b = new byte[len];
    synchronized (file) {

      try {
        file.seek(newPos);
        file.read(b, 0, len);
      }
      catch (IOException ex) {
        throw SQLState.SQLException(ex.toString(), 393216);
      }

    }
    return b;
  }

  /**
   * Copies those bytes into b from b_offset and returns the count. b needs len bytes of room past
   * b_offset.
   */
  public int readRecordInto(byte[] k, int offset,
                            byte[] b,
                            int b_offset) throws
      SQLException {

    // Object offsets are stored as 8-byte values
    long newPos = ByteConverter.
        readLong(k, offset + 1, 8);

    int len = ByteConverter.
        readInt(k, offset + 9, 3);

    synchronized (file) {

      try {
        file.seek(newPos);
        file.read(b, b_offset, len);
      }
      catch (IOException ex) {
        throw SQLState.SQLException(ex.toString(), 393216);
      }
    }

    return len;
  }

  public int readRecordIntoBuffer(byte[] k,
                                  int offset,
                                  GrowableByteArrayStream b,
                                  int b_offset) throws
      SQLException {

    // Object offsets are stored as 8-byte values
    long newPos = ByteConverter.
        readLong(k, offset + 1, 8);

    int len = ByteConverter.
        readInt(k, offset + 9, 3);

    synchronized (file) {

      try {
        file.seek(newPos);
        // The buffer is requested with capacity b_offset + len, so the entry's bytes fit after the
        // first b_offset bytes.
        file.read(b.
                  bufferWithCapacity(b_offset +
            len), b_offset, len);
      }
      catch (IOException ex) {
        throw SQLState.SQLException(ex.toString(), 393216);
      }
    }
    return len;
  }

  /**
   * Specialized method to read a whole record value. Only
   * supports records whose first 4 bytes are the size of the
   * value.
   *
   * @return The object value.
   */
  public Object readValueAt(long newPos) throws SQLException {

    if (cached && newPos < Integer.MAX_VALUE) {
      Object obj = cache.get( (int) newPos);
      if (obj != null) {
        return obj;
      }
    }

    synchronized (val) {

      int len;
      synchronized (file) {

        try {
          file.seek(newPos);
          // A value of up to 508 bytes can fit in this first read together with its 4-byte header.
          // len is the number of bytes that actually came back.
          len = file.read(val.
              bufferWithCapacity(512), 0, 512);
        }
        catch (IOException ex) {
          throw SQLState.SQLException(ex.toString(), 393216);
        }
      }

      // All data lengths are encoded as 4-byte values
      int vlen = ByteConverter.
          readInt(val.getBuffer(), 0, 4);

      // Did we read everything in 1 pass?
      if (vlen + 4 > len) {

        // Example: vlen 1000 and len 512 give a second read of 1004 - 512 = 492 bytes, from newPos
        // + 512 into the buffer at offset 512, which completes the 1004-byte record.
        synchronized (file) {

          try {
            file.seek(newPos + len);
            file.read(val.
                bufferWithCapacity(vlen + 4),
                len, vlen + 4 - len);
          }
          catch (IOException ex) {
            throw SQLState.SQLException(ex.toString(), 393216);
          }
        }
      }

      if (cached && newPos < Integer.MAX_VALUE) {
        Object obj = GrowableByteArrayStream.
            readValue(val.getBuffer(), 4, vlen);
        cache.put( (int) newPos, obj);
        return obj;
      }
      else {
        return GrowableByteArrayStream.
            readValue(val.getBuffer(), 4, vlen);
      }
    }
  }

  /**
   * Writes o in the length-prefixed layout and returns its start, the position that readValueAt
   * takes back. ret is captured before writePos advances, so it points at the length header.
   */
  public long appendValue(Object o) throws SQLException {
    long ret = 0;
    ensureOpen();
    synchronized (key) {
      key.setSize(4); // reserve length
      key.writeObject(o);

      key.setInt(0, key.size() - 4); // fill in size
      ret = writePos;

      synchronized (file) {

        try {
          file.seek(writePos);
          file.write(key.
                     getBuffer(),
                     0, key.size());
        }
        catch (IOException ex) {
          throw SQLState.SQLException(ex.toString(), 393216);
        }
      }

      writePos += key.size();
    }
    return ret;
  }

}
