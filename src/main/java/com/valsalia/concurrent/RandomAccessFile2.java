package com.valsalia.concurrent;

import java.io.IOException;

/**
 * File access through a native handle held by a {@link FileAccessor}.
 */
public final class RandomAccessFile2 {
  private FileAccessor accessor = null;

  private DiskFile stream = null;

  private int mode = 6;

  private long handle;

  /**
   * 获得文件句柄。
   * 
   * @return long
   * @throws IOException
   */
  private long getHandle() throws IOException {
    // Zero marks a closed handle and negatives a failed open, so both are rejected before any
    // native call.
    if (handle <= 0) {
      throw new IOException("Try to access a closed file object.");
    } else {
      return handle;
    }
  }

  /**
   * 构造函数
   * 
   * @param fname
   * @param mode
   */
  public RandomAccessFile2(FileOptions fname, int mode) throws IOException {
    accessor = fname.accessor;
    stream = fname;
    this.mode = mode;
    this.handle = accessor.open(fname.getPath(), mode);
    // A zero handle passes this check, but every later call on the object then throws as if it
    // were closed.
    if (handle < 0) {
      throw new IOException("Failed to open " + fname + ".");
    }
  }

  /**
   * Releases the native handle if it is still open.
   */
  protected void finalize() throws IOException {
    close();
  }

  /**
   * close
   */
  public void close() throws IOException {
    releaseHandle();
  }

  /**
   * releaseHandle
   */
  private void releaseHandle() throws IOException {
    // The finally block resets the handle to 0 even if the native close throws, so a second close
    // or finalize never closes it again.
    try {
      if (handle > 0)
        accessor.close(handle);
    } finally {
      stream = null;
      handle = 0;
    }
  }

  /**
   * seek
   * 
   * @param pos
   *        long
   */
  public void seek(long pos) throws IOException {
    if (!accessor.seek(getHandle(), pos)) {
      throw new IOException("Failed to move the file pointer to " + pos + ".");
    }
  }

  /**
   * read
   * 
   * @param buf
   *        byte[]
   * @param size
   *        int
   */
  public int read(final byte[] buf, int offset, int size) throws IOException {
    return accessor.read(getHandle(), buf, offset, size);
  }

  /**
   * write
   * 
   * @param buf
   *        byte[]
   */
  public void write(final byte[] buf, int offset, int size) throws IOException {
    // A short write counts as failure; there is no retry of the remainder.
    if (accessor.write(getHandle(), buf, offset, size) != size) {
      throw new IOException("Failed to write data.");
    }
  }

  /**
   * getLength
   * 
   * @return long
   */
  public long getLength() throws IOException {
    long length = accessor.getLength(getHandle());
    if (length >= 0) {
      return length;
    } else {
      throw new IOException("Failed to know file length.");
    }
  }

  /**
   * setLength
   * 
   * @param length
   *        long
   */
  public void setLength(final long length) throws IOException {
    if (accessor.setLength(getHandle(), length)) {

    } else {
      throw new IOException("Failed to set file length.");
    }
  }

  /**
   * tryLockWait
   * 
   * @param offset
   *        long
   * @param limits
   *        long
   * @param shared
   *        boolean
   * @param ms1000
   *        long
   * @return boolean
   */
  public boolean tryLockWait(long offset, long limits, boolean shared,
      long ms1000) throws IOException {
    if (accessor.tryLock(getHandle(), offset, limits, shared)) {
      return true;
    } else if (ms1000 == 0) {
      // A wait of zero means the default of 1000 ms, giving about 200 retries of 5 ms each.
      ms1000 = 1000;
    }

    // retry every 5 ms until the wait time is used up
    while (ms1000 > 0) {
      ms1000 -= 5;
      try {
        Thread.sleep(5);
      } catch (InterruptedException ex) {
      }
      if (accessor.tryLock(getHandle(), offset, limits, shared)) {
        return true;
      }
    }
    return false;
  }

  /**
   * tryLock
   * 
   * @param offset
   *        long
   * @param limits
   *        long
   * @param shared
   *        boolean
   * @return boolean
   */
  public boolean tryLock(long offset, long limits, boolean shared)
      throws IOException {
    return accessor.tryLock(getHandle(), offset, limits, shared);
  }

  /**
   * 判断文件是否处于锁定状态.
   * 
   * @param offset
   *        long
   * @param limits
   *        long
   * @return boolean
   */
  public boolean isLocked(long offset, long limits) throws IOException {
    return accessor.isLocked(getHandle(), offset, limits);
  }
}
