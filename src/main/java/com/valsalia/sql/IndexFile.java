package com.valsalia.sql;

import com.valsalia.concurrent.EntryReader;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.IntList;
import com.valsalia.global.StringCodec;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.common.SqlTypeUtil;

import java.sql.SQLException;
import java.sql.Types;

/**
 * An index file of fixed-size pages, the file of the IndexNode2 pages (the temporary "TIDX"
 * indexes that IndexBuilder creates). The header page at headerPosition is big-endian, as
 * IndexBuilder.writeIndexHeader writes it: root page position (0, 4 bytes), head of the free-page
 * list (4, 4 bytes, -1 when empty), end of file where the next new page goes (8, 4 bytes), key
 * length (12, 2 bytes), options (14: 1 unique, 4 primary key, 8 with a condition), key expression
 * (16, 220 bytes), condition text (236, 220 bytes) and page size (457, 2 bytes). Every page,
 * the header page included, is one page size long, and page positions are byte offsets.
 * <p>
 * Pages freed while the file is open are used again for new pages while it is open. They do not
 * go into the header's free-page list, which stays empty: a node writes its page once more after
 * freeing it, and that would overwrite any link kept in the page.
 */
class IndexFile extends BlockCache {

	/** Options bit of a unique index. */
	private static final int UNIQUE = 1;

	/** Options bit of an index with a condition (the text at 236). */
	private static final int CONDITIONAL = 8;

	protected final EntryReader storage;

	protected final long headerPosition;

	protected String encoding;

	/** Bytes of a key. */
	public int keyLength;

	/** Bytes of an entry of an IndexNode2 page: the key and a 4-byte pointer. */
	public int recordSize;

	/** Entries that fit on an IndexNode2 page after its 12-byte header. */
	public int maxRecords;

	/** Byte that pads short keys to keyLength. */
	public byte padByte = 0;

	/** What a unique index does with a duplicate key: 2 skips it quietly, others raise an error. */
	public int duplicateMode;

	/** Position of the root page; a root split keeps the root at this position. */
	public long rootPosition;

	/** The root page, set by IndexBuilder. */
	public IndexNode2 rootNode;

	/** The options byte of the header. */
	protected int options;

	/** Bytes of a page. */
	protected int blockSize;

	/** Pages freed since the file was opened. */
	private final IntList freePages = new IntList();

	private long endOfFile;

	/** allocatePage moved the end of the file, which flushPending writes to the header. */
	private boolean headerChanged;

	/** SQL type of each key unit, set by initKeys. */
	private int[] keyTypes;

	/**
	 * Opens the index file whose header page is at headerPosition of storage.
	 *
	 * @param option the duplicate mode (Constants.INDEX_OPTION for a temporary index)
	 */
	protected IndexFile(EntryReader storage, long headerPosition, int option, String encoding) throws SQLException {
		super(true);
		this.storage = storage;
		this.headerPosition = headerPosition;
		this.duplicateMode = option;
		open(encoding);
	}

	/**
	 * Reads the header page again.
	 */
	protected void open(String encoding) throws SQLException {
		this.encoding = encoding;
		byte[] header = new byte[512];
		storage.readFully(headerPosition, header);
		rootPosition = ByteConverter.readInt(header, 0, 4);
		endOfFile = ByteConverter.readInt(header, 8, 4) & 0xFFFFFFFFL;
		keyLength = ByteConverter.readInt(header, 12, 2);
		options = header[14] & 0xFF;
		expression = textAt(header, 16, encoding);
		if ((options & CONDITIONAL) != 0)
			collation = textAt(header, 236, encoding);
		blockSize = ByteConverter.readInt(header, 457, 2);
		if (flags == null)
			flags = new boolean[1]; // the header keeps no sort directions: ascending
		headerChanged = false;
		prepare();
	}

	private static String textAt(byte[] header, int offset, String encoding) {
		int end = offset;
		while (end < offset + 220 && header[end] != 0)
			end++;
		return StringCodec.decode(header, offset, end - offset, encoding);
	}

