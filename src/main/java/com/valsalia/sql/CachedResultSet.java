/*
 * Presents a scrollable result set that combines the backing table's rows with changes held in
 * memory. Rows inserted locally get negative temporary ids counting down from -1 and live in a
 * RecordCache. Edited base rows keep their positive ids and live in a list plus an id map. Reads,
 * row counts, cursor moves and index lookups consult these caches before or after delegating to
 * the superclass, and a secondary holder, when present, is kept in step on inserts, updates and
 * deletes. In cache mode 1, discarded temporary ids are redirected to the row they were stored
 * under.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.expr.BinaryOperation;
import com.valsalia.expr.ExpressionUtil;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.IntIntMap;
import com.valsalia.global.IntList;
import com.valsalia.global.IntObjectMap;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.Column;

import java.sql.SQLException;

public class CachedResultSet extends ScrollableResultSet {

	/**
	 * Locally inserted records keyed by negative temporary id; their list order is the order in
	 * which moveToRow and moveRelative visit them after the last base row.
	 */
	private RecordCache baseRecords = new RecordCache();
	/**
	 * Changed base records in first-seen order; recordsById indexes the same Record objects by
	 * positive id, so the two must be updated together.
	 */
	private ObjectList localRecords = new ObjectList();
	private IntObjectMap recordsById = new IntObjectMap();
	/**
	 * Maps a discarded temporary id to the row it was stored under, filled only in cache mode 1; a
	 * lookup result of 0x80000000 is treated as no entry, and clearCaches does not reset it.
	 */
	private IntIntMap tempIndex = new IntIntMap(16);
	/**
	 * Next unused temporary id; it only decreases, so any id at or below it was never issued,
	 * which lets it serve as the after-last marker.
	 */
	private int nextTempId = -1;

	CachedResultSet(Transaction transaction, String s, Column column, int i, CacheSettings cacheSettings) {
		super(transaction, s, column, i, cacheSettings);
	}

	/**
	 * Update or register a record change.
	 */
	public void updateRecord(int i, Record record) throws SQLException {
		// Negative ids go to the inserted-record cache and positive ids to the changed-record
		// list; an existing entry keeps its identity and only takes the new data, so other
		// references to it see the change.
		Record existing;
		if (record.id < 0) {
			if ((existing = baseRecords.getRecord(record.id)) != null) {
				existing.data = record.data;
			} else {
				baseRecords.addRecord(record);
			}
		} else {
			if ((existing = (Record) recordsById.get(record.id)) != null) {
				existing.data = record.data;
			} else {
				localRecords.add(record);
				recordsById.put(record.id, record);
			}
		}
		
    // Keeps the secondary holder in step: codes 73 and -77 add the new bytes, 76 replaces oldData
    // with data, and 77 removes oldData; any other code changes only the caches above.
    if(tempIndexHolder!=null){
      switch (i) {

        case -77:
        case 73: // insert
          tempIndexHolder.setBytes(record.id, record.data, 0,
                                 record.data.length, cacheSettings.poolSize,
                                 ownerName);
          break;
        case 76: // update
          tempIndexHolder.runByteBatch(record.id, record.oldData, 0,
                                   record.oldData.length, record.data, 0,
                                   record.data.length, cacheSettings.poolSize,
                                   ownerName);
          break;
        case 77: // delete
          tempIndexHolder.updateBytes(record.id, record.oldData, 0,
                                 record.oldData.length, cacheSettings.poolSize,
                                 ownerName);
          break;
        default:
          break;
      }
    }
		
	}

	public void applyChange(LobHandle lobHandle) throws SQLException {
		// The handle's size carries the row id: a negative id drops the inserted record and
		// removes its bytes from the holder, while a positive id swaps the changed record's bytes
		// for the handle's value; ids with no cached record are ignored.
		if (lobHandle.size < 0) {
			Record record;
			if ((record = baseRecords.removeRecord(lobHandle.size)) != null) {
				if(tempIndexHolder!=null){
					tempIndexHolder.updateBytes(record.id, record.data, 0, 
							 record.data.length, cacheSettings.poolSize,
							 ownerName);
				}
			}
		} else {
			Record record;
			if ((record = (Record) recordsById.get(lobHandle.size)) != null) {
				if(tempIndexHolder!=null){
					// The holder is updated from the old bytes before record.data is overwritten
					// below, because the call needs both versions.
					tempIndexHolder.runByteBatch(record.id, record.data, 0,
							record.data.length, lobHandle.value, 0,
							lobHandle.value.length, cacheSettings.poolSize,
							ownerName);
				}
				record.data = lobHandle.value;
			}
		}
	}

	/**
	 * Read a record.
	 */
	public int readRecord(int i, byte buffer[], int j) throws SQLException {
		// Negative ids are looked up among inserted records, positive ids among changed records.
		Record record = i < 0 ? baseRecords.getRecord(i) : (Record) recordsById.get(i);
		if (record == null) {
			if (i < 0) {
				if (cacheSettings.cacheMode == 1) {
					int mapped;
					// A temporary id removed by discardRecord resolves to the row it was stored
					// under, and the read is retried with that id.
					if ((mapped = tempIndex.get(i)) != 0x80000000) {
						return readRecord(mapped, buffer, j);
					}
				}
				// Reaching here means the negative id is unknown, so the read fails with error
				// code 393216.
				if (record == null) {
					throw SQLState.SQLException((new StringBuffer()).append("Failed to go Record ").append(i).append(" of table ").append(getTableName()).toString(), 393216);
				}
			}
		} else {
			// The caller's j is replaced by the record length, which becomes the return value;
			// buffer must hold at least that many bytes.
			j = record.data.length;
			System.arraycopy(record.data, 0, buffer, 0, j);
		}
		// For a positive id with no cached change, buffer is untouched and j is returned as
		// passed.
		return j;
	}

	/**
	 * Return the row count including the locally inserted records.
	 */
	public int getRowCount(boolean flag) throws SQLException {
		// Changed records are already part of the base count, so only inserted records are added.
		return getBaseCount(flag) + baseRecords.records.elements();
	}

	/**
	 * Drop a locally inserted record; in mode 1 remember the row it was stored under.
	 */
	protected void discardRecord(int i, LobHandle lobhandle) throws SQLException {
		Record record;
		if ((record = baseRecords.removeRecord(i)) != null) {
			if(tempIndexHolder!=null){
				tempIndexHolder.updateBytes(record.id, record.data, 0,
						record.data.length, cacheSettings.poolSize,
						ownerName);
			}
			// Only mode 1 remembers the mapping, letting readRecord, moveToRow and moveRelative
			// later redirect the discarded temporary id to row lobhandle.size.
			if (cacheSettings.cacheMode == 1) {
				tempIndex.put(i, lobhandle.size);
			}
		}
	}

	/**
	 * Flush and reset all record caches.
	 */
	public void flushBuffers() {
		super.flushBuffers();
		clearCaches();
	}

	/**
	 * Flush through the base implementation and reset all record caches.
	 */
	public void discardBuffers() {
		// Same sequence as flushBuffers: the superclass's flushBuffers runs first, then the local
		// caches are cleared.
		super.flushBuffers();
		clearCaches();
	}

	private void clearCaches() {
		int i;
		// Every cached id is passed to evictRow before the lists are emptied; nextTempId and
		// tempIndex keep their values.
		for (i = 0; i < baseRecords.records.elements(); i++) {
			evictRow(((Record) baseRecords.records.get2(i)).id);
		}
		baseRecords.clear();
		for (i = 0; i < localRecords.elements(); i++) {
			evictRow(((Record) localRecords.get2(i)).id);
		}
		localRecords.clear();
		recordsById.clear();
		if(tempIndexHolder!=null){
			tempIndexHolder.reset();
		}
	}

	protected void loadUnchangedRecords(Binding rowvalues) throws SQLException {
		int j;
		for (j = 0; j < baseRecords.records.elements(); j++) {
			Record record;
			// Records for which matchesFilter is true are skipped; each remaining record's bytes
			// are written to the holder before its condition and expression are resolved, and its
			// id is added with the resolved value when the condition is absent or true.
			if (!backend().matchesFilter((record = (Record) baseRecords.records.get2(j)).data, 0, record.data.length)) {
				tempIndexHolder.writeBytes(record.id, record.data, 0, record.data.length);
				if (rowvalues.getCondition() == null || ExpressionUtil.resolveBoolean(rowvalues.getCondition(), cacheSettings.poolSize, ownerName)) {
					rowvalues.addEntry(ExpressionUtil.resolve(rowvalues.getExpression(), cacheSettings.poolSize, ownerName), record.id, ownerName);
				}
			}
		}

		// The same pass over changed base records.
		for (j = 0; j < localRecords.elements(); j++) {
			Record record;
			if (!backend().matchesFilter((record = (Record) localRecords.get2(j)).data, 0, record.data.length)) {
				tempIndexHolder.writeBytes(record.id, record.data, 0, record.data.length);
				if (rowvalues.getCondition() == null || ExpressionUtil.resolveBoolean(rowvalues.getCondition(), cacheSettings.poolSize, ownerName)) {
					rowvalues.addEntry(ExpressionUtil.resolve(rowvalues.getExpression(), cacheSettings.poolSize, ownerName), record.id, ownerName);
				}
			}
		}
	}

  public int locateRow(int rowId, byte[] rowData, Object tableName,
                       RowWriter rowwriter, BlockCache blockcache, int j,
                       String s) throws SQLException {
    Object value = null;
    // Only a positive id with a cached change is checked here; a negative id, or a positive one
    // without a change, is returned unchanged, and an id of 0 goes straight to the index search.
    if (rowId > 0) {
      Record record = (Record)recordsById.get(rowId);
      if (record != null) {
        if (backend().matchesFilter(record.data, 0, record.data.length)) {
          rowId = 0;
        }
        else {
          // The writer is positioned on the record under its lock, so the condition and key
          // expression are evaluated against that record's bytes.
          synchronized (rowwriter) {
            rowwriter.setLocation(record.id, record.data, 0,
                               record.data.length);
            if (blockcache.extra != null &&
                !ExpressionUtil.resolveBoolean(blockcache.extra, j, s)) {
              rowId = 0;
            }
            else {
              value = ExpressionUtil.resolve(blockcache.rawData, j, s);
            }
          }
          if (rowId > 0) {
            // The key bytes read from the block cache must equal rowData exactly; a mismatch, a
            // failed condition or a filtered record sends the lookup to the index search below.
            if (!ArrayUtil.bytesEqual(blockcache.readBlock(value, s), rowData)) {
              rowId = 0;
            }
          }
        }
      }
    }
    if (rowId == 0) {
      Binding rowvalues = getTempIndex(blockcache);
      rowId = tempIndexHolder.executeListener(rowvalues, tableName, cacheSettings, ownerName);
    }
    return rowId;
  }

	/**
	 * Loads one record into slot 0 of the buffer so that expressions evaluated afterwards see it
	 * as the current row; the buffer's data array must be at least as long as the record.
	 */
	protected static void copyRecord(IntArrayBuffer buffer, Record record) {
		buffer.intValues[0] = record.id;
		System.arraycopy(record.data, 0, buffer.data, 0, record.data.length);
		buffer.lengths[0] = record.data.length;
		buffer.markRow(0, 1);
	}

	/**
	 * Row count of the backing table alone, without inserted records.
	 */
	protected int getBaseCount(boolean baseCount) throws SQLException {
		return super.getRowCount(baseCount);
	}

	protected boolean isEmpty() {
		return localRecords.elements() == 0 && baseRecords.records.elements() == 0;
	}

	protected Result openIndexCursor(RowData lobintf, Object[] args, int[] sels, int mode) throws SQLException {
		// With local changes, the first selected comparison drives the cursor and each further
		// selection narrows it with the driver's followOp, stopping early once the set is empty.
		if (!isEmpty()) {
			ComparisonExpr driver = (ComparisonExpr) args[sels[0]];
			CacheEntry set = openCursor(lobintf, driver, mode);
			for (int i = 1; i < sels.length && set.size() != 0; i++) {
				set = mergeRange(driver.followOp, (FixedRecordBuffer) lobintf, set, (ComparisonExpr) args[sels[i]], mode);
			}
			return set.forOperator(driver.operatorCode);
		}
		return super.openIndexCursor(lobintf, args, sels, mode);
	}

	private final CacheEntry mergeRange(int i, FixedRecordBuffer lobstate, CacheEntry ranges, ComparisonExpr expr, int j) throws SQLException {
		String s = null;
		// Sets of at most 8 entries are filtered row by row; larger ones open a second cursor for
		// the comparison and combine the two with operator i.
		if (ranges.size() <= 8) {
			IntList matching = collectMatching(lobstate, ranges, expr, j);
			return new ByteEntry(s, matching, ranges.mode);
		} else {
			return CacheEntry.combine(s, i, ranges, openCursor(lobstate, expr, j));
		}
	}

	protected CacheEntry openCursor(RowData lobintf, ComparisonExpr expr, int mode) throws SQLException {
		// Every cursor from the superclass is corrected for local changes before it is used.
		return applyLocalChanges(super.openCursor(lobintf, expr, mode), (IntArrayBuffer) lobintf, expr, mode, ownerName);
	}

	private IntList collectMatching(FixedRecordBuffer lobstate, CacheEntry list, BinaryOperation operation, int i) throws SQLException {
		IntList matching = new IntList(list.size());
		for (list.rewind(); list.hasNext();) {
			if (moveToRow(list.next(), lobstate, 1) && !backend().checkRecord(lobstate, 0) && ExpressionUtil.resolveBoolean(operation, i, ownerName)) {
				matching.add(list.next());
			}
		}
		return matching;
	}

	protected CacheEntry applyLocalChanges(CacheEntry baseEntry, IntArrayBuffer buffer, ComparisonExpr expr, int mode, String s) throws SQLException {
		// Returns the base entry unchanged only when no inserted and no changed records exist.
		if (localRecords.elements() == 0) {
			if (baseRecords.records.elements() == 0) {
				return baseEntry;
			}
		}
		// One current row at position 0 makes copyRecord's slot 0 the row the expression
		// evaluates.
		buffer.position = 0;
		buffer.count = 1;
		IntList offsets = new IntList();
		IntList removeList = new IntList();
		IntList addList = new IntList();
		if (localRecords.elements() > 0) {
			IntIntMap map;
			// map takes a row id to its position in the base entry; a negative result is treated
			// as absent.
			if (baseEntry instanceof ByteEntry) {
				map = ((ByteEntry) baseEntry).getIndexMap();
			} else {
				baseEntry.collectInto(offsets);
				map = offsets.toIntIntMap();
			}
			for (int i = 0; i < localRecords.elements(); i++) {
				Record record = (Record) localRecords.get2(i);
				int j = map.get(record.id);
				// A filtered-out changed record leaves the result; otherwise its new data is
				// tested, so a newly matching id is appended and a no-longer-matching one is
				// removed.
				if (backend().matchesFilter(record.data, 0, record.data.length)) {
					if (j >= 0) {
						removeList.add(j);
					}
				} else {
					copyRecord(buffer, record);
					if (ExpressionUtil.resolveBoolean(expr, mode, s)) {
						if (j < 0) {
							addList.add(record.id);
						}
					} else if (j >= 0) {
						removeList.add(j);
					}
				}
			}

			// No change to the base rows and no inserted records means the base entry is still
			// exact.
			if (removeList.elements() == 0 && addList.elements() == 0 && baseRecords.records.elements() == 0) {
				return baseEntry; 
			}
			// offsets is still empty when the map came from a ByteEntry, so the base ids are
			// collected only at this point.
			if (offsets.elements() == 0) {
				baseEntry.collectInto(offsets);
			}
			if (removeList.elements() > 0) {
				// Positions are removed from highest to lowest so that lower positions stay valid:
				// base [5, 9, 12] with removeList [2, 0] first drops 12, then 5, leaving [9].
				removeList.sort();
				for (int j = removeList.elements() - 1; j >= 0; j--) {
					offsets.removeAt(removeList.get(j));
				}
			}
			if (addList.elements() > 0) {
				offsets.addAll(addList); 
			}
		} else {
			baseEntry.collectInto(offsets);
		}

		// Inserted records that pass the filter and the comparison are appended after the base
		// rows.
		if (baseRecords.records.elements() > 0) {
			for (int i = 0; i < baseRecords.records.elements(); i++) {
				Record data = (Record) baseRecords.records.get2(i);
				if (!backend().matchesFilter(data.data, 0, data.data.length)) {
					copyRecord(buffer, data);
					if (ExpressionUtil.resolveBoolean(expr, mode, s)) {
						offsets.add(data.id);
					}
				}
			}
		}
		return new ByteEntry(baseEntry.name, offsets, baseEntry.mode);
	}

	public int nextTempId() {
		// Post-decrement: the first call returns -1, the next -2, and the field is left at the
		// next unused id.
		return nextTempId--;
	}

	protected int getRowPosition(FixedRecordBuffer lobstate) throws SQLException {
		return ((IntArrayBuffer) lobstate).intValues[lobstate.position];
	}

	/**
	 * Row id 0 with an empty buffer marks the position before the first row.
	 */
	protected void resetRow(FixedRecordBuffer lobstate) {
		((IntArrayBuffer) lobstate).intValues[0] = 0;
		lobstate.position = 0;
		lobstate.count = 0;
	}

	protected void positionAfterLast(FixedRecordBuffer lobstate) throws SQLException {
		((IntArrayBuffer) lobstate).intValues[0] = nextTempId;
		lobstate.position = 0;
		lobstate.count = 0;
	}

	protected boolean moveRelative(FixedRecordBuffer lobstate, int i) throws SQLException {
		IntArrayBuffer buffer = (IntArrayBuffer) lobstate;
		// When stepping forward by one from the last base row, getBaseCount(true) is called before
		// the move.
		if (i == 1 && getRowPosition(buffer) >= 0 && getRowPosition(buffer) + 1 == getBaseCount(false)) {
			getBaseCount(true);
		}
		int k = i + buffer.position;
		// A target inside the buffered rows only moves the position.
		if (k >= 0 && k < buffer.count) {
			buffer.position = k;
			int current = buffer.intValues[buffer.position];
			return true;
		}
		int row;
		if (k > 0) {
			if (buffer.count > 0) {
				// Forward moves are counted from the last buffered row: with 4 rows buffered,
				// position 3 and i 2, k is 5 and becomes 2 steps past intValues[3].
				k -= buffer.count - 1;
				row = buffer.intValues[buffer.count - 1];
			} else {
				row = buffer.intValues[0];
			}
			if (row == nextTempId) {
				positionAfterLast(buffer);
				return false;
			}
			if (row >= 0) {
				row += k;
				if (!tryLock(row)) {
					positionAfterLast(buffer);
					return false;
				}
				// Positions past the base count continue into inserted records: with 10 base rows,
				// row 12 is the inserted record at index 1.
				if (row > getBaseCount(false)) {
					row = ((Record) baseRecords.records.get2(row - getBaseCount(false) - 1)).id;
				}
			} else {
				int index;
				if ((index = baseRecords.indexOf(row)) >= 0) {
					int target = index + k;
					if (target >= baseRecords.records.elements()) {
						positionAfterLast(buffer);
						return false;
					}
					row = ((Record) baseRecords.records.get2(target)).id;
				} else {
					boolean notFound = true;
					if (cacheSettings.cacheMode == 1) {
						// An unknown temporary id is resolved through tempIndex only in mode 1;
						// otherwise the cursor goes after the last row.
						if ((row = tempIndex.get(row - k)) != 0x80000000) {
							notFound = false;
						}
					}
					if (notFound) {
						positionAfterLast(buffer);
						return false;
					}
				}
			}
		} else {
			row = buffer.intValues[0];
			if (row < 0) {
				int index;
				if ((index = baseRecords.indexOf(row)) >= 0) {
					// Stepping back from an inserted record either lands on an earlier one or,
					// once before index 0, continues from base count + 1; with 10 base rows, index
					// 0 and k -1, the addition below yields row 10.
					if ((k += index) >= 0) {
						row = ((Record) baseRecords.records.get2(k)).id;
					} else {
						row = getBaseCount(false) + 1;
					}
				} else {
					boolean notFound = true;
					if (cacheSettings.cacheMode == 1) {
						if ((row = tempIndex.get(row + k)) != 0x80000000) {
							notFound = false;
						}
					}
					if (notFound) {
						row = getBaseCount(false) + 1;
					}
				}
			}
			// A base row moved to 0 or below resets to before the first row; for example, row 2
			// with k -3 gives -1.
			if (row > 0 && (row += k) <= 0) {
				resetRow(buffer);
				return false;
			}
		}
		return moveToRow(row, buffer, buffer.fetchMode);
	}

	protected void fillRowBuffer(int j, IntArrayBuffer buffer) throws SQLException {
		if (localRecords.elements() > 0) {
			for (int k = 0; k < buffer.count; k++) {
				// Base rows fetched from the superclass are overlaid with their cached changes,
				// with row k written at offset k * recordSize.
				Record record = (Record) recordsById.get(j + k);
				if (record != null) {
					System.arraycopy(record.data, 0, buffer.data, k * buffer.recordSize, record.data.length);
					buffer.lengths[k] = record.data.length;
				}
			}
		}
	}

	protected boolean moveToRow(int i, FixedRecordBuffer lobstate, int size) throws SQLException {
		if (i == 0) {
			resetRow(lobstate);
			return false;
		}
		// Ids at or below nextTempId were never issued, so they position the cursor after the last
		// row.
		if (!tryLock(i) || i <= nextTempId) {
			positionAfterLast(lobstate);
			return false;
		}
		IntArrayBuffer buffer = (IntArrayBuffer) lobstate;
		if (i > 0) {
			// The superclass fetch is clamped to the base rows: with 10 base rows, i 9 and size 5,
			// it asks for 2 rows, 9 and 10.
			super.moveToRow(i, buffer, (i + size) > getBaseCount(false) + 1 ? getBaseCount(false) + 1 - i : size);
			if (buffer.count > 0) {
				fillRowBuffer(i, buffer);
			}
			// Remaining slots are filled with inserted records starting from the first one, up to
			// their count.
			if (size > buffer.count) {
				Record record;
				int missing = size - buffer.count;
				if (missing > baseRecords.records.elements()) {
					missing = baseRecords.records.elements();
				}
				for (int n = 0; n < missing; n++) {
					record = (Record) baseRecords.records.get2(n);
					buffer.intValues[buffer.count] = record.id;
					buffer.setData(buffer.count, record.data);
					buffer.count++;
				}

			}
		} else {
			int k;
			if ((k = baseRecords.indexOf(i)) < 0) {
				boolean notFound = true;
				if (cacheSettings.cacheMode == 1) {
					int mapped;
					if ((mapped = tempIndex.get(i)) != 0x80000000) {
						notFound = false;
						// In mode 1 a discarded temporary id redirects to the row stored for it.
						return moveToRow(mapped, buffer, size);
					}
				}
				if (notFound) {
					positionAfterLast(buffer);
				}
				return false;
			}
			buffer.count = 0;
			buffer.position = 0;
			buffer.markRow(0, size);
			Record record;
			// At most the inserted records from index k to the end are loaded.
			if (size > baseRecords.records.elements() - k) {
				size = baseRecords.records.elements() - k;
			}
			for (int j = 0; j < size; j++) {
				record = (Record) baseRecords.records.get2(k + j);
				buffer.intValues[buffer.count] = record.id;
				buffer.setData(buffer.count, record.data);
				buffer.count++;
			}
		}
		return buffer.count > 0;
	}
	
}
