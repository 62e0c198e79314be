/*
 * Reads and changes the rows of one fixed-size data page, and converts single column values
 * between Java objects and their stored bytes. The page holds a header, then a table of two-byte
 * slots growing upward, while row bytes are packed downward from the page end, so row i spans from
 * its slot offset up to the offset of row i-1, or up to the page end for row 0. readHeader sets
 * rowCount and rowOffsetsStart, and every slot helper below depends on them. insertRecord,
 * replaceRecord and updateRecord re-read the page through commit, and these and pack change an
 * array taken from ArrayUtil.copyOf before any PageFile.writePage call. Row parsing stores column
 * positions in a RecordCursorState; decodeValue, readMemo and decodeNumeric turn byte ranges into
 * values, and encodeValue, encodeColumn and encodeNumeric go the other way.
 */
package com.valsalia.sql.access;

import com.valsalia.codec.NumberCodec;
import com.valsalia.concurrent.EntryReader;
import com.valsalia.concurrent.ByteRange;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.CipherDefaults;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlDateUtil;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.ReadOnlyBlob;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.util.Date;
import java.util.HashSet;

/**
 * A page whose fields mirror its header: readHeader sets rowCount, freeSpace and rowOffsetsStart,
 * the writers keep them in step, and readHeader rejects a page whose getPageType() is not 1.
 */
class PageLoader extends AccessPage
{
    /**
     * Number of slots in the slot table, deleted slots included; the slot helpers take indexes
     * below it.
     */
    int rowCount;
    /**
     * Bytes between the end of the slot table and the lowest row; an insert needs 2 bytes more
     * than the row length, for the new slot.
     */
    int freeSpace;
    /**
     * Four-byte value read from header offset 4; newPageImage writes the table's page number there
     * for a non-empty page.
     */
    int pageOwner;
    /**
     * Byte offset of slot 0, right after the two-byte row count: 10 when the format is level zero,
     * 14 otherwise.
     */
    int rowOffsetsStart;

    /**
     * Count of live slots, or -1 when unknown; filled by countLiveRowsUpTo, moved by one on
     * inserts and deletes, and reset to -1 by commit.
     */
    protected int cachedLiveRows = -1;

    /**
     * The low 13 bits of a slot hold the row offset, so offsets reach at most 8191; bit 0x8000
     * marks a deleted row and bit 0x4000 a row that holds a pointer to a row elsewhere.
     */
    private static final int OFFSET_MASK = 0x1FFF;

    protected PageLoader(AccessPage p, int pageNumber, byte[] pageData) throws SQLException
    {
        super(p, pageNumber, pageData);
    }

    /**
     * Re-reads the page and its header only when pageFile.source has a lockStore, then drops the
     * live-row cache, since the slots may have changed; with no lock store the page in memory is
     * used as it is.
     */
    protected void commit(PageFile pageFile,EntryReader i) throws SQLException
    {
        if (pageFile.source != null && pageFile.source.lockStore != null)
        {
            pageFile.rereadPage(this,i);
            readHeader();

            cachedLiveRows = -1;
        }
    }

    protected void readHeader() throws SQLException
    {
        // The type must be 1, the value newPageImage puts at byte 0.
        if (getPageType() != 1)
            throw SQLState.SQLException("An invalid Access data page "+pageNumber,139264);

        // Two-byte free space at offset 2 and four-byte owner at offset 4, both little-endian.
        freeSpace = ByteConverter.readIntLE(pageData,2,2);
        pageOwner = ByteConverter.readIntLE(pageData,4,4);

        int pos = 8;
        // Formats above level zero carry four more header bytes before the row count.
        if (isLevelNonZero(this.format))
            pos += 4;

        rowCount = ByteConverter.readIntLE(pageData,pos,2);
        pos += 2;

        rowOffsetsStart = pos;

        // i is the first byte after the slot table and j the lowest row offset, or the page size
        // when there are no rows; e.g. 3 rows at level zero end the table at 16, and a lowest row
        // at 4000 gives 3984 free bytes.
        int	i = getOffsetSlot(rowCount);
        int	j = getRecordStart(rowCount);

        if (freeSpace != (j - i))
        {// keep the free space consistent with the slot table
            freeSpace = j - i;
        }
    }

    /**
     * Live rows over the whole slot table, served from the cache after the first call.
     */
    protected int countLiveRows()
    {
        return countLiveRowsUpTo(rowCount-1);
    }

    /**
     * Keeps a known cached count in step with one insert or delete; an unknown count of -1 stays
     * unknown and is computed on the next full count.
     */
    private void adjustCachedCount(boolean higher)
    {
        if (cachedLiveRows>=0)
        {
            if (higher)
                ++cachedLiveRows;
            else
                --cachedLiveRows;
        }
    }

    protected int countLiveRowsUpTo(int max)
    {
        // A max past the table is clamped, so any max at or above rowCount-1 takes the cached
        // path; with no rows max becomes -1 and the count is 0.
        if (max>=rowCount)
            max = rowCount-1;

        if (max==rowCount-1)
        {// up to all rows.
            synchronized (this)
            {// synchronized for cachedLiveRows changes
                if (cachedLiveRows < 0)
                {
                    cachedLiveRows = 0;
                    for (int i=0;i<=max;i++)
                    {
                        if ((getRawOffset(i) & 0x8000) == 0)
                            cachedLiveRows++;
                    }
                }
            }
            return cachedLiveRows;
        }

        // A partial count is recomputed on every call and never cached; e.g. max 2 with slots 0
        // and 2 live and slot 1 deleted returns 2.
        int count = 0;
        for (int i=0;i<=max;i++)
        {
            if  ( (getRawOffset(i) & 0x8000) == 0)
                ++count;
        }
        return count;
    }

    /**
     * Precondition: 0 <= i < rowCount, since no range check is made here.
     */
    protected boolean isLiveRow(int i)
    {
        return (getRawOffset(i) & 0x8000) == 0;
    }

    protected static byte[] newPageImage(Table t,boolean isEmptyPage)
    {
        // Builds a fresh page image: zeros except the type byte, byte 1, the owner or marker
        // bytes, a zero row count and the free space.
        byte[] b = new byte[t.pageSize];
        b[0] = 1;
        b[1] = 0x01;
        // An empty page gets the four marker bytes at offset 4 in place of the table's page
        // number.
        if (isEmptyPage)
        {
            b[4] = (byte)'L';
            b[5] = (byte)'V';
            b[6] = (byte)'A';
            b[7] = (byte)'L';
        }else
        {
            ByteConverter.writeIntLE(t.pageNumber,b,4,4);
        }

        int pos = 8;
        if (isLevelNonZero(t.format))
            pos += 4;

        ByteConverter.writeIntLE(0,b,pos,2);// Row count.
        pos += 2;

        // Free space is everything after the header, e.g. 4096 - 10 = 4086 for a 4096-byte page at
        // level zero, since there are no slots or rows yet.
        ByteConverter.writeIntLE(b.length-pos,b,2,2);// Free space.

        return b;
    }

    /**
     * Loads the data page through PageFile and returns the bytes of row index, or null when that
     * row is deleted or out of range.
     */
    protected static byte[] readRecord(int pageNumber,int index,PageFile pageFile,EntryReader entryReader) throws SQLException
    {
        return readRecordFrom(pageNumber,index,false,pageFile,pageFile,entryReader);
    }

    private static byte[] readRecordFrom(int pageNumber,int index,boolean deletedOK,AccessPage fromPage,PageFile pageFile,EntryReader entryReader) throws SQLException
    {
        // deletedOK is passed on so an overflow target, which is stored with the deleted bit, can
        // still be read.
        return PageFile.loadDataPage(pageNumber,fromPage,pageFile,entryReader).readRecordData(index,deletedOK,pageFile,entryReader);
    }

