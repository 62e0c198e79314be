/*
 * Acts as a result-set cursor over a FileTable. Each move, read, update and visibility call passes
 * the Cursor2 to the statement, which does the work. A row name is the row number encoded as bytes
 * by ByteConverter, and it is decoded back to an int before each table call. Calls that update
 * rows or change a row's visibility reset the cursor's status to 0 afterwards.
 */
package com.valsalia.sql;

import com.valsalia.codec.ColumnRef;
import com.valsalia.global.ByteConverter;

import java.sql.ResultSet;
import java.sql.SQLException;

public class RowCursor extends ResultSetBase {
  /**
   * Stays null until it is assigned elsewhere; every table call here passes it.
   */
  protected transient Cursor2 cursor = null;

  protected RowCursor(FileTable stmt, String sql) {
    super(stmt, sql);
  }

  protected RowData getSession() {
    return this.cursor;
  }

  public byte[] getRowBytes() throws SQLException {
    // The row name is the current row position written as bytes, the same form that moveToRow and
    // transform decode with toInt.
    return ByteConverter.toBytes(getRowNumber());
  }

  public int getRowNumber() throws SQLException {
    return ((FileTable) this.statement).getRowPosition(this.cursor);
  }

  protected void moveBeforeFirst() throws SQLException {
    ((FileTable) this.statement).resetRow(this.cursor);
  }

  protected void moveAfterLast() throws SQLException {
    ((FileTable) this.statement).resetRowToEnd(this.cursor);
  }

  protected boolean moveRelative(int newValue) throws SQLException {
    return ((FileTable) this.statement).moveRelative(this.cursor, newValue);
  }

  protected boolean moveToRow(byte[] rowName)
      throws SQLException {
    int v = ByteConverter.toInt(rowName);
    // Decodes the row name and loads that row into the cursor with flag 1, the same step markRow
    // takes for a ColumnRef.
    return setRowFlag(v, 1);
  }

  public boolean markRow(ColumnRef rowName)
      throws SQLException {
    int v = rowName.readInt();
    return setRowFlag(v, 1);
  }

  private boolean setRowFlag(int row, int flag) throws SQLException {
    return ((FileTable) this.statement).loadRow(row, this.cursor,
        flag);
  }

  protected int readKey(int[] row, ResultSet q)
      throws SQLException {
    return ((FileTable) this.statement).copyFromResultSet(row, q);
  }

  protected byte[] encodeRecord(int[] keys, Object[] states, Object[] values)
      throws SQLException {
    // The int that insertRows returns is encoded as bytes, giving the new row's name.
    return ByteConverter.toBytes(((FileTable) this.statement).insertRows(keys, states, values));
  }

  protected byte[] transform(byte[] rowName, int[] indexUpdate,
      Object[] keyUpdate, Object[] parameters, int[] keyInsert, boolean overWrite)
      throws SQLException {
    try {
      int row = ByteConverter.toInt(rowName);
      int newRow = ((FileTable) this.statement).updateRows(this.cursor,
          row, indexUpdate, keyUpdate, parameters, keyInsert, overWrite);

      // A new row number of 0 or less yields null instead of a row name.
      return (newRow > 0) ? ByteConverter.toBytes(newRow) : null;
    } finally {
      // Runs whether or not updateRows throws, so a failed update still leaves the cursor status
      // at 0.
      this.cursor.status = 0;
    }
  }

  protected boolean applyFilter(byte[] filter, boolean flag)
      throws SQLException {
    int row = ByteConverter.toInt(filter);

    // The filter bytes are decoded as a row number, and that row's visibility is set to flag.
    return checkFlag(row, flag);
  }

  protected boolean testAll(boolean flag) throws SQLException {
    return checkFlag(getRowNumber(), flag);
  }

  private boolean checkFlag(int row, boolean flag)
      throws SQLException {
    try {
      return ((FileTable) this.statement).setRowVisible(row, flag);
    } finally {
      this.cursor.status = 0;
    }
  }

  public Object resolveValue(FieldDescriptor field, int offset, String charset) throws SQLException {
    return ((FileTable) this.statement).getCellValue(this.cursor,
        (IndexedFieldDescriptor) field, offset, charset);
  }

  protected boolean isLocked() throws SQLException {
    // Uses the current row position to call seekRow on the table.
    return ((FileTable) this.statement).seekRow(getRowNumber());
  }
}
