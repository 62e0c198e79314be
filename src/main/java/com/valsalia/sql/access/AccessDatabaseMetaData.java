package com.valsalia.sql.access;

import com.valsalia.concurrent.AccessModes;
import com.valsalia.concurrent.BlockLock;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.SourceFactory;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ObjectList;
import com.valsalia.global.IntObjectMap;
import com.valsalia.global.SQLState;
import com.valsalia.sql.AbstractConnection;
import com.valsalia.sql.BaseTable;
import com.valsalia.sql.CallStatementInfo;
import com.valsalia.sql.FieldDefinition;
import com.valsalia.sql.ResultSetBase;
import com.valsalia.sql.RowSource;
import com.valsalia.sql.Transaction;
import com.valsalia.sql.common.Column;
import com.valsalia.sql.common.ConnectionProperties;

import java.io.InputStream;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

/**
 * The connection to Access databases (.mdb, .accdb files).
 * <P>
 * The URL names a database file or a folder. Each database file of the folder is a catalog; a
 * URL naming a file makes it the current catalog. Tables are read and written through
 * {@link AccessDatabase} and {@link RecordSet}; the statements, transactions and evaluation
 * limits are those of {@link AbstractConnection}, which this class leaves as they are.
 */
public class AccessDatabaseMetaData extends AbstractConnection {

	/** Suffixes of Access database files. */
	private static final String[] DATABASE_SUFFIXES = { "mdb", "accdb", "mde", "accde" };

	/** Lock mode handed to AccessDatabase.acquire: shared, with a lock file. */
	private static final int LOCK_MODE = 6;

	/** Open mode of a database that is only read. */
	private static final int READ_MODE = 6;

	/** Open mode of a database that is written. */
	private static final int WRITE_MODE = 3;

	/** Rows the cursor of a table buffers at once. */
	private static final int BLOCK_SIZE = 4;

	/** The database file a URL of a download names, or null. */
	private BlockLock urlDatabase;

	/**
	 * Opens a connection on the database file or folder of settings.path (settings.databasePath
	 * when path is not set).
	 *
	 * @param settings   the parsed URL and properties
	 * @param properties the connection properties as given to the driver, may be null
	 * @param listener   receives the connection events, may be null
	 * @throws SQLException if the path is neither an Access database file nor a folder, or the
	 *     database cannot be opened (wrong format, wrong password)
	 */
	public AccessDatabaseMetaData(CacheSettings settings, Properties properties, ConnectionProperties listener)
			throws SQLException {
		super(settings, properties != null ? properties : settings.properties, listener);
		if (settings.path != null) {
			settings.databasePath = settings.path;
		}
		// resolveDatabaseRoot replaces the marker with the file's suffix when the path names a
		// file, and moves the root to the file's folder.
		Object marker = new Object();
		Object[] fileSuffix = { marker };
		resolveDatabaseRoot(settings, fileSuffix);
		if (fileSuffix[0] == marker && !settings.rootFile.isDirectory() && settings.rootFile.getExtension() != null) {
			// a URL read by download (http, https, ftp) is neither file nor folder until it is
			// read: one with a suffix names the database file, which keeps the URL's options
			urlDatabase = settings.rootFile;
			fileSuffix[0] = urlDatabase.getExtension();
			settings.rootFile = urlDatabase.getParent();
		}
		if (fileSuffix[0] != marker) {
			if (fileSuffix[0] == null || ArrayUtil.indexOf(DATABASE_SUFFIXES, ((String) fileSuffix[0]).toLowerCase()) < 0) {
				throw SQLState.SQLException(settings.databasePath + " isn't an Access database file.", 188416);
			}
			String fileName = SourceFactory.resolve(settings.databasePath, settings).getName();
			if (settings.catalog == null) {
				settings.catalog = fileName;
			}
			// Opening the database checks its format and password now rather than at the first
			// statement.
			AccessDatabase db = openDatabase(findCatalogFile(fileName), READ_MODE);
			releaseDatabase(db);
		}
	}

