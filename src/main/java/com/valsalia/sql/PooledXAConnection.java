package com.valsalia.sql;

import com.valsalia.global.SqlDateUtil;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A {@link javax.sql.XAConnection} backed by a <tt>Database</tt>. It manages both the local and
 * XA transactions. It also has its own idle timeout thread, to remove the transactions and the database
 * connection held by them after the transactions expire.<br>
 */

public class PooledXAConnection extends Database implements XAConnection, Runnable
{
	private HxttXADataSource dataSource;
	private String user;
	private String password; 
	private XAResourceImpl xaResource;
	private WeakReference logicalRef;
	private Connection physicalConnection;
	
	// The XA transaction(s)
	private XaTransaction branch;
	private boolean closed;
	private long idleTimeout = 60000L;
	private long expireTime;
	private boolean autoCommit;

	protected void fireConnectionError(SQLException event)
	{
		// Nothing to report when no listener is registered.
		synchronized(registry)
		{
			if(registry.listenerCount() == 0) return;
		}
		notifyConnectionError(new ConnectionEvent(this, event));
	}   
	
	/**
	 * Returns the user name.
	 */
	protected String getUser()
	{
		return user;
	}
	
	/**
	 * Returns the db password.
	 */
	protected String getPassword()
	{
		return password;
	}
	
	/**
	 * Constructs an XA connection.
	 */
	public PooledXAConnection(HxttXADataSource dataSource, String user, String password)
	{
		this.dataSource = dataSource;
		this.user = user;
		this.password = password;
		physicalConnection = null; // No connection to a database is established.
		branch = null;
	}
	
	/**
	 * Called by the logical connection to borrow the physical one according to transaction status.
	 * @param asker The caller.
	 * @return The physical connection, which may be the original one or another one. A <tt>null</tt> value denotes the caller is not authorized to borrow the connection.
	 * @throws java.sql.SQLException 
	 */
	protected Connection borrowConnection(LogicalConnection asker)
		throws SQLException
	{
		// Check if in use
		if((logicalRef == null ? null : logicalRef.get()) != asker) return null; // Not authorized.
		// Check if in a XA transaction
		synchronized(this)
		{
			// While a branch is active the caller gets the branch's connection with auto-commit
			// off, and that may be null when a joined branch has none; outside a branch the shared
			// physical connection is opened lazily on first use.
			if(branch != null)
			{	// In a XA transaction, return the transaction's connection.
				asker.setInTransaction(true);
				if(branch.connection != null){
					branch.connection.setAutoCommit(false);
				}
				return branch.connection;
			}else{
				if(physicalConnection == null) physicalConnection = dataSource.getConnection(user, password);
				asker.setInTransaction(false);
				return physicalConnection;
			}
			
		}
	}
	
	public synchronized XAResource getXAResource()
		throws SQLException
	{
		if(xaResource == null) xaResource = new XAResourceImpl(this);
		return xaResource;
	}
	
	public synchronized void close()
		throws SQLException
	{
		// Closing twice does nothing; otherwise the logical connection is invalidated before the
		// physical one is closed.
		if(closed) return;
		closeLogical(); // Kill the logical connection if there is one.
		if(physicalConnection != null)
		{ // Actually destroy the physical connection
			physicalConnection.close();
			physicalConnection = null;
		}
		synchronized(registry)
		{
			registry.clearListeners();
		}
		// A branch still attached when closed is dropped from the data source without a commit or
		// rollback here.
		if(branch != null)
		{
			dataSource.removeBranch(branch.xid);
			branch = null;
		}
		closed = true;
		expireTime = 0L;
		notify(); // Let the timeout thread end.
		xaResource = null;
	}
	
	/**
	 * Overriding {@link java.lang.Object#finalize()}, just to call
	 * {@link com.valsalia.sql.PooledXAConnection#close()}.
	 */
	protected void finalize()
	{
		try
		{
			close();
		}
		catch(SQLException e)
		{
		}
	}
	