    protected byte[] readRecordBytes(int index,PageFile pageFile,EntryReader entryReader) throws SQLException
    {
        return readRecordData(index,false,pageFile,entryReader);
    }

    private byte[] readRecordData(int index,boolean deletedOK,PageFile pageFile,EntryReader entryReader) throws SQLException
    {
        if (index < 0 || index >= rowCount)
            return null;

        int	flags = getRawOffset(index);

        if  (	(flags & 0x8000) != 0
                &&  !deletedOK)
            return null;

        // offset is the row's lowest byte and end the bound given by the previous slot, so the row
        // is pageData[offset, end).
        int offset = flags & OFFSET_MASK;

        int end = getRecordStart(index);

        try{

            if ((flags & 0x4000) != 0)
            {// the slot points to an overflow record
                // A pointer needs 4 bytes: the target row index in byte 0 and a three-byte
                // little-endian page number in bytes 1 to 3; the target is read with deletedOK
                // true and may itself be a pointer.
                if ((end - offset) >= 4)
                {
                    return readRecordFrom(
                            ByteConverter.readIntLE(pageData,
                                    offset+1, 3),
                            (pageData[offset] & 0xFF),true,
                            this,pageFile,entryReader);
                }else if (end == offset)
                {
                    return null;
                }
                return null;

            }

            // A plain row is returned as its byte range, e.g. offset 3850 and end 3900 give 50
            // bytes.
            return ArrayUtil.subBytes(pageData,offset,end - offset);

        }catch(ArrayIndexOutOfBoundsException e)
        {
            // Reads past the array from a broken slot are reported with absolute file positions,
            // page number times page size plus the offset, e.g. page 3 of 4096 bytes at offset 100
            // gives 12388.
            throw SQLState.SQLException("Please email us invalid overflow data from "+
                    (pageNumber * this.pageSize + offset)+" to "+
                    (pageNumber * this.pageSize + end)+" in "+
                    entryReader+". If possible, you can email us data from "+
                    (pageNumber * this.pageSize)+" to "+
                    ((pageNumber+1) * this.pageSize),
                    e,139264);
        }
    }

    /**
     * Despite its name, removes row index: returns its bytes as they were, sets its slot to
     * deleted with a zero length, and closes the gap by moving the rows below it upward; returns
     * null when the row is already deleted.
     */
    protected byte[] updateRecord(int index,Table t,EntryReader entryReader) throws SQLException
    {
        int offset = getRawOffset(index);

        if ((offset & 0x8000) != 0)
        {
            return null;
        }

        // The page is re-read after the copy, and the deleted bit is checked again because the
        // re-read page may differ.
        pageData = ArrayUtil.copyOf(pageData);// Copy on write page!

        commit(t.pageFile,entryReader);// Re-read the page if needed.

        offset = getRawOffset(index);

        if ((offset & 0x8000) != 0)
        {
            return null;
        }

        // Read before the slot changes; for an overflow slot the bytes come from the target row,
        // not from the pointer.
        byte[] record = readRecordBytes(index,t.pageFile,entryReader);

        // Mark it as deleted (deleted and overflow flags).
        int end = getRecordStart(index);

        // Setting the offset to end gives the row a length of 0, and getRecordStart(index+1) will
        // then read end, the top of the freed range.
        ByteConverter.writeIntLE(0xC000 | end,pageData,
                getOffsetSlot(index),2);

        adjustCachedCount(false);

        offset &= OFFSET_MASK;

        // Example: a row at [3000,3100) frees 100 bytes.
        int sizeDiff = end - offset;

        if (sizeDiff > 0)
        {// space was freed
            // Add new free space to free space count of page.
            freeSpace += sizeDiff;
            ByteConverter.writeIntLE(freeSpace,pageData,2,2);

            // shift other records up.
            int end2, off2  = offset;
            // off2 and end2 carry the old bounds of row i from one pass to the next, because slot
            // i-1 has already been rewritten and no longer gives them; e.g. with 100 freed, row
            // index+1 at [2950,3000) moves to [3050,3100).
            for (int i = index + 1; i<rowCount; i++)
            {
                end2 = off2;
                off2 = getRecordEnd(i);

                int sizeCopy = end2-off2;
                if (sizeCopy > 0)
                {
                    NumberCodec.copyBytes(pageData,off2,off2 + sizeDiff,end2-off2);// shift it up.
                }
                // The row keeps its flag bits and gets its new offset.
                ByteConverter.writeIntLE(getRecordFlags(i) | (off2 + sizeDiff),pageData,getOffsetSlot(i),2);

                int combined = end2 + off2;
            }

            // The page is written only when bytes were freed.
            t.pageFile.writePage(this,entryReader);// Write changes immediately.
        }

        return record;
    }

    /**
     * PACK: drops the bytes of the deleted rows that are not in overflowRows (page << 8 | row of
     * the overflow rows that live rows point at), moves the other rows toward the page end in slot
     * order and zeroes the free gap. The slots stay, so every row keeps its number; a dropped row
     * keeps its flags with a length of 0, as updateRecord leaves it.
     *
     * @return the number of rows whose bytes were dropped; the page is written when it is above 0
     */
    protected int pack(java.util.Set<Integer> overflowRows,PageFile file,EntryReader entryReader) throws SQLException
    {
        byte[] packed = ArrayUtil.copyOf(pageData);// Copy on write page!
        // end walks down from the page end, and each kept row is placed right below the one before
        // it, in slot order.
        int end = pageSize, dropped = 0;
        for (int i = 0; i < rowCount; i++)
        {
            int flags = getRecordFlags(i);
            int offset = getRecordEnd(i);
            int length = getRecordStart(i) - offset;
            // The key has the same page << 8 | row layout as chainKey, e.g. page 5 row 3 gives
            // 1283.
            if ((flags & 0x8000) != 0 && length > 0 && !overflowRows.contains(pageNumber << 8 | i))
            {
                length = 0;
                ++dropped;
            }
            end -= length;
            // Lengths and offsets come from the old pageData and only the packed copy is written
            // to, so no source row is overwritten before it is copied.
            System.arraycopy(pageData,offset,packed,end,length);
            ByteConverter.writeIntLE(flags | end,packed,getOffsetSlot(i),2);
        }
        // When nothing was dropped the packed copy is discarded and the page stays as it was.
        if (dropped > 0)
        {
            int slotsEnd = getOffsetSlot(rowCount);
            // The gap between the slot table and the lowest kept row is zeroed and becomes the
            // free space.
            java.util.Arrays.fill(packed,slotsEnd,end,(byte)0);
            freeSpace = end - slotsEnd;
            ByteConverter.writeIntLE(freeSpace,packed,2,2);
            pageData = packed;
            file.writePage(this,entryReader);
        }
        return dropped;
    }

