/*
 * Snapshot of a record cursor: position, row buffer and per-column marks, positions, lengths and
 * offsets, sized from the table's column count so states of one table can be copied into each
 * other.
 */
package com.valsalia.sql.access;

import com.valsalia.sql.Restorable;

class RecordCursorState implements Restorable
{
	public void markClosed()
	{
		closed = true;
	}

	boolean closed = false;
	int position;
	byte[] buffer;
	int bufferOffset;
	int count;
	boolean[] marked;
	int[] positions;
	int[] lengths;
	int[] offsets;
	PageLoader pageLoader;
	int version;

	RecordCursorState(final Table n)
	{
		final int cl = n.columnCount;
		marked = new boolean[cl];
		positions = new int[cl];
		lengths = new int[cl];
		offsets = new int[cl + 1];
	}

	public void restoreFrom(final Object s)
	{
		if (!(s instanceof RecordCursorState)) return;
		final RecordCursorState r = (RecordCursorState) s;
		closed = r.closed;
		position = r.position;
		count = r.count;
		// If the source buffer is under twice the used count, its full size and offset are kept.
		// Otherwise only count bytes go to offset 0 and each position drops by the old offset:
		// buffer 100, count 30, offset 20 gives a 30-byte copy, and position 25 becomes 5.
		if (r.buffer.length < (count << 1))
		{
			buffer = new byte[r.buffer.length];
			bufferOffset = r.bufferOffset;
			System.arraycopy(r.positions, 0, positions, 0, positions.length);
		}
		else
		{
			// Copy only the used part and rebase the positions.
			buffer = new byte[count];
			bufferOffset = 0;
			for (int i = 0; i < positions.length; i++)
				positions[i] = r.positions[i] - r.bufferOffset;
		}
		System.arraycopy(r.buffer, r.bufferOffset, buffer, bufferOffset, count);
		System.arraycopy(r.marked, 0, marked, 0, marked.length);
		System.arraycopy(r.lengths, 0, lengths, 0, lengths.length);
		System.arraycopy(r.offsets, 0, offsets, 0, offsets.length);
		pageLoader = r.pageLoader;
		version = r.version;
	}
}
