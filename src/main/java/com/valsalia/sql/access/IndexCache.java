/*
 * Holds little-endian writes until their target position is known: write sends a value to a
 * recorded slot or queues it under its offset, and flush drains that queue and records the slot.
 */
package com.valsalia.sql.access;

import com.valsalia.concurrent.EntryReader;
import com.valsalia.global.LongList;
import com.valsalia.global.IntIntMap;
import com.valsalia.global.IntObjectMap;

import java.sql.SQLException;

class IndexCache {

    IntObjectMap pageMap;
    IntIntMap slots;
    IntObjectMap indexes;

    IndexCache() {
        pageMap = new IntObjectMap(32);
        slots = new IntIntMap(32);
        indexes = new IntObjectMap();
    }

    /**
     * 把写数据的内容加入缓冲
     * 
     * @param obj 以后要写的数据
     * @param offset 要写数据的位置
     */
    protected static void addEntry(IntObjectMap queued, int offset, long obj) {
        // Values for one offset accumulate in arrival order, duplicates included, in a list
        // started at capacity 3.
        LongList values = (LongList) queued.get(offset);
        if (values == null) {
            values = new LongList(3);
            queued.put(offset, values);
        }
        values.add(obj);
    }

    /**
     * 写数据
     * 
     * @param value 要写的数据
     * @param offset 写的位置
     */
    protected void write(long value, int offset, EntryReader reader) throws SQLException {
        int i = slots.get(offset);
        // A lookup result of 0x7fffffff sends the value to the queue instead of the reader.
        if (i == 0x7fffffff)
            addEntry(indexes, offset, value);
        else
            reader.writeIntLEAt(value, i);
    }

    /**
     * 将数据输出
     * 
     * @param offset 从缓存中输出的行
     * @param i 输出到哪里
     */
    protected void flush(int offset, int i, EntryReader reader) throws SQLException {
        // Removing the queue means each queued value is written once, all at position i in queue
        // order.
        LongList values = (LongList) indexes.remove(offset);
        if (values != null) {
            for (int j = 0; j < values.size(); j++)
                reader.writeIntLEAt(values.get(j), i);

        }
        // Recording the slot sends later write calls for this offset straight to the reader.
        slots.put(offset, i);
    }
}
