package com.valsalia.concurrent;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Spill stores of the query work: the write-back buffer, fixed-length records, object lists, and
 * values stored in pieces.
 */
public class SpillStoreTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void dataBufferSpillsToATemporaryFile() throws SQLException {
		CacheSettings settings = new CacheSettings(0, null, null, null);
		DataBuffer buf = new DataBuffer(settings, 8192);
		byte[] chunk = new byte[3000];
		for (int round = 0; round < 40; round++) {
			java.util.Arrays.fill(chunk, (byte) round);
			buf.write(round * 3000L, chunk, 0, chunk.length);
		}
		assertEquals(120000, buf.length());
		byte[] b = new byte[10];
		assertEquals(10, buf.read(2995, b, 0, 10));
		assertEquals(0, b[0]);
		assertEquals(1, b[9]);
		assertEquals(-1, buf.read(120000, b, 0, 10));
		buf.setLength(100);
		assertEquals(100, buf.length());
		assertEquals(10, buf.read(90, b, 0, 10));
		assertEquals(0, b[9]);
		buf.release();
	}

	@Test
	public void recordBufferAndBufferPoolKeepTheirItemsBeyondTheMemoryLimit() throws SQLException {
		RecordBuffer records = new RecordBuffer(8, 80, 5);
		byte[] r = new byte[8];
		for (int i = 0; i < 100; i++) {
			r[0] = (byte) i;
			r[7] = (byte) -i;
			records.add(r);
		}
		assertEquals(100, records.size());
		records.get(97, r);
		assertEquals(97, r[0]);
		assertEquals((byte) -97, r[7]);
		records.get(3, r);
		assertEquals(3, r[0]);
		records.close();

		CacheSettings settings = new CacheSettings(0, null, null, null);
		BufferPool rows = new BufferPool(3, null, settings);
		for (int i = 0; i < 20; i++) {
			rows.add(new Object[] { Integer.valueOf(i), "row " + i });
		}
		BufferPool shared = new BufferPool(rows);
		shared.add(new Object[] { "x" });
		assertEquals(20, rows.size());
		assertEquals("row 15", ((Object[]) rows.get(15))[1]);
		assertEquals(Integer.valueOf(2), ((Object[]) rows.get(2))[0]);
		rows.set(15, new Object[] { Integer.valueOf(-1), "changed" });
		assertEquals("changed", ((Object[]) rows.get(15))[1]);
		assertEquals("row 16", ((Object[]) rows.removeAt(16))[1]);
		assertEquals("row 17", ((Object[]) rows.get(16))[1]);
		assertEquals("x", ((Object[]) shared.get(0))[0]);
	}

	@Test
	public void valueStoredInPiecesIsReadAsOne() throws Exception {
		CacheSettings settings = new CacheSettings(0, null, null, null);
		BlockLock f = SourceFactory.resolve(new File(dir.getRoot(), "pages.mdb").getPath(), settings);
		EntryReader store = SourceFactory.open(f, 1, 1000, settings);
		store.writeAt(100, "HELLO".getBytes(), 0, 5);
		store.writeAt(500, " WORLD".getBytes(), 0, 6);
		ByteRange range = new ByteRange();
		range.add(100, 5);
		range.add(500, 6);
		assertEquals(11, range.length());
		byte[] b = new byte[8];
		assertEquals(6, range.read(3, b, 0, 6, store));
		assertEquals("LO WOR", new String(b, 0, 6));
		assertEquals(-1, range.read(11, b, 0, 1, store));
		InputStream in = new RangeInputStream(store, range);
		assertEquals("HELLO WORLD", new String(in.readAllBytes()));
		store.close();
	}
}
