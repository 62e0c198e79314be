package com.valsalia.global;

import java.sql.SQLException;

// Extension hook of GrowableByteArrayStream's tagged value format, for values it has no tag for.
public interface ValueWriter {

	// writes the tag and data of v to out; false if v is not handled here
	public boolean writeValue(GrowableByteArrayStream out, Object v) throws SQLException;

	// number of bytes, tag included, of the value starting at pos
	public int valueLength(byte[] buf, int pos);

	// reads the value whose tag is at pos and which takes len bytes
	public Object readValue(byte[] buf, int pos, int len) throws SQLException;
}
