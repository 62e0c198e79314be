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
    int ownerId;
    // 类型，1为表
    int objectType;

    int objectFlags;
    String name;
    String pageName;
    String foreignName;
    int pageNumber;
    byte nameBytes[];
    // 表的引用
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
