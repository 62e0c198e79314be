package com.valsalia.concurrent;

import static com.valsalia.concurrent.ServerSettings.refused;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * A database file read from the FTP server: the JDK's ftp: handler (no options) and the built-in
 * client in active and passive mode, with and without size detection. Read-only.
 */
public class FtpFileTest {

	private final byte[] content = ServerSettings.content(300000);
	private CacheSettings settings;
	private File dir;
	private String base;

	@Before
	public void setUp() throws Exception {
		Properties p = ServerSettings.load();
		settings = new CacheSettings(0, null, null, null);
		dir = new File(p.getProperty("ftp.dir"));
		base = "ftp://" + p.getProperty("ftp.user") + ":" + p.getProperty("ftp.password") + "@"
				+ p.getProperty("host") + ":" + p.getProperty("ftp.port") + "/";
	}

	@Test
	public void eachTransferModeReadsTheWholeFile() throws Exception {
		// one file per option: downloads are cached by the URL without its options
		String[] options = { "", ";mode=active", ";mode=passive", ";mode=active;detectsize=true",
				";MODE=Passive;DetectSize=true" };
		for (int i = 0; i < options.length; i++) {
			String path = "data/m" + i + "/db.mdb";
			ServerSettings.put(dir, path, content);
			BlockLock db = SourceFactory.resolve(base + path + options[i], settings);
			assertTrue(db instanceof UrlFile);
			assertEquals("db.mdb", db.getName());
			assertEquals(base + path, db.getPath());
			assertEquals(options[i], content.length, db.getLength());
			EntryReader r = SourceFactory.open(db, 6, 1000, settings, 4096);
			assertEquals(content.length, r.getLength());
			byte[] back = new byte[content.length];
			r.readFullyAt(0, back, 0, back.length);
			assertArrayEquals(options[i], content, back);
			r.close();
		}
	}

	@Test
	public void writesAreRefused() throws Exception {
		ServerSettings.put(dir, "data/ro/db.mdb", content);
		BlockLock db = SourceFactory.resolve(base + "data/ro/db.mdb;mode=passive", settings);
		EntryReader w = SourceFactory.open(db, 1, 1000, settings);
		refused(40960, () -> w.writeAt(0, content, 0, 10));
		refused(40960, () -> w.truncate(0));
		w.close();
		assertFalse(db.canWrite());
		refused(40960, () -> db.delete());
		refused(40960, () -> db.withExtension("ldb").mkdirs());
		refused(40960, () -> db.createTempSibling("TIDX", "TMP"));
		refused(40960, () -> db.renameTo(db.withExtension("bak")));
		assertArrayEquals(content, java.nio.file.Files.readAllBytes(new File(dir, "data/ro/db.mdb").toPath()));
		// a file missing on the server is an error, through either client
		for (String missing : new String[] { "data/ro/no.mdb", "data/ro/none.mdb;mode=active" }) {
			refused(393216, () -> SourceFactory.open(SourceFactory.resolve(base + missing, settings), 6, 1000, settings));
		}
	}
}
