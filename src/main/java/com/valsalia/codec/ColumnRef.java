/*
 * Extends the column cursor with reads of a value as bytes or int.
 */
package com.valsalia.codec;

import java.sql.SQLException;

public interface ColumnRef extends Column
{
	public byte[] readBytes() throws SQLException;
	public int readInt() throws SQLException;
}
