package com.valsalia.sql.access;

import com.valsalia.global.ByteConverter;

class PstBlock {

    int keyColumnCount;
    /** The page bytes searched. */
    byte data[];
    /** Start and length of the entry found. */
    int start;
    int total;
    /** Position of the row pointer of the entry found. */
    int end;
    /** The key of the entry found. */
    byte scratch[];

    /**
     * The value passed in is kept as keyColumnCount.
     */
    PstBlock(int keyColumnCount) {

        this.keyColumnCount = keyColumnCount;
    }

    /**
     * Reads a 3-byte number at offset plus the unsigned byte after it, so array must hold at least
     * offset + 4 bytes.
     */
    byte[] decode() {
        return Table.makeRef(ByteConverter.readInt(data, end, 3), data[end + 3] & 0xFF);
    }
}
