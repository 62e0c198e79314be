package com.valsalia.global;

/**
 * A growable set of non-negative ints held as bits, 32 a word with the lowest bit first.
 * <P>
 * As an IntProcedure it sets each int passed to add. Not synchronized.
 */
public class IntBitSet implements IntProcedure {

	private int[] words;

	/**
	 * @param nbits the expected largest value plus one; larger values still fit
	 */
	public IntBitSet(int nbits) {
		words = new int[(Math.max(nbits, 1) + 31) >>> 5];
	}

	public void set(int bit) {
		int w = bit >>> 5;
		if (w >= words.length) {
			words = ArrayUtil.copyIntsRange(words, 0, words.length, Math.max(w + 1, words.length * 2));
		}
		words[w] |= 1 << (bit & 31);
	}

	/** Same as set: the IntProcedure callback. */
	public void add(int bit) {
		set(bit);
	}

	public void clear(int bit) {
		int w = bit >>> 5;
		if (w < words.length) {
			words[w] &= ~(1 << (bit & 31));
		}
	}

	/**
	 * Sets every bit that is set in other.
	 */
	public void or(IntBitSet other) {
		int[] o = other.words;
		if (o.length > words.length) {
			words = ArrayUtil.copyIntsRange(words, 0, words.length, o.length);
		}
		for (int i = 0; i < o.length; i++) {
			words[i] |= o[i];
		}
	}

	/**
	 * Sets the bit of every value in list.
	 */
	public void addAll(IntList list) {
		for (int i = 0; i < list.size(); i++) {
			set(list.get(i));
		}
	}

	/** Same as addAll. */
	public void setAll(IntList list) {
		addAll(list);
	}

	/**
	 * Passes each set bit to procedure, in rising order.
	 */
	public void forEach(IntProcedure procedure) {
		int[] ws = words;
		for (int i = 0; i < ws.length; i++) {
			int w = ws[i];
			while (w != 0) {
				int b = Integer.numberOfTrailingZeros(w);
				w &= w - 1;
				procedure.add((i << 5) + b);
			}
		}
	}

	/**
	 * Adds each set bit to collection, in rising order.
	 */
	public void forEach(IntCollection collection) {
		int[] ws = words;
		for (int i = 0; i < ws.length; i++) {
			int w = ws[i];
			while (w != 0) {
				int b = Integer.numberOfTrailingZeros(w);
				w &= w - 1;
				collection.add((i << 5) + b);
			}
		}
	}

	/**
	 * Appends each set bit to list, in rising order.
	 */
	public void mergeInto(IntList list) {
		forEach((IntCollection) list);
	}
}
