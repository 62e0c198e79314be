/*
 * Holds a parse node of type 4 that bundles a connection column, a table name, a column list and a
 * read-only flag, each stored as given.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectList;
import com.valsalia.sql.common.Column;

class BaseTableInfo extends ParseNode {
    protected Column connection;
    protected String tableName;
    protected ObjectList columns;
    protected Boolean readOnly;

    protected BaseTableInfo(Column column, String name, ObjectList list, Boolean flag) {
        this.nodeType = 4;
        this.connection = column;
        this.tableName = name;
        this.columns = list;
        this.readOnly = flag;
    }
}
