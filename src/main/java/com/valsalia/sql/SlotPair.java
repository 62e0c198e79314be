/*
 * Holds parallel per-entry arrays of values, ranges, names and counts, plus an order array.
 */
package com.valsalia.sql;

public class SlotPair {
    public int[] order;
    public Object[] values;
    public int[][] ranges;
    public String[] names;
    public int[] counts;

    public void swapEntries() {
        // Only exactly two values cause a swap of entries 0 and 1 in values, ranges, names and
        // counts together; order is left as it is, and any other length changes nothing.
        if (this.values.length == 2) {
            Object tmpObj = this.values[0];
            this.values[0] = this.values[1];
            this.values[1] = tmpObj;

            int[] tmpRange = this.ranges[0];
            this.ranges[0] = this.ranges[1];
            this.ranges[1] = tmpRange;

            String tmpName = this.names[0];
            this.names[0] = this.names[1];
            this.names[1] = tmpName;

            int tmpCount = this.counts[0];
            this.counts[0] = this.counts[1];
            this.counts[1] = tmpCount;
        }
    }
}
