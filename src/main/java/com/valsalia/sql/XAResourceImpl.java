package com.valsalia.sql;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XAResource of a PooledXAConnection: the transaction manager's calls on the branches of its
 * data source.
 */
class XAResourceImpl implements XAResource {

	private final PooledXAConnection connection;

	/** The timeout of the branches started from now on, in seconds; 0 for none. */
	private int transactionTimeout;

	XAResourceImpl(PooledXAConnection connection) {
		this.connection = connection;
	}

	public void start(Xid xid, int flags) throws XAException {
		connection.startBranch(xid, flags);
	}

	public void end(Xid xid, int flags) throws XAException {
		connection.endBranch(xid, flags);
	}

	public int prepare(Xid xid) throws XAException {
		return connection.prepareBranch(xid);
	}

	public void commit(Xid xid, boolean onePhase) throws XAException {
		connection.commitBranch(xid, onePhase);
	}

	public void rollback(Xid xid) throws XAException {
		connection.rollbackBranch(xid);
	}

	public void forget(Xid xid) throws XAException {
		connection.forgetBranch(xid);
	}

	public Xid[] recover(int flag) throws XAException {
		return connection.recoverBranches();
	}

	public boolean isSameRM(XAResource other) throws XAException {
		return other instanceof XAResourceImpl
				&& connection.isSameResourceManager(((XAResourceImpl) other).connection);
	}

	public int getTransactionTimeout() {
		return transactionTimeout;
	}

	public boolean setTransactionTimeout(int seconds) throws XAException {
		transactionTimeout = seconds;
		return true;
	}
}
