/*
 * Keeps a growable list of byte-array rows in an array whose first size slots are live. Most
 * methods synchronize on the list itself, and the copy constructor locks its source while copying.
 * Rows can be sorted and then binary-searched. intersect builds on that by sorting a copy of the
 * smaller list and probing it with each row of the larger one. toRecordSet turns the live rows
 * into a row-to-position map.
 */
package com.valsalia.codec;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ObjectIntMap;
import com.valsalia.global.ValueConverter;

import java.sql.SQLException;

public class RowList {
    /**
     * Backing array whose length is the capacity; only indexes below size hold rows.
     */
    private transient byte[][] rows;
    private transient int size;

    public int getSize() {
        return this.size;
    }

    /**
     * Returns the backing array itself, including unused slots past size, so callers must bound
     * reads by getSize().
     */
    public byte[][] getRows() {
        return this.rows;
    }

    /**
     * Adopts the given array as backing storage without copying it, and takes size as the live
     * count.
     */
    public RowList(byte[][] rows, int size) {
        this.rows = rows;
        this.size = size;
    }

    /**
     * Starts empty; a capacity of 0 is allowed, since ensureCapacity grows it to 1 on the first
     * add.
     */
    public RowList(int initialCapacity) {
        this.rows = new byte[initialCapacity][];
    }

    /**
     * Locks the source so size and rows are read together, then copies the row references into an
     * array sized exactly to the live count, leaving no spare capacity.
     */
    public RowList(RowList l) {
        synchronized (l) {
            this.size = l.size;
            this.rows = new byte[this.size][];
            System.arraycopy(l.rows, 0, this.rows, 0, this.size);
        }
    }

    public synchronized Object[] toArray() {
        return ArrayUtil.copyPrefix(this.rows, this.size);
    }

    public synchronized byte[] getRow(int index) {
        return this.rows[index];
    }

    public synchronized void setRow(int index, byte[] row) {
        this.rows[index] = row;
    }

    /**
     * Accepts only indexes of live rows, 0 to size minus 1.
     */
    private void checkIndex(int index) {
        if (index >= this.size || index < 0) {
            throw new IndexOutOfBoundsException(new StringBuffer().append("Index: ").append(index).append(", Size: ").append(this.size).toString());
        }
    }

    public synchronized void addRow(byte[] row) {
        ensureCapacity(this.size + 1);
        this.rows[this.size++] = row;
    }

    /**
     * Shifts the rows from index onward one slot right to open a gap; an index outside 0..size
     * makes arraycopy throw IndexOutOfBoundsException.
     */
    public synchronized void insertRow(int index, byte[] row) {
        ensureCapacity(this.size + 1);
        System.arraycopy(this.rows, index, this.rows, index + 1, this.size - index);
        this.rows[index] = row;
        this.size++;
    }

    public void insertAll(int index, RowList srcRl) {
        insertRange(index, srcRl.rows, 0, srcRl.size);
    }

    /**
     * Validates index (0..size inclusive), moves the tail right by srcLen and copies the source
     * slice into the gap; rows [a,b,c] with source rows x,y at index 1 become [a,x,y,b,c].
     */
    public void insertRange(int index, Object[] srcArr, int srcFromIndex, int srcLen) {
        if (index > this.size || index < 0) {
            throw new IndexOutOfBoundsException(new StringBuffer().append("Index: ").append(index).append(", Size: ").append(this.size).toString());
        }
        ensureCapacity(this.size + srcLen);
        System.arraycopy(this.rows, index, this.rows, index + srcLen, this.size - index);
        System.arraycopy(srcArr, srcFromIndex, this.rows, index, srcLen);
        this.size += srcLen;
    }

    /**
     * Removes only the first row, scanning from 0, that ValueConverter.valuesEqual reports equal
     * to value.
     */
    public synchronized boolean removeValue(Object value) {
        for (int ndx = 0; ndx < this.size; ndx++) {
            if (ValueConverter.valuesEqual(value, this.rows[ndx])) {
                removeAt(ndx);
                return true;
            }
        }
        return false;
    }

