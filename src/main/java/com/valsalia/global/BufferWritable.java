package com.valsalia.global;

/**
 * Marker for values that are written into byte buffers. No member is called through this type.
 */
public interface BufferWritable {
}
