/*
 * Builds the byte keys stored in and searched against a table index, using the column descriptions
 * of the owning Table. readBlock turns lookup values, either one value or an Object[] with one
 * value per key column, into key bytes. encodeParams encodes a row's stored key values and appends
 * a four-byte row locator. encodeResult copies an already encoded key and appends the same
 * locator. All three methods share rowBuffer: each one locks it, resets it and reads the result
 * out before giving up the lock. lookupColumnIndex only finds names after buildNameTable has run.
 */
package com.valsalia.sql.access;

import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.ObjectIntMap;
import com.valsalia.sql.BlockCache;
import com.valsalia.sql.EncodedKeyValues;
import com.valsalia.sql.SerializableValueArray;

import java.sql.SQLException;


class ColumnInfo extends BlockCache {
  /**
   * Blocks in this cache are the size of the owning table's page, so owner must be set before this
   * is called.
   */
  protected int getBlockUnit() {
    return owner.pageSize;
  }

  protected ColumnInfo(Table o) {
    super(false);
    this.owner = o;
  }

  int tableId;

  String cacheKey;
  byte marker;
  int length;

  int columnCount;

  int keyLength;
  byte encodingFlag;
  int sequence;
  int[] columnIndexes;
  /** Sort direction of each key column. */
  boolean[] descending;
  /** Key bytes of each key column, and of the whole key. */
  int[] columnSizes;
  int keySize;
  /** Usage map of the index pages. */
  UsageMap writer;

  /**
   * Stays null until buildNameTable runs; lookupColumnIndex returns -1 for every name while it is
   * null, because it catches the NullPointerException.
   */
  protected transient ObjectIntMap nameIndex = null;
  protected int lookupColumnIndex(String columnName) {
    try {
      return nameIndex.get(columnName);
    }
    catch (NullPointerException ex) {
      return -1;
    }
  }
  // Maps "<table>.<column char>" to the position of each key column.
  protected void buildNameTable(String tableName)throws SQLException {
    // The capacity is four times the number of key columns, which leaves room beyond the entries
    // added below.
    nameIndex = new ObjectIntMap(columnIndexes.length << 2, true);
    String[] back = new String[columnIndexes.length];
    String base = tableName.toLowerCase() + ".";
    for (int n = 0; n < columnIndexes.length; ++n) {
      // Each name is the lower-cased table name, a dot, and the column number cast to a char. For
      // example, table "Orders" with key column 65 gives "orders.A".
      back[n] = base + ( (char)columnIndexes[n]);
      nameIndex.put(back[n], n);
    }
    // cacheKey is the SQL string form of the names just built, in key column order.
    cacheKey = com.valsalia.expr.ExpressionUtil.toSqlString(back);
  }

  short recordFlags;
  Table owner;
  byte typeCode;

  int offset;

  GrowableByteArrayStream rowBuffer = new GrowableByteArrayStream(512);
  GrowableByteArrayStream headerBuffer = new GrowableByteArrayStream(64);
  GrowableByteArrayStream bodyBuffer = new GrowableByteArrayStream(64);

  int position;
  boolean dirty;

  public byte[] readBlock(Object keyValue, String operator) throws SQLException {
    // rowBuffer is shared by the three encoders, so the reset, the writes and toByteArray must all
    // happen under the same lock.
    synchronized (rowBuffer) {
      rowBuffer.reset();
      // With one key column, keyValue is the value itself. With more, it must be an Object[]
      // holding at least one entry per key column, in key column order.
      if (columnIndexes.length == 1) {
        FieldChecker.writeValue(owner.columns[columnIndexes[0]], rowBuffer,
                          descending[0],
                          FieldChecker.convertValue(37, this, 0, keyValue, operator));
      }
      else {
        Object[] values = (Object[]) keyValue;
        for (int n = 0; n < columnIndexes.length; ++n) {
          FieldChecker.writeValue(owner.columns[columnIndexes[n]], rowBuffer,
                            descending[n],
                            FieldChecker.convertValue(37, this, n, values[n], operator));
        }
      }
      return rowBuffer.toByteArray();
    }
  }

  public byte[] encodeParams(SerializableValueArray key, byte[] rowIndex) throws
      SQLException {
    synchronized (rowBuffer) {
      rowBuffer.reset();
      // Writes the first byte value of each key column, in that column's sort direction, and gives
      // no per-column conversion here.
      for (int n = 0; n < columnIndexes.length; ++n) {
        FieldChecker.writeValue(owner.columns[columnIndexes[n]], rowBuffer,
                          descending[n],
                          key.byteValues[n][0]
            );
      }
      // row locator: three bytes of the page number followed by the row offset
      rowBuffer.write(com.valsalia.global.ByteConverter.intToBytes(Table.toPageNumber(rowIndex)), 1, 3);
      // The row offset is cut to one byte, so each entry is the key bytes plus four locator bytes.
      rowBuffer.writeByte( (byte) Table.getRowOffset(rowIndex));
      return rowBuffer.toByteArray();
    }
  }

  public byte[] encodeResult(EncodedKeyValues key, byte[] rowIndex) throws
      SQLException {
    synchronized (rowBuffer) {
      rowBuffer.reset();
      // Only the first encoded value is copied, and it is taken as the whole key.
      rowBuffer.write(key.encodedValues[0]);
      rowBuffer.write(com.valsalia.global.ByteConverter.intToBytes(Table.toPageNumber(rowIndex)), 1, 3);
      rowBuffer.writeByte( (byte) Table.getRowOffset(rowIndex));
      return rowBuffer.toByteArray();
    }
  }

}
