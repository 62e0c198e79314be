package com.valsalia.sql;

import com.valsalia.codec.RowList;
import com.valsalia.global.IntList;

/**
 * A set of rows found for a condition, kept in a table's result cache under its name (the text of
 * the condition). The rows are walked with rewind, then hasNext to step to each row, next for its
 * id and current for its key.
 */
public abstract class CacheEntry {

	/** AND and OR, the operators of combine. */
	public static final int AND = 63;
	public static final int OR = 64;

	/** The cache key. */
	public String name;

	/** The type of the results made from this entry unless asked otherwise. */
	public int mode;

	/** Cache hits since the cache was last trimmed. */
	public int hits;

	public boolean pinned;

	/** True when the entry must not be kept in the cache. */
	public boolean uncacheable;

	/** True when the rows were found without an index, by their numbers alone. */
	public boolean fullScan;

	/** The current row, -1 before the first. */
	protected int position = -1;

	protected CacheEntry(String name, int mode) {
		this.name = name;
		this.mode = mode;
	}

	/** @return the number of rows */
	public abstract int size();

	/** @return an estimate of the memory the entry takes, in bytes */
	public abstract int memorySize();

	/** @return the id of the current row */
	public abstract int next();

	/** @return the key of the current row */
	public abstract byte[] current();

	/**
	 * @return the rows as a result, ordered by the type given (Result)
	 */
	public abstract Result forOperator(int type);

	public void rewind() {
		position = -1;
	}

	/**
	 * Steps to the next row.
	 *
	 * @return false when there is none
	 */
	public boolean hasNext() {
		if (position < size()) {
			position++;
		}
		return position < size();
	}

	/** Adds the ids of all rows to list. */
	public void collectInto(IntList list) {
		for (rewind(); hasNext();) {
			list.add(next());
		}
	}

	/** Adds the keys of all rows to list. */
	public void copyKeysTo(RowList list) {
		for (rewind(); hasNext();) {
			list.addRow(current());
		}
	}

	/**
	 * Combines two entries: their union for OR, their intersection otherwise. Rows of a are kept in
	 * their order; an OR adds the rows of b that a lacks.
	 */
	public static CacheEntry combine(String name, int operator, CacheEntry a, CacheEntry b) {
		RowList keys = new RowList(Math.max(a.size(), 8));
		RowList other = new RowList(Math.max(b.size(), 8));
		a.copyKeysTo(keys);
		b.copyKeysTo(other);
		RowList result;
		if (operator == OR) {
			result = keys;
			for (int i = 0; i < other.getSize(); i++) {
				if (keys.indexOfRow(other.getRow(i)) < 0) {
					result.addRow(other.getRow(i));
				}
			}
		}
		else {
			result = new RowList(Math.max(Math.min(keys.getSize(), other.getSize()), 8));
			for (int i = 0; i < keys.getSize(); i++) {
				if (other.indexOfRow(keys.getRow(i)) >= 0) {
					result.addRow(keys.getRow(i));
				}
			}
		}
		return new BitEntry(name, result, a.mode);
	}
}
