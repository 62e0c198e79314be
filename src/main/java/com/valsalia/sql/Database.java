package com.valsalia.sql;

import com.valsalia.global.ObjectList;

import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * The event side of a pooled connection: the listeners of its connection and statement events.
 * The wrappers of its logical connection report to it through {@link #handleError(SQLException)}.
 */
public abstract class Database implements PooledConnection {

	/** The registered listeners; synchronize on it to read or change them. */
	protected final Registry registry = new Registry();

	/** The connection and statement event listeners of a pooled connection. */
	protected static final class Registry {

		private final ObjectList connectionListeners = new ObjectList();

		private final ObjectList statementListeners = new ObjectList();

		int listenerCount() {
			return connectionListeners.size() + statementListeners.size();
		}

		void clearListeners() {
			connectionListeners.clear();
			statementListeners.clear();
		}
	}

	public void addConnectionEventListener(ConnectionEventListener listener) {
		synchronized (registry) {
			if (listener != null && !registry.connectionListeners.contains(listener))
				registry.connectionListeners.add(listener);
		}
	}

	public void removeConnectionEventListener(ConnectionEventListener listener) {
		synchronized (registry) {
			registry.connectionListeners.removeElement(listener);
		}
	}

	public void addStatementEventListener(StatementEventListener listener) {
		synchronized (registry) {
			if (listener != null && !registry.statementListeners.contains(listener))
				registry.statementListeners.add(listener);
		}
	}

	public void removeStatementEventListener(StatementEventListener listener) {
		synchronized (registry) {
			registry.statementListeners.removeElement(listener);
		}
	}

	/**
	 * Told by the logical connection's wrappers: null when the application closed the logical
	 * connection, else the error one of its calls threw.
	 */
	protected void handleError(SQLException e) {
		if (e == null)
			notifyConnectionClosed(new ConnectionEvent(this));
		else
			fireConnectionError(e);
	}

	protected void fireConnectionError(SQLException e) {
		notifyConnectionError(new ConnectionEvent(this, e));
	}

	protected void notifyConnectionClosed(ConnectionEvent event) {
		Object[] listeners;
		synchronized (registry) {
			listeners = registry.connectionListeners.toArray();
		}
		for (int i = 0; i < listeners.length; i++)
			((ConnectionEventListener) listeners[i]).connectionClosed(event);
	}

	protected void notifyConnectionError(ConnectionEvent event) {
		Object[] listeners;
		synchronized (registry) {
			listeners = registry.connectionListeners.toArray();
		}
		for (int i = 0; i < listeners.length; i++)
			((ConnectionEventListener) listeners[i]).connectionErrorOccurred(event);
	}
}
