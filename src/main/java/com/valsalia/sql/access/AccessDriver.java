/*
 * Registers an instance with the base driver when the class loads; releaseAll empties the shared
 * record-set executor and the database pool, then asks the JVM to finalize and collect.
 */
package com.valsalia.sql.access;

import com.valsalia.sql.HxttDriver;

public class AccessDriver extends HxttDriver {

    static {
        HxttDriver.register(new AccessDriver());
    }

    public AccessDriver() {
        super(9);
    }

    public static final void releaseAll() {
        RecordSet.flushExecutor();
        AccessDatabase.clearPool();
        System.runFinalization();
        System.gc();
    }

    private static final String getBanner() {
        return "HXTT Access JDBC3.0 Driver (Version 5.1.103) For Evaluation Purpose. Compiled: January 04, 2013";
    }

    public static void main(String[] args) {
        System.out.println(getBanner());
    }
}
