package com.valsalia.concurrent;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A pooled, shared resource: the users of a {@link KeyedPool} entry attach to it and release it;
 * when the last user has released it, it is closed after a delay unless a new user comes.
 */
public abstract class Handle extends StateHandle {

	/** The open resource; null once the handle is closed. */
	protected Object resource = this;

	/**
	 * @param name      the pool key
	 * @param path      the path or table name of the resource
	 * @param lockMode  the access mode it was opened with
	 * @param option    a further option of the subclass
	 * @param delay     the default delay of the close after the last release, in ms
	 */
	protected Handle(String name, String path, int lockMode, int option, int delay) throws SQLException {
		super(name, path, lockMode, option, delay);
	}

	protected void afterClose() {
		resource = null;
	}

	/**
	 * Readies the handle for a user who attached with these options.
	 *
	 * @return true when something had to be done
	 */
	public boolean prepare(int options) throws SQLException {
		return false;
	}

	public boolean changeState(int newState) throws SQLException {
		return false;
	}

	protected String getTypeName() {
		return "handle";
	}

	/**
	 * @return a text for the listings of open handles
	 */
	protected String getLockState() {
		if (isClosed()) {
			return "CLOSED";
		}
		return isIdle() ? "idle" : "in use";
	}

	/**
	 * @return the handle's contents for the admin listings; null when it has none
	 */
	public ResultSet openResultSet() throws SQLException {
		return null;
	}

	/**
	 * Frees what the handle holds open.
	 */
	protected void closeResources() throws SQLException {
	}

	public void close() throws SQLException {
		closeResources();
	}

	/**
	 * Gives a use back; the last one schedules the close after delayMillis (0 for the default
	 * delay, negative to close at once).
	 */
	public void release(int mode, int delayMillis) throws SQLException {
		if (detach()) {
			scheduleClose(delayMillis);
		}
	}

	/**
	 * Puts the handle into a state; state 1 (idle) drops every user and schedules the close after
	 * delayMillis as release does.
	 */
	public void setState(int state, int delayMillis) throws SQLException {
		if (state == STATE_IDLE) {
			detachAll();
			scheduleClose(delayMillis);
		}
	}
}
