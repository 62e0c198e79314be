package com.valsalia.sql;

import com.valsalia.global.IntIntMap;
import com.valsalia.global.ObjectList;

/**
 * Holds cached records in insertion order, with an id-to-position index that is built lazily on
 * first lookup and then kept in step by additions.
 */
class RecordCache {

  protected ObjectList records = new ObjectList();
  private IntIntMap index = new IntIntMap(16);
  private boolean indexBuilt;

  /**
   * Find a certain record in the data. The index of the
   * record is returned by this method.
   */
  protected synchronized int indexOf(int rowId) {
    // The index is rebuilt from the full list whenever a removal has shifted positions; the flag
    // is set before the loop.
    if (!indexBuilt) {
      indexBuilt = true;
      index.clear();
      for (int i = 0; i < records.elements(); i++) {
        Record record = (Record)records.get2(i);
        index.put(record.id, i);
      }
    }
    return index.get(rowId);
  }

  /**
   * Get a certain record from the data.
   */
  protected synchronized Record getRecord(int rowId) {
    int index = indexOf(rowId);
    if (index >= 0) {
      return (Record)records.get2(index);
    }
    return null;
  }

  /**
   * Add a record to the data.
   */
  protected synchronized void addRecord(Record record) {
    if (indexBuilt) {
      // The new record's position equals the current count, so the index stays valid without a
      // rebuild.
      index.put(record.id, records.elements());
    }
    records.add(record);
  }

  protected synchronized Record removeRecord(int rowId) {
    if (indexBuilt) {
      int i = index.find(rowId);
      if (i >= 0) {
        // Removing shifts every later position, so the index is marked stale and rebuilt by the
        // next lookup.
        indexBuilt = false;
        return (Record)records.removeAt(i);
      }
    }
    else { // index not built
      for (int j = 0; j < records.elements(); j++) {
        Record data = (Record)records.get2(j);
        if (data.id == rowId) {
          return (Record)records.removeAt(j);
        }
      }
    }
    return null;
  }

  /**
   * Removes all the data.
   */
  protected synchronized void clear() {
    // Only the two collections are cleared; the index flag keeps its value.
    records.clear();
    index.clear();
  }
}