    protected byte[] insertRecord(byte[] record,boolean setLast,PageFile pageFile,EntryReader i) throws SQLException
    {
        // Re-reads the page first so the free space check sees the current slots.
        commit(pageFile,i);

        // Needs the row length plus 2 bytes for the new slot, e.g. a 50-byte row needs 52 free
        // bytes.
        if (freeSpace < 2+record.length)
            throw SQLState.SQLException("There is only free space "+freeSpace+" for inserting new row with length "+record.length+" into  Access data page "+pageNumber,139264);

        pageData = ArrayUtil.copyOf(pageData);// Copy on write page!

        // The new row goes right below the lowest row, or at the page end on an empty page; e.g. a
        // lowest row at 3900 and 50 bytes put it at 3850.
        int end = getRecordStart(rowCount);

        // Set start.
        end -= record.length;

        // With setLast the new slot carries the deleted bit, which keeps the row out of live
        // counts and plain reads; readRecordData reaches it only with deletedOK, as it does for
        // overflow targets.
        if (setLast)
        {
            ByteConverter.writeIntLE(end | 0x8000,pageData,getOffsetSlot(rowCount),2);
        }else
        {
            ByteConverter.writeIntLE(end,pageData,getOffsetSlot(rowCount),2);
            adjustCachedCount(true);
        }

        // Write data.
        System.arraycopy(record,0,pageData,end,record.length);

        freeSpace -= (2+record.length);
        ByteConverter.writeIntLE(freeSpace,pageData,2,2);

        ++rowCount;

        // The row count sits at 8 when format is 0 and at 12 otherwise.
        ByteConverter.writeIntLE(rowCount,pageData,(format == 0) ? 8 : 12,2);

        pageFile.writePage(this,i);// Write data.

        // The reference names this page and the new slot index, rowCount-1.
        return Table.makeRef(pageNumber,rowCount-1);
    }

    /**
     * Rewrites row index in place with record; returns -1 when the row is deleted and setLast is
     * false, 0 when the page lacks room for the growth, and 1 after the page is written.
     */
    protected int replaceRecord(int index,byte[] record,boolean setLast,boolean lookup,PageFile file,EntryReader entryReader) throws SQLException
    {
        commit(file,entryReader);

        int offset = getRawOffset(index);

        if ((offset & 0x8000) != 0 && !setLast)
        {
            return -1;
        }

        offset &= OFFSET_MASK;

        int end = getRecordStart(index);

        // Growth of the row: a positive value needs free space, a negative one frees it; e.g. 40
        // old bytes and 60 new give 20.
        int sizeDiff = record.length - (end - offset);

        if (freeSpace < sizeDiff)
            return 0;

        pageData = ArrayUtil.copyOf(pageData);// Copy on write page!

        // Set start.
        int start = end - record.length;

        if (sizeDiff != 0 && index < rowCount-1)
        {
            // Move the following records by sizeDiff.
            int off3  = getRecordEnd(rowCount-1);

            // Rows after index sit lower in the page, so the block from the lowest row up to this
            // row's old offset moves down by sizeDiff, or up when shrinking; the loop below then
            // reads each of their slots once before rewriting it.
            NumberCodec.copyBytes(pageData,off3,off3 - sizeDiff,offset - off3);
            // Set new record ends.
            for (int i = rowCount-1;i>index;i--)
            {
                ByteConverter.writeIntLE(getRecordFlags(i) |
                        (getRecordEnd(i) - sizeDiff),pageData,
                        getOffsetSlot(i),2);
            }
        }

        // Set offset with flags
        int slotValue = start;
        // setLast sets the deleted bit and lookup the pointer bit, so an overflow pointer row is
        // written with lookup true.
        if (setLast)
            slotValue |= 0x8000;

        if (lookup)
            slotValue |= 0x4000;

        // The slot gets start = end - record.length, so the row's top bound stays at end and rows
        // above it need no change.
        ByteConverter.writeIntLE(slotValue,pageData,getOffsetSlot(index),2);

        // Write data.
        System.arraycopy(record,0,pageData,start,record.length);

        // freeSpace only changes when the length did.
        if (sizeDiff != 0)
        {
            freeSpace -= sizeDiff;
            ByteConverter.writeIntLE(freeSpace,pageData,2,2);
        }

        file.writePage(this,entryReader);// Write changes immediately.

        return 1;
    }

    /**
     * Returns {target page, target row} for a live slot that has the pointer bit and at least 4
     * bytes; otherwise null.
     */
    protected int[] getOverflowPointer(int index)
    {
        if (index < 0 || index >= rowCount)
        {
            return null;
        }

        int	flags = getRawOffset(index);

        if ((flags & 0x8000) != 0)
        {
            return null;
        }

        int offset = flags & OFFSET_MASK;

        int end = getRecordStart(index);

        if ((flags & 0x4000) != 0 && (end - offset) >= 4)
        {
            return new int[]{ByteConverter.readIntLE(pageData,offset+1,3),
                    (pageData[offset] & 0xFF)};
        }
        return null;
    }

    /**
     * Bytes between the row's slot offset and the bound from the previous slot; 0 for a row
     * emptied by updateRecord.
     */
    protected int getRecordLength(int index)
    {
        return getRecordStart(index) - getRecordEnd(index);
    }

    /**
     * Despite the name, returns the row's lowest byte: its slot value masked to the offset bits.
     */
    private int getRecordEnd(int index)
    {
        int i = rowOffsetsStart +(index<<1);
        return ((((pageData[i] & 0xFF)+((pageData[i+1] & 0xFF)<<8)) & OFFSET_MASK));
    }

    private int getRecordFlags(int index)
    {
        int i = rowOffsetsStart +(index<<1);
        return ((pageData[i] & 0xFF) + ((pageData[i+1] & 0xFF)<<8)) & (~OFFSET_MASK);
    }

    /**
     * Despite the name, returns the row's upper bound: the page end for row 0, else the offset of
     * row index-1; called with rowCount it gives the lowest row on the page.
     */
    private int getRecordStart(int index)
    {
        return (index == 0) ? pageSize : getRecordEnd(index-1);
    }

    /**
     * The whole 16-bit little-endian slot value, flag bits included.
     */
    private int getRawOffset(int index)
    {
        index = rowOffsetsStart + (index<<1);
        return ((pageData[index] & 0xFF) + ((pageData[index+1] & 0xFF)<<8));
    }

    /**
     * Slot i is the 2 bytes at rowOffsetsStart + 2i.
     */
    private int getOffsetSlot(int index)
    {
        return rowOffsetsStart + (index<<1);
    }

    /**
     * A missing row buffer counts as null for every column.
     */
    protected static boolean isNullColumn(Table t,int index,byte[] buffer)
    {
        return (buffer == null) ? true : isNullColumnIn(t,index,buffer,0,buffer.length);
    }

    private static boolean isNullColumnIn(Table t,int index,byte[] buffer,int offset,int end)
    {
        // position is the row's leading column count, one byte at level zero and two otherwise,
        // and the null mask is the row's last (position+7)/8 bytes; e.g. 10 columns give a 2-byte
        // mask, and a 0 bit at column.ordinal means null.
        int position = isLevelNonZero(t.format) ? ByteConverter.readIntLE(buffer,offset,2) : (buffer[offset] & 0xFF);

        // Calculate from the end.
        offset = end - ((position + 7)/8);

        Column column = t.columns[index];

        // Read null flag.
        return (buffer[offset + column.ordinal/8] & (1 << (column.ordinal%8))) == 0;
    }

