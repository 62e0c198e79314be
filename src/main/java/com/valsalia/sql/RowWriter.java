/*
 * Points at one row's key bytes inside a table and forwards calls to that table. setLocation
 * records the row number and the key slice, and isNull and resolveValue pass that slice to the
 * table once it is known to be open.
 */
package com.valsalia.sql;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

public class RowWriter implements Lob {
    private transient byte[] key;
    private transient int keyLength;
    public transient int rowIndex;
    private transient int keyOffset;
    private transient RecordTable table;

    /**
     * Both table calls go through here first, so a closed table gives an SQLException with code
     * 393216 rather than a read.
     */
    private RecordTable checkOpen() throws SQLException {
        if (table.isClosed()) {
            throw SQLState.SQLException(
                "Failed to access table " + table.getTableName() + " for it has been closed.",
                393216);
        }
        return table;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getRowNumber() {
        return rowIndex;
    }

    public RowWriter(RecordTable rr) {
        table = rr;
    }

    public void setLocation(int rownum, byte[] data, int offset, int length) {
        rowIndex = rownum;
        key = data;
        keyOffset = offset;
        keyLength = length;
    }

    public boolean isNull() throws SQLException {
        return checkOpen().writeBlock(key, keyOffset, keyLength);
    }

    public Object resolveValue(FieldDescriptor field, int mode, String charset)
        throws SQLException {
        return checkOpen().decodeValue(key, keyOffset, keyLength, field, mode, charset);
    }
}
