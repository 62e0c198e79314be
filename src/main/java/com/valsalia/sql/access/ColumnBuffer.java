package com.valsalia.sql.access;

import com.valsalia.global.ByteConverter;
import com.valsalia.global.SQLState;
import com.valsalia.sql.ColumnDescriptor;
import com.valsalia.sql.FieldDescriptor;
import com.valsalia.sql.IndexedFieldDescriptor;
import com.valsalia.sql.Lob;
import com.valsalia.sql.common.SqlTypeUtil;
import com.valsalia.sql.common.TableDefinition;

import java.sql.SQLException;

/**
 * Column descriptor bound to an Access column definition. The sizeFlags field is passed to the
 * AccessPage level checks.
 */
final class ColumnBuffer extends IndexedFieldDescriptor
{
  transient Column columnDef;
  protected int sizeFlags;
  static final byte COL_BOOLEAN = 1;
  static final byte COL_BYTE = 2;
  static final byte COL_INTEGER = 3;
  static final byte COL_LONG = 4;
  static final byte COL_CURRENCY = 5;
  static final byte COL_SINGLE = 6;
  static final byte COL_DOUBLE = 7;
  static final byte COL_DATETIME = 8;
  static final byte COL_BINARY = 9;
  static final byte COL_TEXT = 10;
  static final byte COL_OLE = 11;
  static final byte COL_MEMO = 12;
  static final byte COL_VARBINARY = 13;
  static final byte COL_BINARY_LARGE = 14;
  static final byte COL_GUID = 15;
  static final byte COL_NUMERIC = 16;
  static final byte COL_HYPERLINK = 17;
  static final byte COL_DECIMAL = 18;
  static final byte COL_BINARY_19 = 19;
  static final byte COL_BINARY_20 = 20;
  static final byte COL_BINARY_21 = 21;
  static final byte COL_BINARY_22 = 22;

  protected ColumnBuffer(Lob lob, int sizeFlags, TableDefinition tabdef, Column cdef, String textvalue)
  {
    super(lob, sizeFlags, tabdef, cdef.length, cdef.decodeColumnName(textvalue), cdef, textvalue);
    columnDef = cdef;
  }

  public int getStorageSize()
  {
    // On nonzero levels a VARCHAR (12) column reports half its column size: 100 gives 50.
    if ((getSqlType() == 12) && (AccessPage.isLevelNonZero(this.sizeFlags)))
    {
      return getColumnSize() / 2;
    }
    if (columnDef == null) {
      return super.getStorageSize();
    }
    return columnDef.getStorageSize();
  }

  private ColumnBuffer() {
  }

  /**
   * Shares the same columnDef instance with the source.
   */
  public Object clone() {
    ColumnBuffer cb = new ColumnBuffer();
    cb.copyFrom(this);
    return cb;
  }

  protected boolean isTextType() {
    return getSqlType() == 10;
  }

  /**
   * source must be a ColumnBuffer, or the cast throws.
   */
  public void copyFrom(FieldDescriptor source) {
    super.copyFrom(source);
    this.columnDef = ((ColumnBuffer)source).columnDef;
  }

  /**
   * Maps an Access column code to a JDBC type. Unknown codes give -80298029, which fromJdbcType
   * rejects.
   */
  protected static final int toJdbcType(byte type) {
    switch (type) {
    case 1:
      return -7;
    case 2:
      return 1116;
    case 3:
      return 5;
    case 4:
      return 4;
    case 5:
      return 1112;
    case 6:
      return 7;
    case 7:
      return 8;
    case 8:
      return 93;
    case 9:
    case 13:
    case 14:
    case 19:
    case 20:
    case 21:
    case 22:
      return -3;
    case 18:
      return 1118;
    case 10:
      return 12;
    case 11:
    case 17:
      return 1114;
    case 12:
      return -1;
    case 15:
      return 1117;
    case 16:
      return 2;
    }
    return -80298029;
  }

  /**
   * Not the inverse of toJdbcType. Several types collapse onto one code: -5, 2, 3, 6 and 8 all
   * become 7.
   */
  protected static byte fromJdbcType(int jdbcType) throws java.sql.SQLException
  {
    switch (jdbcType) {
    case -7:
    case 16:
      return 1;
    case -6:
    case 5:
      return 3;
    case -5:
    case 2:
    case 3:
      return 7;
    case -4:
    case 1114:
    case 2000:
    case 2004:
      return 11;
    case -3:
    case -2:
      return 9;
    case -1:
    case 2005:
      return 12;
    case 1:
    case 12:
      return 10;
    case 4:
      return 4;
    case 6:
    case 8:
      return 7;
    case 7:
      return 6;
    case 91:
    case 92:
    case 93:
      return 8;
    case 1112:
      return 5;
    case 1117:
      return 15;
    case 1118:
      return 18;
    }
    throw SQLState.SQLException(new StringBuffer()
      .append("kkd has an unsupported SQL type:")
      .append(SqlTypeUtil.getTypeDeclaration(jdbcType, false))
      .toString(), 
      139264);
  }

