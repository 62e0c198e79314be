package com.valsalia.global;

import java.io.ByteArrayInputStream;

// InputStream over a byte array (ValueConverter.toBinaryStream).
public class BinaryInputStream extends ByteArrayInputStream {

	public BinaryInputStream(byte[] bytes) {
		super(bytes);
	}
}
