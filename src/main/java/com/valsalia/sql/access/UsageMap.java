/*
 * Tracks which pages belong to an object through a usage map record stored in a data page slot,
 * kept both as raw bytes (mapData) and as a sorted cached page list. A simple map holds a start
 * page and an inline bitmap; a nested map holds page numbers of separate bitmap pages, each with
 * its own list and search state. Next/previous searches resume from the last result. Setting a bit
 * writes the record or bitmap page back, widening a simple map when its page has room or else
 * converting it to nested.
 */
package com.valsalia.sql.access;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

class UsageMap
{
	protected int pageNumber;
	protected int slotIndex;
	protected byte[] mapData;

	/**
	 * Simple type: a start page followed by a bitmap.
	 */
	protected final static byte MAP_TYPE_SIMPLE = 0;

	/**
	 * Nested type: a list of bitmap page numbers.
	 */
	protected final static byte MAP_TYPE_NESTED = 1;

	private com.valsalia.global.IntList pageBitmap;

	private int[] searchCache =
	{ -1, 0 };

	/**
	 * Reads a map reference: a slot byte at offset, then a 3-byte little-endian page number.
	 */
	protected UsageMap(final byte[] data, final int offset, final PageFile s,
				final com.valsalia.concurrent.EntryReader n) throws SQLException
	{
		this(com.valsalia.global.ByteConverter.readIntLE(data, offset + 1, 3), (data[offset] & 0xFF),

		s, n);
	}

	protected UsageMap(final int firstFilePage, final int slot, final PageFile s,
				final com.valsalia.concurrent.EntryReader n) throws SQLException
	{
		this.pageNumber = firstFilePage;
		this.slotIndex = slot;
		// A page number of 0 or less leaves mapData null, so the find methods return their none
		// values and setting bits does nothing.
		if (firstFilePage > 0)
		{
			mapData = PageLoader.readRecord(firstFilePage, slot, s, n);
			if (mapData == null)
			{
				throw SQLState.SQLException("Found some invalid map information at data page "
							+ firstFilePage, 139264);
			}
			// Byte 0 picks the layout: simple has a 4-byte start page at byte 1 and the bitmap
			// from byte 5; nested has 4-byte bitmap page numbers from byte 1.
			switch (mapData[0])
			{
				case MAP_TYPE_SIMPLE:
				{
					pageBitmap = new com.valsalia.global.IntList();
					loadBits(pageBitmap,
								com.valsalia.global.ByteConverter.readIntLE(mapData, 1, 4),

								mapData, 5);
					break;
				}
				case MAP_TYPE_NESTED:
				{
					pageBitmap = new com.valsalia.global.IntList(64);
					loadBits(pageBitmap, mapData);
					break;
				}
				default:
				{
					throw SQLState.SQLException("An unexpected usage map type " + mapData[0],
								139264);
				}
			}
		}
	}

	/**
	 * Gets next data page which in the usage map.
	 * 
	 * @param prev
	 * @param s
	 * @param n
	 * @return 8388607 if there are no more data pages.
	 */
	protected int findNextSet(final int prev, final PageFile s, final com.valsalia.concurrent.EntryReader n)
				throws SQLException
	{
		if (mapData == null) return 8388607;
		return searchForward(mapData[0], pageBitmap, searchCache, prev, s, n);
	}

	private static int searchForward(final byte type, final com.valsalia.global.IntList bits,
				final int[] searchState, final int prev, final PageFile s,
				final com.valsalia.concurrent.EntryReader n) throws SQLException
	{
		switch (type)
		{
			case 0:
			{
				synchronized (searchState)
				{
					int ind;
					// searchState holds the list index and page of the last result; passing that
					// page back steps to the next index with no search, otherwise only the part of
					// the list on prev's side of the cached index is searched.
					if (searchState[1] == prev)
					{
						ind = searchState[0] + 1;
					}
					else
					{
						int b, l;
						if (searchState[1] < prev)
						{
							b = searchState[0] + 1;
							l = bits.size() - b;
						}
						else
						{
							b = 0;
							l = searchState[0];
						}
						ind = bits.binarySearchRange(prev, b, l);
						// A miss decodes to the insertion point, already the first larger page; a
						// hit moves one past prev. Example: list {3, 7, 12}, fresh state, prev 5
						// gives index 1, page 7 and state {1, 7}; a next call with 7 steps
						// straight to 12.
						if (ind < 0) ind = -1 - ind;
						else ind++;
					}
					if (ind < bits.size())
					{
						searchState[0] = ind;
						searchState[1] = bits.get(ind);
					}
					else
					{
						searchState[0] = bits.size();
						searchState[1] = 8388607;
					}
					return searchState[1];
				}
			}
			case 1:
			{
				// Nested type
				final int bpd = (s.pageSize - 4) * 8;
				for (int i = (prev + 1) / bpd; i < bits.size(); i++)
				{
					final int fp = bits.get(i);
					if (fp == 0) continue;
					final DataPage dp = PageFile.loadMapPage(fp, s, n);
					// A bitmap page's page list is built on first search and then kept current by
					// setPageUsedInBitmap.
					if (dp.pageSet == null)
					{
						dp.pageSet = new com.valsalia.global.IntList();
						loadBits(dp.pageSet, i * bpd, dp.pageData, 4);
					}
					final int im = searchForward(MAP_TYPE_SIMPLE, dp.pageSet, dp.searchState, prev, s,
								n);
					if (im != 8388607) return im;
				}
				return 8388607;
			}
			default:
				return 8388607;
		}
	}