  protected static final boolean isLongType(int jdbcType)
  {
    return (jdbcType == -1) || (jdbcType == 1114) || 
      (jdbcType == -4);
  }

  /**
   * Parses one column definition starting at defPos. Nonzero levels insert 4 bytes after the type
   * byte, and a flags byte plus 4 more after the kind byte. Advancing defPos is local only.
   */
  protected static void readColumnDef(int sizeFlags, Column buffer, byte pageData[], int defPos)
    throws SQLException
  {
    buffer.flags = pageData[(defPos++)];
    buffer.setSqlType(toJdbcType(buffer.flags));
    if (AccessPage.isLevelNonZero(sizeFlags))
      defPos += 4;
    buffer.ordinal = ByteConverter.toUnsigned(pageData[(defPos++)]);
    defPos++;
    buffer.maxLength = ByteConverter.readUnsignedLE(pageData, defPos, 2);
    defPos += 2;
    buffer.displaySize = ByteConverter.readUnsignedLE(pageData, defPos, 2);
    defPos += 2;

    if (AccessPage.isLevelZero(sizeFlags))
    {
      defPos += 2;

      if (buffer.getSqlType() == 2)
      {
        buffer.setStorageSize(17);
        buffer.setDisplaySize(ByteConverter.toUnsigned(pageData[defPos]));
        buffer.setStorageSize(ByteConverter.toUnsigned(pageData[(defPos + 1)]));
      }

      defPos = defPos + 2;
      defPos += 2;
    } else {
      if (buffer.getSqlType() == 2)
      {
        buffer.setStorageSize(17);
        buffer.setPrecision(ByteConverter.toUnsigned(pageData[defPos]));
        buffer.setDisplaySize(ByteConverter.toUnsigned(pageData[(defPos + 1)]));
      }

      defPos += 4;
    }
    buffer.kind = pageData[defPos];
    // Kind bit 0x1 means autoIncrement. Fixed length is bit 0x4 for types 4 and 1118 and bit 0x40
    // for 1117.
    buffer.autoIncrement = ((buffer.kind & 0x1) != 0);
    if ((buffer.getSqlType() == 4) || (buffer.getSqlType() == 1118))
      buffer.setFixedLength((buffer.kind & 0x4) != 0);
    else if (buffer.getSqlType() == 1117)
      buffer.setFixedLength((buffer.kind & 0x40) != 0);
    defPos++;
    if (AccessPage.isLevelNonZero(sizeFlags))
    {
      buffer.readOnly = ((pageData[defPos] & 0x1) != 0);
      buffer.indexed = ((pageData[defPos] & 0x20) != 0);
      defPos++;
      defPos += 4;
    }

    buffer.precision = ByteConverter.readUnsignedLE(pageData, defPos, 2);
    defPos += 2;
    // BIT columns always get storage size 0, whatever the stored field says.
    if (buffer.getSqlType() == -7)
    {
      buffer.setStorageSize(0);
    } else {
      buffer.setStorageSize(ByteConverter.readUnsignedLE(pageData, defPos, 2));
    }
    defPos += 2;

    buffer.setPosition(1);
    // Only the long types (-1, -4, 1114) start out nullable.
    buffer.nullable = isLongType(buffer.getSqlType());
  }

