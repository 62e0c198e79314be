package com.valsalia.concurrent;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.SQLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A database file on local disk through SourceFactory: storage, length, the .ldb byte-range
 * locks, temporary files.
 */
public class LocalFileTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final CacheSettings settings;

	public LocalFileTest() throws SQLException {
		settings = new CacheSettings(0, null, null, null);
	}

	private BlockLock file(String name) throws SQLException {
		return SourceFactory.resolve(new File(dir.getRoot(), name).getPath(), settings);
	}

	@Test
	public void writeReadLengthThroughTheBlockCache() throws SQLException {
		BlockLock db = file("db.mdb");
		assertTrue(db instanceof DiskFile);
		assertFalse(db.exists());
		byte[] page = new byte[10000];
		for (int i = 0; i < page.length; i++) {
			page[i] = (byte) (i * 7);
		}
		// the database's own way: 4096-byte cached blocks, a write across block boundaries
		EntryReader w = SourceFactory.open(db, 1, 1000, settings, 4096);
		w.writeAt(100, page, 0, page.length);
		w.writeIntLEAt(0, 0x01020304);
		byte[] back = new byte[page.length];
		w.readFullyAt(100, back, 0, back.length);
		assertArrayEquals(page, back);
		w.close();

		assertTrue(db.isFile());
		assertEquals(10100, db.getLength());
		EntryReader r = SourceFactory.open(file("db.mdb"), 6, 1000, settings, 4096);
		assertEquals(10100, r.getLength());
		assertEquals(0x01020304, r.readIntLE(0));
		r.readFullyAt(100, back, 0, back.length);
		assertArrayEquals(page, back);
		// a read-only storage refuses writes
		try {
			r.writeAt(0, page, 0, 1);
			fail("write on a read-only storage");
		} catch (SQLException e) {
			assertEquals(40960, e.getErrorCode());
		}
		r.close();
		assertEquals("db.ldb", db.withExtension("ldb").getName());
		assertEquals("mdb", db.getExtension());
	}

	@Test
	public void ldbRegionLockOfOneOpenerBlocksAnother() throws SQLException {
		BlockLock ldb = file("db.ldb");
		EntryReader a = SourceFactory.open(ldb, 3, 1000, settings, 4096);
		EntryReader b = SourceFactory.open(file("db.ldb"), 3, 1000, settings, 4096);
		long slot1 = 0x10000000L + 1;
		assertFalse(b.isLocked(slot1, 1, false));
		ArrayCloser held = a.lock(null, slot1, 1, false, 1000);
		assertTrue(b.isLocked(slot1, 1, false));
		assertTrue(b.isLocked(0x10000000L, 255, false));
		assertFalse(b.isLocked(slot1 + 1, 1, false));
		long start = System.currentTimeMillis();
		try {
			b.lock(null, slot1, 1, false, 200);
			fail("the region is held by the other opener");
		} catch (SQLException e) {
			assertTrue(System.currentTimeMillis() - start >= 150);
		}
		// the next slot is free for the second opener
		ArrayCloser other = b.lock(null, slot1 + 1, 1, false, 200);
		ArrayCloser.release(held);
		ArrayCloser mine = b.lock(null, slot1, 1, false, 200);
		assertFalse(a.isLocked(0x10000000L + 3, 1, false));
		ArrayCloser.closeAll(new ArrayCloser[] { mine, null, other });
		assertFalse(a.isLocked(slot1, 2, false));
		a.close();
		b.close();
	}

	@Test
	public void temporaryFiles() throws SQLException {
		BlockLock work = SourceFactory.createWorkFile("HXTT", settings);
		assertTrue(work.isFile());
		assertTrue(work.getName().startsWith("HXTT") && work.getName().endsWith(".TMP"));
		assertTrue(work.delete());
		assertFalse(work.exists());

		EntryReader spill = SourceFactory.createNamed("Acme", settings);
		spill.writeAt(5000, new byte[] { 1, 2, 3 }, 0, 3);
		assertEquals(5003, spill.getLength());
		spill.close();

		BlockLock db = file("db.mdb");
		SourceFactory.create(db, new byte[] { 9, 8 }, 1000, settings);
		BlockLock tmp = db.createTempSibling("TIDX", "TMP");
		assertEquals(new File(dir.getRoot(), tmp.getName()).getPath(), tmp.getPath());
		assertTrue(tmp.exists());
		assertEquals(2, db.getLength());
	}

	@Test
	public void readAtOrPastTheEndOfAShortLastBlockReportsEndOfData() throws SQLException {
		EntryReader w = SourceFactory.open(file("short.mdb"), 1, 1000, settings, 4096);
		w.writeAt(0, new byte[5000], 0, 5000);
		byte[] b = new byte[10];
		assertEquals(-1, w.readAt(5000, b, 0, b.length));
		assertEquals(-1, w.readAt(6000, b, 0, b.length));
		w.close();
	}

	@Test
	public void pathsIntoFoldersAndRoots() throws SQLException {
		assertTrue(new File(dir.getRoot(), "sub").mkdir());
		BlockLock root = SourceFactory.resolve(dir.getRoot().getPath(), settings);
		assertTrue(root.isDirectory());
		BlockLock child = root.resolve("sub/x", "mdb");
		assertEquals("x.mdb", child.getName());
		assertEquals("x", child.getBaseName());
		assertTrue(root.isSameFile(child));
		assertFalse(child.isSameFile(root));
		assertTrue(child.getParent().isDirectory());
		assertEquals(-1, BlockLock.pathKind("/a/b"));
		assertEquals(1, BlockLock.pathKind("_memory_/a"));
		assertEquals(3, BlockLock.pathKind("http://h/a"));
		assertEquals(4, BlockLock.pathKind("HTTPS://h/a"));
		assertEquals(2, BlockLock.pathKind("sftp://h/a"));
		assertEquals(5, BlockLock.pathKind("ftp://h/a"));
		assertEquals(6, BlockLock.pathKind("smb://h/a"));
		assertEquals("dir/data.zip".length(), BlockLock.rootPrefixLength("dir/data.zip/db.mdb"));
		assertEquals(-1, BlockLock.rootPrefixLength("dir/db.mdb"));
		assertEquals(-1, BlockLock.indexOfRoot("cat/t"));
		assertEquals(0, BlockLock.indexOfRoot("/cat/t"));
	}
}