	/**
	 * Opens a connection on another path with the properties of the settings; used for the
	 * internal connections of the database code.
	 */
	public AccessDatabaseMetaData(CacheSettings settings, String databasePath, ConnectionProperties listener)
			throws SQLException {
		this(withPath(settings, databasePath), settings.properties, listener);
	}

	private static CacheSettings withPath(CacheSettings settings, String databasePath) {
		settings.path = databasePath;
		settings.databasePath = databasePath;
		return settings;
	}

	protected String getProductName() {
		return SQLState.Driver_Infos[SQLState.Access_Offset][SQLState.Subprotocol_Offset];
	}

	protected String[] getDatabaseFileExtensions() {
		return DATABASE_SUFFIXES.clone();
	}

	// ------------------------------------------------------------------------------------------
	// databases

	/**
	 * @return the database file of a catalog; a name without suffix is completed with the
	 *     suffixes of Access files
	 */
	private BlockLock findCatalogFile(String catalog) throws SQLException {
		BlockLock root = getConnectionInfo().rootFile;
		if (catalog == null || catalog.length() == 0) {
			throw SQLState.SQLException("No database is selected: give the catalog of the table or use a URL naming a database file.",
					SQLState.C_Invalid_Catalog_Name);
		}
		if (urlDatabase != null && catalog.equalsIgnoreCase(urlDatabase.getName())) {
			return urlDatabase;
		}
		BlockLock file = root.resolve(catalog);
		if (file.isFile()) {
			return file;
		}
		if (file.getExtension() == null) {
			for (int i = 0; i < DATABASE_SUFFIXES.length; i++) {
				BlockLock candidate = root.resolve(catalog, DATABASE_SUFFIXES[i]);
				if (candidate.isFile()) {
					return candidate;
				}
			}
		}
		throw SQLState.SQLException("Database " + catalog + " doesn't exist in " + root + ".",
				SQLState.C_Invalid_Catalog_Name);
	}

	/**
	 * @return the catalogs a metadata call looks at: the given one, else the current one, else
	 *     every database file of the root folder
	 */
	private String[] catalogsOf(String catalog) throws SQLException {
		catalog = normalizeName(catalog);
		if (catalog == null) {
			catalog = getCatalog();
		}
		if (catalog != null) {
			return new String[] { catalog };
		}
		String[] names = listIfContainer(getConnectionInfo().rootFile);
		if (names == null) {
			return new String[0];
		}
		ObjectList found = new ObjectList(names.length);
		for (int i = 0; i < names.length; i++) {
			int dot = names[i].lastIndexOf('.');
			if (dot > 0 && ArrayUtil.indexOf(DATABASE_SUFFIXES, names[i].substring(dot + 1).toLowerCase()) >= 0) {
				found.add(names[i]);
			}
		}
		String[] result = new String[found.size()];
		found.copyInto(result);
		return result;
	}

	/**
	 * Reads go through the instance of a file that is open for writing in this process when there
	 * is one, so they see the rows and tables written before them (each instance caches the pages
	 * it read); inside a transaction the statements that follow share the table, and may write.
	 */
	private int openModeFor(int accessMode, BlockLock file) {
		if (isReadOnlyConnection() || !file.canWrite()) {
			return READ_MODE;
		}
		return AccessModes.isWriteMode(accessMode) || !session.autoCommit || AccessDatabase.isOpen(file, WRITE_MODE)
				? WRITE_MODE : READ_MODE;
	}

	private boolean isReadOnlyConnection() {
		return getConnectionInfo().isReadOnly();
	}

	private AccessDatabase openDatabase(BlockLock file, int openMode) throws SQLException {
		return AccessDatabase.acquire(openMode, file, LOCK_MODE, getConnectionInfo());
	}

	private void releaseDatabase(AccessDatabase db) throws SQLException {
		if (db != null) {
			db.release(LOCK_MODE, getConnectionInfo().delayedCloseMillis);
		}
	}

