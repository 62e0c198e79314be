/*
 * Refreshes a cursor's row in its table within this transaction, then updates matching resource
 * cursors. Each resource cursor on the same table whose fetchSize equals rowId takes the cursor's
 * fetchSize.
 */
package com.valsalia.sql;

import com.valsalia.sql.common.ConnectionContext;

import java.sql.SQLException;

public class ReferenceUpdater extends Transaction {
    public ReferenceUpdater (ConnectionContext c) {
        super (c);
    }

    public void updateReferences (int rowId,   ResultCursor cursor) throws SQLException {
        addCallback ( (PrepareCallback) cursor);
        ReadCommittedFileTable table =    (ReadCommittedFileTable) cursor.owner;
        table.refresh (rowId, cursor);
        for (int k = 0; k < resources.size (); k++) {
            ResultCursor item = (ResultCursor) resources.elementAt (k);
            if (item.fetchSize == rowId
                && item.owner == cursor.owner
              ) {
                item.fetchSize = cursor.fetchSize;
            }
        }
    }

}
