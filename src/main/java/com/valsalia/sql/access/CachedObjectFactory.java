/*
 * Builds the pooled object for a name. An existing CallStatementInfo is reused. Otherwise the
 * database is opened and the name looked up in its catalog, giving a query from SQL, a table
 * opened from an external file, or a RecordSet over the loaded definition.
 */
package com.valsalia.sql.access;

import com.valsalia.sql.CallStatementInfo;

import java.io.File;
import java.sql.SQLException;

class CachedObjectFactory implements com.valsalia.concurrent.PoolFactory
{
	public Object create(final String string, final int size, final Object extra, int flags,
				final com.valsalia.concurrent.CacheSettings s, final Object old) throws SQLException
	{
		if (old instanceof CallStatementInfo) return (CallStatementInfo) old;
		// extra must be an Object[] with the block lock at index 0 and the name to look up at
		// index 1.
		final Object[] objs = (Object[]) extra;
		com.valsalia.concurrent.BlockLock parentFacilities = (com.valsalia.concurrent.BlockLock) objs[0];
		String sql = (String) objs[1];
		final AccessDatabase jd = AccessDatabase.acquire(size, parentFacilities, 6, s);
		try
		{
			final CatalogName catalog = jd.findTable(sql, s.charset, false);
			switch (catalog.objectType)
			{
				case 5:
					return AccessDatabase.buildSql(string, catalog, jd, s);
				case 6:
					return RecordSet.openTable(size,
								new com.valsalia.concurrent.DiskFile(new File(catalog.filePath), s), catalog.foreignName,
								flags, s);
			}
			final Table info = jd.loadTable(catalog, s);
			return new RecordSet(string, jd, info, sql, flags, size, s.cacheMode, s.delayedCloseMillis,
						s.maxCacheSize);
		}
		finally
		{
			// Runs on every path, including a failed lookup, so the acquire with mode 6 is always
			// matched by a release.
			jd.release(6, s.delayedCloseMillis);
		}
	}

	protected CachedObjectFactory()
	{
	}
}
