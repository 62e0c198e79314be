package com.valsalia.sql.access;

import com.valsalia.concurrent.EntryReader;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.BaseTable;
import com.valsalia.sql.ResultSetBase;
import com.valsalia.sql.TypedValueArray;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * The indexes of one table, as read from its definition: one ColumnInfo per real index (its key
 * columns, sort directions, kind and name) and the root page of its B-tree.
 * <p>
 * Index keys are not encoded yet (the per-type key bytes, among them the text sort codes of
 * PropertyTable), so the indexes serve the metadata only: rows are found by reading the table, and
 * changing the rows of a table that has indexes is refused, since the indexes would no longer match
 * the rows.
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

    private static SQLException notSupported(String what) {
        return SQLState.SQLException(what + " of a table with indexes is not supported yet: its indexes would"
            + " no longer match its rows", 139264);
    }

    void checkInsert(byte[] ref, byte[] row, Table t, EntryReader reader, String charset) throws SQLException {
        throw notSupported("Inserting rows");
    }

    void checkUpdate(byte[] ref, byte[] oldRow, byte[] newRow, Table t, EntryReader reader, String charset)
            throws SQLException {
        throw notSupported("Updating rows");
    }

    void checkDelete(byte[] ref, byte[] row, Table t, EntryReader reader, String charset) throws SQLException {
        throw notSupported("Deleting rows");
    }

    /**
     * Keeps the indexes in step with a change of a transaction; refused as the other changes are.
     */
    void apply(BaseTable source, byte[] key, byte[] oldRow, byte[] newRow, RecordSet recordSet, String charset)
            throws SQLException {
        throw notSupported(newRow == null ? "Deleting rows" : oldRow == null ? "Inserting rows" : "Updating rows");
    }

    void rebuild(int index, Table t, EntryReader reader, String charset) throws SQLException {
        throw notSupported("Rebuilding the indexes");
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
                        Short.valueOf((short) DatabaseMetaData.tableIndexOther), position, columnName,
                        info.descending[k] ? "D" : "A", null, null, null});
                }
            }
        }
        return rows;
    }

    /**
     * Writes the key bytes of one column value.
     */
    static void writeValue(Column column, GrowableByteArrayStream out, boolean descending, Object value)
            throws SQLException {
        throw SQLState.SQLException("Access index keys are not supported yet", 139264);
    }

    static Object convertValue(int operator, ColumnInfo info, int column, Object value, String charset)
            throws SQLException {
        throw SQLState.SQLException("Access index keys are not supported yet", 139264);
    }

    static byte[] fieldBytes(int type, ColumnInfo info, int column, Object value, String charset)
            throws SQLException {
        throw SQLState.SQLException("Access index keys are not supported yet", 139264);
    }

    /**
     * @return whether an index search with these values can find rows; without key encoding none
     *     is made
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
