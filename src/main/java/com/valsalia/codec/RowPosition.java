package com.valsalia.codec;

/**
 * Marker for a saved row position. No member is called through this type.
 */
public interface RowPosition {
}
