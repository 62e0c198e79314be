package com.valsalia.sql;

import com.valsalia.concurrent.ArrayCloser;
import com.valsalia.concurrent.EntryReader;
import com.valsalia.expr.SortInput;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.SQLState;
import com.valsalia.global.StringCodec;

import java.sql.SQLException;

/**
 * The index file of IndexNode pages: the header page of IndexFile, branch pages of fixed entries
 * (key, record number, child page) and leaf pages of prefix-compressed keys. It is also the index
 * a table keeps in step with its rows (IndexedTable), and the disk index of a temporary binding,
 * loaded in one go from sorted keys. An empty index is a root branch page without entries; the
 * first key gives it its first leaf.
 */
public class BTreeFile extends IndexFile {

	/** Bytes of a branch page after its 12-byte header. */
	public int pageSize;

	/** Bytes of a leaf page after its 24-byte header. */
	public int extendedPageSize;

	/** Bytes of a whole page. */
	public int headerSize;

	/** The table whose rows the index holds (an IndexedTable), when it belongs to one. */
	protected Object owner;

	protected BTreeFile(EntryReader storage, long headerPosition, int option, String encoding) throws SQLException {
		super(storage, headerPosition, option, encoding);
	}

	protected void prepare() {
		super.prepare();
		headerSize = blockSize;
		pageSize = blockSize - 12;
		extendedPageSize = blockSize - 24;
	}

	/**
	 * Adds the key of record recno.
	 *
	 * @param key the value of the key expression
	 * @return false when a unique index already holds the key and skips duplicates
	 */
	public boolean addKey(Object key, int recno, String encoding) throws SQLException {
		byte[] bytes = readBlock(key, encoding);
		IndexNode root = new IndexNode(this);
		boolean added = root.insert(new byte[][] { bytes, bytes }, recno);
		root.save();
		return added;
	}

	/**
	 * Removes the key of record recno.
	 *
	 * @return false when the index does not hold that key for that record
	 */
	public boolean removeKey(Object key, int recno, String encoding) throws SQLException {
		byte[] bytes = readBlock(key, encoding);
		IndexNode root = new IndexNode(this);
		boolean removed = root.delete(new byte[][] { bytes, bytes }, recno);
		root.save();
		return removed;
	}

	/**
	 * The tag names of a file holding several indexes, or null: a file of this format holds one.
	 */
	public String[] getTags(String encoding) {
		return null;
	}

	/**
	 * Sort mode of the sorted keys for load: 96 keeps one record per key (unique and primary-key
	 * indexes), 99 keeps them all.
	 */
	public int getKeyInfo() {
		return isUnique() || (options & 4) != 0 ? 96 : 99;
	}

	/**
	 * Locks the index file while a row change updates it.
	 */
	public ArrayCloser lock(boolean shared, int timeout) throws SQLException {
		return storage.lock(this, headerPosition, 1, shared, timeout);
	}

	/**
	 * Empties the index: the file keeps its header page and an empty root page.
	 */
	public void clear() throws SQLException {
		clearStore();
		writeEmpty(storage, headerPosition, this, keyLength, encoding);
		open(encoding);
	}

	/**
	 * Replaces the contents of the index with sorted keys.
	 */
	public void load(SortInput input) throws SQLException {
		clear();
		IndexNode.bulkLoad(new IndexNode(this), input, keyLength);
		flushPending(true);
		open(encoding);
	}

	/**
	 * Writes an empty index of definition index with key length keyLength into storage, which is
	 * cut to the new header page and root page.
	 */
	private static void writeEmpty(EntryReader storage, long headerPosition, FieldDefinition index, int keyLength,
			String encoding) throws SQLException {
		int size = IndexBuilder.pageSizeFor(keyLength);
		byte[] header = new byte[size];
		ByteConverter.writeValue((int) headerPosition + size, header, 0, 4);
		ByteConverter.writeValue(-1, header, 4, 4);
		ByteConverter.writeValue((int) headerPosition + 2 * size, header, 8, 4);
		ByteConverter.writeValue(keyLength, header, 12, 2);
		if ((index.type & 2) != 0 || (index instanceof IndexFile && ((IndexFile) index).isUnique()))
			header[14] |= 1;
		if (index.expression != null) {
			byte[] text = StringCodec.encode(index.expression, encoding);
			if (text.length > 220)
				throw SQLState.SQLException("the length of " + index.expression + " expression is over 220 bytes limitation.",
						139264);
			System.arraycopy(text, 0, header, 16, text.length);
		}
		header[15] = 1;
		ByteConverter.writeValue(size, header, 457, 2);
		byte[] root = new byte[size];
		IndexNode.writeHeaderFields(root, 1, 0, -1, -1);
		storage.setLength(headerPosition);
		storage.writePair(headerPosition, header, root);
	}

	/**
	 * Empties the index file of a table index so that it can be filled again: a file of this
	 * format holds one index, the first of tags.
	 */
	public static void rebuild(EntryReader storage, boolean shared, BTreeFile[] tags, String encoding) throws SQLException {
		rebuild(tags[0].owner, storage, shared, tags[0], false, tags[0].keyLength, tags[0].sortOrder, encoding);
	}

	/**
	 * Empties the index file of a table index so that it can be filled again, keeping the
	 * definition (key expression, key length, uniqueness) of index. The table fills it again with
	 * addKey, row by row.
	 *
	 * @param storage the file of index
	 * @param shared, compound, sortOrder as IndexedTable passes them; a file of one index of
	 *        this format needs none of them
	 */
	public static void rebuild(Object owner, EntryReader storage, boolean shared, BTreeFile index, boolean compound,
			int keyLength, int sortOrder, String encoding) throws SQLException {
		writeEmpty(storage, index.headerPosition, index, keyLength, encoding);
		index.clearStore();
		index.owner = owner;
		index.open(encoding);
	}
}
