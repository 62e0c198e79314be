/*
 * Holds the description of one indexed field: a type bit mask, an index name kept as a String or
 * as bytes, the column positions, the sort order and an optional expression. The static helpers
 * classify a type mask. The bit FLAG_2 or FLAG_4 makes a type buffered, and FLAG_128 or FLAG_256
 * makes it special. compile turns an array of column references in rawData into one expression and
 * stores its SQL text.
 */
package com.valsalia.sql;

import com.valsalia.expr.ColumnRef;
import com.valsalia.expr.ExpressionUtil;
import com.valsalia.expr.NaryExpression;
import com.valsalia.global.SQLState;
import com.valsalia.global.StringCodec;
import com.valsalia.global.ValueConverter;

import java.sql.SQLException;

public class FieldDefinition {
  public static final int FLAG_NONE = 0x00;
  public static final int FLAG_1 = 0x01;
  public static final int FLAG_2 = 0x02;
  public static final int FLAG_4 = 0x04;
  public static final int FLAG_8 = 0x08;
  public static final int FLAG_16 = 0x10;
  public static final int FLAG_32 = 0x20;
  public static final int FLAG_64 = 0x40;
  public static final int FLAG_128 = 0x80;
  public static final int FLAG_256 = 0x100;

  public int type;
  private Object indexName;
  public String expression;
  public String collation = null;
  public boolean[] flags;
  public int[] columns;
  public Object rawData;
  public Object extra = null;
  public int sortOrder;
  public int voidCount;
  public String optionText;
  public int prefixLength;

  public final int getStorageClass() {
    return storageClassOf(this.type);
  } // end of getStorageClass()

  public final static int storageClassOf(int type) {
    // A buffered type maps to 96 and any other type maps to 99.
    return isBuffered(type) ? 96 : 99;
  }

  public boolean usesBuffer() {
    return isBuffered(this.type);
  }

  public static final boolean isBuffered(int fieldType) {
    // Example: type 0x06 has FLAG_2 set, so it is buffered; type 0x09 has neither FLAG_2 nor
    // FLAG_4, so it is not.
    return ((fieldType & FLAG_2) != 0) ||
        ((fieldType & FLAG_4) != 0);
  }

  public static final boolean isSpecialFlag(int flag) {
    return ((flag & FLAG_128) != 0)
        || ((flag & FLAG_256) != 0);
  }

  public String getStringValue(String collation) {
    // A byte-array name is decoded with the caller's collation on each call, and a String name is
    // returned as it is.
    if (this.indexName instanceof String) {
      return (String) this.indexName;
    } else {
      return StringCodec.decode((byte[]) this.indexName,
          collation);
    } // end of if ()
  }

  /**
   * Only String, byte[], char[] or null is accepted. A char array is stored as a String, and any
   * other type raises an SQLException with code 139264.
   */
  public void setIndexName(Object indexName) throws SQLException {
    if (indexName instanceof String ||
        indexName instanceof byte[] || indexName == null) {
      this.indexName = indexName;
    } else if (indexName instanceof char[]) {
      this.indexName = ValueConverter.charsToString((char[]) indexName);
    } else {
      throw SQLState.SQLException(
          "Inner error: unexpected index name object type " +
          ValueConverter.toStr(indexName, null),
          139264);
    }
  }

  /**
   * The arrays are shared by reference, not copied. rawData, extra, voidCount, optionText and
   * prefixLength are left unchanged.
   */
  public void copyFrom(FieldDefinition that) {
    this.type = that.type;
    this.indexName = that.indexName;
    this.expression = that.expression;
    this.collation = that.collation;
    this.flags = that.flags;
    this.columns = that.columns;
    this.sortOrder = that.sortOrder;
  } // end of copyFrom()

  /**
   * Joins the expression parts held in rawData into one expression and
   * stores its SQL text in expression.
   * @throws SQLException
   */
  public void compile() throws SQLException {
    // After the first call rawData holds a NaryExpression rather than a ColumnRef array, so
    // calling again changes nothing.
    if (this.rawData instanceof ColumnRef[]) {
      this.rawData = new NaryExpression(22, (ColumnRef[]) this.rawData);
      this.expression = ExpressionUtil.toSqlString(this.rawData);
    }
  } // end of compile()
}
