/*
 * Wraps a java.nio FileLock as a handle tied to an owner. Position and size come straight from the
 * lock, and release frees it, turning an IOException into an SQLException.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.IOException;
import java.nio.channels.FileLock;
import java.sql.SQLException;

public class FileLockHandle extends ArrayCloser {

    private FileLock lock;

    protected FileLockHandle(Object owner, FileLock lock) {
        super(owner);
        this.lock = lock;
    }

    public final long getPosition() {
        return lock.position();
    }

    public final long getSize() {
        return lock.size();
    }

    protected synchronized void release() throws SQLException {
        try {
            lock.release();
        }
        catch (IOException ex) {
            throw SQLState.SQLException(ex.toString(), 393216);
        }
    }

    /**
     * Renders the locked range as "position:size"; for example, a 50-byte lock at 100 gives
     * "100:50".
     */
    public final String toString() {
        return new StringBuffer().append(lock.position()).append(":").append(lock.size()).toString();
    }
}
