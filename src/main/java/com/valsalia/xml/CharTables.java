package com.valsalia.xml;

import com.valsalia.global.ByteConverter;

class CharTables {
	protected static final short[][] table = ByteConverter.readShortTables(""); 
}
