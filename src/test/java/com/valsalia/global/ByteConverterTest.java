package com.valsalia.global;

import static org.junit.Assert.*;

import org.junit.Test;

public class ByteConverterTest {

	@Test
	public void littleEndianLongsRoundTrip() {
		byte[] b = new byte[10];
		ByteConverter.writeLongLE(0x0102030405060708L, b, 1, 8);
		assertEquals(0x08, b[1]);
		assertEquals(0x01, b[8]);
		assertEquals(0x0102030405060708L, ByteConverter.readLongLE(b, 1, 8));
		// a narrower width keeps the lowest bytes, read back unsigned
		ByteConverter.writeLongLE(-1L, b, 0, 3);
		assertEquals(0xFFFFFFL, ByteConverter.readLongLE(b, 0, 3));
		assertEquals(0xFFFFFF, ByteConverter.readIntLE(b, 0, 3));
	}

	@Test
	public void decodeTableUndoesThePackedFormat() {
		// 2 rows; row 0 = {-1, 0, 5, 32000}; row 1 empty; entries stored as value + 2
		String packed = "\0\2" + "\0\4" + (char) 1 + (char) 2 + (char) 7 + (char) 32002 + "\0\0";
		short[][] t = ByteConverter.decodeTable(packed);
		assertEquals(2, t.length);
		assertArrayEquals(new short[] {-1, 0, 5, 32000}, t[0]);
		assertArrayEquals(new short[0], t[1]);
		assertEquals(0, ByteConverter.decodeTable("").length);
		// counts use both chars, high 16 bits first
		char[] rows = new char[2 + 2 * 0x10001];
		rows[0] = rows[1] = 1;
		assertEquals(0x10001, ByteConverter.decodeTable(new String(rows)).length);
		char[] wide = new char[4 + 0x10000];
		wide[1] = wide[2] = 1;
		java.util.Arrays.fill(wide, 4, wide.length, (char) 3);
		short[] row = ByteConverter.decodeTable(new String(wide))[0];
		assertEquals(0x10000, row.length);
		assertEquals(1, row[0xFFFF]);
	}

	@Test
	public void charArrayOf65536CharsRoundTripsThroughTheValueStream() throws java.sql.SQLException {
		char[] chars = new char[65536];
		java.util.Arrays.fill(chars, 'a');
		GrowableByteArrayStream s = new GrowableByteArrayStream(16);
		s.writeObject(new Object[] {chars, "next"});
		Object[] back = (Object[]) GrowableByteArrayStream.readValue(s.getBuffer(), 0, s.size());
		assertArrayEquals(chars, (char[]) back[0]);
		assertEquals("next", back[1]);
	}
}
