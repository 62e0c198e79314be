package com.valsalia.concurrent;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The large-object file: blocks written, read back, kept over a reopen, emptied.
 */
public class LargeObjectFileTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void blocksAreWrittenAndReadBack() throws SQLException {
		CacheSettings settings = new CacheSettings(0, null, null, null);
		BlockLock f = SourceFactory.resolve(new File(dir.getRoot(), "lob.dbt").getPath(), settings);
		SourceFactory.create(f, LargeObjectFile.buildHeader(64), 1000, settings);
		assertEquals(256, f.getLength());

		LargeObjectFile lob = new LargeObjectFile(f, 1, 1000, settings);
		byte[] small = "a short memo".getBytes();
		byte[] big = new byte[5000];
		Arrays.fill(big, (byte) 'x');
		byte[] noise = new byte[300];
		for (int i = 0; i < noise.length; i++) {
			noise[i] = (byte) (i * 31 + i / 7);
		}
		int m1 = lob.writeBlock(0, small, 0, small.length, false, 1000);
		int m2 = lob.writeBlock(0, big, 0, big.length, true, 1000);
		int m3 = lob.writeBlock(0, noise, 0, noise.length, true, 1000);
		assertEquals(1, m1);
		assertTrue(m2 > m1 && m3 > m2);
		assertArrayEquals(small, lob.readBlock(m1));
		assertArrayEquals(big, lob.readBlock(m2));
		assertArrayEquals(noise, lob.readBlock(m3));
		assertNull(lob.readBlock(0));
		// the compressed block takes far less room than the data
		long compressedEnd = f.getLength();
		assertTrue(compressedEnd < 256 + small.length + big.length);
		lob.close();

		LargeObjectFile again = new LargeObjectFile(f, 6, 1000, settings);
		assertArrayEquals(big, again.readBlock(m2));
		again.close();

		LargeObjectFile w = new LargeObjectFile(f, 1, 1000, settings);
		int m4 = w.writeBlock(0, small, 0, small.length, false, 1000);
		assertTrue(m4 > m3);
		assertEquals(1, w.reset());
		assertEquals(256, f.getLength());
		assertEquals(1, w.writeBlock(0, noise, 0, noise.length, false, 1000));
		assertArrayEquals(noise, w.readBlock(1));
		w.close();
	}

	@Test
	public void otherFilesAreRefused() throws SQLException {
		CacheSettings settings = new CacheSettings(0, null, null, null);
		BlockLock f = SourceFactory.resolve(new File(dir.getRoot(), "other.dbt").getPath(), settings);
		SourceFactory.create(f, new byte[256], 1000, settings);
		try {
			new LargeObjectFile(f, 6, 1000, settings);
			fail("not a large-object file");
		} catch (SQLException e) {
			assertTrue(e.getMessage().indexOf("large object file") >= 0);
		}
	}

	@Test
	public void writesWaitForTheFileLock() throws SQLException {
		CacheSettings settings = new CacheSettings(0, null, null, null);
		BlockLock f = SourceFactory.resolve(new File(dir.getRoot(), "lock.dbt").getPath(), settings);
		SourceFactory.create(f, LargeObjectFile.buildHeader(128), 1000, settings);
		LargeObjectFile a = new LargeObjectFile(f, 1, 1000, settings);
		EntryReader other = SourceFactory.open(f, 3, 1000, settings);
		ArrayCloser held = other.lock(null, 0, 4, false, 100);
		try {
			a.writeBlock(0, new byte[10], 0, 10, false, 100);
			fail("the file lock is held by another opener");
		} catch (SQLException e) {
			assertEquals(721152, e.getErrorCode());
		}
		ArrayCloser.release(held);
		assertEquals(1, a.writeBlock(0, new byte[10], 0, 10, false, 100));
		other.close();
		a.close();
	}
}
