/*
 * Acts as the hidden _rowid_ column of a RowSource, returning the source's current row bytes as
 * the column value.
 */
package com.valsalia.sql;

import com.valsalia.global.ByteConverter;
import com.valsalia.global.ValueConverter;

import java.sql.SQLException;

public class RowIdColumn extends FieldDescriptor {
  protected RowIdColumn(RowSource rows, int type, int offset) {
    // The name _rowid_ and position -1 mark the column; the row source is kept as its data source.
    super(rows, -1, "_rowid_", type, 1, offset, 0, 0, null); //$NON-NLS-1$
    this.source = rows;
  }

  @Override
public Object evaluate(int method, String code) throws SQLException {
    byte[] id = ((RowSource) this.source).getRowBytes();

    // For type 4 the row bytes are decoded to an int and returned as an Integer; any other type
    // returns the raw bytes.
    if (getType() == 4) {
      return ValueConverter.intObject(ByteConverter.toInt(id));

    }

    return id;
  }

  private RowIdColumn() {
  }

  @Override
public Object clone() {
    // The private no-argument constructor gives an empty instance, and copyFrom fills in its
    // state.
    RowIdColumn f = new RowIdColumn();

    f.copyFrom(this);

    return f;
  }

  @Override
public StringBuffer appendKey(StringBuffer buf) {
    return buf.append("_rowid_"); //$NON-NLS-1$
  }
}
