package com.valsalia.sql.outlook;

import com.valsalia.concurrent.EntryReader;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * Holds the offsets read from the fixed 512-byte header of a PST file. Only the header layout
 * whose version byte is 14 is read; every other version is rejected in open().
 */
class PstReader {
    private EntryReader    file;
    private static final byte OUTLOOK_2000_VERSION = 14;
    private static final byte OUTLOOK_2003_VERSION = 23;
    private byte encryptType;
    private long indexOffset;
    private int rootOffset;
    private int bbtOffset;
    private int nbtOffset;
    private int nbtSize;

    /**
     * Closes the reader if this object is collected while close() was never called.
     */
    protected void finalize() throws SQLException {
        close();
    }

    /**
     * The field is cleared even when closing the reader throws. A second call therefore does
     * nothing.
     */
    protected void close() throws SQLException {
        if (file != null) {
            try {
                file.close();
            } finally {
                file = null;
            }
        }
    }

    /**
     * Takes over the given reader and closes any reader held before it. Throws code 786689 when
     * fewer than 512 header bytes can be read, when the first 4 bytes read little-endian are not
     * 0x4E444221 ("!BDN"), or when the version byte is unknown. Version 23 gets its own message and
     * code 40960.
     */
    protected void open(EntryReader file, String str) throws SQLException {
        close();
        this.file = file;
        byte[] bs = new byte[512];
        if (this.file.readFully(0L, bs) != 512) {
            throw SQLState.SQLException("An invalid Outlook PST file", 786689);
        }
        if (ByteConverter.readIntLE(bs, 0, 4) != 0x4E444221) {
            throw SQLState.SQLException("An invalid Outlook PST file", 786689);
        }
        // Byte 10 picks the header layout. The field offsets below apply only to version 14.
        byte b = bs[10];
        if (b == OUTLOOK_2000_VERSION) {
            encryptType = bs[461];
            rootOffset = ByteConverter.readIntLE(bs, 184, 4);
            bbtOffset = ByteConverter.readIntLE(bs, 188, 4);
            nbtOffset = ByteConverter.readIntLE(bs, 192, 4);
            nbtSize = ByteConverter.readIntLE(bs, 196, 4);
            indexOffset = ByteConverter.readIntLE(bs, 188, 4);
            init(file, str);
        } else if (b == OUTLOOK_2003_VERSION) {
            throw SQLState.SQLException("Now it doesn't support Outlook 2003 PST file", 40960);
        } else {
            throw SQLState.SQLException("An unkown Outlook PST file", 786689);
        }
    }

    private void init(EntryReader file, String str) throws SQLException {
    }
}
