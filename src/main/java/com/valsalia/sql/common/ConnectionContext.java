package com.valsalia.sql.common;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.ObjectList;

import java.sql.SQLException;
import java.util.Vector;

/**
 * What every connection has, whatever it connects to: its settings, its transaction listener, the
 * text of the statement it runs, and the service it belongs to when it runs inside a server. The
 * connection is itself the argument of its connection events.
 */
public abstract class ConnectionContext implements CommonConnection, ConnectionItem, RemoteChannel {

	private static final Object idLock = new Object();
	private static int lastId = 0;

	/** The connection settings. */
	protected CacheSettings props;

	/** Receives the connection events, or null. */
	protected ConnectionProperties transactionListener;

	/** The tables the connection's session keeps open (shown by administration tools). */
	protected ObjectList cachedStatements = new ObjectList();

	private final int id;

	private Object service;

	private volatile String currentSql;

	/** When a remote client last used the connection. */
	protected volatile long lastTouched;

	protected ConnectionContext(CacheSettings props, ConnectionProperties listener) {
		this.props = props;
		this.transactionListener = listener;
		synchronized (idLock) {
			if (lastId == Integer.MAX_VALUE) {
				lastId = 0;
			}
			id = ++lastId;
		}
	}

	/**
	 * @return a number that tells this connection from the others of the JVM
	 */
	public int getId() {
		return id;
	}

	public abstract void close() throws SQLException;

	/**
	 * Keeps the open tables (cachedStatements) in step with events 300 and 301, then sends the
	 * event to the listener, if there is one.
	 */
	public void doTransaction(int action, Transaction arg) throws SQLException {
		if (action == 300 || action == 301) {
			synchronized (cachedStatements) {
				if (action == 300) {
					cachedStatements.add(arg);
				} else {
					cachedStatements.removeElement(arg);
				}
			}
		}
		ConnectionProperties listener = transactionListener;
		if (listener != null) {
			listener.doTransaction(action, arg);
		}
	}

	/**
	 * Records the text of the statement about to run, for getCurrentSql.
	 */
	protected void traceSql(String sql) {
		currentSql = sql;
	}

	/**
	 * @return the text of the statement run last, or null
	 */
	public String getCurrentSql() {
		return currentSql;
	}

	/**
	 * @return the server-side service this connection belongs to, or null
	 */
	public Object getService() {
		return service;
	}

	public void setService(Object service) {
		this.service = service;
	}

	/**
	 * @return the service of the server this connection belongs to, or null
	 */
	public RemoteService getRemoteService() {
		return (RemoteService) service;
	}

	public DatabaseItem getDatabaseItem() {
		return getRemoteService();
	}

	/**
	 * Records the time of the last request from a remote client.
	 */
	public void touch() {
		lastTouched = System.currentTimeMillis();
	}

	public int getPosition() {
		return getNestingLevel();
	}

	/**
	 * @return the service name and user, as a console lists a new connection
	 */
	public Object getPendingValues() {
		return new String[] { getServiceName(),
				props == null || props.properties == null ? null : props.properties.getProperty("user") };
	}

	/**
	 * @return the text of the statement run last
	 */
	public Object getCanceledValues() {
		return getCurrentSql();
	}

	/**
	 * @return the name of the service the connection belongs to: the connection name of its
	 *     settings
	 */
	public String getServiceName() {
		return props == null ? null : props.name;
	}

	/**
	 * @return how deep this connection is nested in the work of another connection; 0 for a
	 *     connection of its own
	 */
	protected int getNestingLevel() {
		return 0;
	}

	/**
	 * @return an option given as an int connection property; this base has none and returns the
	 *     default
	 * @param serverSide true when asked for by the server side
	 * @param defaultValue the value without the option
	 */
	public int getIntOption(boolean serverSide, int defaultValue) {
		return defaultValue;
	}

	/**
	 * @return the tables opened through this connection, as administration tools list them; empty
	 *     here
	 */
	public Vector getAccessTables() {
		return new Vector();
	}

	/**
	 * @return the physical tables in use by this connection; empty here
	 */
	public Vector getPhysicalTables() {
		return new Vector();
	}

	/**
	 * Called by a request queue of this connection once its last pending statement has finished;
	 * this base keeps no queue.
	 * @param queue the queue that has gone idle
	 */
	public void releaseQueue(Object queue) {
	}
}
