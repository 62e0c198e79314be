package com.valsalia.sql;

import java.sql.SQLException;

/**
 * Cache entry whose record numbers come from a LongList descriptor.
 */
public class IndexedRecord extends CacheEntry {

	transient com.valsalia.global.ValueCache cache;

	/**
	 * Built once under this object's lock; it is transient, so it is rebuilt lazily after
	 * deserialization.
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
		super(tableName, mode, count.size());
		this.descriptor = count;
	}

	public int getLength() {
		return descriptor.size();
	}

	public int getBitLength() {
		// Number of words shifted left by 3, e.g. 4 words give 32.
		return descriptor.words().length << 3;
	}

	protected byte[] getBytes() {
		return com.valsalia.global.ByteConverter.toBytes(getValue());
	}

	protected long getValue() {
		return descriptor.toLong(current);
	}

	protected int getIntValue() {
		return (int) getValue();
	}

	public Result createCursor(int tableIndex) {
		return new RowIdSet(descriptor, true, bindCursor(this, tableIndex));
	}

	public final static IndexedRecord merge(String tableName, IndexedRecord first, IndexedRecord second) throws SQLException {
		// The merged entry takes its mode from the first entry only.
		return new IndexedRecord(tableName, com.valsalia.global.LongList.concat(first.descriptor, second.descriptor), first.mode);
	}

	protected void copyInto(com.valsalia.global.LongList other) {
		other.copyFrom(0, descriptor);
	}

}