	/**
	 * Works out the entry layout from the key length and the page size.
	 */
	protected void prepare() {
		recordSize = keyLength + 4;
		maxRecords = (blockSize - 12) / recordSize;
	}

	/**
	 * Takes the key units (one value or expression, or an Object[] of them) and records the SQL
	 * type of each, with which readBlock encodes keys.
	 */
	protected void initKeys(Object data) {
		Object[] units = data instanceof Object[] ? (Object[]) data : new Object[] { data };
		keyTypes = new int[units.length];
		for (int i = 0; i < units.length; i++)
			keyTypes[i] = SqlTypeUtil.getSqlTypeOf(units[i]);
	}

	/**
	 * SQL types of the key units.
	 */
	public int[] getSqlTypes() {
		return keyTypes;
	}

	/**
	 * SQL type of the key: that of its only unit, or 2003 (ARRAY) for a key of several units.
	 */
	public int getSqlType() {
		return keyTypes == null || keyTypes.length != 1 ? Types.ARRAY : keyTypes[0];
	}

	/**
	 * Encodes a key value (an Object[] with one value per unit for a key of several units) into
	 * keyLength sortable bytes: each unit in its width (columns), padded with padByte, and
	 * inverted when its flag marks it descending. Without key units (initKeys) a byte[] value is
	 * taken as the key bytes, and the types of other values are those of the values.
	 */
	public byte[] readBlock(Object value, String encoding) throws SQLException {
		byte[] key = new byte[keyLength];
		int[] types = keyTypes;
		Object[] values;
		if (types != null) {
			values = types.length == 1 ? new Object[] { value } : (Object[]) value;
		} else {
			if (value instanceof byte[]) {
				byte[] b = (byte[]) value;
				int n = Math.min(b.length, keyLength);
				System.arraycopy(b, 0, key, 0, n);
				for (int i = n; i < keyLength; i++)
					key[i] = padByte;
				return key;
			}
			values = value instanceof Object[] ? (Object[]) value : new Object[] { value };
			types = new int[values.length];
			for (int i = 0; i < values.length; i++)
				types[i] = SqlTypeUtil.getSqlTypeOf(values[i]);
		}
		int pos = 0;
		for (int i = 0; i < types.length && pos < keyLength; i++) {
			int width = columns != null && i < columns.length ? columns[i] : keyLength - pos;
			width = Math.min(width, keyLength - pos);
			ValueConverter.writeObjectPadded(types[i], values[i], key, pos, width, padByte, encoding);
			if (flags != null && i < flags.length && flags[i])
				for (int j = pos; j < pos + width; j++)
					key[j] = (byte) ~key[j];
			pos += width;
		}
		return key;
	}

	protected int getBlockUnit() {
		return blockSize;
	}

	/**
	 * Bytes of a page, the header page included.
	 */
	public int pageSize() {
		return blockSize;
	}

	public EntryReader storage() {
		return storage;
	}

	public boolean isUnique() {
		return (options & UNIQUE) != 0;
	}

	/**
	 * Takes a page freed before, or else adds one at the end of the file.
	 *
	 * @return the position of the page
	 */
	public int allocatePage() throws SQLException {
		int n = freePages.size();
		if (n > 0) {
			int page = freePages.get(n - 1);
			freePages.removeAt(n - 1);
			return page;
		}
		int page = (int) endOfFile;
		endOfFile += blockSize;
		headerChanged = true;
		return page;
	}

	/**
	 * Gives back a page no longer used.
	 */
	public void freePage(int page) {
		removeOffset(page);
		freePages.add(page);
	}

	/**
	 * Writes the header fields that allocatePage changed. A page without changes of its own passes
	 * false, and the header then waits for the next page write.
	 *
	 * @return whether the header was written
	 */
	public boolean flushPending(boolean changed) throws SQLException {
		if (!headerChanged || !changed)
			return false;
		byte[] fields = new byte[12];
		ByteConverter.writeValue((int) rootPosition, fields, 0, 4);
		ByteConverter.writeValue(-1, fields, 4, 4);
		ByteConverter.writeValue((int) endOfFile, fields, 8, 4);
		storage.writeFully(headerPosition, fields);
		headerChanged = false;
		return true;
	}
}