	/**
	 * Required by {@link java.lang.Runnable}, in which the timeout checking thread is.
	 */
	public void run()
	{
		// The loop sleeps until a deadline is set or the connection closes, then checks once every
		// idleTimeout milliseconds and lets the data source expire branches and return the next deadline.
		for(;;)
		{
			try
			{
				synchronized(this)
				{
					while(expireTime == 0L && !closed) wait();
				}
			}
			catch(InterruptedException e)
			{
				// Assume closed
			}
			if(closed) break;
			try
			{
				Thread.sleep(idleTimeout);
				if(closed) break; // Do NOT wait if already closed.
			}
			catch(InterruptedException e)
			{
				// Assume closed
			}
			long now = SqlDateUtil.currentTickMillis();
			// Deadlines are compared with SqlDateUtil ticks, the same clock used when setting
			// branch timestamps.
			if(now < expireTime) continue;
			// Assume the transaction has expired
			
			// Go through the transactions
			try
			{
				expireTime = dataSource.expireBranches(now);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns a logical connection, closing the previous one if there is one.
  	 */
	public synchronized Connection getConnection()
		throws SQLException
	{
		// Only one logical connection is live at a time; getting a new one invalidates the
		// previous one, which then cannot borrow.
		closeLogical();
		Connection result = createLogicalConnection();
		// A weak reference lets an abandoned logical connection be collected, and borrowConnection
		// then rejects every caller.
		logicalRef = new WeakReference(result);
		return result;
	}
	
	/**
	 * Returns a logical connection.
  	 */
	protected Connection createLogicalConnection()
	{
		return new LogicalConnection(this, this);
	}
	
	private void closeLogical()
		throws SQLException
	{
		LogicalConnection current = logicalRef == null ? null : (LogicalConnection)logicalRef.get();
		if(current != null)
		{
			current.invalidate(false);
			logicalRef = null;
		}
	}
	
	// Could be called during a exception is being thrown, in which no additional exception should be thrown out of the program logic.
	// If, such exception was thrown, it should not interrupt the program logic.
	private void closeLogicalQuietly()
	{
		try
		{
			closeLogical();
		}
		catch(SQLException e)
		{
			// Do NOT rethrow.
		}
	}

	
	protected synchronized void startBranch(Xid xid, int flags)
		throws XAException
	{
		// One branch at a time per connection; a second start before end is refused with error
		// code -9.
		if(branch != null) throw new XAException(-9); // Already in a XA branch.
		
		synchronized(dataSource)
		{
			switch(flags)
			{
			case XAResource.TMNOFLAGS: // Start as a new transaction.
				dataSource.lookupBranch(xid, false);
				try
				{
					// An already open physical connection is handed over to the branch and cleared
					// here, so that close() will not close it while the branch still owns it.
					if(physicalConnection != null)
					{
						physicalConnection.setAutoCommit(false);
						branch = new XaTransaction(physicalConnection);
						physicalConnection = null;
					}
					else
					{
						branch = new XaTransaction(dataSource.getConnection(user, password));
					}
					// Set timeout, necessary
					if(xaResource.getTransactionTimeout() != 0)
					{
						branch.timestamp = SqlDateUtil.currentTickMillis() + xaResource.getTransactionTimeout() * 1000;
						// Wake up the thread to check expiration
						if(expireTime == 0L)
						{
							expireTime = branch.timestamp;
							notify();
						}
						else if(branch.timestamp < expireTime) expireTime = branch.timestamp; // Shorten the timeout
					}
					branch.xid = xid;
					branch.prepared = false;
					// A branch started under auto-commit is marked closed, which makes
					// prepareBranch commit it at once rather than wait for phase two.
					branch.closed = autoCommit;
					branch.setState(0);
					
					dataSource.addBranch(branch);
				}
				catch(SQLException e)
				{
					e.printStackTrace();
					throw new XAException(XAException.XAER_RMERR);
				}
				break;
			case XAResource.TMJOIN:
			case XAResource.TMRESUME:
				// Joining or resuming reuses the branch registered under the xid, possibly by
				// another connection.
				branch = dataSource.lookupBranch(xid, true);
				break;
			default: // Unsupported flags
				throw new XAException(XAException.XAER_INVAL);
			}
		}
	}
	
	protected synchronized void endBranch(Xid xid, int flags)
			throws XAException
		{
			switch(flags)
			{
			case XAResource.TMSUSPEND:
			case XAResource.TMSUCCESS:
			case XAResource.TMFAIL:
				// Ending requires that this connection is inside the same branch and that the
				// branch is still in state 0; state 4 is reported as a timeout rollback.
				if(branch == null) throw new XAException(XAException.XAER_PROTO);
				// Check xid
				else if(!branch.xid.equals(xid)) throw new XAException(XAException.XAER_NOTA);
				// Check timeout
				int state = dataSource.lookupBranch(xid, true).getState();
				if(state == 4) throw new XAException(XAException.XA_RBTIMEOUT);
				else if(state != 0) throw new XAException(XAException.XAER_PROTO);
				// The branch is detached before the logical connection is invalidated, so that a
				// later borrow falls back to the physical connection.
				branch = null;
				closeLogicalQuietly();
				break;
			default: // Unsupported flags
				throw new XAException(XAException.XAER_INVAL);
			}
		}

	protected synchronized void forgetBranch(Xid xid)
		throws XAException
	{
		synchronized(dataSource)
		{
			XaTransaction theBranch = dataSource.lookupBranch(xid, true);
			// The branch is detached from this connection only if it is the one currently in use;
			// it is removed and rolled back in every case.
			if(branch == theBranch)
			{
				branch = null;
				closeLogicalQuietly();
			}
			dataSource.removeBranch(xid);
			theBranch.rollback();
		}
	}

	protected synchronized int prepareBranch(Xid xid)
		throws XAException
	{
		// No dataSource updating involved.
		if(branch != null && branch.xid.equals(xid))
		{
			closeLogicalQuietly();
			branch = null;
		} // End_of_if
		synchronized(dataSource)
		{
			XaTransaction theBranch = dataSource.lookupBranch(xid, true);
			if(theBranch.getState() == 4) throw new XAException(XAException.XA_RBROLLBACK);
			try
			{
				// An auto-commit branch is committed during prepare and then moved to state 7,
				// which commit only has to close.
				if(theBranch.closed)
				{
					theBranch.connection.commit();
					theBranch.setState(7);
				}
				else
				{
					theBranch.setState(2);
				}
			}
			catch(SQLException e)
			{
				theBranch.setState(6);
				throw new XAException(XAException.XA_RBROLLBACK);
			}
		}
		return XAResource.XA_OK;
	}

	/**
	 * Phase 2 commit, or a one-phase commit when <tt>onePhase</tt> is set.
	 * @throws javax.transaction.xa.XAException
	 */
	protected synchronized void commitBranch(Xid xid, boolean onePhase)
		throws XAException
	{
		synchronized(dataSource)
		{
			XaTransaction theBranch = dataSource.lookupBranch(xid, true);
			if(branch == theBranch)
			{
				branch = null;
				closeLogicalQuietly();
			}
			try
			{
				switch(theBranch.getState())
				{
				case 0:
				case 3:
					// States 0 and 3 are unprepared, so they can only be committed in one phase;
					// state 2 has been prepared.
					if(!onePhase) throw new XAException(XAException.XAER_PROTO);
					// Falls through to commit when one-phase.
				case 2:
					try
					{
						theBranch.commit();
					}
					catch(SQLException e)
					{
						// A failed commit is rolled back and removed before the heuristic-rollback
						// error, so the xid is no longer known afterwards.
						theBranch.rollback();
						dataSource.removeBranch(xid);
						throw new XAException(XAException.XA_HEURRB);
					}
					break;
				case 4:
					throw new XAException(XAException.XA_HEURRB);
				case 7:
					theBranch.closeConnection();
					break;
				default:
					throw new XAException(XAException.XAER_PROTO);
				}
				dataSource.removeBranch(xid);
			}
			catch(XAException e)
			{
				throw e;
			}
		}
	}

	protected synchronized void rollbackBranch(Xid xid)
		throws XAException
	{
		synchronized(dataSource)
		{
			XaTransaction theBranch = dataSource.lookupBranch(xid, true);
			if(branch == theBranch)
			{
				branch = null;
				closeLogicalQuietly();
			}
			try
			{
				switch(theBranch.getState())
				{
				case 0:
				case 2:
				case 9:
					theBranch.rollback();
					dataSource.removeBranch(xid);
					break;
				// A branch in state 3 is removed without a rollback and reported as a resource
				// manager error.
				case 3:
					dataSource.removeBranch(xid);
					throw new XAException(XAException.XAER_RMERR);
				case 7:
					throw new XAException(XAException.XA_HEURCOM);
				default:
					throw new XAException(XAException.XAER_PROTO);
				}
			}
			catch(XAException e)
			{
				throw e;
			}
		}
	}

	/**
	 * Tells if the XAResource is of the same resource manager as another one.
	 * @param other the connection to compare with.
	 * @return <tt>true</tt> if both share the same data source.
	 * @throws javax.transaction.xa.XAException
	 */
	protected synchronized boolean isSameResourceManager(PooledXAConnection other)
		throws XAException
	{
		return (other instanceof PooledXAConnection) ? dataSource == other.dataSource : false;
	}
	
	/**
	 * Returns the transaction branches known to the data source so that they may be rolled back or committed.
	 * @return the branch ids.
	 * @throws javax.transaction.xa.XAException
	 */
	protected synchronized Xid[] recoverBranches()
		throws XAException
	{
		return dataSource.getBranchXids();
	}

	protected void setAutoCommit(boolean autoCommit)
	{
		this.autoCommit = autoCommit;
	}
}