    /**
     * Decodes one column straight from a row laid out as column count, fixed data, variable data,
     * a downward table of variable offsets below the variable count, and the null mask at the end;
     * returns null for null columns, for columns the row predates and for columns it cannot place.
     */
    protected static Object readValue(int index,byte[] buffer,int offset,int end,Table t,EntryReader entryReader) throws SQLException
    {
        int start = offset,
                position = isLevelNonZero(t.format) ?
                        ByteConverter.readIntLE(buffer,offset,2) : (buffer[offset] & 0xFF);
        offset += isLevelNonZero(t.format) ? 2 : 1;

        // Start of fixed column data.
        int dataStart = offset;

        // Calculate from the end.
        offset = end - ((position + 7)/8);

        Column column = t.columns[index];
        // A column whose ordinal is not below the row's column count was added after the row was
        // written.
        if (column.ordinal >= position)
            return null;

        // Read null flag.
        if ((buffer[offset + column.ordinal/8] & (1 << (column.ordinal%8))) == 0)
        {// num flag is 0 => null
            return decodeValue(column,true,null,0,0,null,null,null);
        }

        // Read variable column count.
        int variableLength = 0;

        if (t.variableColumnCount > 0)
        {// one byte per entry at level zero, two otherwise
            if (isLevelNonZero(t.format))
            {
                offset -= 2;
                variableLength = ByteConverter.readIntLE(buffer,offset,2);
            }else
            {
                --offset;
                variableLength = (buffer[offset] & 0xFF);
            }
        }

        int varColOffset;
        // A column with autoIncrement set is read from the fixed area at dataStart + precision,
        // only when its dataType is below position minus variableLength; that case, and a
        // maxLength not below the variable count, end in the final return null.
        if (column.autoIncrement)
        {
            if (column.dataType < position - variableLength)
                return decodeValue(column,false,buffer,dataStart + column.precision,column.getStorageLength(),t,t,entryReader);
        }else if (column.maxLength >= variableLength)
        {

        }else
        {
            // Read variable lengths.
            int[] lengths = new int[column.maxLength+2];

            // Entries are read downward from just below the variable count; maxLength+2 of them
            // are read so that entries maxLength and maxLength+1 bound the value.
            if (t.variableColumnCount > 0)
            {// one byte per entry at level zero, two otherwise
                if (isLevelNonZero(t.format))
                {
                    for (int i=0;i<column.maxLength+2;i++)
                    {
                        offset -= 2;
                        lengths[i] = ByteConverter.readIntLE(buffer,offset,2);
                    }
                }else
                {
                    // At level zero each entry is one byte, so jump bytes sit below the count:
                    // high = (end-start-1)/256, e.g. 2 for a 600-byte row; ohigh is the first jump
                    // byte and olow the first entry, high bytes lower.
                    int high = (end - start - 1)/0x100;
                    int ohigh = offset = offset-1;
                    int olow = offset-high;

                    // high drops by one when (olow-start-variableLength)/256 is below it, and olow
                    // stays where it is.
                    if ((olow-start-variableLength)/0x100 < high)
                        high--;

                    // count the 256-byte jumps passed so far
                    int jumps = 0;
                    for (int i=0;i<column.maxLength+2;i++)
                    {
                        // Each jump byte holds the entry index from which another 256 is added;
                        // with jump bytes 3 and 5, entries 0 to 2 add 0, entries 3 and 4 add 256,
                        // and entries from 5 on add 512.
                        while (jumps < high && i == (buffer[ohigh - jumps] & 0xFF))
                            ++jumps;
                        lengths[i] = (buffer[olow - i] & 0xFF) + jumps*0x100;
                    }
                }
            }

            // Entries are offsets from the row start, so the value runs from entry maxLength to
            // entry maxLength+1.
            varColOffset = start + lengths[column.maxLength];

            return decodeValue(column,false,buffer,varColOffset,lengths[column.maxLength+1]-lengths[column.maxLength],
                    t,t,entryReader);
        }

        return null;
    }

    /**
     * Fills cs with one row's buffer, its column count and, per column, a null mark, byte position
     * and length, using the layout readValue reads; each offset entry is read once for all
     * columns.
     */
    protected static void parseRow(RecordCursorState cs,Table t,byte[] buffer,int offset,int end) throws SQLException
    {
        cs.buffer = buffer;
        cs.bufferOffset = offset;
        cs.count = end - offset;

        int start = offset,
                position = isLevelNonZero(t.format) ?
                        ByteConverter.readIntLE(buffer,offset,2) : (buffer[offset] & 0xFF);
        offset += isLevelNonZero(t.format) ? 2 : 1;


        // fillRow skips decoding when this is 0 or less.
        cs.position = position;

        // Start of fixed column data.
        int dataStart = offset;

        // Calculate from the end.
        offset = end - ((position + 7)/8);

        // Start of null flags.
        int flagsStart = offset;

        // Read variable column count.
        int variableLength = 0;

        if (t.variableColumnCount > 0)
        {// one byte per entry at level zero, two otherwise
            if (isLevelNonZero(t.format))
            {
                offset -= 2;
                variableLength = ByteConverter.readIntLE(buffer,offset,2);
            }else
            {
                --offset;
                variableLength = (buffer[offset] & 0xFF);
            }

            if (variableLength > t.nullBitCount)
                variableLength = 0;// ignore an implausible count
        }

        // A column with autoIncrement set must have a dataType below this bound to be read from
        // the fixed area.
        int fixedColumnsEnd = position - variableLength;

        // Read variable offsets.
        if (t.variableColumnCount > 0)
        {// one byte per entry at level zero, two otherwise
            if (isLevelNonZero(t.format))
            {
                // variableLength+1 entries are read, one more than the count, so the last variable
                // column also has an upper bound.
                for (int i=0;i<variableLength+1;i++)
                {
                    offset -= 2;
                    cs.offsets[i] = ByteConverter.readIntLE(buffer,offset,2);
                }
            }else
            {
                // Same jump-byte scheme as in readValue: one-byte entries, plus 256 for each jump
                // byte already passed.
                int high = (end - start - 1)/0x100;
                int ohigh = offset = offset-1;
                int olow = offset-high;

                if ((olow-start-variableLength)/0x100 < high)
                    high--;

                // count the 256-byte jumps passed so far
                int jumps = 0;
                for (int i=0;i<variableLength+1;i++)
                {
                    while (jumps < high && i == (buffer[ohigh - jumps] & 0xFF))
                        ++jumps;
                    cs.offsets[i] = (buffer[olow - i] & 0xFF) + jumps*0x100;
                }
            }
        }

        // Read flags.

        for (int i=0;i<t.columnCount;i++)
        {
            Column c = t.columns[i];

            // Columns at or past the row's column count, and any column not placed below, fall to
            // the null marking at the end of the loop.
            if  (c.ordinal < position)
            {
                // Apply null flag.
                cs.marked[i] = (buffer[flagsStart + c.ordinal/8] & (1 << (c.ordinal%8))) == 0;

                if (!cs.marked[i])
                {
                    // A fixed-area column takes its position from precision and its length from
                    // getStorageLength.
                    if (c.autoIncrement)
                    {
                        if (c.dataType < fixedColumnsEnd)
                        {
                            cs.positions[i] = dataStart + c.precision;
                            cs.lengths[i] = c.getStorageLength();
                            continue;
                        }
                    }else if (c.maxLength >= variableLength)
                    {

                    }else
                    {
                        // If the next entry is below this one the length is negative and the value
                        // takes the rest of the record; if that is negative too, the column is
                        // marked null. E.g. count 200, entry 150 and next entry 0 give length 50.
                        cs.positions[i] = start + cs.offsets[c.maxLength];
                        cs.lengths[i] = cs.offsets[c.maxLength + 1]-cs.offsets[c.maxLength];
                        if (cs.lengths[i] >= 0)
                            continue;
                        cs.lengths[i] = cs.count-cs.offsets[c.maxLength];// rest
                        if (cs.lengths[i] >= 0)
                            continue;
                    }
                }
            }
            // null
            cs.marked[i] = true;
            cs.positions[i] = 0;
            cs.lengths[i] = 0;
        }
    }

    /**
     * Decodes every column of row index into values; values keep their old contents when no row
     * was parsed, since loadRow leaves cs.position at 0.
     */
    protected void fillRow(Object[] values,RecordCursorState cs,int index,Table t,EntryReader i) throws SQLException
    {
        loadRow(cs,index,t,i);

        if (cs.position <= 0)
            return;

        // Convert values.
        for (int c=0;c<t.columnCount;c++)
        {
            // This page is passed as pageAlternative, whose format decides text decoding in
            // readMemo.
            values[c] = decodeValue(t.columns[c],cs.marked[c],cs.buffer,cs.positions[c],cs.lengths[c],this,t,i);
        }
    }

