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

	/**
	 * Field layout of the key records that build a disk index: one 4-byte field (the row number)
	 * after the key. Passed as the fieldLengths of SortBuffer; not a table of primes despite the
	 * name.
	 */
	public static final int[] primes = { 4 };

	/**
	 * COLUMN_SIZE reported by getColumns for long and LOB columns, which have no fixed length.
	 */
	public static final Integer NO_LENGTH = Integer.valueOf(Integer.MAX_VALUE);

	/**
	 * DATA_TYPE reported by getColumns: the driver's own type codes become their java.sql.Types
	 * counterpart (1112 currency, 1113 graphics, 1114 OLE, 1115 character, 1116 unsigned byte,
	 * named SMALLINT, 1117 GUID, 1118 complex); standard codes pass unchanged.
	 */
	public static int typeCode(int sqlType) {
		switch (sqlType) {
		case 1112:
			return java.sql.Types.DECIMAL;
		case 1113:
		case 1114:
			return java.sql.Types.LONGVARBINARY;
		case 1115:
			return java.sql.Types.CHAR;
		case 1116:
			return java.sql.Types.SMALLINT;
		case 1117:
			return java.sql.Types.BINARY;
		case 1118:
			return java.sql.Types.JAVA_OBJECT;
		default:
			return sqlType;
		}
	}
}
