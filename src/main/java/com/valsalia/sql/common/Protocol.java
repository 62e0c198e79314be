package com.valsalia.sql.common;

/**
 * Request codes of the remote protocol and the ids handed out by the server.
 */
public final class Protocol {

	private static int lastSequence = 0;

	private Protocol() {
	}

	/**
	 * @return the next id of a service or server object, never 0
	 */
	public static synchronized int nextSequence() {
		if (lastSequence == Integer.MAX_VALUE) {
			lastSequence = 0;
		}
		return ++lastSequence;
	}

	/**
	 * @return true for a request that controls a connection, statement or result set (closing it,
	 *     its warnings and settings, transactions, creating statements, cursor moves): it runs
	 *     in turn on the dispatcher thread
	 */
	public static boolean isControl(int code) {
		return code < 0x4001 || code > 0x4002;
	}

	/**
	 * @return true for a request that must not run beside others of its connection; the
	 *     executions (16385, 16386) are the only ones that may run on a thread of their own
	 */
	public static boolean isRestricted(int code) {
		return code != 0x4001 && code != 0x4002;
	}
}
