/*
 * Keeps a growing list of int flags for one item, starting with the flag given at construction.
 * The static helpers copy flags into a caller's IntList from either an IntBatch's counts or an
 * ItemLink's flags.
 */
package com.valsalia.sql;

import com.valsalia.global.IntCollection;
import com.valsalia.global.IntList;

public class ItemLink extends CountTarget {
    IntList flags;

    public ItemLink(Object item, int flag) {
        super(item);
        this.flags = new IntList(2);
        this.flags.add(flag);
    }

    public void addCount(int flag) {
        this.flags.add(flag);
    }

    public void removeCount(int flag) {
        this.flags.removeValue(flag);
    }

    public static final void mergeFlagsInto(IntList intlist, CountTarget aobject) {
        if (aobject instanceof IntBatch) {
            ((IntBatch) aobject).counts.mergeInto(intlist);
        } else {
            // Any CountTarget that is not an IntBatch is cast to ItemLink here, so any other
            // subtype throws ClassCastException.
            intlist.addAll(((ItemLink) aobject).flags);
        }
    }

    public static final void copyFlagsInto(IntList intlist, CountTarget aobject) {
        if (aobject instanceof IntBatch) {
            ((IntBatch) aobject).counts.forEach((IntCollection) intlist);
        } else {
            intlist.addFirstOf(((ItemLink) aobject).flags);
        }
    }
}
