package com.valsalia.sql;

import com.valsalia.concurrent.ArrayCloser;
import com.valsalia.concurrent.BlockLock;
import com.valsalia.concurrent.EntryReader;
import com.valsalia.expr.ExpressionUtil;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * A table together with its index files.
 */
public class IndexedTable extends BaseCachedStatement {

    /**
     * The indexes that are kept up to date for this table.
     */
    protected ObjectList cache2 = new ObjectList(20);

    /**
     * The record store.
     */
    public RowWriter store = null;

    /**
     * The file handles of the indexes.
     */
    protected EntryReader[] handles = null;

    /**
     * BlockLocks for the file handles.
     */
    public BlockLock[] locks = null;

    /**
     * Instances of currently used indexes.
     */
    public transient BTreeFile[][] indexes = null;

    /**
     * Releases the file handles and the index instances.
     */
    public synchronized void close() throws SQLException {
	// The index instances are dropped first; after close every index access needs a new open.
	indexes = null;
	if (handles != null) {
	    for (int i = 0; i < handles.length; i++) {
		if (handles[i] != null) {
			// Each handle is released once and its slot set to null, so a repeated close skips it.
			handles[i].close();
			handles[i] = null;
		}
	    }
	    handles = null;
	    locks = null;
	}
    }

    /**
     * Truncates and rebuilds all given indexes.
     */
    public final void clearIndexes(int[] indexes, int master,String encoding)
	throws SQLException {
	for (int i = 0; i < indexes.length; i++) {
	    int nextindex = indexes[i];
	    // An entry with no index instances is skipped, and its file is left untouched.
	    if (this.indexes[nextindex].length > 0) {
		handles[nextindex].setLength(0L);
		if (this.indexes[nextindex][0] instanceof BTreeFile) {
		    handles[nextindex].setLength(0L);
		    // If the first index reports tags, all instances of this file are rebuilt together;
		    // otherwise only the first one is rebuilt, from its owner, key size and order.
		    if (this.indexes[nextindex][0].getTags(encoding) != null) {
			BTreeFile.rebuild(this.handles[nextindex],
				      false,
				      this.indexes[nextindex],
				      encoding);
		    } else {
			BTreeFile.rebuild(this.indexes[nextindex][0].owner,
				      this.handles[nextindex], false,
				      this.indexes[nextindex][0], false,
				      this.indexes[nextindex][0].keyLength,
				      this.indexes[nextindex][0].sortOrder,
				      encoding);
		    }
		}
	    }
	}
    }

    /**
     * Locks the files of the given indexes, each shared file only once.
     */
    private ArrayCloser[] openCursors(ObjectList cursors, int opcode)
	throws SQLException {
	// Slots stay null for cursors whose file was already locked by an earlier cursor, so closeAll
	// must accept null entries.
	ArrayCloser[] files = new ArrayCloser[cursors.elements()];
	for (int i = 0; i < cursors.elements(); i++) {
	    EntryReader file =
		((BTreeFile) cursors.elementAt(i)).storage();
	    int j = 0;
	    // Only earlier slots that hold a lock count, so each shared file is locked exactly once.
	    // For example, if cursors 0 and 2 use the same file, slot 2 stays null.
	    while (j < i
		   && (files[j] == null
		       || file != ((BTreeFile) cursors.elementAt(j)).storage()))
		j++;
	    if (j == i) {
		try {
		    files[i] = ((BTreeFile) cursors.elementAt(i)).lock(false,
									       opcode);
		} catch (SQLException exception) {
		    // On a lock failure the locks taken so far are released before the error goes on, so
		    // no file stays locked.
		    ArrayCloser.closeAll(files);
		    throw exception;
		}
	    }
	}
	return files;
    }

    /**
     * Removes a row from all indexes.
     */
    public void deleteRow(int tScale, byte[] fMinValue, int transformed,
			    int fWeek, int eStorage, int eTransform,
			    String encoding)
	throws SQLException {
	deleteRows(tScale, cache2, fMinValue, transformed, fWeek, eStorage,
		     eTransform, encoding);
    }

