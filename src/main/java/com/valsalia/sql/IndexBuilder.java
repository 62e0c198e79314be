/*
 * Builds an index over the value returned by getValue. buildIndex sizes the key columns from that
 * value, writes a header and one blank record through a named entry reader, then opens the
 * IndexFile and copies the field definition onto it. The page size from pageSizeFor is passed to
 * writeIndexHeader as the record size, so the header layout depends on it.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.EntryReader;
import com.valsalia.concurrent.SourceFactory;
import com.valsalia.expr.ExpressionUtil;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.Constants;
import com.valsalia.global.SQLState;
import com.valsalia.global.StringCodec;

import java.sql.SQLException;

/**
 * Creates an instance of this class to build index file as needed.
 */
class IndexBuilder extends IndexBase
{
	protected IndexBuilder(int type, String name, Object ep, CacheSettings cfg) throws SQLException
	{
		super(type, name, ep, cfg);
	}

	/**
	 * Builds the index.
	 * 
	 * @param enc is the encoding of strings.
	 */
	protected void buildIndex(String enc) throws SQLException
	{
		// Only the first call creates the file; later calls go straight to reopening the index and
		// refreshing its settings from fdef.
		if (index == null)
		{
			Object data = getValue();
			if (data instanceof Object[])
			{
				Object[] units = (Object[]) data;
				fdef.flags = new boolean[units.length];
				fdef.columns = new int[units.length];
				fdef.sortOrder = 0;
				// sortOrder ends up as the total key length: units of lengths 4 and 10 give
				// columns {4, 10} and sortOrder 14.
				for (int i = 0; i < units.length; ++i)
				{
					fdef.columns[i] = ExpressionUtil.dataLength(units[i], cfg.poolSize);
					fdef.sortOrder += fdef.columns[i];
				}
			}
			else
			{
				fdef.flags = new boolean[]
				{ false };
				fdef.columns = new int[]
				{ ExpressionUtil.dataLength(data, cfg.poolSize) };
				fdef.sortOrder = fdef.columns[0];
			}

			EntryReader entry = SourceFactory.createNamed("TIDX", cfg);

			// writes the index file header with a temporary expression
			String oldExp = fdef.expression;
			fdef.expression = "1";
			// The finally block restores the real expression even if the write fails, so the
			// fields copied onto the index below carry it.
			try {	writeIndexHeader(entry, false,fdef, pageSizeFor(fdef.sortOrder), enc); }
			finally { fdef.expression = oldExp; }
			
			index = new IndexFile(entry, 0, Constants.INDEX_OPTION, enc); // initializes new index file.
			index.initKeys(data);
		}
		
		index.open(enc);
		index.expression = fdef.expression;
		index.rawData = fdef.rawData;
		index.extra = fdef.extra;
		index.flags = fdef.flags;
		index.columns = fdef.columns;
		index.sortOrder = fdef.sortOrder;
		index.prepare();
		index.rootNode = new IndexNode2(index);
	}

	/**
	 * Writes index file header.
	 */
	private final void writeIndexHeader(EntryReader entry, boolean withHeader, FieldDefinition fieldDef,
			int keySize, String enc) throws SQLException
	{
		// rsize comes from pageSizeFor, so it is at least 1024; 512 % rsize is then nonzero and
		// hsize becomes 0 + rsize. A 14-byte key gives 1024 for both.
		int hsize = 512, rsize = keySize;
		if (hsize % rsize != 0)
			hsize = (hsize / rsize) + rsize;

		byte[] buffer = new byte[hsize];
		// Offsets 0, 4 and 8 hold the header size, -1, and the offset just past the header and the
		// blank record.
		ByteConverter.writeValue(hsize, buffer, 0, 4);
		ByteConverter.writeValue(-1, buffer, 4, 4);
		ByteConverter.writeValue(hsize + rsize, buffer, 8, 4);
		ByteConverter.writeValue(fieldDef.sortOrder, buffer, 12, 2);

		// sets the type flags of the index
		if (withHeader || (fieldDef.type & 2) != 0)
		{
			buffer[14] |= 1;
		}
		else if ((fieldDef.type & 4) != 0)
		{
			buffer[14] |= 4;
		}

		if (fieldDef.extra != null)
			buffer[14] |= 8;

		buffer[15] = 1;

		byte[] utf8 = StringCodec.encode(fieldDef.expression, enc);
		// The expression fills bytes 16 to 235 and the collation bytes 236 to 455, so each encoded
		// string is capped at 220 bytes.
		if (utf8.length > 220)
			throw SQLState.SQLException(
					"the length of " + fieldDef.expression + " expression is over "
							+ 220 + " bytes limitation.", 139264);
		ArrayUtil.copyBytesTo(utf8, buffer, 16);

		if (fieldDef.extra != null)
		{
			utf8 = StringCodec.encode(fieldDef.collation, enc);
			if (utf8.length > 220)
				throw SQLState.SQLException(
						"the length of " + fieldDef.collation + " expression is over "
								+ 220 + " bytes limitation.", 139264);
			ArrayUtil.copyBytesTo(utf8, buffer, 236);
		}

		putIntKeySize(buffer, rsize);

		// writes a blank index record.
		byte[] row = new byte[rsize];
		IndexNode.writeHeaderFields(row, 3, 0, -1, -1);

		entry.writePair(0L, buffer, row);
	}

	private static void putIntKeySize(byte[] buffer, int rsize)
	{
		ByteConverter.writeValue(rsize, buffer, 457, 2);
	}

	/**
	 * Calculates index page size according to length of index.
	 * 
	 * @param keyLength is length of index record.
	 * @return page size of index file.
	 */
	protected static int pageSizeFor(int keyLength)
	{
		// Keys up to 32 bytes get 1024-byte pages, keys up to 64 bytes get 2048, and longer keys
		// get 4096.
		if (keyLength <= 32)
			return 0x0400;
		if (keyLength <= 64)
			return 0x0800;
		return 0x1000;
	}
}
