package com.valsalia.sql;

import com.valsalia.codec.RowList;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.expr.BinaryOperation;
import com.valsalia.expr.ExpressionUtil;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.HashTable;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectIntMap;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.common.Column;

import java.sql.SQLException;

/**
 * A table that tracks inserted, modified and deleted records in memory on top
 * of its stored records.
 */
public class CachedTable extends ResultTable {

	/** Inserted records, which have negative record numbers. */
	private EntryIndex insertedRows = new EntryIndex();

	/**
	 * Deleted or modified stored records, in order of their first change.
	 */
	private ObjectList deletedRows = new ObjectList();

	/** Deleted or modified stored records, by record key. */
	private HashTable rowsByKey = new HashTable();

	/**
	 * When the cache mode is 1, maps the key of a removed inserted record to
	 * the key that replaced it.
	 */
	private HashTable rowsByPrevKey = new HashTable();

	/**
	 * Next negative record number to hand out; record numbers at or below it
	 * denote the end position.
	 */
	private int endMarker = -1;

	/**
	 * Construct a new table.
	 */
	CachedTable(Transaction context0, String ds, Column def1, int cacheMode, CacheSettings csb) {
		super(context0, ds, def1, cacheMode, csb);
	}

	/**
	 * Tracks an inserted or changed record and mirrors it to the storage, if
	 * any.
	 */
	public void applyRecord(int type, ByteKey record) throws SQLException {
		// The sign of the decoded record number picks the collection. Negative numbers are
		// inserted records; zero and above are stored records.
		if (indexOfRecord(record.key) < 0) {
			// inserted record, append into inserted row list
			ByteKey found = insertedRows.find(record.key);
			// A record that is already tracked only gets its value replaced, so it keeps its place
			// in the list.
			if (found != null) {
				found.secondPart = record.secondPart;
			} else {
				insertedRows.add(record);
			}
		} else {
			// modify or delete in table
			ByteKey found = (ByteKey) rowsByKey.get(record.key);
			// rowsByKey and deletedRows hold the same ByteKey objects. Changing found.secondPart
			// here updates the entry in both, and deletedRows keeps the order of first change.
			if (found != null) {
				found.secondPart = record.secondPart;
			} else {
				// Both structures must always be updated together. overlayChanges walks
				// deletedRows, while lookups go through rowsByKey.
				deletedRows.add(record);
				rowsByKey.put(record.key, record);
			}
		}
		// Mirroring to storage is optional. Type codes not listed below still update the in-memory
		// tracking.
		if (this.tempIndexHolder != null) {
			switch (type) {
				case 76:
					tempIndexHolder.runByteBatch(indexOfRecord(record.key), record.firstPart,
							0, record.firstPart.length, record.secondPart,
							0, record.secondPart.length,
							cacheSettings.poolSize, ownerName);
					break;
				case 'M':
					tempIndexHolder.updateBytes(indexOfRecord(record.key), record.firstPart,
							0, record.firstPart.length,
							cacheSettings.poolSize, ownerName);
					break;
				case 'I':
				// A byte cast is signed, so this label matches the int -77, not 179.
				case ((byte) 179):
					tempIndexHolder.setBytes(indexOfRecord(record.key), record.secondPart,
							0, record.secondPart.length,
							cacheSettings.poolSize, ownerName);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Applies the specified row update: drops an inserted record or replaces
	 * the value of a changed stored record.
	 */
	public void applyUpdate(RowOperation change) throws SQLException {
		// A key that is not tracked is ignored, whether it is inserted or stored.
		if (indexOfRecord(change.key) < 0) {
			// inserted
			ByteKey found = insertedRows.remove(change.key);
			if (found != null && null!= this.tempIndexHolder) {
				// remove from storage
				tempIndexHolder.updateBytes(indexOfRecord(found.key), found.secondPart,
						0, found.secondPart.length,
						cacheSettings.poolSize, ownerName);
			}
		} else {
			// modify or delete in table
			ByteKey found = (ByteKey) rowsByKey.get(change.key);
			if (found != null) {
				// Storage is written before the value is replaced because writeTwoRanges needs
				// both the old value and the new one.
				if (this.tempIndexHolder != null) {
					tempIndexHolder.runByteBatch(indexOfRecord(found.key), found.secondPart,
							0, found.secondPart.length,
							change.oldRow, 0, change.oldRow.length,
							cacheSettings.poolSize, ownerName);
				}
				found.secondPart = change.oldRow;
			}
		}
	}

	/**
	 * Returns a copy of the tracked value of a record. A stored record without
	 * tracked changes yields the default value.
	 */
	public byte[] fetchValue(byte[] key, byte[] defaultValue) throws SQLException {
		// Inserted keys are looked up in insertedRows and stored keys in rowsByKey.
		ByteKey found = indexOfRecord(key) < 0 ? insertedRows.find(key) : ((ByteKey) rowsByKey.get(key));
		if (found == null) {
			if (indexOfRecord(key) >= 0) {
				return defaultValue;
			} else {
				// In cache mode 1, a removed inserted record is followed to the key that replaced
				// it. Chains of replacements are followed one step per call.
				if (this.cacheSettings.cacheMode == 1) {
					byte[] key2 = (byte[]) rowsByPrevKey.get(key);
					if (key2 != null) {
						return fetchValue(key2, defaultValue);
					}
				}
			}
			// Reached only for an inserted key that has no tracked entry and no replacement.
			if (found == null) {
				throw SQLState.SQLException(
						"Failed to go Record " +
								ValueConverter.toStr(key, null) +
								" of table " +
								this.getTableName(),
						393216);
			}
		}
		// A copy is returned so callers cannot alter the tracked value.
		return ArrayUtil.copyOf(found.secondPart);
	}

	public int getRowCount(boolean deleted) throws SQLException {
		// Every inserted entry counts, including ones whose value is null. For example, 10 stored
		// rows and 3 inserted rows give 13.
		return baseCountRows(deleted) +
				insertedRows.entries.size();
	}

	/**
	 * Only inserted records are handled here; any other key is ignored. In cache mode 1 the old
	 * key is mapped to change.key so that later lookups and navigation can follow it.
	 */
	protected void applyDelete(byte[] key, RowOperation change) throws SQLException {
		ByteKey removed = insertedRows.remove(key);
		if (removed != null) {
			if (this.tempIndexHolder != null) {
				tempIndexHolder.updateBytes(indexOfRecord(removed.key), removed.secondPart,
						0, removed.secondPart.length,
						cacheSettings.poolSize, ownerName);
			}
			if (cacheSettings.cacheMode == 1) {
				rowsByPrevKey.put(key, change.key);
			}
		}
	}

	protected void clearCache() {
		super.clearCache();
		clearTrackedRows();
	}

	/**
	 * This does the same as clearCache.
	 */
	public void resetAll() {
		super.clearCache();
		clearTrackedRows();
	}

	private void clearTrackedRows() {
		// discardRecord must run for each key before the lists are cleared, since the keys are
		// taken from those lists.
		for (int i = 0; i < insertedRows.entries.size(); i++) {
			discardRecord(((ByteKey) insertedRows.entries.get2(i)).key);
		}
		insertedRows.clear();
		for (int i = 0; i < deletedRows.size(); i++) {
			discardRecord(((ByteKey) deletedRows.get2(i)).key);
		}
		deletedRows.clear();
		rowsByKey.clear();
		if (this.tempIndexHolder != null) {
			tempIndexHolder.reset();
		}
	}

	/**
	 * Writes the non-null tracked records into the storage and the binding.
	 */
	protected void writeTrackedRows(Binding binding1) throws SQLException {
		// Entries with a null value are skipped. The temporary index holder must be set before
		// this is called, because it is used without a check. Each entry goes into the binding
		// under its record number, the number the holder was given the row under.
		for (int i = 0; i < insertedRows.entries.size(); i++) {
			ByteKey rd = (ByteKey) insertedRows.entries.get2(i);
			if (Table.isNull(rd.secondPart)) {
				continue;
			}
			// insert into table
			tempIndexHolder.writeBytes(indexOfRecord(rd.key), rd.secondPart,
					0, rd.secondPart.length);
			binding1.addEntry(
					ExpressionUtil.resolve(binding1.getExpression(),
							cacheSettings.poolSize, ownerName),
					indexOfRecord(rd.key),
					ownerName);
		}
		for (int i = 0; i < deletedRows.size(); i++) {
			ByteKey rd = (ByteKey) deletedRows.get2(i);
			if (Table.isNull(rd.secondPart)) {
				continue;
			}
			// write into table
			tempIndexHolder.writeBytes(indexOfRecord(rd.key), rd.secondPart,
					0, rd.secondPart.length);
			binding1.addEntry(
					ExpressionUtil.resolve(binding1.getExpression(),
							cacheSettings.poolSize, ownerName),
					indexOfRecord(rd.key),
					ownerName);
		}
	}

	/**
	 * Checks a tracked changed record first and then does a table look up.
	 */
	public byte[] fetchMatching(byte[] old, byte[] values, Object matchingValue, LobValue values2, BlockCache index, int ts, String collation) throws SQLException {
		Object low = null;
		// A tracked change to old overrides the stored row. A null tracked value counts as deleted
		// and falls through to the table look up.
		if (old != null) {
			ByteKey entry1 = (ByteKey) rowsByKey.get(old);
			if (entry1 != null) {
				if (Table.isNull(entry1.secondPart)) {
					old = null;
				} else {
					// Setting the row and evaluating the filter and expression must happen under
					// one lock on values2, so the evaluation sees this row.
					synchronized (values2) {
						values2.set(entry1.key, entry1.secondPart);
						if (index.extra != null &&
								!ExpressionUtil.resolveBoolean(index.extra, ts, collation)) {
							old = null;
						} else {
							low = ExpressionUtil.resolve(index.rawData, ts, collation);
						}
					}
					// the changed record no longer matches the values
					if (old != null && !ArrayUtil.bytesEqual(index.readBlock(low, collation), values)) {
						old = null;
					}
				}
			}
		}
		if (old == null) {
			Binding binding1 = getTempIndex(index);
			int recordIndex = tempIndexHolder.executeListener(binding1, matchingValue, cacheSettings, ownerName);
			// A record index of 0 means nothing was found, and old stays null.
			if (recordIndex != 0) {
				old = recordAt(recordIndex);
			}
		}
		return old;
	}

	/*
	* Cursor implementation of this class
	*/
	/**
	 * Gives to a QueryResult a tracked record.
	 */
	protected static void setRowState(QueryResult result1, ByteKey binaryEntry) {
		// Expressions are evaluated against slot 0, so callers set position 0 and count 1
		// first.
		result1.records[0] = binaryEntry.key;
		result1.setRecordAt(0, binaryEntry.secondPart);
	}

	/**
	 * Counts the stored rows only.
	 */
	protected int baseCountRows(boolean forUpdate) throws SQLException {
		return super.getRowCount(forUpdate);
	}

	/**
	 * Whether no inserted, modified or deleted records are tracked.
	 */
	protected boolean noTrackedRows() {
		return deletedRows.size() == 0 && insertedRows.entries.size() == 0;
	}

	protected Result openIndexCursor(RowData qr, Object[] columns, int[] columnOrders, int mode) throws SQLException {
		if (noTrackedRows()) {
			return super.openIndexCursor(qr, columns, columnOrders, mode);
		}
		// The first condition in columnOrders opens the cursor. Later conditions are combined
		// using its followOp, and the loop stops once the set is empty.
		ComparisonExpr lastCondition = (ComparisonExpr) columns[columnOrders[0]];
		CacheEntry cursorSet = openCursor(qr, lastCondition, mode);
		int alg = lastCondition.followOp;
		for (int i = 1; i < columnOrders.length && cursorSet.size() != 0; i++) {
			ComparisonExpr ce = (ComparisonExpr) columns[columnOrders[i]];
			cursorSet = mergeStep(alg, qr, cursorSet, ce, mode);
		}
		return cursorSet.forOperator(lastCondition.operatorCode);
	}

	/**
	 * Opens the stored cursor and overlays the tracked changes onto it.
	 */
	protected CacheEntry openCursor(RowData qr, ComparisonExpr cx, int mode) throws SQLException {
		return overlayChanges(super.openCursor(qr, cx, mode), (QueryResult) qr, cx, mode,
				ownerName);
	}

	/**
	 * Combines the cursor data with the tracked inserts, changes and deletes.
	 */
	protected CacheEntry overlayChanges(CacheEntry cursorSet, QueryResult result1, ComparisonExpr cx, int mode, String collation) throws SQLException {
		// Nothing is overlaid when there are no inserted rows and no changed rows.
		if (deletedRows.size() == 0 && insertedRows.entries.size() == 0) {
			return cursorSet;
		}
		// result1 serves as a one-row scratch area for evaluating cx against tracked values.
		result1.position = 0;
		result1.count = 1;
		RowList deleted = new RowList(16);
		IntList af = new IntList();
		RowList insertedList1 = new RowList(16);
		ObjectIntMap recordSet = null;
		if (deletedRows.size() > 0) {
			// we have to remove rows that have been deleted.
			// get a record index for the cursor
			if (cursorSet instanceof BitEntry) {
				// no need to copy records
				recordSet = ((BitEntry) cursorSet).indexMap();
			} else {
				cursorSet.copyKeysTo(deleted);
				recordSet = deleted.toRecordSet();
			}
			// remove deleted or no longer matching records from the set, add
			// changed records that now match
			for (int i = 0; i < deletedRows.size(); i++) {
				ByteKey mdr = (ByteKey) deletedRows.get2(i);
				// A negative index means the key is not in the cursor.
				int recordIndex = recordSet.get(mdr.key);
				if (Table.isNull(mdr.secondPart)) {
					if (recordIndex >= 0) {
						af.add((recordIndex));
					}
					continue;
				}
				setRowState(result1, mdr);
				if (ExpressionUtil.resolveBoolean(cx, mode, collation)) {
					// A changed row that now matches is added only if the cursor lacks it. A row
					// that no longer matches is removed only if the cursor has it.
					if (recordIndex < 0) {
						insertedList1.addRow(mdr.key);
					}
				} else {
					if (recordIndex >= 0) {
						af.add(recordIndex);
					}
				}
			}
			// check if any changes have been made to the cursor
			if (af.size() == 0 && insertedList1.getSize() == 0 &&
					insertedRows.entries.size() == 0) {
				return cursorSet;
			}
			if (deleted.getSize() == 0) {
				// keys have not been copied yet
				cursorSet.copyKeysTo(deleted);
			}
			if (af.size() > 0) {
				// remove rows from the cursor
				af.sort();
				for (int i = af.size() - 1; i >= 0; i--) {
					deleted.removeAt(af.get(i));
				}
			}
			if (insertedList1.getSize() > 0) {
				// add rows from the insert list
				deleted.insertAll(0, insertedList1);
			}
		} else {
			cursorSet.copyKeysTo(deleted);
		}
		// check for inserted rows and add them to the cursor if they exist
		if (insertedRows.entries.size() > 0) {
			for (int i = 0; i < insertedRows.entries.size(); i++) {
				ByteKey mdr = (ByteKey) insertedRows.entries.get2(i);
				if (!Table.isNull(mdr.secondPart)) {
					setRowState(result1, mdr);
					if (ExpressionUtil.resolveBoolean(cx, mode, collation)) {
						deleted.addRow(mdr.key);
					}
				}
			}
		}
		// create the new cursor
		return new BitEntry(cursorSet.name, deleted, cursorSet.mode);
	}

	/**
	 * @param alg
	 *            AND/OR
	 */
	private final CacheEntry mergeStep(int alg, RowData qr, CacheEntry cursorSet, ComparisonExpr cx, int mode) throws SQLException {
		String collation = null;
		// Sets of 8 or fewer keys are filtered row by row instead of opening another cursor.
		if (cursorSet.size() <= 8) {
			RowList keys = filterKeys((QueryResult) qr, cursorSet, cx, mode);
			return new BitEntry(collation, keys, cursorSet.mode);
		}
		return CacheEntry.combine(collation, alg, cursorSet, openCursor(qr, cx, mode));
	}

	private RowList filterKeys(QueryResult result1, CacheEntry cursorSet, BinaryOperation cx, int mode) throws SQLException {
		String collation = ownerName;
		RowList tempList = new RowList(cursorSet.size());
		cursorSet.rewind();
		while (cursorSet.hasNext()) {
			// Keys that cannot be moved to, or whose first column value is null, are dropped.
			if (!moveToRecord(cursorSet.current(), result1, 1)) {
				continue;
			}
			if (Table.isNull(result1.columnValues[0])) {
				continue;
			}
			if (ExpressionUtil.resolveBoolean(cx, mode, collation)) {
				tempList.addRow(cursorSet.current());
			}
		}
		return tempList;
	}

	/*
	* Navigates a cursor by key.
	*/
	/**
	 * Hands out the key of the next negative record number.
	 */
	public byte[] nextEndMarker() throws SQLException {
		// This is a post-decrement. The first call hands out -1 and leaves endMarker at -2, so -1
		// is no longer treated as the end position.
		return recordAt(endMarker--);
	}

	/**
	 * Decodes the record number stored in a key.
	 */
	private int indexOfRecord(byte[] index) throws SQLException {
		return getHandle().decodeRowId(index);
	}

	/**
	 * Encodes a record number into a key.
	 */
	private byte[] recordAt(int recordId) throws SQLException {
		return getHandle().encodeRowId(recordId);
	}

	protected int positionOf(FixedRecordBuffer buffer) throws SQLException {
		return ((IntArrayBuffer) buffer).intValues[buffer.position];
	}

	/*
	* QueryResult relative navigation, which must also handle the
	* before-first and after-last positions.
	*/

	/**
	 * move result position to named AFTER_LAST
	 */
	protected void moveToEnd(QueryResult result) throws SQLException {
		// The key of the current endMarker has not been handed out yet, so it marks the after-last
		// position.
		result.records[0] = recordAt(endMarker);
		result.position = 0;
		result.count = 0;
	}

	/**
	 * move result position to named BEFORE_FIRST
	 */
	protected void moveBeforeFirst(QueryResult result) throws SQLException {
		result.records[0] = firstMarker();
		result.position = 0;
		result.count = 0;
	}
	
	protected boolean moveRelative(QueryResult result1, int rows) throws SQLException {
		byte[] newTableRecId = null;
		// For example, position 2, rows 3 and 10 fetched records give num 5, which stays inside
		// the fetched window.
		int num = rows + result1.position;
		// already within the fetched records
		if (num >= 0 && num < result1.count) {
			result1.position = num;
			newTableRecId = result1.records[result1.position];
			return true;
		} else {
			if (num > 0) {
				if (result1.count > 0) {
					// num is recounted from the last fetched record. Position 8, rows 4 and 10
					// fetched give num 12, then 3 steps past records[9].
					num -= result1.count - 1;
					newTableRecId = result1.records[result1.count - 1];
				} else {
					newTableRecId = result1.records[0];
				}
				// if current index is the special END marker
				if (indexOfRecord(newTableRecId) == endMarker) {
					moveToEnd(result1);
					return false;
				}
				if (indexOfRecord(newTableRecId) >= 0) {
					// if we are positioned on an existing record, find it
					// and move num rows relative to it
					while (num > 0) {
						newTableRecId = advance(newTableRecId, 1);
						if (newTableRecId == lastMarker()) {
							break;
						}
						--num;
					}
					if (newTableRecId == lastMarker()) {
						// past the stored records, continue into the inserted rows
						if (num > insertedRows.entries.size()) {
							moveToEnd(result1);
							return false;
						}
						newTableRecId = ((ByteKey) insertedRows.entries.get2((num - 1))).key;
					}
				} else {
					int insertIndex = insertedRows.lookupIndex(newTableRecId);
					if (insertIndex >= 0) {
						insertIndex += num;
						if (insertIndex >= insertedRows.entries.size()) {
							// move past the end
							moveToEnd(result1);
							return false;
						} else {
							newTableRecId = ((ByteKey) insertedRows.entries.get2(insertIndex)).key;
						}
					} else {
						boolean byMapping = true;
						if (cacheSettings.cacheMode == 1) {
							// Inserted record numbers decrease as they are handed out, so moving
							// forward subtracts. For example, -3 moved by 1 gives -4.
							byte[] recordId2 = recordAt(indexOfRecord(newTableRecId) - num);
							newTableRecId = (byte[]) rowsByPrevKey.get(recordId2);
							if (newTableRecId != null) {
								byMapping = false;
							}
						}
						if (byMapping) {
							moveToEnd(result1);
							return false;
						}
					}
				}
			} else {
				newTableRecId = result1.records[0];
				if (indexOfRecord(newTableRecId) < 0) {
					// we are positioned on an inserted row
					int insertIndex = insertedRows.lookupIndex(newTableRecId);
					if (insertIndex >= 0) {
						insertIndex += num;
						if (insertIndex >= 0) {
							newTableRecId =
									((ByteKey) insertedRows.entries.get2(insertIndex)).key;
						} else {
							// reached start of the inserted rows
							newTableRecId = advance(lastMarker(), -1);
							if (newTableRecId == firstMarker()) {
								// before start !
								moveBeforeFirst(result1);
								return false;
							}
							num = insertIndex + 1;
						}
					} else {
						boolean byMapping = true;
						if (cacheSettings.cacheMode == 1) {
							byte[] recordId2 = recordAt(indexOfRecord(newTableRecId) - num);
							newTableRecId = (byte[]) rowsByPrevKey.get(recordId2);
							if (newTableRecId != null) {
								// the replacement is the target row
								byMapping = false;
								num = 0;
							}
						}
						if (byMapping) {
							// continue from the last stored record
							newTableRecId = advance(lastMarker(), -1);
							num += 1;
						}
						// may have reached the start
						if (newTableRecId == firstMarker()) {
							moveBeforeFirst(result1);
							return false;
						}
					}
				}
				// Only stored records step through storage, and num is zero or negative here.
				if (indexOfRecord(newTableRecId) > 0) {
					// move through the persistent store - num is not positive
					newTableRecId = advance(newTableRecId, num);
					if (newTableRecId == this.firstMarker()) {
						moveBeforeFirst(result1);
						return false;
					}
				}
			}
			return moveToRecord(newTableRecId, result1, result1.fetchCount);
		}
	}

	/**
	 * Replaces fetched values with the tracked values of changed records.
	 */
	protected void applyInsertedRows(QueryResult result) throws SQLException {
		// The values of fetched stored rows are replaced with their tracked values, including null
		// values for deleted rows.
		if (deletedRows.size() > 0) {
			for (int i = 0; i < result.count; i++) {
				ByteKey mdr = (ByteKey) rowsByKey.get(result.records[i]);
				if (mdr != null) {
					result.setRecordAt(i, mdr.secondPart);
				}
			}
		}
	}
	
	protected boolean moveToRecord(byte[] rowId, QueryResult result1, int motion) throws SQLException {
		int recordIndex = indexOfRecord(rowId);
		// Record number 0 is the before-first position, and numbers at or below endMarker are the
		// after-last position.
		if (recordIndex == 0) {
			moveBeforeFirst(result1);
			return false;
		}
		if (recordIndex <= endMarker) {
			moveToEnd(result1);
			return false;
		}
		if (recordIndex > 0) {
			super.moveToRecord(rowId, result1, motion);
			if (result1.count > 0) {
				applyInsertedRows(result1);
			}
			// A short fetch is topped up with inserted rows starting at index 0, capped at the
			// number of inserted rows.
			if (motion > result1.count) {
				// fewer rows came from the table: fill the rest starting at
				// index 0 of the inserted rows
				int lastFromTable = result1.count;
				int nextFromCache = motion - lastFromTable;
				if (nextFromCache > insertedRows.entries.size()) {
					nextFromCache = insertedRows.entries.size();
				}
				int point2 = 0;
				while (point2 < nextFromCache) {
					ByteKey mdr = (ByteKey) insertedRows.entries.get2(point2);
					result1.records[result1.count] = ArrayUtil.copyOf(mdr.key);
					result1.setRecordAt(result1.count, mdr.secondPart);
					result1.count++;
					point2++;
				}
			}
		} else {
			int recordIndex2 = insertedRows.lookupIndex(rowId);
			if (recordIndex2 >= 0) {
				result1.position = 0;
				result1.count = 0;
				result1.markRow(0, motion);
				// The count is capped at the rows remaining from recordIndex2. With 5 inserted
				// rows, index 3 and motion 10, 2 rows are filled.
				if (motion > insertedRows.entries.size() - recordIndex2) {
					motion = insertedRows.entries.size() - recordIndex2;
				}
				for (int i = 0; i < motion; i++) {
					ByteKey mdr = (ByteKey) insertedRows.entries.get2(recordIndex2 + i);
					result1.records[result1.count] = mdr.key;
					result1.setRecordAt(result1.count, mdr.secondPart);
					result1.count++;
				}
			} else {
				if (cacheSettings.cacheMode == 1) {
					// follow the key that replaced the removed row
					rowId = (byte[]) rowsByPrevKey.get(rowId);
					if (rowId != null) {
						return moveToRecord(rowId, result1, motion);
					}
				}
				moveToEnd(result1);
				return false;
			}
		}
		return (result1.count > 0);
	}
}
