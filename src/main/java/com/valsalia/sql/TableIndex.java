/*
 * Holds a table's rows as Object arrays in an ObjectList and finds rows by column value through
 * indexes built lazily, one per column. Keys are converted to strings with the table encoding. A
 * key found in one row maps straight to that row number. A key found in several rows maps to a
 * negative slot number, and lock holds the array of those rows under that slot. An absent key is
 * reported as Integer.MIN_VALUE inside the class. buildIndex reorders the rows and drops the
 * column indexes, so they are rebuilt on the next lookup.
 */
package com.valsalia.sql;

import com.valsalia.expr.ExpressionUtil;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.CipherDefaults;
import com.valsalia.global.IntObjectMap;
import com.valsalia.global.ObjectIntMap;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.global.ValueConverter;

import java.sql.SQLException;

public class TableIndex {
  private String encoding;
  private String tableName;
  private String[] columnNames;
  private ObjectIntMap columnIndex;
  private ObjectList rows;
  private ObjectIntMap[] columnIndexes;
  // maps negative slot keys to the row numbers sharing one key
  private IntObjectMap lock = new IntObjectMap();
  /**
   * Slot numbers are handed out by decrementing this value, so the first slot is -2 and later
   * slots are -3, -4 and so on.
   */
  private transient int freeSlot = -1;

  private int findColumn(String s) throws SQLException {
    int index = this.columnIndex.get(s);
    // An unknown column name raises an SQLException with code 213249 rather than returning a
    // negative position.
    if (index < 0) {
      throw SQLState.SQLException("Table " + this.tableName
          + " has not column " + s, 213249);
    }
    return index;
  }

  private int nextSlot() {
    synchronized (this.lock) {
      return --this.freeSlot;
    }
  }

  public TableIndex(String tableName, String[] columnNames,
      ObjectList data,
      String encoding) {
    this.tableName = tableName;
    this.columnNames = columnNames;
    this.columnIndex = new ObjectIntMap(20, true);

    for (int i = 0; i < columnNames.length; i++) {
      this.columnIndex.put(columnNames[i], i);
    }

    this.rows = (data == null) ? new ObjectList() : data;
    this.encoding = encoding;
  }

  public void buildIndex(String[] columns) throws SQLException {
    int[] filed = new int[columns.length];

    for (int i = 0; i < columns.length; i++) {
      filed[i] = findColumn(columns[i]);
    }

    // Sorting changes the row numbers the indexes hold, so every column index is dropped and
    // rebuilt lazily by lookupIndex.
    this.rows.sort(filed, this.encoding);
    this.columnIndexes = null;
  }

  private Object[] getRow(int row) throws SQLException {
    return (Object[]) this.rows.elementAt(row);
  }

  private Object getValue(int row, int col) throws SQLException {
    return getRow(row)[col];
  }

  public int getInt(int row, String name) throws SQLException {
    return ValueConverter.toInt(getValue(row, findColumn(name)),
        this.encoding);
  }

  public short getShort(int row, String name)
      throws SQLException {
    return ValueConverter.toShort(getValue(row,
        findColumn(name)), this.encoding);
  }

  public String getString(int row, String name)
      throws SQLException {
    return ValueConverter.toStr(getValue(row,
        findColumn(name)), this.encoding);
  }

  // A single row is stored directly; several rows for one key are moved
  // into a negative slot of lock that holds all their row numbers.
  private synchronized void addIndexEntry(ObjectIntMap map,
      Object key, int index) throws SQLException {
    // Example: key "a" in row 3 is stored as 3. When "a" appears again in row 7, the pair [3, 7]
    // moves to slot -2. A third row, 9, copies that array into [3, 7, 9].
    int m = get(map, key);

    if (m >= 0) {
      int[] array = new int[] { m, index };
      int slot = nextSlot();
      this.lock.put(slot, array);
      map.put(key, slot);
    } else if (m > Integer.MIN_VALUE) {
      int[] buf = (int[]) this.lock.get(m);
      int[] array = ArrayUtil.copyIntsRange(buf, 0, buf.length,
          buf.length+1);
      array[array.length - 1] = index;
      this.lock.put(m, array);
    } else {
      map.put(key, index);
    }
  }

