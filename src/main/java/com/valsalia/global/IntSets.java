package com.valsalia.global;

/**
 * Static helpers over int arrays used as sets and bitmaps.
 */
public final class IntSets {

	private IntSets() {
	}

	/**
	 * @return How often value occurs in arr
	 */
	public static int countOf(int[] arr, int value) {
		int n = 0;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == value) {
				n++;
			}
		}
		return n;
	}

	/**
	 * @return Bit index of the bitmap held in words (32 bits a word, lowest bit first), 0 or 1
	 */
	public static int getBit(int[] words, int index) {
		return (words[index >>> 5] >>> (index & 31)) & 1;
	}
}
