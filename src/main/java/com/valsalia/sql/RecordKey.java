/*
 * Pairs a record number with copies of a primary and a secondary key. Equality compares only the
 * number, so two keys with different bytes but the same number are equal.
 */
package com.valsalia.sql;

import com.valsalia.global.ArrayUtil;

public class RecordKey {
    public int number;
    public final byte[] primaryKey;
    public byte[] secondaryKey;

    public RecordKey(int number, byte[] s1, byte[] s2) {
        this.number = number;
        this.primaryKey = ArrayUtil.copyOf(s1);
        this.secondaryKey = ArrayUtil.copyOf(s2);
    }

    public boolean equals(Object obj) {
        if (obj instanceof RecordKey) {
            return number == ((RecordKey) obj).number;
        }
        return false;
    }
}
