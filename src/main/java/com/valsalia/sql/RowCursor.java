package com.valsalia.sql;

import com.valsalia.codec.ColumnRef;
import com.valsalia.global.ByteConverter;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Passes each row operation to the FileTable statement, using this result set's cursor as the
 * current position.
 */
public class RowCursor extends ResultSetBase {
  protected transient Cursor2 cursor = null;

  protected RowCursor(FileTable stmt, String sql) {
    super(stmt, sql);
  }

  protected RowData getSession() {
    return this.cursor;
  }

  /**
   * Encodes the current row number as bytes, the same form that markRowBytes and transform decode
   * again.
   */
  public byte[] getRowBytes() throws SQLException {
    return ByteConverter.toBytes(getRowId());
  }

  public int getRowId() throws SQLException {
    return ((FileTable) this.statement).getRowId(this.cursor);
  }

  public void clear() throws SQLException {
    ((FileTable) this.statement).clear(this.cursor);
  }

  public void flush() throws SQLException {
    ((FileTable) this.statement).flush(this.cursor);
  }

  public boolean checkRow(int newValue) throws SQLException {
    return ((FileTable) this.statement).checkRow(this.cursor, newValue);
  }

  /**
   * The bytes must hold an int row number as encoded by getRowBytes; flag 1 is then set on that
   * row.
   */
  public boolean markRowBytes(byte[] rowName)
      throws SQLException {
    int v = ByteConverter.toInt(rowName);
    return setRowFlag(v, 1);
  }

  public boolean markRow(ColumnRef rowName)
      throws SQLException {
    int v = rowName.intValue();
    return setRowFlag(v, 1);
  }

  private boolean setRowFlag(int row, int flag) throws SQLException {
    return ((FileTable) this.statement).setRowFlag(row, this.cursor,
        flag);
  }

  protected int readKey(int[] row, ResultSet q)
      throws SQLException {
    return ((FileTable) this.statement).readKey(row, q);
  }

  protected byte[] encodeRecord(int[] keys, Object[] states, Object[] values)
      throws SQLException {
    return ByteConverter.toBytes(((FileTable) this.statement).encodeRecord(keys, states, values));
  }

  /**
   * Returns null when the statement gives a new row of 0 or less; the finally block resets the
   * cursor status even when an exception is thrown.
   */
  protected byte[] transform(byte[] rowName, int[] indexUpdate,
      Object[] keyUpdate, Object[] parameters, int[] keyInsert, boolean overWrite)
      throws SQLException {
    try {
      int row = ByteConverter.toInt(rowName);
      int newRow = ((FileTable) this.statement).transform(this.cursor,
          row, indexUpdate, keyUpdate, parameters, keyInsert, overWrite);

      return (newRow > 0) ? ByteConverter.toBytes(newRow) : null;
    } finally {
      this.cursor.status = 0;
    }
  }

  protected boolean applyFilter(byte[] filter, boolean flag)
      throws SQLException {
    int row = ByteConverter.toInt(filter);

    return checkFlag(row, flag);
  }

  protected boolean testAll(boolean flag) throws SQLException {
    return checkFlag(getRowId(), flag);
  }

  /**
   * Like transform, resets the cursor status after the check, whether it succeeds or throws.
   */
  private boolean checkFlag(int row, boolean flag)
      throws SQLException {
    try {
      return ((FileTable) this.statement).checkFlag(row, flag);
    } finally {
      this.cursor.status = 0;
    }
  }

  public Object getColumnValue(FieldDescriptor field, int offset, String charset) throws SQLException {
    return ((FileTable) this.statement).getColumnValue(this.cursor,
        (IndexedFieldDescriptor) field, offset, charset);
  }

  public boolean isValid() throws SQLException {
    return ((FileTable) this.statement).isValidRow(getRowId());
  }
}
