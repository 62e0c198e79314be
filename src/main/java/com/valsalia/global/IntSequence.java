package com.valsalia.global;

/**
 * A read-only sequence of ints.
 */
public interface IntSequence {

	int size();

	int get(int index);
}
