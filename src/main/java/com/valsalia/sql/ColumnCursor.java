package com.valsalia.sql;

import com.valsalia.global.BitSet;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.IntSets;

/**
 * The row ids of a bitmap as a result: the indexes of its set bits in rising order. A shared
 * bitmap is copied before the first change.
 */
class ColumnCursor extends Result {

	private BitSet bits;

	ColumnCursor(BitSet bits, boolean shared) {
		super(shared, 0);
		this.bits = bits;
	}

	public int size() {
		return bits.bitCount();
	}

	/**
	 * @return the index of set bit number r, counted from 0; -1 past the last
	 */
	protected int intAt(int r) {
		int[] words = bits.words();
		for (int i = 0, n = bits.length(); i < n; i++) {
			if (IntSets.getBit(words, i) == 1 && r-- == 0) {
				return i;
			}
		}
		return -1;
	}

	private void ensureOwn() {
		if (shared) {
			bits = new BitSet(bits.words().clone(), bits.length());
			shared = false;
		}
	}

	private void setBit(int id, boolean on) {
		if (id < 0 || id >= bits.length()) {
			return;
		}
		ensureOwn();
		if (on) {
			bits.words()[id >>> 5] |= 1 << (id & 31);
		} else {
			bits.words()[id >>> 5] &= ~(1 << (id & 31));
		}
	}

	/** Removes the row id at position. */
	public synchronized void removeAt(int position) {
		setBit(intAt(position), false);
	}

	/** Replaces the row id at r with the one of bytes. */
	public synchronized void setBytesAt(int r, byte[] bytes) {
		setBit(intAt(r), false);
		setBit(ByteConverter.toInt(bytes), true);
	}

	/** Adds the row id of bytes. */
	public synchronized void addBytes(byte[] buff) {
		setBit(ByteConverter.toInt(buff), true);
	}

	/** Adds row id count. */
	public synchronized void addInt(int count) {
		setBit(count, true);
	}
}
