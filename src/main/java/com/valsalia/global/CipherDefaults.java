package com.valsalia.global;

/**
 * Shared constant arrays and default keys. The empty arrays are single instances that callers
 * compare by identity.
 */
public final class CipherDefaults {

	private CipherDefaults() {
	}

	public static final byte[] EMPTY_BYTES = new byte[0];

	public static final char[] EMPTY_CHARS = new char[0];

	public static final int[] EMPTY_INT_ARRAY = new int[0];

	/**
	 * Key of a whole-table lock in a table's lock cache, told apart from row ids by identity.
	 */
	public static final byte[] TABLE_LOCK_KEY = new byte[0];

	/**
	 * Key of BlockCipher.createCipher when none is given.
	 */
	public static final byte[] DEFAULT_CRYPT_KEY = { 0x5a, 0x3c, 0x71, 0x0e, 0x2b, 0x69, 0x47, 0x18 };

	/**
	 * Key of the admin handshake when no password is given; client and server use the same.
	 */
	public static final byte[] DEFAULT_KEY = { 0x33, 0x1d, 0x62, 0x4f, 0x08, 0x7a, 0x25, 0x56 };
}
