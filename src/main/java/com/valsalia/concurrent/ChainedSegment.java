/*
 * A Segment that can link to a following segment, forming a singly linked chain.
 */
package com.valsalia.concurrent;

class ChainedSegment extends Segment {

	ChainedSegment next = null;

}