	/**
	 * Gets previous data page which in the usage map.
	 * 
	 * @param slot
	 * @param s
	 * @param n
	 * @return 0 if there are no more data pages.
	 */
	protected int findPrevSet(final int slot, final PageFile s, final com.valsalia.concurrent.EntryReader n)
				throws SQLException
	{
		if (mapData == null) return 0;
		return searchBackward(mapData[0], pageBitmap, searchCache, slot, s, n);
	}

	private static int searchBackward(final byte type, final com.valsalia.global.IntList bits,
				final int[] searchState, int prev, final PageFile s,
				final com.valsalia.concurrent.EntryReader n) throws SQLException
	{
		switch (type)
		{
			case 0:
			{
				synchronized (searchState)
				{
					int ind;
					// Mirror of the forward search: the largest page strictly below prev, with 0
					// as the none value.
					if (searchState[1] == prev)
					{
						ind = searchState[0] - 1;
					}
					else
					{
						int b, l;
						if (searchState[1] < prev)
						{
							b = Math.max(searchState[0], 0);
							l = bits.size() - b;
						}
						else
						{
							b = 0;
							l = searchState[0];
						}
						ind = bits.binarySearchRange(prev, b, l);
						if (ind < 0) ind = -1 - ind;
						// Both hit and miss step one index down. Example: list {3, 7, 12}, fresh
						// state, prev 10 gives insertion point 2, so index 1 and page 7.
						ind--;
					}
					if (ind >= 0)
					{
						searchState[0] = ind;
						searchState[1] = bits.get(ind);
					}
					else
					{
						searchState[0] = -1;
						searchState[1] = 0;
					}
					return searchState[1];
				}
			}
			case 1:
			{
				// Nested type
				final int si = bits.size();
				final int bpd = (s.pageSize - 4) * 8;
				// Clamps prev so (prev + 1) / bpd is at most the last entry; a large prev such as
				// the forward sentinel starts at the last bitmap page.
				if (prev >= si * bpd - 1) prev = si * bpd - 2;
				for (int i = (prev + 1) / bpd; i >= 0; i--)
				{
					final int fp = bits.get(i);
					if (fp == 0) continue;
					final DataPage dp = PageFile.loadMapPage(fp, s, n);
					if (dp.pageSet == null)
					{
						dp.pageSet = new com.valsalia.global.IntList();
						loadBits(dp.pageSet, i * bpd, dp.pageData, 4);
					}
					final int im = searchBackward(MAP_TYPE_SIMPLE, dp.pageSet, dp.searchState, prev, s,
								n);
					if (im != 0) return im;
				}
				return 0;
			}
			default:
				return 0;
		}
	}

	private static void loadBits(final com.valsalia.global.IntList bits, final int boundPage,
				final byte[] b, final int offset)
	{
		// Bit i, least significant first in byte offset + i / 8, stands for page boundPage + i, so
		// pages come in ascending order as the binary searches need; first byte 0x05 with
		// boundPage 100 adds 100 and 102.
		final int ll = (b.length - offset) * 8;
		for (int i = 0; i < ll; i++)
		{
			if ((b[offset + i / 8] & 0x01 << (i % 8)) != 0) bits.add(boundPage + i);
		}
	}

	private static void loadBits(final com.valsalia.global.IntList bits, final byte[] b)
	{
		// Zero entries are kept so list index i stays the i-th bitmap page.
		final int ll = b.length - 1;
		for (int i = 1; i < ll; i += 4)
		{
			bits.add(com.valsalia.global.ByteConverter.readIntLE(b, i, 4));
		}
	}

