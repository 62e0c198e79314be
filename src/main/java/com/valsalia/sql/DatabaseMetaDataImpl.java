package com.valsalia.sql;

import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.ColumnInfo;
import com.valsalia.sql.common.ListResultSet;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The DatabaseMetaData of a connection. The rows come from the connection's row providers
 * (getTables, getColumns, getIndexInfo, ...); each list is returned as an in-memory result set
 * whose columns are those of ColumnInfo.createMetaColumns or, for the sets it does not know, the
 * JDBC columns listed here. Rows shorter than the column set (the JDBC 4 columns added at the
 * end) are padded with nulls.
 */
public class DatabaseMetaDataImpl implements DatabaseMetaData {

	private final AbstractConnection connection;

	/** The encoding of the connection, handed to the metadata columns and result sets. */
	private final String encoding;

	public DatabaseMetaDataImpl(AbstractConnection connection, String encoding) {
		this.connection = connection;
		this.encoding = encoding;
	}

	// ------------------------------------------------------------------------------------------
	// result sets

	/** Column sets not in ColumnInfo.createMetaColumns; a name ending in ':S', ':I' or ':B' is a
	 *  SMALLINT, INTEGER or BOOLEAN column, any other a VARCHAR; '!' marks a column without nulls. */
	protected static final String CATALOGS = "TABLE_CAT!";
	protected static final String TABLE_TYPES = "TABLE_TYPE!";
	protected static final String PROCEDURES = "PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME!,RESERVED1,RESERVED2,RESERVED3,"
			+ "REMARKS,PROCEDURE_TYPE:S!,SPECIFIC_NAME";
	protected static final String PROCEDURE_COLUMNS = "PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME!,COLUMN_NAME!,COLUMN_TYPE:S!,"
			+ "DATA_TYPE:I!,TYPE_NAME!,PRECISION:I,LENGTH:I,SCALE:S,RADIX:S,NULLABLE:S!,REMARKS,COLUMN_DEF,SQL_DATA_TYPE:I,"
			+ "SQL_DATETIME_SUB:I,CHAR_OCTET_LENGTH:I,ORDINAL_POSITION:I!,IS_NULLABLE!,SPECIFIC_NAME";
	protected static final String VERSION_COLUMNS = "SCOPE:S,COLUMN_NAME!,DATA_TYPE:I!,TYPE_NAME!,COLUMN_SIZE:I,BUFFER_LENGTH:I,"
			+ "DECIMAL_DIGITS:S,PSEUDO_COLUMN:S!";
	protected static final String PRIMARY_KEYS = "TABLE_CAT,TABLE_SCHEM,TABLE_NAME!,COLUMN_NAME!,KEY_SEQ:S!,PK_NAME";
	protected static final String KEYS = "PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME!,PKCOLUMN_NAME!,FKTABLE_CAT,FKTABLE_SCHEM,"
			+ "FKTABLE_NAME!,FKCOLUMN_NAME!,KEY_SEQ:S!,UPDATE_RULE:S!,DELETE_RULE:S!,FK_NAME,PK_NAME,DEFERRABILITY:S!";
	protected static final String TYPE_INFO = "TYPE_NAME!,DATA_TYPE:I!,PRECISION:I,LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,"
			+ "NULLABLE:S!,CASE_SENSITIVE:B!,SEARCHABLE:S!,UNSIGNED_ATTRIBUTE:B,FIXED_PREC_SCALE:B!,AUTO_INCREMENT:B,"
			+ "LOCAL_TYPE_NAME,MINIMUM_SCALE:S,MAXIMUM_SCALE:S,SQL_DATA_TYPE:I,SQL_DATETIME_SUB:I,NUM_PREC_RADIX:I";
	protected static final String INDEX_INFO = "TABLE_CAT,TABLE_SCHEM,TABLE_NAME!,NON_UNIQUE:B!,INDEX_QUALIFIER,INDEX_NAME,"
			+ "TYPE:S!,ORDINAL_POSITION:S!,COLUMN_NAME,ASC_OR_DESC,CARDINALITY:I,PAGES:I,FILTER_CONDITION";
	protected static final String UDTS = "TYPE_CAT,TYPE_SCHEM,TYPE_NAME!,CLASS_NAME!,DATA_TYPE:I!,REMARKS,BASE_TYPE:S";
	protected static final String SUPER_TYPES = "TYPE_CAT,TYPE_SCHEM,TYPE_NAME!,SUPERTYPE_CAT,SUPERTYPE_SCHEM,SUPERTYPE_NAME!";
	protected static final String SUPER_TABLES = "TABLE_CAT,TABLE_SCHEM,TABLE_NAME!,SUPERTABLE_NAME!";
	protected static final String ATTRIBUTES = "TYPE_CAT,TYPE_SCHEM,TYPE_NAME!,ATTR_NAME!,DATA_TYPE:I!,ATTR_TYPE_NAME!,"
			+ "ATTR_SIZE:I,DECIMAL_DIGITS:I,NUM_PREC_RADIX:I,NULLABLE:I!,REMARKS,ATTR_DEF,SQL_DATA_TYPE:I,SQL_DATETIME_SUB:I,"
			+ "CHAR_OCTET_LENGTH:I,ORDINAL_POSITION:I!,IS_NULLABLE!,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE:S";
	protected static final String CLIENT_INFO = "NAME!,MAX_LEN:I!,DEFAULT_VALUE,DESCRIPTION";
	protected static final String FUNCTIONS = "FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME!,REMARKS,FUNCTION_TYPE:S!,SPECIFIC_NAME!";
	protected static final String FUNCTION_COLUMNS = "FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME!,COLUMN_NAME!,COLUMN_TYPE:S!,"
			+ "DATA_TYPE:I!,TYPE_NAME!,PRECISION:I,LENGTH:I,SCALE:S,RADIX:S,NULLABLE:S!,REMARKS,CHAR_OCTET_LENGTH:I,"
			+ "ORDINAL_POSITION:I!,IS_NULLABLE!,SPECIFIC_NAME!";
	protected static final String PSEUDO_COLUMNS = "TABLE_CAT,TABLE_SCHEM,TABLE_NAME!,COLUMN_NAME!,DATA_TYPE:I!,COLUMN_SIZE:I,"
			+ "DECIMAL_DIGITS:I,NUM_PREC_RADIX:I,COLUMN_USAGE!,REMARKS,CHAR_OCTET_LENGTH:I,IS_NULLABLE!";
	/** The JDBC 4 columns of getColumns after the 18 of createMetaColumns(31). */
	protected static final String COLUMNS_JDBC4 = "SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE:S,IS_AUTOINCREMENT!,"
			+ "IS_GENERATEDCOLUMN!";

