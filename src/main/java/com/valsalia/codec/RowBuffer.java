/*
 * Keeps a growable list of int-array rows that callers can append to, remove from, sort and read
 * by index or by column. Rows arrive as whole arrays, as key/value pairs, or through writeBytes,
 * which turns a byte array into a one-element row. addRow stores the caller's array itself, so
 * later changes to that array show in the buffer. A separate cursor moved by beforeFirst,
 * afterLast and moveBy selects the row whose column readBytes turns back into bytes.
 */
package com.valsalia.codec;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteConverter;

import java.sql.SQLException;

public class RowBuffer
	implements ByteStore
{
	private transient int rowCount;
	
	private transient int [][] rows;

	public int size()
	{
		return rowCount;
	}

	public int[][] getRows()
	{
		return rows;
	}
	
	/**
	 * capacity sets the starting array length; 0 is allowed because growth always adds at least
	 * one slot.
	 */
	public RowBuffer(int capacity)
	{
		rows = new int[capacity][];
	}
	
	/**
	 * Copies only the first rowCount references under the source's lock, so the row arrays are
	 * shared with the source and the new array has no spare room.
	 */
	public RowBuffer(RowBuffer source)
	{
		synchronized (source)
		{
			rowCount = source.rowCount;
			rows = new int[rowCount][];
			System.arraycopy(source.rows, 0, rows, 0, rowCount);
		}
	}

	public synchronized int[] getRow(int index)
	{
		return rows[index];
	}

	/**
	 * Converts the whole byte array to one int and appends it as a one-element row.
	 */
	public void writeBytes(byte[] data, int i, String encoding)
		throws SQLException
	{
		addRow(new int[] { ByteConverter.bytesToInt(data) });
	}
	
	public void addPair(int key, int value)
	{
		addRow(new int[] { key, value });
	}
	
	public synchronized void addRow(int[] row)
	{
		ensureCapacity(rowCount + 1);
		rows[rowCount++] = row;
	}

	/**
	 * Resets only the count; old slots get overwritten by later adds, and the cursor stays where
	 * it was.
	 */
	public synchronized void clear()
	{
		rowCount = 0;
	}

	/**
	 * index must be from 0 to size()-1; later rows shift down by one and the freed last slot is
	 * set to null.
	 */
	public synchronized int[] removeRow(int index)
	{
		final int[] row = rows[index];
		final int len = rowCount - index - 1;
		if (len > 0)
			System.arraycopy(rows, index + 1, rows, index, len);
		
		rows[--rowCount] = null;
		return row;
	}

	private void ensureCapacity(int minCapacity)
	{
		final int oldCapacity = rows.length;
		if (minCapacity > oldCapacity)
		{
			// Grows by half plus one, for example from 10 to 16, or straight to minCapacity if
			// that is larger.
			int newCapacity = (oldCapacity * 3) / 2 + 1;
			if (newCapacity < minCapacity)
				newCapacity = minCapacity;

			final int[][] savedRows = rows;
			// copy rows data
			rows = (int[][])ArrayUtil.copyArrayRange(savedRows, 0, rowCount, newCapacity);
		}
	}

	/**
	 * -1 means before the first row and size() means after the last; readBytes needs the cursor on
	 * a row.
	 */
	private transient int cursor = -1;
	public void beforeFirst()
	{
	   cursor = -1;
	}
	
	public void afterLast()
	   throws SQLException
	{
	   cursor = size();
	}
	
	public int getRowNumber()
	   throws SQLException
	{
	   return cursor + 1;
	}
	
	/**
	 * Moves by a relative amount; landing outside 0 to size()-1 parks the cursor at -1 or at
	 * size() and returns false. For example, with size 3 and cursor 1, moveBy(5) ends at 3.
	 */
	public boolean moveBy(int rowSeek)
	{
		  cursor += rowSeek;
        if (cursor >= 0 && cursor < size())
           return true;

        if (cursor < 0)
        	   cursor = -1;
        else
        	   cursor = size();	
        	   
        return false;
    }
    
	public byte[] readBytes(int column)
		throws SQLException
	{
		// The cursor must be on a row (0 to size()-1); column selects the column within that row.
		int key = getRow(cursor)[column];
		return ByteConverter.intToBytes(key);
	}
	
	/**
	 * Every row must have at least column + 1 entries.
	 */
	public synchronized int[] getColumn(int column)
	{
		int[] array = new int[rowCount];
		for (int i = 0; i < rowCount; i++)
		{
			array[i] = rows[i][column];
		}
		return array;
	}
	
	public void flush()
	{
	}

	public void sortBy(int[] columns, boolean[] descs)
	{
		// Sorts only the first rowCount rows, in place.
		ArrayUtil.sortRowsBy(rows, 0, rowCount, columns, descs);
	}

	// Range-list names (RowidScope, IndexedQuery): a row {first, last} is a range of row ids.

	/** Same as {@link #addPair}: adds the range first..last. */
	public void addRange(int first, int last) { addPair(first, last); }

	/** Same as {@link #sortBy}. */
	public void reset(int[] columns, boolean[] descs) { sortBy(columns, descs); }

	/** Same as {@link #size()}. */
	public int getCount() { return size(); }

	/** Same as {@link #getRow}: the range {first, last} at index. */
	public int[] getRange(int index) { return getRow(index); }
}
