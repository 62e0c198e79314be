package com.valsalia.sql;

import com.valsalia.global.HashTable;
import com.valsalia.global.ObjectList;

import java.sql.SQLException;

/**
 * What the repeatable-read tables of a Table (FilteredTable) are kept from seeing of the changes
 * another transaction makes to it: a table that starts changing rows (Table.onEvent) gives one to
 * every other such table that reads it. Rows changed from then on keep their data from before the
 * change (keyMap, entries); rows added from then on stay hidden (containsKey). The filter is
 * complete once no table uses it any more.
 */
public class RowFilter {

	private final Table table;

	/** The tables that see through this filter. */
	private final ObjectList readers = new ObjectList();

	/** Keys of the hidden rows. */
	private final HashTable hidden = new HashTable();

	/** The first data of each changed row, by key. */
	public final HashTable keyMap = new HashTable();

	/** The FilterEntry of each changed row, in order of change. */
	public final ObjectList entries = new ObjectList();

	/** The rows of the table when the filter was made. */
	private final int rowCount;

	public RowFilter(Table table) throws SQLException {
		this.table = table;
		this.rowCount = table.getCapacity(false, 0);
	}

	/** Adds a table that sees through the filter. */
	public synchronized void enqueue(FilteredTable reader) {
		readers.add(reader);
	}

	/** Takes a table off the filter; once the last one has left, the filter is complete. */
	public synchronized void detach(FilteredTable reader) {
		readers.removeElement(reader);
		if (readers.size() == 0) {
			table.removeCallback(this);
		}
	}

	public synchronized boolean isComplete() {
		return readers.size() == 0;
	}

	/** @return the rows the tables of the filter see */
	public int count() {
		return rowCount;
	}

	/** Records a change of a row: the data it had first stays what the readers see. */
	public synchronized void register(ByteKey change) {
		if (keyMap.get(change.key) == null && change.firstPart != null) {
			FilterEntry entry = new FilterEntry(change.key, change.firstPart);
			keyMap.put(change.key, entry);
			entries.add(entry);
		}
	}

	/** Hides a row added by the changing transaction. */
	public synchronized void addKey(byte[] key) {
		hidden.put(key, key);
	}

	public synchronized boolean containsKey(byte[] key) {
		return hidden.get(key) != null;
	}
}
