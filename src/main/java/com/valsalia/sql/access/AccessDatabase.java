/*
 * Holds one open database file for the process, pooled by file key and open mode, and carries out
 * its locking and its schema changes. Opening loads the header and catalog into systemCatalog and,
 * unless lockMode is 4096, opens a companion lock file and claims a user slot in it; page, table
 * and commit-counter locks are then byte ranges of that file, and every lock method does nothing
 * when lockStore is null. Schema changes rebuild the binary table-definition record in memory,
 * write it back with Table.writeDataPages, reload the Table, and record catalog rows through a
 * fresh internal SQL session from openSession. Static helpers turn saved-query rows into SQL text,
 * list foreign keys from the relationships table, and read or write multi-valued column data kept
 * in separate flat tables.
 */
package com.valsalia.sql.access;

import com.valsalia.codec.StringUtil;
import com.valsalia.expr.BinaryOperation;
import com.valsalia.expr.ColumnRef;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.BufferAllocator;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.CharArrayBuffer;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.IntList;
import com.valsalia.global.IntObjectMap;
import com.valsalia.global.ObjectList;
import com.valsalia.global.ObjectStack;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlDateUtil;
import com.valsalia.global.StringCodec;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.CallStatementInfo;
import com.valsalia.sql.ColumnDescriptor;
import com.valsalia.sql.ConstraintDefinition;
import com.valsalia.sql.EntryFactory;
import com.valsalia.sql.FieldDefinition;
import com.valsalia.sql.RowSource;
import com.valsalia.sql.TableIndex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * acquire hands out instances from the static pool, so one file opened twice in the same mode
 * shares one object, one store and one lock-file slot. The state field is 1 before opening and
 * after release, 2 while open runs, 3 once it has succeeded and 4 while releaseLocks runs;
 * initialize and releaseLocks, both synchronized on the instance, make those changes.
 */
class AccessDatabase extends com.valsalia.concurrent.Handle
{
  /**
   * Compared with 4096 in open: that value skips the lock file entirely, leaving lockStore null so
   * every locking method returns at once.
   */
  private int lockMode;
  /**
   * Wait limit in milliseconds passed to each lock-file lock request once the file is open; copied
   * from settings.timeout.
   */
  private int timeoutMillis;

  /**
   * One pool for every database handle in the process, keyed by the source key followed by the
   * open mode as a single char, the key that acquire and isOpen both build.
   */
  private static transient com.valsalia.concurrent.KeyedPool pool = new com.valsalia.concurrent.KeyedPool(new AccessDatabaseFactory());

  /**
   * Source of the database file; the lock file's source is derived from it by extension, and
   * releaseLocks sets it to null.
   */
  protected com.valsalia.concurrent.BlockLock catalog;

  /**
   * Reader and writer of the database file: null until open succeeds and again after releaseLocks,
   * which getStore turns into an exception.
   */
  private com.valsalia.concurrent.EntryReader store;

  /**
   * Parsed header and catalog: its format decides the page shift, record sizes and name encoding,
   * and its pageData holds the cached header bytes that the commit-counter methods read and
   * rewrite.
   */
  protected PageFile systemCatalog;

  /**
   * 1 before opening and after release, 2 while open runs, 3 once open has succeeded, 4 while
   * releaseLocks runs; initialize keeps polling on any value other than 1 or 3.
   */
  private int state;

  /**
   * Source of the lock file, with extension ldb or laccdb; releaseLocks deletes it when no other
   * slot is held.
   */
  private com.valsalia.concurrent.BlockLock ldbSource;

  /**
   * Byte-range-locked lock file; null when lockMode is 4096, and each lock method treats null as
   * nothing to lock.
   */
  protected com.valsalia.concurrent.EntryReader lockStore;

  /**
   * This process's slot in the lock file, from 1 to MAX_USER_LOCKS, chosen by acquireUserLock; it
   * offsets each per-user lock byte and places the 64-byte user record.
   */
  private int userLockSlot;

  /**
   * Exclusive lock on byte LOCK_BASE + userLockSlot; that held byte is what acquireUserLock and
   * isUserLockFree in other processes see as a taken slot.
   */
  private com.valsalia.concurrent.ArrayCloser userLockPage;

  /**
   * Slot bytes sit at LOCK_BASE + 1 through LOCK_BASE + 255; byte LOCK_BASE itself is the start of
   * the first range isUserLockFree tests.
   */
  private static final int LOCK_BASE = 268435456;

  /**
   * Number of user slots; also the length of the slot range and of the marker range probed in
   * openLdb.
   */
  private static final int MAX_USER_LOCKS = 255;

  /**
   * Equals LOCK_BASE + 256, just past the slot bytes; a process that is not the first opener holds
   * byte LOCK_SPACE_MARKER + slot - 1.
   */
  private static final int LOCK_SPACE_MARKER = 268435712;

  /**
   * Equals LOCK_BASE + 1280; adding the slot gives the byte locked around each read or write of
   * the header commit counters.
   */
  private static final int COMMIT_TAG_LOCK = 268436736;

  /**
   * Table locks add pageOffset of the table's definition page to each of the three bases; the
   * first and third also add the slot, while the second spans 256 + slot bytes from one past its
   * base.
   */
  private static final int TABLE_LOCK_BASE = 1073741824;

  /**
   * Third of the table lock bases; see TABLE_LOCK_BASE for how the offset is formed.
   */
  private static final int TABLE_LOCK_THIRD = 1342177280;

  /**
   * Second of the table lock bases; lockTable takes it between the other two and releases it again
   * at once.
   */
  private static final int TABLE_LOCK_SECOND = 1610612736;

  /**
   * Page lock ranges start at PAGE_LOCK_BASE plus pageOffset of the page.
   */
  private static final int PAGE_LOCK_BASE = 536870912;

  /**
   * Starts true; openLdb replaces it with the result of its lock probes before deciding between
   * the brief whole-range lock and the held marker byte.
   */
  private boolean firstOpen;

  /**
   * Marker byte lock held when this process was not the first opener; stays null otherwise.
   */
  private com.valsalia.concurrent.ArrayCloser lockPage;

  /**
   * Last value handed out by nextSequence, shared by every instance and seeded from the clock on
   * first use.
   */
  private static long sequence;

  /**
   * Monitor for every read and write of sequence inside nextSequence.
   */
  private static Object sequenceLock = new Object();

  protected String getTypeName()
  {
    return "database";
  }

  /**
   * Runs the whole open under initialize, so a constructed instance either has its store, catalog
   * and, when used, its lock slot in place, or the constructor has thrown.
   */
  protected AccessDatabase(String catalog, com.valsalia.concurrent.BlockLock source, int openMode, int lockMode,
      com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    super(catalog, source.getPath(), openMode, settings.timeout, settings.cacheSize);
    this.firstOpen = true;
    this.store = null;
    this.state = 1;
    this.ldbSource = null;
    this.lockStore = null;
    // A store that can't be written (an archive entry, a download over http, ftp or sftp) keeps
    // no lock file: its locks stay in this program.
    this.lockMode = source.canWrite() ? lockMode : SQLState.JAVA_COMPATIBLE_LOCK;
    this.timeoutMillis = settings.timeout;
    this.catalog = source;
    // Must come last: open reads this.catalog and this.lockMode, which are set just above.
    this.initialize(openMode, settings);
  }

  protected com.valsalia.concurrent.KeyedPool getPool()
  {
    return pool;
  }

  /**
   * Empties the shared pool of every database handle.
   */
  protected static final void clearPool()
  {
    pool.clearAll();
  }

  /**
   * Closes the pooled record sets of a table whose definition was written anew: they ranked the
   * columns of the old definition, and the next open reads the new one.
   */
  private void closeRecordSets(String name, com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    // Visits open modes 3 and 6 only: 3, then 6, then 9 ends the loop. When openTable returns a
    // RecordSet for that mode, setState(1, -1) is applied to it.
    for (int mode = 3; mode <= 6; mode += 3)
    {
      Object opened = RecordSet.openTable(mode, this.catalog, name, 1, settings);
      if (opened instanceof RecordSet)
        ((RecordSet) opened).setState(1, -1);
    }
  }

  /** @return true when the file is open in this process in the given mode */
  protected static boolean isOpen(com.valsalia.concurrent.BlockLock source, int openMode)
  {
    // Same key as acquire builds: the source key plus the open mode cast to one char, so mode 3
    // appends the char with code 3.
    return pool.contains("" + source.getKey() + (char) openMode);
  }

