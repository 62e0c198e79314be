package com.valsalia.sql.common;

import com.valsalia.concurrent.CacheSettings;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Date;

import com.valsalia.global.ObjectList;

/**
 * A database that a server offers: its URL, whether it starts with the server (auto-run) and
 * whether errors are written to a log file. A connection that the server opens for the service
 * is bound to it with event 200 (CallInterface.connect) and reports its later events to it.
 * <P>
 * This base serves databases without a server of their own; sql.server.RmiConnection starts a
 * socket or RMI server for a URL with a host.
 */
public class RemoteService extends AbstractNamedItem implements DatabaseItem, TransactionSource, ConnectionProperties {

	private final int id;

	private final int sequence;

	private final int priority;

	protected CacheSettings connectionInfo;

	private final ConnectionProperties listener;

	/** 0 unknown, 1 running, 3 stopped. */
	protected int state = 0;

	private final ObjectList connections = new ObjectList();

	public RemoteService(int id, int sequence, int priority, CacheSettings info, ConnectionProperties listener,
			String name, boolean autoRun, boolean logEnabled, String logFile) {
		super(name, autoRun, logEnabled, logFile);
		this.id = id;
		this.sequence = sequence;
		this.priority = priority;
		this.connectionInfo = info;
		this.listener = listener;
	}

	public int getId() {
		return id;
	}

	public int getSequence() {
		return sequence;
	}

	public int getPriority() {
		return priority;
	}

	public String getUrl() {
		return connectionInfo.name;
	}

	public boolean isAutoRun() {
		return isFlag();
	}

	public boolean isLogEnabled() {
		return isSuffixed();
	}

	public String getLogFile() {
		return getSuffix();
	}

	/**
	 * @return the name of the service: its URL without properties, or for the RMI form the name
	 *     it is bound under
	 */
	public String getConnectionName() {
		return connectionInfo.type == 3 ? bindName(connectionInfo) : connectionInfo.name;
	}

	/**
	 * @return the RMI name of a URL of the form prefixrmi://host:port/database
	 */
	public static String bindName(CacheSettings info) {
		return "//" + info.rmiHost + ":" + info.port + "/" + info.key;
	}

	public CacheSettings getConnectionInfo() {
		return connectionInfo;
	}

	public CacheSettings getServiceInfo() {
		return connectionInfo;
	}

	public ConnectionProperties getTransactionHandler() {
		return listener;
	}

	public DatabaseItem getDatabaseItem() {
		return this;
	}

	public void start() throws SQLException {
		state = 1;
		doTransaction(100, this);
	}

	/**
	 * Closes the connections of the service.
	 */
	public void stop() throws SQLException {
		state = 3;
		Object[] open;
		synchronized (connections) {
			open = connections.toArray();
		}
		for (int i = 0; i < open.length; i++) {
			try {
				((RemoteChannel) open[i]).close();
			}
			catch (SQLException e) {
				recordError(e);
			}
		}
		doTransaction(101, this);
	}

	public boolean isRunning() throws SQLException {
		return state == 1;
	}

	/**
	 * @return true while the service has connections
	 */
	public boolean isBusy() throws SQLException {
		synchronized (connections) {
			return connections.size() > 0;
		}
	}

	/**
	 * Drops the connections that were closed without reporting it.
	 */
	public void heartbeat() throws SQLException {
		synchronized (connections) {
			for (int i = connections.size() - 1; i >= 0; i--) {
				Object c = connections.get(i);
				if (c instanceof java.sql.Connection && ((java.sql.Connection) c).isClosed()) {
					connections.removeAt(i);
				}
			}
		}
	}

	public ConnectionItem findConnection(int connectionId) {
		synchronized (connections) {
			for (int i = 0; i < connections.size(); i++) {
				ConnectionItem c = (ConnectionItem) connections.get(i);
				if (c.getId() == connectionId) {
					return c;
				}
			}
			return null;
		}
	}

	public RemoteChannel getChannel(int connectionId) {
		return (RemoteChannel) findConnection(connectionId);
	}

	public ConnectionContext getConnection(int connectionId) {
		return (ConnectionContext) findConnection(connectionId);
	}

	public int[] getConnectionIds() {
		synchronized (connections) {
			int[] ids = new int[connections.size()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = ((ConnectionItem) connections.get(i)).getId();
			}
			return ids;
		}
	}

	/**
	 * Appends the error to the log file when the log is enabled.
	 */
	public void recordError(SQLException e) {
		if (isLogEnabled() && getLogFile() != null && getLogFile().length() > 0) {
			try (PrintWriter out = new PrintWriter(new FileWriter(getLogFile(), true))) {
				out.println(new Date() + " " + getName() + ": " + e);
			}
			catch (IOException io) {
				System.err.println(e);
			}
		}
	}

	/**
	 * Binds a new connection (200) and unbinds a closed one (201), then hands the event on to the
	 * listener.
	 */
	public void doTransaction(int action, Transaction arg) throws SQLException {
		if (arg instanceof ConnectionContext) {
			ConnectionContext c = (ConnectionContext) arg;
			synchronized (connections) {
				if (action == 200 && !connections.contains(c)) {
					// the connection runs in the server: it keeps its statements for the remote
					// client, counts queries at the server's step, and reports to the service
					c.setService(this);
					c.props.serverMode = true;
					c.transactionListener = this;
					connections.add(c);
				}
				else if (action == 201) {
					connections.removeElement(c);
				}
			}
		}
		if (listener != null) {
			listener.doTransaction(action, arg);
		}
	}
}
