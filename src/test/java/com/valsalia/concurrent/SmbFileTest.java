package com.valsalia.concurrent;

import static com.valsalia.concurrent.ServerSettings.refused;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

/**
 * A database file on the SMB share: storage writes and reads, file operations, in-process locks.
 */
public class SmbFileTest {

	private final byte[] content = ServerSettings.content(150000);
	private CacheSettings settings;
	private File share;
	private String base; // a new name on the share for each test

	@Before
	public void setUp() throws Exception {
		var p = ServerSettings.load();
		settings = new CacheSettings(0, null, null, null);
		share = new File(p.getProperty("smb.dir"));
		base = p.getProperty("smb.url") + "t" + System.nanoTime();
	}

	@Test
	public void writeReadRenameListDelete() throws Exception {
		BlockLock folder = SourceFactory.resolve(base, settings);
		assertTrue(!folder.exists() && folder.mkdirs() && folder.isDirectory());
		BlockLock db = folder.resolve("db", "mdb");
		assertTrue(db instanceof UrlFile && !db.exists() && db.isInaccessible());
		EntryReader w = SourceFactory.open(db, 1, 1000, settings);
		w.writeAt(100, content, 0, content.length);
		w.close();
		File dir = new File(share, folder.getName());
		assertEquals(100 + content.length, new File(dir, "db.mdb").length());
		assertTrue(db.isFile() && db.canWrite() && db.getLength() == 100 + content.length);
		EntryReader r = SourceFactory.open(db, 6, 1000, settings);
		byte[] back = new byte[content.length];
		refused(40960, () -> r.writeAt(0, back, 0, 1));
		r.readFullyAt(100, back, 0, back.length); // still open after the refused write
		assertArrayEquals(content, back);
		r.close();
		BlockLock moved = db.withExtension("bak");
		assertTrue(db.renameTo(moved) && !db.exists() && moved.isFile());
		File bak = new File(dir, "db.bak");
		try (var in = moved.openInputStream()) {
			assertEquals(bak.length(), in.readAllBytes().length);
		}
		assertEquals(bak.lastModified(), moved.getLastModified(), 2000);
		BlockLock tmp = moved.createTempSibling("TIDX", "TMP");
		assertTrue(tmp.getName().equals("TIDX1000.TMP") && new File(dir, "TIDX1000.TMP").isFile());
		assertEquals("[TIDX1000.TMP, db.bak]", new TreeSet<>(Arrays.asList(folder.list())).toString());
		assertTrue(tmp.delete() && moved.delete() && folder.list().length == 0 && folder.delete() && !dir.exists());
	}

	@Test
	public void regionLocksOfTheStorage() throws Exception {
		BlockLock ldb = SourceFactory.resolve(base + ".ldb", settings);
		EntryReader s = SourceFactory.open(ldb, 3, 1000, settings);
		long slot = 0x10000001L, start = System.currentTimeMillis();
		ArrayCloser held = s.lock(null, slot, 1, false, 100);
		assertTrue(s.isLocked(slot, 1, false));
		refused(721152, () -> s.lock(null, slot, 1, false, 200));
		assertTrue(System.currentTimeMillis() - start >= 150);
		ArrayCloser next = s.lock(null, slot + 1, 1, false, 0);
		ArrayCloser.release(held);
		assertFalse(s.isLocked(slot, 1, false));
		ArrayCloser.closeAll(new ArrayCloser[] { s.lock(null, slot, 1, false, 0), next });
		assertFalse(s.isLocked(slot + 1, 1, false));
		s.close(); // a closed storage refuses locks
		refused(393216, () -> s.lock(null, slot, 1, false, 0));
		assertTrue(ldb.isFile() && ldb.delete() && !ldb.exists());
	}
}
