/*
 * Wraps a JDBC Statement so that each SQLException from a delegated call is first reported to the
 * owning ConnectionWrapper through handleError and then rethrown unchanged. Calls otherwise pass
 * straight to the delegate with their arguments and results untouched, with three exceptions.
 * Result sets are wrapped in ErrorReportingResultSet so their errors reach the same owner.
 * getConnection returns the owner rather than the delegate's connection. unwrap and isWrapperFor
 * answer for the wrapper itself before asking the delegate.
 */
package com.valsalia.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * A wrapper class for statement to handle exception.
 */
public class StatementWrapper implements Statement
{
	/**
	 * The connection wrapper that receives every reported error; getConnection returns it and each
	 * wrapped result set is given it.
	 */
	protected ConnectionWrapper owner;

	/** Delegate handle. */
	private Statement delegate;

	public StatementWrapper(Statement delegate, ConnectionWrapper owner)
	{
		this.owner = owner;
		this.delegate = delegate;
	}

	/** Handles errors. */
	protected void handleError(SQLException ex)
	{
		// This is protected and not final, so a subclass can change the reporting. Callers rethrow
		// the original exception after it returns, so it can report a failure but cannot replace
		// it.
		owner.handleError(ex);
	}

	/*--- follows is methods delegated to the wrapped statement. ---*/

	public void close() throws SQLException
	{
		try
		{
			// A failed close is reported like any other error and still reaches the caller, so the
			// caller cannot treat the statement as closed.
			delegate.close();
		}
		catch (SQLException e)
		{
			handleError(e);
			// Rethrowing the same object keeps its SQL state, error code and chained exceptions
			// intact for the caller.
			throw e;
		}
	}

