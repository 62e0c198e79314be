package com.valsalia.global;

/**
 * A callback that receives ints one at a time.
 */
public interface IntProcedure {

	void add(int value);
}