	/**
	 * @param spec the column names separated by commas (see CATALOGS)
	 * @param from the ordinal of the first column
	 */
	protected ColumnInfo[] columns(String spec, int from) {
		String[] names = spec.split(",");
		ColumnInfo[] result = new ColumnInfo[names.length];
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			int nullable = DatabaseMetaData.columnNullable;
			if (name.endsWith("!")) {
				nullable = DatabaseMetaData.columnNoNulls;
				name = name.substring(0, name.length() - 1);
			}
			int type = Types.VARCHAR, size = 128;
			if (name.endsWith(":S")) {
				type = Types.SMALLINT;
				size = 6;
			}
			else if (name.endsWith(":I")) {
				type = Types.INTEGER;
				size = 11;
			}
			else if (name.endsWith(":B")) {
				type = Types.BOOLEAN;
				size = 1;
			}
			if (type != Types.VARCHAR) {
				name = name.substring(0, name.length() - 2);
			}
			result[i] = new ColumnInfo(null, from + i, name, type, nullable, size, 0, 0, encoding);
		}
		return result;
	}

	/**
	 * @return the rows as a result set over the columns; a row shorter or longer than the columns
	 *     is cut or padded with nulls
	 */
	protected ResultSet result(ColumnInfo[] columns, ObjectList rows) {
		ObjectList fitted = new ObjectList(rows.size());
		for (int i = 0; i < rows.size(); i++) {
			Object[] row = (Object[]) rows.get(i);
			if (row.length != columns.length) {
				Object[] copy = new Object[columns.length];
				System.arraycopy(row, 0, copy, 0, Math.min(row.length, copy.length));
				row = copy;
			}
			fitted.add(row);
		}
		return new ListResultSet(columns, fitted, encoding);
	}

	protected ResultSet result(String spec, ObjectList rows) {
		return result(columns(spec, 0), rows);
	}

	protected ResultSet result(int metaCode, ObjectList rows) throws SQLException {
		return result(ColumnInfo.createMetaColumns(metaCode, getSettings(), encoding), rows);
	}

	/**
	 * @return the settings of the connection
	 */
	protected com.valsalia.concurrent.CacheSettings getSettings() {
		return connection.getConnectionInfo();
	}

	private ResultSet empty(String spec) {
		return result(spec, new ObjectList(0));
	}

	private static Short shortValue(int value) {
		return Short.valueOf((short) value);
	}

	// ------------------------------------------------------------------------------------------
	// rows of the connection

	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
		return proceduresResult(connection.getProcedures(catalog, schemaPattern, procedureNamePattern));
	}

	/**
	 * @return the rows of getProcedures as its result set
	 */
	protected ResultSet proceduresResult(ObjectList rows) {
		// SPECIFIC_NAME is the procedure name: a view name is unique in its catalog.
		for (int i = 0; i < rows.size(); i++) {
			Object[] row = (Object[]) rows.get(i);
			Object[] full = new Object[9];
			System.arraycopy(row, 0, full, 0, Math.min(row.length, 8));
			full[8] = full[2];
			rows.set(i, full);
		}
		return result(PROCEDURES, rows);
	}

	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
			String columnNamePattern) throws SQLException {
		return result(PROCEDURE_COLUMNS, connection.getProcedureColumns(catalog, schemaPattern, procedureNamePattern,
				columnNamePattern));
	}

	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
			throws SQLException {
		return result(21, connection.getTables(catalog, schemaPattern, tableNamePattern, types, null));
	}

	public ResultSet getSchemas() throws SQLException {
		return result(1, connection.getSchemaRows());
	}

	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		// File databases have no schemas, whatever the patterns.
		return getSchemas();
	}

	public ResultSet getCatalogs() throws SQLException {
		return result(CATALOGS, connection.getCatalogNames());
	}

	public ResultSet getTableTypes() throws SQLException {
		return result(TABLE_TYPES, connection.getTableTypes());
	}

	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
			throws SQLException {
		return columnsResult(connection.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
	}

	/**
	 * @return the rows of getColumns as its result set
	 */
	protected ResultSet columnsResult(ObjectList rows) throws SQLException {
		ColumnInfo[] base = ColumnInfo.createMetaColumns(31, getSettings(), encoding);
		ColumnInfo[] more = columns(COLUMNS_JDBC4, base.length);
		ColumnInfo[] all = new ColumnInfo[base.length + more.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		for (int i = 0; i < rows.size(); i++) {
			Object[] row = (Object[]) rows.get(i);
			if (row.length < all.length) {
				Object[] full = new Object[all.length];
				System.arraycopy(row, 0, full, 0, row.length);
				// whether a column is generated is not known here: JDBC's answer is ""
				full[base.length + 4] = "";
				full[base.length + 5] = "";
				rows.set(i, full);
			}
		}
		return result(all, rows);
	}

	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
			throws SQLException {
		return result(32, connection.getColumnPrivileges(catalog, schema, table, columnNamePattern));
	}

	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
			throws SQLException {
		return result(22, connection.getTablePrivileges(catalog, schemaPattern, tableNamePattern));
	}

	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
			throws SQLException {
		return result(41, connection.getBestRowIdentifier(catalog, schema, table, scope, nullable));
	}

	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
		return result(VERSION_COLUMNS, connection.getVersionColumns(catalog, schema, table));
	}

	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		return result(PRIMARY_KEYS, connection.getPrimaryKeys(catalog, schema, table));
	}

	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
		return result(KEYS, connection.getImportedKeys(catalog, schema, table));
	}

	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
		return result(KEYS, connection.getExportedKeys(catalog, schema, table));
	}

	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
			String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
		return result(KEYS, connection.getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog,
				foreignSchema, foreignTable));
	}

	public ResultSet getTypeInfo() throws SQLException {
		return result(TYPE_INFO, connection.getTypeInfo());
	}

	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
			throws SQLException {
		return result(INDEX_INFO, connection.getIndexInfo(catalog, schema, table, unique, approximate));
	}

	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)
			throws SQLException {
		return result(UDTS, connection.getKeyColumns(catalog, schemaPattern, typeNamePattern, types));
	}

	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
		return empty(SUPER_TYPES);
	}

	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		return empty(SUPER_TABLES);
	}

	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern,
			String attributeNamePattern) throws SQLException {
		return empty(ATTRIBUTES);
	}

	public ResultSet getClientInfoProperties() throws SQLException {
		return empty(CLIENT_INFO);
	}

	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
			throws SQLException {
		return empty(FUNCTIONS);
	}

	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
			String columnNamePattern) throws SQLException {
		return empty(FUNCTION_COLUMNS);
	}

	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
			String columnNamePattern) throws SQLException {
		return empty(PSEUDO_COLUMNS);
	}

	// ------------------------------------------------------------------------------------------
	// the connection and the product

	public Connection getConnection() throws SQLException {
		return connection;
	}

	public String getURL() throws SQLException {
		return getSettings().name;
	}

	public String getUserName() throws SQLException {
		java.util.Properties p = getSettings().properties;
		return p == null ? null : p.getProperty("user");
	}

	public boolean isReadOnly() throws SQLException {
		return connection.isReadOnly() || getSettings().isReadOnly();
	}

	public String getDatabaseProductName() throws SQLException {
		return SQLState.Driver_Infos[connection.getProductIndex()][SQLState.Subprotocol_Offset];
	}

	public String getDatabaseProductVersion() throws SQLException {
		return getDatabaseMajorVersion() + "." + getDatabaseMinorVersion();
	}

	public String getDriverName() throws SQLException {
		String description = connection.getDriverDescription();
		int cut = description.indexOf(" -- ");
		return cut > 0 ? description.substring(0, cut) : description;
	}

	public String getDriverVersion() throws SQLException {
		return getDriverMajorVersion() + "." + getDriverMinorVersion();
	}

	public int getDriverMajorVersion() {
		return connection.getDriverMajorVersion();
	}

	public int getDriverMinorVersion() {
		return connection.getDriverMinorVersion();
	}

	public int getDatabaseMajorVersion() throws SQLException {
		return connection.getDatabaseMajorVersion();
	}

	public int getDatabaseMinorVersion() throws SQLException {
		return connection.getDatabaseMinorVersion();
	}

	public int getJDBCMajorVersion() throws SQLException {
		return 4;
	}

	public int getJDBCMinorVersion() throws SQLException {
		return 2;
	}

	public int getSQLStateType() throws SQLException {
		return sqlStateSQL;
	}

	public RowIdLifetime getRowIdLifetime() throws SQLException {
		return RowIdLifetime.ROWID_UNSUPPORTED;
	}

	public boolean usesLocalFiles() throws SQLException {
		return true;
	}

	public boolean usesLocalFilePerTable() throws SQLException {
		return false;
	}

	// ------------------------------------------------------------------------------------------
	// names and SQL text

	public String getIdentifierQuoteString() throws SQLException {
		return "\"";
	}

	public String getSQLKeywords() throws SQLException {
		return "AUTOINCREMENT,BYTE,COUNTER,CURRENCY,DATABASE,IIF,LONGBINARY,LONGCHAR,MEMO,NEXTVAL,CURRVAL,OLEOBJECT,"
				+ "PACK,PIVOT,SEQUENCE,TOP,TRANSFORM,YESNO";
	}

	public String getNumericFunctions() throws SQLException {
		return "ABS,ACOS,ASIN,ATAN,ATAN2,ATN,CEILING,COS,COT,DEGREES,EXP,FIX,FLOOR,INT,LOG,LOG10,MOD,PI,POWER,RADIANS,"
				+ "RAND,RND,ROUND,SGN,SIGN,SIN,SQR,SQRT,TAN,TRUNCATE";
	}

	public String getStringFunctions() throws SQLException {
		return "ASC,ASCII,CHAR,CHR,CONCAT,INSERT,INSTR,INSTRREV,LCASE,LEFT,LEN,LENGTH,LOCATE,LOWER,LTRIM,MID,OCTET_LENGTH,"
				+ "REPEAT,REPLACE,REVERSE,RIGHT,RTRIM,SPACE,STRCOMP,STRING,STRREVERSE,SUBSTRING,TRIM,UCASE,UPPER";
	}

	public String getSystemFunctions() throws SQLException {
		return "COALESCE,IFNULL,IIF,ISNULL,NULLIF,NZ";
	}

	public String getTimeDateFunctions() throws SQLException {
		return "CURDATE,CURTIME,DATEADD,DATEDIFF,DATEPART,DATESERIAL,DATEVALUE,DAY,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,"
				+ "HOUR,MINUTE,MONTH,MONTHNAME,NOW,QUARTER,SECOND,TIMER,TIMESERIAL,TIMESTAMPADD,TIMESTAMPDIFF,TIMEVALUE,WEEK,"
				+ "WEEKDAY,WEEKDAYNAME,YEAR";
	}

	/** The name patterns of the row providers know no escape character. */
	public String getSearchStringEscape() throws SQLException {
		return "";
	}

	public String getExtraNameCharacters() throws SQLException {
		return "";
	}

	public String getSchemaTerm() throws SQLException {
		return "schema";
	}

	public String getProcedureTerm() throws SQLException {
		return "procedure";
	}

	public String getCatalogTerm() throws SQLException {
		return "database";
	}

	public boolean isCatalogAtStart() throws SQLException {
		return true;
	}

	public String getCatalogSeparator() throws SQLException {
		return ".";
	}

	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesUpperCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesLowerCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesMixedCaseIdentifiers() throws SQLException {
		return true;
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		return true;
	}

	// ------------------------------------------------------------------------------------------
	// what the SQL supports

	public boolean allProceduresAreCallable() throws SQLException {
		return true;
	}

	public boolean allTablesAreSelectable() throws SQLException {
		return true;
	}

	public boolean nullsAreSortedHigh() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedLow() throws SQLException {
		return true;
	}

	public boolean nullsAreSortedAtStart() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedAtEnd() throws SQLException {
		return false;
	}

	public boolean nullPlusNonNullIsNull() throws SQLException {
		return true;
	}

	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		return true;
	}

	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		return true;
	}

	public boolean supportsColumnAliasing() throws SQLException {
		return true;
	}

	public boolean supportsConvert() throws SQLException {
		return true;
	}

	public boolean supportsConvert(int fromType, int toType) throws SQLException {
		return true;
	}

	public boolean supportsTableCorrelationNames() throws SQLException {
		return true;
	}

	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		return false;
	}

	public boolean supportsExpressionsInOrderBy() throws SQLException {
		return true;
	}

	public boolean supportsOrderByUnrelated() throws SQLException {
		return true;
	}

	public boolean supportsGroupBy() throws SQLException {
		return true;
	}

	public boolean supportsGroupByUnrelated() throws SQLException {
		return true;
	}

	public boolean supportsGroupByBeyondSelect() throws SQLException {
		return true;
	}

	public boolean supportsLikeEscapeClause() throws SQLException {
		return true;
	}

	public boolean supportsMultipleResultSets() throws SQLException {
		return true;
	}

	public boolean supportsMultipleTransactions() throws SQLException {
		return true;
	}

	public boolean supportsNonNullableColumns() throws SQLException {
		return true;
	}

	public boolean supportsMinimumSQLGrammar() throws SQLException {
		return true;
	}

	public boolean supportsCoreSQLGrammar() throws SQLException {
		return true;
	}

	public boolean supportsExtendedSQLGrammar() throws SQLException {
		return false;
	}

	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		return true;
	}

	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		return false;
	}

	public boolean supportsANSI92FullSQL() throws SQLException {
		return false;
	}

	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		return false;
	}

	public boolean supportsOuterJoins() throws SQLException {
		return true;
	}

	public boolean supportsFullOuterJoins() throws SQLException {
		return true;
	}

	public boolean supportsLimitedOuterJoins() throws SQLException {
		return true;
	}

	public boolean supportsSchemasInDataManipulation() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		return true;
	}

	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		return true;
	}

	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		return true;
	}

	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		return true;
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		return false;
	}

	public boolean supportsPositionedDelete() throws SQLException {
		return false;
	}

	public boolean supportsPositionedUpdate() throws SQLException {
		return false;
	}

	public boolean supportsSelectForUpdate() throws SQLException {
		return false;
	}

	public boolean supportsStoredProcedures() throws SQLException {
		return true;
	}

	public boolean supportsSubqueriesInComparisons() throws SQLException {
		return true;
	}

	public boolean supportsSubqueriesInExists() throws SQLException {
		return true;
	}

	public boolean supportsSubqueriesInIns() throws SQLException {
		return true;
	}

	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		return true;
	}

	public boolean supportsCorrelatedSubqueries() throws SQLException {
		return true;
	}

	public boolean supportsUnion() throws SQLException {
		return true;
	}

	public boolean supportsUnionAll() throws SQLException {
		return true;
	}

	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		return true;
	}

	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		return true;
	}

	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		return true;
	}

	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		return true;
	}

	public boolean supportsStatementPooling() throws SQLException {
		return false;
	}

	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		return false;
	}

	public boolean supportsBatchUpdates() throws SQLException {
		return true;
	}

	public boolean supportsSavepoints() throws SQLException {
		return true;
	}

	public boolean supportsNamedParameters() throws SQLException {
		return true;
	}

	public boolean supportsMultipleOpenResults() throws SQLException {
		return false;
	}

	public boolean supportsGetGeneratedKeys() throws SQLException {
		return true;
	}

	public boolean generatedKeyAlwaysReturned() throws SQLException {
		return false;
	}

	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		return false;
	}

	public boolean locatorsUpdateCopy() throws SQLException {
		return true;
	}

	// ------------------------------------------------------------------------------------------
	// transactions and result sets

	public int getDefaultTransactionIsolation() throws SQLException {
		return Connection.TRANSACTION_NONE;
	}

	public boolean supportsTransactions() throws SQLException {
		return true;
	}

	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		switch (level) {
			case Connection.TRANSACTION_NONE:
			case Connection.TRANSACTION_READ_UNCOMMITTED:
			case Connection.TRANSACTION_READ_COMMITTED:
			case Connection.TRANSACTION_REPEATABLE_READ:
			case Connection.TRANSACTION_SERIALIZABLE:
				return true;
			default:
				return false;
		}
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		return false;
	}

	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		return true;
	}

	/** The connection commits before a table, index, view or sequence is defined. */
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		return true;
	}

	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		return false;
	}

	public boolean supportsResultSetType(int type) throws SQLException {
		return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE
				|| type == ResultSet.TYPE_SCROLL_SENSITIVE;
	}

	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
		return supportsResultSetType(type)
				&& (concurrency == ResultSet.CONCUR_READ_ONLY || concurrency == ResultSet.CONCUR_UPDATABLE);
	}

	public boolean supportsResultSetHoldability(int holdability) throws SQLException {
		return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT || holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public int getResultSetHoldability() throws SQLException {
		return connection.getHoldability();
	}

	public boolean ownUpdatesAreVisible(int type) throws SQLException {
		return type != ResultSet.TYPE_FORWARD_ONLY;
	}

	public boolean ownDeletesAreVisible(int type) throws SQLException {
		return type != ResultSet.TYPE_FORWARD_ONLY;
	}

	public boolean ownInsertsAreVisible(int type) throws SQLException {
		return type != ResultSet.TYPE_FORWARD_ONLY;
	}

	public boolean othersUpdatesAreVisible(int type) throws SQLException {
		return type == ResultSet.TYPE_SCROLL_SENSITIVE;
	}

	public boolean othersDeletesAreVisible(int type) throws SQLException {
		return type == ResultSet.TYPE_SCROLL_SENSITIVE;
	}

	public boolean othersInsertsAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean updatesAreDetected(int type) throws SQLException {
		return false;
	}

	public boolean deletesAreDetected(int type) throws SQLException {
		return false;
	}

	public boolean insertsAreDetected(int type) throws SQLException {
		return false;
	}

	// ------------------------------------------------------------------------------------------
	// limits of Access files (0: no limit or not known)

	public int getMaxBinaryLiteralLength() throws SQLException {
		return 0;
	}

	public int getMaxCharLiteralLength() throws SQLException {
		return 0;
	}

	public int getMaxColumnNameLength() throws SQLException {
		return 64;
	}

	public int getMaxColumnsInGroupBy() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInIndex() throws SQLException {
		return 10;
	}

	public int getMaxColumnsInOrderBy() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInSelect() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInTable() throws SQLException {
		return 255;
	}

	public int getMaxConnections() throws SQLException {
		return 0;
	}

	public int getMaxCursorNameLength() throws SQLException {
		return 0;
	}

	public int getMaxIndexLength() throws SQLException {
		return 0;
	}

	public int getMaxSchemaNameLength() throws SQLException {
		return 0;
	}

	public int getMaxProcedureNameLength() throws SQLException {
		return 64;
	}

	public int getMaxCatalogNameLength() throws SQLException {
		return 0;
	}

	public int getMaxRowSize() throws SQLException {
		return 0;
	}

	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		return false;
	}

	public int getMaxStatementLength() throws SQLException {
		return 0;
	}

	public int getMaxStatements() throws SQLException {
		return 0;
	}

	public int getMaxTableNameLength() throws SQLException {
		return 64;
	}

	public int getMaxTablesInSelect() throws SQLException {
		return 0;
	}

	public int getMaxUserNameLength() throws SQLException {
		return 0;
	}

	// ------------------------------------------------------------------------------------------
	// Wrapper

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw SQLState.SQLException("Not a wrapper for " + iface.getName(), SQLState.C_Feature_Not_Supported);
	}
}