	/**
	 * @return a copy of the connection settings for one table
	 */
	private CacheSettings tableSettings(Column tab) {
		CacheSettings settings = (CacheSettings) getConnectionInfo().clone();
		settings.tableName = tab.getName();
		settings.tableAlias = tab.getAlias() != null ? tab.getAlias() : tab.getName();
		if (tab.getCatalog() != null) {
			settings.catalog = tab.getCatalog();
		}
		return settings;
	}

	private String charset() {
		return getConnectionInfo().charset;
	}

	// ------------------------------------------------------------------------------------------
	// tables

	protected BlockLock findTableFile(Column tname) throws SQLException {
		String catalog = tname.getCatalog() != null ? tname.getCatalog() : getCatalog();
		return findCatalogFile(catalog);
	}

	protected RowSource createReader(Transaction session, BlockLock file, Column tab, int accessMode, int hold,
			boolean onlyCols) throws SQLException {
		CacheSettings settings = tableSettings(tab);
		Object table = RecordSet.openTable(openModeFor(accessMode, file), file, tab.getName(), accessMode, settings);
		if (table instanceof CallStatementInfo) {
			// a saved query is a view
			return com.valsalia.sql.ViewFactory.open(this, tab, ((CallStatementInfo) table).sqlText);
		}
		boolean readOnly = onlyCols || isReadOnlyConnection() || !AccessModes.isWriteMode(accessMode);
		return new AccessCursor(session, (RecordSet) table, tab, accessMode, hold, settings, BLOCK_SIZE, readOnly);
	}

	/**
	 * Opens a table for AccessDatabase, which alters tables through this connection.
	 */
	protected RowSource openTable(int statementType, Column tab, int concurrency, int hold, boolean onlyCols)
			throws SQLException {
		return super.openTable(statementType, tab, concurrency, hold, onlyCols);
	}

	protected ResultSetBase reopenTable(BaseTable table, String name, int accessMode, int hold, boolean onlyCols)
			throws SQLException {
		boolean readOnly = onlyCols || isReadOnlyConnection() || !AccessModes.isWriteMode(accessMode);
		return new AccessCursor((com.valsalia.sql.ResultTable) table, name, accessMode, hold, getConnectionInfo(), BLOCK_SIZE, readOnly);
	}

	// ------------------------------------------------------------------------------------------
	// metadata rows

