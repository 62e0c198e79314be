package com.valsalia.sql;

import com.valsalia.sql.common.Column;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The virtual tables of the INFORMATION_SCHEMA schema: each is a DatabaseMetaData result of the
 * connection read as a table, with the same columns. A catalog given with the table name
 * (catalog.INFORMATION_SCHEMA.TABLES) restricts the rows to that catalog.
 * <ul>
 * <li>TABLES, VIEWS (tables of type VIEW), COLUMNS, SCHEMATA, CATALOGS, TABLE_TYPES, TYPE_INFO
 * <li>INDEXES, PRIMARY_KEYS, FOREIGN_KEYS (imported keys), TABLE_PRIVILEGES, COLUMN_PRIVILEGES
 * <li>PROCEDURES, PROCEDURE_COLUMNS
 * </ul>
 */
public class InformationSchemaTable extends DerivedTable {

	private static final String[] NAMES = { "TABLES", "VIEWS", "COLUMNS", "SCHEMATA", "CATALOGS", "TABLE_TYPES",
			"TYPE_INFO", "INDEXES", "PRIMARY_KEYS", "FOREIGN_KEYS", "TABLE_PRIVILEGES", "COLUMN_PRIVILEGES",
			"PROCEDURES", "PROCEDURE_COLUMNS" };

	private ResultSet rows;

	private InformationSchemaTable(AbstractConnection connection, Column tab, ResultSet rows) throws SQLException {
		super(tab.getName(), connection.getConnectionInfo());
		setSchemaName(tab.getSchema());
		setAlias(tab.getAlias());
		this.rows = rows;
		initColumns(ViewTable.describe(this, rows.getMetaData(), settings.encoding), true, settings.encoding);
	}

	/**
	 * @return the virtual table named by tab, or null when INFORMATION_SCHEMA has no table of
	 *     that name
	 */
	public static InformationSchemaTable open(AbstractConnection connection, Column tab) throws SQLException {
		int which = -1;
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equalsIgnoreCase(tab.getName())) {
				which = i;
			}
		}
		if (which < 0) {
			return null;
		}
		DatabaseMetaData meta = connection.getMetaData();
		String catalog = tab.getCatalog();
		ResultSet rows;
		switch (which) {
			case 0:
				rows = meta.getTables(catalog, null, "%", null);
				break;
			case 1:
				rows = meta.getTables(catalog, null, "%", new String[] { "VIEW" });
				break;
			case 2:
				rows = meta.getColumns(catalog, null, "%", "%");
				break;
			case 3:
				rows = meta.getSchemas();
				break;
			case 4:
				rows = meta.getCatalogs();
				break;
			case 5:
				rows = meta.getTableTypes();
				break;
			case 6:
				rows = meta.getTypeInfo();
				break;
			case 7:
				rows = meta.getIndexInfo(catalog, null, "%", false, true);
				break;
			case 8:
				rows = meta.getPrimaryKeys(catalog, null, "%");
				break;
			case 9:
				rows = meta.getImportedKeys(catalog, null, "%");
				break;
			case 10:
				rows = meta.getTablePrivileges(catalog, null, "%");
				break;
			case 11:
				rows = meta.getColumnPrivileges(catalog, null, "%", "%");
				break;
			case 12:
				rows = meta.getProcedures(catalog, null, "%");
				break;
			default:
				rows = meta.getProcedureColumns(catalog, null, "%", "%");
				break;
		}
		return new InformationSchemaTable(connection, tab, rows);
	}

	protected ResultSet getResultSet() throws SQLException {
		return rows;
	}

	protected void release(int deep) throws SQLException {
		try {
			if (rows != null) {
				rows.close();
			}
		}
		finally {
			rows = null;
			super.release(deep);
		}
	}
}
