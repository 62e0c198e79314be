package com.valsalia.xml;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.IntList;
import com.valsalia.global.LongList;

/**
 * Holds sorted, non-overlapping ranges of a line mode, kept in three parallel lists indexed the
 * same way; the gaps between ranges are filled with mode 1.
 */
public class IntervalMap
{
	private LongList starts  = new LongList(16);
	private LongList lengths = new LongList(16);
	private IntList  modes   = new IntList (1);
	private int      cursor;

	protected void addRange(long start, long length, int lineNumber)
	{
		if ( length>0 )
		{
			int i=0;
			if ( lengths.size()>0 )
			{
				// The range at cursor from the last call is tried first, which makes ascending
				// inserts cheap; otherwise a binary search finds the slot.
				if ( start>=starts.get(cursor) && 
					(cursor+1==starts.size() || start<starts.get(cursor+1)) 
				)
				{
					i = cursor;
				}else
				{
					i = ArrayUtil.binarySearchLongRange(starts.toArray(), 0, starts.size(), start);
					if ( i<0 )
					{
						i = -i-1;
					}
				}
				// A gap between the end of range i and start is absorbed into range i when i has
				// mode 1; otherwise a new mode-1 range is inserted to fill it.
				if ( lengths.get(i)<start-starts.get(i) )
				{
					if ( modes.get(i)==1 )
					{
						lengths.set(i, start - starts.get(i));
					}else
					{
						starts.insert(i+1, starts.get(i) + lengths.get(i));
						lengths.insert(i+1, start - starts.get(i+1));
						modes.insert(i+1, 1);
						i++;
					}
					
				}else if ( lengths.get(i)>start-starts.get(i) )
				{
					lengths.set(i, start - starts.get(i));   // may clip some bytes
				}
				
				// A range with the same mode is extended in place, and the start of the next range
				// is pushed past the new end.
				if ( modes.get(i)==lineNumber ) // same mode just extend
				{
					lengths.set(i, lengths.get(i) + length); // extend by this range
					if ( i+1<starts.size() && start+length>starts.get(i+1) )
					{
						lengths.set(i+1, lengths.get(i+1) + starts.get(i+1)-start-length);
						starts.set(i+1, start + length);
					}
					cursor = i;
					return;
				}
				
				i++;  // append new

			}else if ( start>0 )  // the gap before the first range gets mode 1
			{
				// For example, start 10 with mode 1 becomes a single range from 0 of length+10,
				// while another mode first gets a blank range [0,10).
				if ( lineNumber==1 )
				{
					length += start;        // collapse this blank block
					start   = 0;
				}else
				{
					starts.insert(0, 0L);    // add a fresh blank block
					lengths.insert(0, start);
					modes.insert(0, 1);
					i++;
				}
			}
			
			// insert the new range to the cursor position
			starts.insert(i, start);
			lengths.insert(i, length);
			modes.insert(i, lineNumber);
			
			cursor = i;
		}
	}

}
