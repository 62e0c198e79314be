/*
 * A parse-tree node, marked with node type 193, that carries a row list, a column descriptor and a
 * key object, all set once by its constructor.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectList;

class ResultSetHolder
    extends ParseNode {
    protected ObjectList rows;
    protected ColumnDescriptor locator;
    protected Object lockKey;

    protected ResultSetHolder(ObjectList rowList, ColumnDescriptor descriptor,
                              Object key) {
        nodeType = 193;
        rows = rowList;
        locator = descriptor;
        lockKey = key;
    }
}
