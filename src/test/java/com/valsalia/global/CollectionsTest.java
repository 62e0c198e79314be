package com.valsalia.global;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CollectionsTest {

	private static LongList longs(long... v) {
		LongList l = new LongList(2);
		for (long x : v) {
			l.add(x);
		}
		return l;
	}

	@Test
	public void longListIntersectKeepsLargerListOrderAndDuplicates() {
		LongList a = longs(9, 3, 7, 3, 1);
		LongList b = longs(3, 9, 4);
		assertArrayEquals(new long[] { 9, 3, 3 }, LongList.intersect(a, b).toArray());
		assertArrayEquals(new long[] { 9, 3, 3 }, LongList.intersect(b, a).toArray());
		assertArrayEquals(new long[] { 3, 9, 4 }, b.toArray());
	}

	@Test
	public void bitSetIntersectIsAsLongAsTheShorterInput() {
		BitSet a = new BitSet(new int[] { 0xFFFFFFFF, 0x3 }, 34);
		BitSet b = new BitSet(new int[] { 0x0000F00F }, 20);
		BitSet c = BitSet.intersect(a, b);
		assertEquals(20, c.length());
		assertEquals(8, c.bitCount());
		assertEquals(0x0000F00F, c.words()[0]);
		IntList seq = new IntList(4);
		seq.addAll(new int[] { 0, 33, 40, 33 });
		BitSet d = BitSet.intersectWith(a, seq);
		assertEquals(34, d.length());
		assertEquals(2, d.bitCount());
		IntBitSet bits = new IntBitSet(8);
		bits.set(70); // grows past nbits
		bits.add(3);
		seq.clear();
		bits.mergeInto(seq);
		assertArrayEquals(new int[] { 3, 70 }, seq.toArray());
	}

	@Test
	public void cacheEvictsLeastRecentlyUsed() {
		IntKeyCache cache = new IntKeyCache(7, 3);
		cache.put(1, "a");
		cache.put(2, "b");
		cache.put(3, "c");
		assertEquals("a", cache.get(1)); // 2 is now the least recently used
		cache.put(4, "d");
		assertEquals(3, cache.size());
		assertNull(cache.get(2));
		assertEquals("a", cache.get(1));
		assertEquals("d", cache.remove(4));
	}

	@Test
	public void lobStateIsFifoAcrossGrowth() {
		LobState q = new LobState();
		for (int i = 0; i < 10; i++) {
			q.add(i);
		}
		for (int i = 0; i < 8; i++) {
			assertEquals(i, q.poll());
		}
		for (int i = 10; i < 40; i++) {
			q.add(i); // wraps around, then grows
		}
		for (int i = 8; i < 40; i++) {
			assertEquals(i, q.poll());
		}
		assertNull(q.poll());
	}
}
