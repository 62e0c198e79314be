package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.sql.SQLException;
import java.util.Properties;

/**
 * The settings of one connection: the parsed URL and its properties, and the limits of the
 * storage, cache and query layers that work for it. The constructor derives the settings from the
 * connection properties, so a copy made from the same product, properties, path and options has
 * the same settings.
 * <P>
 * Times are in milliseconds.
 */
public class CacheSettings implements Cloneable {

	/**
	 * This is the evaluation build: its limits apply to every connection, and no setting clears
	 * them.
	 */
	public final boolean trialVersion = true;

	// ---- connection and URL

	/** Product (sub-protocol) number of the driver that parsed the URL. */
	public int dbType;

	/** Row of the driver table for the sub-protocol. */
	public int driverIndex;

	/** Connection name. */
	public String name;

	/** Remote server parts of the URL. */
	public String host, database, rmiHost, key;

	public int port, id, type;

	/** The URL the remote driver sends to the server. */
	public String sqlBytes;

	/** True when the connection runs inside the server. */
	public boolean serverMode;

	/** The connection properties. */
	public Properties properties;

	/** The connection properties as handed on to the remote connection. */
	public Properties caseOption, beyondMaximumFileSizeState;

	public Object options, writeContext, valueContext;

	/** True for the internal connection a database opens on a copy of the settings. */
	public boolean internal;

	// ---- database location

	/** Database file or folder as given in the URL; path is the same path for the embedded driver. */
	public String databasePath, path;

	/** The resolved database root (a folder, or the database file). */
	public BlockLock rootFile;

	/** The current catalog. */
	public String catalog;

	public String defaultSource, defaultOwner, searchPath, cacheName, viewName, tableName, tableAlias;

	public int searchMode, mode, fileMode;

	public boolean autoDelete, markDeleted, tempOnly, readOnlyFlag;

	/** Database password (property "password"). */
	public String password;

	/** User name (property "user"); a service of a server with a user admits only that user. */
	public String user;

	/** Character set names (property "charSet"). */
	public String charset, encoding, collation, databaseName;

	/** Directory of temporary files (property "tmpdir"); null for the system default. */
	public String tempDirectory;

	// ---- waits

	/** Wait for pooled objects and locks (property "lockTimeout", default 1000). */
	public int timeout;

	/** Wait for record and sequence locks (property "lockTimeout", default 1000). */
	public int lockTimeout;

	/** Delay before an idle shared file or table is closed (property "delayedClose" in seconds, default 2). */
	public int delayedCloseMillis;

	/** Delay before an idle cached statement is closed; negative disables the statement cache (property "maxIdleTime" in seconds, default 30). */
	public int cacheTimeout;

	// ---- caches and spill limits

	/** Cache size of a database; also its default close delay (property "maxCacheSize", default 4096). */
	public int cacheSize, maxCacheSize, cacheMode;

	/** Objects kept in memory by the spill stores before they write to a temporary file. */
	public int maxCacheEntries = 10000;

	/** Largest window a memory file or download buffer keeps in one piece. */
	public int maxFileSizeInMemory = 8388608;

	/** Sort limits: records and bytes kept in memory, runs merged at once. */
	public int maxMemoryRecords = 10000, maxMergeRecords = 16, memoryLimit = 4194304;

	/** Row capacities handed to the tables. */
	public int capacity, rowLimit, countOption;

	/** Fetch size and the int flag handed to the expression layer. */
	public int poolSize, sqlType;

	/**
	 * @param dbType      product number of the driver
	 * @param properties  connection properties, may be null
	 * @param databasePath database file or folder, may be null
	 * @param options     further options of the driver, may be null
	 * @throws SQLException if a numeric property is not a number
	 */
	public CacheSettings(int dbType, Properties properties, String databasePath, Object options) throws SQLException {
		this.dbType = dbType;
		this.properties = properties;
		this.caseOption = properties;
		this.beyondMaximumFileSizeState = properties;
		this.databasePath = databasePath;
		this.path = databasePath;
		this.options = options;
		this.lockTimeout = intProperty("lockTimeout", 1000);
		this.timeout = this.lockTimeout;
		this.delayedCloseMillis = intProperty("delayedClose", 2) * 1000;
		this.cacheTimeout = intProperty("maxIdleTime", 30) * 1000;
		this.maxCacheSize = intProperty("maxCacheSize", 4096);
		this.cacheSize = this.maxCacheSize;
		if (properties != null) {
			this.password = properties.getProperty("password");
			this.user = properties.getProperty("user");
			this.charset = properties.getProperty("charSet");
			this.tempDirectory = properties.getProperty("tmpdir");
			this.readOnlyFlag = "true".equalsIgnoreCase(properties.getProperty("readOnlyMode"));
		}
		this.encoding = this.charset;
		this.collation = this.charset;
		this.databaseName = this.charset;
	}

	private int intProperty(String key, int defaultValue) throws SQLException {
		String value = properties == null ? null : properties.getProperty(key);
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			throw SQLState.SQLException("Invalid value of property " + key + ": " + value, 139299);
		}
	}

	/**
	 * @return true when spill data stays in memory instead of going to a temporary file; this
	 *     build always spills to temporary files
	 */
	public boolean isInMemory() {
		return false;
	}

	public boolean isReadOnly() {
		return readOnlyFlag;
	}

	public String getCatalog() {
		return catalog;
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}