	protected ObjectList getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types,
			String extra) throws SQLException {
		tableNamePattern = normalizeName(tableNamePattern);
		ObjectList rows = new ObjectList();
		String[] catalogs = catalogsOf(catalog);
		for (int c = 0; c < catalogs.length; c++) {
			BlockLock file = findCatalogFile(catalogs[c]);
			AccessDatabase db = openDatabase(file, openModeFor(0, file));
			try {
				CatalogName[] names = db.findTables(types, null);
				for (int i = 0; names != null && i < names.length; i++) {
					String name = names[i].getName(charset());
					String type = names[i].getTableType();
					if (!matchesPattern(name, tableNamePattern) || !typeWanted(type, types)) {
						continue;
					}
					rows.add(new Object[] { catalogs[c], null, name, type, null, null, null, null, null, null });
				}
			}
			finally {
				releaseDatabase(db);
			}
			if (typeWanted("VIEW", types)) {
				collectViewInfo(71, rows, catalogs[c], null, tableNamePattern, null, null);
			}
		}
		return sortRows(rows, new int[] { 3, 0, 1, 2 }, getDatabaseName());
	}

	private static boolean typeWanted(String type, String[] types) {
		if (types == null) {
			return true;
		}
		for (int i = 0; i < types.length; i++) {
			if (type.equalsIgnoreCase(types[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return {catalog, table name, table type} of every table and view the patterns match
	 */
	private ObjectList findTables(String catalog, String tableNamePattern) throws SQLException {
		ObjectList rows = getTables(catalog, null, tableNamePattern, null, null);
		ObjectList found = new ObjectList(rows.size());
		for (int i = 0; i < rows.size(); i++) {
			Object[] row = (Object[]) rows.get(i);
			found.add(new Object[] { row[0], row[2], row[3] });
		}
		return found;
	}

	protected ObjectList getColumns(String catalog, String schemaPattern, String tableNamePattern,
			String columnNamePattern) throws SQLException {
		return collectColumns(31, catalog, tableNamePattern, columnNamePattern);
	}

	protected ObjectList getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
			throws SQLException {
		return collectColumns(32, catalog, table, columnNamePattern);
	}

	private ObjectList collectColumns(int kind, String catalog, String tableNamePattern, String columnNamePattern)
			throws SQLException {
		columnNamePattern = normalizeName(columnNamePattern);
		ObjectList rows = new ObjectList();
		ObjectList tables = findTables(catalog, tableNamePattern);
		for (int i = 0; i < tables.size(); i++) {
			Object[] t = (Object[]) tables.get(i);
			String cat = (String) t[0];
			if ("VIEW".equals(t[2])) {
				collectViewColumns(kind, rows, cat, null, (String) t[1], columnNamePattern);
			}
			else {
				collectTableMetadata(kind, rows, this, findCatalogFile(cat), cat, null, (String) t[1], columnNamePattern);
			}
		}
		return rows;
	}

	protected ObjectList getTypeInfo() throws SQLException {
		ObjectList rows = new ObjectList(16);
		// name, type, precision, literal prefix/suffix, create params, case sensitive, searchable,
		// unsigned, money, auto increment, minimum and maximum scale
		addType(rows, "BIT", Types.BIT, 1, null, null, null, false, DatabaseMetaData.typePredBasic, true, false, false, 0, 0);
		addType(rows, "BYTE", Types.TINYINT, 3, null, null, null, false, DatabaseMetaData.typePredBasic, true, false, false, 0, 0);
		addType(rows, "BIGINT", Types.BIGINT, 19, null, null, null, false, DatabaseMetaData.typePredBasic, false, false, false, 0, 0);
		addType(rows, "LONGBINARY", Types.LONGVARBINARY, 1073741823, "0x", null, null, false, DatabaseMetaData.typePredNone, false, false, false, 0, 0);
		addType(rows, "VARBINARY", Types.VARBINARY, 510, "0x", null, "max length", false, DatabaseMetaData.typePredBasic, false, false, false, 0, 0);
		addType(rows, "BINARY", Types.BINARY, 510, "0x", null, "length", false, DatabaseMetaData.typePredBasic, false, false, false, 0, 0);
		addType(rows, "LONGCHAR", Types.LONGVARCHAR, 1073741823, "'", "'", null, false, DatabaseMetaData.typeSearchable, false, false, false, 0, 0);
		addType(rows, "CHAR", Types.CHAR, 255, "'", "'", "length", false, DatabaseMetaData.typeSearchable, false, false, false, 0, 0);
		addType(rows, "NUMERIC", Types.NUMERIC, 28, null, null, "precision,scale", false, DatabaseMetaData.typePredBasic, false, false, false, 0, 28);
		addType(rows, "DECIMAL", Types.DECIMAL, 28, null, null, "precision,scale", false, DatabaseMetaData.typePredBasic, false, false, false, 0, 28);
		addType(rows, "COUNTER", Types.INTEGER, 10, null, null, null, false, DatabaseMetaData.typePredBasic, false, false, true, 0, 0);
		addType(rows, "INTEGER", Types.INTEGER, 10, null, null, null, false, DatabaseMetaData.typePredBasic, false, false, false, 0, 0);
		addType(rows, "SMALLINT", Types.SMALLINT, 5, null, null, null, false, DatabaseMetaData.typePredBasic, false, false, false, 0, 0);
		addType(rows, "REAL", Types.REAL, 7, null, null, null, false, DatabaseMetaData.typePredBasic, false, false, false, 0, 0);
		addType(rows, "CURRENCY", Types.DOUBLE, 19, null, null, null, false, DatabaseMetaData.typePredBasic, false, true, false, 4, 4);
		addType(rows, "DOUBLE", Types.DOUBLE, 15, null, null, null, false, DatabaseMetaData.typePredBasic, false, false, false, 0, 0);
		addType(rows, "VARCHAR", Types.VARCHAR, 255, "'", "'", "max length", false, DatabaseMetaData.typeSearchable, false, false, false, 0, 0);
		addType(rows, "DATETIME", Types.TIMESTAMP, 19, "#", "#", null, false, DatabaseMetaData.typePredBasic, false, false, false, 0, 0);
		return rows;
	}

	private static void addType(ObjectList rows, String name, int type, int precision, String prefix, String suffix,
			String createParams, boolean caseSensitive, int searchable, boolean unsigned, boolean money,
			boolean autoIncrement, int minScale, int maxScale) {
		rows.add(new Object[] { name, Short.valueOf((short) type), Integer.valueOf(precision), prefix, suffix,
				createParams, Short.valueOf((short) DatabaseMetaData.typeNullable), Boolean.valueOf(caseSensitive),
				Short.valueOf((short) searchable), Boolean.valueOf(unsigned), Boolean.valueOf(money),
				Boolean.valueOf(autoIncrement), name, Short.valueOf((short) minScale), Short.valueOf((short) maxScale),
				null, null, Integer.valueOf(10) });
	}

	protected ObjectList getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
			throws SQLException {
		return collectIndexInfo(51, unique, catalog, schema, table, new int[] { 3, 6, 5, 7 });
	}

	protected ObjectList getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		return collectIndexInfo(52, true, catalog, schema, table, new int[] { 3 });
	}

	private ObjectList collectIndexInfo(int kind, boolean unique, String catalog, String schema, String table,
			int[] order) throws SQLException {
		ObjectList rows = new ObjectList();
		ObjectList tables = findTables(catalog, normalizeName(table));
		for (int i = 0; i < tables.size(); i++) {
			Object[] t = (Object[]) tables.get(i);
			String cat = (String) t[0];
			if ("VIEW".equals(t[2])) {
				continue; // a view has no indexes
			}
			rows.addAll(getTableIndexInfo(kind, unique, this, findCatalogFile(cat), cat, schema, (String) t[1]));
		}
		return sortRows(rows, order, getDatabaseName());
	}

	protected ObjectList getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
			throws SQLException {
		ObjectList rows = new ObjectList();
		ObjectList keys = getPrimaryKeys(catalog, schema, table);
		for (int i = 0; i < keys.size(); i++) {
			Object[] key = (Object[]) keys.get(i);
			ObjectList columns = getColumns((String) key[0], schema, (String) key[2], (String) key[3]);
			if (columns.size() > 0) {
				Object[] col = (Object[]) columns.get(0);
				rows.add(new Object[] { Short.valueOf((short) DatabaseMetaData.bestRowSession), key[3], col[4], col[5],
						col[6], col[7], col[8], Short.valueOf((short) DatabaseMetaData.bestRowNotPseudo) });
			}
		}
		if (rows.size() == 0) {
			Object[] rowId = getRowIdColumn(catalog, schema, table);
			if (rowId != null) {
				rows.add(rowId);
			}
		}
		return rows;
	}

	protected ObjectList getVersionColumns(String catalog, String schema, String table) throws SQLException {
		// Access updates no column by itself when a row changes.
		return new ObjectList(0);
	}

	protected ObjectList getImportedKeys(String catalog, String schema, String table) throws SQLException {
		return collectKeys(true, catalog, schema, table, null, new int[] { 0, 1, 2, 8 });
	}

	protected ObjectList getExportedKeys(String catalog, String schema, String table) throws SQLException {
		return collectKeys(false, catalog, schema, table, null, new int[] { 4, 5, 6, 8 });
	}

	protected ObjectList getCrossReference(String parentCatalog, String parentSchema, String parentTable,
			String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
		return collectKeys(true, foreignCatalog, foreignSchema, foreignTable, normalizeName(parentTable),
				new int[] { 4, 5, 6, 8 });
	}

	/**
	 * @param imported     true for the foreign keys of the table, false for those referencing it
	 * @param parentTable  keeps only the keys referencing this table, or null
	 */
	private ObjectList collectKeys(boolean imported, String catalog, String schema, String table, String parentTable,
			int[] order) throws SQLException {
		ObjectList rows = new ObjectList();
		ObjectList tables = findTables(catalog, normalizeName(table));
		for (int i = 0; i < tables.size(); i++) {
			Object[] t = (Object[]) tables.get(i);
			String cat = (String) t[0];
			BlockLock file = findCatalogFile(cat);
			AccessDatabase db = openDatabase(file, openModeFor(0, file));
			try {
				ObjectList keys = imported
						? AccessDatabase.collectForeignKeys(cat, schema, (String) t[1], db, getConnectionInfo())
						: AccessDatabase.collectReferencingKeys(cat, schema, (String) t[1], db, getConnectionInfo());
				for (int k = 0; k < keys.size(); k++) {
					Object[] key = (Object[]) keys.get(k);
					if (parentTable == null || parentTable.equalsIgnoreCase((String) key[2])) {
						rows.add(key);
					}
				}
			}
			finally {
				releaseDatabase(db);
			}
		}
		return sortRows(rows, order, getDatabaseName());
	}

	protected ObjectList getTablePrivileges(String catalog, String schema, String table) throws SQLException {
		String[] privileges = isReadOnlyConnection() ? new String[] { "SELECT" }
				: new String[] { "SELECT", "INSERT", "UPDATE", "DELETE" };
		ObjectList rows = new ObjectList();
		ObjectList tables = findTables(catalog, normalizeName(table));
		for (int i = 0; i < tables.size(); i++) {
			Object[] t = (Object[]) tables.get(i);
			for (int p = 0; p < privileges.length; p++) {
				rows.add(new Object[] { t[0], null, t[1], null, "", privileges[p], "YES" });
			}
		}
		return rows;
	}

	/**
	 * Access has no user-defined types: the list is empty.
	 */
	protected ObjectList getKeyColumns(String catalog, String schema, String typeNamePattern, int[] types)
			throws SQLException {
		return new ObjectList(0);
	}

	// ------------------------------------------------------------------------------------------
	// data definition

	/**
	 * @param ifNotExists true to return 0 instead of failing when the table exists
	 */
	protected int defineTable(boolean ifNotExists, Column tab, ObjectList fields, ObjectList[] indices)
			throws SQLException {
		checkWritable("create table " + tab);
		AccessDatabase db = openDatabase(findTableFile(tab), WRITE_MODE);
		try {
			return db.createTable(ifNotExists, tab, fields, indices, tableSettings(tab));
		}
		finally {
			releaseDatabase(db);
		}
	}

	protected int dropTable(boolean ifExists, Column tab) throws SQLException {
		checkWritable("drop table " + tab);
		AccessDatabase db = openDatabase(findTableFile(tab), WRITE_MODE);
		try {
			return db.dropTable(ifExists, tab, WRITE_MODE, tableSettings(tab));
		}
		finally {
			releaseDatabase(db);
		}
	}

	/**
	 * @param indices the FieldDefinition of each new index
	 */
	protected int createIndexes(Column tab, ObjectList indices) throws SQLException {
		checkWritable("create index on " + tab);
		CacheSettings settings = tableSettings(tab);
		AccessDatabase db = openDatabase(findTableFile(tab), WRITE_MODE);
		try {
			CatalogName ci = db.findTable(tab.getName(), settings.charset, false);
			Table definition = db.loadTable(ci, settings);
			if (indices.size() > 0 && indices.get(0) instanceof String) {
				return reindex(db, tab, definition, indices, settings);
			}
			FieldDefinition[] definitions = new FieldDefinition[indices.size()];
			indices.copyInto(definitions);
			if (db.checkIndexes(false, tab, definition, definitions, settings) < 0) {
				return 0;
			}
			return db.createIndexes(false, tab, definition, ci, true, definitions, settings);
		}
		finally {
			releaseDatabase(db);
		}
	}

	/**
	 * REINDEX names ON table: builds the named indexes anew from the rows of the table.
	 *
	 * @return the number of indexes built
	 */
	private static int reindex(AccessDatabase db, Column tab, Table definition, ObjectList names, CacheSettings settings)
			throws SQLException {
		for (int n = 0; n < names.size(); n++) {
			String name = (String) names.get(n);
			int found = -1;
			for (int i = 0; definition.checker != null && i < definition.checker.relations.length; i++) {
				if (definition.checker.relations[i].getStringValue(settings.charset).equalsIgnoreCase(name)) {
					found = i;
				}
			}
			if (found < 0) {
				throw SQLState.SQLException("Failed to rebuild index " + name + " of " + tab.getName()
						+ " because it doesn't exist.", 212992);
			}
			definition.checker.rebuild(found, definition, db.getStore(), settings.charset);
		}
		return names.size();
	}

	/**
	 * Deletes every row of the table.
	 *
	 * @param ifExists true to return 0 instead of failing when the table does not exist
	 */
	protected int emptyTable(boolean ifExists, Column tab) throws SQLException {
		checkWritable("empty table " + tab);
		if (ifExists && !tableExists(tab)) {
			return 0;
		}
		Statement statement = createStatement();
		try {
			return statement.executeUpdate("DELETE FROM "
					+ AccessDatabase.qualifyName(tab.getCatalog(), tab.getSchema(), tab.getName()));
		}
		finally {
			statement.close();
		}
	}

	private boolean tableExists(Column tab) throws SQLException {
		BlockLock file = findTableFile(tab);
		AccessDatabase db = openDatabase(file, openModeFor(0, file));
		try {
			db.findTable(tab.getName(), charset(), false);
			return true;
		}
		catch (SQLException e) {
			return false;
		}
		finally {
			releaseDatabase(db);
		}
	}

	private void checkWritable(String what) throws SQLException {
		if (isReadOnlyConnection() || isReadOnly()) {
			throw SQLState.SQLException("Can't " + what + " on a read-only connection.", 147456);
		}
	}

	/**
	 * PACK TABLE: frees the space that the deleted rows of the table still hold on its data pages.
	 *
	 * @param ifExists true to return 0 instead of failing when the table does not exist
	 * @return the number of deleted rows whose space was freed
	 */
	protected int packTable(boolean ifExists, Column tab) throws SQLException {
		checkWritable("pack table " + tab);
		if (ifExists && !tableExists(tab)) {
			return 0;
		}
		CacheSettings settings = tableSettings(tab);
		AccessDatabase db = openDatabase(findTableFile(tab), WRITE_MODE);
		try {
			return db.loadTable(db.findTable(tab.getName(), settings.charset, false), settings).pack(db.getStore());
		}
		finally {
			releaseDatabase(db);
		}
	}

	protected int importTable(boolean temporary, Column tab, InputStream data) throws SQLException {
		throw unsupported("importing a table");
	}

	/**
	 * ALTER TABLE.
	 *
	 * @param actions the changes of the statement, by kind
	 */
	protected int alterTable(Column tab, IntObjectMap actions) throws SQLException {
		checkWritable("alter table " + tab);
		AccessDatabase db = openDatabase(findTableFile(tab), WRITE_MODE);
		try {
			return db.alterTable(tab, actions, WRITE_MODE, tableSettings(tab));
		}
		finally {
			releaseDatabase(db);
		}
	}

	protected int loadRows(boolean temporary, Column tab, String field, boolean append, RowSource[] rows)
			throws SQLException {
		throw unsupported("loading rows from another table");
	}

	/**
	 * DROP INDEX [IF EXISTS] names ON table.
	 *
	 * @param ifExists true to skip the names that are no index of the table
	 * @param indexes  the names of the indexes
	 */
	protected int dropIndexes(boolean ifExists, Column tab, String field, ObjectList indexes)
			throws SQLException {
		checkWritable("drop index on " + tab);
		AccessDatabase db = openDatabase(findTableFile(tab), WRITE_MODE);
		try {
			return db.dropIndexes(ifExists, tab, indexes, tableSettings(tab));
		}
		finally {
			releaseDatabase(db);
		}
	}

	private static SQLException unsupported(String what) {
		return SQLState.SQLException("Access databases don't support " + what + ".", SQLState.C_Feature_Not_Supported);
	}
}
