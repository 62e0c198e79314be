package com.valsalia.sql.access;

import com.valsalia.global.SQLState;
import com.valsalia.global.StringCodec;
import com.valsalia.global.ValueConverter;

import java.sql.SQLException;

/**
 * 保存数据库对象的定义 存放数据库的一项
 */
class CatalogName {

    private Object catalog;
    /** Id of the MSysObjects row; for a table its low 24 bits are the definition page. */
    int id;
    /** Id of the container the object is in. */
    int parentId;
    /** Object type: 1 table, 5 query, 6 linked table, 3 container, 8 relationship. */
    int objectType;
    /** Flags of the object: 0x80000000 or 2 for system tables, the kind of a query. */
    int objectFlags;
    String name;
    /** File of a linked table (Database column). */
    String filePath;
    /** Name of a linked table in its own file (ForeignName column). */
    String foreignName;
    /** Definition page of a table. */
    int pageNumber;
    /** The column properties (LvProp column). */
    byte propertyBytes[];
    /** The loaded definition of a table, null until loaded. */
    Table table;

    /**
     * The name is held as a String or as raw bytes. Bytes are decoded with s on every call, and
     * nothing is cached.
     */
    public String getName(String s) {
        if (catalog instanceof String)
            return (String) catalog;
        else
            return StringCodec.decode((byte[]) catalog, s);
    }

    /**
     * A char[] is stored as a String. Any type other than String, byte[] or char[] is rejected
     * with code 139264.
     */
    public void setCatalog(Object obj) throws SQLException {
        if ((obj instanceof String) || (obj instanceof byte[]))
            catalog = obj;
        else if (obj instanceof char[])
            catalog = ValueConverter.charsToString((char[]) obj);
        else
            throw SQLState.SQLException(
                    (new StringBuffer()).append("Inner error: unexpected catalog name object type ").append(
                            ValueConverter.toStr(obj, null)).toString(), 139264);
    }

    /**
     * 返回数据库里的对象类型
     */
    protected String getTableType() {
        // Type 1 counts as a system table when either bit 0x80000000 or bit 0x00000002 is set in
        // objectFlags. For example, flags 2 gives "SYSTEM TABLE". Every other case is named by
        // AccessPage.
        if (objectType == 1 && (objectFlags & 0x80000002) != 0)
            return "SYSTEM TABLE";
        else
            return AccessPage.objectTypeName(objectType);
    }

}
