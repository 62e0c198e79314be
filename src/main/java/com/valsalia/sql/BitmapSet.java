/*
 * Keeps a set of rows as byte-array entries in a RowList, converting int row numbers to bytes
 * through ByteConverter. The list may be shared with other sets. Every mutating method, and
 * onFinish, first replaces a shared list with its own copy and clears shared, so changes never
 * reach the other holders. onFinish sorts the list, and runStep then searches it for the current
 * row of a RowSource. merge builds a new set from the intersection of two sets.
 */
package com.valsalia.sql;

import com.valsalia.codec.RowList;
import com.valsalia.global.ByteConverter;

import java.sql.SQLException;

public class BitmapSet extends AbstractTaskBase {
  /**
   * The list of row entries; it may be the same object as another set's list while shared is true.
   */
  private transient RowList bitmap;

  public BitmapSet(RowList rows, boolean shared, int resultMode) {
    super(shared, resultMode);

    this.bitmap = rows;
  }

  public int size() {
    return this.bitmap.getSize();
  }

  @Override
public void addInt(int v) {
    addBytes(ByteConverter.toBytes(v));
  }

  // copies the shared list before the first change
  @Override
public synchronized void addBytes(byte[] bytes) {
    // Copy on write: a shared list is duplicated before the first change, and shared is cleared so
    // later changes skip the copy.
    if (this.shared) {
      this.bitmap = new RowList(this.bitmap);
      this.shared = false;
    }

    this.bitmap.addRow(bytes);
  }

  /**
   * Removes the row at position, not a bit inside a row.
   */
  @Override
public synchronized void removeAt(int position) {
    if (this.shared) {
      this.bitmap = new RowList(this.bitmap);
      this.shared = false;
    }

    this.bitmap.removeAt(position);
  }

  @Override
public synchronized void setBytesAt(int i, byte[] bytes) {
    if (this.shared) {
      this.bitmap = new RowList(this.bitmap);
      this.shared = false;
    }

    this.bitmap.setRow(i, bytes);
  }

  @Override
protected byte[] bytesAt(int i) {
    // Reading needs no copy, so a still-shared list is read in place.
    return this.bitmap.getRow(i);
  }

  @Override
protected int intAt(int i) {
    return ByteConverter.toInt(this.bitmap.getRow(i));
  }

  /**
   * Builds a new set from the rows both sets have in common, uses the left set's result mode,
   * and starts with shared false.
   */
  public static final BitmapSet merge(BitmapSet left, BitmapSet right)
      throws SQLException {
    return new BitmapSet(RowList.intersect(left.bitmap,
        right.bitmap), false, left.resultMode);
  }

  @Override
protected void handleEvent(PendingRequest request) {
    // A request that is not an UpdateEvent fails the cast and is handled as a DeleteEvent, which
    // adds its count as an int entry.
    try {
      addBytes(((UpdateEvent) request).keyBytes);
    } catch (Exception x) {
      addInt(((DeleteEvent) request).count);
    }
  }

  @Override
protected void loadFrom(RowSource source)
      throws SQLException {
    addBytes(source.getRowBytes());
  }

  @Override
protected synchronized void onFinish() {
    if (this.shared) {
      this.bitmap = new RowList(this.bitmap);
      this.shared = false;
    }

    // Sorting changes the list, so it takes the same copy-on-write step as the add and remove
    // methods.
    this.bitmap.sort();
  }

  @Override
protected int runStep(int startRowIndex, RowSource source)
      throws SQLException {
    // Looks up the source's current row bytes from startRowIndex onward and returns the position
    // RowList reports.
    return this.bitmap.indexOfRowFrom(source.getRowBytes(), 0, startRowIndex);
  }
}
