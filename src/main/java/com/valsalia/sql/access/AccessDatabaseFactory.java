package com.valsalia.sql.access;

import com.valsalia.concurrent.BlockLock;
import com.valsalia.concurrent.CacheSettings;

import java.sql.SQLException;

class AccessDatabaseFactory implements com.valsalia.concurrent.PoolFactory {

    /**
     * The pool asks with the open mode as protocol and the handle option (the lock mode) as
     * options; address is the database file. previous is not used.
     */
    public Object create(String key, int openMode, Object address, int lockMode, CacheSettings settings, Object previous) throws SQLException {
        return new AccessDatabase(key, (BlockLock) address, openMode, lockMode, settings);
    }

    AccessDatabaseFactory() {
    }
}
