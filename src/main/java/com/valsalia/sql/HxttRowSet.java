package com.valsalia.sql;

import com.valsalia.global.SQLState;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;

import javax.sql.RowSet;
import javax.sql.RowSetListener;

/**
 * An implementation of the javax.sql.RowSet that runs its command through a
 * PreparedStatement and forwards to the resulting ResultSet.<p>
 *
 * The connection is built from the first available of:
 * <ol>
 *   <li>a DataSource specified directly</li>
 *   <li>a DataSource object got from specified JNDI name</li>
 *   <li>a JDBC connection information with URL, username and password.</li>
 * </ol>
 */
public class HxttRowSet implements RowSet {
    //own members
    private Connection connection = null;
    private PreparedStatement statement = null;
    private ResultSet resultSet = null;

    private String command = null;
    private javax.sql.DataSource dataSource = null;
    private String dataSourceName = null;
    private boolean escapeProcessing = true;
    private RowSetEventNotifier listeners = null;

    private int fetchDirection = ResultSet.FETCH_FORWARD;
    private int fetchSize = 0;
    private int maxFieldSize = 0;
    private int maxRows = 0;
    private int queryTimeout = 0;
    private boolean readOnly = false;
    private int concurrency = ResultSet.CONCUR_READ_ONLY;
    private int type = ResultSet.TYPE_FORWARD_ONLY;
    /**
     * The isolation level requested is applied to every connection this row set opens.
     */
    private int transactionIsolation = Connection.TRANSACTION_NONE;

    private java.util.Map typeMap  = null;
    private String url = null;
    /**
     * Credentials are transient, so a serialized row set carries none and must have them set again
     * before connecting.
     */
    private transient String username = null,
                             password = null;

    // stored parameters: set markers, type codes and values, indexed from 0
    private byte[] paramSet;
    private byte[] paramTypes;
    private Object[] paramValues;

    //--------------------------------------------------------------------
    /**
     * Creates a RowSet implementation.
     */
    public HxttRowSet() {
        // Every constructor creates the listener notifier. Listener calls in other methods rely on
        // it never being null.
        listeners = new RowSetEventNotifier(this);
    }

    /**
     * Creates a RowSet implementation.
     */
    public HxttRowSet(javax.sql.DataSource dataSource) {
        // A DataSource passed here takes precedence over any URL or JNDI name set later.
        this.dataSource = dataSource;
        listeners = new RowSetEventNotifier(this);
    }

    /**
     * Creates a RowSet implementation.
     */
    public HxttRowSet(int type, int concurrency) {
        // Type and concurrency given here are only used when the first statement is prepared.
        this.concurrency = concurrency;
        this.type = type;
        listeners = new RowSetEventNotifier(this);
    }

    /**
     * Creates a RowSet implementation.
     */
    public HxttRowSet(javax.sql.DataSource dataSource, int type, int concurrency) {
        this.dataSource = dataSource;
        this.type = type;
        this.concurrency = concurrency;
        listeners = new RowSetEventNotifier(this);
    }

    /**
     * Fails if no ResultSet is open.
     *
     * @throws SQLException
     */
    private void checkResultSet() throws SQLException {
        // Every cursor, getter and update method goes through this check, so calling any of them
        // before execute(), or after close(), throws instead of failing on null.
        if (resultSet == null) {
            throw SQLState.SQLException("RowSet has no ResultSet.", 139264);
        }
    }

    /**
     * Opens the connection if none is open.
     *
     * @throws SQLException
     */
    private void ensureConnection() throws SQLException {
        // The connection source is chosen in this order. A DataSource already held comes first;
        // failing that, one looked up by JNDI name; failing that, DriverManager with the URL. With
        // none of these, the call fails.
        if (connection == null) {
            // A name-only configuration is looked up again here because lookupDataSource() may
            // have returned null when the name was set. This time a failed lookup is reported
            // instead of ignored.
            if (dataSource == null && getDataSourceName() != null) {
                try {
                    javax.naming.Context ctx = new javax.naming.InitialContext();
                    // Get datasource ...
                    dataSource = (javax.sql.DataSource) ctx.lookup(getDataSourceName());
                } catch (javax.naming.NamingException ex) {
                    throw SQLState.SQLException("Failed to find datasource " + getDataSourceName() + ":" + ex, 139264);
                }
            }
            if (dataSource != null) {
                // A DataSource is asked for a connection with credentials only when a username is
                // set. A password given alone is not passed on.
                if (username == null) {
                    connection = dataSource.getConnection();
                } else {
                    connection = dataSource.getConnection(username, password);
                }
            } else if (url != null) {
                connection = DriverManager.getConnection(url, username, password);
            } else {
                throw SQLState.SQLException("Hasn't enough information to build a connection.", 139264);
            }
            // Read-only mode, any isolation level requested and type map are pushed onto every new
            // connection, so values set while disconnected still take effect.
            connection.setReadOnly(readOnly);
            if (getTransactionIsolation() != Connection.TRANSACTION_NONE) {
                connection.setTransactionIsolation(getTransactionIsolation());
            }
            if (typeMap != null) {
                connection.setTypeMap(typeMap);
            }
        }
    }

    private void ensureStatement() throws SQLException {
        // Type and concurrency are fixed when the statement is prepared. Changes made afterwards
        // through setType() or setConcurrency() do not reach a statement that already exists.
        if (statement == null) {
            ensureConnection();
            statement = connection.prepareStatement(command, type, concurrency);
            // Statement options are copied from the stored fields, so values set before the first
            // execute() are applied here.
            statement.setEscapeProcessing(escapeProcessing);
            statement.setFetchDirection(fetchDirection);
            statement.setFetchSize(fetchSize);
            statement.setMaxFieldSize(maxFieldSize);
            statement.setMaxRows(maxRows);
            statement.setQueryTimeout(queryTimeout);
        }
    }

    /**
     * <p>See the JDBC documentation.</p>
     *
     * @param rowNumber
     * @return
     * @throws SQLException
     */
    public synchronized boolean absolute(int rowNumber) throws SQLException {
        checkResultSet();
        boolean returnCode, wasOnRow = false;
        // The row number is captured before the move. Listeners are told of a cursor move only
        // when the target differs from the current row, whatever absolute() returns.
        wasOnRow = (rowNumber == resultSet.getRow());
        returnCode = resultSet.absolute(rowNumber);
        if (!wasOnRow) {
            listeners.notifyCursorMoved();
        }
        return returnCode;
    }

    /**
     * <p>see the JDBC documentation.</p>
     *
     * @param listener
     */
    public synchronized void addRowSetListener(RowSetListener listener) {
        listeners.addRowSetListener(listener);
    }

    /**
     *
     * @throws SQLException
     */
    public synchronized void afterLast() throws SQLException {
        checkResultSet();
        // The position is checked before the move, so listeners hear of a move only when the
        // cursor was not already after the last row.
        boolean wasAfterLast = isAfterLast();
        resultSet.afterLast();
        if (!wasAfterLast) {
            listeners.notifyCursorMoved();
        }
    }

    /**
     * <p>See JDBC docs.</p>
     *
     * @throws SQLException
     */
    public synchronized void beforeFirst() throws SQLException {
        checkResultSet();
        // As in afterLast(), a move is announced only when the cursor was not already before the
        // first row.
        boolean wasBeforeFirst = isBeforeFirst();
        resultSet.beforeFirst();
        if (!wasBeforeFirst) {
            listeners.notifyCursorMoved();
        }
    }

    /**
     * <p>See the JDBC documentation.</p>
     *
     * @throws SQLException
     */
    public synchronized void cancelRowUpdates() throws SQLException {
        checkResultSet();
        resultSet.cancelRowUpdates();
        // Cancelling updates, updating, deleting and inserting each fire rowChanged after the
        // result set call returns. refreshRow() fires nothing.
        listeners.notifyRowChanged();
    }

    /**
     * <p>See the JDBC documentation.</p>
     *
     * @throws SQLException
     */
    public synchronized void clearParameters() throws SQLException {
        // Stored values are dropped first, so the next execute() replays nothing. The live
        // statement is then cleared too when one exists.
        resetParameters();
        if (statement != null) {
            statement.clearParameters();
        }
    }

    /**
     * <p>See the JDBC documentation.</p>
     *
     * @throws SQLException
     */
    public synchronized void clearWarnings() throws SQLException {
        if (connection != null) {
            connection.clearWarnings();
        }
        if (statement != null) {
            statement.clearWarnings();
        }
        if (resultSet != null) {
            resultSet.clearWarnings();
        }
    }

