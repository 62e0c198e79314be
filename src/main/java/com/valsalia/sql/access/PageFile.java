package com.valsalia.sql.access;

import com.valsalia.concurrent.EntryReader;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.IntObjectMap;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.global.StringCodec;
import com.valsalia.sql.TableIndex;

import java.sql.Blob;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The open database file: the header page (page 0), the door to every other page, and the system
 * catalog.
 * <p>
 * Page 0 starts with 00 01 00 00, the engine name ("Standard Jet DB" or "Standard ACE DB") at 4
 * and the file version at 20 (0 Jet3, 1 Jet4, 2 ACE 2007, 3 ACE 2010, higher for later ACE
 * versions, all read as level 3). The 126 (Jet3) or 128 bytes from offset 24 on are hidden by an
 * RC4 key stream of the fixed key C7 DA 39 6B; once unmasked they hold the code page (60), the
 * encoding key of an encoded database (62), the database password (66: 20 bytes for Jet3, 40 bytes
 * of UTF-16 for later versions, these last also XOR-ed with the four bytes of the whole creation
 * day number kept at 114). Pages are 2048 bytes for Jet3 and 4096 bytes for the other versions.
 * <p>
 * The system catalog MSysObjects has its table definition on page 2. Each of its rows is one
 * object: Id (the low 24 bits are the definition page of a table), ParentId (the container: the
 * "Tables" container holds tables, queries and linked tables), Name, Type (1 table, 5 query, 6
 * linked table, 3 container, 8 relationship), Flags (0x80000000 or 2 for system objects),
 * Database and ForeignName (the file and name of a linked table) and LvProp (column properties).
 * <p>
 * The fields inherited from AccessPage hold the format level (format), the page size (pageSize)
 * and the unmasked header image (pageData) with its page number 0.
 */
final class PageFile extends AccessPage {

    /** Definition page of MSysObjects in every format. */
    static final int CATALOG_PAGE = 2;

    /** ParentId of the top containers ("Tables", "Relationships", ...). */
    static final int ROOT_PARENT_ID = 0x0F000000;

    /** Type of a container row of MSysObjects. */
    static final int OBJECT_CONTAINER = 3;

    private static final int OFFSET_VERSION = 20;
    private static final int OFFSET_MASKED = 24;
    private static final int OFFSET_CODE_PAGE = 60;
    private static final int OFFSET_ENCODING_KEY = 62;
    private static final int OFFSET_PASSWORD = 66;
    private static final int OFFSET_CREATION_DAY = 114;

    /** Key of the RC4 stream that hides part of page 0. */
    private static final byte[] HEADER_KEY = {(byte) 0xC7, (byte) 0xDA, 0x39, 0x6B};

    /** Number of pages whose bytes are kept in memory. */
    private static final int CACHE_PAGES = 512;

    /** The database this file belongs to; null for a file opened on its own. */
    final AccessDatabase source;

    private final boolean writable;

    /** Raw version number of the file (offset 20). */
    int version;

    /** Code page of the text of a Jet3 file (Windows code page number). */
    int codePage;

    /** Charset that Jet3 text is read with when the connection names none. */
    String defaultCharset;

    /** MSysObjects Ids of the "Tables" and "Relationships" containers. */
    int tablesParentId = -1, relationshipsParentId = -1;

    private int encodingKey;

    private CipherContext cipher;

    /** The definition of MSysObjects. */
    private Table catalogTable;

    /** Every row of MSysObjects as one entry, in file order. */
    private CatalogName[] objects = new CatalogName[0];

    private TableIndex objectsTable, queriesTable, relationshipsTable, complexColumnsTable;