    public synchronized void removeAt(int index) {
        checkIndex(index);
        int numMoved = (this.size - index) - 1;
        if (numMoved > 0) {
            System.arraycopy(this.rows, index + 1, this.rows, index, numMoved);
        }
        this.size--;
        if (numMoved > 0) {
            this.rows[this.size] = null;
        }
    }

    /**
     * toIndex is exclusive: for size 5, fromIndex 1 and toIndex 3, rows 3 and 4 move to 1 and 2,
     * newSize is 3, and the loop nulls slots 4 and 3 while stepping size down.
     */
    public synchronized void removeRange(int fromIndex, int toIndex) {
        int numMoved = this.size - toIndex;
        System.arraycopy(this.rows, toIndex, this.rows, fromIndex, numMoved);
        int removedSize = toIndex - fromIndex;
        int newSize = this.size - removedSize;
        while (this.size != newSize) {
            this.rows[--this.size] = null;
        }
    }

    public synchronized void clear() {
        for (int i = 0; i < this.size; i++) {
            this.rows[i] = null;
        }
        this.size = 0;
    }

    private void ensureCapacity(int minCapacity) {
        int oldCapacity = this.rows.length;
        // Growth is half again plus one, so capacity 10 grows to 16 and 0 grows to 1; if that
        // still falls short, as when insertRange adds many rows, minCapacity is used exactly.
        if (minCapacity > oldCapacity) {
            int newCapacity = ((oldCapacity * 3) / 2) + 1;
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            this.rows = (byte[][]) ArrayUtil.copyArrayRange(this.rows, 0, this.size, newCapacity);
        }
    }

    public boolean contains(Object elem) {
        return indexOf(elem) >= 0;
    }

    public synchronized int indexOf(Object elem) {
        return ArrayUtil.indexOfRange(this.rows, 0, this.size, elem);
    }

    public synchronized void reverse() {
        ArrayUtil.reverseByteArrays(this.rows, 0, this.size);
    }

    public synchronized void sort() {
        // Sorts only the live rows below size; slots past size are left untouched.
        ArrayUtil.sortByteArrayRange(this.rows, 0, this.size);
    }

    /**
     * Binary search over the live rows, meaningful only after sort() has ordered them.
     */
    public synchronized int indexOfRow(byte[] row) {
        return ArrayUtil.binarySearchByteArrayRange(this.rows, 0, this.size, row);
    }

    public synchronized int indexOfRowFrom(byte[] row, int from, int to) {
        return ArrayUtil.binarySearchByteArrayRange(this.rows, from, to, row);
    }

    /**
     * Sorts a copy of the smaller list, so both inputs keep their order, then probes it with every
     * row of the larger list. Matches are added in the larger list's order, and a row repeated
     * there is added each time; with equal sizes, first is copied and second is scanned. The
     * result starts at a fifth of the combined size, e.g. 40 and 10 rows give capacity 10.
     */
    public static final RowList intersect(RowList first, RowList second) throws SQLException {
        RowList rs = new RowList((first.getSize() + second.getSize()) / 5);
        if (first.size > second.getSize()) {
            RowList one = new RowList(second);
            one.sort();
            for (int i = 0; i < first.getSize(); i++) {
                if (one.indexOfRow(first.getRow(i)) >= 0) {
                    rs.addRow(first.getRow(i));
                }
            }
        } else {
            RowList one = new RowList(first);
            one.sort();
            for (int i = 0; i < second.getSize(); i++) {
                if (one.indexOfRow(second.getRow(i)) >= 0) {
                    rs.addRow(second.getRow(i));
                }
            }
        }
        return rs;
    }

    /**
     * Maps each live row to its position in this list, with the map sized to the row count.
     */
    public ObjectIntMap toRecordSet() {
        ObjectIntMap om = new ObjectIntMap(this.size);
        for (int i = 0; i < this.size; i++) {
            om.put(this.rows[i], i);
        }
        return om;
    }
}
