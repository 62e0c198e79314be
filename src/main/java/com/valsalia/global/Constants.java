package com.valsalia.global;

/**
 * Shared constant values of the SQL engine.
 */
public final class Constants {

	private Constants() {
	}

	/**
	 * Result of statements that change no rows (transaction and savepoint statements): an update
	 * count of 0.
	 */
	public static final Integer EMPTY_RESULT = Integer.valueOf(0);

	/** The shared empty byte array, the same instance as {@link CipherDefaults#EMPTY_BYTES}. */
	public static final byte[] EMPTY_BYTES = CipherDefaults.EMPTY_BYTES;

	/** Option of a new temporary index file (IndexFile constructor). */
	public static final int INDEX_OPTION = 0;

	public static final Integer INT_0 = Integer.valueOf(0);

	public static final Integer INT_1 = Integer.valueOf(1);
}
