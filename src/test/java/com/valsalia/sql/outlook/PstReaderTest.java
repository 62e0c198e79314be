package com.valsalia.sql.outlook;

import static org.junit.Assert.*;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.SourceFactory;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The header of an Outlook PST file as the published format lays it out: the magic "!BDN", the
 * version at byte 10 (14 for the ANSI layout of Outlook 97-2002, 23 for the Unicode one).
 */
public class PstReaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private void open(String magic, int version) throws Exception {
		byte[] header = new byte[512];
		System.arraycopy(magic.getBytes("US-ASCII"), 0, header, 0, 4);
		header[8] = 'S';
		header[9] = 'M';
		header[10] = (byte) version;
		File f = folder.newFile();
		Files.write(f.toPath(), header);
		CacheSettings settings = new CacheSettings(0, null, null, null);
		PstReader reader = new PstReader();
		try {
			reader.open(SourceFactory.open(SourceFactory.resolve(f.getPath(), settings), 6, 1000, settings), null);
		}
		finally {
			reader.close();
		}
	}

	private void refused(int code, String magic, int version) {
		try {
			open(magic, version);
			fail(magic + " version " + version + " was taken");
		}
		catch (SQLException e) {
			assertEquals(e.toString(), code, e.getErrorCode());
		}
		catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void versionFourteenOpensAndTheOthersAreRefused() throws Exception {
		open("!BDN", 14);
		refused(40960, "!BDN", 23);
		refused(786689, "!BDN", 15);
		// the magic read the other way round is no PST file
		refused(786689, "NDB!", 14);
	}
}