  private Object normalizeKey(Object key) throws SQLException {
    // Keys are compared as strings, so for example an Integer 5 and the text "5" find the same
    // rows.
    return ValueConverter.toStr(key, this.encoding);
  }

  private synchronized int lookupIndex(String column, Object key)
      throws SQLException {
    int col = findColumn(column);
    // A column's index is built on its first lookup by adding every row in order; later lookups
    // reuse it until buildIndex clears it.
    if (this.columnIndexes == null) {
      this.columnIndexes = new ObjectIntMap[this.columnNames.length];
    }

    ObjectIntMap map = this.columnIndexes[col];

    if (map == null) {
      // The capacity is one and a half times the row count, for example 150 for 100 rows.
      map = new ObjectIntMap(this.rows.elements() * 3 / 2, true);
      this.columnIndexes[col] = map;

      for (int i = 0; i < this.rows.elements(); i++) {
        addIndexEntry(map, normalizeKey(getValue(i, col)), i);
      }
    }

    return get(map, normalizeKey(key));
  }

  /**
   * ObjectIntMap gives -1 for an absent key; slots start at -2, so -1 is never a slot.
   */
  private static int get(ObjectIntMap map, Object key) {
    int m = map.get(key);
    return m == -1 ? Integer.MIN_VALUE : m;
  }

  public int[] findRows(String column, Object value)
      throws SQLException {
    int m = lookupIndex(column, value);

    // A slot returns its stored array itself, not a copy; an absent key returns the shared empty
    // array.
    if (m > Integer.MIN_VALUE) {
      if (m < 0) {
        return (int[]) this.lock.get(m);
      } else {
        return new int[] { m };
      }
    } else {
      return CipherDefaults.EMPTY_INT_ARRAY;
    }
  }

  public int findRow(String column, Object value)
      throws SQLException {
    int m = lookupIndex(column, value);

    // For a key found in several rows, the first row number in the slot is returned; a single row
    // or MIN_VALUE is returned as it is.
    if ((m < 0) && (m > Integer.MIN_VALUE)) {
      int[] array = (int[]) this.lock.get(m);

      return array[0];
    } else {
      return m;
    }
  }

  private boolean matches(int row, int col, Object right)
      throws SQLException {
    Object left = getValue(row, col);

    // A row matches only when compareValues returns Boolean.TRUE.
    return ExpressionUtil.compareValues(37, left,
        right, 8, this.encoding) == Boolean.TRUE;
  }

  public int findRowWhere(String column, Object value,
      String column2, Object value2)
      throws SQLException {
    int m = lookupIndex(column, value);

    if (m >= 0) {
      if (matches(m, findColumn(column2), value2)) {
        return m;
      }
    } else if (m <= Integer.MIN_VALUE) {
      // An absent key returns Integer.MIN_VALUE, while a present key with no row matching the
      // second value falls through to -1.
      return m;
    } else {
      int[] array = (int[]) this.lock.get(m);
      int col2 = findColumn(column2);

      for (int i = 0; i < array.length; i++) {
        if (matches(array[i], col2, value2)) {
          return array[i];
        }
      }
    }

    return -1;
  }

  public int findRowWhereBoth(String column, Object value,
      String column2, Object value2, String column3, Object value3)
      throws SQLException {
    int m = lookupIndex(column, value);

    if (m >= 0) {
      if (matches(m, findColumn(column2), value2) &&
        matches(m, findColumn(column3), value3)) {
        return m;
      }
    } else if (m <= Integer.MIN_VALUE) {
      // As in findRowWhere, an absent key gives Integer.MIN_VALUE, and a key whose rows fail
      // either extra test gives -1.
      return m;
    } else {
      int[] array = (int[]) this.lock.get(m);
      int col2 = findColumn(column2);
      int col3 = findColumn(column3);

      for (int i = 0; i < array.length; i++) {
        if (matches(array[i], col2, value2) &&
          matches(array[i], col3, value3)) {
          return array[i];
        }
      }
    }

    return -1;
  }
}
