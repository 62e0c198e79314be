package com.valsalia.sql.access;

import com.valsalia.sql.AbstractConnection;
import com.valsalia.sql.BlobRowCursor;
import com.valsalia.sql.EntryFactory;
import com.valsalia.sql.ResultTable;
import com.valsalia.sql.Transaction;

import java.sql.SQLException;

public class AccessCursor extends BlobRowCursor
{
	/**
	 * If binding or initialization fails, the cursor is discarded before the exception is
	 * rethrown. The table is registered with the statement only after initialization succeeds.
	 */
	protected AccessCursor(final Transaction server, final RecordSet realTable,
				final com.valsalia.sql.common.Column result, final int writeAccessSensible,
				final int readAccessSensible, final com.valsalia.concurrent.CacheSettings newSettings,
				final int blockSize, final boolean readOnly) throws SQLException
	{
		super(AbstractConnection.createTable(server, result.getName(), result, writeAccessSensible,
					newSettings), result.getReference());
		try
		{
			((ResultTable) statement).bindHandle(realTable);
			initialize(this, realTable, blockSize, writeAccessSensible, readAccessSensible, newSettings,
						readOnly);
			realTable.loadKeyRelations(statement);
		}
		catch (final SQLException s)
		{
			EntryFactory.release(this, -1);
			throw s;
		}
	}

	/**
	 * This constructor takes its table from the statement source and does not bind or register it.
	 */
	protected AccessCursor(final ResultTable server, final String sql, final int writeAccessSensible,
				final int readAccessSensible, final com.valsalia.concurrent.CacheSettings cacheSettings,
				final int blockSize, final boolean readOnly) throws SQLException
	{
		super(server, sql);
		try
		{
			initialize(this, getTable(), blockSize, writeAccessSensible, readAccessSensible, cacheSettings,
						readOnly);
		}
		catch (final SQLException s)
		{
			EntryFactory.release(this, -1);
			throw s;
		}
	}

	protected RecordSet getTable() throws SQLException
	{
		return (RecordSet) statement.requireHandle();
	}

	protected int getBlockSize() throws SQLException
	{
		return 4;
	}

	/**
	 * Lets the table merge the conditions of table slot on the key columns of one index into one
	 * index condition.
	 */
	protected void collectRows(final int slot, final com.valsalia.global.ObjectList updated,
				final com.valsalia.global.ObjectList inserted, final int interval, final boolean markAsDelete)
				throws SQLException
	{
		getTable().updateIndexes(slot, updated, inserted, interval);
	}

	/**
	 * Prepares the table for the cursor and allocates the column and row buffers.
	 */
	private static final void initialize(final AccessCursor cursor, final RecordSet table,
				final int blockSize, final int writeAccessSensible, final int readAccessSensible,
				final com.valsalia.concurrent.CacheSettings set, final boolean readOnly) throws SQLException
	{
		// Attach and set the access flags first, because the column count and the buffer are read
		// from the table after that.
		table.resolveColumns(set);
		table.setAccessMode(writeAccessSensible);
		table.initCache(readOnly, set);
		cursor.columns = new ColumnBuffer[table.getColumnCount()];
		cursor.buffer = table.getWorkArea(blockSize);
	}

	/**
	 * The rows of DatabaseMetaData.getIndexInfo (slot 51) or getPrimaryKeys (52) for this table.
	 * Names are decoded with the table's encoding: the connection passes its database name as
	 * forcedEncoding.
	 */
	protected com.valsalia.global.ObjectList getIndexInfo(final int slot, final boolean forModifying,
				final String forcedEncoding) throws SQLException
	{
		final Table info = getTable().tableDef;
		// A table with no indexes gives an empty list of capacity 1.
		return info.checker == null ? new com.valsalia.global.ObjectList(1)
					: info.checker.read(this, info, forModifying, slot, getTable().getEncoding());
	}
}
