/*
 * Keeps ByteKey entries in insertion order and finds them by key bytes through a position map that
 * is built on the first lookup, then kept current by add and dropped after a successful indexed
 * removal. Every method synchronizes on the instance, so the list and the map change together.
 */
package com.valsalia.sql;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ObjectIntMap;
import com.valsalia.global.ObjectList;

/**
 * List of byte keyed entries with a lazily built lookup index.
 */
class EntryIndex {
    protected ObjectList entries = new ObjectList();

    /**
     * index for lookup specified bookmark
     */
    private ObjectIntMap hashIndex = new ObjectIntMap(16);

    /**
     * False until lookupIndex fills hashIndex; while false, add skips the map and remove scans the
     * list instead.
     */
    private boolean indexBuilt;

    protected synchronized int lookupIndex(byte[] bookmark) {
        if (!indexBuilt) {
            indexBuilt = true;
            hashIndex.clear();
            for (int i = 0; i < entries.size(); i++) {
                hashIndex.put(((ByteKey) entries.get2(i)).key,i);
            }
        }
        return hashIndex.get(bookmark);
    }

    protected synchronized ByteKey find(byte[] bookmark) {
        int index = lookupIndex(bookmark);
        return index >= 0 ? (ByteKey) entries.get2(index) : null;
    }

    protected synchronized void add(ByteKey bk) {
        if (indexBuilt) {
            hashIndex.put(bk.key, entries.size());
        }
        entries.add(bk);
    }

    protected synchronized ByteKey remove(byte[] bookmark) {
        if (indexBuilt) {
            int index = hashIndex.remove(bookmark);
            if (index >= 0) {
                indexBuilt = false; // later positions have shifted
                return (ByteKey) entries.removeAt(index);
            }
        }
        else {
            // Without the map, the first entry whose key bytes compare equal is the one removed.
            for (int i = 0; i < entries.size(); i++) {
                ByteKey k = (ByteKey) entries.get2(i);
                if (ArrayUtil.compareBytes(k.key, bookmark) == 0) {
                    return (ByteKey) entries.removeAt(i);
                }
            }
        }
        return null;
    }

    protected synchronized void clear() {
        entries.clear();
        hashIndex.clear();
    }
}
