package com.valsalia.sql;

import com.valsalia.global.ByteConverter;
import com.valsalia.global.IntIntMap;
import com.valsalia.global.IntList;
import com.valsalia.global.LongList;

/**
 * A cache entry of rows given by int ids (record numbers).
 */
public class ByteEntry extends CacheEntry {

	private final IntList ids;

	public ByteEntry(String name, IntList ids, int mode) {
		super(name, mode);
		this.ids = ids;
	}

	/** An entry without rows. */
	public static ByteEntry empty(String name) {
		return new ByteEntry(name, new IntList(0), 0);
	}

	public int size() {
		return ids.size();
	}

	public int memorySize() {
		return ids.size() * 4;
	}

	public int next() {
		return ids.get(position);
	}

	public byte[] current() {
		return ByteConverter.toBytes(ids.get(position));
	}

	public void collectInto(IntList list) {
		list.addAll(ids);
	}

	/** @return a map from each id to its position in the entry */
	public IntIntMap getIndexMap() {
		IntIntMap map = new IntIntMap(ids.size() + 1);
		for (int i = 0; i < ids.size(); i++) {
			map.put(ids.get(i), i);
		}
		return map;
	}

	public Result forOperator(int type) {
		LongList values = new LongList(ids.size());
		for (int i = 0; i < ids.size(); i++) {
			values.add(ids.get(i));
		}
		return new RowIdSet(values, true, type);
	}
}
