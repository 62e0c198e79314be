package com.valsalia.global;

/**
 * Zero values of SQL types, returned as neutral operands.
 */
public final class DefaultValues {

	private DefaultValues() {
	}

	/** Empty binary value, the shared {@link CipherDefaults#EMPTY_BYTES}. */
	public static final byte[] EMPTY_BINARY = CipherDefaults.EMPTY_BYTES;

	/** Empty LONGVARCHAR value (held as char[]), the shared {@link CipherDefaults#EMPTY_CHARS}. */
	public static final char[] EMPTY_LONG_VARCHAR = CipherDefaults.EMPTY_CHARS;

	public static final Long BIGINT_0 = Long.valueOf(0L);
}