    /**
     * <p>See the JDBC documentation.</p>
     *
     * @throws SQLException
     */
    public synchronized void close() throws SQLException {
        // Every resource is closed even when an earlier close fails. Each new failure is placed at
        // the head of the chain with the previous ones hung off it through setNextException, so
        // the thrown exception is the last failure and getNextException walks back to the first.
        SQLException err = null;
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException ex) {
                ex.setNextException(err);
                err = ex;
            }
            // Fields are set to null even when their close() threw, so close() can be called again
            // without touching the same handles.
            resultSet = null;
        }
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException ex) {
                ex.setNextException(err);
                err = ex;
            }
            statement = null;
        }
        if (connection != null) {
            // With auto-commit off, pending work is committed before the connection closes.
            if (! connection.getAutoCommit()) {
                try {
                    connection.commit();
                } catch (SQLException ex) {
                    // If commit fails, a rollback is attempted. Both the rollback failure, if any,
                    // and the commit failure are chained, and the commit failure ends up in front.
                    try {
                        connection.rollback();
                    } catch(SQLException ex2) {
                        ex2.setNextException(err);
                        err = ex2;
                    }
                    ex.setNextException(err);
                    err = ex;
                }
            }
            // The connection is closed and the field cleared even when commit or rollback failed,
            // so a later call opens a new connection rather than reusing this one.
            try {
                connection.close();
            } catch (SQLException ex) {
                ex.setNextException(err);
                err = ex;
            }
            connection = null;
        }
        if (err != null) {
            throw err;
        }
    }

    /**
     * <p>See the JDBC documentation.</p>
     *
     * @throws SQLException
     */
    public synchronized void deleteRow() throws SQLException {
        checkResultSet();
        resultSet.deleteRow();
        listeners.notifyRowChanged();
    }

    /**
     * <p>See the JDBC documentation.</p>
     *
     * @throws SQLException
     */
    public synchronized void execute() throws SQLException {
        // Order matters here. The statement is created or reused first, the previous result set is
        // closed, parameters are replayed, and only then is the query run. Listeners hear
        // rowSetChanged only after a new result set is in place.
        try {
            ensureStatement();
            // The old result set is closed but the field is not cleared before executeQuery(). If
            // the query throws, the catch's close() still sees it and nulls it.
            if (resultSet != null) {
                resultSet.close();
            }
            applyParameters();
            resultSet = statement.executeQuery();
            listeners.notifyRowSetChanged();
        } catch (SQLException ex) {
            close();
            throw ex;
        }
    }

    /**
     * <p>See the JDBC documentation.</p>
     *
     * @param columnName
     * @return
     * @throws SQLException
     */
    public synchronized int findColumn(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.findColumn(columnName);
    }

    /**
     * <p>See the JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized boolean first() throws SQLException {
        checkResultSet();
        // isFirst() is evaluated before first() because both sit in one declaration, evaluated
        // left to right. A move is announced only when the cursor was not already on the first
        // row.
        boolean wasFirst = isFirst(), success = resultSet.first();
        if (!wasFirst) {
            listeners.notifyCursorMoved();
        }
        return success;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @return
     * @throws SQLException
     */
    public synchronized java.sql.Array getArray(int i) throws SQLException {
        checkResultSet();
        return resultSet.getArray(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @return
     * @throws SQLException
     */
    public synchronized java.sql.Array getArray(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getArray(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @return
     * @throws SQLException
     */
    public synchronized java.io.InputStream getAsciiStream(int i) throws SQLException {
        checkResultSet();
        return resultSet.getAsciiStream(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @return
     * @throws SQLException
     */
    public synchronized java.io.InputStream getAsciiStream(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getAsciiStream(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @return
     * @throws SQLException
     */
    public synchronized java.math.BigDecimal getBigDecimal(int i) throws SQLException {
        checkResultSet();
        return resultSet.getBigDecimal(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @return
     * @throws SQLException
     */
    public synchronized java.math.BigDecimal getBigDecimal(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getBigDecimal(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param scale
     * @return
     * @throws SQLException
     */
    public synchronized java.math.BigDecimal getBigDecimal(int i, int scale) throws SQLException {
        checkResultSet();
        return resultSet.getBigDecimal(i, scale);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param scale
     * @return
     * @throws SQLException
     */
    public synchronized java.math.BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        checkResultSet();
        return resultSet.getBigDecimal(columnName, scale);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @return
     * @throws SQLException
     */
    public synchronized java.io.InputStream getBinaryStream(int i) throws SQLException {
        checkResultSet();
        return resultSet.getBinaryStream(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @return
     * @throws SQLException
     */
    public synchronized java.io.InputStream getBinaryStream(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getBinaryStream(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @return
     * @throws SQLException
     */
    public synchronized java.sql.Blob getBlob(int i) throws SQLException {
        checkResultSet();
        return resultSet.getBlob(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @return
     * @throws SQLException
     */
    public synchronized java.sql.Blob getBlob(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getBlob(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @return
     * @throws SQLException
     */
    public synchronized boolean getBoolean(int i) throws SQLException {
        checkResultSet();
        return resultSet.getBoolean(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @return
     * @throws SQLException
     */
    public synchronized boolean getBoolean(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getBoolean(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @return
     * @throws SQLException
     */
    public synchronized byte getByte(int i) throws SQLException {
        checkResultSet();
        return resultSet.getByte(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @return
     * @throws SQLException
     */
    public synchronized byte getByte(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getByte(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @return
     * @throws SQLException
     */
    public synchronized byte[] getBytes(int i) throws SQLException {
        checkResultSet();
        return resultSet.getBytes(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @return
     * @throws SQLException
     */
    public synchronized byte[] getBytes(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getBytes(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @return
     * @throws SQLException
     */
    public synchronized java.io.Reader getCharacterStream(int i) throws SQLException {
        checkResultSet();
        return resultSet.getCharacterStream(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @return
     * @throws SQLException
     */
    public synchronized java.io.Reader getCharacterStream(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getCharacterStream(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @return
     * @throws SQLException
     */
    public synchronized java.sql.Clob getClob(int i) throws SQLException {
        checkResultSet();
        return resultSet.getClob(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @return
     * @throws SQLException
     */
    public synchronized java.sql.Clob getClob(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getClob(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @return
     */
    public synchronized String getCommand() {
        return command;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized int getConcurrency() throws SQLException {
        // While a result set is open, the result set's concurrency is reported, and it may differ
        // from the value requested. Otherwise the stored value is returned.
        if (resultSet != null) {
            return resultSet.getConcurrency();
        }
        return concurrency;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized String getCursorName() throws SQLException {
        checkResultSet();
        return resultSet.getCursorName();
    }

    /**
     * Looks the DataSource up by its JNDI name; null if the lookup fails.
     *
     * @return
     */

     private javax.sql.DataSource lookupDataSource() {
       // Unlike ensureConnection(), a failed lookup is ignored and null is returned, so setting a
       // name never fails because of JNDI.
       String dsname = null;
       try {
             dsname = getDataSourceName();
             javax.naming.Context ctx = new javax.naming.InitialContext();
             return (javax.sql.DataSource) ctx.lookup(dsname);
       } catch (javax.naming.NamingException ex) {
             return null;
       }
     }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @return
     */
    public synchronized String getDataSourceName() {
        return dataSourceName;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @throws SQLException
     * @return
     */
    public synchronized java.sql.Date getDate(int i) throws SQLException {
        checkResultSet();
        return resultSet.getDate(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param calendar
     * @throws SQLException
     * @return
     */
    public synchronized java.sql.Date getDate(int i, java.util.Calendar calendar) throws SQLException {
        checkResultSet();
        return resultSet.getDate(i, calendar);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @throws SQLException
     * @return
     */
    public synchronized java.sql.Date getDate(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getDate(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param calendar
     * @throws SQLException
     * @return
     */
    public synchronized java.sql.Date getDate(String columnName, java.util.Calendar calendar) throws SQLException {
        checkResultSet();
        return resultSet.getDate(columnName, calendar);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @return
     * @throws SQLException
     */
    public synchronized double getDouble(int i) throws SQLException {
        checkResultSet();
        return resultSet.getDouble(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @return
     * @throws SQLException
     */
    public synchronized double getDouble(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getDouble(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized boolean getEscapeProcessing() throws SQLException {
        return escapeProcessing;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized int getFetchDirection() throws SQLException {
        // The open result set's direction wins over the stored one, as in getConcurrency() and
        // getType().
        if (resultSet != null) {
            return resultSet.getFetchDirection();
        }
        return fetchDirection;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized int getFetchSize() throws SQLException {
        return fetchSize;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @throws SQLException
     * @return
     */
    public synchronized float getFloat(int i) throws SQLException {
        checkResultSet();
        return resultSet.getFloat(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @throws SQLException
     * @return
     */
    public synchronized float getFloat(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getFloat(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @throws SQLException
     * @return
     */
    public synchronized int getInt(int i) throws SQLException {
        checkResultSet();
        return resultSet.getInt(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @throws SQLException
     * @return
     */
    public synchronized int getInt(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getInt(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @throws SQLException
     * @return
     */
    public synchronized long getLong(int i) throws SQLException {
        checkResultSet();
        return resultSet.getLong(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @throws SQLException
     * @return
     */
    public synchronized long getLong(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getLong(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized int getMaxFieldSize() throws SQLException {
        return maxFieldSize;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized int getMaxRows() throws SQLException {
        return maxRows;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized java.sql.ResultSetMetaData getMetaData() throws SQLException {
        checkResultSet();
        return resultSet.getMetaData();
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @throws SQLException
     * @return
     */
    public synchronized Object getObject(int i) throws SQLException {
        checkResultSet();
        return resultSet.getObject(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param typeMap
     * @throws SQLException
     * @return
     */
    public synchronized Object getObject(int i, java.util.Map typeMap) throws SQLException {
        checkResultSet();
        return resultSet.getObject(i, typeMap);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @throws SQLException
     * @return
     */
    public synchronized Object getObject(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getObject(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param typeMap
     * @throws SQLException
     * @return
     */
    public synchronized Object getObject(String columnName, java.util.Map typeMap) throws SQLException {
        checkResultSet();
        return resultSet.getObject(columnName, typeMap);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @return
     */
   public synchronized String getPassword() {
     return password;
   }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized int getQueryTimeout() throws SQLException {
        return queryTimeout;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @throws SQLException
     * @return
     */
    public synchronized Ref getRef(int i) throws SQLException {
        checkResultSet();
        return resultSet.getRef(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @throws SQLException
     * @return
     */
    public synchronized Ref getRef(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getRef(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @return
     * @throws SQLException
     */
    public synchronized int getRow() throws SQLException {
        checkResultSet();
        return resultSet.getRow();
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @throws SQLException
     * @return
     */
    public synchronized short getShort(int i) throws SQLException {
        checkResultSet();
        return resultSet.getShort(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @throws SQLException
     * @return
     */
    public synchronized short getShort(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getShort(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized Statement getStatement() throws SQLException {
        // The statement is only handed out while a result set is open; otherwise checkResultSet()
        // throws.
        checkResultSet();
        return statement;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @throws SQLException
     * @return
     */
    public synchronized String getString(int i) throws SQLException {
        checkResultSet();
        return resultSet.getString(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @throws SQLException
     * @return
     */
    public synchronized String getString(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getString(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @throws SQLException
     * @return
     */
    public synchronized Time getTime(int i) throws SQLException {
        checkResultSet();
        return resultSet.getTime(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param calendar
     * @throws SQLException
     * @return
     */
    public synchronized Time getTime(int i, java.util.Calendar calendar) throws SQLException {
        checkResultSet();
        return resultSet.getTime(i, calendar);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @throws SQLException
     * @return
     */
    public synchronized Time getTime(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getTime(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param calendar
     * @throws SQLException
     * @return
     */
    public synchronized Time getTime(String columnName, java.util.Calendar calendar) throws SQLException {
        checkResultSet();
        return resultSet.getTime(columnName, calendar);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @throws SQLException
     * @return
     */
    public synchronized java.sql.Timestamp getTimestamp(int i) throws SQLException {
        checkResultSet();
        return resultSet.getTimestamp(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param calendar
     * @throws SQLException
     * @return
     */
    public synchronized java.sql.Timestamp getTimestamp(int i, java.util.Calendar calendar) throws SQLException {
        checkResultSet();
        return resultSet.getTimestamp(i, calendar);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @throws SQLException
     * @return
     */
    public synchronized java.sql.Timestamp getTimestamp(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getTimestamp(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param calendar
     * @throws SQLException
     * @return
     */
    public synchronized java.sql.Timestamp getTimestamp(String columnName, java.util.Calendar calendar) throws SQLException {
        checkResultSet();
        return resultSet.getTimestamp(columnName, calendar);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @return
     */
    public int getTransactionIsolation() {
            return transactionIsolation;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized int getType() throws SQLException {
        // The type reported is the result set's actual type when one is open, otherwise the type
        // that will be requested.
        if (resultSet != null) {
            return resultSet.getType();
        }
        return type;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized java.util.Map getTypeMap() throws SQLException {
        return typeMap;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @throws SQLException
     * @return
     */
    public java.io.InputStream getUnicodeStream(int i) throws SQLException {
        checkResultSet();
        return resultSet.getUnicodeStream(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @throws SQLException
     * @return
     */
    public java.io.InputStream getUnicodeStream(String columnName) throws SQLException {
        checkResultSet();
        return resultSet.getUnicodeStream(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized String getUrl() throws SQLException {
        return url;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @return
     */
    public synchronized String getUsername() {
        return username;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized SQLWarning getWarnings() throws SQLException {
        SQLWarning ret = null, item = null;
        // With no connection there is nothing to report, and null is returned without touching the
        // statement or result set.
        if (connection == null) {
            return null;
        }
        // Warnings are collected in the order result set, statement, connection. Each later chain
        // is appended to the head chain through setNextWarning.
        if (resultSet != null) {
            ret = resultSet.getWarnings();
        }
        if (statement != null) {
            item = statement.getWarnings();
            if (item != null) {
                if (ret == null) {
                    ret = item;
                } else {
                    ret.setNextWarning(item);
                }
            }
        }
        if (connection != null) {
            item = connection.getWarnings();
            if (item != null) {
                if (ret == null) {
                    ret = item;
                } else {
                    ret.setNextWarning(item);
                }
            }
        }
        return ret;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     */
    public synchronized void insertRow() throws SQLException {
        checkResultSet();
        resultSet.insertRow();
        listeners.notifyRowChanged();
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized boolean isAfterLast() throws SQLException {
        checkResultSet();
        return resultSet.isAfterLast();
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized boolean isBeforeFirst() throws SQLException {
        checkResultSet();
        return resultSet.isBeforeFirst();
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized boolean isFirst() throws SQLException {
        checkResultSet();
        return resultSet.isFirst();
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized boolean isLast() throws SQLException {
        checkResultSet();
        return resultSet.isLast();
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @return
     */
    public synchronized boolean isReadOnly() {
        return readOnly;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized boolean last() throws SQLException {
        checkResultSet();
        // The state is read before moving, so a call made while already on the last row fires no
        // cursorMoved event.
        boolean wasLast = isLast();
        boolean success = resultSet.last();
        if (!wasLast) {
            listeners.notifyCursorMoved();
        }
        return success;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     */
    public synchronized void moveToCurrentRow() throws SQLException {
        checkResultSet();
        resultSet.moveToCurrentRow();
        // Moving to or from the insert row always counts as a cursor move for listeners.
        listeners.notifyCursorMoved();
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     */
    public synchronized void moveToInsertRow() throws SQLException {
        checkResultSet();
        resultSet.moveToInsertRow();
        listeners.notifyCursorMoved();
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized boolean next() throws SQLException {
        checkResultSet();
        // next(), previous() and relative() always fire cursorMoved, even when the cursor could
        // not move and the call returned false.
        boolean success = resultSet.next();
        listeners.notifyCursorMoved();
        return success;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized boolean previous() throws SQLException {
        checkResultSet();
        boolean success = resultSet.previous();
        listeners.notifyCursorMoved();
        return success;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     */
    public synchronized void refreshRow() throws SQLException {
        checkResultSet();
        resultSet.refreshRow();
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param rowNumber
     * @throws SQLException
     * @return
     */
    public synchronized boolean relative(int rowNumber) throws SQLException {
        checkResultSet();
        boolean success = resultSet.relative(rowNumber);
        listeners.notifyCursorMoved();
        return success;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param listener
     */
    public synchronized void removeRowSetListener(RowSetListener listener) {
        listeners.removeRowSetListener(listener);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized boolean rowDeleted() throws SQLException {
        checkResultSet();
        return resultSet.rowDeleted();
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized boolean rowInserted() throws SQLException {
        checkResultSet();
        return resultSet.rowInserted();
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized boolean rowUpdated() throws SQLException {
        checkResultSet();
        return resultSet.rowUpdated();
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param array
     * @throws SQLException
     */
    public void setArray(int i, Array array) throws SQLException {
        setParameter((byte) 19, i, array);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param inputStream
     * @param contentLength
     * @throws SQLException
     */
    public void setAsciiStream(int i, java.io.InputStream inputStream, int contentLength) throws SQLException {
        // The stream and its length are stored together as {stream, Integer}. The stream is read
        // only when execute() replays it, so it must stay open until then.
        setParameter((byte) 13, i, new Object[]{inputStream, new Integer(contentLength)});
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param num
     * @throws SQLException
     */
    public void setBigDecimal(int i, java.math.BigDecimal num) throws SQLException {
        setParameter((byte) 8, i, num);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param inputStream
     * @param contentLength
     * @throws SQLException
     */
    public void setBinaryStream(int i, java.io.InputStream inputStream, int contentLength) throws SQLException {
        setParameter((byte) 15, i, new Object[]{inputStream, new Integer(contentLength)});
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param blob
     * @throws SQLException
     */
    public void setBlob(int i, java.sql.Blob blob) throws SQLException {
        setParameter((byte) 21, i, blob);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param boolVal
     * @throws SQLException
     */
    public void setBoolean(int i, boolean boolVal) throws SQLException {
        // Booleans are stored as the shared Boolean constants and unboxed again in
        // applyParameter().
        setParameter((byte) 1, i, (boolVal ? Boolean.TRUE : Boolean.FALSE));
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param byteVal
     * @throws SQLException
     */
    public void setByte(int i, byte byteVal) throws SQLException {
        setParameter((byte) 2, i, new Byte(byteVal));
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param bytes
     * @throws SQLException
     */
    public void setBytes(int i, byte[] bytes) throws SQLException {
        setParameter((byte) 10, i, bytes);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param reader
     * @param contentLength
     * @throws SQLException
     */
    public void setCharacterStream(int i, java.io.Reader reader, int contentLength) throws SQLException {
        setParameter((byte) 27, i, new Object[]{reader, new Integer(contentLength)});
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param clob
     * @throws SQLException
     */
    public void setClob(int i, Clob clob) throws SQLException {
        setParameter((byte) 20, i, clob);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param string
     * @throws SQLException
     */
    public synchronized void setCommand(String string) throws SQLException {
        // A new command discards every stored parameter, because indexes and types belong to the
        // old text.
        command = string;
        clearParameters();
        if (statement != null) {
            statement.close();
            statement = null;
            resultSet = null;
        }
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @throws SQLException
     */
    public synchronized void setConcurrency(int i) throws SQLException {
        concurrency = i;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param newName
     * @throws SQLException
     */
    public synchronized void setDataSourceName(String newName) throws SQLException {
        // The name cannot change while connected, because the open connection would keep coming
        // from the old source.
        if (connection != null) {
            throw SQLState.SQLException("Cannot change datasource name with an open connection.", 139264);
        }
        dataSourceName = newName;
        // Setting a name clears the URL so the JNDI source is used. The DataSource is resolved
        // right away, and a failed lookup leaves it null so that ensureConnection() retries the
        // name.
        url = null;
        dataSource = lookupDataSource();
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param date
     * @throws SQLException
     */
    public void setDate(int i, java.sql.Date date) throws SQLException {
        setParameter((byte) 11, i, date);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param date
     * @param calendar
     * @throws SQLException
     */
    public void setDate(int i, java.sql.Date date, java.util.Calendar calendar) throws SQLException {
        // The Calendar travels with the date as a pair. A bare date selects the overload without a
        // Calendar.
        setParameter((byte) 11, i, new Object[]{date, calendar});
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param num
     * @throws SQLException
     */
    public void setDouble(int i, double num) throws SQLException {
        setParameter((byte) 7, i, new Double(num));
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param boolVal
     * @throws SQLException
     */
    public synchronized void setEscapeProcessing(boolean boolVal) throws SQLException {
        // Each option setter pushes the value onto the live object before storing it. If that push
        // throws, the stored field keeps its previous value.
        if (statement != null) {
            statement.setEscapeProcessing(boolVal);
        }
        escapeProcessing = boolVal;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @throws SQLException
     */
    public synchronized void setFetchDirection(int i) throws SQLException {
        // The fetch direction and fetch size go to both the open result set and the statement. The
        // statement value covers the next execute().
        if (resultSet != null) {
            resultSet.setFetchDirection(i);
        }
        if (statement != null) {
            statement.setFetchDirection(i);
        }
        fetchDirection = i;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @throws SQLException
     */
    public synchronized void setFetchSize(int i) throws SQLException {
        if (resultSet != null) {
            resultSet.setFetchSize(i);
        }
        if (statement != null) {
            statement.setFetchSize(i);
        }
        fetchSize = i;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param num
     * @throws SQLException
     */
    public void setFloat(int i, float num) throws SQLException {
        setParameter((byte) 5, i, new Float(num));
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param intVal
     * @throws SQLException
     */
    public void setInt(int i, int intVal) throws SQLException {
        setParameter((byte) 4, i, new Integer(intVal));
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param longVal
     * @throws SQLException
     */
    public void setLong(int i, long longVal) throws SQLException {
        setParameter((byte) 6, i, new Long(longVal));
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @throws SQLException
     */
    public synchronized void setMaxFieldSize(int i) throws SQLException {
        if (statement != null) {
            statement.setMaxFieldSize(i);
        }
        maxFieldSize = i;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @throws SQLException
     */
    public synchronized void setMaxRows(int i) throws SQLException {
        if (statement != null) {
            statement.setMaxRows(i);
        }
        maxRows = i;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param i2
     * @throws SQLException
     */
    public void setNull(int i, int i2) throws SQLException {
        // The SQL type is stored as a bare Integer. That is how applyParameter() tells this
        // overload from the one with a type name.
        setParameter((byte) 0, i, new Integer(i2));
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i1
     * @param i2
     * @param string
     * @throws SQLException
     */
    public void setNull(int i1, int i2, String string) throws SQLException {
        setParameter((byte) 0, i1, new Object[]{new Integer(i2), string});
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i1
     * @param obj
     * @throws SQLException
     */
    public void setObject(int i1, Object obj) throws SQLException {
        // The value is wrapped in a one-element array even with no type. The array length is what
        // selects the setObject overload at execute().
        setParameter((byte) 16, i1, new Object[]{obj});
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i1
     * @param obj
     * @param i2
     * @throws SQLException
     */
    public void setObject(int i1, Object obj, int i2) throws SQLException {
        setParameter((byte) 16, i1, new Object[]{obj, new Integer(i2)});
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i1
     * @param obj
     * @param i2
     * @param i3
     * @throws SQLException
     */
    public void setObject(int i1, Object obj, int i2, int i3) throws SQLException {
        setParameter((byte) 16, i1, new Object[]{obj, new Integer(i2), new Integer(i3)});
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param newPass
     * @throws SQLException
     */
    public synchronized void setPassword(String newPass) throws SQLException {
        password = newPass;
    }

    /**
     * <p>See JDBC documentation.<p>
     *
     * @param i
     * @throws SQLException
     */
    public synchronized void setQueryTimeout(int i) throws SQLException {
        if (statement != null) {
            statement.setQueryTimeout(i);
        }
        queryTimeout = i;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param boolVal
     * @throws SQLException
     */
    public synchronized void setReadOnly(boolean boolVal) throws SQLException {
        // Read-only mode, isolation and type map are applied to an open connection at once.
        // Otherwise they are kept until ensureConnection() opens one.
        if (connection != null) {
            connection.setReadOnly(boolVal);
        }
        readOnly = boolVal;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param ref
     * @throws SQLException
     */
    public void setRef(int i, Ref ref) throws SQLException {
        setParameter((byte) 22, i, ref);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param intVal
     * @throws SQLException
     */
    public void setShort(int i, short intVal) throws SQLException {
        setParameter((byte) 3, i, new Short(intVal));
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param string
     * @throws SQLException
     */
    public void setString(int i, String string) throws SQLException {
        setParameter((byte) 9, i, string);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param time
     * @throws SQLException
     */
    public void setTime(int i, Time time) throws SQLException {
        setParameter((byte) 12, i, time);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param time
     * @param calendar
     * @throws SQLException
     */
    public void setTime(int i, Time time, java.util.Calendar calendar) throws SQLException {
        setParameter((byte) 12, i, new Object[]{time, calendar});
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param stamp
     * @throws SQLException
     */
    public void setTimestamp(int i, java.sql.Timestamp stamp) throws SQLException {
        setParameter((byte) 14, i, stamp);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param stamp
     * @param calendar
     * @throws SQLException
     */
    public void setTimestamp(int i, java.sql.Timestamp stamp, java.util.Calendar calendar) throws SQLException {
        setParameter((byte) 14, i, new Object[]{stamp, calendar});
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @throws SQLException
     */
    public synchronized void setTransactionIsolation(int i) throws SQLException {
        if (connection != null) {
            connection.setTransactionIsolation(i);
        }
        transactionIsolation = i;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @throws SQLException
     */
    public synchronized void setType(int i) throws SQLException {
        type = i;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param map
     * @throws SQLException
     */
    public synchronized void setTypeMap(java.util.Map map) throws SQLException {
        if (connection != null) {
            connection.setTypeMap(map);
        }
        typeMap = map;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param string
     * @throws SQLException
     */
    public synchronized void setUrl(String string) throws SQLException {
        // Setting a URL clears the JNDI name. A DataSource object already held still takes
        // precedence over the URL in ensureConnection().
        url = string;
        dataSourceName = null;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param newName
     * @throws SQLException
     */
    public synchronized void setUsername(String newName) throws SQLException {
        username = newName;
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param inputStream
     * @param contentLength
     * @throws SQLException
     */
    public synchronized void updateAsciiStream(int i, java.io.InputStream inputStream, int contentLength) throws SQLException {
        checkResultSet();
        resultSet.updateAsciiStream(i, inputStream, contentLength);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param inputStream
     * @param contentLength
     * @throws SQLException
     */
    public synchronized void updateAsciiStream(String columnName, java.io.InputStream inputStream, int contentLength) throws SQLException {
        checkResultSet();
        resultSet.updateAsciiStream(columnName, inputStream, contentLength);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param num
     * @throws SQLException
     */
    public synchronized void updateBigDecimal(int i, java.math.BigDecimal num) throws SQLException {
        checkResultSet();
        resultSet.updateBigDecimal(i, num);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param num
     * @throws SQLException
     */
    public synchronized void updateBigDecimal(String columnName, java.math.BigDecimal num) throws SQLException {
        checkResultSet();
        resultSet.updateBigDecimal(columnName, num);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param inputStream
     * @param contentLength
     * @throws SQLException
     */
    public synchronized void updateBinaryStream(int i, java.io.InputStream inputStream, int contentLength) throws SQLException {
        checkResultSet();
        resultSet.updateBinaryStream(i, inputStream, contentLength);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param inputStream
     * @param contentLength
     * @throws SQLException
     */
    public synchronized void updateBinaryStream(String columnName, java.io.InputStream inputStream, int contentLength) throws SQLException {
        checkResultSet();
        resultSet.updateBinaryStream(columnName, inputStream, contentLength);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param boolVal
     * @throws SQLException
     */
    public synchronized void updateBoolean(int i, boolean boolVal) throws SQLException {
        checkResultSet();
        resultSet.updateBoolean(i, boolVal);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param boolVal
     * @throws SQLException
     */
    public synchronized void updateBoolean(String columnName, boolean boolVal) throws SQLException {
        checkResultSet();
        resultSet.updateBoolean(columnName, boolVal);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param byteVal
     * @throws SQLException
     */
    public synchronized void updateByte(int i, byte byteVal) throws SQLException {
        checkResultSet();
        resultSet.updateByte(i, byteVal);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param byteVal
     * @throws SQLException
     */
    public synchronized void updateByte(String columnName, byte byteVal) throws SQLException {
        checkResultSet();
        resultSet.updateByte(columnName, byteVal);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param bytes
     * @throws SQLException
     */
    public synchronized void updateBytes(int i, byte[] bytes) throws SQLException {
        checkResultSet();
        resultSet.updateBytes(i, bytes);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param bytes
     * @throws SQLException
     */
    public synchronized void updateBytes(String columnName, byte[] bytes) throws SQLException {
        checkResultSet();
        resultSet.updateBytes(columnName, bytes);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param reader
     * @param contentLength
     * @throws SQLException
     */
    public synchronized void updateCharacterStream(int i, java.io.Reader reader, int contentLength) throws SQLException {
        checkResultSet();
        resultSet.updateCharacterStream(i, reader, contentLength);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param reader
     * @param contentLength
     * @throws SQLException
     */
    public synchronized void updateCharacterStream(String columnName, java.io.Reader reader, int contentLength) throws SQLException {
        checkResultSet();
        resultSet.updateCharacterStream(columnName, reader, contentLength);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param date
     * @throws SQLException
     */
    public synchronized void updateDate(int i, java.sql.Date date) throws SQLException {
        checkResultSet();
        resultSet.updateDate(i, date);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param date
     * @throws SQLException
     */
    public synchronized void updateDate(String columnName, java.sql.Date date) throws SQLException {
        checkResultSet();
        resultSet.updateDate(columnName, date);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param num
     * @throws SQLException
     */
    public synchronized void updateDouble(int i, double num) throws SQLException {
        checkResultSet();
        resultSet.updateDouble(i, num);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param num
     * @throws SQLException
     */
    public synchronized void updateDouble(String columnName, double num) throws SQLException {
        checkResultSet();
        resultSet.updateDouble(columnName, num);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param num
     * @throws SQLException
     */
    public synchronized void updateFloat(int i, float num) throws SQLException {
        checkResultSet();
        resultSet.updateFloat(i, num);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param num
     * @throws SQLException
     */
    public synchronized void updateFloat(String columnName, float num) throws SQLException {
        checkResultSet();
        resultSet.updateFloat(columnName, num);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param intVal
     * @throws SQLException
     */
    public synchronized void updateInt(int i, int intVal) throws SQLException {
        checkResultSet();
        resultSet.updateInt(i, intVal);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param intVal
     * @throws SQLException
     */
    public synchronized void updateInt(String columnName, int intVal) throws SQLException {
        checkResultSet();
        resultSet.updateInt(columnName, intVal);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param longVal
     * @throws SQLException
     */
    public synchronized void updateLong(int i, long longVal) throws SQLException {
        checkResultSet();
        resultSet.updateLong(i, longVal);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param longVal
     * @throws SQLException
     */
    public synchronized void updateLong(String columnName, long longVal) throws SQLException {
        checkResultSet();
        resultSet.updateLong(columnName, longVal);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @throws SQLException
     */
    public synchronized void updateNull(int i) throws SQLException {
        checkResultSet();
        resultSet.updateNull(i);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @throws SQLException
     */
    public synchronized void updateNull(String columnName) throws SQLException {
        checkResultSet();
        resultSet.updateNull(columnName);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param obj
     * @throws SQLException
     */
    public synchronized void updateObject(int i, Object obj) throws SQLException {
        checkResultSet();
        resultSet.updateObject(i, obj);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param obj
     * @throws SQLException
     */
    public synchronized void updateObject(String columnName, Object obj) throws SQLException {
        checkResultSet();
        resultSet.updateObject(columnName, obj);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param obj
     * @param length
     * @throws SQLException
     */
    public synchronized void updateObject(int i, Object obj, int length) throws SQLException {
        checkResultSet();
        resultSet.updateObject(i, obj, length);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param obj
     * @param length
     * @throws SQLException
     */
    public synchronized void updateObject(String columnName, Object obj, int length) throws SQLException {
        checkResultSet();
        resultSet.updateObject(columnName, obj, length);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     */
    public synchronized void updateRow() throws SQLException {
        checkResultSet();
        resultSet.updateRow();
        listeners.notifyRowChanged();
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param shortVal
     * @throws SQLException
     */
    public synchronized void updateShort(int i, short shortVal) throws SQLException {
        checkResultSet();
        resultSet.updateShort(i, shortVal);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param shortVal
     * @throws SQLException
     */
    public synchronized void updateShort(String columnName, short shortVal) throws SQLException {
        checkResultSet();
        resultSet.updateShort(columnName, shortVal);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param string
     * @throws SQLException
     */
    public synchronized void updateString(int i, String string) throws SQLException {
        checkResultSet();
        resultSet.updateString(i, string);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param string
     * @throws SQLException
     */
    public synchronized void updateString(String columnName, String string) throws SQLException {
        checkResultSet();
        resultSet.updateString(columnName, string);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param time
     * @throws SQLException
     */
    public synchronized void updateTime(int i, java.sql.Time time) throws SQLException {
        checkResultSet();
        resultSet.updateTime(i, time);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param time
     * @throws SQLException
     */
    public synchronized void updateTime(String columnName, java.sql.Time time) throws SQLException {
        checkResultSet();
        resultSet.updateTime(columnName, time);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param i
     * @param stamp
     * @throws SQLException
     */
    public synchronized void updateTimestamp(int i, java.sql.Timestamp stamp) throws SQLException {
        checkResultSet();
        resultSet.updateTimestamp(i, stamp);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @param columnName
     * @param stamp
     * @throws SQLException
     */
    public synchronized void updateTimestamp(String columnName, java.sql.Timestamp stamp) throws SQLException {
        checkResultSet();
        resultSet.updateTimestamp(columnName, stamp);
    }

    /**
     * <p>See JDBC documentation.</p>
     *
     * @throws SQLException
     * @return
     */
    public synchronized boolean wasNull() throws SQLException {
        checkResultSet();
        return resultSet.wasNull();
    }

    public java.net.URL getURL(int columnIndex) throws SQLException {
      checkResultSet();
      return resultSet.getURL(columnIndex);
    }
    public java.net.URL getURL(String columnName) throws SQLException {
      checkResultSet();
      return resultSet.getURL(columnName);
    }
    public void updateRef(int columnIndex, Ref x) throws SQLException {
      checkResultSet();
      resultSet.updateRef(columnIndex, x);
    }
    public void updateRef(String columnName, Ref x) throws SQLException {
      checkResultSet();
      resultSet.updateRef(columnName, x);
    }
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
      checkResultSet();
      resultSet.updateBlob(columnIndex, x);
    }
    public void updateBlob(String columnName, Blob x) throws SQLException {
      checkResultSet();
      resultSet.updateBlob(columnName, x);
    }
    public void updateClob(int columnIndex, Clob x) throws SQLException {
      checkResultSet();
      resultSet.updateClob(columnIndex, x);
    }
    public void updateClob(String columnName, Clob x) throws SQLException {
      checkResultSet();
      resultSet.updateClob(columnName, x);
    }
    public void updateArray(int columnIndex, Array x) throws SQLException {
      checkResultSet();
      resultSet.updateArray(columnIndex, x);
    }
    public void updateArray(String columnName, Array x) throws SQLException {
      checkResultSet();
      resultSet.updateArray(columnName, x);
    }
    public void setURL(int parameterIndex, java.net.URL x) throws SQLException {
      setParameter((byte) 28, parameterIndex, x);
    }
    public synchronized boolean isClosed() throws SQLException {
      return resultSet == null || resultSet.isClosed();
    }
    public int getHoldability() throws SQLException {
      checkResultSet();
      return resultSet.getHoldability();
    }
    public <T> T unwrap(Class<T> iface) throws SQLException {
      if (iface.isInstance(this))
        return iface.cast(this);
      throw SQLState.SQLException("Not a wrapper for " + iface.getName(), 139264);
    }
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
      return iface.isInstance(this);
    }
    private static java.sql.SQLFeatureNotSupportedException notSupported(String method) {
      return new java.sql.SQLFeatureNotSupportedException(method + " is not supported");
    }
    public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException {
      checkResultSet();
      return resultSet.getNCharacterStream(columnIndex);
    }
    public java.io.Reader getNCharacterStream(String columnLabel) throws SQLException {
      checkResultSet();
      return resultSet.getNCharacterStream(columnLabel);
    }
    public <T> T getObject(int columnIndex, Class<T> x) throws SQLException {
      checkResultSet();
      return resultSet.getObject(columnIndex, x);
    }
    public <T> T getObject(String columnLabel, Class<T> x) throws SQLException {
      checkResultSet();
      return resultSet.getObject(columnLabel, x);
    }
    public String getNString(int columnIndex) throws SQLException {
      checkResultSet();
      return resultSet.getNString(columnIndex);
    }
    public String getNString(String columnLabel) throws SQLException {
      checkResultSet();
      return resultSet.getNString(columnLabel);
    }
    public java.sql.NClob getNClob(int columnIndex) throws SQLException {
      checkResultSet();
      return resultSet.getNClob(columnIndex);
    }
    public java.sql.NClob getNClob(String columnLabel) throws SQLException {
      checkResultSet();
      return resultSet.getNClob(columnLabel);
    }
    public java.sql.RowId getRowId(int columnIndex) throws SQLException {
      checkResultSet();
      return resultSet.getRowId(columnIndex);
    }
    public java.sql.RowId getRowId(String columnLabel) throws SQLException {
      checkResultSet();
      return resultSet.getRowId(columnLabel);
    }
    public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException {
      checkResultSet();
      return resultSet.getSQLXML(columnIndex);
    }
    public java.sql.SQLXML getSQLXML(String columnLabel) throws SQLException {
      checkResultSet();
      return resultSet.getSQLXML(columnLabel);
    }
    public void setAsciiStream(int parameterIndex, java.io.InputStream x) throws SQLException {
      throw notSupported("setAsciiStream");
    }
    public void setAsciiStream(String parameterName, java.io.InputStream x) throws SQLException {
      throw notSupported("setAsciiStream");
    }
    public void setBinaryStream(int parameterIndex, java.io.InputStream x) throws SQLException {
      throw notSupported("setBinaryStream");
    }
    public void setBinaryStream(String parameterName, java.io.InputStream x) throws SQLException {
      throw notSupported("setBinaryStream");
    }
    public void setBlob(int parameterIndex, java.io.InputStream x) throws SQLException {
      throw notSupported("setBlob");
    }
    public void setBlob(int parameterIndex, java.io.InputStream x, long length) throws SQLException {
      throw notSupported("setBlob");
    }
    public void setBlob(String parameterName, java.io.InputStream x) throws SQLException {
      throw notSupported("setBlob");
    }
    public void setBlob(String parameterName, java.io.InputStream x, long length) throws SQLException {
      throw notSupported("setBlob");
    }
    public void setBlob(String parameterName, java.sql.Blob x) throws SQLException {
      setBlob(findColumn(parameterName), x);
    }
    public void setCharacterStream(int parameterIndex, java.io.Reader x) throws SQLException {
      throw notSupported("setCharacterStream");
    }
    public void setCharacterStream(String parameterName, java.io.Reader x) throws SQLException {
      throw notSupported("setCharacterStream");
    }
    public void setClob(int parameterIndex, java.io.Reader x) throws SQLException {
      throw notSupported("setClob");
    }
    public void setClob(int parameterIndex, java.io.Reader x, long length) throws SQLException {
      throw notSupported("setClob");
    }
    public void setClob(String parameterName, java.io.Reader x) throws SQLException {
      throw notSupported("setClob");
    }
    public void setClob(String parameterName, java.io.Reader x, long length) throws SQLException {
      throw notSupported("setClob");
    }
    public void setClob(String parameterName, java.sql.Clob x) throws SQLException {
      setClob(findColumn(parameterName), x);
    }
    public void setNCharacterStream(int parameterIndex, java.io.Reader x) throws SQLException {
      throw notSupported("setNCharacterStream");
    }
    public void setNCharacterStream(int parameterIndex, java.io.Reader x, long length) throws SQLException {
      throw notSupported("setNCharacterStream");
    }
    public void setNCharacterStream(String parameterName, java.io.Reader x) throws SQLException {
      throw notSupported("setNCharacterStream");
    }
    public void setNCharacterStream(String parameterName, java.io.Reader x, long length) throws SQLException {
      throw notSupported("setNCharacterStream");
    }
    public void setNClob(int parameterIndex, java.io.Reader x) throws SQLException {
      throw notSupported("setNClob");
    }
    public void setNClob(int parameterIndex, java.io.Reader x, long length) throws SQLException {
      throw notSupported("setNClob");
    }
    public void setNClob(int parameterIndex, java.sql.NClob x) throws SQLException {
      throw notSupported("setNClob");
    }
    public void setNClob(String parameterName, java.io.Reader x) throws SQLException {
      throw notSupported("setNClob");
    }
    public void setNClob(String parameterName, java.io.Reader x, long length) throws SQLException {
      throw notSupported("setNClob");
    }
    public void setNClob(String parameterName, java.sql.NClob x) throws SQLException {
      throw notSupported("setNClob");
    }
    public void setNString(int parameterIndex, String x) throws SQLException {
      setString(parameterIndex, x);
    }
    public void setNString(String parameterName, String x) throws SQLException {
      setString(findColumn(parameterName), x);
    }
    public void setRowId(int parameterIndex, java.sql.RowId x) throws SQLException {
      throw notSupported("setRowId");
    }
    public void setRowId(String parameterName, java.sql.RowId x) throws SQLException {
      throw notSupported("setRowId");
    }
    public void setSQLXML(int parameterIndex, java.sql.SQLXML x) throws SQLException {
      throw notSupported("setSQLXML");
    }
    public void setSQLXML(String parameterName, java.sql.SQLXML x) throws SQLException {
      throw notSupported("setSQLXML");
    }
    public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws SQLException {
      checkResultSet();
      resultSet.updateAsciiStream(columnIndex, x);
    }
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
      checkResultSet();
      resultSet.updateAsciiStream(columnIndex, x, length);
    }
    public void updateAsciiStream(String columnLabel, java.io.InputStream x) throws SQLException {
      checkResultSet();
      resultSet.updateAsciiStream(columnLabel, x);
    }
    public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length) throws SQLException {
      checkResultSet();
      resultSet.updateAsciiStream(columnLabel, x, length);
    }
    public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws SQLException {
      checkResultSet();
      resultSet.updateBinaryStream(columnIndex, x);
    }
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
      checkResultSet();
      resultSet.updateBinaryStream(columnIndex, x, length);
    }
    public void updateBinaryStream(String columnLabel, java.io.InputStream x) throws SQLException {
      checkResultSet();
      resultSet.updateBinaryStream(columnLabel, x);
    }
    public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length) throws SQLException {
      checkResultSet();
      resultSet.updateBinaryStream(columnLabel, x, length);
    }
    public void updateBlob(int columnIndex, java.io.InputStream x) throws SQLException {
      checkResultSet();
      resultSet.updateBlob(columnIndex, x);
    }
    public void updateBlob(int columnIndex, java.io.InputStream x, long length) throws SQLException {
      checkResultSet();
      resultSet.updateBlob(columnIndex, x, length);
    }
    public void updateBlob(String columnLabel, java.io.InputStream x) throws SQLException {
      checkResultSet();
      resultSet.updateBlob(columnLabel, x);
    }
    public void updateBlob(String columnLabel, java.io.InputStream x, long length) throws SQLException {
      checkResultSet();
      resultSet.updateBlob(columnLabel, x, length);
    }
    public void updateCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
      checkResultSet();
      resultSet.updateCharacterStream(columnIndex, x);
    }
    public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
      checkResultSet();
      resultSet.updateCharacterStream(columnIndex, x, length);
    }
    public void updateCharacterStream(String columnLabel, java.io.Reader x) throws SQLException {
      checkResultSet();
      resultSet.updateCharacterStream(columnLabel, x);
    }
    public void updateCharacterStream(String columnLabel, java.io.Reader x, long length) throws SQLException {
      checkResultSet();
      resultSet.updateCharacterStream(columnLabel, x, length);
    }
    public void updateClob(int columnIndex, java.io.Reader x) throws SQLException {
      checkResultSet();
      resultSet.updateClob(columnIndex, x);
    }
    public void updateClob(int columnIndex, java.io.Reader x, long length) throws SQLException {
      checkResultSet();
      resultSet.updateClob(columnIndex, x, length);
    }
    public void updateClob(String columnLabel, java.io.Reader x) throws SQLException {
      checkResultSet();
      resultSet.updateClob(columnLabel, x);
    }
    public void updateClob(String columnLabel, java.io.Reader x, long length) throws SQLException {
      checkResultSet();
      resultSet.updateClob(columnLabel, x, length);
    }
    public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws SQLException {
      checkResultSet();
      resultSet.updateNCharacterStream(columnIndex, x);
    }
    public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws SQLException {
      checkResultSet();
      resultSet.updateNCharacterStream(columnIndex, x, length);
    }
    public void updateNCharacterStream(String columnLabel, java.io.Reader x) throws SQLException {
      checkResultSet();
      resultSet.updateNCharacterStream(columnLabel, x);
    }
    public void updateNCharacterStream(String columnLabel, java.io.Reader x, long length) throws SQLException {
      checkResultSet();
      resultSet.updateNCharacterStream(columnLabel, x, length);
    }
    public void updateNClob(int columnIndex, java.io.Reader x) throws SQLException {
      checkResultSet();
      resultSet.updateNClob(columnIndex, x);
    }
    public void updateNClob(int columnIndex, java.io.Reader x, long length) throws SQLException {
      checkResultSet();
      resultSet.updateNClob(columnIndex, x, length);
    }
    public void updateNClob(int columnIndex, java.sql.NClob x) throws SQLException {
      checkResultSet();
      resultSet.updateNClob(columnIndex, x);
    }
    public void updateNClob(String columnLabel, java.io.Reader x) throws SQLException {
      checkResultSet();
      resultSet.updateNClob(columnLabel, x);
    }
    public void updateNClob(String columnLabel, java.io.Reader x, long length) throws SQLException {
      checkResultSet();
      resultSet.updateNClob(columnLabel, x, length);
    }
    public void updateNClob(String columnLabel, java.sql.NClob x) throws SQLException {
      checkResultSet();
      resultSet.updateNClob(columnLabel, x);
    }
    public void updateNString(int columnIndex, String x) throws SQLException {
      checkResultSet();
      resultSet.updateNString(columnIndex, x);
    }
    public void updateNString(String columnLabel, String x) throws SQLException {
      checkResultSet();
      resultSet.updateNString(columnLabel, x);
    }
    public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException {
      checkResultSet();
      resultSet.updateRowId(columnIndex, x);
    }
    public void updateRowId(String columnLabel, java.sql.RowId x) throws SQLException {
      checkResultSet();
      resultSet.updateRowId(columnLabel, x);
    }
    public void updateSQLXML(int columnIndex, java.sql.SQLXML x) throws SQLException {
      checkResultSet();
      resultSet.updateSQLXML(columnIndex, x);
    }
    public void updateSQLXML(String columnLabel, java.sql.SQLXML x) throws SQLException {
      checkResultSet();
      resultSet.updateSQLXML(columnLabel, x);
    }
    public synchronized ParameterMetaData getParameterMetaData() throws SQLException {
      // The statement is prepared on demand, which can open a connection just to describe the
      // command's parameters.
      if (statement == null)
        ensureStatement();
      return statement.getParameterMetaData();
    }
    public void setDate(String parameterName, java.sql.Date x) throws SQLException {
      // Named setters resolve the name with findColumn() on the open result set, so they require a
      // prior execute(). The resulting index is then used as a parameter index.
      setDate(findColumn(parameterName), x);
    }
    public void setDate(String parameterName, java.sql.Date x, java.util.Calendar cal) throws SQLException {
      setDate(findColumn(parameterName), x, cal);
    }
    public void setTime(String parameterName, java.sql.Time x) throws SQLException {
      setTime(findColumn(parameterName), x);
    }
    public void setTime(String parameterName, java.sql.Time x, java.util.Calendar cal) throws SQLException {
      setTime(findColumn(parameterName), x, cal);
    }
    public void setTimestamp(String parameterName, java.sql.Timestamp x, java.util.Calendar cal) throws SQLException {
      setTimestamp(findColumn(parameterName), x, cal);
    }
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
      setObject(findColumn(parameterName), x, targetSqlType, scale);
    }
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
      setObject(findColumn(parameterName), x, targetSqlType);
    }
    public void setObject(String parameterName, Object x) throws SQLException {
      setObject(findColumn(parameterName), x);
    }
    public void setCharacterStream(String parameterName, java.io.Reader reader, int length) throws
        SQLException {
      setCharacterStream(findColumn(parameterName), reader, length);
    }
    public void setBinaryStream(String parameterName, java.io.InputStream x, int length) throws SQLException {
      setBinaryStream(findColumn(parameterName), x, length);
    }
    public void setAsciiStream(String parameterName, java.io.InputStream x, int length) throws SQLException {
      setAsciiStream(findColumn(parameterName), x, length);
    }
    public void setTimestamp(String parameterName, java.sql.Timestamp x) throws SQLException {
      setTimestamp(findColumn(parameterName), x);
    }
    public void setBytes(String parameterName, byte[] x) throws SQLException {
      setBytes(findColumn(parameterName), x);
    }
    public void setString(String parameterName, String x) throws SQLException {
      setString(findColumn(parameterName), x);
    }
    public void setBigDecimal(String parameterName, java.math.BigDecimal x) throws SQLException {
      setBigDecimal(findColumn(parameterName), x);
    }
    public void setDouble(String parameterName, double x) throws SQLException {
      setDouble(findColumn(parameterName), x);
    }
    public void setFloat(String parameterName, float x) throws SQLException {
      setFloat(findColumn(parameterName), x);
    }
    public void setLong(String parameterName, long x) throws SQLException {
      setLong(findColumn(parameterName), x);
    }
    public void setInt(String parameterName, int x) throws SQLException {
      setInt(findColumn(parameterName), x);
    }
    public void setShort(String parameterName, short x) throws SQLException {
      setShort(findColumn(parameterName), x);
    }
    public void setByte(String parameterName, byte x) throws SQLException {
      setByte(findColumn(parameterName), x);
    }
    public void setBoolean(String parameterName, boolean x) throws SQLException {
      setBoolean(findColumn(parameterName), x);
    }
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
      setNull(findColumn(parameterName), sqlType, typeName);
    }
    public void setNull(String parameterName, int sqlType) throws SQLException {
      setNull(findColumn(parameterName), sqlType);
    }

    /**
     * Forgets all stored parameter values.
     */
    private void resetParameters() throws SQLException {
      // Dropping all three arrays together keeps them the same length. setParameter() relies on
      // that when it grows and copies them side by side.
      paramSet = null;
      paramTypes = null;
      paramValues = null;
    }

    /**
     * Stores a parameter value, growing the arrays as needed, until execute()
     * applies it to the statement.
     */
    private synchronized void setParameter(byte dataType, int idx, Object value) throws
        SQLException {
      byte[] tmpSet, tmpTypes;
      Object[] tmpValues;
      // The arrays are sized so their length equals the highest 1-based index stored so far.
      // Setting index 3 on an empty row set allocates three slots and fills slot 2. A later index
      // 5 grows them to five slots, copies the first three, and fills slot 4. Indexes at or below
      // the current length reuse the arrays and simply overwrite that slot.
      if (paramSet == null || paramSet.length < idx) {
        // Any index above 30000 is refused before allocation, so one call can never request a
        // larger set of arrays than that.
        if (idx > 30000)
          throw SQLState.SQLException("forbidden attack: you have used parameterIndex " + idx, 139299);
        tmpSet = new byte[idx];
        tmpTypes = new byte[idx];
        tmpValues = new Object[idx];
        // Values stored earlier keep their positions when the arrays grow, so parameters can be
        // set in any order before execute().
        if (paramSet != null) {
          System.arraycopy(paramSet, 0, tmpSet, 0, paramSet.length);
          System.arraycopy(paramTypes, 0, tmpTypes, 0, paramTypes.length);
          System.arraycopy(paramValues, 0, tmpValues, 0, paramValues.length);
        }
        paramSet = tmpSet;
        paramTypes = tmpTypes;
        paramValues = tmpValues;
      }
      try {
        // Indexes are 1-based as in JDBC and become 0-based here. For index 0 on empty storage the
        // arrays get length 0 and slot -1 is out of bounds, which the catch turns into the
        // "ParameterIndex is from 1" error.
        idx--;
        // 2 marks a parameter that holds a value
        paramSet[idx] = 2;
        // The type code picks the branch in applyParameter(), so it must agree with the shape of
        // value stored beside it. Examples are a plain Integer versus an Object[] for code 0, or a
        // bare value versus an Object[] with a Calendar for codes 11, 12 and 14.
        paramTypes[idx] = dataType;
        paramValues[idx] = value;
      } catch (ArrayIndexOutOfBoundsException ex) {
        throw SQLState.SQLException("ParameterIndex is from 1, but you have used " + (idx+1), 139299);
      }
    }

    /**
     * Parameters are replayed in ascending index order onto the current statement at each
     * execute(). This is why they can be set before any statement or connection exists.
     */
    private void applyParameters() throws java.sql.SQLException {
      if (paramSet != null) {
        for (int i = 0; i < paramSet.length; i++) {
          if (paramSet[i] == 2) {
            applyParameter(statement, i + 1, paramTypes[i], paramValues[i]);
          }
        }
      }
    }

    /**
     * Passes one stored parameter to the statement; dataType is the code
     * the matching setter stored.
     */
    private static void applyParameter(PreparedStatement s, int idx, byte dataType, Object value) throws java.sql.SQLException {
      Object[] tmp;

      // Each case undoes the packing done by the matching public setter. Any code not listed here
      // falls through to default and sets nothing.
      switch(dataType) {
      // Code 0 comes from two overloads. setNull(int, int) stores a bare Integer; setNull(int,
      // int, String) stores {Integer sqlType, String typeName}.
      case 0:
        if (value instanceof Integer)
          s.setNull(idx, ((Integer) value).intValue());
        else {
          tmp = (Object[]) value;
          s.setNull(idx, ((Integer) tmp[0]).intValue(), (String) tmp[1]);
        }
        break;
      case 1:
        s.setBoolean(idx, ((Boolean) value).booleanValue());
        break;
      case 2:
        s.setByte(idx, ((Byte) value).byteValue());
        break;
      case 3:
        s.setShort(idx, ((Short) value).shortValue());
        break;
      case 4:
        s.setInt(idx, ((Integer) value).intValue());
        break;
      case 5:
        s.setFloat(idx, ((Float) value).floatValue());
        break;
      case 6:
        s.setLong(idx, ((Long) value).longValue());
        break;
      case 7:
        s.setDouble(idx, ((Double) value).doubleValue());
        break;
      case 8:
        s.setBigDecimal(idx, (BigDecimal) value);
        break;
      case 9:
        s.setString(idx, (String) value);
        break;
      case 10:
        s.setBytes(idx, (byte[]) value);
        break;
      case 11:
        // Codes 11, 12 and 14 hold either the bare value, from the setter without a Calendar, or
        // {value, Calendar}, from the setter with one.
        if (value instanceof Object[]) {
          tmp = (Object[]) value;
          s.setDate(idx, (java.sql.Date) tmp[0], (java.util.Calendar) tmp[1]);
        } else
          s.setDate(idx, (java.sql.Date) value);
        break;
      case 12:
        if (value instanceof Object[]) {
          tmp = (Object[]) value;
          s.setTime(idx, (java.sql.Time) tmp[0], (java.util.Calendar) tmp[1]);
        } else
          s.setTime(idx, (java.sql.Time) value);
        break;
      case 14:
        if (value instanceof Object[]) {
          tmp = (Object[]) value;
          s.setTimestamp(idx, (java.sql.Timestamp) tmp[0], (java.util.Calendar) tmp[1]);
        } else
          s.setTimestamp(idx, (java.sql.Timestamp) value);
        break;
      case 19:
        s.setArray(idx, (java.sql.Array) value);
        break;
      case 20:
        s.setClob(idx, (java.sql.Clob) value);
        break;
      case 21:
        s.setBlob(idx, (java.sql.Blob) value);
        break;
      case 22:
        s.setRef(idx, (java.sql.Ref) value);
        break;
      case 16:
        // setObject stores one, two or three elements, and the array length selects the overload.
        // One element is the object alone. Two elements add a target SQL type. Three elements add
        // both target type and scale.
        tmp = (Object[]) value;
        if (tmp.length == 1)
          s.setObject(idx, tmp[0]);
        else if (tmp.length == 2)
          s.setObject(idx, tmp[0], ((Integer) tmp[1]).intValue());
        else
          s.setObject(idx, tmp[0], ((Integer) tmp[1]).intValue(), ((Integer) tmp[2]).intValue());
        break;
      // Stream codes 13, 15 and 27 always hold {stream or reader, Integer length}. The length is
      // read back through Number, so any numeric box works.
      case 15:
        tmp = (Object[]) value;
        s.setBinaryStream(idx, (java.io.InputStream) tmp[0], ((Number) tmp[1]).intValue());
        break;
      case 13:
        tmp = (Object[]) value;
        s.setAsciiStream(idx, (java.io.InputStream) tmp[0], ((Number) tmp[1]).intValue());
        break;
      case 27:
        tmp = (Object[]) value;
        s.setCharacterStream(idx, (java.io.Reader) tmp[0], ((Number) tmp[1]).intValue());
        break;
      case 28:
        // Code 28 is only stored by setURL().
        s.setURL(idx, (java.net.URL) value);
        break;
      default:
        break;
      }
    }
  }
