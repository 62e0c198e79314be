package com.valsalia.expr;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.RecordFile;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.CipherDefaults;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.IntObjectMap;

import java.sql.SQLException;

/**
 * Encodes Java objects into db records.
 */
class ValueCodec {
  /**
   * Releases the overflow store if the object is collected without release having been called.
   */
  protected void finalize() {
    release();
  }
  
  /**
   * Can be called more than once; the null checks make the later calls do nothing.
   */
  public void release() {
    if (objectCache != null) {
      objectCache = null;
    }

    if (overflowStore != null) {
      overflowStore.close();
      overflowStore = null;
    }
  }

  /**
   * Whether every value is written as a four-byte handle without a type byte
   */
  boolean cacheEnabled;

  /**
   * Constructor
   * @param handlesOnly whether every value is written as a handle
   */
  public ValueCodec(boolean handlesOnly, CacheSettings csettings) {
    cacheEnabled = handlesOnly;
    overflowStore =  new RecordFile(null, csettings, true);
    threshold = csettings.maxCacheEntries;
    scratchBuffer = new GrowableByteArrayStream();
  }

  //
  // Encode
  //

  private transient RecordFile overflowStore;
  private transient int handleCounter = 0;
  private transient IntObjectMap objectCache = new IntObjectMap();
  private transient int threshold;

  /**
   * Encode an object to DB's record
   * 
   * @param valueObj (an object)
   * @param outBytes (DB record to write)
   * @param outOffset (offset is outBytes where to write)
   * @throws SQLException
   */
  public void writeValue(Object valueObj, byte[] outBytes, int outOffset) throws SQLException {
    // Cached mode writes only a four-byte handle, so the reader cannot tell the in-memory cache
    // from the overflow store by a type byte; handles read as positive are looked up in the cache,
    // others are negated and sent to the overflow store.
    if (cacheEnabled) {
      if (objectCache.size() < threshold) {
        // The handle is taken under the lock into a local, so concurrent writers record distinct
        // handles.
        int handle;
        synchronized (this) {
          handle = ++handleCounter;
        }
        objectCache.put(handle, valueObj);
        ByteConverter.writeInt(handle, outBytes, outOffset, 4);
      } else {
        overflowStore.writeKeyed(valueObj, outBytes, outOffset);
      }
    } else {
      // Tag byte 0 marks null; readValue and readObject return null for it, and readBytes returns
      // an empty array.
      if (valueObj == null) {
        outBytes[outOffset] = 0;
      } else if ((valueObj instanceof byte[]) && (((byte[]) valueObj).length < 20)) {
        byte[] temp = (byte[]) valueObj;
        outBytes[outOffset] = (byte) temp.length;
        ArrayUtil.copy(temp, 0, outBytes, outOffset + 1, temp.length);
      } else if (objectCache.size() < threshold) {
        synchronized (this) {
          handleCounter++;
        }
        objectCache.put(handleCounter, valueObj);
        // Tag 20 marks a cached value, followed by a four-byte handle, five bytes in all.
        outBytes[outOffset] = 20;
        ByteConverter.writeInt(handleCounter, outBytes, outOffset + 1, 4);
      } else {
        // Past the threshold the overflow store writes the slot; readers send any negative tag
        // byte to it.
        overflowStore.appendKeyed(valueObj, outBytes, outOffset);
      }
    }
  }

  /**
   * Read an object from given DB record
   * @param bytes
   * @param i
   * @return Object
   */
  public Object readValue(byte[] bytes, int i) throws SQLException {
    if (cacheEnabled) {
      // A handle of zero or below is read as an overflow reference and negated before lookup.
      int handler = ByteConverter.readInt(bytes, i, 4);
      if (handler > 0) {
        return objectCache.fetch(handler);
      } else {
        return overflowStore.readKeyed(-handler);
      }
    } else {
      // This test comes before the zero and 20 tests, so a tag of 1 to 19 is always read as inline
      // bytes.
      if (bytes[i] > 0 && bytes[i] < 20) {
        return ArrayUtil.subArray(bytes, i + 1, bytes[i]);
      } else if (bytes[i] == 0) {
        return null;
      } else if (bytes[i] == 20) {
        return objectCache.fetch(ByteConverter.readInt(bytes, i + 1, 4));
      } else if (bytes[i] < 0) {
        return overflowStore.readRecordAt(bytes, i);
      } else if (bytes[i] > 0) {
        return ArrayUtil.subArray(bytes, i + 1, bytes[i]);
      }
    }
    return null;
  }