	/**
	 * Sets or clears the bit for the given page number.
	 * 
	 * @param pageNumber
	 *           The page whose bit changes.
	 * @param lastPageIsOld
	 *           true to set the bit, false to clear it.
	 */
	protected static void setPageUsed(final int pageNumber, final boolean lastPageIsOld,
				final UsageMap um, final PageFile s, final com.valsalia.concurrent.EntryReader n)
				throws SQLException
	{
		setPageUsedWithHint(pageNumber, lastPageIsOld, um, null, s, n);
	}

	protected static void setPageUsedWithHint(final int pageNumber, final boolean lastPageIsOld,
				final UsageMap um, final int[] slots, final PageFile s, final com.valsalia.concurrent.EntryReader n)
				throws SQLException
	{
		if (um.mapData == null) return;
		if (um.mapData[0] == MAP_TYPE_SIMPLE)
		{
			setPageUsedInMap(pageNumber, lastPageIsOld, um, slots, s, n);
		}
		else if (um.mapData[0] == MAP_TYPE_NESTED)
		{
			setPageUsedInBitmap(pageNumber, lastPageIsOld, um, slots == null ? 0 : slots[0], s, n);
		}
		else
		{
			throw SQLState.SQLException("An unexpected usage map type " + um.mapData[0],
						139264);
		}
	}

	private static void setPageUsedInMap(final int page, final boolean used, final UsageMap map,
				final int[] slots, final PageFile s, final com.valsalia.concurrent.EntryReader n)
				throws SQLException
	{
		int fst = com.valsalia.global.ByteConverter.readIntLE(map.mapData, 1, 4);
		final int offset = 5;
		int ll = (map.mapData.length - offset) * 8;
		// A page outside [fst, fst + ll) cannot be marked in place; clearing it needs no change,
		// and setting it first tries to widen the bitmap to start at min(page, fst).
		if ((page < fst || page - fst >= ll) && AccessPage.isLevelNonZero(s.format))
		{
			if (!used) return;
			final int nfst = page < fst ? page : fst;
			final PageLoader p = PageFile.loadDataPage(map.pageNumber, s, s, n);
			// Example: fst 100, 4 bitmap bytes (ll 32), page 140 gives nfl 6, rounded to 8 after
			// the 5-byte header, so nl 13; the record may only grow by the data page's free space.
			final int nfl = (page < fst ? (fst + ll - page + 7) : (page - fst + 8)) / 8;
			final int nl = offset + (nfl + 3) / 4 * 4;
			if (nl - map.mapData.length <= p.freeSpace)
			{
				final byte[] nb = new byte[nl];
				com.valsalia.global.ByteConverter.writeIntLE(nfst, nb, 1, 4);
				for (int k = 0; k < map.pageBitmap.size(); k++)
				{
					final int a = map.pageBitmap.get(k) - nfst;
					nb[offset + (a / 8)] |= 0x01 << (a % 8);
				}
				p.replaceRecord(map.slotIndex, nb, false, false, s, n);
				fst = nfst;
				map.mapData = nb;
				ll = (map.mapData.length - offset) * 8;
			}
		}
		if (page >= fst && page - fst < ll)
		{
			final int ind = page - fst;
			final int off = offset + (ind / 8);
			// 更改前
			final byte b = map.mapData[off];
			if (used)
			{
				map.mapData[off] |= (0x01 << (ind % 8));
			}
			else
			{ // ind 除以8 对8取余
				map.mapData[off] &= (~(0x01 << (ind % 8)));
			}
			// Writes back only a changed byte, resetting the search cache under its lock and
			// keeping the cached sorted list in step.
			if (b != map.mapData[off])
			{
				synchronized (map.searchCache)
				{
					map.searchCache[0] = -1;
					map.searchCache[1] = 0;
				}
				PageFile.loadDataPage(map.pageNumber, s, s, n).replaceRecord(map.slotIndex, map.mapData, false, false, s,
							n);
				// Update cached bits
				final int ind2 = map.pageBitmap.binarySearch(page);
				if (used)
				{
					if (ind2 < 0) map.pageBitmap.insert(-1 - ind2, page);
				}
				else
				{
					if (ind2 >= 0) map.pageBitmap.removeAt(ind2);
				}
			}
			return;
		}
		// Convert to nested type
		final com.valsalia.global.IntList bits = map.pageBitmap;
		// The page still lies outside the simple range, so the map turns nested: the record bytes
		// after the type become zeroed bitmap page slots, one per 4 bytes.
		map.mapData[0] = MAP_TYPE_NESTED;
		com.valsalia.global.ArrayUtil.clearBytesRange(map.mapData, 1, map.mapData.length - 1);
		map.pageBitmap = new com.valsalia.global.IntList(100);
		for (int i = (map.mapData.length - 1) / 4; i > 0; i--)
		{
			map.pageBitmap.add(0);
		}
		// With every slot zero, this call allocates the bitmap page for fst's range and rewrites
		// the record; then each old page and finally the requested page are set, the last with
		// slots[1] as hint.
		setPageUsedInBitmap(fst, false, map, slots == null ? 0 : slots[0], s, n);
		for (int i = 0; i < bits.size(); i++)
		{
			setPageUsedInBitmap(bits.get(i), true, map, slots == null ? 0 : slots[0], s, n);
		}
		setPageUsedInBitmap(page, used, map, slots == null ? 0 : slots[1], s, n);
	}

