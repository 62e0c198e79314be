package com.valsalia.concurrent;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * _memory_ files shared by name, and files inside zip archives.
 */
public class MemoryAndArchiveTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private final CacheSettings settings;

	public MemoryAndArchiveTest() throws SQLException {
		settings = new CacheSettings(0, null, null, null);
	}

	@Test
	public void memoryFileIsSharedByName() throws SQLException {
		BlockLock a = SourceFactory.resolve("_memory_/shared.mdb", settings);
		assertTrue(a instanceof MemoryFile);
		assertFalse(a.exists());
		EntryReader w = SourceFactory.open(a, 1, 1000, settings);
		byte[] data = new byte[20000];
		Arrays.fill(data, (byte) 5);
		data[19999] = 7;
		w.writeAt(0, data, 0, data.length);
		w.writeByteAt(3, 9);

		// another opener finds the same file by name and sees the data
		BlockLock b = SourceFactory.resolve("_memory_", settings).resolve("shared", "mdb");
		assertSame(a, b);
		assertTrue(b.isFile());
		EntryReader r = SourceFactory.open(b, 6, 1000, settings);
		assertEquals(20000, r.getLength());
		assertEquals(9, r.readByteAt(3));
		assertEquals(7, r.readByteAt(19999));
		// a lock of one opener is seen by the other
		ArrayCloser l = w.lock(null, 0x10000001L, 1, false, 100);
		assertTrue(r.isLocked(0x10000001L, 1, false));
		ArrayCloser.release(l);
		assertFalse(r.isLocked(0x10000001L, 1, false));
		r.close();
		w.truncate(10);
		assertEquals(10, b.getLength());
		assertEquals(9, w.readByteAt(3));
		w.close();

		assertTrue(Arrays.asList(SourceFactory.resolve("_memory_", settings).list()).contains("shared.mdb"));
		assertEquals("_memory_/shared.ldb", a.withExtension("ldb").getPath());
		assertTrue(a.delete());
		assertFalse(SourceFactory.resolve("_memory_/shared.mdb", settings).exists());
	}

	@Test
	public void renamedMemoryFileLeavesItsOldName() throws SQLException {
		BlockLock a = SourceFactory.resolve("_memory_/before.mdb", settings);
		EntryReader w = SourceFactory.open(a, 1, 1000, settings);
		w.writeAt(0, new byte[] { 1, 2, 3 }, 0, 3);
		w.close();
		assertTrue(a.renameTo(SourceFactory.resolve("_memory_/after.mdb", settings)));
		assertFalse(SourceFactory.resolve("_memory_/before.mdb", settings).exists());
		assertSame(a, SourceFactory.resolve("_memory_/after.mdb", settings));
		assertEquals(3, a.getLength());
		assertTrue(a.delete());
	}

	private File zip() throws Exception {
		File f = new File(dir.getRoot(), "data.zip");
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
		z.putNextEntry(new ZipEntry("top.txt"));
		z.write("hello".getBytes("ISO-8859-1"));
		z.closeEntry();
		z.putNextEntry(new ZipEntry("dir/db.mdb"));
		byte[] page = new byte[70000];
		for (int i = 0; i < page.length; i++) {
			page[i] = (byte) (i % 251);
		}
		z.write(page);
		z.closeEntry();
		z.close();
		return f;
	}

	@Test
	public void fileInsideAZipIsReadThroughTheArchivePath() throws Exception {
		File f = zip();
		BlockLock db = SourceFactory.resolve(f.getPath() + "/dir/db.mdb", settings);
		assertTrue(db instanceof ArchiveFile);
		assertTrue(db.isFile());
		assertEquals(70000, db.getLength());
		assertEquals("mdb", db.getExtension());
		EntryReader r = SourceFactory.open(db, 6, 1000, settings, 4096);
		assertEquals(70000, r.getLength());
		byte[] b = new byte[100];
		r.readFullyAt(60000, b, 0, b.length);
		for (int i = 0; i < b.length; i++) {
			assertEquals((byte) ((60000 + i) % 251), b[i]);
		}
		try {
			r.writeAt(0, b, 0, 1);
			fail("archives are read-only");
		} catch (SQLException e) {
			assertEquals(40960, e.getErrorCode());
		}
		r.close();

		BlockLock archive = SourceFactory.resolve(f.getPath(), settings);
		assertTrue(archive.isArchive());
		String[] names = archive.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] { "dir", "top.txt" }, names);
		BlockLock folder = archive.resolve("dir");
		assertTrue(folder.isDirectory());
		assertArrayEquals(new String[] { "db.mdb" }, folder.list());
		assertFalse(archive.resolve("missing.mdb").exists());
		InputStream in = folder.createSibling("top", "txt").openInputStream();
		assertEquals("hello", new String(in.readAllBytes(), "ISO-8859-1"));
		in.close();
		try {
			db.withExtension("ldb").mkdirs();
			fail("archives are read-only");
		} catch (SQLException e) {
			assertEquals(40960, e.getErrorCode());
		}
	}

	@Test
	public void zipInsideAMemoryFile() throws Exception {
		File f = zip();
		BlockLock mem = SourceFactory.resolve("_memory_/copy.zip", settings);
		EntryReader w = SourceFactory.open(mem, 1, 1000, settings);
		w.copyFrom(0, new java.io.FileInputStream(f));
		w.close();
		BlockLock top = SourceFactory.resolve("_memory_/copy.zip/top.txt", settings);
		assertTrue(top.isFile());
		EntryReader r = SourceFactory.open(top, 6, 1000, settings);
		byte[] b = new byte[5];
		r.readFullyAt(0, b, 0, 5);
		assertEquals("hello", new String(b, "ISO-8859-1"));
		r.close();
		mem.delete();
	}
}