  /** Variant of readValue. */
  public Object readObject(byte[] values, int offset) throws SQLException {
    if (cacheEnabled) {
      int hashCode = ByteConverter.readInt(values, offset, 4);
      if (hashCode > 0) {
        return objectCache.get(hashCode);
      } else {
        return overflowStore.readCached(-hashCode);
      }
    } else {
      // The tag layout matches writeValue: 1 to 19 inline, 0 null, 20 cache handle, anything else
      // overflow.
      if (values[offset] > 0 && values[offset] < 20) {
        /* inline bytes */
        return ArrayUtil.subArray(values, offset + 1, values[offset]);
      } else if (values[offset] == 0) {
        return null;
      } else if (values[offset] == 20) {
        return objectCache.get(ByteConverter.readInt(values, offset + 1, 4));
      } else {
        return overflowStore.readRecordCached(values, offset);
      }
    }
  }

  // Bytes

  /**
   * bytes variant of writeValue, encode bytes to DB record
   * @param valueBytes
   * @param outBytes
   * @param outOffset
   * @throws SQLException
   */
  public void writeBytes(byte[] valueBytes, byte[] outBytes, int outOffset) 
  throws SQLException { 
    if (cacheEnabled) {
      // A null is kept as no bytes, as tag 0 reads back below, so readers never get null.
      if (valueBytes == null) valueBytes = CipherDefaults.EMPTY_BYTES;
      if (objectCache.size() < threshold) {
        int handle;
        synchronized (this) {
          handle = ++handleCounter;
        }
        objectCache.put(handle, valueBytes);
        ByteConverter.writeInt(handle, outBytes, outOffset, 4);
      } else {
        overflowStore.writeRaw(valueBytes, outBytes, outOffset);
      }
    } else {
      if (valueBytes == null) {
        outBytes[outOffset] = 0;
      } else if (valueBytes.length < 20) {
        outBytes[outOffset] = (byte) valueBytes.length;
        System.arraycopy(valueBytes, 0, outBytes, outOffset + 1, valueBytes.length);
      } else if (objectCache.size() < threshold) {
        synchronized (this) {
          handleCounter++;
        }
        objectCache.put(handleCounter, valueBytes);
        outBytes[outOffset] = 20;
        ByteConverter.writeInt(handleCounter, outBytes, outOffset + 1, 4);
      } else {
        overflowStore.appendRawRecord(valueBytes, outBytes, outOffset);
      }
    }
  }

  /** bytes variant of readValue, read bytes from DB record */
  public byte[] readBytes(byte[] datas, int i) throws SQLException {
    if (cacheEnabled) {
      int hashCode = ByteConverter.readInt(datas, i, 4);
      if (hashCode > 0) {
        return (byte[]) objectCache.get(hashCode);
      } else {
        return overflowStore.readBytes(-hashCode);
      }
    } else {
        if (datas[i] > 0 && datas[i] < 20) {
          return ArrayUtil.subArray(datas, i + 1, datas[i]);
        } else if (datas[i] == 0) {
          // Tag 0 gives an empty array here instead of null, so callers never get null from this
          // branch.
          return CipherDefaults.EMPTY_BYTES;
        } else if (datas[i] == 20) {
          return (byte[]) objectCache
          .get(ByteConverter.readInt(datas, i + 1, 4));
        } else {
            return overflowStore.readRecordBytes(datas, i);
        }
    }
  }

