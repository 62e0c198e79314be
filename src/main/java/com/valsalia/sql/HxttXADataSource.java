package com.valsalia.sql;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Reference;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * A factory of XA connections (PooledXAConnection), configured like HxttDataSource. It keeps the
 * XA branches of all its connections, so a branch started on one connection may be joined,
 * committed or rolled back through another. Its connections open their physical connections
 * through {@link #getConnection(String, String)}.
 */
public class HxttXADataSource extends HxttDataSource implements XADataSource {

	/** The branches by their Xid; the connections lock the data source while they change them. */
	private final transient Map<Xid, XaTransaction> branches = new HashMap<Xid, XaTransaction>();

	public HxttXADataSource() {
	}

	public HxttXADataSource(Reference ref) throws Exception {
		super(ref);
	}

	public XAConnection getXAConnection() throws SQLException {
		return getXAConnection(getUser(), getPassword());
	}

	/**
	 * The connection's own thread expires the branches whose transaction timeout has passed.
	 */
	public XAConnection getXAConnection(String user, String password) throws SQLException {
		PooledXAConnection connection = new PooledXAConnection(this, user, password);
		Thread timeouts = new Thread(connection, "XA branch timeouts");
		timeouts.setDaemon(true);
		timeouts.start();
		return connection;
	}

	/**
	 * @param mustExist true for a known branch (else XAER_NOTA), false for a new id (else
	 *     XAER_DUPID)
	 * @return the branch, null for a new id
	 */
	synchronized XaTransaction lookupBranch(Xid xid, boolean mustExist) throws XAException {
		XaTransaction branch = branches.get(xid);
		if (mustExist && branch == null)
			throw new XAException(XAException.XAER_NOTA);
		if (!mustExist && branch != null)
			throw new XAException(XAException.XAER_DUPID);
		return branch;
	}

	synchronized void addBranch(XaTransaction branch) {
		branches.put(branch.xid, branch);
	}

	synchronized void removeBranch(Xid xid) {
		branches.remove(xid);
	}

	synchronized Xid[] getBranchXids() {
		return branches.keySet().toArray(new Xid[0]);
	}

	/**
	 * Rolls back the unprepared branches whose deadline has passed; they stay known in state 4
	 * (timed out) until the transaction manager ends them.
	 * @return the next deadline, 0 when no branch has one
	 */
	synchronized long expireBranches(long now) {
		long next = 0L;
		for (XaTransaction branch : branches.values()) {
			if (branch.timestamp == 0L || branch.getState() != 0)
				continue;
			if (branch.timestamp <= now) {
				branch.rollback();
				branch.setState(4);
			}
			else if (next == 0L || branch.timestamp < next) {
				next = branch.timestamp;
			}
		}
		return next;
	}
}