    /**
     * Removes a row from the given indexes; on failure the already
     * removed entries are added again.
     */
    private synchronized void deleteRows(int pos, ObjectList mindexes,
					   byte[] values, int elements,
					   int offset, int opcode, int writeID,
					   String encoding)
	throws SQLException {
	// All index files are locked before any entry changes, and the finally below releases them on
	// every path.
	ArrayCloser[] files = openCursors(mindexes, opcode);
	int index = 0;
	try {
	    for (/**/; index < mindexes.elements(); index++)
		removeEntry((BTreeFile) mindexes.elementAt(index), pos,
			    values, elements, offset, writeID, encoding);
	} catch (SQLException exception) {
	    SQLException last = exception;
	    // Only the first index entries, those removed before the failure, are added back; the
	    // failing index is not touched again.
	    for (int i = 0; i < index; i++) {
		try {
		    addEntry((BTreeFile) mindexes.elementAt(i),
			     pos, values, elements, offset, writeID, encoding);
		} catch (SQLException rollbackError) {
		    // Rollback errors are chained after the original error, so the first cause is still
		    // the one thrown.
		    last.setNextException(rollbackError);
		    last = rollbackError;
		}
	    }
	    throw exception;
	} finally {
	    ArrayCloser.closeAll(files);
	}
    }

    /**
     * Adds a row to all indexes connected to this table.
     */
    public void applyToIndexes(int tScale, byte[] fMinValue,
				 int transformed, int fWeek, int eStorage,
				 int eTransform, String encoding)
	throws SQLException {
	applyRows(cache2, tScale, fMinValue, transformed, fWeek,
		    eStorage, eTransform, encoding);
    }

    /**
     * Adds a row to the given indexes; on failure the already added
     * entries are removed again.
     */
    private synchronized void applyRows(ObjectList indexes, int pos,
					  byte[] values, int elements,
					  int offset, int opcode, int writeID,
					  String encoding)
	throws SQLException {
	// The lock value here is opcode, while writeID goes to the condition and key evaluation;
	// deleteRows uses them the same way.
	ArrayCloser[] files = openCursors(indexes, opcode);
	int index = 0;
	try {
	    for (/**/; index < indexes.elements(); index++)
		addEntry((BTreeFile) indexes.elementAt(index), pos,
			 values, elements, offset, writeID, encoding);
	} catch (SQLException exception) {
	    SQLException last = exception;
	    // Undo covers only the indexes that were added before the failure, in the same order.
	    for (int i = 0; i < index; i++) {
		try {
		    removeEntry((BTreeFile) indexes.elementAt(i),
				pos, values, elements, offset, writeID,
				encoding);
		} catch (SQLException rollbackError) {
		    last.setNextException(rollbackError);
		    last = rollbackError;
		}
	    }
	    throw exception;
	} finally {
	    ArrayCloser.closeAll(files);
	}
    }

    /**
     * Adds the key of a record to the specified index if the index
     * condition holds for that record.
     *
     * @param aIndex the index where to write
     * @param aRecnum the record number
     * @param aData the data of the record
     * @param pos the offset within this data
     * @param aDataSize the size of the data
     * @param zeroes the value passed to the condition and key evaluation
     * @param encoding the encoding
     * @return true if this number was actually added to the index
     */
    private boolean addEntry(BTreeFile aIndex, int aRecnum, byte[] aData,
                             int pos, int aDataSize, int zeroes,
                             String encoding) throws SQLException {

        /* The condition */
        Object eTrans = aIndex.extra;

        // The record is loaded and its key evaluated while holding the store lock, because
        // setRecord changes the shared store that the expressions read.
        Object eKey;
        synchronized (store) {

            store.setLocation(aRecnum, aData, pos, aDataSize);

            if (eTrans != null) {
                if (!ExpressionUtil.resolveBoolean(eTrans, zeroes, encoding)) {
                    // A record that fails the index condition is not indexed, so false is returned
                    // and nothing is written.
                    return false;
                }
            }
            /* The key */
            eKey = ExpressionUtil.resolve(aIndex.rawData,
                                                             zeroes, encoding);
        }

        boolean rc;
        // The key is written and the index header flushed under the index lock, so other writers to
        // this index see a flushed state.
        synchronized (aIndex) {
            rc = aIndex.addKey(eKey, aRecnum, encoding);
                aIndex.flushPending(true);
        }
        return rc;
    }

