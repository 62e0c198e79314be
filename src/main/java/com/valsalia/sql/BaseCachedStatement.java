/*
 * Keeps per-statement lists of cached objects, indexed by slot, and provides static helpers for
 * list files that name other files one per line. addCachedObject grows the shared array under the
 * object's lock and files a value under a slot. collectCachedObjects then gathers the values under
 * a source's own slot plus any requested slots, keeping either only BlockCache items or only the
 * others. The three static helpers read, append to and remove lines from such a list file,
 * resolving each line relative to that file.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.BlockLock;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.DiskFile;
import com.valsalia.concurrent.EntryReader;
import com.valsalia.concurrent.SourceFactory;
import com.valsalia.global.BufferAllocator;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.ObjectList;
import com.valsalia.global.StringCodec;
import com.valsalia.global.ValueConverter;

import java.sql.SQLException;

public abstract class BaseCachedStatement
{
  /**
   * Entries stay null until a value is added under that index, and a source maps to the index one
   * above its last column or last index number.
   */
  protected transient ObjectList[] cache = null;

  /**
   * Closes the statement when the object is garbage collected; an exception thrown from close here
   * is ignored by the finalizer mechanism.
   */
  protected void finalize()
    throws SQLException
  {
    close();
  }

  public abstract void close()
    throws SQLException;

  /**
   * A null value is ignored. source must be a RowSource or TableHandle or the cast throws
   * ClassCastException; its derived index only widens the array, while value is stored under slot.
   */
  protected void addCachedObject(Object source, int slot, Object value)
    throws SQLException
  {
    if (value == null) {
      return;
    }

    int i = source instanceof RowSource ? ((RowSource)source).lastColumnIndex() : ((TableHandle)source).getLastIndex();
    i++;

    synchronized (this) {
      // The array is sized on first use and grown when a later source or slot needs more entries.
      if (this.cache == null || this.cache.length <= Math.max(i, slot)) {
        // Example: source index 3 and slot 5 give max 5, so the array grows to length 6 and both
        // indexes fit; existing lists are carried over by the copy.
        ObjectList[] grown = new ObjectList[Math.max(i, slot) + 1];
        if (this.cache != null)
          System.arraycopy(this.cache, 0, grown, 0, this.cache.length);
        this.cache = grown;
      }

      if (this.cache[slot] == null) {
        this.cache[slot] = new ObjectList(8);
      }

      // The contains check keeps each value once per slot, so adding the same value again changes
      // nothing.
      if (!this.cache[slot].contains(value))
        this.cache[slot].add(value);
    }
  }

  /**
   * Returns a new list, empty when nothing was ever cached. With blockCaches true only BlockCache
   * items are kept, otherwise only the others; the source's own entry comes first, then each
   * requested slot in order.
   */
  public ObjectList collectCachedObjects(Object source, int[] slots, boolean blockCaches)
    throws SQLException
  {
    ObjectList result = new ObjectList();

    if (this.cache != null) {
      int i = source instanceof RowSource ? ((RowSource)source).lastColumnIndex() : ((TableHandle)source).getLastIndex();
      i++;
      if (this.cache[i] != null) {
        for (int j = 0; j < this.cache[i].size(); j++) {
          Object item = this.cache[i].get(j);
          if ((item instanceof BlockCache)) {
            if (blockCaches)
              result.add(item);
          }
          else if (!blockCaches) {
            result.add(item);
          }
        }
      }
      for (int j = 0; j < slots.length; j++)
      {
        int k = slots[j];
        // Each slot must index the current array; a null entry is skipped, and items already
        // gathered from an earlier entry are not added twice.
        if (this.cache[k] != null) {
          for (int m = 0; m < this.cache[k].size(); m++) {
            Object item = this.cache[k].get(m);
            if (!result.contains(item)) {
              if ((item instanceof BlockCache)) {
                if (blockCaches)
                  result.add(item);
              }
              else if (!blockCaches)
                result.add(item);
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * Adds to files every existing file named by a nonempty line of listFile, skipping ones already
   * present, and returns how many were added; a missing list file yields 0.
   */
  public static final int loadLinesFromFile(BufferAllocator files, BlockLock listFile, int timeout, String charset)
    throws SQLException
  {
    int i = 0;
    if (listFile.isFile()) {
      EntryReader reader = SourceFactory.open(listFile, 6, timeout, new CacheSettings(0, null, null, null));

      int j = 0;
      GrowableByteArrayStream lineBuffer = new GrowableByteArrayStream(100);
      byte[] readBuffer = new byte[512];
      int k;
      // j is the read offset handed to copyLines and advanced by each count it returns; a count of
      // 0 or less ends the loop.
      while ((k = reader.copyLines(j, lineBuffer, readBuffer)) > 0) {
        j += k;
        String line = lineBuffer.decode(charset);
        // Reset right after decoding so the next line is not appended to this one.
        lineBuffer.reset();
        if ((line != null) && (line.length() != 0)) {
          BlockLock entry = listFile.resolve(line);
          // Inside a list file with extension cgp, a line without its own extension is resolved
          // with extension ntx instead.
          if ((entry.getExtension() == null) && ("cgp".equalsIgnoreCase(listFile.getExtension())))
          {
            entry = listFile.resolve(line, "ntx");
          }
          if ((entry.isFile()) && (!files.contains(entry))) {
            files.add(entry);
            i++;
          }
        }
      }
      reader.close();
      reader = null;
    }
    int j = i;
    return j; } 
  /**
   * Appends one CR LF line per entry that is an existing DiskFile; other entries are skipped, and
   * nothing happens unless listFile is a DiskFile. Returns 1 only when lines were written and the
   * list file was already nonempty, otherwise 0.
   */
  public static final int writeLinesToFile(BufferAllocator files, BlockLock listFile, int timeout, String charset) throws SQLException {
    int i = 0;
    if ((listFile instanceof DiskFile)) {
      GrowableByteArrayStream lines = new GrowableByteArrayStream(100);
      for (int j = 0; j < files.size(); j++) {
        BlockLock entry = (BlockLock)files.get(j);
        String basePath;
        String entryPath;
        if (((entry instanceof DiskFile)) && (entry.isFile())) {
          String name;
          // Same parent: the bare name is written. Otherwise the path loses listFile's prefix, or
          // else its parent directory path; example: parent /data and entry /data/sub/a.ntx give
          // sub/a.ntx, the +1 dropping the separator. If neither matches, the full path is kept.
          if (ValueConverter.valuesEqual(listFile.getParent(), entry.getParent())) {
            name = entry.getName();
          } else {
            name = entry.getPath();
            String prefix = listFile.getPathPrefix();
            if ((prefix != null) && (name.startsWith(prefix))) {
              name = name.substring(prefix.length());
            } else {
              basePath = ((DiskFile)listFile.getParent()).getFile().getPath();
              entryPath = ((DiskFile)entry).getFile().getPath();
              if (entryPath.startsWith(basePath)) {
                name = entryPath.substring(basePath.length() + 1);
              }
            }
          }
          lines.write(StringCodec.encode(name, charset));

          lines.writeByte((byte)13);
          lines.writeByte((byte)10);
        }
      }
      if (lines.size() > 0) {
        // The list file is opened only when there is something to write, and the new lines go at
        // its current end.
        EntryReader writer = SourceFactory.open(listFile, 3, timeout, new CacheSettings(0, null, null, null));

        long length = writer.length();
        writer.writeAt(length, lines.bufferWithCapacity(lines.size()), 0, lines.size());
        writer.close();
        writer = null;
        if (length > 0L)
          i = 1;
      }
    }
    return i; } 
  /**
   * Removes the line naming target, resolving lines the same way loadLinesFromFile does, by moving
   * every later line down over it and then cutting the file short.
   */
  public static final void removeLineFromFile(BlockLock listFile, BlockLock target, int timeout, String charset) throws SQLException {
    if (listFile.isFile()) {
      EntryReader reader = SourceFactory.open(listFile, 1, timeout, new CacheSettings(0, null, null, null));

      // Once the target line is found, every later line is written back over it.
      long writePos = -1L;
      int j = 0;
      GrowableByteArrayStream lineBuffer = new GrowableByteArrayStream(100);
      byte[] readBuffer = new byte[512];
      int k;
      while ((k = reader.copyLines(j, lineBuffer, readBuffer)) > 0) {
        // Each later line gets CR LF appended and is written at writePos, which then advances by
        // its length, so the lines close up over the removed one.
        if (writePos >= 0L) {
          lineBuffer.writeByte((byte)13);
          lineBuffer.writeByte((byte)10);
          reader.writeAt(writePos, lineBuffer.getBuffer(), 0, lineBuffer.size());
          writePos += lineBuffer.size();
          lineBuffer.reset();
        } else {
          String line = lineBuffer.decode(charset);
          lineBuffer.reset();
          if ((line != null) && (line.length() != 0)) {
            BlockLock entry = listFile.resolve(line);
            if ((entry.getExtension() == null) && ("cgp".equalsIgnoreCase(listFile.getExtension())))
              entry = listFile.resolve(line, "ntx");
            // Matching stops once writePos is set, so a second line naming target is copied down,
            // not removed.
            if (entry.equals(target)) {
              // j still holds the start offset of this line because it is advanced only after this
              // branch.
              writePos = j;
            }
          }
        }
        j += k;
      }
      // Example: if target is the only line, writePos stays 0 and the file is deleted instead of
      // truncated; if no line matches, writePos stays -1 and the file is left as it was.
      if (writePos > 0L) {
        reader.setLength(writePos);
      }
      reader.close();
      reader = null;

      if (writePos == 0L)
        listFile.delete();
    }
  }
}
