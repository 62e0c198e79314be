package com.valsalia.codec;

/**
 * Marker for row sources that can be positioned. No member is called through this type.
 */
public interface RowNavigator {
}
