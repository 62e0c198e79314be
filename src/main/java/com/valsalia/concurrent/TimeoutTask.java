package com.valsalia.concurrent;

import com.valsalia.global.SQLState;
import com.valsalia.global.StateListener;

import java.sql.SQLException;

/**
 * Monitor of one running statement. A {@link com.valsalia.global.TimerQueue} fires it when the
 * query timeout has passed; the statement's work loops call {@link #flush()}, which then aborts
 * the statement. cancel() stops the monitor once the statement is done.
 */
public class TimeoutTask implements StateListener {

	/** The state a timer fires the task with. */
	public static final int STATE_TIMEOUT = 1;

	private final String sql;

	private volatile boolean cancelled = false;

	private volatile boolean timedOut = false;

	/**
	 * @param sql the statement's text, for the error message; may be empty
	 */
	public TimeoutTask(String sql) {
		this.sql = sql;
	}

	/**
	 * Marks the statement as running: a timeout from now on aborts it.
	 */
	public void start() {
		cancelled = false;
	}

	/**
	 * Marks the statement as done: a later timeout is ignored.
	 */
	public void cancel() {
		cancelled = true;
	}

	/**
	 * @return true when the timeout has passed while the statement was running
	 */
	public boolean isTimedOut() {
		return timedOut && !cancelled;
	}

	/**
	 * Checkpoint of the statement's work: throws once the timeout has passed.
	 */
	public void flush() throws SQLException {
		if (isTimedOut()) {
			throw SQLState.SQLException("Query timeout: the statement has been running beyond its time limit"
					+ (sql == null || sql.length() == 0 ? "." : ": " + sql), SQLState.C_Timeout_Expired);
		}
	}

	/**
	 * The timer's event: the timeout has passed.
	 */
	public void handleEvent(int state) {
		if (state == STATE_TIMEOUT && !cancelled) {
			timedOut = true;
		}
	}

	public boolean isEventEnabled(int state) {
		return !cancelled;
	}

	public String toString() {
		return sql;
	}
}
