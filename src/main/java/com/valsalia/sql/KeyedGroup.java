/*
 * Gathers index and value pairs under one key in two parallel lists, which add always grows
 * together, so entry i of indexes belongs with entry i of values. The constructor stores the first
 * pair.
 */
package com.valsalia.sql;

/**
 * Collects indexes and values under one key.
 */
class KeyedGroup {

	protected Object key;

	protected com.valsalia.global.IntList indexes;

	protected com.valsalia.global.ObjectList values;

	protected KeyedGroup(Object key, int index, Object value) {
		this.key = key;
		indexes = new com.valsalia.global.IntList(5);
		values = new com.valsalia.global.ObjectList(5);
		add(index, value);
	}

	protected void add(int index, Object value) {
		indexes.add(index);
		values.add(value);
	}

}
