/*
 * Keeps TaggedValues entries in list order, with an index from each entry's tag to its position
 * that is rebuilt lazily. Adding keeps a valid index current; removing by key marks it stale
 * because later positions shift.
 */
package com.valsalia.sql;

import com.valsalia.global.IntIntMap;
import com.valsalia.global.ObjectList;

class HandleTable {
	protected ObjectList entries = new ObjectList();
	private IntIntMap index = new IntIntMap(16);
	private boolean indexValid;

	/**
	 * Rebuilds the whole tag-to-position map only when it has been marked stale, then answers from
	 * the map.
	 */
	protected synchronized int indexOf(int handle) {
		if (!this.indexValid) {
			this.indexValid = true;
			this.index.clear();
			for (int i = 0; i < this.entries.elements(); i++) {
				this.index.put(((TaggedValues) entries.get2(i)).tag, i);
			}
		}
		return this.index.get(handle);
	}


	protected synchronized TaggedValues findByKey(int key) {
		int loc = indexOf(key);
		return (loc >= 0) ? (TaggedValues) this.entries.get2(loc) : null;
	}

	protected synchronized void add(TaggedValues entry) {
		if (this.indexValid)
			this.index.put(entry.tag, this.entries.elements());
		entries.add(entry);
	}

	protected synchronized TaggedValues removeByKey(int key) {
		if (this.indexValid) {
			int loc = index.remove(key);
			if (loc >= 0) {
				// Removal shifts every later entry down one place, so the stored positions can no
				// longer be trusted.
				this.indexValid = false;
				return (TaggedValues) this.entries.removeAt(loc);
			}
		} else {
			for (int i = 0; i < this.entries.elements(); i++) {
				TaggedValues entry = (TaggedValues) this.entries.get2(i);
				if (entry.tag == key)
					return (TaggedValues) this.entries.removeAt(i);
			}
		}
		return null;
	}

	protected synchronized void clear() {
		this.entries.clear();
		this.index.clear();
	}

}