    /** Page bytes by page number, least recently used first. */
    private final LinkedHashMap pageCache = new LinkedHashMap(64, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > CACHE_PAGES;
        }
    };

    /** Bitmap pages of reference usage maps, kept with their decoded bits. */
    private final IntObjectMap mapPages = new IntObjectMap(16);

    PageFile(AccessDatabase source, boolean writable) {
        this.source = source;
        this.writable = writable;
        this.pageNumber = 0;
        this.recursionDepth = 0;
    }

    // ------------------------------------------------------------------ page 0

    /**
     * Reads and checks page 0, then the system catalog.
     *
     * @param charset the charset of Jet3 text, null for the code page of the file
     */
    void load(EntryReader store, String charset) throws SQLException {
        long length = store.length();
        if (length < 2048) {
            throw SQLState.SQLException("Not an Access database: the file has only " + length + " bytes", 139264);
        }
        byte[] head = new byte[(int) Math.min(4096L, length)];
        store.readFullyAt(0, head, 0, head.length);
        if (head[0] != 0 || head[1] != 1 || !(startsWith(head, 4, JET_SIGNATURE) || startsWith(head, 4, ACE_SIGNATURE))) {
            throw SQLState.SQLException("Not an Access database: unknown file header", 139264);
        }
        version = ByteConverter.readIntLE(head, OFFSET_VERSION, 4);
        if (version < 0) {
            throw SQLState.SQLException("Unknown Access file version " + version, 139264);
        }
        format = version > LEVEL_THREE ? LEVEL_THREE : version;
        pageSize = isLevelZero(format) ? 2048 : PAGE_SIZE;
        if (head.length < pageSize) {
            throw SQLState.SQLException("Not an Access database: the header page is cut short", 139264);
        }
        pageData = new byte[pageSize];
        System.arraycopy(head, 0, pageData, 0, pageSize);
        unmaskHeader(pageData, isLevelZero(format) ? 126 : 128);

        codePage = ByteConverter.readIntLE(pageData, OFFSET_CODE_PAGE, 2);
        defaultCharset = charset != null ? charset : charsetOfCodePage(codePage);
        encodingKey = ByteConverter.readIntLE(pageData, OFFSET_ENCODING_KEY, 4);
        if (encodingKey != 0 && isLevelAtLeastTwo(format)) {
            throw SQLState.SQLException("Encrypted ACE databases are not supported", 139264);
        }
        if (encodingKey != 0) {
            byte[] key = new byte[4];
            ByteConverter.writeIntLE(encodingKey, key, 0, 4);
            cipher = new CipherContext(pageSize, key);
        }
        catalogTable = null;
        reloadObjects(store, charset);
    }

    private static boolean startsWith(byte[] data, int offset, byte[] prefix) {
        for (int i = 0; i < prefix.length; i++) {
            if (data[offset + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * XORs length bytes from offset 24 with the RC4 key stream of HEADER_KEY; applying it twice
     * gives the original bytes back.
     */
    static void unmaskHeader(byte[] page, int length) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (HEADER_KEY[i % HEADER_KEY.length] & 0xFF)) & 0xFF;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        int x = 0, y = 0;
        for (int k = 0; k < length; k++) {
            x = (x + 1) & 0xFF;
            y = (y + s[x]) & 0xFF;
            int t = s[x];
            s[x] = s[y];
            s[y] = t;
            page[OFFSET_MASKED + k] ^= (byte) s[(s[x] + s[y]) & 0xFF];
        }
    }

    /**
     * @return the Java charset of a Windows code page; windows-1252 for an unknown one
     */
    static String charsetOfCodePage(int codePage) {
        switch (codePage) {
        case 874:
            return "x-windows-874";
        case 932:
            return "Shift_JIS";
        case 936:
            return "GBK";
        case 949:
            return "x-windows-949";
        case 950:
            return "Big5";
        case 1250:
        case 1251:
        case 1252:
        case 1253:
        case 1254:
        case 1255:
        case 1256:
        case 1257:
        case 1258:
            return "windows-" + codePage;
        default:
            return "windows-1252";
        }
    }

    /**
     * @return the database password, or null when the database has none
     */
    String getPassword(String charset) {
        if (isLevelZero(format)) {
            int end = OFFSET_PASSWORD;
            while (end < OFFSET_PASSWORD + 20 && pageData[end] != 0) {
                end++;
            }
            if (end == OFFSET_PASSWORD) {
                return null;
            }
            return StringCodec.decode(pageData, OFFSET_PASSWORD, end - OFFSET_PASSWORD,
                charset != null ? charset : defaultCharset);
        }
        byte[] pwd = new byte[40];
        System.arraycopy(pageData, OFFSET_PASSWORD, pwd, 0, pwd.length);
        // the password bytes are also XOR-ed with the whole day number of the creation date
        double day = Double.longBitsToDouble(ByteConverter.readLongLE(pageData, OFFSET_CREATION_DAY, 8));
        byte[] dayMask = new byte[4];
        ByteConverter.writeIntLE((int) day, dayMask, 0, 4);
        boolean any = false;
        for (int i = 0; i < pwd.length; i++) {
            pwd[i] ^= dayMask[i % 4];
            any |= pwd[i] != 0;
        }
        if (!any) {
            return null;
        }
        StringBuffer text = new StringBuffer(20);
        for (int i = 0; i + 1 < pwd.length; i += 2) {
            char c = (char) ((pwd[i] & 0xFF) | ((pwd[i + 1] & 0xFF) << 8));
            if (c == 0) {
                break;
            }
            text.append(c);
        }
        return text.length() == 0 ? null : text.toString();
    }

    // ------------------------------------------------------------------ page I/O

    /**
     * @return the number of pages of the file
     */
    int getPageCount(EntryReader store) throws SQLException {
        return (int) (store.length() / pageSize);
    }

    /**
     * Reads a page into into (which has pageSize bytes at least), decoding it for an encoded
     * database.
     */
    void readPageBytes(int page, byte[] into, EntryReader store) throws SQLException {
        byte[] bytes = readPage(page, store);
        System.arraycopy(bytes, 0, into, 0, pageSize);
    }

    /**
     * @return a copy of the bytes of a page of its own for the caller
     */
    byte[] readPage(int page, EntryReader store) throws SQLException {
        byte[] cached;
        synchronized (pageCache) {
            cached = (byte[]) pageCache.get(Integer.valueOf(page));
        }
        if (cached == null) {
            cached = readPageFromStore(page, store);
            synchronized (pageCache) {
                pageCache.put(Integer.valueOf(page), cached);
            }
        }
        byte[] copy = new byte[pageSize];
        System.arraycopy(cached, 0, copy, 0, pageSize);
        return copy;
    }

    private byte[] readPageFromStore(int page, EntryReader store) throws SQLException {
        if (page < 0) {
            throw SQLState.SQLException("An invalid Access page number " + page, 139264);
        }
        if (page == 0) {
            byte[] copy = new byte[pageSize];
            System.arraycopy(pageData, 0, copy, 0, pageSize);
            return copy;
        }
        long position = (long) page * pageSize;
        if (position + pageSize > store.length()) {
            throw SQLState.SQLException("Access page " + page + " lies beyond the end of the file", 139264);
        }
        byte[] bytes = new byte[pageSize];
        store.readFullyAt(position, bytes, 0, pageSize);
        if (cipher != null) {
            synchronized (cipher) {
                cipher.processInPlace(page, bytes, 0);
            }
        }
        return bytes;
    }

    /**
     * Drops every cached page, for example after another user changed the file.
     */
    void clearCache() {
        synchronized (pageCache) {
            pageCache.clear();
        }
        synchronized (mapPages) {
            mapPages.clear();
        }
    }

    private void cachePage(int page, byte[] bytes) {
        byte[] copy = new byte[pageSize];
        System.arraycopy(bytes, 0, copy, 0, pageSize);
        synchronized (pageCache) {
            pageCache.put(Integer.valueOf(page), copy);
        }
    }

    private void checkWritable() throws SQLException {
        if (!writable) {
            throw SQLState.SQLException("The database is opened read-only", 139264);
        }
    }

    /**
     * Writes a whole page image.
     */
    void writePageBytes(int page, byte[] image, EntryReader store) throws SQLException {
        checkWritable();
        if (page <= 0) {
            throw SQLState.SQLException("Refused to overwrite Access page " + page, 139264);
        }
        byte[] bytes = new byte[pageSize];
        System.arraycopy(image, 0, bytes, 0, Math.min(pageSize, image.length));
        cachePage(page, bytes);
        synchronized (mapPages) {
            mapPages.remove(page);
        }
        if (cipher != null) {
            synchronized (cipher) {
                cipher.processInPlace(page, bytes, 0);
            }
        }
        store.writeAt((long) page * pageSize, bytes, 0, pageSize);
    }

    /**
     * Writes the first page of a page object (data, bitmap, index or definition page).
     */
    void writePage(AccessPage page, EntryReader store) throws SQLException {
        writePageBytes(page.pageNumber, page.pageData, store);
        if (page instanceof DataPage) {
            synchronized (mapPages) {
                mapPages.put(page.pageNumber, page);
            }
        }
    }

    /**
     * Writes length bytes from offset of the first page of a page object.
     */
    void writePartial(AccessPage page, int offset, int length, EntryReader store) throws SQLException {
        checkWritable();
        if (offset < 0 || length < 0 || offset + length > pageSize) {
            throw SQLState.SQLException("call parameter error ", 217353);
        }
        if (cipher != null) {
            // a stream cipher runs over the whole page
            writePageBytes(page.pageNumber, page.pageData, store);
            return;
        }
        synchronized (pageCache) {
            byte[] cached = (byte[]) pageCache.get(Integer.valueOf(page.pageNumber));
            if (cached != null) {
                System.arraycopy(page.pageData, offset, cached, offset, length);
            }
        }
        store.writeAt((long) page.pageNumber * pageSize + offset, page.pageData, offset, length);
    }

    /**
     * Adds an empty page at the end of the file.
     *
     * @return its page number
     */
    synchronized int allocatePage(EntryReader store) throws SQLException {
        checkWritable();
        int page = getPageCount(store);
        byte[] empty = new byte[pageSize];
        if (cipher != null) {
            cipher.processInPlace(page, empty, 0);
        }
        store.writeAt((long) page * pageSize, empty, 0, pageSize);
        synchronized (pageCache) {
            pageCache.remove(Integer.valueOf(page));
        }
        return page;
    }

    /**
     * Reads a data page again from the file, bypassing the cache.
     */
    void rereadPage(PageLoader page, EntryReader store) throws SQLException {
        byte[] bytes = readPageFromStore(page.pageNumber, store);
        cachePage(page.pageNumber, bytes);
        page.pageData = bytes;
    }

    void uncachePage(AccessPage page) {
        synchronized (pageCache) {
            pageCache.remove(Integer.valueOf(page.pageNumber));
        }
    }

    /**
     * @return the data page (type 1) page, a child of parent
     */
    static PageLoader loadDataPage(int page, AccessPage parent, PageFile file, EntryReader store) throws SQLException {
        PageLoader loader = new PageLoader(parent, page, file.readPage(page, store));
        loader.readHeader();
        return loader;
    }

    /**
     * @return the bitmap page (type 5) of a reference usage map
     */
    static DataPage loadMapPage(int page, PageFile file, EntryReader store) throws SQLException {
        synchronized (file.mapPages) {
            DataPage cached = (DataPage) file.mapPages.get(page);
            if (cached != null) {
                return cached;
            }
        }
        DataPage map = new DataPage(file, page, file.readPage(page, store));
        map.validateHeader();
        synchronized (file.mapPages) {
            file.mapPages.put(page, map);
        }
        return map;
    }

    /**
     * @return the index page (type 3 or 4) page, a child of parent
     */
    static IndexPage loadIndexPage(int page, AccessPage parent, Table table, EntryReader store) throws SQLException {
        IndexPage index = new IndexPage(parent, page, table.pageFile.readPage(page, store));
        index.parseHeader();
        return index;
    }

    /**
     * As loadIndexPage, read again from the file: for a page that is about to be rewritten.
     */
    static IndexPage loadIndexPageUnref(int page, AccessPage parent, Table table, EntryReader store) throws SQLException {
        PageFile file = table.pageFile;
        byte[] bytes = file.readPageFromStore(page, store);
        file.cachePage(page, bytes);
        IndexPage index = new IndexPage(parent, page, bytes);
        index.parseHeader();
        return index;
    }

    // ------------------------------------------------------------------ catalog

    /**
     * Reads MSysObjects again: after a table, query or relationship was added or dropped.
     */
    synchronized void reloadObjects(EntryReader store, String charset) throws SQLException {
        if (catalogTable == null) {
            Table t = new Table(this, CATALOG_PAGE, readPage(CATALOG_PAGE, store));
            t.readTableDefinition(this, store);
            catalogTable = t;
        }
        String cs = charset != null ? charset : defaultCharset;
        ObjectList rows = readAllRows(catalogTable, store, cs);
        int idCol = columnOf(catalogTable, "Id");
        int parentCol = columnOf(catalogTable, "ParentId");
        int nameCol = columnOf(catalogTable, "Name");
        int typeCol = columnOf(catalogTable, "Type");
        int flagsCol = columnOf(catalogTable, "Flags");
        int databaseCol = catalogTable.findColumnIndex("Database", null);
        int foreignCol = catalogTable.findColumnIndex("ForeignName", null);
        int propCol = catalogTable.findColumnIndex("LvProp", null);
        CatalogName[] list = new CatalogName[rows.size()];
        int tables = -1, relationships = -1;
        for (int i = 0; i < list.length; i++) {
            Object[] row = (Object[]) rows.get(i);
            CatalogName c = new CatalogName();
            c.id = toInt(row[idCol]);
            c.pageNumber = c.id & 0xFFFFFF;
            c.parentId = toInt(row[parentCol]);
            c.setCatalog(row[nameCol] == null ? "" : row[nameCol]);
            c.objectType = toInt(row[typeCol]);
            c.objectFlags = toInt(row[flagsCol]);
            if (databaseCol >= 0) {
                c.filePath = (String) row[databaseCol];
            }
            if (foreignCol >= 0) {
                c.foreignName = (String) row[foreignCol];
            }
            if (propCol >= 0) {
                c.propertyBytes = (byte[]) row[propCol];
            }
            list[i] = c;
            if (c.objectType == OBJECT_CONTAINER && c.parentId == ROOT_PARENT_ID) {
                String name = c.getName(cs);
                if ("Tables".equalsIgnoreCase(name)) {
                    tables = c.id;
                } else if ("Relationships".equalsIgnoreCase(name)) {
                    relationships = c.id;
                }
            }
        }
        // keep the loaded table definitions of the objects that are still there
        for (int i = 0; i < list.length; i++) {
            for (int j = 0; j < objects.length; j++) {
                if (objects[j].id == list[i].id && objects[j].table != null) {
                    list[i].table = objects[j].table;
                    break;
                }
            }
        }
        objects = list;
        tablesParentId = tables;
        relationshipsParentId = relationships;
        objectsTable = new TableIndex("MSysObjects", columnNames(catalogTable), rows, cs);
        queriesTable = null;
        relationshipsTable = null;
        complexColumnsTable = null;
    }

    void resetRelationships() {
        relationshipsTable = null;
    }

    private static int toInt(Object value) {
        return value == null ? 0 : ((Number) value).intValue();
    }

    private static int columnOf(Table t, String name) throws SQLException {
        int index = t.findColumnIndex(name, null);
        if (index < 0) {
            throw SQLState.SQLException("An invalid Access system table: no column " + name, 139264);
        }
        return index;
    }

    private static String[] columnNames(Table t) {
        String[] names = new String[t.columns.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = t.columns[i].getColumnName();
        }
        return names;
    }

    /**
     * @return true for the objects that can be opened as a table: tables, queries and linked
     *     tables
     */
    private static boolean isTableLike(CatalogName c) {
        return c.objectType == OBJECT_TABLE || c.objectType == OBJECT_VIEW || c.objectType == OBJECT_LINKED_TABLE;
    }

    /**
     * @return true for an object of the "Tables" container (any object when the file has no such
     *     container)
     */
    private boolean inTablesContainer(CatalogName c) {
        return tablesParentId == -1 || c.parentId == tablesParentId;
    }

    /**
     * Finds a table, query or linked table by name, ignoring case.
     *
     * @param nameBased true to look in every container (the hidden tables of ACE complex columns)
     *     and to prefer an exact match; false for the objects of the "Tables" container
     * @return null if there is none
     */
    CatalogName findTable(String name, String charset, boolean nameBased) throws SQLException {
        if (name == null) {
            return null;
        }
        String cs = charset != null ? charset : defaultCharset;
        CatalogName[] list = objects;
        CatalogName found = null;
        for (int i = 0; i < list.length; i++) {
            CatalogName c = list[i];
            if (!isTableLike(c) || (!nameBased && !inTablesContainer(c))) {
                continue;
            }
            String n = c.getName(cs);
            if (n.equals(name)) {
                return c;
            }
            if (found == null && n.equalsIgnoreCase(name)) {
                found = c;
            }
        }
        return found;
    }

    /**
     * Lists the tables, queries and linked tables of the "Tables" container.
     *
     * @param types the table types wanted ("TABLE", "SYSTEM TABLE", "VIEW", "LINKED TABLE"), null
     *     for all
     * @param name  a name pattern with % and _, null for all
     */
    CatalogName[] findTables(String[] types, String name, boolean ignoreCase) throws SQLException {
        ObjectList result = new ObjectList();
        CatalogName[] list = objects;
        for (int i = 0; i < list.length; i++) {
            CatalogName c = list[i];
            if (!isTableLike(c) || !inTablesContainer(c)) {
                continue;
            }
            if (types != null) {
                String type = c.getTableType();
                boolean wanted = false;
                for (int k = 0; k < types.length && !wanted; k++) {
                    wanted = type.equalsIgnoreCase(types[k]);
                }
                if (!wanted) {
                    continue;
                }
            }
            if (name != null && !matchesPattern(c.getName(defaultCharset), name)) {
                continue;
            }
            result.add(c);
        }
        CatalogName[] array = new CatalogName[result.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = (CatalogName) result.get(i);
        }
        return array;
    }

    /**
     * SQL LIKE match with % and _, ignoring case.
     */
    static boolean matchesPattern(String text, String pattern) {
        return matchFrom(text.toUpperCase(), 0, pattern.toUpperCase(), 0);
    }

    private static boolean matchFrom(String t, int ti, String p, int pi) {
        while (pi < p.length()) {
            char c = p.charAt(pi);
            if (c == '%') {
                for (int k = ti; k <= t.length(); k++) {
                    if (matchFrom(t, k, p, pi + 1)) {
                        return true;
                    }
                }
                return false;
            }
            if (ti >= t.length() || (c != '_' && c != t.charAt(ti))) {
                return false;
            }
            ti++;
            pi++;
        }
        return ti == t.length();
    }

    /**
     * Loads the definition of a table (kept with the catalog entry until the catalog is read again).
     */
    Table loadTable(CatalogName ci, EntryReader store, String charset) throws SQLException {
        synchronized (ci) {
            if (ci.table != null) {
                return ci.table;
            }
            Table t = new Table(this, ci.pageNumber, readPage(ci.pageNumber, store));
            t.initialize(this, ci, store, charset != null ? charset : defaultCharset);
            ci.table = t;
            return t;
        }
    }

    /**
     * Starts a table definition again from its first page, as it is now in the file; initialize
     * then reads the rest.
     */
    void refreshTable(Table table, EntryReader store) throws SQLException {
        uncachePage(table);
        byte[] bytes = readPageFromStore(table.pageNumber, store);
        cachePage(table.pageNumber, bytes);
        table.pageData = bytes;
    }

    /**
     * Reads every row of a table: text as String (Jet3 text decoded with charset), memo as String,
     * OLE and binary as byte[].
     */
    ObjectList readAllRows(Table t, EntryReader store, String charset) throws SQLException {
        ObjectList rows = new ObjectList();
        RecordCursorState cs = new RecordCursorState(t);
        int page = 0;
        while ((page = t.nextDataPage(page, store)) != Table.END_OF_CHAIN) {
            PageLoader loader = t.getPage(page, store);
            for (int r = 0; r < loader.rowCount; r++) {
                if (!loader.loadRow(cs, r, t, store)) {
                    continue;
                }
                Object[] row = new Object[t.columnCount];
                for (int c = 0; c < row.length; c++) {
                    Object v = PageLoader.decodeValue(t.columns[c], cs.marked[c], cs.buffer, cs.positions[c],
                        cs.lengths[c], t, t, store);
                    row[c] = plainValue(t.columns[c], v, charset);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Turns a decoded value into String, byte[] or the number or date object it is.
     */
    static Object plainValue(Column column, Object v, String charset) throws SQLException {
        if (v instanceof char[]) {
            return new String((char[]) v);
        }
        if (v instanceof Blob) {
            Blob b = (Blob) v;
            return b.getBytes(1, (int) b.length());
        }
        if (v instanceof byte[]) {
            switch (column.getType()) {
            case java.sql.Types.VARCHAR:
            case java.sql.Types.CHAR:
            case java.sql.Types.LONGVARCHAR:
                return StringCodec.decode((byte[]) v, charset);
            default:
                return v;
            }
        }
        return v;
    }

    /**
     * Reads all rows of a system table by name into a snapshot; an empty snapshot when the file
     * has no such table.
     */
    private TableIndex snapshot(String name, EntryReader store, String charset) throws SQLException {
        String cs = charset != null ? charset : defaultCharset;
        CatalogName ci = findTable(name, cs, true);
        if (ci == null || ci.objectType != OBJECT_TABLE) {
            return new TableIndex(name, new String[0], new ObjectList(), cs);
        }
        Table t = loadTable(ci, store, cs);
        return new TableIndex(name, columnNames(t), readAllRows(t, store, cs), cs);
    }

    /**
     * @return the rows of MSysObjects
     */
    synchronized TableIndex getObjectsTable(EntryReader store, String charset) throws SQLException {
        if (objectsTable == null) {
            reloadObjects(store, charset);
        }
        return objectsTable;
    }

    /**
     * @return the rows of MSysQueries (the parts of the saved queries)
     */
    synchronized TableIndex getQueriesTable(EntryReader store, String charset) throws SQLException {
        if (queriesTable == null) {
            queriesTable = snapshot("MSysQueries", store, charset);
        }
        return queriesTable;
    }

    /**
     * @return the rows of MSysRelationships
     */
    synchronized TableIndex getRelationshipsTable(EntryReader store, String charset) throws SQLException {
        if (relationshipsTable == null) {
            relationshipsTable = snapshot("MSysRelationships", store, charset);
        }
        return relationshipsTable;
    }

    /**
     * @return the rows of MSysComplexColumns (ACE attachment and multi-value columns)
     */
    synchronized TableIndex getComplexColumnsTable(EntryReader store, String charset) throws SQLException {
        if (complexColumnsTable == null) {
            complexColumnsTable = snapshot("MSysComplexColumns", store, charset);
        }
        return complexColumnsTable;
    }

    // ------------------------------------------------------------------ column properties

    /** Data type codes of a property value (the column type codes of the file). */
    private static final int PROP_BOOLEAN = 1;
    private static final int PROP_TEXT = 10;
    private static final int PROP_MEMO = 12;

    /**
     * Applies the column properties kept in the LvProp value of a table's MSysObjects row:
     * DefaultValue, Required, AllowZeroLength, and for ACE calculated columns Expression, and
     * AppendOnly of memo columns.
     * <p>
     * LvProp starts with "KKD\0" (Jet3) or "MR2\0"; chunks follow, each with a 4-byte length
     * (counting its own 6 header bytes) and a 2-byte type. The chunk of type 0x80 lists the
     * property names (2-byte length and the name each). Chunks of type 0 or 1 hold the properties
     * of one object: a 4-byte length and the object name (empty for the table, a column name
     * otherwise), then entries of a 2-byte length, a flag byte, the data type byte, a 2-byte index
     * into the name list, a 2-byte value length and the value.
     */
    void applyColumnProperties(Table table, byte[] lvProp, String encoding) throws SQLException {
        if (lvProp == null || lvProp.length < 4) {
            return;
        }
        boolean jet3 = lvProp[0] == 'K' && lvProp[1] == 'K' && lvProp[2] == 'D';
        if (!jet3 && !(lvProp[0] == 'M' && lvProp[1] == 'R' && lvProp[2] == '2')) {
            return;
        }
        String cs = encoding != null ? encoding : defaultCharset;
        ObjectList names = new ObjectList();
        int pos = 4;
        try {
            while (pos + 6 <= lvProp.length) {
                int chunkLength = ByteConverter.readIntLE(lvProp, pos, 4);
                int chunkType = ByteConverter.readIntLE(lvProp, pos + 4, 2);
                int end = pos + chunkLength;
                if (chunkLength < 6 || end > lvProp.length) {
                    return;
                }
                int p = pos + 6;
                if (chunkType == 0x80) {
                    while (p + 2 <= end) {
                        int len = ByteConverter.readIntLE(lvProp, p, 2);
                        p += 2;
                        names.add(propertyText(lvProp, p, len, jet3, cs));
                        p += len;
                    }
                } else if (chunkType == 0 || chunkType == 1) {
                    int nameLength = ByteConverter.readIntLE(lvProp, p, 4);
                    String objectName = propertyText(lvProp, p + 6, nameLength - 6, jet3, cs);
                    p += nameLength;
                    Column column = objectName.length() == 0 ? null : table.findColumn(objectName, cs);
                    while (p + 8 <= end) {
                        int entryLength = ByteConverter.readIntLE(lvProp, p, 2);
                        if (entryLength < 8) {
                            break;
                        }
                        int dataType = lvProp[p + 3] & 0xFF;
                        int nameIndex = ByteConverter.readIntLE(lvProp, p + 4, 2);
                        int valueLength = ByteConverter.readIntLE(lvProp, p + 6, 2);
                        if (column != null && nameIndex < names.size()) {
                            applyProperty(column, (String) names.get(nameIndex), dataType, lvProp, p + 8,
                                Math.min(valueLength, entryLength - 8), jet3, cs);
                        }
                        p += entryLength;
                    }
                }
                pos = end;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // a damaged property value is left unread; the table itself can still be used
        }
    }

    private static String propertyText(byte[] data, int offset, int length, boolean jet3, String charset) {
        if (length <= 0) {
            return "";
        }
        if (jet3) {
            return StringCodec.decode(data, offset, length, charset);
        }
        Object text = decodeText(data, offset, length, true);
        return text instanceof String ? (String) text : new String((char[]) text);
    }

    private static void applyProperty(Column column, String name, int dataType, byte[] data, int offset, int length,
                                      boolean jet3, String charset) {
        try {
            if ("DefaultValue".equalsIgnoreCase(name)) {
                if (dataType == PROP_TEXT || dataType == PROP_MEMO) {
                    String value = propertyText(data, offset, length, jet3, charset);
                    if (value.length() > 0) {
                        column.setDefaultValue(value);
                    }
                }
            } else if ("Required".equalsIgnoreCase(name)) {
                if (dataType == PROP_BOOLEAN && length > 0) {
                    column.setNullable(data[offset] == 0 ? 1 : 0);
                }
            } else if ("AllowZeroLength".equalsIgnoreCase(name)) {
                if (dataType == PROP_BOOLEAN && length > 0) {
                    column.searchable = data[offset] != 0;
                }
            } else if ("Expression".equalsIgnoreCase(name)) {
                String value = propertyText(data, offset, length, jet3, charset);
                if (value.length() > 0) {
                    column.setDisplayValue(value);
                }
            } else if ("AppendOnly".equalsIgnoreCase(name)) {
                if (dataType == PROP_BOOLEAN && length > 0) {
                    column.appendOnly = data[offset] != 0;
                }
            }
        } catch (RuntimeException e) {
            // a property that cannot be understood leaves the column as it is
        }
    }

    /**
     * Builds the LvProp value of a new table: the DefaultValue (text of the default) and Required
     * properties of its columns.
     *
     * @return null when no column has either
     */
    byte[] buildLvProp(Column[] columns, String charset) throws SQLException {
        boolean jet3 = isLevelZero(format);
        String cs = charset != null ? charset : defaultCharset;
        String[] propertyNames = {"DefaultValue", "Required"};
        GrowableByteArrayStream body = new GrowableByteArrayStream(256);
        boolean any = false;
        for (int i = 0; i < columns.length; i++) {
            Column column = columns[i];
            Object def = column.hasDefaultValue() ? column.getDefaultValue() : null;
            boolean required = column.getNullable() == 0;
            if (def == null && !required) {
                continue;
            }
            any = true;
            GrowableByteArrayStream chunk = new GrowableByteArrayStream(64);
            byte[] objectName = propertyBytes(column.getColumnName(), jet3, cs);
            chunk.writeIntLE(objectName.length + 6);
            chunk.writeShortLE(0);
            chunk.write(objectName);
            if (def != null) {
                byte[] value = propertyBytes(String.valueOf(def), jet3, cs);
                chunk.writeShortLE(8 + value.length);
                chunk.writeByte((byte) 0);
                chunk.writeByte((byte) PROP_MEMO);
                chunk.writeShortLE(0);
                chunk.writeShortLE(value.length);
                chunk.write(value);
            }
            if (required) {
                chunk.writeShortLE(9);
                chunk.writeByte((byte) 0);
                chunk.writeByte((byte) PROP_BOOLEAN);
                chunk.writeShortLE(1);
                chunk.writeShortLE(1);
                chunk.writeByte((byte) -1);
            }
            body.writeIntLE(chunk.size() + 6);
            body.writeShortLE(1);
            body.write(chunk.toByteArray());
        }
        if (!any) {
            return null;
        }
        GrowableByteArrayStream out = new GrowableByteArrayStream(body.size() + 64);
        out.write(jet3 ? new byte[] {'K', 'K', 'D', 0} : new byte[] {'M', 'R', '2', 0});
        GrowableByteArrayStream nameChunk = new GrowableByteArrayStream(64);
        for (int i = 0; i < propertyNames.length; i++) {
            byte[] n = propertyBytes(propertyNames[i], jet3, cs);
            nameChunk.writeShortLE(n.length);
            nameChunk.write(n);
        }
        out.writeIntLE(nameChunk.size() + 6);
        out.writeShortLE(0x80);
        out.write(nameChunk.toByteArray());
        out.write(body.toByteArray());
        return out.toByteArray();
    }

    private static byte[] propertyBytes(String text, boolean jet3, String charset) throws SQLException {
        if (jet3) {
            return com.valsalia.global.ValueConverter.toByteArray(text, charset);
        }
        return encodeText(text);
    }
}
