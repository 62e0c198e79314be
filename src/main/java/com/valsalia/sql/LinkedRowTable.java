package com.valsalia.sql;

import com.valsalia.global.ArrayUtil;
import com.valsalia.sql.common.CommonConnection;

import java.sql.SQLException;

/**
 * Extends the {@link Transaction} to provide rowid map on it.
 * 
 */
public class LinkedRowTable extends Transaction
{
	/**
	 * Creates an instance.
	 * 
	 * @param rowBuf is the connection of the session.
	 */
	public LinkedRowTable(CommonConnection rowBuf)
	{
		super(rowBuf);
	}

	/**
	 * Updates linked rows.
	 * 
	 * @param rowid is rowid to be updated
	 * @param update is the update in row buffer.
	 */
	public void updateLinkedRows(byte[] rowid, RowOperation update) throws SQLException
	{
		// updates current row.
		addCallback(update);
		((CachedTable) update.source).applyDelete(rowid, update);

		// redirects other updates of the same table that point to this rowid
		for (int i = 0; i < resources.elements(); ++i)
		{
			RowOperation ru = (RowOperation) resources.get2(i);
			// Only updates in the same table that still point at the old rowid are moved to the
			// new one.
			if (ArrayUtil.bytesEqual(ru.key, rowid) && ru.source == update.source)
				ru.key = update.key; // updates to latest rowid.
		}
	}
}
