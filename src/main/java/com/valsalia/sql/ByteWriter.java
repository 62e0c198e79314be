package com.valsalia.sql;

import com.valsalia.global.ByteConverter;
import com.valsalia.global.IntList;

/**
 * The row ids of a RowidSet as a result. The ranges are shared with the cache entry; the first
 * change copies the ids into a list of their own.
 */
class ByteWriter extends Result {

	private final RowidSet scope;

	/** The ids after the first change; null while they are those of scope. */
	private IntList ids;

	ByteWriter(RowidSet scope, boolean shared, int resultMode) {
		super(shared, resultMode);
		this.scope = scope;
	}

	public int size() {
		return ids != null ? ids.size() : scope.count();
	}

	protected int intAt(int r) {
		return ids != null ? ids.get(r) : scope.get(r);
	}

	private IntList own() {
		if (ids == null) {
			ids = new IntList(scope.count() + 8);
			for (int i = 0; i < scope.count(); i++) {
				ids.add(scope.get(i));
			}
			shared = false;
		}
		return ids;
	}

	/** Removes the row id at position. */
	public synchronized void removeAt(int position) {
		own().removeAt(position);
	}

	/** Replaces the row id at r with the one of bytes. */
	public synchronized void setBytesAt(int r, byte[] bytes) {
		own().set(r, ByteConverter.toInt(bytes));
	}

	/** Adds the row id of bytes. */
	public synchronized void addBytes(byte[] buff) {
		own().add(ByteConverter.toInt(buff));
	}

	/** Adds row id count. */
	public synchronized void addInt(int count) {
		own().add(count);
	}
}
