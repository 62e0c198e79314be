/*
 * Declares a cursor over a column's rows: jump to either end, move relatively, report position and
 * size.
 */
package com.valsalia.codec;

import java.sql.SQLException;

public interface Column
{
	public void beforeFirst() throws SQLException;
	public void afterLast() throws SQLException;
	public int getRowNumber() throws SQLException;
	public int size();
	public boolean moveBy(int rowSeek) throws SQLException;
}
