package com.valsalia.sql.access;

import com.valsalia.concurrent.BlockLock;
import com.valsalia.concurrent.CacheSettings;

import java.sql.SQLException;

class AccessDatabaseFactory implements com.valsalia.concurrent.PoolFactory {

    /**
     * The constructor takes i and j in swapped order. obj must be a BlockLock or the cast throws,
     * and obj1 is not used.
     */
    public Object create(String s, int i, Object obj, int j, CacheSettings settings, Object obj1) throws SQLException {
        return new AccessDatabase(s, (BlockLock) obj, j, i, settings);
    }

    AccessDatabaseFactory() {
    }
}
