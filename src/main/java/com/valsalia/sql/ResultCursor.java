package com.valsalia.sql;

import com.valsalia.global.ByteConverter;

import java.sql.SQLException;

/**
 * Provides a base entry for all cursor implementations.
 */
public class ResultCursor extends CursorBase implements Cursor
{
    // owner of this cursor.
    public FileTable owner;

    public int fetchSize;

    public ResultCursor(FileTable owner, int cursorType, int fetchSize,
                        Object[] allKeys, Object[] vs, int maxKeyMember, int offset, String locator)
    {
        this.owner = owner;
        type = cursorType;
        this.fetchSize = fetchSize;
        keys = allKeys;
        values = vs;
        count = maxKeyMember;
        // The offset is shifted by 2000 to form the cursor id used in findRow lookups.
        id = offset + 2000; // uniques id for this cursor.
        name = locator;
    }

    public void setKeepOpen(boolean yes) throws SQLException
    {
        // Every operation goes through the owner table's cursor operations.
        owner.getTable().setKeepOpen(this, yes);
    }

    public void closeCursor() throws SQLException
    {
        owner.getTable().closeCursor(this);
    }


    public boolean advance() throws SQLException
    {
        return owner.getTable().advance(this);
    }

    public boolean contains(Object row) throws SQLException
    {
        // A fetch size of 0 or less means no row is ever reported as contained.
        return fetchSize > 0 && owner.getTable().findRow(row, fetchSize, false, id) != null;
    }


    public void deleteRow(Object row) throws SQLException
    {
        owner.getTable().deleteRow(row, fetchSize);
    }

    protected boolean prepare(Transaction session) throws SQLException
    {
        return false;
    }

    /**
     * Releases the lock the session holds on the row of the change (its fetchSize, see
     * ReferenceUpdater).
     */
    protected void release(Transaction session) throws SQLException
    {
        owner.matchKeyCached(session, ByteConverter.toBytes(fetchSize));
    }
}