	private static void setPageUsedInBitmap(final int page, final boolean used, final UsageMap map,
				final int slot, final PageFile s, final com.valsalia.concurrent.EntryReader n)
				throws SQLException
	{
		final int bpd = (s.pageSize - 4) * 8;
		// Example with 4096-byte pages: page 40000 is bit 7264 of entry 1, at byte 4 + 908 = 912,
		// bit 0.
		final int mpind = page / bpd;
		final int ldpage = page % bpd;
		int fp = map.pageBitmap.get(mpind);
		// A missing bitmap page comes from the slot hint or is allocated, written empty, and
		// recorded at byte 1 + mpind * 4 of the map record, which is rewritten at once.
		if (fp == 0)
		{
			if (slot > 0) fp = slot;
			else fp = s.allocatePage(n);
			s.writePageBytes(fp, DataPage.createEmptyPage(s.pageSize), n);
			com.valsalia.global.ByteConverter.writeIntLE(fp, map.mapData, 1 + mpind * 4, 4);
			PageFile.loadDataPage(map.pageNumber, s, s, n).replaceRecord(map.slotIndex, map.mapData, false, false, s,
						n);
			map.pageBitmap.set(mpind, fp);
		}
		// Load the bitmap page
		final DataPage dp = PageFile.loadMapPage(fp, s, n);
		final int off = 4 + ldpage / 8;
		final byte b = dp.pageData[off];
		if (used)
		{
			dp.pageData[off] |= (0x01 << (ldpage % 8));
		}
		else
		{
			dp.pageData[off] &= (~(0x01 << (ldpage % 8)));
		}
		// Only a changed byte is written; a built page list is updated and its search state reset
		// so no search resumes from a stale index.
		if (b != dp.pageData[off])
		{
			s.writePage(dp, n);
			// Update cached bits
			if (dp.pageSet != null)
			{
				dp.searchState[0] = -1;
				dp.searchState[1] = 0;
				final int ind = dp.pageSet.binarySearch(page);
				if (used)
				{
					if (ind < 0) dp.pageSet.insert(-1 - ind, page);
				}
				else
				{
					if (ind >= 0) dp.pageSet.removeAt(ind);
				}
			}
		}
	}

	/**
	 * Finds a page outside the range of a simple usage map bitmap.
	 * 
	 * @param startPage
	 * @param endPage
	 * @return -1 if not a simple format bitmap or both pages are in range.
	 */
	protected static int findFreeSlotSimple(final int startPage, final int endPage, final UsageMap map)
	{
		// Returns startPage if below the start page, else endPage if past the bitmap's end, else
		// -1, also for a nested map.
		if (map.mapData[0] == MAP_TYPE_SIMPLE)
		{
			final int fst = com.valsalia.global.ByteConverter.readIntLE(map.mapData, 1, 4);
			final int ll = (map.mapData.length - 5) * 8;
			if (startPage < fst) return startPage;
			if (endPage - fst >= ll) return endPage;
		}
		return -1;
	}

	protected static int findFreeSlotBitmap(final int startPage, final int endPage, final UsageMap map,
				final PageFile s)
	{
		// Returns endPage if its bitmap page entry is zero, else startPage if it lies in another
		// zero entry; -1 otherwise or for a simple map.
		if (map.mapData[0] == MAP_TYPE_NESTED)
		{
			final int bpd = (s.pageSize - 4) * 8;
			final int blkp = endPage / bpd;
			final int slot = map.pageBitmap.get(blkp);
			if (slot == 0) return endPage;
			final int sblkp = startPage / bpd;
			if (sblkp != blkp && map.pageBitmap.get(sblkp) == 0) return startPage;
		}
		return -1;
	}
}