  /**
   * Returns the pooled handle for this file and mode, creating it if needed; a null from the pool
   * means the wait for it ran past settings.timeout. The password check runs on every acquire,
   * also for a handle that was already open.
   */
  protected static final AccessDatabase acquire(int openMode, com.valsalia.concurrent.BlockLock source, int lockMode,
      com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    String key = "" + source.getKey() + (char) openMode;
    Object result = pool.getOrCreate(key, openMode, source, lockMode, settings);
    if (result == null)
    {
      throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + Integer.toString(settings.timeout)
          + " msecs to open a database of " + source.getPath() + ".", 721152);
    }
    AccessDatabase db = (AccessDatabase) result;
    // A file whose header carries no password (null) opens for any settings.password; otherwise
    // the two must match exactly with String.equals, so letter case counts.
    String password = db.systemCatalog.getPassword(settings.charset);
    if ((password == null) || (password.equals(settings.password)))
    {
      return db;
    }
    throw SQLState.SQLException("The password is error!", 139299);
  }

  /**
   * Releases the store and lock file first, then forgets the catalog; after this getStore throws.
   */
  public void close() throws SQLException
  {
    this.releaseLocks();
    this.systemCatalog = null;
  }

  /**
   * Closes the database file and, when there is one, the lock file, ignoring SQLExceptions from
   * either close. The outer finally resets state to 1 even on the early return when lockStore is
   * null, so initialize on this handle would open it again.
   */
  private synchronized void releaseLocks() throws SQLException
  {
    try
    {
      // State 4 marks the release as running; the outer finally sets it back to 1 whatever happens
      // below.
      this.state = 4;
      this.catalog = null;
      if (this.store != null)
      {
        try
        {
          this.store.close();
        }
        catch (SQLException e)
        {
        }
        finally
        {
          this.store = null;
        }
      }
      // Without a lock file there is nothing more to release; the outer finally still runs.
      if (this.lockStore == null)
        return;
      try
      {
        if (!this.isUserLockFree())
        {
          // no other user holds a slot, so the lock file can be removed
          this.lockStore.close();
          this.ldbSource.delete();
        }
        else
        {
          this.lockStore.close();
        }
      }
      catch (SQLException e)
      {
      }
      finally
      {
        this.lockStore = null;
      }
    }
    finally
    {
      this.state = 1;
    }
  }

  /**
   * Opens the file when state is 1 and returns once state is 3. Any other state is polled every 20
   * ms: with settings.timeout 1000, after 50 sleeps timeElapsed is 1000, not yet beyond, so the
   * 51st sleep (1020) throws. If open throws, state stays 2 and the exception reaches the caller.
   */
  protected synchronized void initialize(int openMode, com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    this.ensureOpen();
    int timeElapsed = 0;
    while (this.state != 3)
    {
      if (this.state == 1)
      {
        this.state = 2;
        this.open(openMode, settings);
        this.state = 3;
        break;
      }
      else
      {
        try
        {
          Thread.sleep(20L);
          timeElapsed += 20;
        }
        catch (InterruptedException e)
        {
        }
        if (timeElapsed > settings.timeout)
        {
          throw SQLState.SQLException("Timeout Interrupted Exception: beyond " + Integer.toString(settings.timeout)
              + " msecs to initialize a database of " + this.getName() + ".", 721152);
        }
      }
    }
  }

  /**
   * Asks the lock file whether the page's lock range is held; returns false when there is no lock
   * file. createTable calls it for page 3.
   */
  public synchronized boolean isLocked(int pageNo) throws SQLException
  {
    this.ensureOpen();
    // another user's page lock covers a byte of the page's range in the lock file
    return this.lockStore != null && this.lockStore.isLocked(PAGE_LOCK_BASE + this.pageOffset(pageNo) + 1, 256, false);
  }

  /**
   * Each page gets a window of lock bytes as wide as a page: 256 bytes in format 0, 512 in every
   * other format. Page 10 maps to 2560 or 5120.
   */
  private int pageOffset(int pageNo)
  {
    switch (this.systemCatalog.format)
    {
    case 0:
      return pageNo << 8;
    default:
      return pageNo << 9;
    }
  }

  /**
   * Bumps this user's two-byte commit counter in the header, both in the cached pageData and in
   * the file, under the exclusive byte COMMIT_TAG_LOCK + slot; does nothing without a lock file.
   * Any lock or write SQLException becomes a generic failure, and the lock is released in every
   * case.
   */
  protected void writeCommitTag() throws SQLException
  {
    if (this.lockStore == null)
      return;
    com.valsalia.concurrent.ArrayCloser tagLock = null;
    try
    {
      switch (this.systemCatalog.format)
      {
      default:
        tagLock = this.lockStore.lock(null, COMMIT_TAG_LOCK + this.userLockSlot, 1L, false, this.timeoutMillis);
        // Counters sit two bytes apart per slot: slot 3 in format 0 lands at 1536 + 6 = 1542.
        int offset = this.commitTagOffset() + this.userLockSlot * 2;
        int usedTimes = ByteConverter.readIntLE(this.systemCatalog.pageData, offset, 2) + 1;
        // Past 65535 the counter restarts at 256 rather than 0, so 65535 + 1 is stored as 256.
        if (usedTimes == 65536)
          usedTimes = 256;
        ByteConverter.writeIntLE(usedTimes, this.systemCatalog.pageData, offset, 2);
        // Only these two bytes go to the file; the rest of the cached header is not written here.
        this.store.writeAt(offset, this.systemCatalog.pageData, offset, 2);
        break;
      }
    }
    catch (SQLException e)
    {
      throw SQLState.SQLException("Failed to set commit tag", 721152);
    }
    finally
    {
      com.valsalia.concurrent.ArrayCloser.release(tagLock);
    }
  }

  /**
   * Returns null when there is no lock file, so callers must accept a null lock. shared is
   * EntryReader.lock's: the row writers pass false, an exclusive lock.
   */
  protected com.valsalia.concurrent.ArrayCloser lockPage(RecordSet rs, int pageNo, boolean shared) throws SQLException
  {
    if (this.lockStore == null)
      return null;
    // The lock file's locks belong to the process: a page this process holds already (a row lock
    // of a transaction, while its rollback writes the page) is not locked twice.
    final Integer page = new Integer(pageNo);
    synchronized (this.heldPages)
    {
      // add returns false when this process already holds the page, and the caller then gets null,
      // the same result as having no lock file.
      if (!this.heldPages.add(page))
        return null;
    }
    final com.valsalia.concurrent.ArrayCloser lock;
    try
    {
      int bmp = PAGE_LOCK_BASE + this.pageOffset(pageNo);
      // Page 10 in format 2 with slot 2 gives bmp = PAGE_LOCK_BASE + 5120 and a lock of 258 bytes
      // starting at bmp + 1.
      lock = this.lockStore.lock(rs, bmp + 1, 256 + this.userLockSlot, shared, this.timeoutMillis);
    }
    catch (SQLException e)
    {
      // Undoing the add lets a later call try this page again.
      synchronized (this.heldPages)
      {
        this.heldPages.remove(page);
      }
      throw SQLState.SQLException("Failed to lock page " + pageNo, 721152);
    }
    // Releasing the returned closer first drops the page from heldPages and then releases the file
    // lock, so this process can lock the page again afterwards.
    return new com.valsalia.concurrent.ArrayCloser(rs)
    {
      protected void release() throws SQLException
      {
        synchronized (heldPages)
        {
          heldPages.remove(page);
        }
        com.valsalia.concurrent.ArrayCloser.release(lock);
      }
    };
  }

  /** The pages this process holds a page lock on. */
  private final java.util.HashSet heldPages = new java.util.HashSet();

  /**
   * Takes the table's three lock ranges in the order first, second, third, then releases the
   * second at once, so the returned array holds locks in slots 0 and 2 and null in slot 1. Returns
   * null without a lock file; on any failure every lock taken so far is released before the
   * exception is thrown.
   */
  protected com.valsalia.concurrent.ArrayCloser[] lockTable(RecordSet rs) throws SQLException
  {
    if (this.lockStore == null)
      return null;
    com.valsalia.concurrent.ArrayCloser[] tableLock = new com.valsalia.concurrent.ArrayCloser[3];
    try
    {
      // Ranges are keyed by the table-definition page: page 2 in format 0 gives bmp 512.
      int bmp = this.pageOffset(rs.tableDef.pageNumber);
      tableLock[0] = this.lockStore.lock(rs, TABLE_LOCK_BASE + bmp + this.userLockSlot, 1L, false, this.timeoutMillis);
      tableLock[1] = this.lockStore.lock(rs, TABLE_LOCK_SECOND + bmp + 1, 256 + this.userLockSlot, false,
          this.timeoutMillis);
      tableLock[2] = this.lockStore.lock(rs, TABLE_LOCK_THIRD + bmp + this.userLockSlot, 1L, false, this.timeoutMillis);
      com.valsalia.concurrent.ArrayCloser.release(tableLock[1]);
      tableLock[1] = null;
    }
    catch (SQLException e)
    {
      this.releasePages(tableLock);
      throw SQLState.SQLException("Failed to lock table " + rs.getName(), 721152);
    }
    return tableLock;
  }

  /**
   * Accepts the null lockTable returns without a lock file. Each entry is released and then set to
   * null, so a later call finds nothing left to release; release errors are ignored.
   */
  protected void releasePages(com.valsalia.concurrent.ArrayCloser[] tableLock)
  {
    if (tableLock == null)
      return;
    for (int i = 0; i < tableLock.length; i++)
    {
      if (tableLock[i] != null)
      {
        try
        {
          com.valsalia.concurrent.ArrayCloser.release(tableLock[i]);
        }
        catch (SQLException e)
        {
        }
        tableLock[i] = null;
      }
    }
  }

  /**
   * Opens the lock file next to the database file, claims a user slot, and then either briefly
   * locks the whole slot range or holds this slot's marker byte in lockPage, depending on
   * firstOpen.
   */
  private void openLdb(com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    String ldbExtension = "ldb";
    // Formats 2 and 3 use the laccdb extension; every other format uses ldb.
    if ((this.systemCatalog.format == 2) || (this.systemCatalog.format == 3))
    {
      ldbExtension = "laccdb";
    }
    this.ldbSource = this.catalog.withExtension(ldbExtension);
    // Opened in mode 3 whatever open mode the database file itself uses.
    this.lockStore = com.valsalia.concurrent.SourceFactory.open(this.ldbSource, 3, settings.timeout, settings, 4096);
    if (this.firstOpen)
    {
      // On this handle's first open, firstOpen stays true only when isLocked reports none of the
      // 255 marker bytes from LOCK_SPACE_MARKER as held.
      this.firstOpen = !this.lockStore.isLocked(LOCK_SPACE_MARKER, MAX_USER_LOCKS, false);
    }
    else
    {
      // On a later open it takes whatever isLocked reports for the 255 slot bytes from LOCK_BASE +
      // 1.
      this.firstOpen = this.lockStore.isLocked(LOCK_BASE + 1, MAX_USER_LOCKS, false);
    }
    this.acquireUserLock();
    if (this.firstOpen)
    {
      try
      {
        // Locks and at once releases the whole slot range; a failure here is ignored.
        com.valsalia.concurrent.ArrayCloser.release(this.lockStore.lock(null, LOCK_BASE + 1, MAX_USER_LOCKS, false,
            settings.timeout));
      }
      catch (SQLException e)
      {
      }
    }
    else
    {
      this.lockPage = this.lockStore.lock(null, LOCK_SPACE_MARKER + this.userLockSlot - 1, 1L, false,
          settings.timeout);
    }
  }

  /**
   * Claims the lowest free slot from 1 to 255 with an exclusive lock on its byte, then writes a
   * 64-byte space-padded user record at (slot - 1) * 64, so slot 3 writes bytes 128 to 191. Each
   * slot found locked costs a 20 ms sleep before the next is tried, and a lock that fails after
   * the free check moves on to the next slot. Throws when no slot could be taken.
   */
  private void acquireUserLock() throws SQLException
  {
    final int RECORD_LENGTH = 64;
    for (int i = 1; i <= MAX_USER_LOCKS; i++)
    {
      if (!this.lockStore.isLocked(LOCK_BASE + i, 1L, false))
      {
        try
        {
          this.userLockPage = this.lockStore.lock(null, LOCK_BASE + i, 1L, false, this.timeoutMillis);
          this.userLockSlot = i;
          byte[] record = new byte[RECORD_LENGTH];
          for (int j = 0; j < record.length; j++)
          {
            record[j] = (byte) ' ';
          }
          // Two fixed names fill the two 32-byte halves of the record.
          ArrayUtil.put("ExampleAccessServer".getBytes(), record, 0);
          ArrayUtil.put("ExampleAccessClient".getBytes(), record, RECORD_LENGTH / 2);
          this.lockStore.writeFully((this.userLockSlot - 1) * RECORD_LENGTH, record);
          return;
        }
        catch (SQLException e)
        {
        }
      }
      else
      {
        try
        {
          Thread.sleep(20L);
        }
        catch (InterruptedException e)
        {
        }
      }
    }
    throw SQLState.SQLException("Failed to get a user lock.", 721152);
  }

  /**
   * Returns true when isLocked reports a hold on any lock byte other than this slot's own: first
   * LOCK_BASE up to just before this slot, then every slot after it. Slot 5 tests LOCK_BASE to
   * LOCK_BASE + 4, then 250 bytes from LOCK_BASE + 6; slot 255 skips the second test.
   */
  private boolean isUserLockFree() throws SQLException
  {
    boolean yes = this.lockStore.isLocked(LOCK_BASE, this.userLockSlot, false);
    if (!yes && (this.userLockSlot < MAX_USER_LOCKS))
    {
      yes = this.lockStore.isLocked(LOCK_BASE + this.userLockSlot + 1, MAX_USER_LOCKS - this.userLockSlot,
          false);
    }
    return yes;
  }

  /**
   * Header offset of the commit counters: 1536 in format 0, 3584 otherwise; verifyCommitTag
   * compares 512 bytes from there.
   */
  private int commitTagOffset()
  {
    switch (this.systemCatalog.format)
    {
    case 0:
      return 1536;
    default:
      return 3584;
    }
  }

  /**
   * Reads 512 header bytes at commitTagOffset fresh from the file under this slot's commit lock
   * byte and compares them with the same range of the cached pageData. Returns true only when they
   * match, and false whenever there is no lock file.
   */
  protected boolean verifyCommitTag() throws SQLException
  {
    if (this.lockStore == null)
      return false;
    com.valsalia.concurrent.ArrayCloser tagLock = null;
    try
    {
      tagLock = this.lockStore.lock(null, COMMIT_TAG_LOCK + this.userLockSlot, 1L, false, this.timeoutMillis);
      int offset = this.commitTagOffset();
      byte[] recentPage = new byte[512];
      this.store.readFully(offset, recentPage);
      return ArrayUtil.compareBytesAt(this.systemCatalog.pageData, offset, recentPage) == 0;
    }
    finally
    {
      com.valsalia.concurrent.ArrayCloser.release(tagLock);
    }
  }

  /**
   * Drops the cached pages when another user has changed the file since they were read (the commit
   * counters of the header page differ), and takes the counters over.
   */
  protected void refreshIfChanged() throws SQLException
  {
    if (this.lockStore == null)
      return;
    if (!this.verifyCommitTag())
    {
      this.systemCatalog.clearCache();
      int offset = this.commitTagOffset();
      // Copying the fresh bytes into the cache makes the next verifyCommitTag match until another
      // user writes the counters again.
      this.store.readFullyAt(offset, this.systemCatalog.pageData, offset, 512);
    }
  }

  /**
   * Opens the database file, parses its header and catalog into a new PageFile, writable unless
   * the settings are read-only, and opens the lock file unless lockMode is 4096. Any SQLException
   * is rethrown wrapped, with the cause chained as the next exception.
   */
  private void open(int openMode, com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    try
    {
      this.store = com.valsalia.concurrent.SourceFactory.open(this.catalog, openMode, settings.timeout, settings, 4096);
      this.systemCatalog = new PageFile(this, !settings.isReadOnly());
      this.systemCatalog.load(this.store, settings.charset);
      if (this.lockMode != 4096)
      {
        this.openLdb(settings);
      }
    }
    catch (SQLException e)
    {
      SQLException ex = SQLState.SQLException("Failed to load database " + this.getName() + ":" + e.getMessage(),
          393216);
      ex.setNextException(e);
      throw ex;
    }
  }

  /**
   * Both the Handle resource and the store must be set; either one null means the database has
   * been closed.
   */
  protected com.valsalia.concurrent.EntryReader getStore() throws SQLException
  {
    if ((this.resource == null) || (this.store == null))
    {
      throw SQLState.SQLException("Failed to access database " + this.getName() + " for it has been closed.",
          393216);
    }
    return this.store;
  }

  protected CatalogName[] findTables(String[] types, String name) throws SQLException
  {
    return this.systemCatalog.findTables(types, name, false);
  }

  /**
   * Looks the table up in the cached catalog, reloads the catalog objects once on a miss and
   * retries; throws rather than returning null when it is still not found.
   */
  protected final CatalogName findTable(String tableName, String charset, boolean isNameBased) throws SQLException
  {
    CatalogName ci = this.systemCatalog.findTable(tableName, charset, isNameBased);
    if (ci == null)
    {
      // another connection may have added the table since the catalog was read
      this.systemCatalog.clearCache();
      this.systemCatalog.reloadObjects(this.getStore(), charset);
      ci = this.systemCatalog.findTable(tableName, charset, isNameBased);
    }
    if (ci == null)
    {
      throw SQLState.SQLException("Failed to find table " + tableName + " in database " + this.getName(), 212992);
    }
    return ci;
  }

  /**
   * Loads a table definition and, when it has append-only or type-1118 columns, attaches each
   * one's flat-table details and records their positions in indexedColumns. Columns 1 and 3
   * qualifying out of five gives indexedColumns {1, 3}.
   */
  protected final Table loadTable(CatalogName ci, com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    Table si = this.systemCatalog.loadTable(ci, this.store, settings.charset);
    if (si.hasAppendOnlyColumn)
    {
      // Clearing the flag first means this scan runs once for a given Table object.
      si.hasAppendOnlyColumn = false;
      IntList acc = new IntList();
      for (int i = 0; i < si.columns.length; i++)
      {
        Column colDefinition = si.columns[i];
        if ((colDefinition.appendOnly) || (colDefinition.getSqlType() == 1118))
        {
          loadAppendOnlyInfo(ci, colDefinition, this, settings);
          acc.add(i);
        }
      }
      si.indexedColumns = acc.toArray();
    }
    return si;
  }

  /**
   * Checks each new index before createIndexes writes anything. A name the checker already holds
   * returns -1 when force is set, ending the loop there, and throws otherwise; a second primary
   * key (type 4) throws. Then the named columns must exist, a primary key's columns may hold no
   * nulls, and types 4 and 2 may hold no duplicate combinations, each tested with a query through
   * an internal session. Returns 0 when every index passes.
   */
  protected int checkIndexes(boolean force, com.valsalia.sql.common.Column table, Table tableDef, FieldDefinition[] indexes,
      com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    for (int i = 0; i < indexes.length; i++)
    {
      FieldDefinition index = indexes[i];
      if ((tableDef.checker != null) && (tableDef.checker.contains(index.getStringValue(settings.charset), settings.charset)))
      {
        if (force)
          return -1;
        throw SQLState.SQLException(
            "Failed to create index in " + indexes[0].getStringValue(settings.charset) + " because it exists.", 274193);
      }
      if ((index.type == 4) && (tableDef.checker != null) && (tableDef.checker.hasPrimaryKey()))
      {
        throw SQLState.SQLException("Failed to create the primary key index,because it have exists.", 274193);
      }
      Object columns;
      if (indexes[i].rawData instanceof Object[])
      {
        columns = (Object[]) indexes[i].rawData;
      }
      else
      {
        columns = new Object[]
        { indexes[i].rawData };
      }
      ColumnRef[] columnRefs = null;
      // rawData comes in four shapes: one ColumnRef, a ColumnRef array, an Object array of
      // ColumnRefs, or an expression tree of BinaryOperation nodes with ColumnRef leaves.
      if (index.rawData instanceof ColumnRef)
      {
        columnRefs = new ColumnRef[]
        { (ColumnRef) index.rawData };
      }
      else if (index.rawData instanceof ColumnRef[])
      {
        columnRefs = (ColumnRef[]) index.rawData;
      }
      else if (index.rawData instanceof Object[])
      {
        Object[] origColumns = (Object[]) index.rawData;
        columnRefs = new ColumnRef[origColumns.length];
        for (int k = 0; k < origColumns.length; k++)
        {
          columnRefs[k] = (ColumnRef) origColumns[k];
        }
      }
      else
      {
        // collect the column references of an expression tree
        ObjectList refs = new ObjectList();
        ObjectStack stack = new ObjectStack();
        stack.push(index.rawData);
        // Left is pushed before right, so right is popped first: for A + B the list ends as B, A.
        while (!stack.isEmpty())
        {
          Object top = stack.pop();
          if (top instanceof ColumnRef)
          {
            refs.add(top);
          }
          else
          {
            BinaryOperation bo = (BinaryOperation) top;
            if (bo.left != null)
            {
              stack.push(bo.left);
            }
            if (bo.right != null)
            {
              stack.push(bo.right);
            }
          }
        }
        columnRefs = new ColumnRef[refs.size()];
        for (int k = 0; k < refs.size(); k++)
        {
          columnRefs[k] = (ColumnRef) refs.get(k);
        }
      }
      String nullCheckClause = "";
      String repeatCheckClause = "";
      for (int j = 0; j < columnRefs.length; j++)
      {
        ColumnRef columnRef = columnRefs[j];
        if (tableDef.findColumn(columnRef.getName(), settings.charset) == null)
        {
          throw SQLState.SQLException("Failed to create index in " + indexes[0].getStringValue(settings.charset)
              + " on unknown Column " + columnRef.getName(), 213249);
        }
        // Columns A and B give "or A is null or B is null " and ",A,B"; the substring calls below
        // drop the leading "or" and the leading comma.
        nullCheckClause = nullCheckClause + "or " + columnRef.getName() + " is null ";
        repeatCheckClause = repeatCheckClause + "," + columnRef.getName();
      }
      // A fresh writable internal session per index, closed with its statement and result in the
      // finally.
      Connection cc = openSession(settings, true);
      Statement stat = cc.createStatement();
      ResultSet rs = null;
      try
      {
        if (index.type == 4)
        {
          String sql = " select * from "
              + AccessDatabase.qualifyName(table.getCatalog(), table.getSchema(), table.getName()) + " where "
              + nullCheckClause.substring(2);
          rs = stat.executeQuery(sql);
          if (rs.next())
          {
            throw SQLState
                .SQLException(
                    "Failed to create the primary key index,because the NULL data exists in this table on the primary key column .",
                    139264);
          }
        }
        // Groups by the index columns and reports any group with more than one row.
        if ((index.type == 4) || (index.type == 2))
        {
          String testSql = " select " + repeatCheckClause.substring(1) + ",count(*)  from "
              + AccessDatabase.qualifyName(table.getCatalog(), table.getSchema(), table.getName()) + " group by "
              + repeatCheckClause.substring(1) + " having count(*)>1 ";
          rs = stat.executeQuery(testSql);
          if (rs.next())
          {
            throw SQLState
                .SQLException(
                    "Failed to create the unique or primary key index,because there have the repeat data exists in this table.",
                    139264);
          }
        }
      }
      finally
      {
        AccessDatabase.closeQuietly(rs, stat, cc);
      }
    }
    return 0;
  }

  /**
   * Adds indexes by rebuilding the table-definition record: the record is cut into its consecutive
   * ranges, each new index appends to the ranges it belongs in, and the parts are joined again in
   * the same order. Per index it also allocates an empty index page and inserts a small record
   * pointing at it. After writing, the Table is reloaded from disk, pooled record sets are closed,
   * each new index is rebuilt from the rows, and DateUpdate is set in MSysObjects. Returns the
   * number of indexes added.
   */
  protected int createIndexes(boolean force, com.valsalia.sql.common.Column table, Table tableDef, CatalogName ci,
      boolean createIndexTable, FieldDefinition[] indexes, com.valsalia.concurrent.CacheSettings settings)
      throws SQLException
  {
    // Fixed part of the record, from the start up to Table.getFixedOffset.
    byte[] bf = ArrayUtil.subarray(tableDef.pageData, 0, Table.getFixedOffset(tableDef));
    GrowableByteArrayStream indicesStub = new GrowableByteArrayStream();
    GrowableByteArrayStream rightStub = new GrowableByteArrayStream();
    GrowableByteArrayStream indicesStub1 = new GrowableByteArrayStream();
    GrowableByteArrayStream indicesStub2 = new GrowableByteArrayStream();
    GrowableByteArrayStream virtualIndicesStub = new GrowableByteArrayStream();
    int rightStubLen = Table.getDataStart(tableDef);
    // The last getDataStart bytes before recordLimit are kept aside and go back at the very end.
    byte[] rightStubBuf = ArrayUtil.subarray(tableDef.pageData, tableDef.recordLimit - rightStubLen, rightStubLen);
    int startIndex = bf.length;
    int count = Table.getIndexBytes(tableDef);
    // Each range starts where the previous one ended, with startIndex walking through them in
    // order. The ranges measured by getColumnDefBytes and skipColumnNames both go into rightStub,
    // since new indexes add nothing there.
    indicesStub.write(tableDef.pageData, startIndex, count);
    startIndex = startIndex + count;
    count = Table.getColumnDefBytes(tableDef);
    rightStub.write(tableDef.pageData, startIndex, count);
    startIndex = startIndex + count;
    count = Table.skipColumnNames(tableDef, startIndex);
    rightStub.write(tableDef.pageData, startIndex, count);
    startIndex = startIndex + count;
    count = Table.getIndexDefBytes(tableDef);
    indicesStub1.write(tableDef.pageData, startIndex, count);
    startIndex = startIndex + count;
    count = Table.getIndexEntryBytes(tableDef);
    indicesStub2.write(tableDef.pageData, startIndex, count);
    startIndex = startIndex + count;
    count = Table.skipIndexNames(tableDef, startIndex);
    virtualIndicesStub.write(tableDef.pageData, startIndex, count);
    startIndex = startIndex + count;
    PageLoader pageLoader = null;
    for (int i = 0; i < indexes.length; i++)
    {
      FieldDefinition indexDef = indexes[i];
      // Definition record: 52 bytes when isLevelNonZero, else 39. Nonzero is 4 leading + 30 for
      // ten column slots + 4 record pointer + 4 page number + 4 zero + 1 flag + 5 zero = 52; zero
      // is 30 + 4 + 4 + 1 = 39.
      byte[] indexMetadata = new byte[AccessPage.isLevelNonZero(this.systemCatalog.format) ? 52 : 39];
      int offset = 0;
      if (AccessPage.isLevelNonZero(this.systemCatalog.format))
      {
        ByteConverter.writeIntLE(1923, indexMetadata, 0, 4);
        offset += 4;
      }
      Object columns;
      if (indexes[i].rawData instanceof Object[])
      {
        columns = (Object[]) indexes[i].rawData;
      }
      else
      {
        columns = new Object[]
        { indexes[i].rawData };
      }
      ColumnRef[] columnRefs = null;
      if (indexDef.rawData instanceof ColumnRef)
      {
        columnRefs = new ColumnRef[]
        { (ColumnRef) indexDef.rawData };
      }
      else if (indexDef.rawData instanceof ColumnRef[])
      {
        columnRefs = (ColumnRef[]) indexDef.rawData;
      }
      else if (indexDef.rawData instanceof Object[])
      {
        Object[] origColumns = (Object[]) indexDef.rawData;
        columnRefs = new ColumnRef[origColumns.length];
        for (int k = 0; k < origColumns.length; k++)
        {
          columnRefs[k] = (ColumnRef) origColumns[k];
        }
      }
      else
      {
        // collect the column references of an expression tree
        ObjectList refs = new ObjectList();
        ObjectStack stack = new ObjectStack();
        stack.push(indexDef.rawData);
        while (!stack.isEmpty())
        {
          Object top = stack.pop();
          if (top instanceof ColumnRef)
          {
            refs.add(top);
          }
          else
          {
            BinaryOperation bo = (BinaryOperation) top;
            if (bo.left != null)
            {
              stack.push(bo.left);
            }
            if (bo.right != null)
            {
              stack.push(bo.right);
            }
          }
        }
        columnRefs = new ColumnRef[refs.size()];
        for (int k = 0; k < refs.size(); k++)
        {
          columnRefs[k] = (ColumnRef) refs.get(k);
        }
      }
      // an index holds at most 10 columns
      if (columnRefs.length > 10)
        columnRefs = (ColumnRef[]) ArrayUtil.copyArrayRange((Object) columnRefs, 0, 10, 10);
      // Each column slot is 3 bytes: the column's ordinal in 2 bytes, then one order byte.
      for (int j = 0; j < columnRefs.length; j++)
      {
        ColumnRef columnRef = columnRefs[j];
        Column col = tableDef.findColumn(columnRef.getName(), settings.charset);
        if (col == null)
        {
          throw SQLState.SQLException("Failed to create index in " + indexes[0].getStringValue(settings.charset)
              + " on Column " + columnRef.getName(), 213249);
        }
        // A column with a pendingValue is refused as a calculated field.
        if (col.pendingValue != null)
        {
          throw SQLState.SQLException("Failed to create index in " + indexes[0].getStringValue(settings.charset)
              + " on Column " + columnRef.getName() + " because it's a calculated field.", 393216);
        }
        columnRef.setTarget(col);
        ByteConverter.writeIntLE(col.ordinal, indexMetadata, offset, 2);
        offset += 2;
        if (indexDef.flags != null)
        {
          // With one flag per column each column takes its own; otherwise flags[0] covers all.
          // Ascending writes 0, descending 1; with no flags the byte stays 0.
          boolean ascending = indexDef.flags[(indexDef.flags.length == columnRefs.length) ? j : 0];
          ByteConverter.writeIntLE(ascending ? 0 : 1, indexMetadata, offset, 1);
        }
        offset += 1;
      }
      // Unused slots hold 65535 in three little-endian bytes (FF FF 00): a two-column index gets
      // eight such slots.
      for (int j = columnRefs.length; j < 10; j++)
      {
        ByteConverter.writeIntLE(65535, indexMetadata, offset, 3);
        offset += 3;
      }
      // An empty index page is built, allocated and written; its page number goes into the
      // definition below.
      byte[] name = IndexPage.buildPage(tableDef, (byte) 0x4, 0, 0, 0, 0, (short) 0);
      int page = this.systemCatalog.allocatePage(this.getStore());
      this.systemCatalog.writePageBytes(page, name, this.getStore());
      byte[] template = Table.buildHeader((AccessPage) tableDef, page);
      // The page of the previous index is reused while it has room, so later index roots share
      // its pages.
      pageLoader = Table.getPageForWrite(template.length, pageLoader, tableDef, this.systemCatalog, this.getStore());
      // The pointer record goes into a data page, reusing pageLoader's page while it has room; the
      // returned key gives its row and page.
      byte[] key = pageLoader.insertRecord(template, false, this.systemCatalog, this.getStore());
      int entryId = Table.getRowOffset(key);
      int pageNo = Table.toPageNumber(key);
      // Record pointer: one byte of row, three of page. Row 5 on page 300 gives the bytes 05 2C 01
      // 00.
      byte[] page2 = new byte[4];
      page2[0] = (byte) entryId;
      ByteConverter.writeIntLE(pageNo, page2, 1, 3);
      ArrayUtil.copy(page2, 0, indexMetadata, offset, 4);
      offset += 4;
      ByteConverter.writeIntLE(page, indexMetadata, offset, 4);
      offset += 4;
      if (AccessPage.isLevelNonZero(this.systemCatalog.format))
      {
        ByteConverter.writeIntLE(0, indexMetadata, offset, 4);
        offset += 4;
      }
      // Types 2, 4 and 16 write 0x89 in the flag byte, every other type 0x80.
      switch (indexDef.type)
      {
      case 2:
      case 4:
      case 16:
        ByteConverter.writeIntLE(0x89, indexMetadata, offset, 1);
        break;
      default:
        ByteConverter.writeIntLE(0x80, indexMetadata, offset, 1);
      }
      if (AccessPage.isLevelNonZero(this.systemCatalog.format))
      {
        offset += 1;
        ByteConverter.writeLongLE(0L, indexMetadata, offset, 5);
      }
      indicesStub1.write(indexMetadata);
      // The five switches set the logical entry's fields by type: 16 gives 1, 2, voidCount, 0x101,
      // 2; 32 gives 2, 1, voidCount, 0x101, 2; 64 gives 2, 2, voidCount, 0x101, 0; 4 gives 0, -1,
      // 0, 0x404, 1; any other type 0, -1, 0, 0x404, 0.
      int clusteredCount = 0;
      switch (indexDef.type)
      {
      case 16:
        clusteredCount = 1;
        break;
      case 32:
      case 64:
        clusteredCount = 2;
        break;
      default:
      }
      int nullsFlag = -1;
      switch (indexDef.type)
      {
      case 16:
      case 64:
        nullsFlag = 2;
        break;
      case 32:
        nullsFlag = 1;
        break;
      default:
      }
      int referenceIndex = 0;
      switch (indexDef.type)
      {
      case 16:
      case 32:
      case 64:
        referenceIndex = indexDef.voidCount;
        break;
      default:
      }
      int flags = 0x404;
      switch (indexDef.type)
      {
      case 16:
      case 32:
      case 64:
        flags = 0x101;
        break;
      default:
      }
      int columnCount = 0;
      switch (indexDef.type)
      {
      case 4:
        columnCount = 1;
        break;
      case 16:
      case 32:
        columnCount = 2;
        break;
      default:
      }
      // Logical entry as {width, value} pairs for packFields: 4+4+4+1+4+4+2+1+4 = 28 bytes. Both
      // index numbers are indexCount + i, so new entries follow the existing ones; the first value
      // is copied from offset 12 of the record.
      int[][] indicesDescriptor = new int[][]
      { new int[]
      { 4, ByteConverter.readIntLE(tableDef.pageData, 0xc, 4) },
          new int[]
          { 4, tableDef.indexCount + i },
          new int[]
          { 4, tableDef.indexCount + i },
          new int[]
          { 1, clusteredCount },
          new int[]
          { 4, nullsFlag },
          new int[]
          { 4, referenceIndex },
          new int[]
          { 2, flags },
          new int[]
          { 1, columnCount },
          new int[]
          { 4, 0 },
      };
      // Width 0 makes packFields skip the first and last fields, leaving 20 bytes for level-zero
      // formats.
      if (AccessPage.isLevelZero(this.systemCatalog.format))
      {
        indicesDescriptor[0][0] = 0;
        indicesDescriptor[8][0] = 0;
      }
      indicesStub2.write(packFields(indicesDescriptor));
      byte[] indexName;
      // Level-zero names are charset-encoded with a one-byte length, others use encodeText with a
      // two-byte length; both are cut to 128 bytes, so a 200-byte name keeps its first 128.
      if (AccessPage.isLevelZero(this.systemCatalog.format))
      {
        indexName = ValueConverter.encode(indexDef.getStringValue(settings.charset), settings.charset);
        if (indexName.length > 128)
        {
          indexName = ArrayUtil.subarray(indexName, 0, 128);
        }
        virtualIndicesStub.put((byte) indexName.length);
      }
      else
      {
        indexName = AccessPage.encodeText(indexDef.getStringValue(settings.charset));
        if (indexName.length > 128)
        {
          indexName = ArrayUtil.subarray(indexName, 0, 128);
        }
        virtualIndicesStub.putShort((short) indexName.length);
      }
      virtualIndicesStub.write(indexName);
      // Each index also adds a zeroed entry of 8 or 12 bytes to the first range.
      indicesStub.write(new byte[AccessPage.isLevelZero(tableDef.format) ? 8 : 12]);
    }
    // Joined in the order the record was read, then the kept trailer and two zero bytes.
    GrowableByteArrayStream target = new GrowableByteArrayStream();
    target.write(bf);
    target.append(indicesStub);
    target.append(rightStub);
    target.append(indicesStub1);
    target.append(indicesStub2);
    target.append(virtualIndicesStub);
    target.write(rightStubBuf);
    target.put(0);
    target.put(0);
    // Both index counts, at 27 and 31 for level-zero formats or 47 and 51 otherwise, become the
    // old count plus the new indexes.
    int p = AccessPage.isLevelZero(tableDef.format) ? 27 : 47;
    target.setIntLE(p, tableDef.indexCount + indexes.length);
    target.setIntLE(p + 4, tableDef.indexCount + indexes.length);
    Table.writeDataPages(tableDef, tableDef.pageNumber, target.toByteArray(), this.systemCatalog, this.getStore(),
        settings.charset);
    // A record that grew past one page leaves an oversized buffer, which a page-sized one replaces
    // before refreshTable reads the definition again.
    if (tableDef.pageData.length > tableDef.pageSize)
    {
      tableDef.pageData = new byte[tableDef.pageSize];
    }
    this.systemCatalog.refreshTable(tableDef, this.store);
    tableDef.initialize(this.systemCatalog, ci, this.store, settings.charset);
    this.closeRecordSets(table.getName(), settings);
    // New indexes are taken as the last entries in relations: with five in all and two new,
    // positions 4 and 3 are rebuilt.
    for (int i = 0; i < indexes.length; i++)
    {
      int indexNo = tableDef.checker.relations.length - i - 1;
      tableDef.checker.rebuild(indexNo, tableDef, this.store, settings.charset);
    }
    // A failure here only prints to stderr; the indexes already written stay.
    AccessDatabaseMetaData calalogSession = null;
    try
    {
      calalogSession = openSession(settings, true);
      Statement stmt = calalogSession.createStatement();
      stmt.executeUpdate("update " + AccessDatabase.qualifyName(table.getCatalog(), table.getSchema(), "MSysObjects")
          + " set DateUpdate=Date() where Id=" + ci.id);
      stmt.close();
      calalogSession.close();
    }
    catch (Exception e)
    {
      e.printStackTrace(System.err);
    }
    finally
    {
      try
      {
        if (calalogSession != null)
        {
          calalogSession.close();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace(System.err);
      }
    }
    return indexes.length;
  }

  /**
   * Removes indexes by rewriting the definition record with only the kept ones, renumbering their
   * logical entries 0, 1, 2 in their old order. With exists set, names matching no index are
   * ignored; otherwise one unknown name throws before anything changes. A null list keeps nothing,
   * so every index goes. Returns how many were dropped, or 0 when nothing would change.
   */
  protected int dropIndexes(boolean exists, com.valsalia.sql.common.Column table, ObjectList indexes,
      com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    CatalogName ci = this.findTable(table.getName(), settings.charset, false);
    if (ci == null)
    {
      throw SQLState.SQLException("Failed to drop index in " + table.getName() + " because it doesn't exists.",
          212992);
    }

    Table tableDef = this.loadTable(ci, settings);
    int retainedCount = 0;
    // No checker means no indexes, and the mask arrays are then empty.
    int indexTotal = (tableDef.checker == null) ? 0 : tableDef.checker.relations.length;
    boolean[] retainedMask = new boolean[indexTotal];
    int[] newPositions = new int[indexTotal];
    if (indexes != null)
    {
      if (tableDef.checker == null)
      {
        if (!exists)
        {
          throw SQLState.SQLException("Failed to drop index in " + table.getName() + " because it doesn't have index.",
              213252);
        }
      }
      else
      {
        if (!exists)
        {
          for (int i = 0; i < indexes.size(); i++)
          {
            String indexName = (String) indexes.get(i);
            int j = 0;
            for (; j < tableDef.checker.relations.length; j++)
            {
              if (tableDef.checker.relations[j].getStringValue(settings.charset).equalsIgnoreCase(indexName))
              {
                break;
              }
            }
            if (j == tableDef.checker.relations.length)
            {
              throw SQLState.SQLException("Failed to drop index " + indexName + " in " + table.getName()
                  + " because it doesn't exists.", 213252);
            }
          }
        }
        // Names compare without case. Dropping b from a, b, c gives newPositions 0 and 1 for a and
        // c and retainedCount 2.
        for (int i = 0; i < tableDef.checker.relations.length; i++)
        {
          String indexName = tableDef.checker.relations[i].getStringValue(settings.charset);
          int j = 0;
          for (; j < indexes.size(); j++)
          {
            if (indexName.equalsIgnoreCase((String) indexes.get(j)))
            {
              break;
            }
          }
          if (j == indexes.size())
          {
            retainedMask[i] = true;
            newPositions[i] = retainedCount;
            retainedCount++;
          }
        }
      }
    }
    // No index at all, or no index selected for removal: nothing is rewritten.
    if ((tableDef.checker == null) || (retainedCount == tableDef.checker.relations.length))
    {
      return 0;
    }
    // Ranges are read at the same offsets as in createIndexes, but the per-index ranges are copied
    // entry by entry for kept indexes only; entry i of each range is taken to belong to
    // relations[i].
    byte[] bf = ArrayUtil.subarray(tableDef.pageData, 0, Table.getFixedOffset(tableDef));
    GrowableByteArrayStream indicesStub = new GrowableByteArrayStream();
    GrowableByteArrayStream rightStub = new GrowableByteArrayStream();
    GrowableByteArrayStream indicesStub1 = new GrowableByteArrayStream();
    GrowableByteArrayStream indicesStub2 = new GrowableByteArrayStream();
    GrowableByteArrayStream virtualIndicesStub = new GrowableByteArrayStream();
    int rightStubLen = Table.getDataStart(tableDef);
    byte[] rightStubBuf = ArrayUtil.subarray(tableDef.pageData, tableDef.recordLimit - rightStubLen, rightStubLen);
    int startIndex = bf.length;
    int count = Table.getIndexBytes(tableDef);
    // First-range entries are 8 or 12 bytes, as createIndexes adds them.
    int entryLength = AccessPage.isLevelZero(tableDef.format) ? 8 : 12;
    for (int i = 0; (tableDef.checker != null) && (i < tableDef.checker.relations.length); i++)
    {
      if (retainedMask[i])
      {
        indicesStub.write(tableDef.pageData, startIndex + i * entryLength, entryLength);
      }
    }
    startIndex = startIndex + count;
    count = Table.getColumnDefBytes(tableDef);
    rightStub.write(tableDef.pageData, startIndex, count);
    startIndex = startIndex + count;
    count = Table.skipColumnNames(tableDef, startIndex);
    rightStub.write(tableDef.pageData, startIndex, count);
    startIndex = startIndex + count;
    count = Table.getIndexDefBytes(tableDef);
    // Definition records are 39 or 52 bytes, matching createIndexes.
    int definitionLength = AccessPage.isLevelZero(tableDef.format) ? 39 : 52;
    for (int i = 0; (tableDef.checker != null) && (i < tableDef.checker.relations.length); i++)
    {
      if (retainedMask[i])
      {
        indicesStub1.write(tableDef.pageData, startIndex + i * definitionLength, definitionLength);
      }
    }
    startIndex = startIndex + count;
    count = Table.getIndexEntryBytes(tableDef);
    for (int i = 0; (tableDef.checker != null) && (i < tableDef.checker.relations.length); i++)
    {
      if (retainedMask[i])
      {
        FieldDefinition indexDef = tableDef.checker.relations[i];
        // The logical entries are renumbered. Their relationship data, flags and column count are
        // copied from the old entry (20 bytes for Jet3, 28 for Jet4, as createIndexes writes them).
        int entryBase = startIndex + i * (AccessPage.isLevelZero(this.systemCatalog.format) ? 20 : 28)
            + (AccessPage.isLevelZero(this.systemCatalog.format) ? 0 : 4);
        // Offsets 8, 9, 13, 17 and 19 from entryBase read back the 1-, 4-, 4-, 2- and 1-byte
        // fields that follow the two index numbers; only those two numbers change, to
        // newPositions[i].
        int[][] indicesDescriptor = new int[][]
        { new int[]
        { 4, ByteConverter.readIntLE(tableDef.pageData, 12, 4) },
            new int[]
            { 4, newPositions[i] },
            new int[]
            { 4, newPositions[i] },
            new int[]
            { 1, ByteConverter.readIntLE(tableDef.pageData, entryBase + 8, 1) },
            new int[]
            { 4, ByteConverter.readIntLE(tableDef.pageData, entryBase + 9, 4) },
            new int[]
            { 4, ByteConverter.readIntLE(tableDef.pageData, entryBase + 13, 4) },
            new int[]
            { 2, ByteConverter.readIntLE(tableDef.pageData, entryBase + 17, 2) },
            new int[]
            { 1, ByteConverter.readIntLE(tableDef.pageData, entryBase + 19, 1) },
            new int[]
            { 4, 0 },
        };
        if (AccessPage.isLevelZero(this.systemCatalog.format))
        {
          indicesDescriptor[0][0] = 0;
          indicesDescriptor[8][0] = 0;
        }
        indicesStub2.write(packFields(indicesDescriptor));
      }
    }
    startIndex = startIndex + count;
    count = Table.skipIndexNames(tableDef, startIndex);
    // Names are rewritten from relations with the same length prefixes createIndexes uses.
    for (int i = 0; (tableDef.checker != null) && (i < tableDef.checker.relations.length); i++)
    {
      if (retainedMask[i])
      {
        FieldDefinition indexDef = tableDef.checker.relations[i];
        byte[] indexName;
        if (AccessPage.isLevelZero(this.systemCatalog.format))
        {
          indexName = ValueConverter.encode(indexDef.getStringValue(settings.charset), settings.charset);
          virtualIndicesStub.put((byte) indexName.length);
        }
        else
        {
          indexName = AccessPage.encodeText(indexDef.getStringValue(settings.charset));
          virtualIndicesStub.putShort((short) indexName.length);
        }
        virtualIndicesStub.write(indexName);
      }
    }
    startIndex = startIndex + count;
    GrowableByteArrayStream target = new GrowableByteArrayStream();
    target.write(bf);
    target.append(indicesStub);
    target.append(rightStub);
    target.append(indicesStub1);
    target.append(indicesStub2);
    target.append(virtualIndicesStub);
    target.write(rightStubBuf);
    target.put(0);
    target.put(0);
    // Both counts become the number of indexes kept.
    int p2 = AccessPage.isLevelZero(tableDef.format) ? 27 : 47;
    target.setIntLE(p2, retainedCount);
    target.setIntLE(p2 + 4, retainedCount);
    Table.writeDataPages(tableDef, tableDef.pageNumber, target.toByteArray(), this.systemCatalog, this.getStore(),
        settings.charset);
    if (tableDef.pageData.length > tableDef.pageSize)
    {
      tableDef.pageData = new byte[tableDef.pageSize];
    }
    this.systemCatalog.refreshTable(tableDef, this.store);
    tableDef.initialize(this.systemCatalog, ci, this.store, settings.charset);
    this.closeRecordSets(table.getName(), settings);
    AccessDatabaseMetaData calalogSession = null;
    try
    {
      calalogSession = openSession(settings, true);
      Statement stmt = calalogSession.createStatement();
      stmt.executeUpdate("update " + AccessDatabase.qualifyName(table.getCatalog(), table.getSchema(), "MSysObjects")
          + " set DateUpdate=Date() where Id=" + ci.id);
      stmt.close();
      calalogSession.close();
    }
    catch (Exception e)
    {
      e.printStackTrace(System.err);
    }
    finally
    {
      try
      {
        if (calalogSession != null)
        {
          calalogSession.close();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace(System.err);
      }
    }
    // Total before minus kept: dropping 1 of 3 returns 1.
    return retainedMask.length - retainedCount;
  }

  /**
   * Rebuilds the named indexes, or every index when indexNames is null, and returns how many were
   * rebuilt. A table without indexes returns 0 for a null list and throws for named ones; a name
   * matching no index throws before any rebuild runs.
   */
  protected int reindex(RecordSet rs, String tableName, ObjectList indexNames, int mode, int hint,
      com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    FieldChecker tableIndex = rs.tableDef.checker;
    if (tableIndex == null)
    {
      if (indexNames == null)
      {
        return 0;
      }
      throw SQLState.SQLException("Failed to reindex " + tableName + " because it hasn't any index expressions.",
          393216);
    }
    int[] reindexed = null;
    int i = 0;
    if (indexNames == null)
    {
      reindexed = new int[tableIndex.relations.length];
      for (i = 0; i < reindexed.length; i++)
      {
        reindexed[i] = i;
      }
    }
    else
    {
      reindexed = new int[indexNames.size()];
      // Names compare without case: ["IX2"] matching relations[1] gives reindexed {1}.
      for (i = 0; i < indexNames.size(); i++)
      {
        int j = 0;
        for (j = 0; j < tableIndex.relations.length; j++)
        {
          if (tableIndex.relations[j].getStringValue(settings.charset).equalsIgnoreCase((String) indexNames.get(i)))
          {
            reindexed[i] = j;
            break;
          }
        }
        if (j >= tableIndex.relations.length)
        {
          throw SQLState.SQLException("Failed to reindex " + indexNames.get(i)
              + " because it isn't an index name of " + tableName + ".", 393216);
        }
      }
    }

    for (i = 0; i < reindexed.length; i++)
    {
      tableIndex.rebuild(reindexed[i], rs.tableDef, this.getStore(), settings.charset);
    }

    return reindexed.length;
  }

  /**
   * Sums the widths to size the array, then writes each value little-endian in its width: {{2,
   * 0x1234}, {0, 9}, {1, 5}} gives the three bytes 34 12 05.
   */
  protected static byte[] packFields(int[][] fields)
  {
    // each entry is {byte count, value}; a zero byte count skips the field
    int totalLength = 0;
    for (int i = 0; i < fields.length; i++)
    {
      totalLength += fields[i][0];
    }

    byte[] packed = new byte[totalLength];
    int offset = 0;
    for (int i = 0; i < fields.length; i++)
    {
      if (fields[i][0] == 0)
        continue;
      ByteConverter.writeIntLE(fields[i][1], packed, offset, fields[i][0]);
      offset += fields[i][0];
    }
    return packed;
  }

  /**
   * Packs one column's definition record: 18 bytes for level-zero formats and 25 otherwise, the
   * widths alterTable uses to step through column records.
   */
  private byte[] columnRecord(int version, int createdByPrjID, Column def)
  {
    int[][] fields;
    boolean decimal = (def.getSqlType() == 2) || (def.getSqlType() == 3);
    // a text or memo column keeps its sort order there: General, 1033
    boolean text = (def.getSqlType() == 12) || (def.getSqlType() == -1);
    // 2, plus 1 for autoIncrement and 4 for isAutoNumber: both set gives 7, neither gives 2.
    int bitMask = (def.autoIncrement ? 3 : 2) + (def.isAutoNumber() ? 4 : 0);
    // Level-zero layout: the precision and scale bytes hold the column's own values for types 2
    // and 3, else 4 and 8, followed by the fixed value 43011.
    if (AccessPage.isLevelZero(version))
    {
      fields = new int[][]
      { new int[]
      { 1, def.flags },
          new int[]
          { 2, def.ordinal },
          new int[]
          { 2, def.maxLength },
          new int[]
          { 2, def.displaySize },
          new int[]
          { 2, 0 },
          new int[]
          { 1, decimal ? def.getPrecision() : 4 },
          new int[]
          { 1, decimal ? def.getScale() : 8 },
          new int[]
          { 2, 43011 },
          new int[]
          { 1, bitMask },
          new int[]
          { 2, def.precision },
          new int[]
          { 2, def.getStorageLength() },
      };
    }
    else
    {
      // Other formats add the 4-byte createdByPrjID after flags, a readOnly byte and 4 zero bytes;
      // types 12 and -1 get 0x09 and 0x04 in the precision and scale bytes.
      fields = new int[][]
      { new int[]
      { 1, def.flags },
          new int[]
          { 4, createdByPrjID },
          new int[]
          { 2, def.ordinal },
          new int[]
          { 2, def.maxLength },
          new int[]
          { 2, def.displaySize },
          new int[]
          { 1, decimal ? def.getPrecision() : text ? 0x09 : 4 },
          new int[]
          { 1, decimal ? def.getScale() : text ? 0x04 : 8 },
          new int[]
          { 2, 0 },
          new int[]
          { 1, bitMask },
          new int[]
          { 1, def.readOnly ? 1 : 0 },
          new int[]
          { 4, 0 },
          new int[]
          { 2, def.precision },
          new int[]
          { 2, def.getStorageLength() },
      };
    }
    return packFields(fields);
  }

  /**
   * Drops a table by deleting its MSysObjects row through an internal SQL session, after closing
   * its pooled record set for openMode. A missing table returns 0 when exists is set and throws
   * otherwise; a table with flag bits 0x80000002 is refused. Returns the number of catalog rows
   * deleted, reloading the catalog objects when that is above 0.
   */
  protected int dropTable(boolean exists, com.valsalia.sql.common.Column table, int openMode,
      com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    AccessDatabaseMetaData cc = null;
    try
    {
      cc = openSession(settings, true);
      // Matches on name together with type 1.
      int row = this.systemCatalog.getObjectsTable(this.store, settings.charset).findRowWhere("name", table.getName(), "type", "1");
      if (row < 0)
      {
        if (exists)
          return 0;
        throw SQLState.SQLException("Failed to drop table " + table + " because it doesn't exists.", 212992);
      }
      int objectFlags = this.systemCatalog.getObjectsTable(this.store, settings.charset).getInt(row, "flags");
      if ((objectFlags & 0x80000002) != 0)
      {
        throw SQLState.SQLException("Failed to drop table " + table + " because it is a system table.", 270338);
      }
      // The pooled record set in openMode is closed before its catalog row goes.
      Object opened = RecordSet.openTable(openMode, this.catalog, table.getName(), 1, settings);
      if (opened instanceof RecordSet)
      {
        ((RecordSet) opened).setState(1, -1);
      }
      Statement stat = cc.createStatement();
      int deleted = stat.executeUpdate("delete from "
          + AccessDatabase.qualifyName(table.getCatalog(), table.getSchema(), "MSysObjects") + " where Id="
          + this.systemCatalog.getObjectsTable(this.store, settings.charset).getInt(row, "id"));
      stat.close();
      if (deleted > 0)
      {
        this.systemCatalog.reloadObjects(this.getStore(), settings.charset);
      }
      return deleted;
    }
    finally
    {
      try
      {
        if (cc != null)
          cc.close();
      }
      catch (Exception e)
      {
        e.printStackTrace(System.err);
      }
    }
  }

  /**
   * Creates a table: builds its definition record from the column list, writes it to new pages,
   * records it in MSysObjects with the returned page number as Id, copies access entries, and
   * reloads the catalog. Then index SQL built from constraints runs and foreign keys from
   * constraints[3] are added. Returns 1, or 0 when the table exists and exists is set.
   */
  protected int createTable(boolean exists, com.valsalia.sql.common.Column table, ObjectList columns,
      ObjectList[] constraints, com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    AccessDatabaseMetaData cc = null;
    PreparedStatement stat = null;
    ResultSet rsConstraint = null;
    try
    {
      cc = openSession(settings, true);
      // A table of that name already sits under tablesParentId.
      if (this.systemCatalog.getObjectsTable(this.store, settings.charset).findRowWhere("name", table.getName(), "ParentId", this.systemCatalog.tablesParentId + "") >= 0)
      {
        if (exists)
          return 0;
        throw SQLState.SQLException("Failed to create table " + table + " because it exists.", 786710);
      }
      GrowableByteArrayStream cd2 = new GrowableByteArrayStream(this.systemCatalog.pageSize);

      Column[] cd = null;
      int fixCount = 0;
      int varCount = 0;
      int lvalCount = 0;
      cd = new Column[columns.size()];
      for (int i = 0; i < columns.size(); i++)
      {
        Column col = null;
        Object colDef = columns.get(i);
        if (colDef instanceof Column)
        {
          col = new Column((Column) colDef);
        }
        else
        {
          col = new Column();
          ColumnBuffer.prepareColumnDef(this.systemCatalog.format, col, (com.valsalia.sql.ColumnDescriptor) colDef, settings.charset);
        }
        // ordinal and displaySize follow list position: the third column gets ordinal 2 and
        // displaySize 3.
        col.ordinal = i;
        col.displaySize = i + 1;
        // Columns with autoIncrement set take precision from a running sum of storage lengths and
        // count toward lvalCount; the rest take maxLength from a running count. For A
        // (autoIncrement, length 4), B, C (autoIncrement, length 8): A gets 0, C gets 4, B gets
        // maxLength 0, and lvalCount is 2.
        if (col.autoIncrement)
        {
          col.precision = varCount;
          varCount += col.getStorageLength();
        }
        else
        {
          col.maxLength = fixCount;
          fixCount += 1;
        }
        cd[i] = col;
        if (cd[i].autoIncrement)
          lvalCount++;
      }
      // Record header built from the catalog, the column count and lvalCount.
      byte[] state = Table.buildFlagBytes(this.systemCatalog, cd.length, lvalCount, 0);
      GrowableByteArrayStream source1 = new GrowableByteArrayStream();
      // Column records first, then all names, each with a length prefix of one byte for level-zero
      // formats or two otherwise.
      for (int i = 0; i < cd.length; i++)
      {
        source1.write(columnRecord(this.systemCatalog.format, 1625, cd[i]));
      }
      for (int i = 0; i < cd.length; i++)
      {
        String name = cd[i].getColumnName();
        byte[] columnName;
        if (AccessPage.isLevelZero(this.systemCatalog.format))
        {
          columnName = ValueConverter.encode(name, settings.charset);
          source1.put((byte) columnName.length);
        }
        else
        {
          columnName = AccessPage.encodeText(name);
          source1.putShort((short) columnName.length);
        }
        source1.write(columnName);
      }
      this.isLocked(3);
      // Two zeroed records of 133 or 69 bytes are inserted; the second loader is handed the first
      // so it can reuse that page, and both addresses go into the header below.
      byte[] sysColumns = new byte[AccessPage.isLevelZero(this.systemCatalog.format) ? 133 : 69];
      PageLoader pageLoader = Table.getPageForWrite(sysColumns.length, null, null, this.systemCatalog, this.getStore());
      byte[] firstPageAddress = pageLoader.insertRecord(sysColumns, false, this.systemCatalog, this.getStore());
      PageLoader basePageLoader = Table.getPageForWrite(sysColumns.length, pageLoader, null, this.systemCatalog,
          this.getStore());
      byte[] basePageAddress = basePageLoader.insertRecord(sysColumns, false, this.systemCatalog, this.getStore());

      // Then the long-value pages, and -1 in two bytes ends that list.
      Table.writeLongValuePages(source1, basePageLoader, this.systemCatalog, cd, this.getStore(), settings);
      source1.putShort(-1);

      cd2.write(state);
      cd2.append(source1);
      cd2.put(0);
      cd2.put(0);
      byte[] template = cd2.toByteArray();
      // Four-byte pointers (one byte row, three bytes page) written at 35 and 39 for level-zero
      // formats or 55 and 59 otherwise.
      byte[] tailer = new byte[4];
      ByteConverter.writeIntLE(Table.getRowOffset(firstPageAddress), tailer, 0, 1);
      ByteConverter.writeIntLE(Table.toPageNumber(firstPageAddress), tailer, 1, 3);
      ArrayUtil.put(tailer, template, AccessPage.isLevelZero(this.systemCatalog.format) ? 35 : 55);
      ByteConverter.writeIntLE(Table.getRowOffset(basePageAddress), tailer, 0, 1);
      ByteConverter.writeIntLE(Table.toPageNumber(basePageAddress), tailer, 1, 3);
      ArrayUtil.put(tailer, template, AccessPage.isLevelZero(this.systemCatalog.format) ? 39 : 59);

      // -1 as page number writes the record to new pages; the returned number becomes the table's
      // Id.
      int objectId = Table.writeDataPages(null, -1, template, this.systemCatalog, this.getStore(), settings.charset);
      stat = cc.prepareStatement("insert into "
          + AccessDatabase.qualifyName(table.getCatalog(), table.getSchema(), "MSysObjects")
          + "(Id,ParentId,Type,DateCreate,DateUpdate,Flags,Name,Owner,LvProp) values (" + objectId + ","
          + this.systemCatalog.tablesParentId + ",1,date(),date(),0,?,?,?)");
      stat.setString(1, table.getName());
      stat.setBytes(2, new byte[]
      { (byte) 0xf9, 0x47 });
      stat.setBytes(3, this.systemCatalog.buildLvProp(cd, settings.charset));
      stat.executeUpdate();
      // Copies the access entries of the tables parent object to the new Id with ACM 1048575.
      stat.executeUpdate("insert into "
          + AccessDatabase.qualifyName(table.getCatalog(), table.getSchema(), "MSysACEs")
          + "(ObjectId,SID,ACM,FINHERITABLE) SELECT " + objectId + ",SID,1048575,FALSE  FROM "
          + AccessDatabase.qualifyName(table.getCatalog(), table.getSchema(), "MSysACEs") + " WHERE  OBJECTID= "
          + this.systemCatalog.tablesParentId);

      // Reloaded before the index SQL so the new table can be found by name.
      this.systemCatalog.reloadObjects(this.getStore(), settings.charset);

      // Index SQL built from the constraint lists runs on the same statement.
      String indexDDL = ConstraintDefinition.buildIndexSql(table, constraints);
      if (indexDDL != null)
      {
        stat.executeUpdate(indexDDL);
      }

      this.addForeignKeys(table, constraints, cc, settings);
      return 1;
    }
    finally
    {
      AccessDatabase.closeQuietly(rsConstraint, stat, cc);
    }
  }

  /**
   * Hands out numbers for temporary names, seeded on first use from the clock masked to 31 bits.
   * Values stay within 1 to 2147483647: at 2147483647 it drops to 0 before the increment, so the
   * next value is 1.
   */
  private static long nextSequence()
  {
    synchronized (sequenceLock)
    {
      if (sequence == 0L)
      {
        sequence = SqlDateUtil.currentTickMillis() & 0x7fffffffL;
      }
      if (sequence >= 2147483647L)
      {
        sequence -= 2147483647L;
      }
      sequence = sequence + 1L;
    }
    return sequence;
  }

  /**
   * Adds each foreign key listed in constraints[3]. For each, the column pairs must exist and
   * match in type and a free relationship name is picked; when rules is not 0, an index is created
   * on the local columns and one named .r plus the index count on the referenced columns. Then one
   * MSysRelationships row per column pair, a catalog object and its access entries are written.
   * Returns at once when there is no list.
   */
  private void addForeignKeys(com.valsalia.sql.common.Column table, ObjectList[] constraints, AccessDatabaseMetaData cc,
      com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    if ((constraints == null) || (constraints[3] == null))
      return;

    for (int fki = 0; fki < constraints[3].size(); fki++)
    {
      CatalogName ci = this.findTable(table.getName(), settings.charset, false);
      if (ci == null)
      {
        throw SQLState.SQLException("Failed to create foreign key constraint because table " + table.getName()
            + " doesn't exists.", 212992);
      }

      Table tableDef = this.loadTable(ci, settings);

      ConstraintDefinition fk = (ConstraintDefinition) constraints[3].get(fki);

      // The referenced table is looked up name-based and read straight from systemCatalog.
      CatalogName refs = this.findTable(fk.referencedTable, settings.charset, true);
      Table referredTableDef = this.systemCatalog.loadTable(refs, this.store, settings.charset);

      ColumnRef[] localColumns = new ColumnRef[fk.columnList.size()];
      ColumnRef[] remoteColumns = new ColumnRef[localColumns.length];
      int type = 1;
      for (int i = 0; i < fk.columnList.size(); i++)
      {
        String localColumnName = (String) fk.columnList.get(i);
        Column fromColumn = tableDef.findColumn(localColumnName, settings.charset);
        if (fromColumn == null)
        {
          throw SQLState.SQLException("Failed to create foreign key constraint because column " + localColumnName
              + " doesn't exists.", 213249);
        }
        // Both sides are named in upper case in the index definitions.
        localColumns[i] = new ColumnRef(localColumnName.toUpperCase());

        String remoteColumnName = (String) fk.referenceList.get(i);
        Column toColumn = referredTableDef.findColumn(remoteColumnName, settings.charset);
        if (toColumn == null)
        {
          throw SQLState.SQLException("Failed to create foreign key constraint because column " + remoteColumnName
              + " doesn't exists.", 213249);
        }
        remoteColumns[i] = new ColumnRef(remoteColumnName.toUpperCase());
        if (fromColumn.getSqlType() != toColumn.getSqlType())
        {
          throw SQLState.SQLException("Failed to create foreign key constraint because column "
              + fromColumn.getColumnName() + " and column " + toColumn.getColumnName() + " has different type.", 139264);
        }
        // Reassigned for each pair, so type follows the last local column: 1 when it is a primary
        // key or unique.
        type = (fromColumn.primaryKey || fromColumn.unique) ? 1 : 0;
      }

      String constraintName = fk.constraintName;
      PreparedStatement prepare = cc.prepareStatement("insert into "
          + AccessDatabase.qualifyName(table.getCatalog(), table.getSchema(), "MSysRelationships")
          + " (ccolumn,grbit,icolumn,szColumn,szObject,szReferencedColumn,szReferencedObject,szRelationship) "
          + "values(?,?,?,?,?,?,?,?);");

      // pick a relationship name that is not used yet
      ResultSet existsSysRelationshipSet = null;
      // Loops until no relationships object of that name exists, comparing in upper case; each
      // clash tries _temp_ plus a new sequence number.
      while (true)
      {
        existsSysRelationshipSet = prepare.executeQuery("select 1 "
            + " from " + AccessDatabase.qualifyName(table.getCatalog(), table.getSchema(), "MSysObjects")
            + " where ParentId=" + this.systemCatalog.relationshipsParentId + " and upper(Name)=upper('"
            + StringCodec.replace(constraintName, "'", "''") + "');");
        try
        {
          if (!existsSysRelationshipSet.next())
            break;
          constraintName = "_temp_" + nextSequence();
        }
        finally
        {
          existsSysRelationshipSet.close();
        }
      }

      if (fk.rules != 0)
      {
        FieldDefinition fkDefin = new FieldDefinition();
        fkDefin.rawData = localColumns;
        fkDefin.setIndexName((Object) constraintName);
        // Local index type 64 when type is 1, else 32; voidCount carries the referenced table's
        // definition page, and the referenced side's index carries the local one.
        fkDefin.type = (type != 0) ? 64 : 32;
        fkDefin.voidCount = referredTableDef.pageNumber;
        createIndexes(false, table, tableDef, ci, true, new FieldDefinition[]
        { fkDefin }, settings);
        com.valsalia.sql.common.Column referredTable = new com.valsalia.sql.common.Column(table.getCatalog(),
            table.getSchema(), fk.referencedTable, null);

        FieldDefinition fkDefin1 = new FieldDefinition();
        fkDefin1.rawData = remoteColumns;
        fkDefin1.setIndexName((Object) (".r" + tableDef.indexCount));
        fkDefin1.type = 16;
        fkDefin1.voidCount = tableDef.pageNumber;
        createIndexes(false, referredTable, referredTableDef, refs, false, new FieldDefinition[]
        { fkDefin1 }, settings);
        tableDef.pending = true;
        referredTableDef.pending = true;
      }

      prepare.setString(5, table.getName());
      prepare.setString(7, fk.referencedTable);
      prepare.setString(8, constraintName);

      // 0x1 for type 1, plus 0x100 for rules bit 1 and 0x1000 for rules bit 2: rules 3 with type 1
      // gives 0x1101.
      int grbit = 0;
      if (fk.rules != 0)
      {
        if (type != 0)
        {
          grbit |= 0x1;
        }
        if ((fk.rules & 1) != 0)
        {
          grbit |= 0x100;
        }
        if ((fk.rules & 2) != 0)
        {
          grbit |= 0x1000;
        }
      }
      else if (type != 0)
      {
        grbit |= 0x1;
      }
      // One row per column pair: ccolumn is fki + 1 and icolumn the pair's position.
      for (int i = 0; i < fk.columnList.size(); i++)
      {
        prepare.setInt(1, fki + 1);
        prepare.setInt(2, grbit);
        prepare.setInt(3, i);
        prepare.setString(4, (String) fk.columnList.get(i));
        prepare.setString(6, (String) fk.referenceList.get(i));
        prepare.executeUpdate();
      }
      this.systemCatalog.resetRelationships();
      // New relationship objects take the next negative Id: when the largest negative Id is
      // -2147483630 the new one is -2147483629; with none, -2147483640.
      int objectId = -2147483640;
      ResultSet idRange = prepare.executeQuery("select count(1),max(id) from "
          + AccessDatabase.qualifyName(table.getCatalog(), table.getSchema(), "MSysObjects") + " where id<0");
      if (idRange.next() && (idRange.getInt(1) >= 1))
      {
        objectId = idRange.getInt(2) + 1;
      }
      idRange.close();
      prepare.executeUpdate("insert into "
          + AccessDatabase.qualifyName(table.getCatalog(), table.getSchema(), "MSysObjects")
          + "(Id,ParentId,Type,DateCreate,DateUpdate,Flags,Name) values (" + objectId + ","
          + this.systemCatalog.relationshipsParentId + ",8,date(),date(),0,'"
          + StringCodec.replace(constraintName, "'", "''") + "')");
      // Copies only the parent's access entries whose ACM is one of the three listed values.
      prepare.executeUpdate("insert into "
          + AccessDatabase.qualifyName(table.getCatalog(), table.getSchema(), "MSysAces")
          + "(ObjectId,SID,ACM,FINHERITABLE) SELECT " + objectId + ",SID,1048575,FALSE  FROM "
          + AccessDatabase.qualifyName(table.getCatalog(), table.getSchema(), "MSysACEs") + " WHERE  OBJECTID= "
          + this.systemCatalog.relationshipsParentId + " and ACM in (983294,1048575,1048319)");

      this.systemCatalog.reloadObjects(this.getStore(), settings.charset);
      prepare.close();
    }
  }

  /**
   * Applies the actions map in a fixed order: column renames (key 124), added columns (122),
   * dropped columns (78), modified columns (126) through a rebuilt copy or else constraint index
   * SQL (196), foreign keys, and last a table rename (83). A view or linked table is refused. Any
   * SQLException inside reloads the table definition from disk and is rethrown wrapped.
   */
  protected int alterTable(com.valsalia.sql.common.Column table, IntObjectMap actions, int openMode,
      com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    Table tableDef = null;

    AccessDatabaseMetaData calalogSession = null;
    RowSource ret = null;
    try
    {
      calalogSession = openSession(settings, true);
      // The cursor shows whether the name is a real table; it is released before any step that
      // copies or changes the table through SQL.
      ret = calalogSession.openTable(121, table, 1, 0, false);
      if (!(ret instanceof AccessCursor))
      {
        throw SQLState.SQLException("You can't alter table for VIEW or LINKED TABLE.", 393216);
      }
      int exist = this.systemCatalog.getObjectsTable(this.store, settings.charset).findRowWhere("name", table.getName(), "ParentId", this.systemCatalog.tablesParentId + "");
      if (exist < 0)
      {
        throw SQLState.SQLException("Failed to alter table " + table + " because it doesn't exist.", 212992);
      }
      CatalogName ci = this.findTable(table.getName(), settings.charset, false);
      if (ci == null)
      {
        throw SQLState.SQLException("Failed to drop index in " + table.getName() + " because it doesn't exists.",
            212992);
      }

      tableDef = this.loadTable(ci, settings);

      try
      {
        // Renames are applied to the loaded columns, then the names range is rewritten in
        // definition order with the new names and the rest of the record copied unchanged after
        // it.
        BufferAllocator renames = (BufferAllocator) actions.get(124);
        if (renames != null)
        {
          int startIndex = Table.getFixedOffset(tableDef) + Table.getIndexBytes(tableDef)
              + Table.getColumnDefBytes(tableDef);
          int count = Table.skipColumnNames(tableDef, startIndex);

          for (int i = 0; i < renames.size(); i++)
          {
            String[] names = (String[]) renames.get(i);
            Column target = tableDef.findColumn(names[0], settings.charset);
            if (target == null)
            {
              throw SQLState.SQLException("Invalid column: " + names[0], 213249);
            }
            target.setColumnName(names[1]);
          }

          GrowableByteArrayStream temp4 = new GrowableByteArrayStream();
          temp4.write(tableDef.pageData, 0, startIndex);
          for (int i = 0; i < tableDef.columnCount; i++)
          {
            int offset = tableDef.columnIndexByOrdinal(Table.readIndexColumn(tableDef, i));
            Column descColumn = tableDef.columns[offset];
            byte[] desc;
            if (AccessPage.isLevelZero(this.systemCatalog.format))
            {
              desc = ValueConverter.encode(descColumn.decodeColumnName(settings.charset), settings.charset);
              temp4.put((byte) desc.length);
            }
            else
            {
              desc = AccessPage.encodeText(descColumn.decodeColumnName(settings.charset));
              temp4.putShort((short) desc.length);
            }
            temp4.write(desc);
          }
          // Everything after the old names up to recordLimit, then two zero bytes.
          temp4.write(tableDef.pageData, startIndex + count, tableDef.recordLimit - (startIndex + count));
          temp4.put(0);
          temp4.put(0);
          Table.writeDataPages(tableDef, tableDef.pageNumber, temp4.toByteArray(), this.systemCatalog,
              this.getStore(), settings.charset);
          if (tableDef.pageData.length > tableDef.pageSize)
          {
            tableDef.pageData = new byte[tableDef.pageSize];
          }
          this.systemCatalog.refreshTable(tableDef, this.store);
          tableDef.initialize(this.systemCatalog, ci, this.store, settings.charset);
        }
        // New column records go after the existing ones, and new names after the existing names.
        BufferAllocator newColumns = (BufferAllocator) actions.get(122);
        if (newColumns != null)
        {
          int startIndex = Table.getFixedOffset(tableDef) + Table.getIndexBytes(tableDef)
              + Table.getColumnDefBytes(tableDef);
          int count = Table.skipColumnNames(tableDef, startIndex);

          Column[] added = new Column[newColumns.size()];

          for (int i = 0; i < newColumns.size(); i++)
          {
            Object spec = newColumns.get(i);
            if (spec instanceof Column)
            {
              added[i] = new Column((Column) spec);
            }
            else
            {
              ((com.valsalia.sql.ColumnDescriptor) spec).flagged = true;
              added[i] = new Column();
              ColumnBuffer.prepareColumnDef(this.systemCatalog.format, added[i], (com.valsalia.sql.ColumnDescriptor) spec,
                  settings.charset);
            }
            // A name already in the table is refused before anything is written.
            if (tableDef.findColumn(added[i].getColumnName(), settings.charset) != null)
            {
              throw SQLState.SQLException("Refuse to add an existed column " + added[i].decodeColumnName(settings.charset),
                  213249);
            }
            // Numbering continues from the table: with nullBitCount 4, variableColumnCount 2 and
            // columnCount 4, two new columns get ordinals 4 and 5, displaySize 5 and 6, and
            // maxLength 2 and 3.
            added[i].ordinal = tableDef.nullBitCount + i;
            added[i].displaySize = tableDef.columnCount + i + 1;
            added[i].autoIncrement = false;
            added[i].maxLength = tableDef.variableColumnCount + i;
          }

          GrowableByteArrayStream propertyStub = new GrowableByteArrayStream();
          propertyStub.write(tableDef.pageData, 0, startIndex);
          for (int i = 0; i < added.length; i++)
          {
            propertyStub.write(columnRecord(this.systemCatalog.format, 1625, added[i]));
          }
          propertyStub.write(tableDef.pageData, startIndex, count);

          for (int i = 0; i < added.length; i++)
          {
            String name = added[i].getColumnName();
            byte[] columnName;
            if (AccessPage.isLevelZero(this.systemCatalog.format))
            {
              columnName = ValueConverter.encode(name, settings.charset);
              propertyStub.put((byte) columnName.length);
            }
            else
            {
              columnName = AccessPage.encodeText(name);
              propertyStub.putShort((short) columnName.length);
            }
            propertyStub.write(columnName);
          }

          // The rest of the old record, leaving off its last two bytes.
          propertyStub.write(tableDef.pageData, startIndex + count, tableDef.recordLimit - (startIndex + count) - 2);

          Table.writeLongValuePages(propertyStub, null, this.systemCatalog, added, this.getStore(), settings);

          propertyStub.putShort(-1);
          propertyStub.put(0);
          propertyStub.put(0);

          // Three 2-byte counts at 21, 23, 25 for level-zero formats or 41, 43, 45 grow by the
          // number added: 4 + 2 = 6 in the example above.
          int p = AccessPage.isLevelZero(tableDef.format) ? 21 : 41;
          propertyStub.setShortLE(p, tableDef.nullBitCount + added.length);
          propertyStub.setShortLE(p + 2, tableDef.variableColumnCount + added.length);
          propertyStub.setShortLE(p + 4, tableDef.columnCount + added.length);

          Table.writeDataPages(tableDef, tableDef.pageNumber, propertyStub.toByteArray(), this.systemCatalog,
              this.getStore(), settings.charset);

          if (tableDef.pageData.length > tableDef.pageSize)
          {
            tableDef.pageData = new byte[tableDef.pageSize];
          }
          this.systemCatalog.refreshTable(tableDef, this.store);
          tableDef.initialize(this.systemCatalog, ci, this.store, settings.charset);
        }

        // Columns to drop; a name given twice counts once.
        BufferAllocator allocator = (BufferAllocator) actions.get(78);
        if (allocator != null)
        {
          int columnDroppeds = 0;
          boolean[] deleted = new boolean[tableDef.columnCount];
          ObjectList indexes = new ObjectList();
          for (int i = 0; i < allocator.size(); i++)
          {
            String name = (String) allocator.get(i);
            int j = tableDef.findColumnIndex(name, settings.charset);
            if (j < 0)
            {
              throw SQLState.SQLException("Refuse to drop an inexistent column " + name, 213249);
            }
            // Indexes on a dropped column are collected to be dropped first.
            if (!deleted[j])
            {
              Table.addIndexNames(indexes, tableDef, j, settings.charset);
              deleted[j] = true;
              columnDroppeds++;
            }
          }

          // dropping every column drops the table
          if (tableDef.columnCount == columnDroppeds)
          {
            EntryFactory.release(ret, -1);
            return this.dropTable(false, table, openMode, settings);
          }

          // dropIndexes loads the table itself, and with exists true any collected name it cannot
          // match is ignored.
          if (indexes.size() > 0)
          {
            this.dropIndexes(true, table, indexes, settings);
          }

          int columnsStart = Table.getFixedOffset(tableDef) + Table.getIndexBytes(tableDef);
          int startIndex = columnsStart + Table.getColumnDefBytes(tableDef);
          int count = Table.skipColumnNames(tableDef, startIndex);

          GrowableByteArrayStream propertyStub = new GrowableByteArrayStream();
          propertyStub.write(tableDef.pageData, 0, columnsStart);

          // Kept column records are copied at 18 or 25 bytes each, the widths columnRecord writes.
          int columnLength = AccessPage.isLevelZero(tableDef.format) ? 18 : 25;
          for (int i = 0; i < tableDef.columnCount; i++)
          {
            if (!deleted[tableDef.columnIndexByOrdinal(Table.readIndexColumn(tableDef, i))])
            {
              propertyStub.write(tableDef.pageData, columnsStart + i * columnLength, columnLength);
            }
          }
          for (int i = 0; i < tableDef.columnCount; i++)
          {
            int offset = tableDef.columnIndexByOrdinal(Table.readIndexColumn(tableDef, i));
            if (!deleted[offset])
            {
              Column descColumn = tableDef.columns[offset];
              byte[] desc;
              if (AccessPage.isLevelZero(this.systemCatalog.format))
              {
                desc = ValueConverter.encode(descColumn.decodeColumnName(settings.charset), settings.charset);
                propertyStub.put((byte) desc.length);
              }
              else
              {
                desc = AccessPage.encodeText(descColumn.decodeColumnName(settings.charset));
                propertyStub.putShort((short) desc.length);
              }
              propertyStub.write(desc);
            }
          }
          int trailerLength = Table.getDataStart(tableDef);
          propertyStub.write(tableDef.pageData, startIndex + count,
              tableDef.recordLimit - (startIndex + count) - trailerLength);
          // A trailer longer than two bytes holds 10-byte entries, one per column, up to an entry
          // reading 65535; only entries of kept columns are copied.
          if (trailerLength > 2)
          {
            int memoPosCount = tableDef.recordLimit - trailerLength;
            int dataCount = 10;
            for (int i = 0; i < tableDef.columnCount; i++)
            {
              int memoPos = Table.readRowOffset(tableDef, i);
              if (memoPos == 65535)
                break;
              if (!deleted[tableDef.columnIndexByOrdinal(memoPos)])
              {
                propertyStub.write(tableDef.pageData, memoPosCount + i * dataCount, dataCount);
              }
            }
          }
          propertyStub.putShort(-1);
          propertyStub.put(0);
          propertyStub.put(0);
          // The column count at 25 or 45 drops by the number removed: 5 columns less 1 gives 4.
          propertyStub.setShortLE(AccessPage.isLevelZero(tableDef.format) ? 25 : 45, tableDef.columnCount - columnDroppeds);

          Table.writeDataPages(tableDef, tableDef.pageNumber, propertyStub.toByteArray(), this.systemCatalog,
              this.getStore(), settings.charset);

          if (tableDef.pageData.length > tableDef.pageSize)
          {
            tableDef.pageData = new byte[tableDef.pageSize];
          }
          this.systemCatalog.refreshTable(tableDef, this.store);
          tableDef.initialize(this.systemCatalog, ci, this.store, settings.charset);
        }

        ObjectList constraints = (ObjectList) actions.get(196);
        ObjectList[] indexDDL = null;
        if (constraints != null)
        {
          indexDDL = ConstraintDefinition.buildConstraints(null, constraints);
        }

        // Modified columns: the table is recreated through a temporary copy.
        allocator = (BufferAllocator) actions.get(126);
        if (allocator != null)
        {
          // column slots ordered by position; modified columns replace their slot
          ObjectList snapshot = new ObjectList(tableDef.columns.length);
          // snapshot is indexed by ordinal, so gaps stay null; each modified column's descriptor
          // takes its old column's slot.
          for (int i = 0; i < tableDef.columns.length; i++)
          {
            while (tableDef.columns[i].ordinal >= snapshot.size())
            {
              snapshot.add((Object) null);
            }
            snapshot.set(tableDef.columns[i].ordinal, tableDef.columns[i]);
          }
          for (int i = 0; i < allocator.size(); i++)
          {
            com.valsalia.sql.ColumnDescriptor columnSpec = (com.valsalia.sql.ColumnDescriptor) allocator.get(i);
            columnSpec.flagged = true;
            // The descriptor's getTypeName supplies the name of the column to replace.
            Column target = tableDef.findColumn(columnSpec.getTypeName(), settings.charset);
            if (target == null)
            {
              throw SQLState.SQLException("Refuse to modify an inexistent column " + columnSpec.getTypeName(), 213249);
            }
            snapshot.set(target.ordinal, columnSpec);
          }

          // Existing indexes are carried over as kind-142 constraints in slot 2, listing their
          // column names, so the temporary table gets them too.
          if (tableDef.checker != null)
          {
            if (indexDDL == null)
            {
              indexDDL = new ObjectList[5];
            }
            if (indexDDL[2] == null)
            {
              indexDDL[2] = new ObjectList();
            }
            for (int i = 0; i < tableDef.checker.relations.length; i++)
            {
              ColumnInfo ci2 = tableDef.checker.relations[i];
              ObjectList cs = new ObjectList(ci2.columnIndexes.length);
              for (int j = 0; j < ci2.columnIndexes.length; j++)
              {
                cs.add((Object) tableDef.columns[ci2.columnIndexes[j]].decodeColumnName(settings.charset));
              }
              ConstraintDefinition cu2 = new ConstraintDefinition(142, ci2.getStringValue(settings.charset), cs);
              cu2.definition = ci2;
              indexDDL[2].add(cu2);
            }
          }

          // rebuild through a temporary table, then swap it in
          com.valsalia.sql.common.Column _tempCi = new com.valsalia.sql.common.Column(table.getCatalog(), table.getSchema(),
              "_temp_" + nextSequence(), null);
          // The temporary table is created, filled from the old table, the old table is dropped,
          // and the temporary table is renamed. The open cursor must be released before the copy.
          // gaps left by dropped columns are not passed on
          ObjectList tempColumns = new ObjectList(snapshot.size());
          for (int i = 0; i < snapshot.size(); i++)
          {
            if (snapshot.get(i) != null)
            {
              tempColumns.add(snapshot.get(i));
            }
          }
          // foreign keys are added once, after the rename
          ObjectList[] tempDDL = indexDDL;
          if (indexDDL != null)
          {
            // clone copies only the array, so clearing slot 3 here leaves indexDDL's foreign-key
            // list for addForeignKeys below.
            tempDDL = indexDDL.clone();
            tempDDL[3] = null;
          }
          this.createTable(false, _tempCi, tempColumns, tempDDL, settings);

          EntryFactory.release(ret, -1);
          Statement stat = calalogSession.createStatement();
          // Rows are copied with select *, matched by column position.
          stat.executeUpdate("insert into "
              + AccessDatabase.qualifyName(_tempCi.getCatalog(), _tempCi.getSchema(), _tempCi.getName())
              + " select * from " + AccessDatabase.qualifyName(table.getCatalog(), table.getSchema(), table.getName()));
          // The old table is dropped before the temporary one takes its name.
          this.dropTable(false, table, openMode, settings);
          stat.executeUpdate("rename table "
              + AccessDatabase.qualifyName(_tempCi.getCatalog(), _tempCi.getSchema(), _tempCi.getName()) + " to "
              + AccessDatabase.qualifyName(null, null, table.getName()));
          stat.close();
        }
        else if (indexDDL != null)
        {
          String indexStmt = ConstraintDefinition.buildIndexSql(table, indexDDL);
          if (indexStmt != null)
          {
            EntryFactory.release(ret, -1);
            Statement stat = calalogSession.createStatement();
            stat.executeUpdate(indexStmt);
            stat.close();
          }
        }
        // Runs for every alter; returns at once when indexDDL or its slot 3 is null.
        this.addForeignKeys(table, indexDDL, calalogSession, settings);
      }
      catch (SQLException e)
      {
        tableDef.initialize(this.systemCatalog, ci, this.store, settings.charset);
        SQLException ex = SQLState.SQLException("Failed to alter table " + table.getName() + ":" + e.getMessage(),
            393216);
        ex.setNextException(e);
        throw ex;
      }

      ObjectList newNames = (ObjectList) actions.get(83);
      if (newNames != null)
      {
        // The last name in the list is the new one; renaming onto an existing table throws.
        String newTableName = (String) newNames.get(newNames.size() - 1);
        int exist2 = this.systemCatalog.getObjectsTable(this.store, settings.charset).findRowWhere("name", newTableName, "ParentId", this.systemCatalog.tablesParentId + "");
        if (exist2 >= 0)
        {
          throw SQLState.SQLException("Failed to rename table " + table + " to an existent table " + newTableName + ".",
              245760);
        }
        PreparedStatement stat = calalogSession.prepareStatement("update "
            + AccessDatabase.qualifyName(table.getCatalog(), table.getSchema(), "MSysObjects") + " set name=? where "
            + "id=" + ci.id);
        stat.setString(1, newTableName);
        int ok = stat.executeUpdate();
        stat.close();
        if (ok > 0)
        {
          this.systemCatalog.reloadObjects(this.getStore(), settings.charset);
        }
        // Returns the number of catalog rows updated; without a rename the method returns 1.
        return ok;
      }
      return 1;
    }
    finally
    {
      EntryFactory.release(ret, -1);
      try
      {
        if (calalogSession != null)
        {
          calalogSession.close();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace(System.err);
      }
    }
  }

  /**
   * Each call opens a new internal session on a copy of the settings; only a writable session
   * receives writeContext, and callers close it.
   */
  private static final AccessDatabaseMetaData openSession(com.valsalia.concurrent.CacheSettings settings, boolean writable)
      throws SQLException
  {
    com.valsalia.concurrent.CacheSettings _settings = new com.valsalia.concurrent.CacheSettings(settings.dbType,
        settings.properties, settings.databasePath, settings.options);
    if (writable)
    {
      _settings.writeContext = settings.writeContext;
    }
    _settings.internal = true;

    return new AccessDatabaseMetaData(_settings, _settings.databasePath, null);
  }

  private static void closeQuietly(ResultSet rs, Statement stmt, Connection conn)
  {
    try
    {
      if (rs != null)
      {
        rs.close();
      }
      if (stmt != null)
      {
        stmt.close();
      }
      if (conn != null)
      {
        conn.close();
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Single quotes are doubled and the name double-quoted; a catalog and schema are joined with
   * '/'. qualifyName("db", null, "T'x") gives "db"."T''x", and catalog c with schema s gives
   * "c/s"."T''x".
   */
  protected static final String qualifyName(String catalog, String schema, String name)
  {
    name = StringCodec.replace(name, "'", "''");
    name = "\"" + name + "\"";
    if (catalog != null)
    {
      schema = (schema == null) ? catalog : (catalog + '/' + schema);
    }
    if (schema != null)
    {
      name = "\"" + schema + "\"." + name;
    }
    return name;
  }

  /**
   * Brackets a name that is empty, starts with a digit, contains '-', or contains a space without
   * starting with '['. Order Details becomes [Order Details]; Qty stays as it is. The length test
   * comes first, so charAt(0) is never reached on an empty name.
   */
  private static final String bracketName(String name)
  {
    if ((name.length() == 0) || ((!name.startsWith("[")) && (name.indexOf(' ') >= 0))
        || (Character.isDigit(name.charAt(0))) || (name.indexOf('-') >= 0))
    {
      name = "[" + name + "]";
    }
    return name;
  }

  /**
   * Chooses the builder from objectFlags: exactly 48 update, 32 delete, 64 insert. 0, 16, or any
   * value with bit 0x80, 0x10000000 or 0x8000000 is a select-style query; anything else throws.
   * 0xA0 has bit 0x80, so it builds a view even though it contains 0x20.
   */
  protected static final CallStatementInfo buildSql(String unionSql, CatalogName ci, AccessDatabase db,
      com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    int type = ci.objectFlags;
    if (type == 48)
    {
      return buildUpdateSql(unionSql, ci, db, settings);
    }
    if (type == 32)
    {
      return buildDeleteSql(unionSql, ci, db, settings);
    }
    if (type == 64)
    {
      return buildInsertSql(unionSql, ci, db, settings);
    }
    if ((type != 0) && (type != 16) && ((type & 0x80) == 0) && ((type & 0x10000000) == 0)
        && ((type & 0x8000000) == 0))
    {
      throw SQLState.SQLException("Don't know the meaning of " + ci.getName(settings.charset), 40960);
    }
    return buildViewQuery(unionSql, ci, db, settings);
  }

  /**
   * Turns a stored expression into SQL text: outside literals '!' becomes '.' and '&' becomes '+',
   * literals opened by ", # or ' are requoted with single quotes, and each word ending at a
   * separator passes through formatLiteral. Last, every [Forms]. is removed and counted.
   * [Orders]![Qty] & "pcs" becomes [Orders].[Qty] + 'pcs'.
   */
  private static final String translateExpression(String term, int[] counter)
  {
    CharArrayBuffer typed = new CharArrayBuffer();
    boolean inLiteral = false;
    boolean wasInIdentifier = false;
    char delim = 0;
    CharArrayBuffer last = new CharArrayBuffer();
    for (int i = 0; i < term.length(); i++)
    {
      char c = term.charAt(i);
      switch (c)
      {
      case '!':
        if (!inLiteral)
        {
          c = '.';
        }
        break;
      case '"':
      case '#':
      case '\'':
        // Only the quote that opened the literal closes it, and the closing one is written as a
        // single quote too.
        if (inLiteral)
        {
          if (delim == c)
          {
            inLiteral = false;
            c = '\'';
          }
          else if (c == '\'')
          {
            // an apostrophe inside a literal of another quote is doubled
            typed.append(c);
          }
        }
        else
        {
          inLiteral = true;
          delim = c;
          // every literal is quoted with single quotes
          c = '\'';
        }
        break;
      case '&':
        if (!inLiteral)
        {
          c = '+';
        }
        break;
      default:
        break;
      }
      // Letters, digits, spaces, tabs and '_' gather in last; so do characters not listed as
      // separators, which also mark the word for identifier quoting.
      if (!inLiteral)
      {
        if (Character.isLetterOrDigit(c))
        {
          last.append(c);
          continue;
        }

        boolean separator = false;
        switch (c)
        {
        case '\t':
        case ' ':
        case '_':
          last.append(c);
          continue;
        case '\n':
        case '\r':
        case '!':
        case '%':
        case '\'':
        case '(':
        case ')':
        case '*':
        case '+':
        case ',':
        case '-':
        case '.':
        case '/':
        case ';':
        case '<':
        case '=':
        case '>':
        case '[':
        case ']':
          separator = true;
          break;
        default:
          last.append(c);
          wasInIdentifier = true;
          break;
        }
        if (!separator)
        {
          continue;
        }
      }
      // A separator, or any character inside a literal, flushes the gathered word with c as its
      // wrapper before c itself is written.
      if (last.length() > 0)
      {
        typed.appendString(formatLiteral(last.toString(), c, wasInIdentifier));
        last.clear();
      }
      typed.append(c);
      wasInIdentifier = false;
    }
    // A word at the very end is flushed with wrapper 0.
    if (last.length() > 0)
    {
      typed.appendString(formatLiteral(last.toString(), (char) 0, wasInIdentifier));
      last.clear();
    }
    // Case-insensitive, so [forms]. goes as well; counter[0] grows by one per removal.
    return replaceAll(typed.toString(), "[Forms].", "", counter);
  }

  /**
   * Replaces every case-insensitive match, keeping a lower-case copy edited in step so indexes
   * line up. "[forms].a+[Forms].b" with "[Forms]." and "" gives "a+b" and adds 2 to counter[0].
   * The search resumes after each substitution, so inserted text is not searched again.
   */
  private static final String replaceAll(String stmt, String match, String substitution, int[] counter)
  {
    match = match.toLowerCase();
    String matched = stmt.toLowerCase();
    int index = matched.indexOf(match, 0);
    int searchLen = match.length();
    int repLen = substitution.length();

    while (index >= 0)
    {
      stmt = stmt.substring(0, index) + substitution + stmt.substring(index + searchLen);
      matched = matched.substring(0, index) + substitution + matched.substring(index + searchLen);
      index = matched.indexOf(match, index + repLen);
      counter[0]++;
    }
    return stmt;
  }

  /**
   * Yes and No, in any case, become true and false, and the word fix before '(' becomes int. An
   * identifier-marked word loses its spaces and tabs and is double-quoted unless its wrapper is
   * '"' or ']': Unit$Price before ')' becomes "Unit$Price". Through translateExpression, x=Yes
   * yields x=true.
   */
  protected static final String formatLiteral(String literal, char wrapper, boolean inIdentifier)
  {
    if (literal.equalsIgnoreCase("yes"))
    {
      return "true";
    }
    else if (literal.equalsIgnoreCase("no"))
    {
      return "false";
    }
    else if (literal.equalsIgnoreCase("fix") && (wrapper == '('))
    {
      return "int";
    }
    if (inIdentifier && (wrapper != '"') && (wrapper != ']'))
    {
      literal = StringUtil.stripChars(literal, ' ');
      literal = StringUtil.stripChars(literal, '\t');
      literal = '"' + literal + '"';
    }
    return literal;
  }

  /**
   * Replaces match with substitution outside single-quoted literals.
   */
  private static String replaceOutsideLiterals(String sql, String match, String substitution)
  {
    StringBuffer sb = new StringBuffer(sql.length());
    boolean inLiteral = false;
    for (int i = 0; i < sql.length(); i++)
    {
      char c = sql.charAt(i);
      if (c == '\'')
      {
        // Each single quote flips the state, so a doubled quote inside a literal flips it twice. a
        // & 'x & y' becomes a+'x & y'.
        inLiteral = !inLiteral;
      }
      else if (!inLiteral && sql.startsWith(match, i))
      {
        sb.append(substitution);
        i += match.length() - 1;
        continue;
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Rebuilds a saved select, union or crosstab query as SQL from its rows in the queries catalog
   * table, each row's Attribute saying what it adds. The second value in the result is the number
   * of attribute-2 rows plus the [Forms]. references removed.
   */
  private static final CallStatementInfo buildViewQuery(String querySql, CatalogName ci, AccessDatabase db,
      com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    AccessDatabaseMetaData cc = null;
    Statement stat = null;
    try
    {
      cc = openSession(settings, false);
      if (!(db.catalog.equals(settings.defaultSource)))
      {
        cc.setCatalog(db.catalog.getName());
      }

      ViewBuilder builder = new ViewBuilder();
      builder.name = querySql;

      com.valsalia.sql.TableIndex queries = db.systemCatalog.getQueriesTable(db.store, settings.charset);
      // isUnion and isCrosstab read builder.flags, which only an attribute-1 row sets, so that row
      // has to be visited before the rows that test them.
      int[] queryRows = queries.findRows("ObjectId", new Integer(ci.id));
      int[] counted = new int[1];
      for (int i = 0; i < queryRows.length; i++)
      {
        int queryRowIndex = queryRows[i];
        int attribute = queries.getInt(queryRowIndex, "Attribute");
        String name1 = queries.getString(queryRowIndex, "Name1");
        String name2 = queries.getString(queryRowIndex, "Name2");
        String term = queries.getString(queryRowIndex, "Expression");
        int flag = queries.getInt(queryRowIndex, "Flag");
        switch (attribute)
        {
        case 1:
          builder.flags = flag;
          break;
        case 2:
          builder.tables.add((Object) name1);
          break;
        // Union queries: flag 1 gives UNION ALL, any other value UNION. Otherwise flag 0x13 with
        // name1 5 gives the prefix DISTINCT TOP 5 and a * select item; 0x20 adds PERCENT after
        // TOP, and 8 gives DISTINCTROW when bit 2 is clear.
        case 3:
          if (builder.isUnion())
          {
            if (flag == 1)
            {
              builder.prefix.append("UNION ALL ");
              break;
            }
            builder.prefix.append("UNION ");
            break;
          }
          if ((flag & 2) != 0)
          {
            builder.prefix.append("DISTINCT ");
          }
          else if ((flag & 8) != 0)
          {
            builder.prefix.append("DISTINCTROW ");
          }
          if ((flag & 0x10) != 0)
          {
            builder.prefix.append("TOP " + name1 + " ");
            if ((flag & 0x20) != 0)
            {
              builder.prefix.append("PERCENT ");
            }
          }
          if ((flag & 1) != 0)
          {
            builder.selectList.add((Object) "*");
          }
          break;
        // Union rows hold the two member queries as expressions. Other rows are sources: a null
        // name1 means a subquery in term aliased by name2, and a table name with a space and no
        // bracket is bracketed and prefixed by the attribute-4 database.
        case 4:
          builder.database = name1;
          break;
        case 5:
          if (builder.isUnion())
          {
            builder.fromList.add((Object) translateExpression(term, counted));
          }
          else
          {
            if (name2 == null)
            {
              builder.aliases.add((Object) name1);
            }
            else
            {
              builder.aliases.add((Object) name2);
            }
            if (name1 == null)
            {
              term = translateExpression(term, counted);
              builder.fromList.add((Object) ("(" + term + ") AS " + bracketName(name2)));
            }
            else
            {
              if ((name1.indexOf(' ') >= 0) && (name1.indexOf('[') < 0))
              {
                name1 = "[" + name1 + "]";
              }
              if (builder.database != null)
              {
                name1 = "\"" + builder.database + "\"." + name1;
              }
              if (name2 == null)
              {
                builder.fromList.add((Object) name1);
              }
              else
              {
                builder.fromList.add((Object) (name1 + " AS " + bracketName(name2)));
              }
            }
          }
          break;
        // Select items; in a crosstab, flag 2 is a row heading with its qualifier up to the first
        // '.' removed, flag 0 the pivot value and flag 1 the pivot column.
        case 6:
        {
          term = translateExpression(term, counted);
          if (!builder.isCrosstab())
          {
            if (name1 == null)
            {
              builder.selectList.add((Object) term);
            }
            else
            {
              builder.selectList.add((Object) (term + " AS " + bracketName(name1)));
            }
            break;
          }
          if (flag == 2)
          {
            int dot = term.indexOf('.');
            if (dot > 0)
            {
              term = term.substring(dot + 1);
            }
            if (name1 == null)
            {
              builder.selectList.add((Object) term);
            }
            else
            {
              builder.selectList.add((Object) (term + " AS " + bracketName(name1)));
            }
          }
          else if (flag == 0)
          {
            builder.pivotValue = term;
          }
          else if (flag == 1)
          {
            builder.pivotColumn = term;
          }
          break;
        }
        // Flag 1 INNER, 2 LEFT, anything else RIGHT. A second row with the same tables and kind
        // merges its condition: a.x=b.x then a.y=b.y give (a.x=b.x) AND (a.y=b.y), and a repeated
        // condition is not added twice.
        case 7:
        {
          term = translateExpression(term, counted);
          String joinKey = (flag == 1) ? "INNER" : ((flag == 2) ? "LEFT" : "RIGHT");
          joinKey = joinKey + " JOIN";
          int i2 = 0;
          for (i2 = 0; i2 < builder.joins.size(); i2++)
          {
            String[] join = (String[]) builder.joins.get(i2);
            if (name1.equals(join[0]) && joinKey.equals(join[1]) && name2.equals(join[2]))
            {
              if (!join[3].equals(term))
              {
                join[3] = "(" + join[3] + ") AND (" + term + ")";
              }
              break;
            }
          }
          if (i2 == builder.joins.size())
          {
            builder.joins.add((Object) new String[]
            { name1, joinKey, name2, term });
          }
          break;
        }
        case 8:
          builder.where = translateExpression(term, counted);
          break;
        // Crosstab group-by rows count only with flag 2.
        case 9:
          term = translateExpression(term, counted);
          if ((!builder.isCrosstab()) || (flag == 2))
          {
            builder.groupBy.add((Object) term);
          }
          break;
        case 10:
          builder.having = translateExpression(term, counted);
          break;
        // Name1 D, in any case, sorts descending.
        case 11:
          term = translateExpression(term, counted);
          if ("D".equalsIgnoreCase(name1))
          {
            builder.orderBy.add((Object) (term + " DESC"));
          }
          else
          {
            builder.orderBy.add((Object) term);
          }
          break;
        default:
          break;
        }
      }
      StringBuffer sb = new StringBuffer(250);
      // Union: first member, the UNION prefix, then the second member.
      if (builder.isUnion())
      {
        sb.append((String) builder.fromList.get(0));
        sb.append(' ');
        sb.append(builder.prefix.toString());
        sb.append((String) builder.fromList.get(1));
      }
      else
      {
        sb.append("SELECT ");
        sb.append(builder.prefix.toString());

        for (int i = 0; i < builder.selectList.size(); i++)
        {
          sb.append((String) builder.selectList.get(i));
          if (i < (builder.selectList.size() - 1))
          {
            sb.append(',');
          }
        }

        sb.append(" FROM ");
        // Join specs are merged into JoinNode trees and exactly one tree must remain, otherwise
        // the definition is rejected. Sources the joins used are marked in used, conditions set
        // aside by flattenJoins are ANDed on, and unused sources follow with commas.
        if (builder.joins.size() > 0)
        {
          ObjectList addList = new ObjectList();
          for (int i = 0; i < builder.joins.size(); i++)
          {
            JoinNode.addJoinSpec(addList, (String[]) builder.joins.get(i));
          }
          JoinNode.removeRedundantJoins(addList);
          JoinNode root = null;
          ObjectList postJoins = new ObjectList();
          if (addList.size() == 1)
          {
            root = (JoinNode) addList.get(0);
            JoinNode.flattenJoins(root, postJoins);
          }
          if (root == null)
          {
            throw SQLState.SQLException("Inner Error for VIEW: corrupted view definition informtion in View "
                + ci.getName(settings.charset), 393216);
          }
          IntList used = new IntList();

          String viewClause = root.buildJoinSql(null, null, used, builder, ci, settings);
          for (int i = 0; i < postJoins.size(); i++)
          {
            String[] join = (String[]) postJoins.get(i);
            viewClause += " AND " + join[3];
          }
          if (builder.isCrosstab())
          {
            viewClause = "(" + viewClause + ")";
          }
          for (int i = 0; i < builder.fromList.size(); i++)
          {
            if (used.contains(i))
              continue;
            viewClause += ("," + builder.fromList.get(i));
          }

          builder.fromList.clear();
          builder.fromList.add((Object) viewClause);
        }
        for (int i = 0; i < builder.fromList.size(); i++)
        {
          sb.append((String) builder.fromList.get(i));
          if (i < (builder.fromList.size() - 1))
          {
            sb.append(',');
          }
        }
      }
      // PIVOT goes right after FROM, before WHERE, aliased by the query's own name.
      if (builder.isCrosstab())
      {
        sb.append(" PIVOT ( ");
        sb.append(builder.pivotValue);
        sb.append(" FOR ");
        sb.append(builder.pivotColumn);
        sb.append(" ) AS ");
        sb.append(bracketName(ci.getName(settings.charset)));
      }
      if (builder.where != null)
      {
        sb.append(" WHERE ");
        sb.append(builder.where);
      }
      if (builder.groupBy.size() > 0)
      {
        sb.append(" GROUP BY ");
        for (int i = 0; i < builder.groupBy.size(); i++)
        {
          sb.append((String) builder.groupBy.get(i));
          if (i < (builder.groupBy.size() - 1))
          {
            sb.append(',');
          }
        }
      }
      if (builder.having != null)
      {
        sb.append(" HAVING ");
        sb.append(builder.having);
      }
      if (builder.orderBy.size() > 0)
      {
        sb.append(" ORDER BY ");
        for (int i = 0; i < builder.orderBy.size(); i++)
        {
          sb.append((String) builder.orderBy.get(i));
          if (i < (builder.orderBy.size() - 1))
          {
            sb.append(',');
          }
        }
      }
      sb.append(';');
      builder.sql = sb.toString();
      // automatically change '&' to '+'
      builder.sql = replaceOutsideLiterals(builder.sql, " & ", "+");
      // true marks a select-style result; the three DML builders pass 0 and false.
      return new CallStatementInfo(builder.sql, builder.tables.size() + counted[0], true);
    }
    finally
    {
      AccessDatabase.closeQuietly(null, stat, cc);
    }
  }

  /**
   * Delete queries use two attributes: 5 for the table and 8 for the condition. Terms are used as
   * stored, without translateExpression, and only " & " outside literals becomes +.
   */
  private static final CallStatementInfo buildDeleteSql(String deleteSql, CatalogName ci, AccessDatabase db,
      com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    AccessDatabaseMetaData cc = null;
    Statement stat = null;
    try
    {
      cc = openSession(settings, false);
      if (!(db.catalog.equals(settings.defaultSource)))
      {
        cc.setCatalog(db.catalog.getName());
      }

      DeleteBuilder builder = new DeleteBuilder();
      builder.name = deleteSql;

      com.valsalia.sql.TableIndex queries = db.systemCatalog.getQueriesTable(db.store, settings.charset);
      int[] queryRows = queries.findRows("ObjectId", new Integer(ci.id));
      for (int i = 0; i < queryRows.length; i++)
      {
        int queryRowIndex = queryRows[i];
        int attribute = queries.getInt(queryRowIndex, "Attribute");
        String name1 = queries.getString(queryRowIndex, "Name1");
        String term = queries.getString(queryRowIndex, "Expression");
        switch (attribute)
        {
        case 5:
          builder.table = name1;
          break;
        case 8:
          builder.where = term;
          break;
        default:
          break;
        }
      }
      StringBuffer sb = new StringBuffer(250);
      sb.append("DELETE FROM ");
      sb.append(builder.table);
      if (builder.where != null)
      {
        sb.append(" WHERE ");
        sb.append(builder.where);
      }
      sb.append(';');
      builder.sql = sb.toString();
      // automatically change '&' to '+'
      builder.sql = replaceOutsideLiterals(builder.sql, " & ", "+");
      return new CallStatementInfo(builder.sql, 0, false);
    }
    finally
    {
      AccessDatabase.closeQuietly(null, stat, cc);
    }
  }

  /**
   * Update queries: 5 table, 6 a column and its new value, 8 the condition. A row with name2 T.Qty
   * and term [Qty]+1 adds Qty=[Qty]+1 to the SET list.
   */
  private static final CallStatementInfo buildUpdateSql(String updateSql, CatalogName ci, AccessDatabase db,
      com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    AccessDatabaseMetaData cc = null;
    Statement stat = null;
    try
    {
      cc = openSession(settings, false);
      if (!(db.catalog.equals(settings.defaultSource)))
      {
        cc.setCatalog(db.catalog.getName());
      }

      UpdateBuilder builder = new UpdateBuilder();
      builder.name = updateSql;

      com.valsalia.sql.TableIndex queries = db.systemCatalog.getQueriesTable(db.store, settings.charset);
      int[] queryRows = queries.findRows("ObjectId", new Integer(ci.id));
      for (int i = 0; i < queryRows.length; i++)
      {
        int queryRowIndex = queryRows[i];
        int attribute = queries.getInt(queryRowIndex, "Attribute");
        String name1 = queries.getString(queryRowIndex, "Name1");
        String name2 = queries.getString(queryRowIndex, "Name2");
        String term = queries.getString(queryRowIndex, "Expression");
        switch (attribute)
        {
        case 5:
          builder.table = name1;
          break;
        // name2 is cut after its first '.' when that dot is not at position 0.
        case 6:
          if (name2.indexOf('.') > 0)
          {
            name2 = name2.substring(name2.indexOf('.') + 1);
          }
          builder.columns.add((Object) name2);
          builder.values.add((Object) term);
          break;
        case 8:
          builder.where = term;
          break;
        default:
          break;
        }
      }
      StringBuffer sb = new StringBuffer(250);
      sb.append("UPDATE ");
      sb.append(builder.table);
      sb.append(" SET ");

      for (int i = 0; i < builder.columns.size(); i++)
      {
        sb.append((String) builder.columns.get(i));
        sb.append("=");
        sb.append((String) builder.values.get(i));
        if (i < (builder.columns.size() - 1))
        {
          sb.append(',');
        }
      }
      if (builder.where != null)
      {
        sb.append(" WHERE ");
        sb.append(builder.where);
      }
      sb.append(';');
      builder.sql = sb.toString();
      // automatically change '&' to '+'
      builder.sql = replaceOutsideLiterals(builder.sql, " & ", "+");
      return new CallStatementInfo(builder.sql, 0, false);
    }
    finally
    {
      AccessDatabase.closeQuietly(null, stat, cc);
    }
  }

  /**
   * Insert queries take the table from attribute 1 and column and value pairs from attribute 6,
   * giving INSERT INTO t (a,b) VALUES(x,y);.
   */
  private static final CallStatementInfo buildInsertSql(String insertSql, CatalogName ci, AccessDatabase db,
      com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    AccessDatabaseMetaData cc = null;
    Statement stat = null;
    try
    {
      cc = openSession(settings, false);
      if (!(db.catalog.equals(settings.defaultSource)))
      {
        cc.setCatalog(db.catalog.getName());
      }

      InsertBuilder builder = new InsertBuilder();
      builder.name = insertSql;

      com.valsalia.sql.TableIndex queries = db.systemCatalog.getQueriesTable(db.store, settings.charset);
      int[] queryRows = queries.findRows("ObjectId", new Integer(ci.id));
      for (int i = 0; i < queryRows.length; i++)
      {
        int queryRowIndex = queryRows[i];
        int attribute = queries.getInt(queryRowIndex, "Attribute");
        String name1 = queries.getString(queryRowIndex, "Name1");
        String name2 = queries.getString(queryRowIndex, "Name2");
        String term = queries.getString(queryRowIndex, "Expression");
        switch (attribute)
        {
        case 1:
          builder.table = name1;
          break;
        case 6:
          if (name2.indexOf('.') > 0)
          {
            name2 = name2.substring(name2.indexOf('.') + 1);
          }
          builder.columns.add((Object) name2);
          builder.values.add((Object) term);
          break;
        default:
          break;
        }
      }
      StringBuffer sb = new StringBuffer(250);
      sb.append("INSERT INTO ");
      sb.append(builder.table);
      sb.append(" (");

      for (int i = 0; i < builder.columns.size(); i++)
      {
        sb.append((String) builder.columns.get(i));
        if (i < (builder.columns.size() - 1))
        {
          sb.append(',');
        }
      }
      sb.append(") VALUES(");
      for (int i = 0; i < builder.columns.size(); i++)
      {
        sb.append((String) builder.values.get(i));
        if (i < (builder.columns.size() - 1))
        {
          sb.append(',');
        }
      }
      sb.append(")");
      sb.append(';');
      builder.sql = sb.toString();
      // automatically change '&' to '+'
      builder.sql = replaceOutsideLiterals(builder.sql, " & ", "+");
      return new CallStatementInfo(builder.sql, 0, false);
    }
    finally
    {
      AccessDatabase.closeQuietly(null, stat, cc);
    }
  }

  /**
   * Lists foreign keys whose relationship rows have szObject equal to localRdbTab, one 14-slot row
   * per relationships row. Slots 9 and 10 are 4 when grbit has 0x2; otherwise slot 9 is 0 with
   * 0x100 and slot 10 is 0 with 0x1000, and 3 without that bit. Slot 13 is 7 with 0x2, else 6:
   * grbit 0x1101 gives 0, 0 and 6.
   */
  protected static ObjectList collectForeignKeys(String vTab, String vCol, String localRdbTab, AccessDatabase db,
      com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    ObjectList array = new ObjectList(10);
    Object[] rows =
    { vTab, vCol, null, null, vTab, vCol, localRdbTab, null, null, null, null, null, null, null };

    com.valsalia.sql.TableIndex relationships = db.systemCatalog.getRelationshipsTable(db.store, settings.charset);
    int[] constraints = relationships.findRows("szObject", localRdbTab);

    for (int i = 0; i < constraints.length; i++)
    {
      int columnRowIndex = constraints[i];
      int flag = relationships.getInt(columnRowIndex, "grbit");
      rows[7] = relationships.getString(columnRowIndex, "szColumn");
      rows[2] = relationships.getString(columnRowIndex, "szReferencedObject");
      rows[3] = relationships.getString(columnRowIndex, "szReferencedColumn");
      rows[8] = new Short(relationships.getShort(columnRowIndex, "icolumn"));
      if ((flag & 0x2) != 0)
      {
        rows[9] = new Short((short) 4);
      }
      else if ((flag & 0x100) != 0)
      {
        rows[9] = new Short((short) 0);
      }
      else
      {
        rows[9] = new Short((short) 3);
      }
      if ((flag & 0x2) != 0)
      {
        rows[10] = new Short((short) 4);
      }
      else if ((flag & 0x1000) != 0)
      {
        rows[10] = new Short((short) 0);
      }
      else
      {
        rows[10] = new Short((short) 3);
      }
      rows[11] = rows[12] = relationships.getString(columnRowIndex, "szRelationship");
      if ((flag & 0x0002) != 0)
        rows[13] = new Short((short) 7);
      else
        rows[13] = new Short((short) 6);

      array.add((Object) rows);
      // The added row is kept and a copy is filled next, so rows already listed are not
      // overwritten.
      rows = ArrayUtil.copyOfObjects(rows);
    }

    return array;
  }

  /**
   * Mirrors collectForeignKeys from the other side: rows whose szReferencedObject is localRdbTab,
   * with localRdbTab in slot 2 and the referencing table in slot 6.
   */
  protected static ObjectList collectReferencingKeys(String vTab, String vCol, String localRdbTab, AccessDatabase db,
      com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    ObjectList array = new ObjectList(10);

    Object[] rows =
    { vTab, vCol, localRdbTab, null, vTab, vCol, null, null, null, null, null, null, null, null };

    com.valsalia.sql.TableIndex relationships = db.systemCatalog.getRelationshipsTable(db.store, settings.charset);
    int[] constraints = relationships.findRows("szReferencedObject", localRdbTab);

    for (int i = 0; i < constraints.length; i++)
    {
      int columnRowIndex = constraints[i];
      int flag = relationships.getInt(columnRowIndex, "grbit");
      rows[6] = relationships.getString(columnRowIndex, "szObject");
      rows[7] = relationships.getString(columnRowIndex, "szColumn");
      rows[3] = relationships.getString(columnRowIndex, "szReferencedColumn");
      rows[8] = new Short(relationships.getShort(columnRowIndex, "icolumn"));
      if ((flag & 0x2) != 0)
      {
        rows[9] = new Short((short) 4);
      }
      else if ((flag & 0x100) != 0)
      {
        rows[9] = new Short((short) 0);
      }
      else
      {
        rows[9] = new Short((short) 3);
      }
      if ((flag & 0x2) != 0)
      {
        rows[10] = new Short((short) 4);
      }
      else if ((flag & 0x1000) != 0)
      {
        rows[10] = new Short((short) 0);
      }
      else
      {
        rows[10] = new Short((short) 3);
      }
      rows[11] = rows[12] = relationships.getString(columnRowIndex, "szRelationship");
      if ((flag & 0x0002) != 0)
        rows[13] = new Short((short) 7);
      else
        rows[13] = new Short((short) 6);
      array.add((Object) rows);
      rows = ArrayUtil.copyOfObjects(rows);
    }
    return array;
  }

  /**
   * Finds the complex-columns row for this column and, when its flat table is found, fills a
   * TableDefinition and attaches it to column.tableInfo. Append-only columns take the table's
   * first row with ComplexTypeObjectID above 39; others take the row matching table id and column
   * name. Nothing is attached when no row or no flat-table object matches.
   */
  private static final void loadAppendOnlyInfo(CatalogName baseTable, Column column, AccessDatabase db,
      com.valsalia.concurrent.CacheSettings settings) throws SQLException
  {
    com.valsalia.sql.TableIndex appendonly = db.systemCatalog.getComplexColumnsTable(db.store, settings.charset);
    int index = -1;
    if (column.appendOnly)
    {
      int[] indexes = appendonly.findRows("ConceptualTableID", baseTable.id + "");
      for (int index1 = 0; index1 < indexes.length; index1++)
      {
        if (appendonly.getInt(indexes[index1], "ComplexTypeObjectID") > 39)
        {
          index = indexes[index1];
          break;
        }
      }
    }
    else
    {
      index = appendonly.findRowWhere("ConceptualTableID", baseTable.id + "", "ColumnName", column.getColumnName());
    }
    if (index >= 0)
    {
      TableDefinition appendonlyDef = new TableDefinition();
      appendonlyDef.settings = settings;
      appendonlyDef.columnName = appendonly.getString(index, "ColumnName");
      appendonlyDef.conceptualTableId = appendonly.getInt(index, "ConceptualTableID");
      appendonlyDef.flatTableId = appendonly.getInt(index, "FlatTableID");
      appendonlyDef.complexTypeId = appendonly.getInt(index, "ComplexTypeObjectID");
      appendonlyDef.complexId = appendonly.getInt(index, "ComplexID");
      appendonlyDef.dataType = AccessDatabase.mapComplexType(column, appendonlyDef.complexTypeId);
      int objectRow = db.systemCatalog.getObjectsTable(db.store, settings.charset).findRow("Id",
          appendonlyDef.flatTableId + "");
      if (objectRow >= 0)
      {
        appendonlyDef.flatTableName = db.systemCatalog.getObjectsTable(db.store, settings.charset).getString(objectRow,
            "Name");
        CatalogName ci = db.findTable(appendonlyDef.flatTableName, null, true);
        if (ci == null)
          throw SQLState.SQLException("Appendonly memo information was invalid", 139264);

        // Flat-table columns are classed by type and name: type 93 is the version column for
        // append-only or VersionHistory_ columns; type-4 autonumbers with '_' after the first
        // character give the order column; other type-4 columns starting with '_' give the
        // reference column.
        Table flattableDef = db.loadTable(ci, settings);
        for (int i = 0; i < flattableDef.columns.length; i++)
        {
          if (((column.appendOnly) || (column.getColumnName().startsWith("VersionHistory_")))
              && (flattableDef.columns[i].getSqlType() == 93))
          {
            appendonlyDef.versionColumn = flattableDef.columns[i].getColumnName();
          }
          if (flattableDef.columns[i].getSqlType() == 4)
          {
            if (flattableDef.columns[i].isAutoNumber())
            {
              if (flattableDef.columns[i].getColumnName().indexOf("_") > 0)
              {
                appendonlyDef.orderColumn = flattableDef.columns[i].getColumnName();
              }
            }
            else if (flattableDef.columns[i].getColumnName().startsWith("_"))
            {
              appendonlyDef.referenceColumn = flattableDef.columns[i].getColumnName();
            }
          }
          // For VersionHistory_ columns a type -1 column replaces the column name.
          if ((flattableDef.columns[i].getSqlType() == -1) && (column.getColumnName().startsWith("VersionHistory_")))
          {
            appendonlyDef.columnName = flattableDef.columns[i].getColumnName();
          }
        }
        // Append-only data needs a version column, and every flat table needs reference and order
        // columns.
        if (column.appendOnly && (appendonlyDef.versionColumn == null))
        {
          throw SQLState.SQLException("Appendonly memo information was invalid", 139264);
        }
        if ((appendonlyDef.referenceColumn == null) || (appendonlyDef.orderColumn == null))
        {
          throw SQLState.SQLException("FlatTable information was invalid", 139264);
        }
        column.tableInfo = appendonlyDef;
      }
    }
  }

  /**
   * Reads the values stored for one row's multi-valued column: flat-table rows whose reference
   * column equals memoEntry, in order-column order. Version columns give (version, value) pairs,
   * dataType 2000 gives (FileName, FileData) pairs, others single values; no rows returns null.
   * For memoEntry 17 the plain form is select Value from "F" where "_ref"=17 order by "ord";.
   */
  protected static final Object[] readMemoValues(String baseTable, Column column, int memoEntry, AccessDatabase db)
      throws SQLException
  {
    com.valsalia.concurrent.CacheSettings settings = column.tableInfo.settings;
    // Throws when baseTable can no longer be found; the result itself is not kept.
    db.findTable(baseTable, settings.charset, true);
    AccessDatabaseMetaData cc = null;
    Statement stat = null;
    try
    {
      cc = openSession(settings, false);
      if (!(db.catalog.equals(settings.defaultSource)))
      {
        cc.setCatalog(db.catalog.getName());
      }
      stat = cc.createStatement();
      TableDefinition info = column.tableInfo;
      String selectString = null;
      if (info.versionColumn != null)
      {
        selectString = "select " + "\"" + info.versionColumn + "\"" + "," + "\"" + info.columnName + "\""
            + " from " + "\"" + info.flatTableName + "\"" + " where "
            + "\"" + info.referenceColumn + "\"" + "=" + memoEntry + " and "
            + "\"" + info.columnName + "\"!=null order by " + "\"" + info.orderColumn + "\";";
      }
      else if (info.dataType == 2000)
      {
        selectString = "select " + "FileName,FileData" + " from " + "\"" + info.flatTableName
            + "\"" + " where " + "\"" + info.referenceColumn + "\"" + "=" + memoEntry
            + " order by " + "\"" + info.orderColumn + "\";";
      }
      else
      {
        selectString = "select Value from " + "\"" + info.flatTableName + "\""
            + " where " + "\"" + info.referenceColumn + "\"" + "=" + memoEntry
            + " order by " + "\"" + info.orderColumn + "\";";
      }
      ResultSet rs = stat.executeQuery(selectString);
      ObjectList value = new ObjectList();
      if ((info.versionColumn == null) && (info.dataType != 2000))
      {
        while (rs.next())
        {
          value.add(rs.getObject(1));
        }
      }
      else
      {
        while (rs.next())
        {
          value.add((Object) new Object[]
          { rs.getObject(1), rs.getObject(2) });
        }
      }
      rs.close();
      return value.size() == 0 ? null : value.toArray();
    }
    finally
    {
      try
      {
        stat.close();
        cc.close();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Writes a multi-valued column's values into its flat table. Append-only columns insert one row
   * with the current time as version; dataType 2000 throws once the insert text is built; others
   * insert one row per array element or one for a single value, first deleting every row of
   * memoEntry when append is false. Values {a, b} with append false leave exactly two rows for the
   * entry.
   */
  protected static final void writeMemoValue(Column column, int memoEntry, Object value, AccessDatabase db,
      boolean append) throws SQLException
  {
    com.valsalia.concurrent.CacheSettings settings = column.tableInfo.settings;
    AccessDatabaseMetaData cc = null;
    PreparedStatement stat = null;
    String insertString = null, deleteString = null;
    try
    {
      cc = openSession(settings, false);
      if (!(db.catalog.equals(settings.defaultSource)))
      {
        cc.setCatalog(db.catalog.getName());
      }
      TableDefinition info = column.tableInfo;

      if (column.appendOnly)
      {
        insertString = "insert into " + "\"" + info.flatTableName + "\""
            + " (" + "\"" + info.versionColumn + "\"" + "," + "\"" + column.getColumnName()
            + "\"" + "," + "\"" + info.referenceColumn + "\"" + ")" + " values(?,?,"
            + memoEntry + ")";
      }
      else if (info.dataType == 2000)
      {
        insertString = "insert into " + "\"" + info.flatTableName + "\""
            + " (FileName,FileData,FileType" + "," + "\"" + info.referenceColumn
            + "\"" + ")" + " values(?,?,?,"
            + memoEntry + ")";
        throw SQLState.SQLException("Do not support update/insert operation on Attachment column.", 40960);
      }
      else
      {
        insertString = "insert into " + "\"" + info.flatTableName + "\""
            + " (Value" + "," + "\"" + info.referenceColumn + "\"" + ")" + " values(?,"
            + memoEntry + ")";
        if (!append)
        {
          deleteString = "delete from " + "\"" + info.flatTableName + "\""
              + "  " + " where " + "\"" + info.referenceColumn + "\"" + "="
              + memoEntry + ";";
        }
      }
      stat = cc.prepareStatement(insertString);
      if (deleteString != null)
        stat.executeUpdate(deleteString);
      if (column.appendOnly)
      {
        stat.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
        stat.setObject(2, value);
        stat.executeUpdate();
      }
      else if (info.dataType == 2000)
      {
        insertString = "insert into " + "\"" + info.flatTableName + "\""
            + " (FileName,FileData,FileType" + ","
            + "\"" + "_" + info.columnName + "\"" + ")"
            + " values(?,?,?," + memoEntry + ")";
        if (value instanceof Object[])
        {
          Object[] array = (Object[]) value;
          for (int i = 0; i < array.length; i++)
          {
            if (!(array[i] instanceof File))
            {
              throw SQLState.SQLException("Need a java.io.File object for attachement type", 139264);
            }
            File file = (File) array[i];
            stat.setObject(1, file.getName());
            try
            {
              stat.setObject(2, new FileInputStream(file));
            }
            catch (IOException e)
            {
              throw SQLState.SQLException("Failed to read file object for attachement type", e, 139264);
            }
            stat.setString(3, file.getName().lastIndexOf('.') < 0 ? null
                : file.getName().substring(file.getName().lastIndexOf('.') + 1));
            stat.executeUpdate();
          }
        }
        else
        {
          if (!(value instanceof File))
          {
            throw SQLState.SQLException("Need a java.io.File object for attachement type", 139264);
          }
          File file = (File) value;
          stat.setObject(1, file.getName());
          try
          {
            stat.setObject(2, new FileInputStream(file));
          }
          catch (IOException e)
          {
            throw SQLState.SQLException("Failed to read file object for attachement type", e, 139264);
          }
          stat.setString(3, file.getName().lastIndexOf('.') < 0 ? null
              : file.getName().substring(file.getName().lastIndexOf('.') + 1));
          stat.executeUpdate();
        }
      }
      else if (value instanceof Object[])
      {
        Object[] array = (Object[]) value;
        for (int i = 0; i < array.length; i++)
        {
          stat.setObject(1, array[i]);
          stat.executeUpdate();
        }
      }
      else
      {
        stat.setObject(1, value);
        stat.executeUpdate();
      }
    }
    finally
    {
      try
      {
        stat.close();
        cc.close();
      }
      catch (Exception e)
      {
      }
    }
  }

  /**
   * Append-only columns and ids above 39 map to 2005; each odd id from 23 to 39 maps to one type,
   * so 31 gives 8; any other id throws.
   */
  private static int mapComplexType(Column column, int complexTypeObjectId) throws SQLException
  {
    if ((column.appendOnly) || (complexTypeObjectId > 39))
    {
      return 2005;
    }
    switch (complexTypeObjectId)
    {
    case 23:
      return 1116;
    case 25:
      return 5;
    case 27:
      return 4;
    case 29:
      return 7;
    case 31:
      return 8;
    case 33:
      return 1117;
    case 35:
      return 2;
    case 37:
      return 12;
    case 39:
      return 2000;
    default:
      throw SQLState.SQLException("Unknown ComplexTypeObjectID " + complexTypeObjectId, 40960);
    }
  }
}
