package com.valsalia.sql;

import com.valsalia.expr.Expression;
import com.valsalia.expr.ExpressionUtil;
import com.valsalia.expr.SortBuffer;
import com.valsalia.global.CipherDefaults;
import com.valsalia.global.ColumnMetadata;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.common.Column;
import com.valsalia.sql.common.SqlTypeUtil;

import java.sql.SQLException;

/**
 * Base class of row accessors: the tables, views and derived tables a query reads its rows from.
 * <P>
 * The query executor (EntryFactory) moves a source with {@link #beforeFirst()},
 * {@link #skipToEnd()} and {@link #moveBy(int)}, keeps positions with {@link #saveState()} and
 * {@link #restoreState(byte[])}, and reads the values of the current row through the
 * FieldDescriptors of {@link #getColumn(int)} and {@link #findColumn(String)}, whose source is
 * this object (Lob.resolveValue). {@link #getRowNumber()} is the 1-based number of the current
 * row, 0 before the first row.
 */
public abstract class RowSource extends Column implements Lob,
        com.valsalia.codec.RowNavigator, ColumnMetadata {
    /**
     * Determines if this RowAccessor is currently open.
     */
    protected boolean opened = true;

    /**
     * Get current row count.
     *
     * @param load
     *            boolean true to load all
     * @return the current row count of the open RowAccessor.
     */
    public abstract int countRows(boolean load) throws SQLException;

    /**
     * Test if pos is not beyond the current row count.
     *
     * @param pos
     *            the position to test
     * @return boolean whether pos is within the rows
     */
    protected boolean hasRowAt(int pos) throws SQLException {
        // A pos equal to the row count is inside, so positions run from 1 up to the count.
        return pos <= countRows(false);
    }

    /**
     * save state of current row: the row's key, null before the first row and an empty array
     * after the last row.
     */
    public abstract byte[] saveState() throws SQLException;

    /**
     * restore state saved by above method.
     */
    public abstract boolean restoreState(byte[] bookmark) throws SQLException;

    /**
     * Moves before the first row.
     */
    public void beforeFirst() throws SQLException {
        throw notPositionable();
    }

    /**
     * Moves after the last row.
     */
    public void skipToEnd() throws SQLException {
        throw notPositionable();
    }

    /**
     * Moves rows forward, or backward for a negative count. Returns false when the move leaves
     * the rows; the source then stands before the first or after the last row.
     */
    public boolean moveBy(int rows) throws SQLException {
        throw notPositionable();
    }

    /**
     * Returns the key of the current row (the bookmark restoreState takes).
     */
    public byte[] getRowBytes() throws SQLException {
        return saveState();
    }

    private SQLException notPositionable() {
        return SQLState.SQLException("The rows of " + getName() + " can't be read one by one.",
                SQLState.C_Feature_Not_Supported);
    }

    /**
     * move cursor to position pos.
     */
    public abstract boolean moveTo(com.valsalia.codec.RowPosition pos)
            throws SQLException;

    /**
     * is a null record?
     */
    public boolean isNull() throws SQLException {
        // Default: never a null record. Subclasses with null rows override this.
        return false;
    }

    /**
     * is before first row
     */
    public boolean isBeforeFirst() throws SQLException {
        // Default: never before the first row.
        return false;
    }

    /**
     * Get table property.
     * 
     * @param property
     *            name of the property to get
     * @return Object, property value
     */
    protected Object getProperty(String property) throws SQLException {
        return null;
    }

    /**
     * Execute function specified with function name functionName.
     * 
     * @param flags
     *            function flags.
     * @param functionName
     *            used to identify the function.
     * @param funcArgs
     *            Object[] the parameter array.
     * @return int the result of the function.
     * @throws SQLException
     *             if anything is wrong.
     */
    protected int evaluateFunction(int flags, String functionName,
            Object[] funcArgs) throws SQLException {
        return 0;
    }

    /**
     * Resolve rows matching expr.
     */
    protected Result resolveRow(ComparisonExpr expr, int mode)
            throws SQLException {
        // Null means this source resolves no rows for expr.
        return null;
    }

    /**
     * Collect rows matching operator between beginOrResolvedRows
     * into rowsOrArrayList.
     */
    protected void collectRows(int operator, ObjectList rowsOrArrayList,
            ObjectList beginOrResolvedRows, int flags, boolean relativeColumn)
            throws SQLException {
    }

    /**
     * constructor
     */
    protected RowSource(String path) {
        super(path);
    }

    /**
     * Append lower-case name to StringBuffer aSB and return that StringBuffer
     */
    public StringBuffer appendLowerName(StringBuffer aSB) {
        // toString() is lower-cased, so names differing only in case give the same hash.
        return aSB.append(toString().toLowerCase());
    }

    /**
     * Returns hash code of the lower-case name.
     */
    public int hashCode() {
        return appendLowerName(new StringBuffer()).toString().hashCode();
    }

    // ------------------- low level helpers --------------------------

    /**
     * Positions on bookmark, resolves values into a new array and restores
     * the previous position.
     */
    protected Object[] withRowBookmark(boolean addRow, Object[] resolved,
            byte[] bookmark, int pos, String encoding) throws SQLException {
        // The current position is saved so the caller's row is restored on every exit path. This
        // includes an exception or a bookmark that cannot be restored (null return).
        byte[] saved = saveState();
        try {
            if (!restoreState(bookmark)) {
                return null;
            }
            // With addRow, one extra slot at the end holds the bookmark and the null-row flag. The
            // flag is read while positioned on the bookmarked row.
            Object[] result = new Object[resolved.length + (addRow ? 1 : 0)];
            ExpressionUtil.resolveInto(resolved, result, pos, encoding);
            if (addRow) {
                result[resolved.length] = new FlaggedBytes(bookmark, isNull());
            }
            return result;
        } finally {
            restoreState(saved);
        }
    }

    /**
     * release resource occupied by this object.
     */
    protected abstract void release(int deep) throws SQLException;

    /**
     * release resource used by this table.
     * 
     * @throws SQLException
     *             when there is an error with this operation.
     */
    protected void finalize() throws SQLException {
        // -1 requests a full release.
        release(-1);
    }

    /**
     * Return last column index.
     */
    protected int lastColumnIndex() throws SQLException {
        // Returns -1 when the table has no columns.
        return getColumnCount() - 1;
    }

    /**
     * Get number of columns of this table
     */
    protected abstract int getColumnCount() throws SQLException;

    /**
     * Get column definition.
     */
    protected abstract FieldDescriptor getColumn(int idx);

    /**
     * Find column with column/label equaling to name. Return null column not
     * found.
     */
    protected abstract FieldDescriptor findColumn(String name) throws SQLException;

    /**
     * Create a cursor info object used to represent current row.
     */
    protected RowIdColumn newCursorInfo() throws SQLException {
        return new RowIdColumn(this, getRowIdSize(), getRowIdPrecision());
    }

    /**
     * Get the rowid type value used for the pseudo column.
     */
    protected int getRowIdSize() {
        // Default rowid type value; it is also reported as DATA_TYPE of the _rowid_ pseudo column.
        return 4;
    }

    /**
     * Get precision of rowid of this cursor.
     */
    protected int getRowIdPrecision() throws SQLException {
        return 4;
    }

    /**
     * Copies the saved state of the current row into bookmark at pos.
     */
    protected void writeBookmark(SortBuffer aSM, byte[] bookmark, int pos)
            throws SQLException {
        aSM.copyFieldTo(saveState(), bookmark, pos);
    }

    /**
     * Returns index information; empty by default.
     */
    protected ObjectList getIndexInfo(int mode, boolean unique, String encoding)
            throws SQLException {
        // Returns an empty list, never null.
        return new ObjectList(0);
    }

    /**
     * Adds column metadata rows: opcode 31 for column descriptions, 32 for
     * column privileges.
     */
    protected static final void addColumnInfo(int opcode, ObjectList rows,
            RowSource table, String catalog, String schema,
            String columnNamePattern) throws SQLException {
        String tablename = table.getName();
        for (int i = 0; i < table.getColumnCount(); i++) {
            FieldDescriptor ci = table.getColumn(i);
            Object[] row;
            String columnName = ci.getName();
            // A label takes precedence over the name, both for pattern matching and in the output
            // row.
            if (ci.getLabel() != null) {
                columnName = ci.getLabel();
            }
            if (!AbstractConnection.matchesPattern(columnName, columnNamePattern)) {
                continue;
            }
            switch (opcode) {
            case 31:
                // The 18 fields follow the same order as the _rowid_ row below: TABLE_CAT through
                // IS_NULLABLE.
                row = new Object[18];
                row[0] = catalog;
                row[1] = schema;
                row[2] = tablename;
                row[3] = columnName;
                row[4] = ValueConverter.intObject(CipherDefaults.typeCode(ci
                        .getSqlType()));
                row[5] = ci.getTypeName();
                // For the long and LOB types listed, COLUMN_SIZE is reported as NO_LENGTH instead
                // of the precision.
                switch (ci.getSqlType()) {
                case java.sql.Types.LONGVARBINARY:
                case java.sql.Types.LONGVARCHAR:
                case 1113:
                case 1114:
                case 1117:
                case 1118:
                case java.sql.Types.JAVA_OBJECT:
                case java.sql.Types.BLOB:
                case java.sql.Types.CLOB:
                    row[6] = CipherDefaults.NO_LENGTH;
                    break;
                default:
                    row[6] = ValueConverter.intObject(ci.getPrecision());
                    break;
                }
                row[7] = null;
                int scale = ci.getScale();
                // A negative scale is reported as 0.
                if (scale < 0) {
                    scale = 0;
                }
                row[8] = ValueConverter.intObject(scale);
                row[9] = ValueConverter.intObject(10);
                // NULLABLE is always columnNullable, while IS_NULLABLE comes from the column's own
                // nullability, where 1 gives "YES".
                row[10] = ValueConverter.intObject(java.sql.DatabaseMetaData.columnNullable);
                // REMARKS is the label: a column descriptor keeps no remarks of its own.
                row[11] = ci.getLabel();
                row[12] = ci.getDefaultValue();
                // An expression default is reported as its text.
                if (row[12] instanceof Expression)
                    row[12] = row[12].toString();
                row[13] = null;
                row[14] = null;
                row[15] = ValueConverter.intObject(254);
                // ORDINAL_POSITION is 1-based, so index 0 is reported as 1.
                row[16] = ValueConverter.intObject(ci.getOrdinal() + 1);
                row[17] = ci.getNullable() == 1 ? "YES"
                        : "NO";
                break;
            case 32:
                row = new Object[8];
                row[0] = catalog;
                row[1] = schema;
                row[2] = tablename;
                row[3] = columnName;
                row[4] = null;
                row[5] = "";
                row[6] = "SELECT, INSERT, UPDATE,REFRENCES,...";
                row[7] = "YES";
                break;
            // Any opcode other than 31 or 32 throws.
            default:
                throw SQLState.SQLException(
                        "Pleae report this bug in addColumnInfo",
                        393216);
            }
            rows.add(row);
        }
        // The _rowid_ pseudo column is listed only for an explicit pattern other than "%" that
        // matches it. A null pattern or "%" never lists it, and it always comes after the real
        // columns.
        if (columnNamePattern != null
                && !"%".equals(columnNamePattern)
                && AbstractConnection.matchesPattern("_rowid_", columnNamePattern)) {
            switch (opcode) {
            case 31:
                // Ordinal position 0 keeps the pseudo column apart from real columns, which start
                // at 1.
                rows.add(new Object[] { catalog, // column 1 TABLE_CAT
                        schema, // column 2 TABLE_SCHEM
                        tablename, // column 3 TABLE_NAME
                        "_rowid_", // column 4 COLUMN_NAME
                        ValueConverter.intObject(table.getRowIdSize()), // column
                                                                        // 5
                                                                        // DATA_TYPE
                        SqlTypeUtil.getTypeDeclaration(table.getRowIdSize(),
                                true), // column 6 TYPE_NAME
                        ValueConverter.intObject(table.getRowIdPrecision()), // column
                                                                             // 7
                                                                             // COLUMN_SIZE
                        null, // column 8 BUFFER_LENGTH
                        ValueConverter.intObject(0), // column 9 DECIMAL_DIGITS
                        ValueConverter.intObject(10), // column 10 NUM_PREC_RADIX
                        ValueConverter.intObject(java.sql.DatabaseMetaData.columnNullable), // column
                                                                                            // 11
                                                                                            // NULLABLE
                        "pseudo column", // column 12 REMARKS
                        null, // column 13 COLUMN_DEF
                        null, // column 14 SQL_DATA_TYPE
                        null, // column 15 SQL_DATETIME_SUB
                        ValueConverter.intObject(254), // column 16
                                                       // CHAR_OCTET_LENGTH
                        ValueConverter.intObject(0), // column 17
                                                     // ORDINAL_POSITION
                        "YES", // column 18 IS_NULLABLE
                });
                break;
            case 32:
                rows.add(new Object[] { catalog, schema, tablename, "_rowid_",
                        null, "", "SELECT, INSERT, UPDATE,REFRENCES,...",
                        "YES" });
                break;
            }
        }
    }
}
