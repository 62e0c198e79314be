package com.valsalia.sql.access;

import com.valsalia.global.ByteConverter;

class PstBlock {

    int headerSize;
    byte array[];
    int kind;
    int size;
    int offset;
    byte extra[];

    /**
     * The value passed in is kept as headerSize.
     */
    PstBlock(int model) {

        headerSize = model;
    }

    /**
     * Reads a 3-byte number at offset plus the unsigned byte after it, so array must hold at least
     * offset + 4 bytes.
     */
    byte[] decode() {
        return Table.makeRef(ByteConverter.readInt(array, offset, 3), array[offset + 3] & 0xFF);
    }
}
