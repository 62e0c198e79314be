package com.valsalia.sql.server;

import com.valsalia.global.ObjectList;

/**
 * The services of a registry, in the order they were added.
 */
public class ItemList extends ObjectList {

	/**
	 * @param unique when true, an item equal to one in the list is not added again
	 */
	public synchronized void add(Object item, boolean unique) {
		if (!unique || !contains(item)) {
			add(item);
		}
	}

	/**
	 * @return a copy of the items
	 */
	public synchronized Object[] getItems() {
		return toArray();
	}
}
