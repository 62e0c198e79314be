package com.valsalia.global;

/**
 * A fixed-length bitmap held in int words, 32 bits a word with the lowest bit first (the layout
 * IntSets.getBit reads).
 */
public class BitSet {

	private final int[] words;

	/** Number of bits. */
	private final int nbits;

	/**
	 * @param words the bitmap; used as is, not copied. It must hold at least (nbits + 31) / 32
	 *        words.
	 * @param nbits the number of bits
	 */
	public BitSet(int[] words, int nbits) {
		if (nbits < 0 || words.length < (nbits + 31) >>> 5) {
			throw new IllegalArgumentException("nbits: " + nbits + ", words: " + words.length);
		}
		this.words = words;
		this.nbits = nbits;
	}

	/**
	 * @return the number of bits
	 */
	public int length() {
		return nbits;
	}

	/**
	 * @return the number of bytes the bits fill, rounded up
	 */
	public int byteLength() {
		return (nbits + 7) >>> 3;
	}

	/**
	 * @return the number of set bits below length()
	 */
	public int bitCount() {
		int n = 0;
		for (int i = 0; i < nbits >>> 5; i++) {
			n += Integer.bitCount(words[i]);
		}
		if ((nbits & 31) != 0) {
			n += Integer.bitCount(words[nbits >>> 5] & ((1 << (nbits & 31)) - 1));
		}
		return n;
	}

	/**
	 * @return the live word array
	 */
	public int[] words() {
		return words;
	}

	/**
	 * @return a new set, as long as the shorter input, with the bits set in both
	 */
	public static BitSet intersect(BitSet a, BitSet b) {
		int nbits = Math.min(a.nbits, b.nbits);
		int[] res = new int[(nbits + 31) >>> 5];
		for (int i = 0; i < res.length; i++) {
			res[i] = a.words[i] & b.words[i];
		}
		if ((nbits & 31) != 0) {
			// Clears the bits past the end in the last word.
			res[res.length - 1] &= (1 << (nbits & 31)) - 1;
		}
		return new BitSet(res, nbits);
	}

	/**
	 * @return a new set as long as a, with the bits of a whose index is in seq
	 */
	public static BitSet intersectWith(BitSet a, IntSequence seq) {
		int[] res = new int[(a.nbits + 31) >>> 5];
		for (int i = 0; i < seq.size(); i++) {
			int index = seq.get(i);
			if (index >= 0 && index < a.nbits && IntSets.getBit(a.words, index) == 1) {
				res[index >>> 5] |= 1 << (index & 31);
			}
		}
		return new BitSet(res, a.nbits);
	}
}
