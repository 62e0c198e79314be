package com.valsalia.xml;

/**
 * Short lookup tables decoded from an encoded string.
 */
class ShortTables {

	protected final static short[] primaryTable =com.valsalia.global.ByteConverter.toShortTables("")[0];

	protected final static short[] secondaryTable = com.valsalia.global.ByteConverter.toShortTables("")[0];
	
	protected final static short[][] tables = com.valsalia.global.ByteConverter.toShortTables("");
	
}