    /**
     * Parses row index into cs and returns true, or false for an out-of-range, deleted or
     * unreadable row; an overflow slot is followed to its target page.
     */
    protected boolean loadRow(RecordCursorState cs,int index,Table t,EntryReader i) throws SQLException
    {
        cs.closed = false;
        cs.position = 0;

        if (rowCount == 0 || index >= rowCount)
            return false;

        int flags = getRawOffset(index);

        if ((flags & 0x8000) != 0)
            return false;

        int offset = flags & OFFSET_MASK;

        int end = getRecordStart(index);

        try
        {

            if ((flags & 0x4000) == 0)
            {
                parseRow(cs,t,pageData,offset,end);
                return true;
            }

            // Overflow record.
            if ((end - offset) >= 4)
            {
                // The target page and row are kept in cs.pageLoader and cs.version, and the target
                // is read with deletedOK because it is stored with the deleted bit.
                cs.pageLoader = PageFile.loadDataPage(ByteConverter.readIntLE(pageData,offset+1,3),t,t.pageFile,i);
                cs.version = (pageData[offset] & 0xFF);
                byte[] buf = cs.pageLoader.readRecordData(
                        cs.version,true,t.pageFile,i);

                if (buf == null)
                    return false;

                // The target's bytes form their own buffer, so the positions in cs are relative to
                // buf, not to this page.
                parseRow(cs,t,buf,0,buf.length);
                return true;
            }

            if (end == offset)
            {
                return false;
            }

            return false;

        }catch(ArrayIndexOutOfBoundsException e)
        {
            // Same absolute-position report as in readRecordData.
            throw SQLState.SQLException("Please email us invalid data from "+
                    (pageNumber * this.pageSize + offset)+" to "+
                    (pageNumber * this.pageSize + end)+" in "+
                    i+". If possible, you can email us data from "+
                    (pageNumber * this.pageSize)+" to "+
                    ((pageNumber+1) * this.pageSize),
                    e,139264);
        }
    }

    /**
     * Turns the byte range [startIndex, startIndex+bytelLength) of a column into its Java value;
     * for BIT and BOOLEAN, isNull is the value itself.
     */
    protected static Object decodeValue(Column column,boolean isNull,byte[] buffer,int startIndex,
                                        int bytelLength,AccessPage pageAlternative,Table t,EntryReader entryReader) throws SQLException
    {
        switch(column.getType())
        {
            case Types.BIT:
            case Types.BOOLEAN:
                return isNull ? Boolean.FALSE : Boolean.TRUE;// bit values live in the null flags
        }

        if (isNull)
            return null;

        switch(column.getType())
        {
            // The stored double counts days: times 8.64E07 milliseconds per day, rounded by +.5,
            // minus the fixed offset, then passed through SqlDateUtil.toUtcMillis; e.g. 0.5 gives
            // 43,200,000 ms before the offset.
            case Types.TIMESTAMP:
                return ValueConverter.timestampFromMillis(
                        SqlDateUtil.toUtcMillis(
                                ((long)((
                                        Double.longBitsToDouble(ByteConverter.readLongLE(buffer,startIndex,bytelLength)))
                                        * 8.64E07+.5))
                                        - 2209161600000L));

            case 1112:// fixed point, four decimals
                if (bytelLength != 8)
                    return null;
                // Unscaled long with scale 4, e.g. 123456 gives 12.3456.
                return BigDecimal.valueOf(ByteConverter.readLongLE(buffer,startIndex,bytelLength), 4);

            case Types.TINYINT:
            case 1116:
                // Read unsigned, so byte 0xFF gives 255.
                return new Short((short)(buffer[startIndex] & 0xFF));
            case Types.SMALLINT:
                return new Short((short)ByteConverter.readIntLE(buffer,startIndex,2));
            case Types.INTEGER:
            case 1118:
                return ValueConverter.intObject(ByteConverter.readIntLE(buffer,startIndex,4));
            case Types.REAL:
                // A range outside the buffer gives null for floating values instead of an
                // exception.
                if (!(startIndex >= 0 && startIndex+bytelLength <= buffer.length))
                    return null;
                return new Float(
                        Float.intBitsToFloat(ByteConverter.readIntLE(buffer,startIndex,bytelLength)));
            case Types.DOUBLE:
                if (!(startIndex >= 0 && startIndex+bytelLength <= buffer.length))
                    return null;
                return new Double(
                        Double.longBitsToDouble(ByteConverter.readLongLE(buffer,
                                startIndex,bytelLength)));
            case Types.BINARY:
            case 1117:
                return ArrayUtil.subBytes(buffer,startIndex,bytelLength);
            case Types.LONGVARCHAR:
            case 1114:
                return readMemo(column,buffer,startIndex,bytelLength,pageAlternative,t,entryReader);
            case Types.VARBINARY:
                // a fixed-length binary value is padded with zero bytes
                if (column.autoIncrement)
                    return ArrayUtil.trimTrailingBytes(ArrayUtil.subBytes(buffer,startIndex,bytelLength),(byte)0);
                return ArrayUtil.subBytes(buffer,startIndex,bytelLength);

            case Types.VARCHAR:
            case Types.CHAR:
                // Level-zero text is returned as raw bytes, not as a String.
                if  (isLevelZero(t.format))
                    return ArrayUtil.subBytes(buffer,startIndex,bytelLength);

                return decodeText(buffer,startIndex,bytelLength,true);
            case Types.NUMERIC:
            case Types.DECIMAL:
                return decodeNumeric(buffer,startIndex,bytelLength,column.getScale());
        }

        throw SQLState.SQLException(
                "Unknown data type: "+column.getType(),139264);
    }

    /**
     * Decodes a value by SQL type alone, for dbLevel and encoding; unlike decodeValue, BIT reads
     * its bytes, text is trimmed of trailing spaces, and unknown types return bytes with trailing
     * zero bytes trimmed.
     */
    protected static Object decodeJdbcValue(int dbLevel,int sqlType,byte[] buffer,int startIndex,
                                            int bytelLength,String encoding) throws SQLException
    {
        switch(sqlType)
        {
            case Types.BIT:
            case Types.BOOLEAN:
                // Any non-zero value is true.
                return ((ByteConverter.readIntLE(buffer,startIndex, bytelLength)==0)?Boolean.FALSE:Boolean.TRUE);

            case Types.TIMESTAMP:
                return ValueConverter.timestampFromMillis(
                        SqlDateUtil.toUtcMillis(
                                ((long)((
                                        Double.longBitsToDouble(ByteConverter.readLongLE(buffer,startIndex,bytelLength)))
                                        * 8.64E07+.5))
                                        - 2209161600000L));

            case 1112:// fixed point, four decimals
                if (bytelLength != 8)
                    return null;
                long ltemp = ByteConverter.readLongLE(buffer,startIndex,bytelLength);
                // Goes through a double and then rounds half-even to 4 places; e.g. 123456 gives
                // 12.3456.
                BigDecimal result = new BigDecimal((double)ltemp/10000);
                return result.setScale( 4,BigDecimal.ROUND_HALF_EVEN );

            case Types.TINYINT:
            case 1116:
                return new Short((short)(buffer[startIndex] & 0xFF));
            case Types.SMALLINT:
                return new Short((short)ByteConverter.readIntLE(buffer,startIndex,2));
            case Types.INTEGER:
                return ValueConverter.intObject(ByteConverter.readIntLE(buffer,startIndex,4));
            case Types.REAL:
                if (!(startIndex >= 0 && startIndex+bytelLength <= buffer.length))
                    return null;
                return new Float(
                        Float.intBitsToFloat(ByteConverter.readIntLE(buffer,startIndex,bytelLength)));
            case Types.DOUBLE:
                if (!(startIndex >= 0 && startIndex+bytelLength <= buffer.length))
                    return null;
                return new Double(
                        Double.longBitsToDouble(ByteConverter.readLongLE(buffer,
                                startIndex,bytelLength)));
            case Types.BINARY:
            case 1117:
                return ArrayUtil.subBytes(buffer,startIndex,bytelLength);

            case Types.LONGVARCHAR:
            case Types.VARCHAR:
            case Types.CHAR:
                if  (isLevelZero(dbLevel))
                {
                    // A trimmed result that is the EMPTY_BYTES instance itself becomes null.
                    byte[] temp = ArrayUtil.trimTrailingBytes(ArrayUtil.subBytes(buffer,startIndex,bytelLength),(byte)' ');
                    if (temp == CipherDefaults.EMPTY_BYTES)
                        temp = null;
                    return ValueConverter.toStr(temp,encoding);
                }

                // Same rule above level zero, with chars and EMPTY_CHARS.
                char[] ret = ArrayUtil.trimTrailingChars(decodeChars(buffer,startIndex,bytelLength),' ');

                if (ret == CipherDefaults.EMPTY_CHARS)
                    return null;
                return ValueConverter.charsToString(ret);

        }

        return ArrayUtil.trimTrailingBytes(ArrayUtil.subBytes(buffer,startIndex,bytelLength),(byte)0);
    }

