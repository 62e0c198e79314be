/*
 * Reads and edits one page of a tree-shaped index held in pageData. parseHeader turns the header
 * and the entry bitmap into entryOffsets, and every later read or edit goes through those offsets.
 * Each entry holds encoded key columns followed by trailer bytes; on type-3 pages the last four
 * bytes name a child page, and lastChildPage names one more child to the right of all entries.
 * scanRecords, fetchMatching, lookupByKey and deleteKey walk entries in order and recurse into
 * children, steered by the 1/2/4 bits of findKeyMatch or matchCriteria. insertEntry descends to a
 * leaf, and splitPage either inserts or splits, handing two separator keys back to the parent,
 * which may split in turn. Optional prefix compression stores entry 0 whole and strips a shared
 * prefix from the rest, so any change to entry 0 must keep prefix, prefixLength and the header in
 * step.
 */
package com.valsalia.sql.access;

import com.valsalia.codec.NumberCodec;
import com.valsalia.codec.RowList;
import com.valsalia.concurrent.EntryReader;
import com.valsalia.expr.BinaryOperation;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.EntryOffsets;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.IntList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.ComparisonExpr;
import com.valsalia.sql.EncodedKeyValues;
import com.valsalia.sql.SerializableValueArray;
import com.valsalia.sql.TypedValueArray;

import java.sql.SQLException;
import java.sql.Types;

/**
 * scanRecords, fetchMatching and lookupByKey are synchronized on the page, so a recursive walk
 * holds each ancestor page's lock while it enters a child.
 */
class IndexPage extends AccessPage implements EntryOffsets {

    /**
     * Free bytes left in the entry area, mirrored in header bytes 2–3; insertBytesAt and
     * deleteEntryAt adjust both together, and splitPage and insertEntry compare key lengths
     * against it.
     */
    int freeSpace;

    /**
     * Read from header bytes 4–7, where buildPage writes the page number.
     */
    int pageId;

    /**
     * Start of the three pointer fields: 8, or 12 when isLevelNonZero(format); the setters and
     * visitPage write relative to it.
     */
    int headerOffset;

    /**
     * Page numbers of the left sibling, the right sibling and the rightmost child; zero means
     * none, and lastChildPage is only followed when non-zero.
     */
    int prevPage, nextPage, lastChildPage;

    /**
     * Count of leading key bytes that only entry 0 stores; zero means the page is uncompressed.
     */
    int prefixLength;

    /**
     * Shared prefix copied from entry 0; readEntryKey(page, 0) refreshes it, and every other entry
     * is rebuilt by putting it in front.
     */
    byte[] prefix;

    /**
     * Header byte copied into pages built by a split; the root's copy is incremented when the root
     * is rebuilt as a parent.
     */
    short updateCount;

    /**
     * Entry i spans entryOffsets.get(i) up to entryOffsets.get(i + 1), so n entries need n + 1
     * offsets and an empty page holds only the start of the entry area.
     */
    IntList entryOffsets;

    /**
     * The search starts at index (length - 1) / 2 over the whole array; with three entries, index
     * 1 is compared first.
     */
    private final static int findKeyMatch(byte[] buffer, int blockOff, int blockLen,
                                          byte[][] entries, int opClass) throws SQLException {
        return findKeyMatchInRange(buffer, blockOff, blockLen, entries, opClass, (entries.length - 1) / 2, 0, entries.length - 1);
    }

    /**
     * Result bits: 1 = key matches, 2 = past the searched range, 4 = before it.
     */
    private final static int findKeyMatchInRange(byte[] buffer, int blockOff, int blockLen,
                                                 byte[][] entries, int opClass, int mid, int low, int high)
            throws SQLException {
        // opClass 99 matches without reading buffer, so the null buffer passed for a null column
        // is never touched here.
        if (opClass == 99)
            return 1;

        // The sign of cmp, from blockLen bytes at blockOff against entries[mid], picks the result
        // bits below.
        int cmp = ArrayUtil.compareBytesRange(buffer, blockOff, blockLen, entries[mid]);
        switch (opClass) {
            // opClass 38 checks entries[mid] only: 0 or Integer.MAX_VALUE from the comparison
            // counts as a match, a positive value as past, a negative one as before.
            case 38:
                switch (cmp) {
                    case 0:
                    case Integer.MAX_VALUE:
                        return 1;
                    default:
                        return (cmp > 0) ? 2 : 4;
                }
            // opClass 40 binary-searches for an equal entry. With three entries: mid 1 and cmp > 0
            // give low 2 and cand 2; another cmp > 0 gives low 3 > high 2, and since mid 2 is the
            // last index the result is 2. Ending between two entries returns 0: no match, yet no
            // stop.
            case 40:
                if (cmp == 0)
                    return 1;
                if (cmp > 0)
                    low = mid + 1;
                else
                    high = mid - 1;
                // Once low passes high, the result depends only on the last comparison and on
                // whether mid sits at either end of entries.
                int cand = (low + high) / 2;
                if (low <= high && cand != mid)
                    return findKeyMatchInRange(buffer, blockOff, blockLen, entries, opClass, cand, low, high);
                else
                    return (cmp > 0) ?
                            ((mid >= entries.length - 1) ? 2 : 0) :
                            ((mid <= 0) ? 4 : 0);
            // opClass 41 walks upward from mid. With two entries [a, b]: mid starts at 0, a key
            // below a gives 4, above a moves on to b, then a key above b gives 2 and anything up
            // to b gives 1, so the pair acts as an inclusive range.
            case 41:
                if (cmp == 0)
                    return 1;
                return (mid < high) ?
                        ((cmp >= 0) ? findKeyMatchInRange(buffer, blockOff, blockLen, entries, opClass, mid + 1, low, high) : 4) :
                        ((cmp > 0) ? 2 : 1);
            // Other classes take their bits from ComparisonExpr.reverseOperatorKind, and callers
            // read them the same way.
            default:
                return ComparisonExpr.reverseOperatorKind(cmp, opClass);
        }
    }