    /**
     * Removes the key of a record from the specified index if the index
     * condition holds for that record.
     *
     * @param index the index where to write
     * @param pos the record number
     * @param values the data of the record
     * @param offset the offset within this data
     * @param elements the size of the data
     * @param eStorage the value passed to the condition and key evaluation
     * @param encoding the encoding
     * @return true if this number was actually removed from the index
     */
    private boolean removeEntry(BTreeFile index, int pos, byte[] values,
				  int offset, int elements, int eStorage,
				  String encoding)
	throws SQLException {
	Object condition = index.extra;
	Object eKey;
		synchronized (store) {

		// As in addEntry, the record must be loaded into the store before the condition and key
		// are evaluated.
		store.setLocation(pos, values, offset, elements);

	if (condition != null) {
	    // If the condition does not hold, the record was never indexed, so there is nothing to
	    // remove.
	    if (!ExpressionUtil.resolveBoolean(condition, eStorage, encoding))
		return false;
	}
	 eKey
	    = ExpressionUtil.resolve(index.rawData,
						     eStorage, encoding);
    }
	boolean rc;
	     synchronized (index) {
		// Removing and flushing happen under one lock on the index, matching addEntry.
		rc = index.removeKey(eKey, pos, encoding);
		index.flushPending(true);
	    }
	return rc;
    }

    /**
     * Updates the entries of a record in all indexes.
     *
     * @param tScale the record number
     * @param oldValues the old data of this record
     * @param oldOffset the offset within the old data
     * @param transformed the size of the old data
     * @param fMinValue the new data of this record
     * @param fWeek the offset within the new data
     * @param eStorage the size of the new data
     * @param eTransform the value used to lock the index files
     * @param eTuidnex the value passed to the condition and key evaluation
     * @param encoding the encoding
     */
    public void updateRow(int tScale, byte[] oldValues, int oldOffset,
				int transformed, byte[] fMinValue,
				int fWeek, int eStorage, int eTransform,
				int eTuidnex, String encoding)
	throws SQLException {
	updateRows(cache2, tScale, oldValues, oldOffset,
		     transformed, fMinValue, fWeek, eStorage,
		     eTransform, eTuidnex, encoding);
    }

    /**
     * Updates the entries of a record in the given indexes.
     */
    public synchronized void updateRows(ObjectList indexes, int pos,
					  byte[] oldValues, int oldOffset,
					  int oldElements, byte[] values,
					  int offset, int elements,
					  int opcode, int writeID,
					  String encoding)
	throws SQLException {
	// Unlike add and delete there is no rollback across indexes here; a failure leaves the indexes
	// before it already updated.
	ArrayCloser[] files = openCursors(indexes, opcode);
	try {
	    for (int i = 0; i < indexes.elements(); i++)
		updateRecord((BTreeFile) indexes.elementAt(i), pos,
			     oldValues, oldOffset, oldElements,
			     values, offset, elements, writeID, encoding);
	}
		    finally {
            ArrayCloser.closeAll(files);
	    }
    }

    /**
     * Removes the old key of a record from an index and adds the new one.
     */
    private void updateRecord(BTreeFile index, int pos, byte[] oldValues,
				int oldOffset, int oldElements, byte[] values,
				int offset, int elements, int opcode,
				String encoding)
	throws SQLException {
	try {
	    // The old key has to be removed before the new one is added; with the order reversed, an
	    // unchanged key would be added and then removed.
	    removeEntry(index, pos, oldValues, oldOffset, oldElements,
			opcode, encoding);
	    addEntry(index, pos, values, offset, elements, opcode,
		     encoding);
	    return;
	} catch (SQLException exception) {
	    // Any failure, including one from the second step, is reported as a corrupted index, with
	    // the cause chained after it.
	    SQLException sqle = SQLState.SQLException(
				 "Failed to update Record " + pos
				     + " because of corrupted index file:"
				     + exception.getMessage(),
143360);
	    sqle.setNextException(exception);
	    throw sqle;
	}
    }
}
