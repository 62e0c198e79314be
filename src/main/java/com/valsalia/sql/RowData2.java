/*
 * Lays out one row's selected columns in a fixed-size byte buffer. The constructor groups the
 * selected columns by key, records each column's SQL type, encoded length and offset, then
 * allocates the buffer. clear nulls most of the arrays, and finalize calls it.
 */
package com.valsalia.sql;

import com.valsalia.expr.ExpressionBlock;
import com.valsalia.expr.ExpressionUtil;
import com.valsalia.global.IntList;
import com.valsalia.sql.common.SqlTypeUtil;

import java.sql.SQLException;

class RowData2
{
  protected Object[] values = null;
  protected boolean[] nulls = null;
  protected int[] columnIndexes = null;
  protected int[][] columnGroups = (int[][])null;
  protected int[] columnTypes = null;
  protected boolean[] isLargeValue = null;
  protected int[] valueOffsets = null;
  protected int[] valueLengths = null;
  protected byte[] buffer = null;
  protected int totalSize;
  protected int extraSize;
  protected ExpressionBlock lobInfo;

  protected RowData2(int[] groupKeys, Object[] values, boolean[] nulls, int[] columnKeys, int[] columnIndexes, int extraSize, ExpressionBlock lobInfo, Boolean nullBitmap, boolean hasFlagByte, int sizeOption)
    throws SQLException
  {
    this.values = values;
    this.nulls = nulls;
    this.extraSize = extraSize;
    this.lobInfo = lobInfo;
    this.columnIndexes = columnIndexes;

    // columnGroups[j] lists, in order, the positions in columnIndexes whose column key equals
    // groupKeys[j]; a column joins only the first equal group key, and no group if none matches.
    IntList[] groups = IntList.newArray(groupKeys.length, columnIndexes.length);
    for (int i = 0; i < columnIndexes.length; i++)
      for (int j = 0; j < groupKeys.length; j++)
        if (columnKeys[columnIndexes[i]] == groupKeys[j])
        {
          groups[j].add(i);
          break;
        }
    this.columnGroups = IntList.toArrays(groups);

    this.columnTypes = new int[columnIndexes.length];
    this.isLargeValue = new boolean[this.columnTypes.length];
    this.valueOffsets = new int[columnIndexes.length];
    this.valueLengths = new int[columnIndexes.length];

    this.totalSize = 0;
    if (hasFlagByte) {
      this.totalSize += 1;
    }
    for (int i = 0; i < columnIndexes.length; i++) {
      this.columnTypes[i] = SqlTypeUtil.getSqlTypeOf(values[columnIndexes[i]]);
      this.valueLengths[i] = ExpressionUtil.sizeOf(this.columnTypes[i], values[columnIndexes[i]], sizeOption);
      // A value over 64 bytes whose type code is not 2003 is flagged large and reserves a 20-byte
      // entry instead of its own length.
      if ((this.valueLengths[i] > 64) && (this.columnTypes[i] != 2003))
      {
        this.isLargeValue[i] = true;

        this.valueLengths[i] = 20;
      }
      // Example: with the flag byte, lengths 4 and 100 give offsets 1 and 5 and a total of 25,
      // since the 100-byte value takes only 20.
      this.valueOffsets[i] = this.totalSize;
      this.totalSize += this.valueLengths[i];
    }
    if (nullBitmap != null) {
      // One bit per entry of the whole values array, rounded up, so 10 values take 2 bytes; only
      // whether nullBitmap is null matters here, not its value.
      this.totalSize += (values.length + 7) / 8;
    }
    // Beyond totalSize the buffer also leaves extraSize bytes and, when lobInfo is present, its
    // recordSize.
    this.buffer = new byte[this.totalSize + extraSize + (lobInfo == null ? 0 : lobInfo.recordSize)];
  }

  protected void finalize() {
    clear();
  }

  protected void clear() {
    this.values = null;
    this.nulls = null;
    this.columnIndexes = null;
    this.columnGroups = ((int[][])null);
    this.columnTypes = null;
    this.valueOffsets = null;
    this.valueLengths = null;
    this.buffer = null;
  }
}
