/*
 * Serves as the base for table handles. It reports the lock state and caches the result of chained
 * comparison conditions in entryCache under string keys. fetchRow opens an entry for the first
 * condition, then narrows it with chainEntry for each further condition while the current entry
 * still has rows. getEntry and putEntry share the cache under its monitor. A PENDING marker lets
 * one thread build an entry while the others wait for it. putEntry adds each entry's memory size
 * plus a fixed overhead to cacheUsed, and trims the cache whenever the total passes cacheSize.
 */
package com.valsalia.sql;

import com.valsalia.codec.RowList;
import com.valsalia.concurrent.BlockLock;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.Handle;
import com.valsalia.expr.BinaryOperation;
import com.valsalia.global.HashTable;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectIntMap;
import com.valsalia.sql.common.Column;
import com.valsalia.sql.common.Index;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public abstract class TableHandle extends Handle {
  // placeholder marking a cache entry that another thread is building
  private static final transient Object PENDING = new Object();

  protected int flags;
  protected String name = null;
  protected int lockMode;
  protected SqlFunctions resultSet;
  protected transient Object[] rowCache = null;
  protected transient ObjectIntMap indexes = null;
  protected static final int NOT_FOUND = -1;
  protected static final int UNKNOWN = -2;
  protected transient HashTable entryCache = null;
  /**
   * The limit on the estimated bytes in entryCache; putEntry trims the cache when cacheUsed goes
   * over it.
   */
  private transient int cacheSize;
  private transient int cacheUsed = 0;
  /**
   * The hits counted since the last trim; divided by the number of entries, it gives the average
   * used to choose which entries to drop.
   */
  private transient int cacheAccess = 0;
  public static final int MAX_CACHE = 2000000;
  /**
   * A fixed byte estimate added to each entry's memory size when it is counted toward cacheUsed.
   */
  private static final int ENTRY_OVERHEAD = 32;

  @Override
protected String getTypeName() {
    return "table";
  }

  @Override
protected String getLockState() {
    String state = null;

    if (isClosed()) {
      state = "CLOSED"; //$NON-NLS-1$
    } else {
      // Modes 5 and 6 both report SHARED READ; an unlisted mode leaves state null.
      switch (this.lockMode) {
        case 0:
          state = "EXCLUSIVE WRITE"; //$NON-NLS-1$

          break;

        case 1:
          state = "EXCLUSIVE READ/WRITE"; //$NON-NLS-1$

          break;

        case 2:
          state = "SHARED WRITE"; //$NON-NLS-1$

          break;

        case 3:
          state = "SHARED READ/WRITE"; //$NON-NLS-1$

          break;

        case 4:
          state = "EXCLUSIVE READ"; //$NON-NLS-1$

          break;

        case 5:
        case 6:
          state = "SHARED READ"; //$NON-NLS-1$

          break;

        default:
      }

      if (isIdle()) {
        state += " idle"; //$NON-NLS-1$
      }
    }

    return state;
  }

  @Override
public ResultSet openResultSet() throws SQLException {
    Vector results = new Vector();

    fillRows(results);

    return buildResultSet(results, null);
  }

  protected abstract ResultSet buildResultSet(Vector indices,
      String line)
      throws SQLException;

  public abstract void fillRows(Vector r)
      throws SQLException;

  public abstract BlockLock getDatabase();

  /**
   * The values are copied while the table's monitor is held and filtered afterwards, so the lock
   * is not held during the loop. Each slot of the copy is set to null once it has been checked.
   */
  public static Vector snapshotEntries(HashTable table) {
    Object[] keys = (Object[]) null;

    synchronized (table) {
      keys = table.valueArray();
    }

    Vector result = new Vector(keys.length);

    for (int i = 0; i < keys.length; i++) {
      if (keys[i] instanceof TableHandle) {
        result.addElement(keys[i]);
      }

      keys[i] = null;
    }

    return result;
  }

  protected abstract CacheEntry openEntry(RowData cv,
      ComparisonExpr cond, int row, CacheSettings s, String cod)
      throws SQLException;

  protected int getLastIndex() throws SQLException {
    return this.getColumnCount() - 1;
  }

  public abstract int getColumnCount();

  public abstract int getCapacity(boolean needOpen, int delta)
      throws SQLException;

  protected boolean fitsWithin(int rows, CacheSettings settings)
      throws SQLException {
    // Compares the row count with the capacity reported for the settings' row limit, without
    // asking the table to open.
    return rows <= getCapacity(false, settings.rowLimit);
  }

  public void clearCache() throws SQLException {
    // Dropping the map also resets cacheUsed, so the next putEntry starts its count from zero.
    if (entryCache != null) {
      entryCache.clear();
      entryCache = null;
      cacheUsed = 0;
    }

    rowCache = null;
    indexes = null;
  }

  public static final String cacheKey(BlockLock database, int operatorCode,
      String right) throws SQLException {
    // The key is the database key, the operator code as one char, "&" and the right operand; with
    // key "db", code 61 and right "5" this gives "db=&5".
    return new StringBuffer().append(database.getKey()).append((char) operatorCode)
        .append("&").append(right).toString(); //$NON-NLS-1$
  }

  public static final String cacheKeyOf(BlockLock database, int operatorCode)
      throws SQLException {
    return new StringBuffer().append(database.getKey()).append((char) operatorCode)
        .toString();
  }

  public int getFlags() {
    return this.flags;
  }

  /**
   * @return the charset of the table's text, or null when the table keeps no charset of its own
   */
  public String getEncoding() {
    return null;
  }

  public String getName() {
    return this.name;
  }

  protected TableHandle(String path, String tableName, int lockMode, int flags,
      int compareMode, int encodingMode, int cacheSize)
      throws SQLException {
    super(path, tableName, lockMode, compareMode, encodingMode);

    this.lockMode = lockMode;
    this.flags = flags;
    this.cacheSize = cacheSize;
  }

  @Override
protected void closeResources() {
    if (this.resultSet != null) {
      this.resultSet.close();
      this.resultSet = null;
    }

    this.indexes = null;
    this.rowCache = null;
  }

  /**
   * @return true when no session table uses the handle any more
   */
  protected boolean isReleasable() {
    return isIdle() || isClosed();
  }

  protected abstract int executeStatement(int operator, String tableName,
      Object[] where)
      throws SQLException;

  protected void onEvent(BaseTable table) throws SQLException {
    // Any change event empties the cache but keeps the map, provided something was counted into
    // it.
    if ((this.cacheUsed > 0) && (this.entryCache != null)) {
      this.entryCache.clear();
      this.cacheUsed = 0;
    }
  }

  protected void putEntry(String cod, CacheEntry value) {
    synchronized (this.entryCache) {
      // A null or uncacheable value removes the key instead, which also clears a PENDING marker
      // left by getEntry.
      if ((value == null) || value.uncacheable) {
        this.entryCache.remove(cod);

        return;
      }

      // Entries are trimmed by hits. For example, cacheAccess 10 over 5 entries gives an average
      // of 2, and the second loop keeps only entries with 2 or more hits. When the average is 1 or
      // less, only odd-position entries at or below the average are dropped. Each kept entry has
      // its hits reset and its size counted again.
      if (this.cacheUsed > this.cacheSize) {
        Object[] rows = this.entryCache.keyArray();
        int averageAccess = this.cacheAccess / this.entryCache.size();
        this.cacheAccess = 0;
        this.cacheUsed = 0;

        if (averageAccess <= 1) {
          for (int i = 0; i < rows.length; i++) {
            Object obj = this.entryCache.get(rows[i]);

            if (obj instanceof CacheEntry) {
              CacheEntry e = (CacheEntry) obj;

              if ((e.hits <= averageAccess) &&
                  ((i % 2) != 0)) {
                // softly purge this entry and save some room
                this.entryCache.remove(rows[i]);
              } else {
                e.hits = 0;
                this.cacheUsed += e.memorySize() +
                TableHandle.ENTRY_OVERHEAD;
              }
            }
          }
        } else {
          for (int i = 0; i < rows.length; i++) {
            Object obj = this.entryCache.get(rows[i]);

            if (obj instanceof CacheEntry) {
              CacheEntry e = (CacheEntry) obj;

              if (e.hits >= averageAccess) {
                e.hits = 0;
                this.cacheUsed += e.memorySize() +
                TableHandle.ENTRY_OVERHEAD;
              } else {
                this.entryCache.remove(rows[i]);
              }
            }
          }
        }

        // If the cache is still over its limit, the total is counted again and only every third
        // key position (0, 3, 6, ...) is kept.
        if (this.cacheUsed > this.cacheSize) {
          this.cacheUsed = 0;

          for (int i = 0; i < rows.length; i++) {
            Object obj = this.entryCache.get(rows[i]);

            if (obj instanceof CacheEntry) {
              CacheEntry e = (CacheEntry) obj;

              if ((i % 3) == 0) {
                this.cacheUsed += e.memorySize() +
                TableHandle.ENTRY_OVERHEAD;
              } else {
                this.entryCache.remove(rows[i]);
              }
            }
          }
        }
      }

      // The new entry's size and hits count toward the next trim.
      this.cacheUsed += value.memorySize() +
          TableHandle.ENTRY_OVERHEAD;
      this.cacheAccess += value.hits;
      this.entryCache.put(cod, value);
    }
  }

  protected CacheEntry getEntry(String cod, boolean resolved) {
    // Loops until the key gives null or a finished entry. When the key is absent and resolved is
    // false, it stores PENDING in the same locked step and returns null, so this caller must build
    // the entry and hand it to putEntry.
    while (true) {
      CacheEntry entry = (CacheEntry) null;
      Object obj = null;

      synchronized (this.entryCache) {
        obj = this.entryCache.get(cod);

        if ((obj == null) && !resolved) {
          this.entryCache.put(cod,
              TableHandle.PENDING);
        }
      }

      if (obj == null) {
        return entry;
      } else if (obj instanceof CacheEntry) {
        entry = (CacheEntry) obj;
        entry.hits++;
        this.cacheAccess++;

        return entry;
      }

      // Another thread is building this key, so the thread waits 1 ms and reads the key again.
      if (obj == TableHandle.PENDING) {
        try {
          Thread.sleep(1L);
        } catch (InterruptedException ex) {
        }
      }
    }
  }

  protected Result fetchRow(RowData rows, Object[] values,
      int[] order, int row, CacheSettings s,
      String cod)
      throws SQLException {
    // order gives the positions in values to evaluate; its first entry opens the starting result,
    // and that condition's followOp combines each later step.
    ComparisonExpr cBinOp = (ComparisonExpr) values[order[0]];
    CacheEntry currentEntry = openEntry(rows, cBinOp, row, s,
        cod);
    int followOp = cBinOp.followOp;
    int j = 1;

    // Stops early once a step leaves no rows, since a further condition cannot add any.
    while ((j < order.length) && (currentEntry.size() != 0)) {
      currentEntry = chainEntry(followOp, rows,
          currentEntry, (ComparisonExpr) values[order[j]], row, s, cod);
      j++;
    }

    return currentEntry.forOperator(cBinOp.operatorCode);
  }

  private final CacheEntry chainEntry(int followOp, RowData rows,
      CacheEntry current, ComparisonExpr condition, int jOffset,
      CacheSettings s, String cod)
      throws SQLException {
    String fullCode = null;
    CacheEntry prevEntry = (CacheEntry) null;
    CacheEntry nextEntry = (CacheEntry) null;

    // With more than 8 rows the condition gets an entry of its own, and its name is the key. With
    // 8 or fewer rows, only the key text is built from the condition and its right operand.
    if (current.size() > 8) {
      prevEntry = openEntry(rows, condition, jOffset, s, cod);
      fullCode = prevEntry.name;
    } else {
      Object cBinOp2 = BinaryOperation.create(condition.operator,
          condition.right, 1, cod);
      fullCode = ComparisonExpr.appendTo(condition, cBinOp2).toString();
    }

    // The chained key joins the current entry's name and the condition key with "&", so the same
    // sequence of conditions reaches the same cache entry.
    String subCode = current.name + "&" + fullCode;
    nextEntry = getEntry(subCode, condition.resolved);

    if (nextEntry != null) {
      return nextEntry;
    }

    try {
      Object cache = null;
      
      // A stored entry for the condition alone can be combined with the current one instead of
      // loading rows.
      if (prevEntry == null) {
        cache = this.entryCache.get(fullCode);

        if (cache instanceof CacheEntry) {
          prevEntry = (CacheEntry) cache;
        }
      }

      if (prevEntry == null) {
        cache = loadValue(rows, current, condition, jOffset, s,
            cod);

        // loadValue returns either an IntList or a RowList, and that type decides which kind of
        // entry wraps the result.
        if (cache instanceof IntList) {
          nextEntry = new ByteEntry(subCode, (IntList) cache,
              current.mode);
        } else {
          nextEntry = new BitEntry(subCode, (RowList) cache,
              current.mode);
        }
      } else {
        nextEntry = CacheEntry.combine(subCode, followOp,
            current, prevEntry);
      }

      return nextEntry;
    } finally {
      // When the entry is built here it is uncacheable only if it came from an uncacheable
      // condition entry. For an unresolved condition it is stored, or, if loading failed and
      // nextEntry is null, the PENDING marker is removed so waiting threads stop sleeping.
      if (nextEntry != null) {
        nextEntry.uncacheable = (prevEntry != null) && prevEntry.uncacheable;
      }

      if (!condition.resolved) {
        putEntry(subCode, nextEntry);
      }
    }
  }

  protected abstract Object loadValue(RowData cv,
      CacheEntry current, BinaryOperation cBinOp2, int jOffset,
      CacheSettings s, String cod)
      throws SQLException;

  protected abstract Index getColumn(int off)
      throws SQLException;

  protected abstract boolean isEqualKey(Object c, byte[] rowName);

  protected abstract void releaseKey(Object c);

  protected abstract void handleChange(BaseTable change);

  protected abstract int getColumnIndex(ResultSetBase rsb, String colName)
      throws SQLException;

  protected abstract FieldDescriptor getColumnValue(ResultSetBase rsb,
      int col, String rowName)
      throws SQLException;

  protected abstract int columnIndexOf(String rowName);

  protected abstract FieldDescriptor openColumn(Lob rsb, int index,
      Column column, int type, String rowName)
      throws SQLException;

  protected int execute(int operationType, String tableName,
      Object[] where) throws SQLException {
    return executeExt(operationType, tableName, where, 0);
  }

  protected int executeExt(int operationType, String tableName,
      Object[] where, int flags) throws SQLException {
    // Only a handle whose flags equal exactly 4096 and that receives a where array passes the
    // statement to SqlFunctions; otherwise the result is 0.
    if ((where != null) && (this.flags == 4096)) {
      return SqlFunctions.executeStatement(this, operationType,
          tableName, where, flags);
    }

    return 0;
  }
}
