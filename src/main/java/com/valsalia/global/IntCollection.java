package com.valsalia.global;

/**
 * A collection that ints can be added to one at a time.
 */
public interface IntCollection {

	void add(int value);
}
