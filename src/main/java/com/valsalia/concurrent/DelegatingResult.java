package com.valsalia.concurrent;

import java.sql.SQLException;

/**
 * Forwards each operation to a wrapped EntryReader; subclasses shift offsets by overriding
 * adjustOffset.
 */
public abstract class DelegatingResult extends EntryReader {
	
	protected EntryReader target = null;
	
	public String toString() {
		return target.toString();
	}

 	public DelegatingResult(EntryReader target) throws SQLException {
		this.target = target;
	}
	
	protected void beginTransaction() throws SQLException {
		target.beginTransaction();
	}

	protected void endTransaction() {
		target.endTransaction();
	}
	
    /**
     * Closes this reader after a failure and returns the exception to throw; if close also fails,
     * its exception is returned with the original chained behind it.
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

	protected void close() throws SQLException {
		try {
	    	target.close();
	    } catch(SQLException e) {
	    	throw closeChained(e);
	    }
	}

	public boolean supports(int option) throws SQLException {
		return target.supports(option);
	}
	
	public void setOption(int option) throws SQLException {
		target.setOption(option);
	}

	protected long getPosition() throws SQLException {
		return target.getPosition();
	}

	protected void setPosition(long pos) throws SQLException {
		target.setPosition(pos);
	}

	/**
	 * Identity by default, so offsets reach the target unchanged unless a subclass overrides this.
	 */
	protected long adjustOffset(long offset) {
		return offset;
	}
	
	public ArrayCloser openChannel(Object obj, long offset, long size, boolean isRandom, int OpenOptions) throws SQLException {
		return target.openChannel(obj, adjustOffset(offset), size, isRandom,OpenOptions);
	}

    public boolean tryLock(long offset, long size, boolean isShared) throws SQLException {
    	return target.tryLock(adjustOffset(offset), size, isShared);
    }
    
    protected void seekRange(long offset, long size) throws SQLException {
    	target.seekRange(adjustOffset(offset), size);
    }

}
