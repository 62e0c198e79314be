/*
 * Holds a parse node of type 79 carrying a table's column metadata, a for-update flag, column name
 * and type lists, and a key value, all set by the constructor.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectList;
import com.valsalia.sql.common.Column;

class CachedTableData extends ParseNode {

  protected Column tableInfo;
  protected Boolean forUpdate;
  protected ObjectList columnNames;
  protected ObjectList columnTypes;
  protected Object keyValue;

  protected CachedTableData(Column tableInfo, Boolean forUpdate, ObjectList columnNames,
                            ObjectList columnTypes, Object keyValue) {
    super();
    nodeType = 79;
    this.tableInfo = tableInfo;
    this.forUpdate = forUpdate;
    this.columnNames = columnNames;
    this.columnTypes = columnTypes;
    this.keyValue = keyValue;
  }
}
