package com.valsalia.sql.access;

import com.valsalia.global.ByteConverter;
import com.valsalia.global.SQLState;
import com.valsalia.sql.ColumnDescriptor;
import com.valsalia.sql.FieldDescriptor;
import com.valsalia.sql.IndexedFieldDescriptor;
import com.valsalia.sql.Lob;
import com.valsalia.sql.common.SqlTypeUtil;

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

  protected ColumnBuffer(Lob lob, int sizeFlags, com.valsalia.sql.common.Column tabdef, Column cdef, String textvalue)
  {
    super(lob, sizeFlags, tabdef, cdef.length, cdef.decodeColumnName(textvalue), cdef, textvalue);
    columnDef = cdef;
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
    return getType() == 12;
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
   * Parses one column definition (18 bytes for Jet3, 25 for the later formats) at defPos.
   * <p>
   * Jet3: type (0), column id (1), index among the variable columns (3), column number (5), sort
   * order (7), precision and scale of a numeric column (9, 10), unknown (11), flags (13), offset
   * in the fixed area (14), length in bytes (16).
   * <p>
   * Later formats: type (0), unknown (1..4), column id (5), index among the variable columns (7),
   * column number (9), precision and scale of a numeric column or the sort order of text (11,
   * 12), unknown (13), flags (15), more flags (16, bit 0x01: compressed unicode text), unknown
   * (17..20), offset in the fixed area (21), length in bytes (23).
   * <p>
   * Flags: 0x01 fixed length, 0x02 may be null, 0x04 auto number, 0x40 auto number of a
   * replication id.
   */
  protected static void readColumnDef(int format, Column buffer, byte pageData[], int defPos)
    throws SQLException
  {
    boolean jet3 = AccessPage.isLevelZero(format);
    buffer.flags = pageData[defPos];
    int type = toJdbcType(buffer.flags);
    buffer.setType(type);
    int pos = defPos + (jet3 ? 1 : 5);
    buffer.ordinal = ByteConverter.readIntLE(pageData, pos, 2);
    buffer.maxLength = ByteConverter.readIntLE(pageData, pos + 2, 2);
    buffer.displaySize = ByteConverter.readIntLE(pageData, pos + 4, 2);
    int misc = defPos + (jet3 ? 9 : 11);
    buffer.kind = pageData[defPos + (jet3 ? 13 : 15)];
    buffer.autoIncrement = (buffer.kind & 0x1) != 0;
    if (type == 4 || type == 1118)
      buffer.setAutoNumber((buffer.kind & 0x4) != 0);
    else if (type == 1117)
      buffer.setAutoNumber((buffer.kind & 0x40) != 0);
    if (!jet3)
    {
      buffer.sortVersion = type == 12 || type == -1 ? pageData[defPos + 14] : 0;
      buffer.readOnly = (pageData[defPos + 16] & 0x1) != 0;
      buffer.indexed = (pageData[defPos + 16] & 0x20) != 0;
    }
    buffer.precision = ByteConverter.readIntLE(pageData, defPos + (jet3 ? 14 : 21), 2);
    int length = ByteConverter.readIntLE(pageData, defPos + (jet3 ? 16 : 23), 2);
    // a yes/no value lives in the null mask, so it takes no bytes of the row
    buffer.storageLength = type == -7 ? 0 : length;
    switch (type)
    {
    case 2:
      buffer.setPrecision(pageData[misc] & 0xFF);
      buffer.setScale(pageData[misc + 1] & 0xFF);
      buffer.setSize(pageData[misc] & 0xFF);
      break;
    case 12:
      // later formats keep text as UTF-16: two bytes a character; the length in characters is
      // also the precision (COLUMN_SIZE) of the column
      buffer.setSize(jet3 ? length : length / 2);
      buffer.setPrecision(buffer.getSize());
      break;
    case -3:
      buffer.setSize(buffer.storageLength);
      buffer.setPrecision(buffer.storageLength);
      break;
    case 1112:
      // currency is kept in ten-thousandths
      buffer.setScale(4);
      buffer.setSize(buffer.storageLength);
      break;
    default:
      buffer.setSize(buffer.storageLength);
      break;
    }
    // nullable unless the Required property (LvProp) says otherwise
    buffer.setNullable(1);
    // memo and OLE columns have the usage maps of their long values in the definition
    buffer.longValue = isLongType(type);
  }

  /**
   * Turns a column of CREATE or ALTER TABLE into an Access column: the type code, the length in
   * bytes, the fixed-length flag; the type information of column is copied into buffer. Types it
   * cannot place throw.
   */
  protected static void prepareColumnDef(int format, Column buffer, ColumnDescriptor column, String table)
    throws SQLException
  {
    int type = column.getType();
    // OTHER (1111) is resolved through the comment text: Currency, OLE or GUID, else an error.
    if (type == 1111)
    {
      if ("Currency".equalsIgnoreCase(column.getComment()))
        type = 1112;
      else if ("OLE".equalsIgnoreCase(column.getComment()))
        type = 1114;
      else if ("GUID".equalsIgnoreCase(column.getComment()))
        type = 1117;
      else throw SQLState.SQLException(new StringBuffer()
          .append("Access driver don't know the SQL type ")
          .append(column.getComment()).append(" of ")
          .append(column.getTypeName()).toString(),
          139264);
    }
    else if ((type == 2 || type == 3) && column.getSize() <= 0)
    {
      // NUMERIC or DECIMAL without a precision is stored as DOUBLE.
      type = 8;
    }
    boolean jet3 = AccessPage.isLevelZero(format);
    int size = column.getSize();
    int storage;
    boolean fixed = true;
    buffer.readOnly = false;
    buffer.longValue = false;
    switch (type) {
    case -7:
    case 16:
      type = -7;
      storage = 0;
      buffer.flags = 1;
      fixed = false;
      break;
    case -6:
    case 1116:
      type = 1116;
      storage = 1;
      buffer.flags = 2;
      break;
    case 1115:
    case 5:
      type = 5;
      storage = 2;
      buffer.flags = 3;
      break;
    case -5:
    case 2:
    case 3:
      if (jet3)
      {
        type = 8;
        storage = 8;
        buffer.flags = 7;
      } else {
        type = 2;
        storage = 17;
        if (column.getType() == -5 || size <= 0)
          size = 20;
        if (size > 28)
          size = 28;
        if (column.getScale() > size)
          column.setScale(size);
        buffer.flags = 16;
      }
      break;
    case 1113:
    case -4:
    case 1114:
    case 2000:
    case 2004:
      type = 1114;
      storage = 0;
      buffer.flags = 11;
      fixed = false;
      buffer.longValue = true;
      break;
    case -3:
    case -2:
      type = -3;
      storage = size <= 0 || size > 255 ? 255 : size;
      buffer.flags = 9;
      fixed = false;
      break;
    case 2005:
    case -1:
      type = -1;
      storage = 0;
      buffer.flags = 12;
      buffer.readOnly = !jet3;
      fixed = false;
      buffer.longValue = true;
      break;
    case 12:
    case 1:
      type = 12;
      if (size <= 0)
        size = 255;
      if (size > 255)
        throw SQLState.SQLException(new StringBuffer()
          .append(column.getTypeName()).append(" has a too long column size ")
          .append(size).append(".").toString(),
          139264);
      // later formats keep text as UTF-16, compressed where it saves room
      storage = jet3 ? size : size << 1;
      buffer.readOnly = !jet3;
      buffer.flags = 10;
      fixed = false;
      break;
    case 7:
      storage = 4;
      buffer.flags = 6;
      break;
    case 4:
      storage = 4;
      buffer.flags = 4;
      break;
    case 6:
    case 8:
      type = 8;
      storage = 8;
      buffer.flags = 7;
      break;
    case 91:
    case 92:
    case 93:
      type = 93;
      storage = 8;
      buffer.flags = 8;
      break;
    case 1112:
      storage = 8;
      buffer.flags = 5;
      break;
    case 1118:
      storage = 4;
      buffer.flags = 18;
      break;
    case 1117:
      storage = 16;
      buffer.flags = 15;
      break;
    default:
      throw SQLState.SQLException(new StringBuffer()
        .append(column.getTypeName())
        .append(" has an unsupported SQL type:")
        .append(SqlTypeUtil.getTypeDeclaration(column.getType(), false))
        .toString(),
        139264);
    }
    buffer.assign(column);
    buffer.setType(type);
    buffer.setSize(type == 12 || type == 2 ? size : storage);
    buffer.storageLength = storage;
    buffer.autoIncrement = fixed;
    // COUNTER and AUTOINCREMENT columns are numbered by the table
    buffer.setAutoNumber(column.isAutoIncrement());
    buffer.setColumnName(column.getTypeName());
  }
}
