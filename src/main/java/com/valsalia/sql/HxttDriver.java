package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.ConnectionProperties;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Base of the drivers. A driver stands for one row of SQLState.Driver_Infos: column 1 of the row
 * is the URL prefix it accepts, and SQLState.Version_Infos gives its version.
 * <P>
 * The main driver of a product (an odd row) serves local databases through the embedded driver of
 * the product (the next row), and databases of a remote server ("prefix//host:port/database")
 * through the remote driver (row 0). An embedded driver overrides {@link #connect} to build its
 * connection. The URL syntax is described in ConnectionUrl.
 */
public abstract class HxttDriver implements Driver {

	/** Row of SQLState.Driver_Infos this driver serves. */
	protected final int driverType;

	/** The listener handed to every new embedded connection, or null. */
	private static volatile ConnectionProperties logger;

	/** Names and descriptions of the connection properties reported by getPropertyInfo. */
	private static final String[][] PROPERTIES = {
			{ "password", "Database password." },
			{ "charSet", "Character set of text in the database." },
			{ "lockTimeout", "Milliseconds to wait for a lock (default 1000)." },
			{ "delayedClose", "Seconds an idle file stays open (default 2)." },
			{ "maxIdleTime", "Seconds an idle cached statement stays open; negative disables the cache (default 30)." },
			{ "maxCacheSize", "Cache size of a database (default 4096)." },
			{ "tmpdir", "Folder of temporary files." },
			{ "readOnlyMode", "true opens the database read-only." },
	};

	/**
	 * @param driverType row of SQLState.Driver_Infos; no checked exception, so a static block can
	 *                   create the driver
	 */
	protected HxttDriver(int driverType) {
		this.driverType = driverType;
	}

	/**
	 * Registers the driver with the DriverManager. A failure is printed to the log stream of the
	 * DriverManager, or to standard error, and not thrown, so the method can run in a static block.
	 */
	public static void register(HxttDriver driver) {
		try {
			DriverManager.registerDriver(driver);
		}
		catch (SQLException e) {
			if (DriverManager.getLogWriter() != null) {
				DriverManager.getLogWriter().println("Failed to register " + driver.getClass().getName() + ": " + e);
			}
			else {
				System.err.println("Failed to register " + driver.getClass().getName() + ": " + e);
			}
		}
	}

	/**
	 * @return the transaction listener handed to every new embedded connection, or null
	 */
	public static ConnectionProperties getLogger() {
		return logger;
	}

	/**
	 * Sets the transaction listener handed to every connection opened later, for example the
	 * listener of an administration tool; null removes it.
	 */
	public static void setLogger(ConnectionProperties listener) {
		logger = listener;
	}

	/**
	 * Parses a URL of any driver row.
	 *
	 * @return the settings, or null when no driver accepts the URL or it is malformed
	 */
	public static CacheSettings parseConnectionInfo(String url) {
		int row = ConnectionUrl.driverRowOf(url == null ? null : url.trim());
		if (row < 0) {
			return null;
		}
		try {
			return ConnectionUrl.parse(row, url.trim(), null);
		}
		catch (SQLException e) {
			return null;
		}
	}

	public boolean acceptsURL(String url) throws SQLException {
		return ConnectionUrl.accepts(driverType, url == null ? null : url.trim());
	}

	/**
	 * @return true for the row of an embedded driver, which builds connections itself
	 */
	protected boolean isEmbedded() {
		return driverType > 0 && driverType % 2 == 0;
	}

	/**
	 * Returns null for a URL of another driver. A remote URL goes to the remote driver; a local
	 * one to the embedded driver of the product with the embedded prefix.
	 */
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		url = url.trim();
		CacheSettings settings = ConnectionUrl.parse(driverType, url, info);
		// A server opens the database of a remote URL itself: the request of the remote driver
		// carries the sub-protocol (CallInterface.connect).
		if ((settings.host != null || settings.rmiHost != null)
				&& settings.properties.getProperty("hxtt.jdbc.subprotocol") == null) {
			return SQLState.getConnection(SQLState.REMOTE_Offset, url, info);
		}
		if (isEmbedded() || driverType + 1 >= SQLState.Driver_Infos.length) {
			throw SQLState.SQLException("No local connection for " + url, SQLState.C_Connection_Exception);
		}
		String embeddedUrl = SQLState.Driver_Infos[driverType + 1][SQLState.URL_Offset]
				+ url.substring(SQLState.Driver_Infos[driverType][SQLState.URL_Offset].length());
		return SQLState.getConnection(driverType + 1, embeddedUrl, info);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		Properties merged = info;
		if (acceptsURL(url)) {
			merged = ConnectionUrl.parse(driverType, url.trim(), info).properties;
		}
		DriverPropertyInfo[] result = new DriverPropertyInfo[PROPERTIES.length];
		for (int i = 0; i < PROPERTIES.length; i++) {
			result[i] = new DriverPropertyInfo(PROPERTIES[i][0],
					merged == null ? null : merged.getProperty(PROPERTIES[i][0]));
			result[i].description = PROPERTIES[i][1];
			result[i].required = false;
		}
		result[PROPERTIES.length - 1].choices = new String[] { "true", "false" };
		return result;
	}

	public int getMajorVersion() {
		return SQLState.Version_Infos[driverType][SQLState.Major_Version_Offset];
	}

	public int getMinorVersion() {
		return SQLState.Version_Infos[driverType][SQLState.Minor_Version_Offset];
	}

	/**
	 * @return false: the SQL of file databases is not full SQL-92 entry level
	 */
	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("getParentLogger");
	}
}
