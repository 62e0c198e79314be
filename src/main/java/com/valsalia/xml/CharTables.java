package com.valsalia.xml;

import com.valsalia.global.ByteConverter;

/**
 * A char class table in the packed table format; the first commit left it blank and nothing reads
 * it (the scanner classifies chars itself).
 */
class CharTables {
	protected static final short[][] table = ByteConverter.decodeTable("");
}
