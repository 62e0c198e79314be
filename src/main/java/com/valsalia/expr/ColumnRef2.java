package com.valsalia.expr;

import com.valsalia.sql.common.SqlTypeUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * Expression referring to a column value of a row.
 */
public final class ColumnRef2
implements Expression, Serializable {

  private int columnIndex;      // which column is working on

  private String columnName = null;

  private Row source = null;

  /**
  * Returns column index.
  * @return int
  */
public int getColumnIndex() {
      return columnIndex;
  }

  public ColumnRef2(int index) {
    columnIndex = index;
  }

  /**
   * Getter for ret. column name.
   * @return ret. column name.
   */
  public String getColumnName() {
    return columnName;
  }

  /**
   * Sets a user define column name.
   * @param proposedName column name to be bound.
   */
  public void setColumnName(String proposedName) {
    columnName = proposedName;
  }

  /**
   * Assign the SQL-execution-result Row as source of datas.
   * @param row related data Row.
   */
  public void setSource(Row row) {
    source = row;
  }

  /**
   * An unbound column, meaning a null source, evaluates to itself rather than to a value.
   */
  public Object evaluate(int flag, String charset) throws SQLException {
    try {
      return source.getValue(columnIndex);
    } catch (NullPointerException ex) {
      return this;
    }
  }

  /**
   * The source must be set here; unlike evaluate, a null source is not caught.
   */
  public int sizeOf(int flag) throws SQLException {
    return ExpressionUtil.dataLength( source.getValue(columnIndex), flag );
  }

  /**
   * The copy keeps the index and name but not the bound row, so it starts unbound.
   */
  public Object clone() {
    ColumnRef2 col = new ColumnRef2( columnIndex );
    col.columnName = columnName;
    return col;
  }

  public String toString() {
    if( source == null )  return "?";
    // This returns null, not the string "null", when the bound value is null.
    if( source.getValue(columnIndex) == null )   return null;
    return source.getValue(columnIndex).toString();
  }

  public StringBuffer appendTo(StringBuffer sbuf) {
      // An unbound column prints its lower-cased name, or "?" plus its index when it has no name,
      // so columns 1 and 2 print as ?1 and ?2.
      if( source == null )
        return sbuf.append( columnName == null ? "?"+columnIndex : columnName.toLowerCase());

      if( source.getValue( columnIndex ) == null )
        return sbuf.append( "null" );

      return ExpressionUtil.appendValue(sbuf, source.getValue(columnIndex));
  }

  public int hashCode() {
      return appendTo(new StringBuffer()).toString().hashCode();
  }

  public boolean equals(Object other) {
      if(this == other)
          return true;

      // Any Expression with the same text form is equal, so equality changes when the bound row
      // changes.
      if(other instanceof Expression) {
          Expression mathexpr = (Expression)other;

          return appendTo(new StringBuffer()).toString().equals(
            mathexpr.appendTo(new StringBuffer()).toString());
      }
      else {
          return false;
      }
  }

  public int getSqlType() {
    try {
      return SqlTypeUtil.inferSqlType(source.getValue( columnIndex ));
    }
    catch(NullPointerException ex) {
      // An unbound column reports the shared "no type" value.
      return -80298029;
    }
  }

  private static final long SERIAL_FORMAT_VERSION = 2L;

  /**
   * Writes the fields to the given stream.
   */
  private void writeFields(ObjectOutputStream out) throws IOException {
      // Only the index and name are written; the bound row is not, so a read-back column is
      // unbound.
      out.writeInt( columnIndex );
      out.writeObject( columnName );
  }

  /**
   * Reads the fields from the given stream.
   */
  private void readFields(ObjectInputStream in) throws IOException, ClassNotFoundException {
      columnIndex = in.readInt();
      columnName = (String) in.readObject();
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
      writeFields(out);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      readFields(in);
  }

}
