/*
 * Holds a run of record numbers in a LongList descriptor and reads the value at the current
 * position from it, narrowed to int by next or turned into bytes by current. Size comes from the
 * descriptor, and the memory size from its backing words. The value cache is built from the
 * descriptor only on first use. merge concatenates two descriptors and keeps the first entry's
 * mode.
 */
package com.valsalia.sql;

import java.sql.SQLException;

/**
 * Cache entry whose record numbers come from a LongList descriptor.
 */
public class IndexedRecord extends CacheEntry {

	transient com.valsalia.global.ValueCache cache;

	/**
	 * Double-checked creation, so concurrent callers build the cache from the descriptor at most
	 * once per instance.
	 */
	protected com.valsalia.global.ValueCache getCache() {
		if (cache == null) {
			synchronized (this) {
				if (cache == null) {
					cache = descriptor.createCache();
				}
			}
		}
		return cache;
	}

	com.valsalia.global.LongList descriptor;

	public IndexedRecord(String tableName, com.valsalia.global.LongList count, int mode) {
		super(tableName, mode);
		this.descriptor = count;
	}

	public int size() {
		return descriptor.size();
	}

	public int memorySize() {
		// Eight bytes per backing long word, e.g. 4 words give 4 << 3 = 32.
		return descriptor.words().length << 3;
	}

	public byte[] current() {
		return com.valsalia.global.ByteConverter.toBytes(getValue());
	}

	protected long getValue() {
		return descriptor.toLong(position);
	}

	public int next() {
		return (int) getValue();
	}

	public Result forOperator(int tableIndex) {
		return new RowIdSet(descriptor, true, tableIndex);
	}

	public final static IndexedRecord merge(String tableName, IndexedRecord first, IndexedRecord second) throws SQLException {
		return new IndexedRecord(tableName, com.valsalia.global.LongList.concat(first.descriptor, second.descriptor), first.mode);
	}

	protected void copyInto(com.valsalia.global.LongList other) {
		other.copyFrom(0, descriptor);
	}

}
