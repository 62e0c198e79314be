package com.valsalia.xml;

/**
 * Short lookup tables decoded from an encoded string; the first commit left it blank and nothing
 * reads them.
 */
class ShortTables {

	protected final static short[][] tables = com.valsalia.global.ByteConverter.decodeTable("");

	protected final static short[] primaryTable = tables.length > 0 ? tables[0] : new short[0];

	protected final static short[] secondaryTable = tables.length > 0 ? tables[0] : new short[0];

}
