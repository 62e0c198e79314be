package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * A list of fixed-length records (index build). The first records stay in memory, up to
 * memoryLimit bytes but at least minRecords records; the rest go to a temporary storage.
 */
public class RecordBuffer {

	private final int recordLength;

	private final int memoryRecords;

	private byte[] memory;

	private int count = 0;

	private EntryReader spill = null;

	/**
	 * @param recordLength  the length of every record
	 * @param memoryLimit   bytes of records kept in memory
	 * @param minRecords    records kept in memory whatever the limit
	 */
	public RecordBuffer(int recordLength, int memoryLimit, int minRecords) {
		this.recordLength = recordLength;
		int n = recordLength > 0 ? memoryLimit / recordLength : 0;
		this.memoryRecords = Math.max(n, Math.max(1, minRecords));
		this.memory = new byte[Math.min(memoryRecords, Math.max(1, minRecords)) * recordLength];
	}

	/**
	 * Appends a copy of the record's first recordLength bytes.
	 */
	public void add(byte[] record) throws SQLException {
		if (count < memoryRecords) {
			int at = count * recordLength;
			if (at + recordLength > memory.length) {
				long grown = Math.min((long) memoryRecords * recordLength, Math.max(2L * memory.length, at + recordLength));
				byte[] m = new byte[(int) grown];
				System.arraycopy(memory, 0, m, 0, at);
				memory = m;
			}
			System.arraycopy(record, 0, memory, at, recordLength);
		} else {
			if (spill == null) {
				spill = SourceFactory.createNamed("HXTT", null);
			}
			spill.writeAt((long) (count - memoryRecords) * recordLength, record, 0, recordLength);
		}
		count++;
	}

	public int size() {
		return count;
	}

	/**
	 * Copies record i into record.
	 */
	public void get(int i, byte[] record) throws SQLException {
		if (i < 0 || i >= count) {
			throw SQLState.SQLException("Record " + i + " is out of range 0.." + (count - 1), 139264);
		}
		if (i < memoryRecords) {
			System.arraycopy(memory, i * recordLength, record, 0, recordLength);
		} else {
			spill.readFullyAt((long) (i - memoryRecords) * recordLength, record, 0, recordLength);
		}
	}

	/**
	 * Drops the records and the temporary storage.
	 */
	public void close() throws SQLException {
		memory = null;
		count = 0;
		if (spill != null) {
			EntryReader s = spill;
			spill = null;
			s.close();
		}
	}
}