    /**
     * Adapts criteria to descending index columns, whose stored bytes are bitwise inverted as
     * createKeyFilter writes them: per descending column, classes 32/33 and 34/35 trade places,
     * the listed others are kept, and every value is inverted so byte comparisons against stored
     * keys still hold.
     */
    protected static SerializableValueArray invertSortOrder(Table table, ColumnInfo info, SerializableValueArray values) {
        //swap the operator for desc column order
        int[] opClasses = new int[values.columnIds.length];
        for (int i = 0; i < opClasses.length; i++) {
            if (!info.descending[i])
                opClasses[i] = values.columnIds[i];
            else
                switch (values.columnIds[i]) {
                    case 30:
                    case 36:
                    case 37:
                    case 38:
                    case 40:
                    case 41:
                    case 43:
                    case 99:
                        opClasses[i] = values.columnIds[i];
                        break;
                    case 32:
                        opClasses[i] = 33;
                        break;
                    case 33:
                        opClasses[i] = 32;
                        break;
                    case 34:
                        opClasses[i] = 35;
                        break;
                    case 35:
                        opClasses[i] = 34;
                        break;
                }
        }

        SerializableValueArray result = new SerializableValueArray(opClasses, values.columnTypes, values.columnValues);

        // Ascending columns share the original value arrays; descending ones get new arrays in
        // which null values stay null.
        for (int i = 0; i < values.byteValues.length; i++) {
            if (!info.descending[i])
                result.byteValues[i] = values.byteValues[i];
            else {
                result.byteValues[i] = new byte[values.byteValues[i].length][];
                for (int j = 0; j < values.byteValues[i].length; j++) {
                    if (values.byteValues[i][j] == null)
                        continue;

                    int size = values.byteValues[i][j].length;
                    // The column type is looked up through columnTypes[i] into info.columnIndexes.
                    // Text values get one extra byte that stays 0 after inversion, like the
                    // terminator createKeyFilter writes after inverted text.
                    switch (table.columns[info.columnIndexes[values.columnTypes[i]]].getType()) {
                        case Types.LONGVARCHAR:
                        case Types.VARCHAR:
                            ++size;
                            break;
                    }
                    result.byteValues[i][j] = new byte[size];
                    // Example: 0x01 0x02 becomes 0xFE 0xFD, so a larger original now compares
                    // smaller.
                    for (int k = 0; k < values.byteValues[i][j].length; k++) {
                        result.byteValues[i][j][k] = (byte) ~values.byteValues[i][j][k];
                    }
                }

                // For classes 40 and 41 the value list is reversed, since inversion flips their
                // order; a 41 pair [a, b] becomes [~b, ~a].
                switch (values.columnIds[i]) {
                    case 40:
                    case 41:
                        for (int j = 0; j < values.byteValues[i].length / 2; j++) {
                            byte[] tmp = result.byteValues[i][j];
                            result.byteValues[i][j] = result.byteValues[i][values.byteValues[i].length - 1 - j];
                            result.byteValues[i][values.byteValues[i].length - 1 - j] = tmp;
                        }
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Combines per-column results for a cursor loaded by loadEntryToCursor. Only the first column
     * adds its 2/4 bits; a later column without a match clears bit 1 and stops, as does any column
     * reporting 2. Example: first column 1, second 4 gives 0, so fetchMatching still descends but
     * adds no row.
     */
    private static int matchCriteria(PageBuffer buffer, Table table, ColumnInfo info,
                                     SerializableValueArray values) throws SQLException {
        int result = 1;
        for (int i = 0; i < values.columnTypes.length; i++) {
            int index = values.columnTypes[i];
            // values.columnTypes[i] names the cursor slot; a negative slot length marks a null
            // column and is passed as a null buffer.
            int tmp = findKeyMatch(
                    buffer.slotLengths[index] < 0 ? null : buffer.pageBytes,
                    buffer.slotOffsets[index],
                    buffer.slotLengths[index],
                    values.byteValues[i],
                    values.columnIds[i]
            );

            if (i == 0)
                result |= tmp;

            // Example: a first column returning just 2 makes result 3, then 2 once the match bit
            // is cleared.
            if ((tmp & 1) == 0) {
                if ((result & 1) != 0) //clear the match bit when a column fails
                    result -= 1;
                break;
            } else if ((tmp & 2) != 0)
                break;
        }
        return result;
    }

    /**
     * Serves the EntryOffsets interface, through which ArrayUtil's indexed binary searches read
     * entry boundaries; n runs from 0 to the entry count.
     */
    public int getEntryOffset(int n) {
        return entryOffsets.get(n);
    }

    /**
     * Returns a new array holding entry entryIndex with any prefix restored, trailer bytes
     * included. Example: prefixLength 3 and a stored 5-byte entry give an 8-byte key.
     */
    private static byte[] readEntryKey(IndexPage thisPage, int entryIndex)
            throws SQLException {
        int from = thisPage.getEntryOffset(entryIndex);
        int to = thisPage.getEntryOffset(entryIndex + 1);
        byte[] bytes = null;
        if (thisPage.prefixLength == 0) {
            bytes = new byte[to - from];
            ArrayUtil.copyBytesInto(thisPage.pageData, from, bytes, 0, to - from);
        } else if (entryIndex == 0) {
            bytes = new byte[to - from];
            ArrayUtil.copyBytesInto(thisPage.pageData, from, bytes, 0, to - from);
            ArrayUtil.copyBytesInto(bytes, 0, thisPage.prefix, 0, thisPage.prefixLength);
        } else {
            bytes = new byte[to - from + thisPage.prefixLength];
            ArrayUtil.copyBytesInto(thisPage.prefix, 0, bytes, 0, thisPage.prefixLength);
            ArrayUtil.copyBytesInto(thisPage.pageData, from, bytes, thisPage.prefixLength, to - from);
        }
        return bytes;
    }

    /**
     * Points cursor at one entry and fills slotOffsets and slotLengths for each index column.
     * prefix receives the shared bytes when entryIndex is 0 and supplies them for later entries.
     */
    private static void loadEntryToCursor(PageBuffer cursor, Table table, ColumnInfo info, byte[] prefix,
                                          IndexPage thisPage, int entryIndex) throws SQLException {
        cursor.pageBytes = thisPage.pageData;
        int entryOffset = thisPage.getEntryOffset(entryIndex);
        int nextEntryOffset = thisPage.getEntryOffset(entryIndex + 1);

        if (thisPage.prefixLength > 0) { //compressed index page
            // Entry 0 must be at least prefixLength bytes long, because the prefix is read from
            // it.
            if (entryIndex == 0) {
                //load prefix from the first entry
                if (nextEntryOffset - entryOffset < thisPage.prefixLength)
                    throw SQLState.SQLException("An invalid Access compressed index page " + thisPage.pageNumber, 139264);

                ArrayUtil.copyBytesInto(cursor.pageBytes, entryOffset, prefix, 0, thisPage.prefixLength);
            } else {//piece up prefix and compressed index entry
                // Later entries are rebuilt in cursor.scratch, reused across calls and grown only
                // when too small; cursor.pageBytes then points at scratch and offsets restart at
                // 0.
                int size = thisPage.prefixLength + nextEntryOffset - entryOffset;
                if (cursor.scratch == null || cursor.scratch.length < size)
                    cursor.scratch = new byte[size];
                cursor.pageBytes = cursor.scratch;
                ArrayUtil.copyBytesInto(prefix, 0, cursor.pageBytes, 0, thisPage.prefixLength);

                ArrayUtil.copyBytesInto(thisPage.pageData, entryOffset, cursor.pageBytes, thisPage.prefixLength, nextEntryOffset - entryOffset);
                entryOffset = 0;
                nextEntryOffset = size;
            }
        }

        // pageOffset marks the entry's last four bytes, where fetchMatching reads the child page
        // id on type-3 pages. Key columns end four bytes earlier, or eight on type-3 pages.
        cursor.pageOffset = nextEntryOffset - 4;
        nextEntryOffset -= 4;
        if (thisPage.getPageType() == 3)
            nextEntryOffset -= 4;

        for (int i = 0; i < info.columnIndexes.length; i++) {
            Column column = table.columns[info.columnIndexes[i]];
            // Each column opens with a flag byte: 0 for a null ascending value, -1 for a null
            // descending one, otherwise data follows; slotOffsets points just past the flag.
            cursor.slotOffsets[i] = entryOffset + 1;
            if (!info.descending[i]) {
                if (cursor.pageBytes[entryOffset] == 0) {
                    // A length of -1 makes matchCriteria pass a null buffer for this column.
                    cursor.slotLengths[i] = -1;
                    ++entryOffset;
                    continue;
                }
            } else if (cursor.pageBytes[entryOffset] == -1) {
                cursor.slotLengths[i] = 0;
                ++entryOffset;
                continue;
            }
            ++entryOffset;

            switch (column.getType()) {
                case Types.LONGVARCHAR:
                case Types.VARCHAR:
                    int size;
                    // A text column that is not the index's last ends at a 0 byte, counted in its
                    // length; the last one runs to the end of the key bytes.
                    if (i < info.columnIndexes.length - 1) {
                        for (size = 0; cursor.pageBytes[entryOffset + size] != 0; size++) ;
                        size++;
                    } else
                        size = nextEntryOffset - entryOffset;

                    cursor.slotLengths[i] = size;
                    entryOffset += size;
                    break;
                default:
                    // Fixed-width columns take exactly getDataSize bytes after the flag.
                    cursor.slotLengths[i] = column.getDataSize();
                    entryOffset += column.getDataSize();
                    break;
            }
        }
    }

    /**
     * Loads the same entry layout into a PstBlock for whole-key comparison: block.data and
     * block.start locate the key, block.end the trailing four bytes, and block.total the count of
     * bytes findKeyMatch compares.
     */
    private static void loadEntryInfo(PstBlock block, Table table, ColumnInfo info, byte[] prefix,
                                      IndexPage thisPage, int entryIndex) throws SQLException {
        block.data = thisPage.pageData;
        int entryOffset = thisPage.getEntryOffset(entryIndex);
        int nextEntryOffset = thisPage.getEntryOffset(entryIndex + 1);

        if (thisPage.prefixLength > 0) {//compressed index page
            if (entryIndex == 0) {
                //load prefix from the first entry
                if (nextEntryOffset - entryOffset < thisPage.prefixLength)
                    throw SQLState.SQLException("An invalid Access compressed index page " + thisPage.pageNumber, 139264);

                ArrayUtil.copyBytesInto(block.data, entryOffset, prefix, 0, thisPage.prefixLength);
            } else {//piece together prefix and compressed index entry
                // As in loadEntryToCursor, later entries of a compressed page are assembled in
                // block.scratch, which then becomes block.data.
                int size = thisPage.prefixLength + nextEntryOffset - entryOffset;
                if (block.scratch == null || block.scratch.length < size)
                    block.scratch = new byte[size];
                block.data = block.scratch;

                ArrayUtil.copyBytesInto(prefix, 0, block.data, 0, thisPage.prefixLength);

                ArrayUtil.copyBytesInto(thisPage.pageData, entryOffset, block.data, thisPage.prefixLength, nextEntryOffset - entryOffset);
                entryOffset = 0;
                nextEntryOffset = size;
            }
        }

        block.start = entryOffset;
        // Callers read block.end for the child page id, or on leaf pages for the row's three-byte
        // page number and one-byte row offset.
        block.end = nextEntryOffset - 4;

        nextEntryOffset -= 4;
        if (thisPage.getPageType() == 3)
            nextEntryOffset -= 4;

        block.start = entryOffset;
        // When the whole key is requested, the compared length is every key byte before the
        // trailer. Otherwise it is the sum, flag bytes included, of the first keyColumnCount columns.
        if (info.columnIndexes.length == block.keyColumnCount) {//whole key requested
            block.total = nextEntryOffset - entryOffset;
            return;
        }

        block.total = 0;
        // Example: keyColumnCount 1 with a non-null 4-byte first column gives total 1 + 4 = 5; a
        // null first column gives 1.
        for (int i = 0; i < block.keyColumnCount; i++) {
            Column column = table.columns[info.columnIndexes[i]];

            if (!info.descending[i]) {
                if (block.data[entryOffset] == 0) {
                    ++block.total;
                    ++entryOffset;
                    continue;
                }
            } else if (block.data[entryOffset] == -1) {
                ++block.total;
                ++entryOffset;
                continue;
            }
            ++entryOffset;

            switch (column.getType()) {
                case Types.LONGVARCHAR:
                case Types.VARCHAR:
                    int size;
                    if (i < info.columnIndexes.length - 1) {
                        for (size = 0; block.data[entryOffset + size] != 0; size++) ;
                        size++;
                    } else
                        size = nextEntryOffset - entryOffset;

                    block.total += 1 + size;
                    entryOffset += size;
                    break;
                default:
                    block.total += 1 + column.getDataSize();
                    entryOffset += column.getDataSize();
                    break;
            }
        }
    }

    /**
     * Writes only the 12 pointer bytes at headerOffset, all that setPrevPage and setNextPage
     * change.
     */
    private void visitPage(PageFile pageFile, EntryReader readerLocal) throws SQLException {
        pageFile.writePartial(this, headerOffset, 12, readerLocal);
    }

    /**
     * Each setter updates the field and its little-endian header copy together; the change reaches
     * the file only through writePage or visitPage.
     */
    private void setPrevPage(int prevPage) {
        this.prevPage = prevPage;
        ByteConverter.writeIntLE(this.prevPage, pageData, headerOffset, 4);
    }

    private void setNextPage(int nextPage) {
        this.nextPage = nextPage;
        ByteConverter.writeIntLE(this.nextPage, pageData, headerOffset + 4, 4);
    }

    private void setLastChildPage(int lastChildPage) {
        this.lastChildPage = lastChildPage;
        ByteConverter.writeIntLE(this.lastChildPage, pageData, headerOffset + 8, 4);
    }

    /**
     * Uses the spot parseHeader reads: two bytes at 24 when isLevelNonZero(format), else one byte
     * at 20, which compressKey's 255 cap matches.
     */
    private void setPrefixLength(int prefixLength) {
        this.prefixLength = prefixLength;
        if (isLevelNonZero(format))
            ByteConverter.writeIntLE(this.prefixLength, pageData, 24, 2);
        else
            pageData[20] = (byte) this.prefixLength;
    }

    protected IndexPage(AccessPage parent, int pageNumber, byte[] buffer)
            throws SQLException {
        super(parent, pageNumber, buffer);
    }

    /**
     * Accepts only page types 3 and 4 and rebuilds every field from pageData; splitPage calls it
     * again after swapping the root's pageData.
     */
    protected void parseHeader() throws SQLException {
        if (getPageType() != 4 && getPageType() != 3)
            throw SQLState.SQLException("An invalid Access index page " + pageNumber, 139264);

        freeSpace = ByteConverter.readIntLE(pageData, 2, 2);
        pageId = ByteConverter.readIntLE(pageData, 4, 4);
        // Pointers start at 8, or 12 when isLevelNonZero(format); prefix length and update count
        // follow them.
        int pos = 8;
        if (isLevelNonZero(format))
            pos += 4;
        headerOffset = pos;
        prevPage = ByteConverter.readIntLE(pageData, pos, 4);
        pos += 4;
        nextPage = ByteConverter.readIntLE(pageData, pos, 4);
        pos += 4;
        lastChildPage = ByteConverter.readIntLE(pageData, pos, 4);
        pos += 4;

        if (isLevelNonZero(format)) {
            prefixLength = ByteConverter.readIntLE(pageData, pos, 2);
            pos += 2;
            updateCount = (short) (pageData[pos] & 0xFF);
        } else {
            prefixLength = (pageData[pos] & 0xFF);
            ++pos;
            updateCount = (short) (pageData[pos] & 0xFF);
        }

        entryOffsets = new IntList(200);
        int i, bmStart, bmEnd;
        // The entry area starts right after the bitmap: 248 with bitmap bytes 22–247, or 480 with
        // bytes 27–479.
        if (isLevelZero(format)) {
            i = 248;
            bmStart = 22;
            bmEnd = 248;
        } else {
            i = 480;
            bmStart = 27;
            bmEnd = 480;
        }
        entryOffsets.add(i);

        //each set bit of the bitmap marks the start of an entry
        for (int j = bmStart; j < bmEnd; j++) {
            // Bit b of bitmap byte bmStart + n stands for offset start + 8n + b. Example with
            // start 248: byte 23 equal to 0x01 records 256, so entry 0 spans 248 to 256.
            int l = (pageData[j] & 0xFF);
            int k2 = 0;
            while (l != 0) {
                if ((l & 1) != 0)
                    entryOffsets.add(i + k2);
                l >>= 1;
                k2++;
            }
            i += 8;
        }

        // prefix is filled from entry 0 as a side effect of readEntryKey, and only when the page
        // holds at least two entries.
        prefix = new byte[prefixLength];
        if (prefixLength > 0 && entryOffsets.size() > 2) { //read back prefix key
            readEntryKey(this, 0);
        }
    }

    /**
     * Builds a blank page image in the layout parseHeader reads; with an all-zero bitmap it has no
     * entries, and its free space is pageSize minus the area start, e.g. 4096 - 480 = 3616.
     */
    protected static byte[] buildPage(AccessPage thisPage, byte pageType, int prevPage, int nextPage, int lastChildPage, int prefixLength, short updateCount) {
        byte[] buffer = new byte[thisPage.pageSize];

        buffer[0] = pageType;
        buffer[1] = 1;

        int headerOffset = 4;
        ByteConverter.writeIntLE(thisPage.pageNumber, buffer, headerOffset, 4);
        headerOffset += 4;

        if (isLevelNonZero(thisPage.format))
            headerOffset += 4;

        ByteConverter.writeIntLE(prevPage, buffer, headerOffset, 4);
        headerOffset += 4;

        ByteConverter.writeIntLE(nextPage, buffer, headerOffset, 4);
        headerOffset += 4;
        ByteConverter.writeIntLE(lastChildPage, buffer, headerOffset, 4);
        headerOffset += 4;

        if (isLevelNonZero(thisPage.format)) {
            ByteConverter.writeIntLE(prefixLength, buffer, headerOffset, 2);
            headerOffset += 2;
            buffer[headerOffset] = (byte) updateCount;
        } else {
            buffer[headerOffset] = (byte) prefixLength;
            ++headerOffset;
            buffer[headerOffset] = (byte) updateCount;
        }
        ++headerOffset;
        ByteConverter.writeIntLE(thisPage.pageSize - (isLevelZero(thisPage.format) ? 248 : 480), buffer, 2, 2);
        return buffer;
    }

    /**
     * Reads the last four bytes of entry entryIndex straight from pageData, where type-3 entries
     * keep the child page number.
     */
    private int getChildPageId(int entryIndex) {
        return ByteConverter.readInt(pageData, entryOffsets.get(entryIndex + 1) - 4, 4);
    }

    /**
     * Visits the subtree depth first: each entry's child, then lastChildPage, then
     * FieldChecker.checkPage for this page unless it is the root at info.position. The child id is
     * read from block before recursing, since the recursion reloads that shared block.
     */
    protected synchronized void scanRecords(PstBlock block, ColumnInfo info,
                                            Table table, EntryReader readerLocal) throws SQLException {
        if (getPageType() == 3)
            for (int i = 0; i < entryOffsets.size() - 1; i++) {
                loadEntryInfo(block, table, info, prefix, this, i);
                IndexPage nestedPage = PageFile.loadIndexPage(
                        ByteConverter.readInt(block.data, block.end, 4), this, table, readerLocal);
                nestedPage.scanRecords(block, info, table, readerLocal);
            }

        if (lastChildPage != 0)
            PageFile.loadIndexPage(lastChildPage, this, table, readerLocal).scanRecords(block, info, table, readerLocal);

        if (pageNumber != info.position)
            FieldChecker.checkPage(this, info, table, readerLocal);
    }

    /**
     * Gathers matching leaf rows in key order. A child is entered unless its entry reports bit 4,
     * a bit-2 result ends the search and skips lastChildPage, and only type-4 pages add rows.
     */
    protected synchronized void fetchMatching(RowList buffer, SerializableValueArray values, PageBuffer pageBuffer,
                                              ColumnInfo info, Table table, EntryReader readerLocal) throws SQLException {
        for (int i = 0; i < entryOffsets.size() - 1; i++) {
            loadEntryToCursor(pageBuffer, table, info, prefix, this, i);
            int rangeResult = matchCriteria(pageBuffer, table, info, values);

            // The child id is taken from pageBuffer before the recursive call overwrites the
            // shared cursor; the match bits are already saved in rangeResult.
            if ((rangeResult & 4) == 0 && getPageType() == 3)
                PageFile.loadIndexPage(ByteConverter.readInt(pageBuffer.pageBytes, pageBuffer.pageOffset, 4),
                        this, table, readerLocal).fetchMatching(buffer, values, pageBuffer, info, table, readerLocal);

            if ((rangeResult & 2) != 0)
                return;

            if ((rangeResult & 1) != 0 && getPageType() == 4) {
                buffer.addRow(pageBuffer.readValue());
            }
        }
        if (lastChildPage != 0) {
            PageFile.loadIndexPage(lastChildPage, this, table, readerLocal).fetchMatching(buffer, values, pageBuffer, info, table, readerLocal);
        }
    }

    /**
     * The same walk as fetchMatching, but against one encoded whole key through loadEntryInfo and
     * findKeyMatch.
     */
    protected synchronized void lookupByKey(RowList rowList, EncodedKeyValues values, PstBlock block, ColumnInfo info,
                                            Table table, EntryReader readerLocal) throws SQLException {
        int left_most = 0;
        int right_most = entryOffsets.size() - 1;
        // For type 37 on an uncompressed page, a binary search over entry boundaries picks the
        // first entry to test; a negative result becomes its insertion point by -1 - x, e.g. -3
        // becomes 2.
        if (values.type == 37 && prefixLength == 0) {
            left_most = ArrayUtil.binarySearchIndexedUpperInclusive(pageData, 0, right_most, this, values.encodedValues[0]);
            if (left_most < 0)
                left_most = -1 - left_most;
            // When info.dirty holds and the filter covers every index column, only that single
            // entry is tested.
            if (info.dirty)
                if (left_most < right_most)
                    if (values.columnTypes.length == info.columnIndexes.length)
                        right_most = left_most + 1;
        }
        for (int i = left_most; i < right_most; i++) {
            loadEntryInfo(block, table, info, prefix, this, i);
            int rangeResult = findKeyMatch(block.data, block.start, block.total, values.encodedValues, values.type);

            if ((rangeResult & 4) == 0 && getPageType() == 3)
                PageFile.loadIndexPage(ByteConverter.readInt(block.data, block.end, 4), this, table, readerLocal)
                        .lookupByKey(rowList, values, block, info, table, readerLocal);

            if ((rangeResult & 2) != 0)
                return;

            if ((rangeResult & 1) != 0 && getPageType() == 4)
                rowList.addRow(block.decode());
        }
        if (lastChildPage != 0)
            PageFile.loadIndexPage(lastChildPage, this, table, readerLocal).lookupByKey(rowList, values, block, info, table, readerLocal);
    }

    /**
     * Builds an encoded-key filter from a stored row; info.dirty selects class 34 over 32.
     */
    protected static EncodedKeyValues createIndexFilter(ColumnInfo info, byte[] indexEntry, Table table,
                                                        EntryReader readerLocal, String timezone) throws SQLException {
        return createKeyFilter(info.dirty ? 34 : 32,
                info, indexEntry, table, readerLocal, timezone);
    }

    /**
     * Encodes values in the stored key layout so they compare bytewise with entries. Example:
     * ascending bytes 01 02 become 7F 01 02; descending they become 80 FE FD, plus a trailing 00
     * for a text column.
     */
    protected static EncodedKeyValues createKeyFilter(int type, ColumnInfo info, byte[] indexEntry, Table table,
                                                      EntryReader readerLocal, String timezone) throws SQLException {
        EncodedKeyValues values = createEmptyFilter(type, info, indexEntry, table, readerLocal);
        int no = info.columnIndexes.length;

        GrowableByteArrayStream buffer = new GrowableByteArrayStream(10);
        for (int i = 0; i < no; i++) {
            // Null or empty data writes only the flag byte, the same flags loadEntryToCursor reads
            // as null.
            byte[] data = FieldChecker.fieldBytes(type, info, i, values.columnValues[i], timezone);
            if (!info.descending[i])
                if (data == null || data.length == 0)
                    buffer.writeByte((byte) 0);
                else {
                    buffer.writeByte((byte) 127);
                    buffer.write(data);
                }
            else if (data == null || data.length == 0)
                buffer.writeByte((byte) -1);
            else {
                buffer.writeByte((byte) -128);
                for (int j = 0; j < data.length; j++)
                    buffer.writeByte((byte) ~data[j]);
                Column column = info.owner.columns[info.columnIndexes[i]];
                switch (column.getType()) {
                    case Types.LONGVARCHAR:
                    case Types.CHAR:
                    case Types.VARCHAR:
                        buffer.writeByte((byte) 0);
                }
            }
        }
        // All columns are joined into one key, so encodedValues has exactly one element.
        values.encodedValues = new byte[][]{
                buffer.toByteArray()
        };
        return values;
    }

    /**
     * Slot i maps to key column i; with a null indexEntry every column value stays null.
     */
    private static EncodedKeyValues createEmptyFilter(int type, ColumnInfo info, byte[] indexEntry,
                                                      Table table, EntryReader readerLocal) throws SQLException {
        int no = info.columnIndexes.length;

        int[] columnTypes = new int[no];
        Object[] columnValues = new Object[no];

        for (int i = 0; i < no; i++) {
            columnTypes[i] = i;
            if (indexEntry != null)
                columnValues[i] = PageLoader.readValue(info.columnIndexes[i], indexEntry, 0, indexEntry.length, table, readerLocal);
        }
        return new EncodedKeyValues(type, columnTypes, columnValues);
    }

    /**
     * Evaluates columnValue per key column: with one column it is used directly, with several it
     * must be an Object[] indexed by column, otherwise an SQLException is thrown.
     */
    protected static TypedValueArray createQueryFilter(int opClass, ColumnInfo info, Object columnValue, String timezone)
            throws SQLException {
        int no = info.columnIndexes.length;

        int[] columnTypes = new int[no];
        Object[] columnValues = new Object[no];

        for (int i = 0; i < no; i++) {
            columnTypes[i] = i;
            if (columnTypes.length == 1)
                columnValues[i] = BinaryOperation.evaluate(opClass, columnValue, 7, timezone);
            else if (columnValue instanceof Object[])
                columnValues[i] = BinaryOperation.evaluate(opClass, ((Object[]) columnValue)[i], 7, timezone);
            else
                throw SQLState.SQLException("Inner error on query optimization with index expression", 393216);
        }

        // A filter over all columns of a non-dirty index stays one encoded key; otherwise each
        // column gets its own criterion, all with the same operator class.
        if (info.columnCount == no && !info.dirty)
            return new EncodedKeyValues(opClass, columnTypes, columnValues);

        int[] opClasses = new int[no];
        for (int i = 0; i < no; i++) {
            opClasses[i] = opClass;
            columnTypes[i] = i;
        }
        return new SerializableValueArray(opClasses, columnTypes, columnValues);
    }

    /**
     * Follows lastChildPage down to the rightmost page and returns its last entry's key; on type-3
     * pages the last four bytes (the child id) are cut so appendPageId can add a new one.
     */
    private byte[] readLastPage(Table table, EntryReader readerLocal) throws SQLException {
        if (lastChildPage > 0)
            return PageFile.loadIndexPage(lastChildPage, this, table, readerLocal).readLastPage(table, readerLocal);
        else {
            byte[] last = readEntryKey(this, entryOffsets.size() - 2);
            if (getPageType() == 3)
                last = ArrayUtil.subBytes(last, 0, last.length - 4);
            return last;
        }
    }

    /**
     * Inserts entryData[0] into this subtree. Returns null when nothing split, or two keys ending
     * in page numbers: the left half's highest key with the old page and the right half's with the
     * new one, for the parent to place.
     */
    protected byte[][] insertEntry(byte[][] entryData, PstBlock block, ColumnInfo info, Table table, EntryReader readerLocal) throws SQLException {
        int rangeResult = 0;
        int checkIndex = 0, max = entryOffsets.size() - 1;
        // Only uncompressed pages get a binary-searched starting entry; compressed pages are
        // scanned from 0.
        if (prefixLength == 0) {
            checkIndex = ArrayUtil.binarySearchIndexedUpper(pageData, 0, max, this, entryData[0]);
            if (checkIndex < 0)
                checkIndex = -1 - checkIndex;
        }
        int i = checkIndex;
        for (; i < max; i++) {
            loadEntryInfo(block, table, info, prefix, this, i);
            // block.total + 4 brings the four bytes after the key into the comparison against
            // entryData.
            rangeResult = findKeyMatch(block.data, block.start, block.total + 4, entryData, 32);
            if ((rangeResult & 1) != 0) //do not require to find highest matching level key
                break;
        }

        byte[][] result;
        if (getPageType() == 4) {
            // For index types 2 and 4, bit 8 in the last result raises a duplicate-key error
            // showing the stored entry in hex.
            if ((info.type == 2 || info.type == 4) && (rangeResult & 8) != 0)
                throw SQLState.SQLException("Failed to insert a duplicate key for conflict with record " +
                        ArrayUtil.toHex(block.decode()), 143360);

            result = splitPage(i, entryData[0], info, table, readerLocal);
        } else {
            int childPageId = 0;

            // i equal to the entry count means no entry matched, so the key goes to the rightmost
            // child.
            if (i < entryOffsets.size() - 1) //child of the matched entry
                childPageId = ByteConverter.readInt(block.data, block.end, 4);
            else {
                if (lastChildPage == 0 && entryOffsets.size() > 1) { //last entry becomes the last child link
                    setLastChildPage(getChildPageId(entryOffsets.size() - 2));
                    deleteEntryAt(entryOffsets.size() - 2);
                    table.pageFile.writePage(this, readerLocal);
                }
                childPageId = lastChildPage;
            }

            IndexPage childPage = PageFile.loadIndexPage(childPageId, this, table, readerLocal);
            result = childPage.insertEntry(entryData, block, info, table, readerLocal);

            // A split child returns [left key with old page, right key with new page]. The left
            // half keeps the child's page number, so the entry that pointed to it must now carry
            // the left key, with the right key added after it.
            if (result != null) {
                if (childPageId == lastChildPage) { //leaf / right page accept splitted key directly
                    // The new right page becomes the rightmost child, and the left key joins as an
                    // ordinary entry at i, the end of this page.
                    setLastChildPage(ByteConverter.readInt(result[1], result[1].length - 4, 4));
                    result = splitPage(i, result[0], info, table, readerLocal);
                } else {
                    byte[] rkey = i == 0 ? result[0] : compressKey(result[0], table, readerLocal);
                    // Replacing entry i in place only needs the growth, rkey length minus the old
                    // entry length, to fit; a first entry on a compressed page always takes the
                    // removal path, since entry 0 must stay whole.
                    if (i == 0 && prefixLength != 0 || rkey.length - (entryOffsets.get(i + 1) - entryOffsets.get(i)) > freeSpace) {
                        //insert result[1], try to revoke left new
                        removeEntry(i);
                        // The right key goes in at i first; when that needs no split, the left key
                        // then goes in front of it at i.
                        byte[][] tmp = splitPage(i, result[1], info, table, readerLocal);
                        if (tmp == null) //fits without a split
                            result = splitPage(i, result[0], info, table, readerLocal);
                        else {
                            IndexPage childPage2 = PageFile.loadIndexPage(ByteConverter.readInt(tmp[0], tmp[0].length - 4, 4), this, table, readerLocal);
                            // count restores how many entries the left half held before its last
                            // one moved into lastChildPage, deciding which half position i falls
                            // in; the right half receives it at i - count.
                            int count = childPage2.entryOffsets.size() - 1;
                            if (childPage2.getPageType() == 3 && childPage2.lastChildPage > 0)
                                ++count;
                            if (count >= i) //locate in first half
                                childPage2.splitPage(i, result[0], info, table, readerLocal);
                            else //locate in second half
                                PageFile.loadIndexPage(ByteConverter.readInt(tmp[1], tmp[1].length - 4, 4), this, table, readerLocal)
                                        .splitPage(i - count, result[0], info, table, readerLocal);
                            result = tmp;
                        }
                    } else {//try replacement directly
                        deleteEntryAt(i);
                        insertAt(i, rkey);
                        // The right key follows the replaced entry at i + 1 and may split this
                        // page.
                        result = splitPage(i + 1, result[1], info, table, readerLocal);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns result without the page prefix when it begins with it, otherwise the same array,
     * which splitPage detects by identity. When the key does not fit on an uncompressed page, a
     * prefix is first formed from the common start of the first and last keys.
     */
    private byte[] compressKey(byte[] result, Table table, EntryReader readerLocal) throws SQLException {
        if (freeSpace < result.length && prefixLength == 0) { //try prefix compression
            byte[] leftmost = readEntryKey(this, 0);
            byte[] rightmost = readEntryKey(this, entryOffsets.size() - 2);

            int largestPrefix;
            // Example: a 10-byte first key on a leaf with 8 shared bytes gives 8 + 4 > 10, so the
            // prefix drops to 4; type-3 pages use 7 instead of 4.
            for (largestPrefix = 0; leftmost.length > largestPrefix && rightmost.length > largestPrefix && leftmost[largestPrefix] == rightmost[largestPrefix]; ++largestPrefix) ;
            if (getPageType() == 4) {
                if (largestPrefix + 4 > leftmost.length)
                    largestPrefix -= 4;
            } else if (largestPrefix + 7 > leftmost.length)
                largestPrefix -= 7;
            // The cap matches the one-byte prefix length field written when isLevelNonZero(format)
            // is false.
            if (largestPrefix > 255 && isLevelZero(format))
                largestPrefix = 255;

            if (largestPrefix > 0)
                rebuildWithPrefix(leftmost, largestPrefix, table, readerLocal);
        }

        // Only keys longer than the prefix and starting with it are shortened; an equal-length key
        // stays whole.
        if (prefixLength > 0 && result.length > prefixLength &&
                ArrayUtil.compareBytesFrom(prefix, result, 0, prefixLength) == 0) {
            byte[] newResult = new byte[result.length - prefixLength];
            ArrayUtil.copyBytesInto(result, prefixLength, newResult, 0, newResult.length);
            result = newResult;
        }
        return result;
    }

    /**
     * Re-stores each entry after the first without its leading largestPrefix bytes and takes
     * prefix from leftmost, while entry 0 stays whole. Deleting from the end keeps the indices of
     * remaining entries unchanged.
     */
    private void rebuildWithPrefix(byte[] leftmost, int largestPrefix, Table table, EntryReader readerLocal) throws SQLException {
        RowList rows = new RowList(entryOffsets.size() - 1);
        for (int i = 1; i < entryOffsets.size() - 1; i++)
            rows.addRow(readEntryKey(this, i));

        for (int i = entryOffsets.size() - 2; i > 0; i--)
            deleteEntryAt(i);

        // deleteEntryAt resets prefixLength to 0 once only entry 0 remains, so the new length is
        // set after the deletions.
        setPrefixLength(largestPrefix);
        prefix = new byte[prefixLength];
        ArrayUtil.copyBytesInto(leftmost, 0, prefix, 0, prefixLength);
        for (int i = 0; i < rows.getSize(); i++) {
            byte[] entryBytes = rows.getRow(i);
            byte[] newEntry = new byte[entryBytes.length - prefixLength];
            ArrayUtil.copyBytesInto(entryBytes, prefixLength, newEntry, 0, newEntry.length);
            insertAt(i + 1, newEntry);
        }
        table.pageFile.writePage(this, readerLocal);
    }

    /**
     * Inserts result at position i, splitting the page when the compressed rkey does not fit, or
     * when a compressed page could not shorten it. Returns null without a split, else the two
     * separator keys that insertEntry hands upward.
     */
    private byte[][] splitPage(int i, byte[] result, ColumnInfo info, Table table, EntryReader readerLocal) throws SQLException {
        byte[] rkey = compressKey(result, table, readerLocal);
        if (freeSpace < rkey.length || prefixLength != 0 && rkey.length >= result.length) {//split it
            int iOldPage;
            // The root keeps its page number: its entries move to a new left page and the root is
            // rebuilt as parent below. Any other page becomes the left half in place, dropped from
            // the cache first.
            if (pageNumber == info.position) {
                iOldPage = FieldChecker.newPageNumber(info, table, readerLocal);
            } else {
                iOldPage = pageNumber;
                table.pageFile.uncachePage(this);
            }

            int iNewPage = FieldChecker.newPageNumber(info, table, readerLocal);
            int m = 0;
            // Inserting at the end, or a key that did not share the prefix, splits right at i;
            // otherwise in the middle, e.g. 9 entries split at 4.
            if (i == entryOffsets.size() - 1 || prefixLength > 0 && result == rkey)
                m = i;
            else
                m = (entryOffsets.size() - 1) / 2;

            // Example: if entry m starts at 4000 and a 120-byte key would reach 4096 on such a
            // page, m drops by one and is tested again, never below i.
            if (i < m) {
                // Move m so the half that receives the new key fits. The left half must end below
                // pageSize, and the right half must fit within the free space of an empty page.
                while (i < m && entryOffsets.get(m) + (i == m ? result : rkey).length >= pageSize)
                    --m;
            } else {
                // rightThresh is the entry area of an empty page; m grows until the bytes from
                // entry m to the end plus the key fit below it.
                int rightThresh;
                rightThresh = pageSize - (isLevelZero(format) ? 248 : 480);
                int end = entryOffsets.get(entryOffsets.size() - 1);
                while (i >= m && end - entryOffsets.get(m) + (i == m ? result : rkey).length >= rightThresh)
                    ++m;
            }

            // The left page keeps the old prev link and points next to the new right page; it
            // keeps the prefix length unless no old entries go to it.
            byte[] leftBytes = buildPage(table, getPageType(), prevPage, iNewPage, 0,
                    m == 0 ? 0 : prefixLength, this.updateCount);
            table.pageFile.writePageBytes(iOldPage, leftBytes, readerLocal);
            IndexPage leftPage = PageFile.loadIndexPageUnref(iOldPage, this, table, readerLocal);
            int j = 0;
            for (; j < m; j++) {
                // When the new key becomes entry 0, the old entry 0 is copied without its first
                // prefixLength bytes.
                if (j == 0 && i == 0) {
                    leftPage.insertBytesAt(j, pageData,
                            entryOffsets.get(j) + prefixLength,
                            (entryOffsets.get(j + 1) - entryOffsets.get(j)) - prefixLength);
                } else
                    leftPage.insertBytesAt(j, pageData,
                            entryOffsets.get(j),
                            entryOffsets.get(j + 1) - entryOffsets.get(j));
            }
            // The right page sits between the left page and the old next page and inherits
            // lastChildPage; it is uncompressed when no old entries move to it.
            byte rightBytes[] = buildPage(table, getPageType(), iOldPage, nextPage, lastChildPage,
                    m == entryOffsets.size() - 1 ? 0 : prefixLength, this.updateCount);
            table.pageFile.writePageBytes(iNewPage, rightBytes, readerLocal);
            IndexPage rightPage = PageFile.loadIndexPageUnref(iNewPage, this, table, readerLocal);
            // With m equal to the entry count, every old entry stays on the left page.
            if (m != entryOffsets.size() - 1) {
                j = m;
                // Entry m becomes the right page's first entry, which must be whole, so its full
                // key is written; when the new key lands at m it takes that place and entry m is
                // copied as stored.
                if (i != m) {
                    rightPage.insertAt(0, readEntryKey(this, m));
                    ++j;
                }
                for (; j < entryOffsets.size() - 1; j++)
                    rightPage.insertBytesAt(j - m, pageData,
                            entryOffsets.get(j),
                            entryOffsets.get(j + 1) - entryOffsets.get(j));
            }

            // A new first entry on either page is inserted whole (result); elsewhere the
            // compressed rkey is used.
            if (i < m || m == 0)
                leftPage.insertAt(i, i == 0 ? result : rkey);
            else
                rightPage.insertAt(i - m, i == m ? result : rkey);

            // Reading entry 0 reloads each half's in-memory prefix, because the halves were parsed
            // while still empty.
            if (leftPage.prefixLength > 0)
                readEntryKey(leftPage, 0);

            if (rightPage.prefixLength > 0)
                readEntryKey(rightPage, 0);

            // Both maxima are read before last entries move into lastChildPage below, since
            // readLastPage reads the last entry when lastChildPage is 0.
            byte[] leftMaximumKey = leftPage.readLastPage(table, readerLocal);
            byte[] rightMaximumKey = rightPage.readLastPage(table, readerLocal);

            if (leftPage.getPageType() == 3 && leftPage.lastChildPage == 0) { //last entry becomes the last child link
                leftPage.setLastChildPage(leftPage.getChildPageId(leftPage.entryOffsets.size() - 2));
                leftPage.deleteEntryAt(leftPage.entryOffsets.size() - 2);
            }
            if (rightPage.getPageType() == 3 && rightPage.lastChildPage == 0) { //last entry becomes the last child link
                rightPage.setLastChildPage(rightPage.getChildPageId(rightPage.entryOffsets.size() - 2));
                rightPage.deleteEntryAt(rightPage.entryOffsets.size() - 2);
            }

            table.pageFile.writePage(leftPage, readerLocal);
            table.pageFile.writePage(rightPage, readerLocal);

            // The root is rebuilt as an empty type-3 page whose last child is the new right page,
            // then gets one entry: the left page's highest key pointing at iOldPage.
            if (pageNumber == info.position) {//replace old root page
                byte[] parentBytes = buildPage(table, (byte) 3, 0, 0, iNewPage, 0, ++updateCount);
                table.pageFile.writePageBytes(pageNumber, parentBytes, readerLocal);
                table.pageFile.uncachePage(this);
                pageData = parentBytes;
                parseHeader();

                insertAt(0, appendPageId(leftMaximumKey, iOldPage));
                table.pageFile.writePage(this, readerLocal);
            } else if (nextPage > 0) {
                // The old next sibling must now point back to the new right page.
                IndexPage rightPage1 = PageFile.loadIndexPageUnref(nextPage, this, table, readerLocal);
                rightPage1.setPrevPage(iNewPage);
                rightPage1.visitPage(table.pageFile, readerLocal);
            }
            return new byte[][]{
                    appendPageId(leftMaximumKey, iOldPage),
                    appendPageId(rightMaximumKey, iNewPage)
            };
        } else {
            if (prefixLength != 0 && i <= 0) {//new key becomes the uncompressed first entry
                byte[] leftMin = readEntryKey(this, i);
                // deleteEntryAt can clear the prefix length when few entries remain, so it is
                // saved and restored; the old first key then goes back compressed behind the new
                // whole key.
                int keptPrefixLength = prefixLength;

                deleteEntryAt(i);
                setPrefixLength(keptPrefixLength);
                insertAt(i, compressKey(leftMin, table, readerLocal));
                insertAt(i, result);
            } else
                insertAt(i, rkey);

            table.pageFile.writePage(this, readerLocal);
            return null;
        }
    }

    /**
     * Returns a copy of rowKey four bytes longer, ending in pageId, the form parent entries and
     * split results use.
     */
    private static byte[] appendPageId(byte[] rowKey, int pageId) {
        int newLength = rowKey.length + 4;
        byte[] newKey = ArrayUtil.copyBytesRange(rowKey, 0, rowKey.length, newLength);
        ByteConverter.writeValue(pageId, newKey, newLength - 4, 4);

        return newKey;
    }

    private void insertAt(int entryIndex, byte[] buffer) {
        insertBytesAt(entryIndex, buffer, 0, buffer.length);
    }

    /**
     * Inserts k bytes of source from j as new entry i, moving later entries right. Example:
     * offsets [248, 256, 264] and 4 bytes at i = 1: bytes 256..264 move to 260..268, offsets
     * become [248, 260, 268], then 256 is inserted, giving [248, 256, 260, 268]. Callers such as
     * splitPage decide whether the bytes fit.
     */
    private void insertBytesAt(int i, byte[] source, int j, int k) {
        freeSpace -= k;
        ByteConverter.writeIntLE(freeSpace, pageData, 2, 2);

        int end = entryOffsets.get(i);
        int last = entryOffsets.get(entryOffsets.size() - 1);
        if (last > end)
            NumberCodec.copyBytes(pageData, end, end + k, last - end);

        ArrayUtil.copyBytesInto(source, j, pageData, end, k);
        for (int l = i; l < entryOffsets.size(); l++)
            entryOffsets.set(l, entryOffsets.get(l) + k);


        entryOffsets.insert(i, end);
        updateBitmap();
    }

    /**
     * Rebuilds the bitmap from entryOffsets, the inverse of parseHeader's loop: with start 248,
     * offset 256 sets bit 0 of the byte after bmpStart. The first offset, the area start, is never
     * marked.
     */
    private void updateBitmap() {
        byte pageBytes[] = pageData;

        int off, bmpStart, bmpEnd;
        if (isLevelZero(format)) {
            off = 248;
            bmpStart = 22;
            bmpEnd = 248;
        } else {
            off = 480;
            bmpStart = 27;
            bmpEnd = 480;
        }

        for (int j = bmpStart; j < bmpEnd; j++)
            pageBytes[j] = 0;

        for (int j = 1; j < entryOffsets.size(); j++) {
            int i2 = entryOffsets.get(j) - off;
            pageBytes[bmpStart + i2 / 8] |= 1 << i2 % 8;
        }
    }

    /**
     * Removes the leaf entry whose key matches values and whose row pointer equals key, returning
     * whether one was removed. On the way up, a child left with no entries and no lastChildPage is
     * unlinked from its siblings, passed to FieldChecker.checkPage, and its parent entry removed.
     */
    protected boolean deleteKey(EncodedKeyValues values, byte[] key, PstBlock block,
                                ColumnInfo info, Table table, EntryReader readerLocal) throws SQLException {

        int i = 0;
        int max = entryOffsets.size() - 1;
        if (prefixLength == 0) {
            i = ArrayUtil.binarySearchIndexedUpperInclusive(pageData, 0, max, this, values.encodedValues[0]);
            if (i < 0)
                i = -1 - i;
            // With info.dirty only the located entry is tried.
            if (info.dirty) {
                if (i < max)
                    max = i + 1;
            }
        }
        for (int j = i; j < max; j++) {
            loadEntryInfo(block, table, info, prefix, this, j);
            int rangeResult = findKeyMatch(block.data, block.start, block.total, values.encodedValues, values.type);

            if (getPageType() == 4) {
                if ((rangeResult & 2) != 0)
                    break;
                // A key match alone is not enough: the trailing bytes must hold the same
                // three-byte row page and one-byte row offset as key.
                if ((rangeResult & 1) != 0 &&
                        Table.toPageNumber(key) == ByteConverter.readInt(block.data, block.end, 3) &&
                        Table.getRowOffset(key) == (block.data[block.end + 3] & 0xFF)) {
                    removeEntry(j);
                    table.pageFile.writePage(this, readerLocal);
                    return true;
                }
            } else {
                int childPageId = ByteConverter.readInt(block.data, block.end, 4);
                // The child is entered unless this entry reports the key lies before it.
                if ((rangeResult & 4) == 0) {
                    IndexPage childPage = PageFile.loadIndexPage(childPageId, this, table, readerLocal);
                    if (childPage.deleteKey(values, key, block, info, table, readerLocal)) {
                        if (childPage.entryOffsets.size() == 1 && childPage.lastChildPage == 0) {
                            removeEntry(j);

                            if (childPage.prevPage > 0) {
                                IndexPage prePage = PageFile.loadIndexPageUnref(childPage.prevPage, this, table, readerLocal);
                                prePage.setNextPage(childPage.nextPage);
                                prePage.visitPage(table.pageFile, readerLocal);
                            }
                            if (childPage.nextPage > 0) {
                                IndexPage nextPage = PageFile.loadIndexPageUnref(childPage.nextPage, this, table, readerLocal);
                                nextPage.setPrevPage(childPage.prevPage);
                                nextPage.visitPage(table.pageFile, readerLocal);
                            }

                            FieldChecker.checkPage(childPage, info, table, readerLocal);

                            if (pageNumber == info.position && entryOffsets.size() == 1 && lastChildPage == 0) { //empty index: root becomes a leaf page
                                pageData[0] = 4;
                            }
                            table.pageFile.writePage(this, readerLocal);
                        }
                        return true;
                    }
                }
                // A bit-2 result means later entries and lastChildPage lie past the key as well.
                if ((rangeResult & 2) != 0)
                    return false;
            }
        }
        if (lastChildPage != 0) {
            IndexPage lastPage = PageFile.loadIndexPage(lastChildPage, this, table, readerLocal);
            if (lastPage.deleteKey(values, key, block, info, table, readerLocal)) {
                if (lastPage.entryOffsets.size() == 1 && lastPage.lastChildPage == 0) {
                    // With no entries left, or on a type-4 page, the link is cleared; otherwise
                    // the last entry's child becomes lastChildPage with no next sibling, and that
                    // entry is removed.
                    if (entryOffsets.size() == 1 || getPageType() == 4) {
                        setLastChildPage(0);
                    } else {
                        setLastChildPage(getChildPageId(entryOffsets.size() - 2));

                        IndexPage broPage = PageFile.loadIndexPageUnref(getChildPageId(entryOffsets.size() - 2), this, table, readerLocal);
                        //the new last child has no next sibling
                        broPage.setNextPage(0);
                        broPage.visitPage(table.pageFile, readerLocal);
                        deleteEntryAt(entryOffsets.size() - 2);
                    }
                    // The emptied page is spliced out of the sibling chain from both sides.
                    if (lastPage.prevPage > 0) {
                        IndexPage preBroPage = PageFile.loadIndexPageUnref(lastPage.prevPage, this, table, readerLocal);
                        preBroPage.setNextPage(lastPage.nextPage);
                        preBroPage.visitPage(table.pageFile, readerLocal);
                    }
                    if (lastPage.nextPage > 0) {
                        IndexPage postBroPage = PageFile.loadIndexPageUnref(lastPage.nextPage, this, table, readerLocal);
                        postBroPage.setPrevPage(lastPage.prevPage);
                        postBroPage.visitPage(table.pageFile, readerLocal);
                    }

                    FieldChecker.checkPage(lastPage, info, table, readerLocal);

                    if (pageNumber == info.position && entryOffsets.size() == 1 && lastChildPage == 0) { //empty index: root becomes a leaf page
                        pageData[0] = 4;
                    }
                    table.pageFile.writePage(this, readerLocal);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Before entry 0 of a compressed page is removed, entry 1 is rewritten whole, ending where it
     * did, over the tail of entry 0. Example: prefix 3, entry 0 at 480..490, entry 1 at 490..495:
     * entry 1 becomes 487..495 with its 8-byte key, and entry 0, now 480..487, is deleted.
     */
    private void removeEntry(int entryIndex) throws SQLException {
        if (prefixLength > 0 && entryIndex == 0) { //next entry takes over the prefix
            if (entryOffsets.size() > 2) {
                byte[] bytes = readEntryKey(this, entryIndex + 1);
                entryOffsets.set(entryIndex + 1, entryOffsets.get(entryIndex + 1) - prefixLength);
                ArrayUtil.copyBytesTo(bytes, pageData, entryOffsets.get(entryIndex + 1));
            }
        }
        deleteEntryAt(entryIndex);
    }

    /**
     * Removes entry entryIndex and closes the gap. Example: offsets [248, 256, 260, 268] without
     * entry 1: bytes 260..268 move to 256..264 and the offsets become [248, 256, 264]. Unlike
     * removeEntry, the following entry's bytes are left as stored.
     */
    private void deleteEntryAt(int entryIndex) {
        freeSpace += entryOffsets.get(entryIndex + 1) - entryOffsets.get(entryIndex);
        ByteConverter.writeIntLE(freeSpace, pageData, 2, 2);

        int i = entryOffsets.get(entryIndex);
        int j = entryOffsets.get(entryIndex + 1);
        int k = entryOffsets.get(entryOffsets.size() - 1);
        if (k > j)
            NumberCodec.copyBytes(pageData, j, i, k - j);

        for (int l = entryIndex + 1; l < entryOffsets.size(); l++)
            entryOffsets.set(l, entryOffsets.get(l) - (j - i));


        entryOffsets.removeAt(entryIndex);
        updateBitmap();

        // With one entry or none left there is nothing to share, so the prefix length returns to 0
        // in both the field and the header.
        if (prefixLength > 0 && entryOffsets.size() <= 2) { //remove compression
            setPrefixLength(0);
        }
    }
}
