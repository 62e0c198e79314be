package com.valsalia.sql.server;

/**
 * The session of a remote console on a ChannelServer; requests with its 2-byte id as target go to
 * the admin handler.
 */
public class Stoppable {

	private static short lastId = 0;

	private final ChannelServer server;

	private final short id;

	public Stoppable(ChannelServer server) {
		this.server = server;
		synchronized (Stoppable.class) {
			if (++lastId <= 0) {
				lastId = 1;
			}
			id = lastId;
		}
	}

	public short getId() {
		return id;
	}

	/**
	 * Ends the session (request 4099 of the console).
	 */
	public void shutdown() {
		server.removeSession(this);
	}
}
