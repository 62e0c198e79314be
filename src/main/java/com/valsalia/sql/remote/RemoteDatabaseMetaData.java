package com.valsalia.sql.remote;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.DatabaseMetaDataImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The DatabaseMetaData of a remote connection: the rows come from the server's connection (the
 * fetch methods of RemoteConnection), the result sets are built here as for a local connection.
 */
public class RemoteDatabaseMetaData extends DatabaseMetaDataImpl {

	private final RemoteConnection connection;

	public RemoteDatabaseMetaData(RemoteConnection connection, String encoding) {
		super(null, encoding);
		this.connection = connection;
	}

	protected CacheSettings getSettings() {
		return connection.getDescriptor();
	}

	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
			throws SQLException {
		return proceduresResult(connection.fetchProcedures(catalog, schemaPattern, procedureNamePattern));
	}

	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
			String columnNamePattern) throws SQLException {
		return result(PROCEDURE_COLUMNS,
				connection.fetchProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern));
	}

	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
			throws SQLException {
		return result(21, connection.fetchTables(catalog, schemaPattern, tableNamePattern, types, null));
	}

	public ResultSet getSchemas() throws SQLException {
		return result(1, connection.fetchSchemaRows());
	}

	public ResultSet getCatalogs() throws SQLException {
		return result(CATALOGS, connection.fetchCatalogs());
	}

	public ResultSet getTableTypes() throws SQLException {
		return result(TABLE_TYPES, connection.fetchTableTypes());
	}

	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
			throws SQLException {
		return columnsResult(connection.fetchColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern));
	}

	public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
			throws SQLException {
		return result(32, connection.fetchColumnPrivileges(catalog, schema, table, columnNamePattern));
	}

	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
			throws SQLException {
		return result(22, connection.fetchTablePrivileges(catalog, schemaPattern, tableNamePattern));
	}

	public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
			throws SQLException {
		return result(41, connection.fetchBestRowIdentifier(catalog, schema, table, scope, nullable));
	}

	public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
		return result(VERSION_COLUMNS, connection.fetchVersionColumns(catalog, schema, table));
	}

	public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
		return result(PRIMARY_KEYS, connection.fetchPrimaryKeys(catalog, schema, table));
	}

	public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
		return result(KEYS, connection.fetchImportedKeys(catalog, schema, table));
	}

	public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
		return result(KEYS, connection.fetchExportedKeys(catalog, schema, table));
	}

	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
			String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
		return result(KEYS, connection.fetchCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog,
				foreignSchema, foreignTable));
	}

	/**
	 * @return no rows: the protocol has no request for the type info
	 */
	public ResultSet getTypeInfo() throws SQLException {
		return result(TYPE_INFO, new ObjectList(0));
	}

	public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
			throws SQLException {
		return result(INDEX_INFO, connection.fetchIndexInfo(catalog, schema, table, unique, approximate));
	}

	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)
			throws SQLException {
		return result(UDTS, connection.fetchUDTs(catalog, schemaPattern, typeNamePattern, types));
	}

	public Connection getConnection() throws SQLException {
		return connection;
	}

	public boolean isReadOnly() throws SQLException {
		return connection.isReadOnly() || getSettings().isReadOnly();
	}

	/**
	 * @return the row of SQLState.Driver_Infos of the product the URL names
	 */
	private int getProductIndex() {
		return getSettings().dbType > 0 ? getSettings().dbType - 1 : getSettings().dbType;
	}

	public String getDatabaseProductName() throws SQLException {
		return SQLState.Driver_Infos[getProductIndex()][SQLState.Subprotocol_Offset];
	}

	/**
	 * @return the name of the server's driver
	 */
	public String getDriverName() throws SQLException {
		String description = connection.getProductVersion();
		int cut = description.indexOf(" -- ");
		return cut > 0 ? description.substring(0, cut) : description;
	}

	public int getDriverMajorVersion() {
		return SQLState.Version_Infos[getProductIndex()][0];
	}

	public int getDriverMinorVersion() {
		return SQLState.Version_Infos[getProductIndex()][1];
	}

	public int getDatabaseMajorVersion() throws SQLException {
		return getDriverMajorVersion();
	}

	public int getDatabaseMinorVersion() throws SQLException {
		return getDriverMinorVersion();
	}

	public int getResultSetHoldability() throws SQLException {
		return connection.getHoldability();
	}
}
