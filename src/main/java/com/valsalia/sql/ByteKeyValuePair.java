package com.valsalia.sql;

/**
 * Pairs a raw key with a raw value; both public fields stay null until assigned.
 */
abstract class ByteKeyValuePair extends RecordNode{

	public byte [] keyBytes;
	public byte [] valueBytes;

}//end of class
