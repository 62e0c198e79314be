package com.valsalia.sql;

import java.sql.SQLException;

/**
 * A session table over a physical Table; the temporary indexes of SqlFunctions read its rows from
 * that table.
 */
public interface TableWrapper {

	Table getTable() throws SQLException;
}
