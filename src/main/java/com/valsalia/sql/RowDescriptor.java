package com.valsalia.sql;

/**
 * Describes the row that a CachedRowData holds values for.
 */
class RowDescriptor {
}
