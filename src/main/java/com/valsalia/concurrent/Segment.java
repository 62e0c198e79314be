package com.valsalia.concurrent;

/**
 * A run of bytes in a file: where it starts and how long it is.
 */
class Segment {

	long offset;

	int length;
}
