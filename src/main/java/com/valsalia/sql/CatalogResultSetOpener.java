/*
 * Opens the rows of a catalog view for a pool. The params array holds the connection, the view's
 * Column, and either a CallStatementInfo or SQL text. The connection's catalog is switched to the
 * view's for the duration of the call and put back afterwards. A CallStatementInfo is executed and
 * its rows are copied into a CatalogCursor; SQL text is parsed and run through EntryFactory into a
 * CursorResultSet.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.PoolFactory;
import com.valsalia.concurrent.TimeoutTask;
import com.valsalia.sql.common.AbstractResultSet;
import com.valsalia.sql.common.CloneableResultSet;
import com.valsalia.sql.common.Column;

import java.sql.ResultSet;
import java.sql.SQLException;

class CatalogResultSetOpener implements PoolFactory {
	
	public Object create(String viewName, int mode, Object params, int capacity, CacheSettings settings, Object cursorOwner) throws SQLException {
        Object[] arr = (Object[])params;
        AbstractConnection connection = (AbstractConnection)arr[0];
        Column viewMeta = (Column)arr[1];
        String oldCatalog = connection.getCatalog();
        // Example: catalog name sales and schema q1 give sales/q1; with no catalog name the result
        // is just q1; with neither, the connection's catalog is left unchanged.
        String catalog = viewMeta.getSchemaName();
        if(viewMeta.getCatalogName() != null) {
            if(catalog == null)
                catalog = viewMeta.getCatalogName();
            else
                catalog = (new StringBuffer()).append(viewMeta.getCatalogName()).append('/').append(catalog).toString();
        }
        if(catalog != null)
            connection.setCatalog(catalog);
        try {
            ResultStatement stmt = (ResultStatement)connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            if(arr[2] instanceof CallStatementInfo) {
                ResultSet r = (ResultSet)connection.execute(stmt, 74, connection.parse(((CallStatementInfo)arr[2]).sqlText, false), null, null);
                // The rows are cloned or copied so that closing the original result set and
                // statement just below leaves the cursor readable.
                CloneableResultSet viewRows;
                if(r instanceof CloneableResultSet)
                    viewRows = (CloneableResultSet)((CloneableResultSet)r).clone();
                else
                    viewRows = CloneableResultSet.copyOf((AbstractResultSet)r);
                r.close();
                stmt.close();
                return new CatalogCursor(viewName, viewMeta.getTableName(), viewRows, capacity, settings.capacity, settings.delayedCloseMillis);
            }
            // On this path arr[2] must be a String of SQL text whose parse tree has a CREATE VIEW
            // node as its first element.
            SqlHandle parsed = connection.parse((String)arr[2], false);
            JoinNode q = (JoinNode)parsed.parsed.nodes.get2(0);
            StatementResult diskSource = null;
            QuerySource errorHandler = new QuerySource(parsed);
            CursorResultSet cursorResultSet;
            try {
                diskSource = EntryFactory.create(0, null, q.query, errorHandler, stmt.getFetchSize(), true, settings);
                // The timeout task is created before the query runs and started after executeQuery
                // returns.
                TimeoutTask timedJob = connection.createTimeoutTask(stmt.getQueryTimeout(), parsed.getSqlText());
                AbstractResultSet rs = EntryFactory.executeQuery(false, (InnerStatement)diskSource, timedJob, stmt, stmt.getMaxRows(), stmt.getFetchSize(), false, false, settings);
                timedJob.start();
                cursorResultSet = new CursorResultSet(viewMeta, q.columns, rs, stmt, settings, settings.defaultOwner);
                diskSource = null;
            }
            catch(SQLException e) {
                // On failure the query source is closed as well; the disk source, if one was
                // created, is released by the finally block.
                errorHandler.close(-1);
                throw e;
            }
            finally {
                // The disk source is released only on failure; on success the cursor result
                // set reads through rs.
                if(diskSource != null)
                	diskSource.release(-1);
            }
            return cursorResultSet;
        }
        finally {
            // Restores the previous catalog, even after a failure, but only when it was changed.
            if (catalog != null) {
            	connection.setCatalog(oldCatalog);
            }
        }
    }
	
}
