package com.valsalia.sql.access;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

class DataPage extends AccessPage
{
	/**
	 * Cached page numbers whose bits are set in this bitmap page.
	 */
	protected com.valsalia.global.IntList pageSet;

	/**
	 * Last search index and result, reset whenever a bit changes.
	 */
	protected int[] searchState =
	{ -1, 0 };

	protected DataPage(final AccessPage parent, final int pageNumber, final byte[] page) throws SQLException
	{
		super(parent, pageNumber, page);
	}

	protected void validateHeader() throws SQLException
	{
		// Check for page header.
		if (getPageType() != 5 || pageData[2] != 0 || pageData[3] != 0)
		{
			throw SQLState.SQLException("An invalid Access database page " + pageNumber,
						139264);
		}
	}

	/**
	 * Create empty data page.
	 * 
	 * @param pageSize
	 *           The size of the new page.
	 * @return A new page.
	 */
	protected static byte[] createEmptyPage(final int pageSize)
	{
		// Byte 0 holds the page type that validateHeader checks; byte 1 is set to 1; everything
		// else stays zero.
		final byte[] b = new byte[pageSize];
		b[0] = 5;
		b[1] = 1;
		return b;
	}
}
