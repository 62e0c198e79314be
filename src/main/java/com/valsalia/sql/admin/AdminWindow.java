package com.valsalia.sql.admin;

import com.valsalia.sql.common.ConnectionProperties;
import com.valsalia.sql.common.NamedItem;
import com.valsalia.sql.common.RemoteService;
import com.valsalia.sql.common.Transaction;
import com.valsalia.sql.common.TransactionSource;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * A window of the admin runtime. It listens to the runtime's events while it is open: services
 * added (102) and removed (103) change the URL list, and every event about a service, a connection
 * or an open table goes to {@link #doTransaction(int, TransactionSource)}.
 */
public abstract class AdminWindow extends JFrame implements ConnectionProperties, ServerConfigChangeHandle {
	private static final Vector<AdminWindow> windows = new Vector<AdminWindow>();

	private static final Services services = new Services();

	protected AdminWindow() {
		windows.add(this);
		if (AdminRuntime.context != null) {
			AdminRuntime.context.addListener(this);
		}
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent event) {
				detach(event);
			}

			public void windowActivated(WindowEvent event) {
				handleWindowEvent(event);
			}
		});
	}

	/** @return the open admin windows */
	protected static Vector<AdminWindow> getAdminWindows() {
		return windows;
	}

	/** @return the open admin window with the given title, or null */
	protected AdminWindow findWindow(String title) {
		synchronized (windows) {
			for (AdminWindow window : windows) {
				if (title.equals(window.getTitle())) {
					return window;
				}
			}
		}
		return null;
	}

	/** Stops listening to the runtime and closes the window. */
	protected void detach(Object cause) {
		windows.remove(this);
		if (AdminRuntime.context != null) {
			AdminRuntime.context.removeListener(this);
		}
		dispose();
	}

	/** @return the services of the administered server */
	protected Services getUrlList() {
		return services;
	}

	/** @return what tells whether a service runs */
	protected Services getMonitor() {
		return services;
	}

	public void doTransaction(int event, Transaction arg) throws SQLException {
		if (Math.abs(event) == 102) {
			onConnectionChanged(ServerConfigChangeSource.CHANGE_ADD, (NamedItem) arg);
		} else if (Math.abs(event) == 103) {
			onConnectionChanged(ServerConfigChangeSource.CHANGE_REMOVE, (NamedItem) arg);
		}
		if (arg instanceof TransactionSource && ((TransactionSource) arg).getDatabaseItem() != null) {
			doTransaction(event, (TransactionSource) arg);
		}
	}

	public abstract void doTransaction(int event, TransactionSource node) throws SQLException;

	protected abstract void handleWindowEvent(WindowEvent event);

	/**
	 * The services of the admin runtime's registry, by position and by name.
	 */
	protected static class Services {
		public int size() {
			return AdminRuntime.server == null ? 0 : AdminRuntime.server.size();
		}

		public NamedItem get(int index) {
			return (NamedItem) AdminRuntime.server.get(index);
		}

		public NamedItem find(String name) {
			return AdminRuntime.server == null ? null : AdminRuntime.server.findByName(name);
		}

		public boolean isOnline(NamedItem item) {
			try {
				return ((RemoteService) item).isRunning();
			} catch (SQLException e) {
				return false;
			}
		}
	}
}