    /**
     * Appends one value to data as a two-byte little-endian length followed by that many bytes,
     * e.g. an INTEGER as length 4 and four bytes.
     */
    protected static void encodeValue(int dbLevel,int sqlType,GrowableByteArrayStream data,Object value,String encoding)
            throws SQLException
    {
        switch(sqlType)
        {
            case Types.BIT:
            case Types.BOOLEAN:
                data.writeShortLE(1);
                data.writeByte(ValueConverter.toBoolean(value) ? (byte)1 : (byte)0);
                return;

            case Types.TIMESTAMP:
                Date value2 = ValueConverter.toUtilDate(value,encoding);
                // A value that gives no date is written as length 0 with no bytes.
                if (value2 != null)
                {
                    long localMillis = SqlDateUtil.toLocalMillis(value2);
                    // A Time keeps only its fraction of the day, e.g. 06:00 gives 21,600,000 /
                    // 86,400,000 = 0.25; other dates add the fixed offset and divide by
                    // milliseconds per day, the inverse of the TIMESTAMP decode.
                    double temp = (value2 instanceof Time) ? (double)(localMillis%(1000*60*60*24))
                            / 8.64E07
                            : (double)(localMillis + 2209161600000L )
                            / 8.64E07;
                    data.writeShortLE(8);
                    data.writeLongLE(Double.doubleToLongBits(temp));
                }else
                    data.writeShortLE(0);
                return;

            case 1112:// fixed point, four decimals
                data.writeShortLE(8);
                // Scaled by 10000 and truncated by the cast, e.g. 1.23456 becomes 12345.
                double number = ValueConverter.toDouble(value,encoding,null) * 10000;
                data.writeLongLE((long)number);
                return;

            case Types.TINYINT:
            case 1116:
                data.writeShortLE(1);
                data.writeByte((byte)ValueConverter.toShort(value,encoding));
                return;
            case Types.SMALLINT:
                data.writeShortLE(2);
                data.writeShortLE(ValueConverter.toShort(value,encoding));
                return;
            case Types.INTEGER:
                data.writeShortLE(4);
                data.writeIntLE(ValueConverter.toInt(value,encoding));
                return;
            case Types.REAL:
                data.writeShortLE(4);
                data.writeIntLE(Float.floatToIntBits(ValueConverter.toFloat(value,encoding)));
                return;
            case Types.DOUBLE:
                data.writeShortLE(8);
                data.writeLongLE(Double.doubleToLongBits(ValueConverter.toDouble(value,encoding,null)));
                return;
            case Types.BINARY:
            case 1117:
                byte[] ret = ValueConverter.toByteArray(value,encoding);
                data.writeShortLE(ret == null ? 0 : ret.length);
                data.write(ret);
                return;
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
            case Types.CHAR:
                if  (isLevelZero(dbLevel))
                {
                    // Level-zero text is stored as bytes in encoding with trailing spaces trimmed.
                    byte[] temp = ArrayUtil.trimTrailingBytes(ValueConverter.toByteArray(value,encoding),(byte)' ');
                    data.writeShortLE(temp == null ? 0 : temp.length);
                    data.write(temp);
                    return;
                }

                byte[] temp = encodeText(ValueConverter.toStr(value,encoding));
                data.writeShortLE(temp == null ? 0 : temp.length);
                data.write(temp);
                return;
        }

        // Other types: raw bytes with trailing zero bytes trimmed.
        byte[] ret = ArrayUtil.trimTrailingBytes(ValueConverter.toByteArray(value,encoding),(byte)0);
        data.writeShortLE(ret == null ? 0 : ret.length);
        data.write(ret);
    }

