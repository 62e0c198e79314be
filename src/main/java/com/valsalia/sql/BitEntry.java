package com.valsalia.sql;

import com.valsalia.codec.RowList;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.ObjectIntMap;

/**
 * A cache entry of rows given by their keys.
 */
public class BitEntry extends CacheEntry {

	private final RowList rows;

	public BitEntry(String name, RowList rows, int mode) {
		super(name, mode);
		this.rows = rows;
	}

	public int size() {
		return rows.getSize();
	}

	public int memorySize() {
		int bytes = 0;
		for (int i = 0; i < rows.getSize(); i++) {
			byte[] row = rows.getRow(i);
			bytes += 16 + (row == null ? 0 : row.length);
		}
		return bytes;
	}

	public int next() {
		return ByteConverter.toInt(rows.getRow(position));
	}

	public byte[] current() {
		return rows.getRow(position);
	}

	public void copyKeysTo(RowList list) {
		for (int i = 0; i < rows.getSize(); i++) {
			list.addRow(rows.getRow(i));
		}
	}

	/** @return a map from each key to its position in the entry */
	public ObjectIntMap indexMap() {
		return rows.toRecordSet();
	}

	public Result forOperator(int type) {
		return new BitmapSet(rows, true, type);
	}
}
