package com.valsalia.global;

/**
 * Marker for objects that describe columns. No member is called through this type.
 */
public interface ColumnMetadata {
}