    /**
     * Builds the stored bytes for one column value; a null result means the column is written as
     * null, and a result longer than a positive storage length is cut to it at the end of the
     * method.
     */
    protected static byte[] encodeColumn(Column column,Object value,AccessPage pageAlternative,String encoding) throws SQLException
    {
        if (value == null)
        {
            return null;
        }

        byte[] ret;

        switch(column.getType())
        {
            case Types.BIT:
            case Types.BOOLEAN:
                // True gives an empty array and false gives null, matching decodeValue, which
                // reads a bit column from its null mark alone.
                return ValueConverter.toBoolean(value)	? CipherDefaults.EMPTY_BYTES : null;

            case Types.TIMESTAMP:
                Date value2 = ValueConverter.toUtilDate(value,encoding);
                if (value2 != null)
                {
                    long localMillis = SqlDateUtil.toLocalMillis(value2);
                    double temp = (value2 instanceof Time) ? (double)(localMillis%(1000*60*60*24))
                            / 8.64E07
                            : (double)(localMillis + 2209161600000L )
                            / 8.64E07;
                    byte[] ret2 = new byte[8];
                    ByteConverter.writeLongLE(Double.doubleToLongBits(temp),ret2,0,8);
                    return ret2;
                }
                // A value that gives no date is stored as null.
                return null;

            case 1112:// fixed point, four decimals
                byte[] barray = new byte[8];
                // The value is scaled by 10000 and the rest is dropped, so 12.34567 is stored
                // as 123456.
                long number = (long)BigDecimal.valueOf(ValueConverter.toDouble(value, encoding,null)).movePointRight(4).doubleValue();
                ByteConverter.writeLongLE(number, barray, 0, barray.length);
                return barray;

            case Types.TINYINT:
            case 1116:
                // Only the low 8 bits of the short are kept.
                return new byte[]{(byte)ValueConverter.toShort(value,encoding)};

            case Types.SMALLINT:
                ret = new byte[2];
                ByteConverter.writeIntLE(ValueConverter.toShort(value,encoding),ret,0,ret.length);
                return ret;

            case Types.INTEGER:
            case 1118:
                ret = new byte[4];
                ByteConverter.writeIntLE(ValueConverter.toInt(value,encoding),ret,0,ret.length);
                return ret;

            case Types.REAL:
                ret = new byte[4];
                ByteConverter.writeIntLE(Float.floatToIntBits(ValueConverter.toFloat(value,encoding)),ret,0,ret.length);
                return ret;

            case Types.DOUBLE:
                ret = new byte[8];
                ByteConverter.writeLongLE(Double.doubleToLongBits(ValueConverter.toDouble(value,encoding,null)),ret,0,ret.length);
                return ret;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return encodeNumeric(value,encoding,column.getScale());

            case Types.VARBINARY:
            case Types.BINARY:
            case 1117:
                ret = ValueConverter.toByteArray(value,encoding);
                // For a column with autoIncrement set, a value shorter than getStorageLength is
                // widened to that length.
                if (column.autoIncrement && ret != null && ret.length < column.getStorageLength())
                {
                    // pad it to the fixed length
                    return ArrayUtil.copyBytesRange(ret,0,ret.length, column.getStorageLength());
                }
                break;
            case Types.LONGVARBINARY:
            case 1114:
                return ValueConverter.toByteArray(value,encoding);
            case Types.VARCHAR:
            case Types.CHAR:
                // Above level zero the chars go through encodeText with the column; at level zero
                // they become bytes in encoding.
                if (AccessPage.isLevelNonZero(pageAlternative.format))
                {
                    ret = encodeText(ValueConverter.toCharArray2(value,encoding),column);
                }else
                {
                    ret = ValueConverter.toByteArray(value,encoding);
                }
                if (column.autoIncrement && ret != null && ret.length < column.getStorageLength())
                {
                    //pad it with spaces, since it's a fixed length field
                    int len = ret.length;
                    byte[] padded = ArrayUtil.copyBytesRange(ret,0,ret.length, column.getStorageLength());
                    // Above level zero a space goes into every second byte from len, one per
                    // two-byte unit; e.g. 4 bytes padded to 10 get spaces at 4, 6 and 8.
                    if (AccessPage.isLevelNonZero(pageAlternative.format))
                    {
                        for (int i = len; i < padded.length; i += 2)
                        {
                            padded[i] = (byte)' ';
                        }
                    }else
                    {
                        for (int i = len; i < padded.length; i++)
                        {
                            padded[i] = (byte)' ';
                        }
                    }
                    return padded;
                }
                break;

            // Type -1: level zero keeps bytes in encoding; otherwise up to 64 chars go through
            // encodeText with the column and longer text through encodeText over the whole array.
            // An empty result becomes null either way.
            case -1:
                if (!AccessPage.isLevelNonZero(pageAlternative.format))
                {
                    ret = ValueConverter.toByteArray(value,encoding);
                    return ret != null && ret.length != 0 ? ret : null;
                }
                char chars[] = ValueConverter.toCharArray2(value,encoding);
                if (chars != null)
                {
                    if (chars.length <= 64)
                    {
                        ret = encodeText(chars,column);
                    }else
                    {
                        ret = encodeText(chars,0,chars.length);
                    }
                }else
                {
                    ret = null;
                }
                return ret != null && ret.length != 0 ? ret : null;

            default:
                throw SQLState.SQLException(
                        "Unknown data type: "+column.getType(),139264);
        }

        // Reached only by the binary and VARCHAR/CHAR cases that did not return; e.g. 12 bytes
        // with a storage length of 10 keep the first 10.
        if (ret != null && ret.length > column.getStorageLength()
                && column.getStorageLength() > 0)
            ret = ArrayUtil.subBytes(ret,0,column.getStorageLength());

        return ret;
    }

    /**
     * Reads a long value whose field starts at offset and is end bytes long, end being a length
     * here. The 12-byte header holds a 4-byte flags word with the length in its low 30 bits, a row
     * byte at 4 and a page number in bytes 5 to 7; the data is inline, in one other row, or in a
     * chain of rows.
     */
    protected static Object readMemo(Column column,byte[] buffer,int offset,int end,AccessPage pageAlternative,Table t,EntryReader i) throws SQLException
    {
        // Columns with autoIncrement set return the field bytes as they are.
        if (column.autoIncrement)
            return ArrayUtil.subBytes(buffer,offset,end);

        // A field shorter than the 12-byte header holds no value.
        if (end < 12)
            return null;

        // Read flags.
        int flags = ByteConverter.readIntLE(buffer,offset,4);

        if ((flags & 0x80000000) != 0)
        {// stored inline
            // Inline data follows the 12-byte header; e.g. a 40-byte field holds 28 data bytes,
            // and a field of only the header gives null.
            end -= 12;

            if (end == 0)
                return null;

            byte[] copy = ArrayUtil.subBytes(buffer,offset+12,end);

            if (isLevelNonZero(pageAlternative.format) && column.getType() == Types.LONGVARCHAR)
                return decodeText(copy,true);
            return copy;
        }

        int pageNumber = ByteConverter.readIntLE(buffer,offset+5,3),
                index = (buffer[offset+4] & 0xFF);

        // Page 0 means there is no target.
        if (pageNumber == 0)
            return null;

        if ((flags & 0x40000000) !=0)
        {// single page
            byte[] single = readRecordFrom(pageNumber,index,false,pageAlternative,t.pageFile,i);
            // The low 30 bits give the length; extra bytes in the target row are cut off.
            int length = flags & 0x3FFFFFFF;
            if (single != null && single.length > length)
                single = ArrayUtil.subBytes(single,0,length);

            if (isLevelNonZero(pageAlternative.format) && column.getType() == Types.LONGVARCHAR)
                return decodeText(single,true);
            return single;
        }

        byte[] temp;

        // Bits 31 and 30 are clear here, so flags is the length: 65536 or more, for a type other
        // than LONGVARCHAR, returns a ReadOnlyBlob over the chain's file ranges in place of
        // reading the bytes; e.g. 70000 takes this path and 5000 does not.
        if (flags >= 65536 && column.getType() != Types.LONGVARCHAR)
        {// collect the file ranges of the chain
            ByteRange s = new ByteRange();
            HashSet visited = new HashSet();
            PageLoader page;int l;
            for(;;)
            {
                // visited ends the walk when a page and row come round again, so a looping chain
                // returns the ranges found so far.
                if (!visited.add(chainKey(pageNumber,index)))
                    return new ReadOnlyBlob(i,s);
                page = t.getPage(pageNumber,i);
                // Each chain row starts with a 4-byte pointer to the next row, row byte then page
                // number; only the bytes after it are added.
                l = page.getRecordLength(index);
                if (l >= 4)
                {
                    int start = page.getRecordEnd(index);
                    // The file position is page number times page size plus the row offset plus 4,
                    // e.g. page 3 of 4096 bytes at offset 100 gives 12392.
                    s.add(page.pageNumber*page.pageSize+start+4,l-4);
                    pageNumber = ByteConverter.readIntLE(page.pageData,start+1,3);// next page of the chain
                    if (pageNumber != 0)
                    {
                        index = (page.pageData[start] & 0xFF);
                        continue;
                    }
                }
                return new ReadOnlyBlob(i,s);
            }
        }

        // Otherwise the chain is copied into memory; the buffer starts at the smaller of the
        // length and the page size.
        GrowableByteArrayStream bout = new GrowableByteArrayStream(Math.min(flags,t.pageSize));
        HashSet visited = new HashSet();
        // Seeded with the first row so a chain pointing back to it ends the loop.
        visited.add(chainKey(pageNumber,index));
        for(;;)
        {
            temp = readRecordFrom(pageNumber,index,false,pageAlternative,t.pageFile,i);

            // A row of at least 4 bytes adds its data after the pointer; a missing or shorter row
            // ends the chain with the bytes gathered so far.
            if (temp != null && temp != null && temp.length >= 4)
            {
                index = (temp[0] & 0xFF);
                bout.write(temp,4,temp.length-4);

                pageNumber = ByteConverter.readIntLE(temp,1,3);

                // The loop goes on only for a non-zero next page whose page and row have not been
                // seen.
                if (pageNumber != 0 && visited.add(chainKey(pageNumber,index)))
                    continue;

                temp = bout.toByteArray();
                // Above level zero, LONGVARCHAR bytes are decoded as text; other types get the
                // bytes.
                if (isLevelNonZero(pageAlternative.format) && column.getType() == Types.LONGVARCHAR)
                    return decodeText(temp,true);
                return temp;
            }

            temp = bout.toByteArray();
            if (isLevelNonZero(pageAlternative.format) && column.getType() == Types.LONGVARCHAR)
                return decodeText(temp,true);
            return	temp;
        }
    }
    /**
     * Packs page and row into one Long with the page shifted 8 bits, e.g. page 5 row 3 gives 1283.
     */
    private static Long chainKey(int pageNumber,int index)
    {
        return new Long(((long)pageNumber << 8) | (index & 0xFF));
    }

