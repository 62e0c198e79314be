/*
 * Groups the per-session state of a cached result: the owning BlockLock, a time stamp, a list of
 * rows and two lookup maps.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.BlockLock;
import com.valsalia.global.HashTable;
import com.valsalia.global.ObjectIntMap;
import com.valsalia.global.ObjectList;

class ResultCache {
  /**
   * The BlockLock the cached rows belong to.
   */
  protected BlockLock session;
  protected long timeStamp;
  protected ObjectList rows = new ObjectList();
  protected ObjectIntMap index = new ObjectIntMap(16, true);
  protected HashTable cache = new HashTable(16, true);
}
