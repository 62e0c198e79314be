package com.valsalia.concurrent;

/**
 * The access modes of files and tables: 0 exclusive write, 1 exclusive read/write, 2 shared write,
 * 3 shared read/write, 4 exclusive read, 5 and 6 shared read.
 */
public final class AccessModes {

	private AccessModes() {
	}

	/**
	 * @return true for the modes that write (0 to 3), which open their files "rw"
	 */
	public static boolean isWriteMode(int mode) {
		return mode >= 0 && mode <= 3;
	}
}
