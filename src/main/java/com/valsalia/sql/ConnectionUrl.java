package com.valsalia.sql;

import com.valsalia.concurrent.BlockLock;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.SQLState;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Parses a driver URL into connection settings.
 * <P>
 * A URL is the driver's prefix (column 1 of its SQLState.Driver_Infos row) followed by a location
 * and optional properties:
 * <ul>
 * <li>{@code prefix/path/to/db.mdb}, {@code prefixc:/db.mdb}, {@code prefix///path/to/db.mdb},
 * {@code prefix///c:/db.mdb}: a local database file or folder (as in a file URL, "///x" is the
 * absolute path "/x", and a '/' before a drive letter is dropped);</li>
 * <li>{@code prefix//host[:port]/database}: a database served by a remote server (port 8029 by
 * default);</li>
 * <li>{@code prefixrmi://host[:port]/name}: a database published through RMI (port 1099 by
 * default);</li>
 * <li>{@code prefix_memory_/db.mdb}, {@code prefixhttp://host/db.mdb} (or https, ftp, sftp, smb),
 * and a path through a zip or jar archive: a database of the storage package, whose paths
 * com.valsalia.concurrent.SourceFactory resolves. An ftp URL keeps its options "mode" and
 * "detectsize" in the path.</li>
 * </ul>
 * Properties follow the location after '?' or ';', as {@code key=value} pairs separated by '&amp;'
 * or ';'. A URL property takes precedence over the same key in the Properties handed to connect.
 */
final class ConnectionUrl {

	/** Default port of the remote server. */
	static final int DEFAULT_PORT = 8029;

	/** Default port of an RMI registry. */
	static final int DEFAULT_RMI_PORT = 1099;

	private ConnectionUrl() {
	}

	/**
	 * @return the product number of a driver row: 0 for the remote row, otherwise the product
	 *     row (the odd row of a main driver, one below an embedded row) plus one
	 */
	static int productOf(int driverType) {
		if (driverType <= 0) {
			return 0;
		}
		return (driverType % 2 == 1) ? driverType + 1 : driverType;
	}

	/**
	 * @return the Driver_Infos row whose prefix starts the URL (the longest one), or -1
	 */
	static int driverRowOf(String url) {
		if (url == null) {
			return -1;
		}
		int found = -1;
		int foundLength = -1;
		for (int i = 0; i < SQLState.Driver_Infos.length; i++) {
			String prefix = SQLState.Driver_Infos[i][SQLState.URL_Offset];
			if (prefix.length() > foundLength && url.regionMatches(true, 0, prefix, 0, prefix.length())) {
				found = i;
				foundLength = prefix.length();
			}
		}
		return found;
	}

	/**
	 * @return true when the URL starts with the prefix of the driver row, in any case
	 */
	static boolean accepts(int driverType, String url) {
		if (url == null || driverType < 0 || driverType >= SQLState.Driver_Infos.length) {
			return false;
		}
		String prefix = SQLState.Driver_Infos[driverType][SQLState.URL_Offset];
		return url.regionMatches(true, 0, prefix, 0, prefix.length());
	}

	/**
	 * Parses the URL of the driver row into new settings.
	 *
	 * @param driverType row of SQLState.Driver_Infos
	 * @param url        the URL
	 * @param info       connection properties, may be null; not changed
	 * @return the settings; path and databasePath are never null for a local database
	 * @throws SQLException if the URL does not belong to the driver row or is malformed
	 */
	static CacheSettings parse(int driverType, String url, Properties info) throws SQLException {
		if (!accepts(driverType, url)) {
			throw SQLState.SQLException("Invalid url " + url + " for the driver of "
					+ (driverType >= 0 && driverType < SQLState.Driver_Infos.length
							? SQLState.Driver_Infos[driverType][SQLState.URL_Offset] : "unknown type " + driverType),
					SQLState.C_Connection_Exception);
		}
		String rest = url.substring(SQLState.Driver_Infos[driverType][SQLState.URL_Offset].length()).trim();

		// properties
		Properties urlProperties = new Properties();
		int cut = firstOf(rest, '?', ';');
		if (cut >= 0) {
			parseProperties(rest.substring(cut + 1), urlProperties, url);
			rest = rest.substring(0, cut).trim();
		}
		Properties merged = new Properties();
		if (info != null) {
			for (Enumeration e = info.propertyNames(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				String value = info.getProperty(key);
				if (value != null) {
					merged.setProperty(key, value);
				}
			}
		}
		merged.putAll(urlProperties);

		String host = null;
		String rmiHost = null;
		int port = 0;
		int type = 0;
		String database;
		if (rest.regionMatches(true, 0, "rmi://", 0, 6)) {
			String[] parts = splitAuthority(rest.substring(6), url);
			rmiHost = parts[0].length() == 0 ? "localhost" : parts[0];
			port = parts[1] == null ? DEFAULT_RMI_PORT : parsePort(parts[1], url);
			database = parts[2];
			type = 3;
		}
		else if (rest.startsWith("//")) {
			String[] parts = splitAuthority(rest.substring(2), url);
			if (parts[0].length() == 0 && parts[1] == null) {
				// "///path": no server; as in a file URL the path keeps its leading '/'
				database = parts[2].startsWith("/") ? parts[2] : "/" + parts[2];
			}
			else {
				host = parts[0].length() == 0 ? "localhost" : parts[0];
				port = parts[1] == null ? DEFAULT_PORT : parsePort(parts[1], url);
				database = parts[2];
				type = 1;
			}
		}
		else {
			database = rest;
		}
		if (type == 0) {
			database = localPath(database);
			if (BlockLock.pathKind(database) == 5) {
				database += ftpOptions(urlProperties);
			}
		}

		CacheSettings settings = new CacheSettings(productOf(driverType), merged, database, null);
		settings.driverIndex = driverType;
		settings.name = stripProperties(url.trim());
		settings.host = host;
		settings.rmiHost = rmiHost;
		settings.port = port;
		settings.database = database;
		settings.type = type;
		if (type != 0) {
			// a server's services are found by driver row and database (ServerRegistry.findByKey),
			// and started on the host of their URL (RmiConnection)
			settings.id = driverType;
			settings.key = database;
			settings.rmiHost = rmiHost == null ? host : rmiHost;
		}
		return settings;
	}

	/**
	 * @return the URL without its properties
	 */
	private static String stripProperties(String url) {
		int cut = firstOf(url, '?', ';');
		return cut < 0 ? url : url.substring(0, cut).trim();
	}

	/**
	 * @return the transfer options of an ftp URL (";mode=active|passive", ";detectsize=true"),
	 *     which UrlFile reads from the path
	 */
	private static String ftpOptions(Properties urlProperties) {
		StringBuffer options = new StringBuffer();
		for (Enumeration e = urlProperties.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.equalsIgnoreCase("mode") || key.equalsIgnoreCase("detectsize")) {
				options.append(';').append(key).append('=').append(urlProperties.getProperty(key));
			}
		}
		return options.toString();
	}

	/**
	 * A leading '/' before a drive letter is dropped ("/c:/db" is "c:/db").
	 */
	private static String localPath(String path) {
		if (path.length() >= 3 && (path.charAt(0) == '/' || path.charAt(0) == '\\')
				&& Character.isLetter(path.charAt(1)) && path.charAt(2) == ':') {
			return path.substring(1);
		}
		return path;
	}

	/**
	 * Splits "host[:port][/database]" into host, port text (null if absent) and database.
	 */
	private static String[] splitAuthority(String text, String url) throws SQLException {
		int slash = text.indexOf('/');
		String authority = slash < 0 ? text : text.substring(0, slash);
		String database = slash < 0 ? "" : text.substring(slash + 1);
		String hostPart = authority;
		String portPart = null;
		int colon = authority.lastIndexOf(':');
		if (colon >= 0) {
			hostPart = authority.substring(0, colon);
			portPart = authority.substring(colon + 1);
		}
		return new String[] { hostPart.trim(), portPart, database };
	}

	private static int parsePort(String text, String url) throws SQLException {
		try {
			int port = Integer.parseInt(text.trim());
			if (port > 0 && port < 65536) {
				return port;
			}
		}
		catch (NumberFormatException e) {
		}
		throw SQLState.SQLException("Invalid port " + text + " in url " + url, SQLState.C_Connection_Exception);
	}

	private static void parseProperties(String text, Properties target, String url) throws SQLException {
		int start = 0;
		while (start <= text.length()) {
			int end = firstOf(text.substring(start), '&', ';');
			end = end < 0 ? text.length() : start + end;
			String pair = text.substring(start, end).trim();
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				if (eq <= 0) {
					throw SQLState.SQLException("Invalid property " + pair + " in url " + url,
							SQLState.C_Connection_Exception);
				}
				target.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
			start = end + 1;
		}
	}

	private static int firstOf(String text, char a, char b) {
		int i = text.indexOf(a);
		int j = text.indexOf(b);
		if (i < 0) {
			return j;
		}
		if (j < 0) {
			return i;
		}
		return Math.min(i, j);
	}
}
