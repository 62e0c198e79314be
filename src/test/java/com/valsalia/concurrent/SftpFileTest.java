package com.valsalia.concurrent;

import static com.valsalia.concurrent.ServerSettings.refused;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * A database file on the SSH server read over SFTP (paths relative to the login folder); the
 * back end is read-only.
 */
public class SftpFileTest {

	private final byte[] content = ServerSettings.content(200000);
	private CacheSettings settings;
	private File dir;
	private String base;

	@Before
	public void setUp() throws Exception {
		Properties p = ServerSettings.load();
		settings = new CacheSettings(0, null, null, null);
		dir = new File(p.getProperty("sftp.dir"));
		base = "sftp://" + p.getProperty("sftp.user") + ":" + p.getProperty("sftp.password") + "@"
				+ p.getProperty("host") + ":" + p.getProperty("sftp.port") + "/";
		ServerSettings.put(dir, "sub/db.mdb", content);
		ServerSettings.put(dir, "sub/other.txt", new byte[] { 1 });
	}

	@Test
	public void fileIsReadBackAndFolderListed() throws Exception {
		BlockLock db = SourceFactory.resolve(base + "sub/db", settings).withExtension("mdb");
		assertTrue(db instanceof SftpFile);
		assertEquals("db.mdb", db.getName());
		assertTrue(db.isFile());
		assertEquals(content.length, db.getLength());
		assertEquals(new File(dir, "sub/db.mdb").lastModified() / 1000, db.getLastModified() / 1000);
		EntryReader r = SourceFactory.open(db, 1, 1000, settings, 4096);
		assertEquals(content.length, r.getLength());
		byte[] back = new byte[content.length];
		r.readFullyAt(0, back, 0, back.length);
		assertArrayEquals(content, back);
		refused(40960, () -> r.writeAt(0, back, 0, 1));
		r.close();

		BlockLock folder = db.getParent();
		assertTrue(folder.isDirectory());
		List<String> names = Arrays.asList(folder.list());
		assertTrue(names.toString(), names.containsAll(Arrays.asList("db.mdb", "other.txt")));
		assertNull(db.list());
		assertTrue(Arrays.asList(SourceFactory.resolve(base, settings).list()).contains("sub"));
		assertTrue(folder.resolve("other.txt").isFile());
	}

	@Test
	public void createAndDeleteAreRefused() throws Exception {
		BlockLock db = SourceFactory.resolve(base + "sub/db.mdb", settings);
		BlockLock missing = db.createSibling("missing", "mdb");
		assertFalse(missing.exists());
		refused(393216, () -> SourceFactory.open(missing, 1, 1000, settings));
		String[] readonly = {
				refused(40960, () -> db.delete()).getMessage(),
				refused(40960, () -> missing.mkdirs()).getMessage(),
				refused(40960, () -> db.createTempSibling("TIDX", "TMP")).getMessage() };
		for (String m : readonly) {
			assertTrue(m, m.contains("readonly"));
		}
		assertTrue(new File(dir, "sub/db.mdb").isFile());
		assertFalse(new File(dir, "sub/missing.mdb").exists());
	}

	@Test
	public void aHostWhoseKeyIsNotKnownIsRefused() throws Exception {
		// The known hosts hold the server's key under its address, and not under "localhost".
		String unknown = base.replace("@" + ServerSettings.load().getProperty("host") + ":", "@localhost:");
		refused(393216, () -> SourceFactory.open(SourceFactory.resolve(unknown + "sub/db.mdb", settings), 1, 1000, settings));
	}
}
