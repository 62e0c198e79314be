/*
 * Wraps another EntryReader and forwards every operation to it, so a subclass overrides only what
 * differs. Lock, lock-test and unlock calls pass their offset through adjustOffset first. Closing
 * the storage closes the target, and a failure there is combined with any failure from this
 * object's own close().
 */
package com.valsalia.concurrent;

import java.sql.SQLException;

public abstract class DelegatingResult extends EntryReader {
	
	/**
	 * Set by the constructor and cleared in finalize.
	 */
	protected EntryReader target = null;
	
	public String toString() {
		return target.toString();
	}

 	public DelegatingResult(EntryReader target) throws SQLException {
		this.target = target;
	}
	
	protected void beginOp() throws SQLException {
		target.beginOp();
	}

	protected void endOp() {
		target.endOp();
	}
	
    /**
     * Calls close() and returns the exception to throw. That is e itself if close succeeds;
     * otherwise it is the close failure with e linked as its next exception, so neither is lost.
     */
    protected SQLException closeChained(SQLException e) {
    	try {
			close();
		} catch(SQLException chain) {
		    chain.setNextException(e);
		    e = chain;
		}
    	return e;
    }

    
	protected void finalize() throws SQLException {
    	super.finalize();
    	target = null;
    }

	protected void closeStorage() throws SQLException {
		try {
	    	target.close();
	    } catch(SQLException e) {
	    	throw closeChained(e);
	    }
	}

	public boolean supportsMode(int option) throws SQLException {
		return target.supportsMode(option);
	}
	
	public void setMode(int option) throws SQLException {
		target.setMode(option);
	}

	public long length() throws SQLException {
		return target.length();
	}

	public void setLength(long pos) throws SQLException {
		target.setLength(pos);
	}

	/**
	 * Identity mapping: offset 100 reaches the target as 100. All three lock methods map through
	 * it, so one override keeps lock, isLocked and unlock consistent.
	 */
	protected long adjustOffset(long offset) {
		return offset;
	}
	
	public ArrayCloser lock(Object obj, long offset, long size, boolean shared, int timeout) throws SQLException {
		return target.lock(obj, adjustOffset(offset), size, shared,timeout);
	}

    public boolean isLocked(long offset, long size, boolean isShared) throws SQLException {
    	return target.isLocked(adjustOffset(offset), size, isShared);
    }
    
    protected void unlock(long offset, long size) throws SQLException {
    	target.unlock(adjustOffset(offset), size);
    }

}
