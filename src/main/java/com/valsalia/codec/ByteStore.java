/*
 * Column whose values are read and written as raw bytes by index, with a flush.
 */
package com.valsalia.codec;

import java.sql.SQLException;

public interface ByteStore extends Column {
    byte[] readBytes(int i) throws SQLException;

    void writeBytes(byte[] bytes, int i, String encoding) throws SQLException;

    void flush();
}
