package com.valsalia.sql;

/**
 * A change of one row: its key, the row before (firstPart) and after (secondPart) the change;
 * null for a row that does not exist on that side (inserted or deleted).
 */
public class ByteKey {

	public byte[] key;

	public byte[] firstPart;

	public byte[] secondPart;

	public ByteKey(byte[] key, byte[] firstPart, byte[] secondPart) {
		this.key = key;
		this.firstPart = firstPart;
		this.secondPart = secondPart;
	}
}