  /*
   * where src is {@link #writeBytes encoded} byte sequence
   * copy the contents encoded at src[offset] into dest starting at destOffset,
   * return how many bytes were written into dest.
   */
  public int readBytesInto(byte[] src, int offset, byte[] dest, int destOffset) 
  throws SQLException {
    if (cacheEnabled) {
      int hashCode = ByteConverter.readInt(src, offset, 4);
      if (hashCode > 0) {
        byte[] contents = (byte[]) objectCache.get(hashCode);
        System.arraycopy(contents, 0, dest, destOffset, contents.length);
        return contents.length;
      } else {
          return overflowStore.readInto(-hashCode, dest, destOffset);
      }
    } else {
      byte vtype = src[offset];
        // Tag 0 copies nothing and returns length 0, and a tag of 1 to 19 returns that same count.
        if (vtype >= 0 && vtype < 20) {
          if (vtype != 0)
            System.arraycopy(src, offset + 1, dest, destOffset, vtype); 
          return vtype;
        } else if (vtype == 20) {
          byte[] object = (byte[]) objectCache.get(ByteConverter.readInt(src,
              offset + 1, 4));
          System.arraycopy(object, 0, dest, destOffset, object.length);
          return object.length;
        } else {
            return overflowStore.readRecordInto(src, offset, dest, destOffset); 
        }
    }
  }

  private transient GrowableByteArrayStream scratchBuffer;

  /** 
   * compare 2 elements whose data were encoded by writeBytes()
   * @param arg1
   * @param offset1
   * @param arg2
   * @param offset2
   * @return result of comparing the two decoded byte sequences
   * @throws SQLException
   */
  public int compareEncoded(byte[] arg1, int offset1, byte[] arg2, int offset2) 
  throws SQLException {
    // Each value is decoded in full before comparing; readBytes does not return null for these
    // handles in the code shown.
    if (cacheEnabled) {
      byte[] mapVal1, mapVal2; // local variables should be thread-safe
      mapVal1     = readBytes(arg1, offset1);
      mapVal2     = readBytes(arg2, offset2);
      return ArrayUtil.compareByteRanges(mapVal1,     0, mapVal1.length, 
                       mapVal2,     0, mapVal2.length);
    } else {
      // The shared scratch buffer is filled for overflow values, so the whole comparison runs
      // under its lock.
      synchronized (scratchBuffer) {
        byte[] data1 = null;
        byte offset1Type = arg1[offset1];
        int offset1Length, offset2Length;
        if (offset1Type >= 0 && offset1Type < 20) {
          data1 = arg1;
          offset1Length = offset1Type;
          offset1 += 1;
        } else if (offset1Type == 20) {
          data1 = (byte[]) objectCache.get(ByteConverter.readInt(
              arg1, offset1+1, 4));
          offset1Length = data1.length;
          // A cached array is compared from its own start, so the offset is reset to 0.
          offset1 = 0;
        } else {
          offset1Length = overflowStore.readRecordIntoBuffer(arg1, offset1, scratchBuffer, 0);
          data1 = scratchBuffer.getBuffer();
          offset1 = 0;
        }
        byte[] data2 = null;
        byte offset2Type = arg2[offset2];
        if (offset2Type >= 0 && offset2Type < 20) {
          data2 = arg2;
          offset2Length = offset2Type;
          offset2 += 1;
        } else if (offset2Type == 20) {
          data2 = (byte[]) objectCache.get(ByteConverter.readInt(
              arg2, offset2+1, 4 ));
          offset2Length = data2.length;
          offset2 = 0;
        } else {
          offset2Length = 
            overflowStore.readRecordIntoBuffer(arg2, offset2, scratchBuffer, offset1Length);
          data2 = scratchBuffer.getBuffer();
          offset2 = offset1Length;
        }
        return ArrayUtil.compareByteRanges(data1, offset1, offset1Length, 
                         data2, offset2, offset2Length);
      }
    }
  }
}
