package com.valsalia.sql.access;

import com.healthmarketscience.jackcess.Column;
import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.DiskFile;
import com.valsalia.global.ObjectList;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Blob;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Writes a table with a column of each Access type into a new file (with the Jackcess library),
 * then reads it back through this package, as the driver opens a database.
 */
final class AccessFiles {

    static final String[] NAMES = {"id", "flag", "b", "i", "l", "f", "d", "cur", "num", "dt", "txt", "utxt", "memo",
        "ole", "bin", "guid", "rid"};

    /** Rows of the table "Many": several data pages, two indexes, memo values in between. */
    static final int MANY = 3000;

    private AccessFiles() {
    }

    private static String repeat(String s, int times) {
        StringBuilder b = new StringBuilder(s.length() * times);
        for (int i = 0; i < times; i++) {
            b.append(s);
        }
        return b.toString();
    }

    private static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (i * 31 + seed);
        }
        return b;
    }

    private static Date date(int y, int m, int d, int h, int min, int s) {
        Calendar c = new GregorianCalendar(y, m - 1, d, h, min, s);
        return c.getTime();
    }

    /** The rows written, in column order; the two auto numbers are left out (null). */
    static Object[][] rows() {
        String longText = repeat("abcdefghij", 25) + "xyzuv";
        String bigMemo = repeat("The quick brown fox jumps over the lazy dog. ", 200);
        String wideMemo = repeat("Grüße aus 日本 – ", 400);
        return new Object[][] {
            {null, Boolean.TRUE, (byte) 7, (short) 1234, 123456789, 1.5f, 3.25d, new BigDecimal("12.3456"),
                new BigDecimal("1234.5678"), date(2020, 2, 29, 13, 45, 30), "Hello", "Grüße 日本", "short memo",
                bytes(20, 1), bytes(16, 2), "{6F9619FF-8B86-D011-B42D-00C04FC964FF}", null},
            {null, Boolean.FALSE, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null},
            {null, Boolean.FALSE, (byte) 255, (short) -32768, -2147483647, -0.125f, -1.0e100d,
                new BigDecimal("-922337203685477.5807"), new BigDecimal("-99999999999999.9999"),
                date(1999, 12, 31, 23, 59, 59), longText, "ÄÖÜ äöü ß", bigMemo, bytes(10000, 3), bytes(255, 4),
                "{00000000-0000-0000-0000-000000000001}", null},
            {null, Boolean.TRUE, (byte) 0, (short) 0, 0, 0f, 0d, BigDecimal.ZERO, BigDecimal.ZERO,
                date(1900, 1, 1, 0, 0, 0), "", "x", wideMemo, bytes(300, 5), bytes(1, 6),
                "{FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF}", null},
        };
    }

    /**
     * Creates the file and returns the replication ids the library generated, one per row.
     */
    static String[] create(File file, Database.FileFormat format) throws Exception {
        Database db = DatabaseBuilder.create(format, file);
        try {
            Table t = new TableBuilder("AllTypes")
                .addColumn(new ColumnBuilder("id", DataType.LONG).setAutoNumber(true))
                .addColumn(new ColumnBuilder("flag", DataType.BOOLEAN))
                .addColumn(new ColumnBuilder("b", DataType.BYTE))
                .addColumn(new ColumnBuilder("i", DataType.INT))
                .addColumn(new ColumnBuilder("l", DataType.LONG))
                .addColumn(new ColumnBuilder("f", DataType.FLOAT))
                .addColumn(new ColumnBuilder("d", DataType.DOUBLE))
                .addColumn(new ColumnBuilder("cur", DataType.MONEY))
                .addColumn(new ColumnBuilder("num", DataType.NUMERIC).setPrecision(18).setScale(4))
                .addColumn(new ColumnBuilder("dt", DataType.SHORT_DATE_TIME))
                .addColumn(new ColumnBuilder("txt", DataType.TEXT).setLengthInUnits(255).setCompressedUnicode(true))
                .addColumn(new ColumnBuilder("utxt", DataType.TEXT).setLengthInUnits(50))
                .addColumn(new ColumnBuilder("memo", DataType.MEMO).setCompressedUnicode(true))
                .addColumn(new ColumnBuilder("ole", DataType.OLE))
                .addColumn(new ColumnBuilder("bin", DataType.BINARY).setLength(255))
                .addColumn(new ColumnBuilder("guid", DataType.GUID))
                .addColumn(new ColumnBuilder("rid", DataType.GUID).setAutoNumber(true))
                .toTable(db);
            Table many = new TableBuilder("Many")
                .addColumn(new ColumnBuilder("n", DataType.LONG).setAutoNumber(true))
                .addColumn(new ColumnBuilder("name", DataType.TEXT).setLengthInUnits(40))
                .addColumn(new ColumnBuilder("note", DataType.MEMO))
                .setPrimaryKey("n")
                .addIndex(new com.healthmarketscience.jackcess.IndexBuilder("byName").addColumns(false, "name"))
                .toTable(db);
            java.util.List<Object[]> manyRows = new java.util.ArrayList<Object[]>();
            for (int i = 1; i <= MANY; i++) {
                manyRows.add(new Object[] {Column.AUTO_NUMBER, "name " + i, i % 50 == 0 ? repeat("n", 3000 + i) : null});
            }
            many.addRows(manyRows);
            Object[][] rows = rows();
            String[] ids = new String[rows.length];
            for (int r = 0; r < rows.length; r++) {
                Object[] values = rows[r].clone();
                values[0] = Column.AUTO_NUMBER;
                values[16] = Column.AUTO_NUMBER;
                Object[] written = t.addRow(values);
                ids[r] = (String) written[16];
            }
            return ids;
        } finally {
            db.close();
        }
    }

    /** Hex form of a replication id as the library writes it: {XXXXXXXX-XXXX-...}. */
    static String guidText(byte[] b) {
        // the first three groups are kept little-endian
        int[] order = {3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15};
        StringBuilder s = new StringBuilder("{");
        for (int k : order) {
            if (k < 0) {
                s.append('-');
            } else {
                s.append(String.format("%02X", b[k] & 0xFF));
            }
        }
        return s.append('}').toString();
    }

    private static Object plain(Object v) throws Exception {
        if (v instanceof char[]) {
            return new String((char[]) v);
        }
        if (v instanceof Blob) {
            Blob b = (Blob) v;
            return b.getBytes(1, (int) b.length());
        }
        return v;
    }

    /**
     * Opens the file as the driver does (a pooled AccessDatabase over a disk file), finds the
     * table in the system catalog, loads its definition and reads its rows back.
     */
    static void readBack(File file, String[] ids, int expectedFormat) throws Exception {
        CacheSettings settings = new CacheSettings(9, new Properties(), file.getPath(), null);
        AccessDatabase db = AccessDatabase.acquire(6, new DiskFile(file, settings), 6, settings);
        try {
            assertEquals(expectedFormat, db.systemCatalog.format);
            assertNull(db.systemCatalog.getPassword(null));
            CatalogName ci = db.findTable("alltypes", null, false);
            assertEquals("AllTypes", ci.getName(null));
            assertEquals("TABLE", ci.getTableType());
            CatalogName[] system = db.findTables(new String[] {"SYSTEM TABLE"}, "MSys%");
            assertTrue(system.length >= 2);

            com.valsalia.sql.access.Table t = db.loadTable(ci, settings);
            assertEquals(NAMES.length, t.columnCount);
            for (int c = 0; c < NAMES.length; c++) {
                assertEquals(c, t.findColumnIndex(NAMES[c], null));
            }
            ObjectList read = db.systemCatalog.readAllRows(t, db.getStore(), null);
            Object[][] rows = rows();
            assertEquals(rows.length, read.size());
            assertEquals(rows.length, t.getRowCount(db.getStore(), true));
            for (int r = 0; r < rows.length; r++) {
                Object[] got = (Object[]) read.get(r);
                Object[] want = rows[r];
                String at = "row " + r + " column ";
                assertEquals(at + "id", r + 1, ((Number) got[0]).intValue());
                assertEquals(at + "flag", want[1], got[1]);
                for (int c = 2; c <= 9; c++) {
                    Object w = want[c];
                    Object g = plain(got[c]);
                    if (w == null) {
                        assertNull(at + NAMES[c], g);
                    } else if (w instanceof Byte) {
                        assertEquals(at + NAMES[c], ((Byte) w) & 0xFF, ((Number) g).intValue());
                    } else if (w instanceof BigDecimal) {
                        assertEquals(at + NAMES[c] + ": " + g, 0, ((BigDecimal) w).compareTo(new BigDecimal(g.toString())));
                    } else if (w instanceof Date) {
                        assertEquals(at + NAMES[c], ((Date) w).getTime(), ((Date) g).getTime());
                    } else if (w instanceof Float || w instanceof Double) {
                        assertEquals(at + NAMES[c], w, g);
                    } else {
                        assertEquals(at + NAMES[c], ((Number) w).longValue(), ((Number) g).longValue());
                    }
                }
                for (int c = 10; c <= 12; c++) {
                    assertEquals(at + NAMES[c], want[c], plain(got[c]));
                }
                for (int c = 13; c <= 14; c++) {
                    if (want[c] == null) {
                        assertNull(at + NAMES[c], got[c]);
                    } else {
                        assertArrayEquals(at + NAMES[c], (byte[]) want[c], (byte[]) plain(got[c]));
                    }
                }
                if (want[15] == null) {
                    assertNull(at + "guid", got[15]);
                } else {
                    assertEquals(at + "guid", want[15], guidText((byte[]) got[15]));
                }
                assertNotNull(at + "rid", got[16]);
                assertEquals(at + "rid", ids[r].toUpperCase(), guidText((byte[]) got[16]));
            }
            // many rows over many data pages, the pages of long values and indexes mixed in
            com.valsalia.sql.access.Table m = db.loadTable(db.findTable("Many", null, false), settings);
            assertEquals(2, m.checker.relations.length);
            ObjectList many = db.systemCatalog.readAllRows(m, db.getStore(), null);
            assertEquals(MANY, many.size());
            for (int i = 1; i <= MANY; i++) {
                Object[] row = (Object[]) many.get(i - 1);
                assertEquals(i, ((Number) row[0]).intValue());
                assertEquals("name " + i, plain(row[1]));
                assertEquals(i % 50 == 0 ? repeat("n", 3000 + i) : null, plain(row[2]));
            }
        } finally {
            db.release(6, -1);
        }
    }

    static String describe(Object[] row) {
        return Arrays.deepToString(row);
    }
}