  /**
   * Normalises a requested column to an Access type code and storage size, then copies it into
   * buffer. Types it cannot place throw.
   */
  protected static void prepareColumnDef(int sizeFlags, Column buffer, ColumnDescriptor column, String table)
    throws SQLException
  {
    // OTHER (1111) is resolved through the comment text: Currency, OLE or GUID, else an error.
    if (column.getSqlType() == 1111)
    {
      if ("Currency".equalsIgnoreCase(column.getComment()))
        column.setSqlType(1112);
      else if ("OLE".equalsIgnoreCase(column.getComment()))
        column.setSqlType(1114);
      else if ("GUID".equalsIgnoreCase(column.getComment())) {
        column.setSqlType(1117);
      }
      else throw SQLState.SQLException(new StringBuffer()
          .append("Access driver don't know the SQL type ")
          .append(column.getComment()).append(" of ")
          .append(column.getTypeName()).toString(), 
          139264);

    }
    else if (((column.getSqlType() == 2) || (column.getSqlType() == 3)) && 
      (column.getMaxLength() <= 0))
    {
      // NUMERIC or DECIMAL without a positive length is stored as DOUBLE.
      column.setSqlType(8);
    }

    switch (column.getSqlType()) {
    case -7:
    case 16:
      column.setStorageSize(0);
      buffer.autoIncrement = false;
      buffer.flags = 1;
      break;
    case -6:
    case 1115:
    case 1116:
      // Falls through to the SMALLINT case.
      column.setSqlType(5);
    case 5:
      column.setStorageSize(2);
      buffer.flags = 3;
      buffer.autoIncrement = true;
      break;
    case -5:
      column.setSqlType(2);
      // Falls through to NUMERIC with precision 20.
      column.setPrecision(20);
    case 2:
    case 3:
      if (AccessPage.isLevelZero(sizeFlags))
      {
        column.setStorageSize(8);
        buffer.flags = 7;
        buffer.autoIncrement = true;
      } else {
        column.setStorageSize(17);

        if (column.getMaxLength() > 28)
          column.setPrecision(28);
        if (column.getDisplaySize() < 0)
          column.setDisplaySize(0);
        else if (column.getDisplaySize() > column.getMaxLength())
        {
          column.setDisplaySize(column.getMaxLength());
        }
        buffer.flags = 16;
        buffer.autoIncrement = true;
      }break;
    case 1111:
    case 1113:
      // Falls through to the OLE case.
      column.setSqlType(1114);
    case -4:
    case 1114:
    case 2000:
    case 2004:
      column.setStorageSize(0);
      buffer.flags = 11;
      buffer.autoIncrement = false;
      buffer.nullable = true;
      break;
    case -3:
    case -2:
      buffer.flags = 9;
      buffer.autoIncrement = true;
      break;
    case 2005:
    case -1:
      column.setStorageSize(0);
      buffer.flags = 12;
      buffer.readOnly = true;
      buffer.autoIncrement = false;
      buffer.nullable = true;
      break;
    case 12:
    case 1:
      buffer.flags = 10;
      buffer.autoIncrement = false;
      buffer.readOnly = true;
      // Flagged text stores two bytes per character, capped at 510: size 100 gives 200 and 300
      // gives 510. Unflagged odd sizes round up to even: 101 gives 102.
      if (AccessPage.isLevelNonZero(sizeFlags))
      {
        if (column.flagged)
        {
          if (column.getColumnSize() > 255)
            column.setStorageSize(510);
          else
            column.setStorageSize(column.getColumnSize() << 1);
        }
        else if (column.getColumnSize() % 2 != 0)
          column.setStorageSize(column.getColumnSize() + 1);
      }
      break;
    case 7:
      column.setStorageSize(4);
      buffer.flags = 6;
      buffer.autoIncrement = true;
      break;
    case 4:
      column.setStorageSize(4);
      buffer.flags = 4;
      buffer.autoIncrement = true;
      break;
    case 6:
    case 8:
      column.setStorageSize(8);
      buffer.flags = 7;
      buffer.autoIncrement = true;
      break;
    case 91:
    case 92:
    case 93:
      column.setStorageSize(8);
      buffer.flags = 8;
      buffer.autoIncrement = true;
      break;
    case 1112:
      column.setStorageSize(8);
      column.setDisplaySize(4);
      buffer.flags = 5;
      buffer.autoIncrement = true;
      break;
    case 1118:
      column.setStorageSize(4);
      buffer.flags = 18;
      buffer.autoIncrement = true;
      break;
    case 1117:
      column.setStorageSize(16);
      buffer.flags = 15;
      buffer.autoIncrement = true;
      break;
    default:
      throw SQLState.SQLException(new StringBuffer()
        .append(column.getTypeName())
        .append(" has an unsupported SQL type:")
        .append(SqlTypeUtil.getTypeDeclaration(column.getSqlType(), false))
        .toString(), 
        139264);
    }

    // Checked after the type adjustments above, so the limit applies to the final column size.
    int maxLength = AccessPage.isLevelNonZero(sizeFlags) ? 510 : 255;
    if (column.getColumnSize() > maxLength)
      throw SQLState.SQLException(new StringBuffer()
        .append(column.getTypeName()).append(" has a too long column size ")
        .append(column.getColumnSize()).append(".").toString(), 
        139264);
    buffer.copyDescriptor(column);
    buffer.setColumnName(column.getTypeName());
  }
}
