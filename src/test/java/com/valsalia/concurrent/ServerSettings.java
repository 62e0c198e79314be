package com.valsalia.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.function.ThrowingRunnable;

/**
 * The servers of the FTP, SFTP and SMB tests: the properties file named by the system property
 * "servers" or the environment variable VALSALIA_SERVERS. A test is skipped when neither names an
 * existing file.
 */
final class ServerSettings {

	private ServerSettings() {
	}

	static Properties load() throws IOException {
		String name = System.getProperty("servers");
		if (name == null || name.isEmpty()) {
			name = System.getenv("VALSALIA_SERVERS");
		}
		assumeTrue("no servers configured", name != null && !name.isEmpty() && new File(name).isFile());
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(name)) {
			p.load(in);
		}
		return p;
	}

	/** Bytes of every value, CR and LF among them, so a text-mode transfer would show. */
	static byte[] content(int length) {
		byte[] b = new byte[length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (i * 31 + i / 256);
		}
		return b;
	}

	/**
	 * Writes a file into a server's directory (folders made as needed), readable and writable by
	 * the daemons' users.
	 */
	static File put(File dir, String path, byte[] content) throws IOException {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		for (File d = f.getParentFile(); !d.equals(dir); d = d.getParentFile()) {
			d.setWritable(true, false);
			d.setReadable(true, false);
			d.setExecutable(true, false);
		}
		Files.write(f.toPath(), content);
		f.setReadable(true, false);
		f.setWritable(true, false);
		return f;
	}

	/** Asserts that op fails with an SQLException of the error code. */
	static SQLException refused(int code, ThrowingRunnable op) {
		SQLException e = assertThrows(SQLException.class, op);
		assertEquals(e.toString(), code, e.getErrorCode());
		return e;
	}
}
