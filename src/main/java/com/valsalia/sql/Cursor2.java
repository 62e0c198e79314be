package com.valsalia.sql;

import com.valsalia.global.ArrayUtil;

public abstract class Cursor2 extends RowData {
    public Object[][] rows;

    /** Field lengths and key of each row, as the table read them. */
    public int[][] lengths;
    public byte[][] keys;

    /** Values taken from each row, by row and column; valid where loaded is true. */
    public Object[][] cells;
    public boolean[][] loaded;

    /** Rows fetched at a time when the cursor leaves the block. */
    public int mode = 1;

    /** The change pending on the cursor's row; 0 for none. */
    public int status;

    public Cursor2(int rows, int fields) {
        super(rows, fields);
        this.rows = (Object[][]) null;
        this.rows = new Object[rows][];
        this.lengths = new int[rows][fields];
        this.keys = new byte[rows][4];
        this.cells = new Object[rows][fields];
        this.loaded = new boolean[rows][fields];
    }

    /**
     * Forgets the values taken from count rows from from, whose data is replaced.
     */
    protected void markRow(int from, int count) {
        int end = Math.min(from + count, size);
        for (int i = from; i < end; i++) {
            for (int j = 0; j < fieldCount; j++) {
                loaded[i][j] = false;
                cells[i][j] = null;
            }
        }
    }

    /**
     * A null row clears the slot; an equal-length row is copied into the existing array so it is
     * reused; otherwise a fresh copy replaces it. The row is marked in every case.
     */
    protected void setRow(int rowIndex, Object[] items) {
        if (items == null) {
            this.rows[rowIndex] = null;
        } else if (this.rows[rowIndex] != null && items.length == this.rows[rowIndex].length) {
            System.arraycopy(items, 0, this.rows[rowIndex], 0, items.length);
        } else {
            this.rows[rowIndex] = ArrayUtil.copyOfObjects(items);
        }
        this.markRow(rowIndex, 1);
    }

    protected abstract int computeIndex(int i);

    protected abstract void setOffset(int offset, int index);

    /**
     * Leaves this cursor holding exactly one row, source's row 0, starting at 0.
     */
    protected void copyFrom(Cursor2 source) {
        this.start = 0;
        this.count = 1;
        this.setOffset(0, source.computeIndex(0));
        if (source.rows[0] != null) {
            if (this.rows[0] == null || this.rows[0].length != source.rows[0].length) {
                this.rows[0] = new Object[source.rows[0].length];
            }
            System.arraycopy(source.rows[0], 0, this.rows[0], 0, this.rows[0].length);
        } else {
            this.rows[0] = null;
        }

        // Copy lengths come from this cursor's arrays, so source's lengths and keys rows must be
        // at least as long or arraycopy throws.
        System.arraycopy(source.lengths[0], 0, this.lengths[0], 0, this.lengths[0].length);
        System.arraycopy(source.keys[0], 0, this.keys[0], 0, this.keys[0].length);
        // Child cursors are realigned to the new start.
        if (this.cursors != null) {
            for (int i = 0; i < this.cursors.length; ++i) {
                this.cursors[i].setStart(this.start);
            }

        }
    }
}
