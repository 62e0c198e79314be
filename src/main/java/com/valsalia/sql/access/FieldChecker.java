package com.valsalia.sql.access;

import com.valsalia.concurrent.EntryReader;
import com.valsalia.codec.RowList;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.BaseTable;
import com.valsalia.sql.EncodedKeyValues;
import com.valsalia.sql.ResultSetBase;
import com.valsalia.sql.TypedValueArray;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The indexes of one table, as read from its definition: one ColumnInfo per real index (its key
 * columns, sort directions, kind and name) and the root page of its B-tree.
 * <p>
 * It encodes the key of a row in each index (the per-type key bytes, among them the text sort codes
 * of PropertyTable) and keeps the B-tree pages in step when rows are inserted, updated and deleted;
 * a unique index or the primary key refuses a duplicate before the row is written. Queries find
 * their rows by reading the table.
 */
final class FieldChecker {

    /** The index definitions, in the order of the table definition. */
    final ColumnInfo[] relations;

    /** Root pages of the indexes, loaded on first use. */
    final IndexPage[] lookups;

    /** Relationships of the table; null when it has none loaded. */
    Object foreignKeys;

    private final Table table;

    FieldChecker(ColumnInfo[] relations, Table table, EntryReader reader) {
        this.relations = relations;
        this.lookups = new IndexPage[relations.length];
        this.table = table;
    }

    /**
     * @return true when the table has an index of that name
     */
    boolean contains(String indexName, String charset) {
        for (int i = 0; i < relations.length; i++) {
            String name = relations[i].getStringValue(charset);
            if (name != null && name.equalsIgnoreCase(indexName)) {
                return true;
            }
        }
        return false;
    }