	public boolean execute(String sql) throws SQLException
	{
		try
		{
			return delegate.execute(sql);
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public Connection getConnection() throws SQLException
	{
		// Returns the wrapper rather than the delegate's own connection, so code that goes from a
		// statement back to its connection stays inside the wrapping layer.
		return owner;
	}

	public SQLWarning getWarnings() throws SQLException
	{
		try
		{
			return delegate.getWarnings();
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public void clearWarnings() throws SQLException
	{
		try
		{
			delegate.clearWarnings();
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public ResultSet executeQuery(String sql) throws SQLException
	{
		try
		{
			ResultSet rset = delegate.executeQuery(sql);
			// A null result passes through as null. Otherwise the result set is wrapped with both
			// the owner and this statement, so errors raised while reading rows are reported the
			// same way.
			return (rset == null) ? null : new ErrorReportingResultSet(rset, owner, this);
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public int executeUpdate(String sql) throws SQLException
	{
		try
		{
			return delegate.executeUpdate(sql);
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public int getMaxFieldSize() throws SQLException
	{
		try
		{
			return delegate.getMaxFieldSize();
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public void setMaxFieldSize(int max) throws SQLException
	{
		try
		{
			delegate.setMaxFieldSize(max);
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public int getMaxRows() throws SQLException
	{
		try
		{
			return delegate.getMaxRows();
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public void setMaxRows(int max) throws SQLException
	{
		try
		{
			delegate.setMaxRows(max);
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public void setEscapeProcessing(boolean enable) throws SQLException
	{
		try
		{
			delegate.setEscapeProcessing(enable);
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public int getQueryTimeout() throws SQLException
	{
		try
		{
			return delegate.getQueryTimeout();
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public void setQueryTimeout(int seconds) throws SQLException
	{
		try
		{
			delegate.setQueryTimeout(seconds);
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public void cancel() throws SQLException
	{
		try
		{
			// Under JDBC, cancel may be called from another thread while a statement runs. No
			// locking is added here, so the report happens on whichever thread called cancel.
			delegate.cancel();
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public void setCursorName(String name) throws SQLException
	{
		try
		{
			delegate.setCursorName(name);
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public ResultSet getResultSet() throws SQLException
	{
		try
		{
			ResultSet rs = delegate.getResultSet();
			// This is the same wrapping as in executeQuery, applied to the current result after
			// execute or getMoreResults. Each call returns a new wrapper around whatever the
			// delegate gives.
			return (rs == null) ? null : new ErrorReportingResultSet(rs, owner, this);
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public int getUpdateCount() throws SQLException
	{
		try
		{
			return delegate.getUpdateCount();
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public boolean getMoreResults() throws SQLException
	{
		try
		{
			return delegate.getMoreResults();
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public void setFetchDirection(int direction) throws SQLException
	{
		try
		{
			delegate.setFetchDirection(direction);
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public int getFetchDirection() throws SQLException
	{
		try
		{
			return delegate.getFetchDirection();
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public void setFetchSize(int rows) throws SQLException
	{
		try
		{
			delegate.setFetchSize(rows);
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public int getFetchSize() throws SQLException
	{
		try
		{
			return delegate.getFetchSize();
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public int getResultSetConcurrency() throws SQLException
	{
		try
		{
			return delegate.getResultSetConcurrency();
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public int getResultSetType() throws SQLException
	{
		try
		{
			return delegate.getResultSetType();
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public void addBatch(String sql) throws SQLException
	{
		try
		{
			delegate.addBatch(sql);
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public void clearBatch() throws SQLException
	{
		try
		{
			delegate.clearBatch();
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public int[] executeBatch() throws SQLException
	{
		try
		{
			// A BatchUpdateException is a SQLException, so it is caught here, reported once for
			// the whole batch and rethrown as the same object with its update counts.
			return delegate.executeBatch();
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	// follows are methods of JDBC 3.0

	public boolean execute(String s, int[] params) throws SQLException
	{
		try
		{
			return delegate.execute(s, params);
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public boolean execute(String s, int i) throws SQLException
	{
		try
		{
			return delegate.execute(s, i);
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public boolean execute(String s, String[] params) throws SQLException
	{
		try
		{
			return delegate.execute(s, params);
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public int executeUpdate(String s, int[] params) throws SQLException
	{
		try
		{
			return delegate.executeUpdate(s, params);
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public int executeUpdate(String s, int i) throws SQLException
	{
		try
		{
			return delegate.executeUpdate(s, i);
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public int executeUpdate(String s, String[] params) throws SQLException
	{
		try
		{
			return delegate.executeUpdate(s, params);
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public boolean getMoreResults(int i) throws SQLException
	{
		try
		{
			return delegate.getMoreResults(i);
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public ResultSet getGeneratedKeys() throws SQLException
	{
		try
		{
			ResultSet rset = delegate.getGeneratedKeys();
			// Generated keys are wrapped as well, so errors while reading them reach the owner.
			return rset == null ? null : new ErrorReportingResultSet(rset, owner, this);
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	public int getResultSetHoldability() throws SQLException
	{
		try
		{
			return delegate.getResultSetHoldability();
		}
		catch (SQLException e)
		{
			handleError(e);
			throw e;
		}
	}

	// JDBC 4

	public void closeOnCompletion() throws SQLException {
		try {
			// If the delegate closes itself on completion, the wrapper is not notified; isClosed
			// below asks the delegate, so it still reports the right state.
			delegate.closeOnCompletion();
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public boolean isCloseOnCompletion() throws SQLException {
		try {
			return delegate.isCloseOnCompletion();
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public boolean isClosed() throws SQLException {
		try {
			return delegate.isClosed();
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public boolean isPoolable() throws SQLException {
		try {
			return delegate.isPoolable();
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public boolean isWrapperFor(Class<?> x) throws SQLException {
		// Checking this wrapper first means a request for StatementWrapper or Statement answers
		// true without consulting the delegate.
		if (x.isInstance(this)) {
			return true;
		}
		try {
			return delegate.isWrapperFor(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setPoolable(boolean x) throws SQLException {
		try {
			delegate.setPoolable(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public <T> T unwrap(Class<T> x) throws SQLException {
		if (x.isInstance(this)) {
			// When the wrapper itself satisfies the type, it is returned instead of the delegate,
			// so unwrap(Statement.class) yields the wrapper. Only other types reach the delegate
			// and its error reporting.
			return x.cast(this);
		}
		try {
			return delegate.unwrap(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}
}
