package com.valsalia.concurrent;

import static com.valsalia.concurrent.ServerSettings.refused;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * A database file on the SMB share: written through the storage and read back, the file
 * operations, and the region locks the storage keeps in-process.
 */
public class SmbFileTest {

	private final byte[] content = ServerSettings.content(150000);
	private CacheSettings settings;
	private File share;
	private String base;

	@Before
	public void setUp() throws Exception {
		Properties p = ServerSettings.load();
		settings = new CacheSettings(0, null, null, null);
		share = new File(p.getProperty("smb.dir"));
		base = p.getProperty("smb.url") + "t" + System.nanoTime();
	}

	@Test
	public void writeReadRenameListDelete() throws Exception {
		BlockLock folder = SourceFactory.resolve(base, settings);
		assertFalse(folder.exists());
		assertTrue(folder.mkdirs());
		assertTrue(folder.isDirectory());
		BlockLock db = folder.resolve("db", "mdb");
		assertTrue(db instanceof UrlFile);
		assertFalse(db.exists());
		EntryReader w = SourceFactory.open(db, 1, 1000, settings);
		w.writeAt(100, content, 0, content.length);
		w.writeIntLEAt(0, 0x01020304);
		assertEquals(100 + content.length, w.getLength());
		w.close();
		File local = new File(share, folder.getName() + "/db.mdb");
		assertEquals(100 + content.length, local.length());
		assertTrue(db.isFile() && db.canWrite() && db.getLastModified() > 0);
		assertEquals(100 + content.length, db.getLength());

		EntryReader r = SourceFactory.open(db, 6, 1000, settings);
		assertEquals(0x01020304, r.readIntLE(0));
		byte[] back = new byte[content.length];
		r.readFullyAt(100, back, 0, back.length);
		assertArrayEquals(content, back);
		refused(393216, () -> r.writeAt(0, back, 0, 1));
		r.close();

		BlockLock moved = db.withExtension("bak");
		assertTrue(db.renameTo(moved));
		assertTrue(SourceFactory.resolve(moved.getPath(), settings).isFile());
		assertArrayEquals(Files.readAllBytes(new File(share, folder.getName() + "/db.bak").toPath()),
				moved.openInputStream().readAllBytes());
		BlockLock tmp = moved.createTempSibling("TIDX", "TMP");
		assertEquals("TIDX1000.TMP", tmp.getName());
		String[] names = folder.list();
		Arrays.sort(names);
		assertArrayEquals(new String[] { "TIDX1000.TMP", "db.bak" }, names);
		assertTrue(tmp.delete() && moved.delete());
		assertEquals(0, folder.list().length);
		assertTrue(folder.delete());
		assertFalse(local.getParentFile().exists());
	}

	@Test
	public void regionLocksOfTheStorage() throws Exception {
		BlockLock ldb = SourceFactory.resolve(base + ".ldb", settings);
		EntryReader s = SourceFactory.open(ldb, 3, 1000, settings);
		long slot = 0x10000001L;
		ArrayCloser held = s.lock(null, slot, 1, false, 100);
		assertTrue(s.isLocked(slot, 1, false));
		long start = System.currentTimeMillis();
		refused(721152, () -> s.lock(null, slot, 1, false, 200));
		assertTrue(System.currentTimeMillis() - start >= 150);
		ArrayCloser next = s.lock(null, slot + 1, 1, false, 0);
		ArrayCloser.release(held);
		assertFalse(s.isLocked(slot, 1, false));
		ArrayCloser.closeAll(new ArrayCloser[] { s.lock(null, slot, 1, false, 0), next });
		assertFalse(s.isLocked(slot + 1, 1, false));
		s.close();
		refused(393216, () -> s.lock(null, slot, 1, false, 0));
		assertTrue(ldb.delete());
	}
}