    boolean hasPrimaryKey() {
        for (int i = 0; i < relations.length; i++) {
            if (relations[i].type == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Names the key columns of every index after the table they belong to.
     */
    void bind(RecordSet recordSet, String tableName) throws SQLException {
        for (int i = 0; i < relations.length; i++) {
            relations[i].buildNameTable(tableName);
        }
    }

    /**
     * @return the root page of index i
     */
    IndexPage getRoot(int i, EntryReader reader) throws SQLException {
        synchronized (lookups) {
            if (lookups[i] == null) {
                lookups[i] = PageFile.loadIndexPage(relations[i].position, table, table, reader);
            }
            return lookups[i];
        }
    }

    /**
     * Adds the entries of a new row to every index.
     */
    void checkInsert(byte[] ref, byte[] row, Table t, EntryReader reader, String charset) throws SQLException {
        byte[][] keys = rowKeys(row, t, reader, charset);
        for (int i = 0; i < relations.length; i++) {
            byte[] key = keys[i];
            if (key != null) {
                getRoot(i, reader).insertEntry(new byte[][] {entry(key, ref)},
                    new PstBlock(relations[i].columnIndexes.length), relations[i], t, reader);
            }
        }
    }

    /**
     * Moves the entries of a changed row whose keys changed; the row keeps its place (ref).
     */
    void checkUpdate(byte[] ref, byte[] oldRow, byte[] newRow, Table t, EntryReader reader, String charset)
            throws SQLException {
        byte[][] oldKeys = rowKeys(oldRow, t, reader, charset);
        byte[][] newKeys = rowKeys(newRow, t, reader, charset);
        for (int i = 0; i < relations.length; i++) {
            byte[] oldKey = oldKeys[i];
            byte[] newKey = newKeys[i];
            if (!ArrayUtil.bytesEqual(oldKey, newKey)) {
                removeKey(i, oldKey, ref, t, reader);
                if (newKey != null) {
                    getRoot(i, reader).insertEntry(new byte[][] {entry(newKey, ref)},
                        new PstBlock(relations[i].columnIndexes.length), relations[i], t, reader);
                }
            }
        }
    }

    /**
     * Removes the entries of a deleted row from every index.
     */
    void checkDelete(byte[] ref, byte[] row, Table t, EntryReader reader, String charset) throws SQLException {
        byte[][] keys = rowKeys(row, t, reader, charset);
        for (int i = 0; i < relations.length; i++) {
            removeKey(i, keys[i], ref, t, reader);
        }
    }

    /**
     * The keys of a row in every index, all built before any index is changed, so that a key that
     * can't be built leaves every index as it was.
     */
    private byte[][] rowKeys(byte[] row, Table t, EntryReader reader, String charset) throws SQLException {
        byte[][] keys = new byte[relations.length][];
        for (int i = 0; i < relations.length; i++) {
            keys[i] = rowKey(relations[i], row, t, reader, charset);
        }
        return keys;
    }

    private void removeKey(int index, byte[] key, byte[] ref, Table t, EntryReader reader) throws SQLException {
        if (key != null) {
            EncodedKeyValues values = new EncodedKeyValues(37, null, null);
            values.encodedValues = new byte[][] {key};
            getRoot(index, reader).deleteKey(values, ref, new PstBlock(relations[index].columnIndexes.length),
                relations[index], t, reader);
        }
    }

    /**
     * Checks a change before it is written: the keys of the indexes must be ones this class writes,
     * and the new row (null for a delete) must not repeat the key of another row in a unique index
     * or the primary key.
     *
     * @param key the row changed, or null for a new row
     */
    void apply(BaseTable source, byte[] key, byte[] oldRow, byte[] newRow, RecordSet recordSet, String charset)
            throws SQLException {
        for (int i = 0; i < relations.length; i++) {
            for (int k = 0; k < relations[i].columnIndexes.length; k++) {
                Column column = table.columns[relations[i].columnIndexes[k]];
                boolean text = column.getType() == Types.VARCHAR || column.getType() == Types.LONGVARCHAR;
                if (text && (column.sortVersion != 0 && column.sortVersion != 1 || AccessPage.isLevelZero(table.format))) {
                    throw SQLState.SQLException("Rows of table " + recordSet.getTableName() + " can't be changed: the"
                        + " sort order of its text index " + relations[i].getStringValue(charset)
                        + " is not a General order of Access 2000 or later", 139264);
                }
            }
        }
        if (newRow == null) {
            return;
        }
        EntryReader reader = recordSet.getStore();
        for (int i = 0; i < relations.length; i++) {
            ColumnInfo info = relations[i];
            if (info.type != 2 && info.type != 4) {
                continue;
            }
            byte[] newKey = rowKey(info, newRow, table, reader, charset);
            if (newKey == null || isNullKey(info, newRow, table, reader)
                || oldRow != null && ArrayUtil.bytesEqual(newKey, rowKey(info, oldRow, table, reader, charset))) {
                continue;
            }
            EncodedKeyValues values = new EncodedKeyValues(37, null, null);
            values.encodedValues = new byte[][] {newKey};
            RowList rows = new RowList(2);
            getRoot(i, reader).lookupByKey(rows, values, new PstBlock(info.columnIndexes.length), info, table, reader);
            for (int r = 0; r < rows.getSize(); r++) {
                if (key == null || !ArrayUtil.bytesEqual(rows.getRow(r), key)) {
                    throw SQLState.SQLException("Failed to write a duplicate key into the index "
                        + info.getStringValue(charset) + " of table " + recordSet.getTableName() + ".", 143360);
                }
            }
        }
    }

    /**
     * Builds index index anew from the rows of the table: its root becomes an empty leaf page, and
     * every row is added.
     */
    void rebuild(int index, Table t, EntryReader reader, String charset) throws SQLException {
        ColumnInfo info = relations[index];
        t.pageFile.writePageBytes(info.position, IndexPage.buildPage(t, AccessPage.PAGE_LEAF_NODE, 0, 0, 0, 0,
            (short) 0), reader);
        synchronized (lookups) {
            lookups[index] = null;
        }
        for (int page = t.nextDataPage(0, reader); page != 8388607; page = t.nextDataPage(page, reader)) {
            int rows = t.getPage(page, reader).rowCount;
            for (int r = 0; r < rows; r++) {
                byte[] row = PageLoader.readRecord(page, r, t.pageFile, reader);
                byte[] key = row == null ? null : rowKey(info, row, t, reader, charset);
                if (key != null) {
                    getRoot(index, reader).insertEntry(new byte[][] {entry(key, Table.makeRef(page, r))},
                        new PstBlock(info.columnIndexes.length), info, t, reader);
                }
            }
        }
    }

    /** An index entry: the key and the row pointer (3-byte page, big-endian, and the row). */
    private static byte[] entry(byte[] key, byte[] ref) {
        byte[] entry = ArrayUtil.copyBytesRange(key, 0, key.length, key.length + 4);
        ByteConverter.writeValue(Table.toPageNumber(ref), entry, key.length, 3);
        entry[key.length + 3] = (byte) Table.getRowOffset(ref);
        return entry;
    }

    /**
     * The key of a row in an index; null when an index that ignores nulls (flag 2 of its kind) leaves
     * a row whose key columns are all null out.
     */
    private static byte[] rowKey(ColumnInfo info, byte[] row, Table t, EntryReader reader, String charset)
            throws SQLException {
        if ((info.typeCode & 2) != 0 && isNullKey(info, row, t, reader)) {
            return null;
        }
        GrowableByteArrayStream out = new GrowableByteArrayStream(32);
        for (int k = 0; k < info.columnIndexes.length; k++) {
            Column column = t.columns[info.columnIndexes[k]];
            Object value = PageLoader.readValue(info.columnIndexes[k], row, 0, row.length, t, reader);
            byte[] bytes;
            if (value == null) {
                bytes = null;
            } else if (column.autoIncrement && column.getType() != Types.BIT && column.getType() != 1117) {
                // a number or date as stored: the key is made of its bytes, not of a converted value
                int start = (AccessPage.isLevelNonZero(t.format) ? 2 : 1) + column.precision;
                bytes = numberKey(column, ArrayUtil.subBytes(row, start, column.getStorageLength()));
            } else {
                bytes = valueBytes(column, value, t, charset);
            }
            keyPart(out, info.descending[k], column, bytes);
        }
        return out.toByteArray();
    }

    /** @return true when every key column of the row is null */
    private static boolean isNullKey(ColumnInfo info, byte[] row, Table t, EntryReader reader) throws SQLException {
        for (int k = 0; k < info.columnIndexes.length; k++) {
            if (t.columns[info.columnIndexes[k]].getType() == Types.BIT
                || PageLoader.readValue(info.columnIndexes[k], row, 0, row.length, t, reader) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes one key column: its flag byte (0x7F, or 0 for null; 0x80 and 0xFF descending) and its
     * bytes, which a descending column keeps inverted (a descending text ends with one more 0).
     */
    private static void keyPart(GrowableByteArrayStream out, boolean descending, Column column, byte[] bytes) {
        if (bytes == null) {
            out.writeByte(descending ? (byte) 0xFF : 0);
            return;
        }
        out.writeByte(descending ? (byte) 0x80 : 0x7F);
        for (int i = 0; i < bytes.length; i++) {
            out.writeByte(descending ? (byte) ~bytes[i] : bytes[i]);
        }
        if (descending && (column.getType() == Types.VARCHAR || column.getType() == Types.LONGVARCHAR)) {
            out.writeByte((byte) 0);
        }
    }

    /**
     * The key bytes of a value of a column in ascending order, without the flag byte; null for
     * null.
     */
    private static byte[] valueBytes(Column column, Object value, Table t, String charset) throws SQLException {
        if (value == null) {
            return null;
        }
        switch (column.getType()) {
            case Types.BIT:
                return new byte[] {ValueConverter.toBoolean(value) ? 0 : (byte) 0xFF};
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.LONGVARCHAR:
                return textKey(ValueConverter.toStr(value, charset),
                    column.sortVersion == 1 ? PropertyTable.GENERAL_2010 : PropertyTable.PROPERTY_TABLE);
            case 1117:
                return binaryKey(guidBytes(value, charset));
            case Types.BINARY:
            case Types.VARBINARY:
                return binaryKey(ValueConverter.toByteArray(value, charset));
            case Types.NUMERIC:
            case Types.DECIMAL:
                return decimalKey(ValueConverter.toBigDecimal(value, charset).setScale(column.getScale(),
                    java.math.RoundingMode.HALF_UP));
            case 1114:
                throw SQLState.SQLException("Index keys of column " + column.decodeColumnName(charset)
                    + " (an OLE column) are not supported", 139264);
            default:
                return numberKey(column, PageLoader.encodeColumn(column, value, t, charset));
        }
    }

    /**
     * A number, currency or date from its stored little-endian bytes: big-endian, with the sign bit
     * flipped so that the bytes sort as the values; a negative floating point number is inverted
     * whole. A byte is unsigned and stays as it is.
     */
    private static byte[] numberKey(Column column, byte[] stored) {
        byte[] b = new byte[stored.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = stored[b.length - 1 - i];
        }
        switch (column.getType()) {
            case 1116:
            case Types.TINYINT:
                return b;
            case Types.REAL:
            case Types.DOUBLE:
            case Types.TIMESTAMP:
                if ((b[0] & 0x80) != 0) {
                    for (int i = 0; i < b.length; i++) {
                        b[i] = (byte) ~b[i];
                    }
                    return b;
                }
                // fall through: a positive one as an integer
            default:
                b[0] ^= (byte) 0x80;
                return b;
        }
    }

    /**
     * A decimal: 0xFF and the 16 bytes of its unscaled value, big-endian, when it is not negative;
     * 0 and those bytes of its magnitude inverted when it is.
     */
    private static byte[] decimalKey(java.math.BigDecimal value) {
        byte[] magnitude = value.unscaledValue().abs().toByteArray();
        byte[] b = new byte[17];
        boolean negative = value.signum() < 0;
        int n = Math.min(16, magnitude.length);
        System.arraycopy(magnitude, magnitude.length - n, b, 17 - n, n);
        for (int i = 1; negative && i < 17; i++) {
            b[i] = (byte) ~b[i];
        }
        b[0] = negative ? 0 : (byte) 0xFF;
        return b;
    }

    /** A GUID's 16 bytes in the order of its text form. */
    private static byte[] guidBytes(Object value, String charset) throws SQLException {
        if (value instanceof byte[]) {
            byte[] b = (byte[]) value;
            // as stored in a row: the first three groups little-endian
            return new byte[] {b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13],
                b[14], b[15]};
        }
        String hex = ValueConverter.toStr(value, charset).replaceAll("[{}-]", "");
        byte[] b = new byte[16];
        for (int i = 0; i < 16 && 2 * i + 2 <= hex.length(); i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * Binary key bytes: runs of 8 bytes, each followed by its count of bytes, 9 when more follow.
     */
    private static byte[] binaryKey(byte[] data) {
        GrowableByteArrayStream out = new GrowableByteArrayStream(data.length + data.length / 8 + 9);
        int pos = 0;
        do {
            int n = Math.min(8, data.length - pos);
            out.write(data, pos, n);
            for (int i = n; i < 8; i++) {
                out.writeByte((byte) 0);
            }
            pos += n;
            out.writeByte((byte) (pos < data.length ? 9 : n));
        } while (pos < data.length);
        return out.toByteArray();
    }

    /**
     * The sort key of a text in the General sort order of Jet 4 and ACE files: the codes of its
     * characters, an end byte 1, the accent codes of the characters that have them (code 2 holds
     * the place of a character without one), the codes of the characters that are ignored in
     * sorting (such as ' and -, each with its place), and a final 0. codes holds the whole key of
     * each character from 1 to 255: PropertyTable's rows of the order of Access 2000 to 2007 or of
     * Access 2010.
     */
    static byte[] textKey(String text, byte[][] codes) throws SQLException {
        GrowableByteArrayStream out = new GrowableByteArrayStream(text.length() + 4);
        GrowableByteArrayStream extra = null;
        GrowableByteArrayStream ignored = null;
        int place = 0;
        int extraPlaces = 0;
        for (int i = 0; i < text.length() && i < 255; i++) {
            char c = text.charAt(i);
            byte[] code = c < 256 ? codes[c] : null;
            if (code == null) {
                throw SQLState.SQLException("The character U+" + Integer.toHexString(c)
                    + " can't be put in an Access index key", 139264);
            }
            if (code.length == 0) {
                continue;
            }
            if (code[0] == 1) {
                // ignored in sorting: its code and place come after the text
                if (ignored == null) {
                    ignored = new GrowableByteArrayStream(8);
                }
                int at = extra == null ? place : extra.size() + place - extraPlaces;
                int offset = (7 + 4 * at) | 0x8000;
                ignored.writeByte((byte) (offset >> 8));
                ignored.writeByte((byte) offset);
                ignored.writeByte((byte) 6);
                ignored.writeByte(code[code.length - 1]);
                continue;
            }
            int end = 0;
            while (code[end] != 1) {
                end++;
            }
            out.write(code, 0, end);
            if (end + 1 < code.length) {
                if (extra == null) {
                    extra = new GrowableByteArrayStream(8);
                }
                for (; extraPlaces < place; extraPlaces++) {
                    extra.writeByte((byte) 2);
                }
                extra.write(code, end + 1, code.length - end - 1);
                extraPlaces++;
            }
            place++;
        }
        out.writeByte((byte) 1);
        if (extra != null) {
            out.writeBuffer(extra);
        }
        if (ignored != null) {
            out.writeByte((byte) 1);
            out.writeByte((byte) 1);
            out.writeByte((byte) 1);
            out.writeBuffer(ignored);
        }
        out.writeByte((byte) 0);
        return out.toByteArray();
    }

    /**
     * The metadata rows of the indexes, one per key column: for kind 51 those of
     * DatabaseMetaData.getIndexInfo (only the unique indexes when unique is set), for kind 52 those
     * of getPrimaryKeys.
     *
     * @param cursor the cursor of the table, which gives its catalog, schema and name
     */
    ObjectList read(ResultSetBase cursor, Table t, boolean unique, int kind, String charset) {
        ObjectList rows = new ObjectList();
        for (int i = 0; i < relations.length; i++) {
            ColumnInfo info = relations[i];
            boolean uniqueIndex = info.type == 2 || info.type == 4;
            if (kind == 52 ? info.type != 4 : unique && !uniqueIndex) {
                continue;
            }
            String indexName = info.getStringValue(charset);
            for (int k = 0; k < info.columnIndexes.length; k++) {
                String columnName = t.columns[info.columnIndexes[k]].decodeColumnName(charset);
                Short position = Short.valueOf((short) (k + 1));
                if (kind == 52) {
                    rows.add(new Object[] {cursor.getCatalogName(), cursor.getSchemaName(), cursor.getName(), columnName,
                        position, indexName});
                } else {
                    rows.add(new Object[] {cursor.getCatalogName(), cursor.getSchemaName(), cursor.getName(),
                        Boolean.valueOf(!uniqueIndex), null, indexName,
                        Short.valueOf(DatabaseMetaData.tableIndexOther), position, columnName,
                        info.descending[k] ? "D" : "A", null, null, null});
                }
            }
        }
        return rows;
    }

    /**
     * Writes the key bytes of one column value: its flag byte and its bytes.
     */
    static void writeValue(Column column, GrowableByteArrayStream out, boolean descending, Object value)
            throws SQLException {
        keyPart(out, descending, column, value instanceof byte[] && column.getType() != Types.BINARY
            && column.getType() != Types.VARBINARY ? (byte[]) value : valueBytes(column, value, null, null));
    }

    /**
     * @return the value a key is made of; the key bytes convert it themselves
     */
    static Object convertValue(int operator, ColumnInfo info, int column, Object value, String charset)
            throws SQLException {
        return value;
    }

    /**
     * @return the key bytes of a value of key column column of an index, without the flag byte;
     *     null for null
     */
    static byte[] fieldBytes(int type, ColumnInfo info, int column, Object value, String charset)
            throws SQLException {
        return valueBytes(info.owner.columns[info.columnIndexes[column]], value, info.owner, charset);
    }

    /**
     * @return whether an index search with these values is made; queries read the table instead
     */
    static boolean check(TypedValueArray values, Table t, ColumnInfo info, String charset) {
        return false;
    }

    static void checkPage(IndexPage page, ColumnInfo info, Table t, EntryReader reader) throws SQLException {
        if (page.getPageType() != PAGE_INDEX_NODE_TYPE && page.getPageType() != PAGE_LEAF_NODE_TYPE) {
            throw SQLState.SQLException("An invalid Access index page " + page.pageNumber, 139264);
        }
    }

    private static final byte PAGE_INDEX_NODE_TYPE = AccessPage.PAGE_INDEX_NODE;
    private static final byte PAGE_LEAF_NODE_TYPE = AccessPage.PAGE_LEAF_NODE;

    /**
     * @return a new page for index info
     */
    static int newPageNumber(ColumnInfo info, Table t, EntryReader reader) throws SQLException {
        return t.pageFile.allocatePage(reader);
    }
}
