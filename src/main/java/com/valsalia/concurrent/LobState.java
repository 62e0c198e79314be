/*
 * Records a locked byte range of an EntryReader for its owner. The range is fixed at construction,
 * and release unlocks it on that reader once.
 */
package com.valsalia.concurrent;

import java.sql.SQLException;

public class LobState extends ArrayCloser {

    private final long position;
    private final long size;
    private EntryReader reader;
    private boolean open;
    private final boolean readOnly;

    /**
     * Create an interface object handle.
     *
     * @param owner  owner of the handle.
     * @param position  offset.
     * @param size  size.
     */
    protected LobState(Object owner, EntryReader reader, long position,
                          long size, boolean readOnly) {
        super(owner);
        if (position < 0L) {
            throw new IllegalArgumentException("Negative position");
        }
        if (size < 0L) {
            throw new IllegalArgumentException("Negative size");
        }
        // Catches long overflow of the range end: position Long.MAX_VALUE with size 1 wraps to a
        // negative sum and is rejected.
        if (position + size < 0L) {
            throw new IllegalArgumentException("Negative position + size");
        }
        this.reader = reader;
        this.position = position;
        this.size = size;
        this.readOnly = readOnly;
        this.open = true;
    }

    public final long getPosition() {

        return position;
    }

    public final long getSize() {
        return size;
    }


    protected synchronized void release() throws SQLException {
        // The open flag makes release idempotent. The first call unlocks the same range and drops
        // the reader, and later calls do nothing.
        if (open) {
            reader.unlock(position, getSize());
            open = false;
            reader = null;
        }
    }

    public final String toString() {
        return new StringBuffer().append(position).append(":").append(size).
                               toString();
    }

}