    /**
     * Reads n as unsigned 64 bits: a negative n is 2^63 plus its low 63 bits, so -1 gives 2^64-1.
     */
    private static BigInteger toUnsignedBigInteger(long n)
    {
        return (n >= 0) ?
                new BigInteger(n+"") :
                TWO_63.add(new BigInteger((n & (Long.MAX_VALUE)) + ""));
    }

    /**
     * BigDecimal twin of toUnsignedBigInteger, with the same rule for a negative n.
     */
    private static BigDecimal toUnsignedBigDecimal(long n)
    {
        return (n >= 0) ?
                new BigDecimal(n+"") :
                TWO_63_DEC.add(new BigDecimal((n & (Long.MAX_VALUE)) + ""));
    }
    /**
     * Powers of two used to join 32- and 64-bit words into larger numbers and to split them again.
     */
    private final static BigInteger TWO_63 = new BigInteger("8000000000000000",16);
    private final static BigInteger TWO_32 = new BigInteger("100000000",16);
    private final static BigDecimal TWO_64_DEC = new BigDecimal("18446744073709551616");
    private final static BigDecimal TWO_63_DEC = new BigDecimal("9223372036854775808");
    /**
     * Lazy cache of 10^n for n from 0 to 63, filled by getPowerOfTen under a lock on this array.
     */
    private final static BigDecimal[] POWERS_OF_TEN = new BigDecimal[64];

    /**
     * n must be in 0..63; a larger n goes past the array bounds.
     */
    private static final BigDecimal getPowerOfTen( int n ) {
        synchronized (POWERS_OF_TEN) {
            if ( POWERS_OF_TEN[n] == null ) {
                // Below 10 the power fits an int.
                if ( n < 10 ) {
                    int p = 1;
                    for ( int i = 0; i < n; i++ )
                        p *= 10;
                    POWERS_OF_TEN[n] = new BigDecimal( p+"" );
                }
                else if ( n >= 19 ) {
                    // beyond the long range: multiply cached powers
                    long maxLong = 1000000000000000000l;
                    // Splits the exponent into 18-digit chunks, e.g. n = 40 gives 10^18 * 10^18 *
                    // 10^4; the recursive calls take the same lock again, which Java allows for
                    // the thread already holding it.
                    BigDecimal base = getPowerOfTen( 18 );
                    int LIMIT = 18;
                    int rest = n - 18;
                    while ( rest > 0 ) {
                        if ( rest <= LIMIT ) {
                            base = base.multiply( getPowerOfTen(rest) );
                            break;
                        }
                        else {
                            rest -= LIMIT;
                            base = base.multiply( getPowerOfTen(LIMIT) );
                        }
                    }
                    POWERS_OF_TEN[n] = base;
                }
                else {
                    // 10 <= n < 19
                    long p = 1000000000;
                    for ( int i = 9; i < n; i++ )
                        p *= 10;
                    POWERS_OF_TEN[n] = new BigDecimal( p+"" );
                }
            }
        }
        return POWERS_OF_TEN[n];
    }
    /**
     * Reads a 17-byte numeric: bit 0x80 of byte 0 is the sign, and bytes 1 to 16 are four 4-byte
     * little-endian words, most significant first; n2 joins the words at 1 and 5, n1 those at 9
     * and 13.
     */
    private static Object decodeNumeric( byte[] barray, int offset, int len, int scale ) throws SQLException
    {
        boolean isNegative = (( barray[offset] & 0x80 ) != 0);
        // Parse the 17 bytes as big decimal.
        long n1 = ByteConverter.readLongLE( barray, offset+9, 4 ) << 32 |
                ByteConverter.readLongLE( barray, offset+13, 4 );
        long n2 = ByteConverter.readLongLE( barray, offset+1, 4 ) << 32 |
                ByteConverter.readLongLE( barray, offset+5, 4 );

        BigDecimal bd;
        // The magnitude fits 64 bits.
        if ( n2 == 0 ) {
            // 64 bit
            if (scale == 0 ) {
                // no need to use BigDecimal if scale is 0,
                BigInteger bi;

                // With the top bit of n1 clear the value fits a signed type, Integer below
                // Integer.MAX_VALUE and Long otherwise, with the sign applied; e.g. n1 = 5 and a
                // set sign bit give -5. A set top bit leads to the unsigned BigInteger below.
                if (n1>=0)
                if ( n1 < Integer.MAX_VALUE )
                    return ValueConverter.intObject( isNegative ? -(int)n1 : (int)n1 );
                else
                    return ValueConverter.longObject( isNegative ? -n1 : n1 );

                bi = toUnsignedBigInteger( n1 );
                if ( isNegative )
                    bi = bi.negate();
                return bi;
            }
            else {
                bd = toUnsignedBigDecimal( n1 );
            }
        }
        else {
            // 65 to 128 bit
            BigDecimal bd1 = toUnsignedBigDecimal( n2 ).multiply( TWO_64_DEC );
            // The magnitude is n2 * 2^64 + n1, both read unsigned.
            BigDecimal bd2 = toUnsignedBigDecimal( n1 );
            bd = bd1.add( bd2 );
        }
        if ( scale > 0 ) {
            BigDecimal powerOfTen = getPowerOfTen( scale );
            // Divides by 10^scale, keeping scale digits and rounding half-even; e.g. 12345 with
            // scale 2 gives 123.45.
            bd = bd.divide( powerOfTen,scale,BigDecimal.ROUND_HALF_EVEN );
        }

        if ( isNegative ) {
            bd =  bd.negate();
        }
        return bd;
    }
    /**
     * Writes number in the 17-byte form decodeNumeric reads: the sign bit in byte 0, and the
     * magnitude times 10^scale, without its fraction, in four 4-byte words.
     */
    protected static byte[] encodeNumeric(Object number,String encoding,int scale) throws SQLException
    {
        byte[] ret = new byte[17];

        BigDecimal bd = ValueConverter.toScaledBigDecimal(number,scale,encoding);

        if ( bd.signum() < 0 ) {
            // negative, set the highest bit.
            ret[0] |= ((byte)0x80);
            bd = bd.negate();
        }
        if ( scale > 0) {
            // shift the scale to integer number at the cost of precision.
            bd = bd.multiply( getPowerOfTen(scale) );
        }
        // drop the fraction
        BigInteger bi = bd.toBigInteger();

        // The least significant word goes to offset 13, then 9, 5 and 1; the loop stops once the
        // rest is zero, and any part past 128 bits is dropped. E.g. 12345 fills only offset 13.
        for(int p=13;p>=1&&bi.signum()>0;p-=4){
            BigInteger b =  bi.remainder(TWO_32);
            ByteConverter.writeLongLE(b.longValue(), ret, p, 4);
            bi = bi.divide(TWO_32);
        }

        return ret;
    }
}
