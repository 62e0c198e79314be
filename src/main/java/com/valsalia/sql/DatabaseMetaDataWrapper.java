/*
 * Wraps a driver's DatabaseMetaData so that SQLExceptions from metadata calls are passed to the
 * owning ConnectionWrapper before the caller sees them. Nearly every method forwards its arguments
 * unchanged to the delegate. Those that declare SQLException make the call inside a try block; the
 * catch hands the exception to handleException, which calls the connection's handleError, and then
 * rethrows the same exception. Most methods that return a catalog ResultSet wrap a non-null driver
 * result in a new ErrorReportingResultSet bound to the same connection. getConnection, unwrap and
 * isWrapperFor answer for the wrapper itself before they consult the driver.
 */
package com.valsalia.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.RowIdLifetime;

/**
 * DatabaseMetaData 包装类 
 */
public class DatabaseMetaDataWrapper 
    implements DatabaseMetaData
{
    /**
     * Driver-side metadata object that answers every forwarded query. It is assigned only in the
     * constructor, so every call on one wrapper reaches the same driver object. Nothing checks it
     * for null: a null delegate would raise a NullPointerException on the first forwarded call,
     * and the SQLException catch blocks do not intercept that.
     */
    private DatabaseMetaData delegate;
    /**
     * 所属 ConnectionWrapper 对象
     */
    private ConnectionWrapper connection;

    /**
     * 构造方法
     * @param delegate 内部实际的 DatabaseMetaData 对象
     * @param connection 所属 ConnectionWrapper 对象
     */
    public DatabaseMetaDataWrapper( DatabaseMetaData delegate, ConnectionWrapper connection)
    {
        // Both references are stored exactly as given, with no copy and no check. The connection
        // must be non-null, because every catch block below ends in a call to handleError on it; a
        // null connection would turn each driver failure into a NullPointerException.
        this.delegate = delegate;
        // This same ConnectionWrapper is returned by getConnection and is handed to every
        // ErrorReportingResultSet built below, so all failures from this metadata object and its
        // result sets go to one connection.
        this.connection = connection;
    }
    
    /**
     * SQLException 事件处理
     * @param e 发生的 SQLException
     */
    protected void handleException( SQLException e ){
        // Only reports the failure and does not rethrow it, so each caller must rethrow after this
        // returns. Because the method is protected, a subclass can change how failures are
        // reported without editing the many forwarding methods. If handleError throws an unchecked
        // exception, that exception replaces the SQLException the caller would otherwise receive.
        connection.handleError(e);
    }

    /**
     * Under JDBC the driver may return null when it cannot produce the URL. That null is passed
     * straight through, so callers must not assume a non-null string.
     */
    public String getURL() throws SQLException 
    {
        // Pattern shared by every method below that can throw SQLException: call the delegate
        // inside try, and on failure notify the connection first, then rethrow. Only SQLException
        // is caught, so runtime exceptions from the driver reach the caller without being
        // reported.
        try
        {
            return this.delegate.getURL();
        }
        catch (SQLException e)
        {
            // Reporting happens before the rethrow, so the connection has recorded the failure by
            // the time the exception reaches the caller's own handler.
            this.handleException(e);
            // Rethrowing the same object keeps the driver's SQLState, vendor error code, chained
            // exceptions and stack trace. Wrapping it in a new exception would hide those details
            // from callers that inspect them.
            throw e;
        }
    }

    /**
     * Asks the driver whether the database itself is read-only. The answer comes from the
     * delegate, not from any flag held on the ConnectionWrapper.
     */
    public boolean isReadOnly() throws SQLException {
        try
        {
            return this.delegate.isReadOnly();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Returns the ConnectionWrapper rather than the delegate's own connection, so code that walks
     * from metadata back to a connection stays inside the wrapping layer. No driver call is made
     * here, so this cannot fail and never reaches handleException. For this to compile,
     * ConnectionWrapper must implement Connection.
     */
    public Connection getConnection() throws SQLException {
        return this.connection;
    }
    
    /**
     * Capability answers like this one are never cached. Each call goes to the driver again, so a
     * failure, and the report to the connection, can happen on any call, not just the first.
     */
    public boolean allProceduresAreCallable() throws SQLException {
        try
        {
            return this.delegate.allProceduresAreCallable();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean allTablesAreSelectable() throws SQLException {
        try
        {
            return this.delegate.allTablesAreSelectable();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }


    /**
     * The user name comes from the driver as it reports it, which can differ in case or form from
     * the name used to log in.
     */
    public String getUserName() throws SQLException {
        try
        {
            return this.delegate.getUserName();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * The four null-ordering queries are separate calls to the driver. The wrapper does not
     * cross-check them, so any combination the driver reports is returned as is.
     */
    public boolean nullsAreSortedHigh() throws SQLException {
        try
        {
            return this.delegate.nullsAreSortedHigh();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean nullsAreSortedLow() throws SQLException {
        try
        {
            return this.delegate.nullsAreSortedLow();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean nullsAreSortedAtStart() throws SQLException {
        try
        {
            return this.delegate.nullsAreSortedAtStart();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean nullsAreSortedAtEnd() throws SQLException {
        try
        {
            return this.delegate.nullsAreSortedAtEnd();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * The product name and the version below are separate driver calls. Code that branches on the
     * database product should read both values from this one wrapper so it sees a consistent
     * answer.
     */
    public String getDatabaseProductName() throws SQLException {
        try
        {
            return this.delegate.getDatabaseProductName();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public String getDatabaseProductVersion() throws SQLException {
        try
        {
            return this.delegate.getDatabaseProductVersion();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * DatabaseMetaData declares this method without SQLException, so there is no try block. Any
     * runtime exception from the driver passes to the caller without handleException seeing it.
     */
    public int getDriverMajorVersion() {
        return this.delegate.getDriverMajorVersion();
    }

    /**
     * Forwarded unguarded for the same reason as the major version: the interface method declares
     * no checked exception.
     */
    public int getDriverMinorVersion() {
        return this.delegate.getDriverMinorVersion();
    }

    /**
     * The driver name and the driver version below are strings taken straight from the delegate,
     * with nothing trimmed or parsed.
     */
    public String getDriverName() throws SQLException {
        try
        {
            return this.delegate.getDriverName();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public String getDriverVersion() throws SQLException {
        try
        {
            return this.delegate.getDriverVersion();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Forwarded without change; the answer reflects the driver's own storage model.
     */
    public boolean usesLocalFiles() throws SQLException {
        try
        {
            return this.delegate.usesLocalFiles();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean usesLocalFilePerTable() throws SQLException {
        try
        {
            return this.delegate.usesLocalFilePerTable();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Case handling for unquoted identifiers is reported by several independent methods, and the
     * quoted forms further below are separate answers again. Nothing here normalises them, so code
     * that builds identifiers must combine these answers itself.
     */
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        try
        {
            return this.delegate.supportsMixedCaseIdentifiers();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException {
        try
        {
            return this.delegate.storesUpperCaseIdentifiers();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException {
        try
        {
            return this.delegate.storesLowerCaseIdentifiers();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException {
        try
        {
            return this.delegate.storesMixedCaseIdentifiers();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * The quoted-identifier answers apply to names wrapped in the string from
     * getIdentifierQuoteString. They can differ from the unquoted answers above.
     */
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        try
        {
            return this.delegate.supportsMixedCaseQuotedIdentifiers();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        try
        {
            return this.delegate.storesUpperCaseQuotedIdentifiers();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        try
        {
            return this.delegate.storesLowerCaseQuotedIdentifiers();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        try
        {
            return this.delegate.storesMixedCaseQuotedIdentifiers();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * JDBC defines a single space as the answer when identifier quoting is not supported. The
     * wrapper returns that string unchanged, so code that quotes names must check for it before
     * using the value.
     */
    public String getIdentifierQuoteString() throws SQLException {
        try
        {
            return this.delegate.getIdentifierQuoteString();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * JDBC returns a comma-separated list of the database's keywords that are not SQL:2003
     * keywords. The wrapper does not split or parse it.
     */
    public String getSQLKeywords() throws SQLException {
        try
        {
            return this.delegate.getSQLKeywords();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * This and the three function-list methods after it return comma-separated names in the
     * driver's format. The wrapper passes each string through whole.
     */
    public String getNumericFunctions() throws SQLException {
        try
        {
            return this.delegate.getNumericFunctions();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public String getStringFunctions() throws SQLException {
        try
        {
            return this.delegate.getStringFunctions();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public String getSystemFunctions() throws SQLException {
        try
        {
            return this.delegate.getSystemFunctions();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public String getTimeDateFunctions() throws SQLException {
        try
        {
            return this.delegate.getTimeDateFunctions();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * The returned string escapes the '_' and '%' wildcards in the pattern arguments of catalog
     * methods such as getTables and getColumns. Those methods here pass patterns through
     * untouched, so a caller that wants a literal underscore must add this escape itself.
     */
    public String getSearchStringEscape() throws SQLException {
        try
        {
            return this.delegate.getSearchStringEscape();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Lists characters beyond letters, digits and underscore that the database allows in unquoted
     * names. An empty string is returned as it is.
     */
    public String getExtraNameCharacters() throws SQLException {
        try
        {
            return this.delegate.getExtraNameCharacters();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        try
        {
            return this.delegate.supportsAlterTableWithAddColumn();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        try
        {
            return this.delegate.supportsAlterTableWithDropColumn();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsColumnAliasing() throws SQLException {
        try
        {
            return this.delegate.supportsColumnAliasing();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Reports whether concatenating NULL with a non-NULL value yields NULL. It is forwarded like
     * the other boolean capability checks.
     */
    public boolean nullPlusNonNullIsNull() throws SQLException {
        try
        {
            return this.delegate.nullPlusNonNullIsNull();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * The no-argument overload asks about CONVERT in general; the two-argument overload below asks
     * about one specific pair of types.
     */
    public boolean supportsConvert() throws SQLException {
        try
        {
            return this.delegate.supportsConvert();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * fromType and toType are java.sql.Types codes. They reach the driver unchanged and are not
     * range-checked here, so an unknown code gets whatever answer or exception the driver gives,
     * and any exception is reported and rethrown.
     */
    public boolean supportsConvert(int fromType, int toType)
            throws SQLException 
    {
        try
        {
            return this.delegate.supportsConvert(fromType, toType);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsTableCorrelationNames() throws SQLException {
        try
        {
            return this.delegate.supportsTableCorrelationNames();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsDifferentTableCorrelationNames()
            throws SQLException 
    {
        try
        {
            return this.delegate.supportsDifferentTableCorrelationNames();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException {
        try
        {
            return this.delegate.supportsExpressionsInOrderBy();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * The ORDER BY and GROUP BY capability queries are all direct pass-through calls; a failure in
     * any of them follows the shared report-then-rethrow path.
     */
    public boolean supportsOrderByUnrelated() throws SQLException {
        try
        {
            return this.delegate.supportsOrderByUnrelated();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsGroupBy() throws SQLException {
        try
        {
            return this.delegate.supportsGroupBy();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsGroupByUnrelated() throws SQLException {
        try
        {
            return this.delegate.supportsGroupByUnrelated();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException {
        try
        {
            return this.delegate.supportsGroupByBeyondSelect();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsLikeEscapeClause() throws SQLException {
        try
        {
            return this.delegate.supportsLikeEscapeClause();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsMultipleResultSets() throws SQLException {
        try
        {
            return this.delegate.supportsMultipleResultSets();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsMultipleTransactions() throws SQLException {
        try
        {
            return this.delegate.supportsMultipleTransactions();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsNonNullableColumns() throws SQLException {
        try
        {
            return this.delegate.supportsNonNullableColumns();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * The grammar-level and ANSI92 level methods are independent driver answers. The wrapper does
     * not enforce that a higher level implies a lower one.
     */
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        try
        {
            return this.delegate.supportsMinimumSQLGrammar();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsCoreSQLGrammar() throws SQLException {
        try
        {
            return this.delegate.supportsCoreSQLGrammar();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException {
        try
        {
            return this.delegate.supportsExtendedSQLGrammar();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        try
        {
            return this.delegate.supportsANSI92EntryLevelSQL();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        try
        {
            return this.delegate.supportsANSI92IntermediateSQL();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsANSI92FullSQL() throws SQLException {
        try
        {
            return this.delegate.supportsANSI92FullSQL();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        try
        {
            return this.delegate.supportsIntegrityEnhancementFacility();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * The three outer-join answers are separate calls. supportsFullOuterJoins and
     * supportsLimitedOuterJoins each come from their own delegate method, not derived from this
     * one.
     */
    public boolean supportsOuterJoins() throws SQLException {
        try
        {
            return this.delegate.supportsOuterJoins();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsFullOuterJoins() throws SQLException {
        try
        {
            return this.delegate.supportsFullOuterJoins();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsLimitedOuterJoins() throws SQLException {
        try
        {
            return this.delegate.supportsLimitedOuterJoins();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * The schema, procedure and catalog terms are the database's own words for these concepts,
     * returned as strings. They are not used anywhere in this class.
     */
    public String getSchemaTerm() throws SQLException {
        try
        {
            return this.delegate.getSchemaTerm();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public String getProcedureTerm() throws SQLException {
        try
        {
            return this.delegate.getProcedureTerm();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public String getCatalogTerm() throws SQLException {
        try
        {
            return this.delegate.getCatalogTerm();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Together with getCatalogSeparator below, this tells a caller how to build a qualified name.
     * For example, true with separator "." means the catalog is written first, as catalog.table.
     */
    public boolean isCatalogAtStart() throws SQLException {
        try
        {
            return this.delegate.isCatalogAtStart();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public String getCatalogSeparator() throws SQLException {
        try
        {
            return this.delegate.getCatalogSeparator();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * The schema and catalog placement queries that follow are all forwarded one by one with the
     * same catch path; none of them is derived from another.
     */
    public boolean supportsSchemasInDataManipulation()
            throws SQLException 
    {
        try
        {
            return this.delegate.supportsSchemasInDataManipulation();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        try
        {
            return this.delegate.supportsSchemasInProcedureCalls();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        try
        {
            return this.delegate.supportsSchemasInTableDefinitions();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        try
        {
            return this.delegate.supportsSchemasInIndexDefinitions();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsSchemasInPrivilegeDefinitions()
            throws SQLException 
    {
        try
        {
            return this.delegate.supportsSchemasInPrivilegeDefinitions();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        try
        {
            return this.delegate.supportsCatalogsInDataManipulation();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        try
        {
            return this.delegate.supportsCatalogsInProcedureCalls();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        try
        {
            return this.delegate.supportsCatalogsInTableDefinitions();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        try
        {
            return this.delegate.supportsCatalogsInIndexDefinitions();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsCatalogsInPrivilegeDefinitions()
            throws SQLException 
    {
        try
        {
            return this.delegate.supportsCatalogsInPrivilegeDefinitions();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Positioned delete and update refer to the WHERE CURRENT OF cursor form. These answers are
     * forwarded unchanged.
     */
    public boolean supportsPositionedDelete() throws SQLException {
        try
        {
            return this.delegate.supportsPositionedDelete();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsPositionedUpdate() throws SQLException {
        try
        {
            return this.delegate.supportsPositionedUpdate();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsSelectForUpdate() throws SQLException {
        try
        {
            return this.delegate.supportsSelectForUpdate();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsStoredProcedures() throws SQLException {
        try
        {
            return this.delegate.supportsStoredProcedures();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * The four subquery-placement checks are separate driver calls, so code that needs more than
     * one of them pays one delegate call each time.
     */
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        try
        {
            return this.delegate.supportsSubqueriesInComparisons();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsSubqueriesInExists() throws SQLException {
        try
        {
            return this.delegate.supportsSubqueriesInExists();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsSubqueriesInIns() throws SQLException {
        try
        {
            return this.delegate.supportsSubqueriesInIns();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        try
        {
            return this.delegate.supportsSubqueriesInQuantifieds();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException {
        try
        {
            return this.delegate.supportsCorrelatedSubqueries();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsUnion() throws SQLException {
        try
        {
            return this.delegate.supportsUnion();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsUnionAll() throws SQLException {
        try
        {
            return this.delegate.supportsUnionAll();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * The open-cursor and open-statement answers for commit and rollback are four independent
     * calls.
     */
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        try
        {
            return this.delegate.supportsOpenCursorsAcrossCommit();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException 
    {
        try
        {
            return this.delegate.supportsOpenCursorsAcrossRollback();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        try
        {
            return this.delegate.supportsOpenStatementsAcrossCommit();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsOpenStatementsAcrossRollback()
            throws SQLException 
    {
        try
        {
            return this.delegate.supportsOpenStatementsAcrossRollback();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * For this and the other getMax methods, JDBC uses zero to mean no limit or an unknown limit.
     * The value is returned unchanged, so a caller comparing lengths must treat 0 as unlimited,
     * not as a limit of zero.
     */
    public int getMaxBinaryLiteralLength() throws SQLException {
        try
        {
            return this.delegate.getMaxBinaryLiteralLength();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public int getMaxCharLiteralLength() throws SQLException {
        try
        {
            return this.delegate.getMaxCharLiteralLength();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public int getMaxColumnNameLength() throws SQLException {
        try
        {
            return this.delegate.getMaxColumnNameLength();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public int getMaxColumnsInGroupBy() throws SQLException {
        try
        {
            return this.delegate.getMaxColumnsInGroupBy();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public int getMaxColumnsInIndex() throws SQLException {
        try
        {
            return this.delegate.getMaxColumnsInIndex();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public int getMaxColumnsInOrderBy() throws SQLException {
        try
        {
            return this.delegate.getMaxColumnsInOrderBy();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public int getMaxColumnsInSelect() throws SQLException {
        try
        {
            return this.delegate.getMaxColumnsInSelect();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public int getMaxColumnsInTable() throws SQLException {
        try
        {
            return this.delegate.getMaxColumnsInTable();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Zero here likewise means no known limit, not that connections are refused.
     */
    public int getMaxConnections() throws SQLException {
        try
        {
            return this.delegate.getMaxConnections();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public int getMaxCursorNameLength() throws SQLException {
        try
        {
            return this.delegate.getMaxCursorNameLength();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public int getMaxIndexLength() throws SQLException {
        try
        {
            return this.delegate.getMaxIndexLength();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public int getMaxSchemaNameLength() throws SQLException {
        try
        {
            return this.delegate.getMaxSchemaNameLength();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public int getMaxProcedureNameLength() throws SQLException {
        try
        {
            return this.delegate.getMaxProcedureNameLength();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public int getMaxCatalogNameLength() throws SQLException {
        try
        {
            return this.delegate.getMaxCatalogNameLength();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * The row-size limit is in bytes. Whether LONGVARCHAR and LONGVARBINARY values count toward it
     * comes from doesMaxRowSizeIncludeBlobs below, which is a separate driver call.
     */
    public int getMaxRowSize() throws SQLException {
        try
        {
            return this.delegate.getMaxRowSize();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        try
        {
            return this.delegate.doesMaxRowSizeIncludeBlobs();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public int getMaxStatementLength() throws SQLException {
        try
        {
            return this.delegate.getMaxStatementLength();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Zero again means no limit or unknown. It is passed through like the other getMax values.
     */
    public int getMaxStatements() throws SQLException {
        try
        {
            return this.delegate.getMaxStatements();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public int getMaxTableNameLength() throws SQLException {
        try
        {
            return this.delegate.getMaxTableNameLength();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public int getMaxTablesInSelect() throws SQLException {
        try
        {
            return this.delegate.getMaxTablesInSelect();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public int getMaxUserNameLength() throws SQLException {
        try
        {
            return this.delegate.getMaxUserNameLength();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Returns one of the Connection.TRANSACTION_ constants as the driver reports it. The wrapper
     * does not map or validate the int.
     */
    public int getDefaultTransactionIsolation() throws SQLException {
        try
        {
            return this.delegate.getDefaultTransactionIsolation();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsTransactions() throws SQLException {
        try
        {
            return this.delegate.supportsTransactions();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * level is expected to be a Connection.TRANSACTION_ constant. Any other int is still sent to
     * the driver, which decides whether to answer false or throw; a throw is reported and
     * rethrown.
     */
    public boolean supportsTransactionIsolationLevel(int level)
            throws SQLException 
    {
        try
        {
            return this.delegate.supportsTransactionIsolationLevel(level);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * The transaction-scope answers for data definition and data manipulation are four separate
     * driver calls. The wrapper does not check that they agree.
     */
    public boolean supportsDataDefinitionAndDataManipulationTransactions()
            throws SQLException 
    {
        try
        {
            return this.delegate
                    .supportsDataDefinitionAndDataManipulationTransactions();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsDataManipulationTransactionsOnly()
            throws SQLException 
    {
        try
        {
            return this.delegate.supportsDataManipulationTransactionsOnly();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean dataDefinitionCausesTransactionCommit()
            throws SQLException 
    {
        try
        {
            return this.delegate.dataDefinitionCausesTransactionCommit();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        try
        {
            return this.delegate.dataDefinitionIgnoredInTransactions();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Catalog query whose driver result set, if non-null, is wrapped in a new
     * ErrorReportingResultSet tied to this wrapper's connection, with null as the third argument.
     * A null from the driver is returned as null rather than being wrapped.
     */
    public ResultSet getProcedures(String catalog, String schemaPattern,
            String procedureNamePattern) throws SQLException 
    {
        try
        {
            // The result-set wrapper is built only after the driver call succeeds. If the driver
            // throws, no ErrorReportingResultSet is created and the catch below reports the
            // failure.
            ResultSet results =  this.delegate.getProcedures(catalog, schemaPattern, procedureNamePattern);
            // Each call wraps its own new driver result set, so wrappers from different calls
            // share only the connection.
            return results == null ? null : new ErrorReportingResultSet(
                    results, this.connection,
                    null);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern,
            String procedureNamePattern, String columnNamePattern)
            throws SQLException 
    {
        try
        {
            ResultSet results =  this.delegate.getProcedureColumns(catalog, schemaPattern,
                    procedureNamePattern, columnNamePattern);
            return results == null ? null : new ErrorReportingResultSet(
                    results, this.connection,
                    null);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Under JDBC, a null types array asks for all table types. The array reference is passed to
     * the driver as is, so the driver applies its own matching of the type names.
     */
    public ResultSet getTables(String catalog, String schemaPattern,
            String tableNamePattern, String[] types) throws SQLException 
    {
        try
        {
            ResultSet results =  this.delegate.getTables(catalog, schemaPattern,
                    tableNamePattern, types);
            return results == null ? null : new ErrorReportingResultSet(
                    results, this.connection,
                    null);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * The no-argument form lists every schema. The two-argument overload in the JDBC 4 block
     * narrows the list by its arguments.
     */
    public ResultSet getSchemas() throws SQLException {
        try
        {
            ResultSet results =  this.delegate.getSchemas();
            return results == null ? null : new ErrorReportingResultSet(
                    results, this.connection,
                    null);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public ResultSet getCatalogs() throws SQLException {
        try
        {
            ResultSet results =  this.delegate.getCatalogs();
            return results == null ? null : new ErrorReportingResultSet(
                    results, this.connection,
                    null);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Table type names from this result are the values a caller can put in the types array of
     * getTables.
     */
    public ResultSet getTableTypes() throws SQLException {
        try
        {
            ResultSet results =  this.delegate.getTableTypes();
            return results == null ? null : new ErrorReportingResultSet(
                    results, this.connection,
                    null);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * The table and column arguments are LIKE-style patterns, and a null catalog or schemaPattern
     * means those are not used to narrow the search under JDBC. All four arguments go to the
     * driver unchanged.
     */
    public ResultSet getColumns(String catalog, String schemaPattern,
            String tableNamePattern, String columnNamePattern) throws SQLException 
    {
        try
        {
            ResultSet results =  this.delegate.getColumns(catalog, schemaPattern, tableNamePattern,
                    columnNamePattern);
            return results == null ? null : new ErrorReportingResultSet(
                    results, this.connection,
                    null);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Here schema and table are exact names, not patterns; only the column name is a pattern. They
     * are forwarded in the order received.
     */
    public ResultSet getColumnPrivileges(String catalog, String schema,
            String table, String columnNamePattern) throws SQLException 
    {
        try
        {
            ResultSet results =  this.delegate.getColumnPrivileges(catalog, schema, table,
                    columnNamePattern);
            return results == null ? null : new ErrorReportingResultSet(
                    results, this.connection,
                    null);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern,
            String tableNamePattern) throws SQLException 
    {
        try
        {
            ResultSet results =  this.delegate.getTablePrivileges(catalog, schemaPattern,
                    tableNamePattern);
            return results == null ? null : new ErrorReportingResultSet(
                    results, this.connection,
                    null);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * scope is one of the DatabaseMetaData bestRow constants, and nullable says whether nullable
     * columns may be included. Both reach the driver unchanged, and the result is wrapped like the
     * other catalog queries.
     */
    public ResultSet getBestRowIdentifier(String catalog, String schema,
            String table, int scope, boolean nullable) throws SQLException 
    {
        try
        {
            ResultSet results =  this.delegate.getBestRowIdentifier(catalog, schema, table,
                    scope, nullable);
            return results == null ? null : new ErrorReportingResultSet(
                    results, this.connection,
                    null);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Lists the columns the database updates automatically when any value in a row changes. The
     * result is wrapped or returned as null like the others.
     */
    public ResultSet getVersionColumns(String catalog, String schema,
            String table) throws SQLException 
    {
        try
        {
            ResultSet results =  this.delegate.getVersionColumns(catalog, schema, table);
            return results == null ? null : new ErrorReportingResultSet(
                    results, this.connection,
                    null);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Names here are exact, not patterns. The result is null-checked and wrapped the same way as
     * the other catalog queries.
     */
    public ResultSet getPrimaryKeys(String catalog, String schema, String table)
            throws SQLException 
    {
        try
        {
            ResultSet results =  this.delegate.getPrimaryKeys(catalog, schema, table);
            return results == null ? null : new ErrorReportingResultSet(
                    results, this.connection,
                    null);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Imported keys are the foreign keys in the given table. getExportedKeys below reports the
     * keys of other tables that point at it.
     */
    public ResultSet getImportedKeys(String catalog, String schema, String table)
            throws SQLException 
    {
        try
        {
            ResultSet results =  this.delegate.getImportedKeys(catalog, schema, table);
            return results == null ? null : new ErrorReportingResultSet(
                    results, this.connection,
                    null);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table)
            throws SQLException 
    {
        try
        {
            ResultSet results =  this.delegate.getExportedKeys(catalog, schema, table);
            return results == null ? null : new ErrorReportingResultSet(
                    results, this.connection,
                    null);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * The parent (primary-key side) names come first and the foreign-key side names second. The
     * six arguments keep that order in the delegate call, so swapping the two groups would ask
     * about the reverse relationship.
     */
    public ResultSet getCrossReference(String parentCatalog,
            String parentSchema, String parentTable, String foreignCatalog,
            String foreignSchema, String foreignTable) throws SQLException 
    {
        try
        {
            ResultSet results =  this.delegate.getCrossReference(parentCatalog, parentSchema, parentTable,
                    foreignCatalog, foreignSchema, foreignTable);
            // Wrapped with the same connection and null third argument as every other catalog
            // result here.
            return results == null ? null : new ErrorReportingResultSet(
                    results, this.connection,null);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * One row per SQL type the database supports. The result set is wrapped so reads from it keep
     * the same connection binding.
     */
    public ResultSet getTypeInfo() throws SQLException {
        try
        {
            ResultSet results =  this.delegate.getTypeInfo();
            return results == null ? null : new ErrorReportingResultSet(
                    results, this.connection,
                    null);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * unique true limits the rows to unique indexes; approximate true lets the driver return
     * cached or estimated statistics. Both flags are passed in the order received.
     */
    public ResultSet getIndexInfo(String catalog, String schema, String table,
            boolean unique, boolean approximate) throws SQLException 
    {
        try
        {
            ResultSet results =  this.delegate.getIndexInfo(catalog, schema, table, unique, approximate);
            return results == null ? null : new ErrorReportingResultSet(
                    results, this.connection,
                    null);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
        
    }

    /**
     * type is a ResultSet.TYPE_ constant. Unknown values go to the driver, which decides the
     * answer.
     */
    public boolean supportsResultSetType(int type) throws SQLException {
        try
        {
            return this.delegate.supportsResultSetType(type);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * type is a ResultSet.TYPE_ constant and concurrency a ResultSet.CONCUR_ constant. The two are
     * passed in that order.
     */
    public boolean supportsResultSetConcurrency(int type, int concurrency)
            throws SQLException 
    {
        try
        {
            return this.delegate.supportsResultSetConcurrency(type, concurrency);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * This and the eight visibility and detection methods below each take a ResultSet.TYPE_
     * constant and forward it to the matching delegate method with the same catch path.
     */
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        try
        {
            return this.delegate.ownUpdatesAreVisible(type);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean ownDeletesAreVisible(int type) throws SQLException {
        try
        {
            return this.delegate.ownDeletesAreVisible(type);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean ownInsertsAreVisible(int type) throws SQLException {
        try
        {
            return this.delegate.ownInsertsAreVisible(type);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        try
        {
            return this.delegate.othersUpdatesAreVisible(type);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean othersDeletesAreVisible(int type) throws SQLException {
        try
        {
            return this.delegate.othersDeletesAreVisible(type);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean othersInsertsAreVisible(int type) throws SQLException {
        try
        {
            return this.delegate.othersInsertsAreVisible(type);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean updatesAreDetected(int type) throws SQLException {
        try
        {
            return this.delegate.updatesAreDetected(type);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean deletesAreDetected(int type) throws SQLException {
        try
        {
            return this.delegate.deletesAreDetected(type);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean insertsAreDetected(int type) throws SQLException {
        try
        {
            return this.delegate.insertsAreDetected(type);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Forwarded unchanged; the answer reflects the driver's batch support.
     */
    public boolean supportsBatchUpdates() throws SQLException {
        try
        {
            return this.delegate.supportsBatchUpdates();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * types holds java.sql.Types codes such as STRUCT or DISTINCT, or null for all of them. The
     * result comes straight from the driver call inside the try block.
     */
    public ResultSet getUDTs(String catalog, String schemaPattern,
            String typeNamePattern, int[] types) throws SQLException 
    {
        try
        {
            return this.delegate.getUDTs(catalog, schemaPattern, typeNamePattern,
                    types);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * The database major and minor versions are two separate driver calls, so read both from the
     * same wrapper when comparing them.
     */
    public int getDatabaseMajorVersion() throws SQLException {
        try
        {
            return this.delegate.getDatabaseMajorVersion();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public int getDatabaseMinorVersion() throws SQLException {
        try
        {
            return this.delegate.getDatabaseMinorVersion();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * The JDBC version this driver reports, distinct from the driver's own major and minor
     * version, which come from the unguarded methods above.
     */
    public int getJDBCMajorVersion() throws SQLException {
        try
        {
            return this.delegate.getJDBCMajorVersion();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public int getJDBCMinorVersion() throws SQLException {
        try
        {
            return this.delegate.getJDBCMinorVersion();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Returns ResultSet.HOLD_CURSORS_OVER_COMMIT or ResultSet.CLOSE_CURSORS_AT_COMMIT as the
     * driver reports it.
     */
    public int getResultSetHoldability() throws SQLException {
        try
        {
            return this.delegate.getResultSetHoldability();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsNamedParameters() throws SQLException {
        try
        {
            return this.delegate.supportsNamedParameters();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsMultipleOpenResults() throws SQLException
    {
        try
        {
            return this.delegate.supportsMultipleOpenResults();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsGetGeneratedKeys() throws SQLException
    {
        try
        {
            return this.delegate.supportsGetGeneratedKeys();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Each type pattern is forwarded unchanged, and the result gets the same null check and
     * wrapping as the other catalog queries.
     */
    public ResultSet getSuperTypes(String catalog, String schemaPattern,
            String typeNamePattern) throws SQLException 
    {
        try
        {
            ResultSet results =  this.delegate.getSuperTypes(catalog, schemaPattern,
                    typeNamePattern);
            return results == null ? null : new ErrorReportingResultSet(
                    results, this.connection,
                    null);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Like getSuperTypes, but for table hierarchies; the same wrapping rule applies.
     */
    public ResultSet getSuperTables(String catalog, String schemaPattern,
            String tableNamePattern) throws SQLException 
    {
        try
        {
            ResultSet results =  this.delegate.getSuperTables(catalog, schemaPattern,
                    tableNamePattern);
            return results == null ? null : new ErrorReportingResultSet(
                    results, this.connection,
                    null);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * holdability is one of the two ResultSet holdability constants and is not checked here.
     */
    public boolean supportsResultSetHoldability(int holdability)
            throws SQLException 
    {
        try
        {
            return this.delegate.supportsResultSetHoldability(holdability);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Reports whether updates made through a LOB locator change the copy rather than the database
     * value. Forwarded unchanged.
     */
    public boolean locatorsUpdateCopy() throws SQLException
    {
        try
        {
            return this.delegate.locatorsUpdateCopy();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    public boolean supportsStatementPooling() throws SQLException
    {
        try
        {
            return this.delegate.supportsStatementPooling();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Lists the attributes of user-defined types matching the patterns. The result is wrapped like
     * the other catalog queries.
     */
    public ResultSet getAttributes(String catalog, String schemaPattern,
            String typeNamePattern, String attributeNamePattern)
            throws SQLException 
    {
        try
        {
            ResultSet results =  this.delegate.getAttributes(catalog, schemaPattern,
                    typeNamePattern, attributeNamePattern);
            return results == null ? null : new ErrorReportingResultSet(
                    results, this.connection,
                    null);
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Only the capability is reported here; creating savepoints happens on the connection.
     */
    public boolean supportsSavepoints() throws SQLException 
    {
        try
        {
            return this.delegate.supportsSavepoints();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }


    /**
     * Answers which SQLState convention the driver uses, DatabaseMetaData.sqlStateXOpen or
     * sqlStateSQL. This helps interpret the SQLState on exceptions passed to handleException.
     */
    public int getSQLStateType() throws SQLException 
    {
        try
        {
            return this.delegate.getSQLStateType();
        }
        catch (SQLException e)
        {
            this.handleException(e);
            throw e;
        }
    }

	// JDBC 4

	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		// If true, a failed auto-commit closes every open result set, including the
		// ErrorReportingResultSet wrappers around them.
		try {
			return this.delegate.autoCommitFailureClosesAllResultSets();
		} catch (SQLException e) {
			this.handleException(e);
			throw e;
		}
	}

	/**
	 * Forwarded unchanged with the shared catch path.
	 */
	public boolean generatedKeyAlwaysReturned() throws SQLException {
		try {
			return this.delegate.generatedKeyAlwaysReturned();
		} catch (SQLException e) {
			this.handleException(e);
			throw e;
		}
	}

	/**
	 * Describes the client-info properties the driver accepts. The result is wrapped like the
	 * other catalog queries.
	 */
	public ResultSet getClientInfoProperties() throws SQLException {
		try {
			ResultSet rs = this.delegate.getClientInfoProperties();
			return rs == null ? null : new ErrorReportingResultSet(rs, this.connection, null);
		} catch (SQLException e) {
			this.handleException(e);
			throw e;
		}
	}

	/**
	 * x1 to x4 go to the driver in the order received, and a non-null result is wrapped with this
	 * connection.
	 */
	public ResultSet getFunctionColumns(String x1, String x2, String x3, String x4) throws SQLException {
		try {
			ResultSet rs = this.delegate.getFunctionColumns(x1, x2, x3, x4);
			return rs == null ? null : new ErrorReportingResultSet(rs, this.connection, null);
		} catch (SQLException e) {
			this.handleException(e);
			throw e;
		}
	}

	/**
	 * Same forwarding and wrapping as getFunctionColumns, with three arguments.
	 */
	public ResultSet getFunctions(String x1, String x2, String x3) throws SQLException {
		try {
			ResultSet rs = this.delegate.getFunctions(x1, x2, x3);
			return rs == null ? null : new ErrorReportingResultSet(rs, this.connection, null);
		} catch (SQLException e) {
			this.handleException(e);
			throw e;
		}
	}

	/**
	 * The four arguments are forwarded in order, and the result is null-checked and wrapped.
	 */
	public ResultSet getPseudoColumns(String x1, String x2, String x3, String x4) throws SQLException {
		try {
			ResultSet rs = this.delegate.getPseudoColumns(x1, x2, x3, x4);
			return rs == null ? null : new ErrorReportingResultSet(rs, this.connection, null);
		} catch (SQLException e) {
			this.handleException(e);
			throw e;
		}
	}

	/**
	 * The RowIdLifetime enum constant needs no wrapping and is returned exactly as the driver
	 * gives it.
	 */
	public RowIdLifetime getRowIdLifetime() throws SQLException {
		try {
			return this.delegate.getRowIdLifetime();
		} catch (SQLException e) {
			this.handleException(e);
			throw e;
		}
	}

	/**
	 * Two-argument overload of getSchemas. x1 and x2 reach the driver in order, and a non-null
	 * result is wrapped.
	 */
	public ResultSet getSchemas(String x1, String x2) throws SQLException {
		try {
			ResultSet rs = this.delegate.getSchemas(x1, x2);
			return rs == null ? null : new ErrorReportingResultSet(rs, this.connection, null);
		} catch (SQLException e) {
			this.handleException(e);
			throw e;
		}
	}

	/**
	 * Answers true without asking the driver when x is a type this wrapper itself is, for example
	 * DatabaseMetaData; only other types are passed to the delegate. A null x makes isInstance
	 * throw NullPointerException, which is not a SQLException and so is not reported.
	 */
	public boolean isWrapperFor(Class<?> x) throws SQLException {
		if (x.isInstance(this)) {
			return true;
		}
		try {
			// Reached only when the wrapper is not itself an instance of x, so the driver is asked
			// whether it can supply x.
			return this.delegate.isWrapperFor(x);
		} catch (SQLException e) {
			this.handleException(e);
			throw e;
		}
	}

	/**
	 * Forwarded unchanged with the shared catch path.
	 */
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		try {
			return this.delegate.supportsStoredFunctionsUsingCallSyntax();
		} catch (SQLException e) {
			this.handleException(e);
			throw e;
		}
	}

	/**
	 * unwrap(DatabaseMetaData.class) returns this wrapper, not the driver object, because the
	 * wrapper is itself a DatabaseMetaData. Only a type the wrapper does not implement falls
	 * through to delegate.unwrap. Checking the wrapper first keeps callers who ask for the
	 * standard interface on the reporting path.
	 */
	public <T> T unwrap(Class<T> x) throws SQLException {
		if (x.isInstance(this)) {
			// cast cannot fail here because isInstance has just returned true for the same object.
			return x.cast(this);
		}
		try {
			// If the delegate cannot unwrap to x, it throws SQLException, which is reported to the
			// connection and rethrown like any other failure.
			return this.delegate.unwrap(x);
		} catch (SQLException e) {
			this.handleException(e);
			throw e;
		}
	}
}
