package com.valsalia.sql.access;

import static org.junit.Assert.*;

import com.valsalia.concurrent.DatabaseUrlTest;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Password-protected and encoded Access 2000-2003 (Jet4) files. The test writes the password or
 * the encoding into a Jackcess-made file by the published rules of the format: the 128 bytes of
 * page 0 from offset 24 on are hidden by the RC4 stream of the key C7 DA 39 6B; in them the
 * encoding key is the int at 62, and the password the 40 bytes of UTF-16 at 66, each XOR-ed with
 * the four bytes of the whole day number of the creation date (the double at 114). An encoded file
 * has every page but the first RC4-encoded with the encoding key XOR-ed with the page number.
 */
public class PasswordAndEncodingTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static final byte[] HEADER_KEY = { (byte) 0xC7, (byte) 0xDA, 0x39, 0x6B };

	private static final int PAGE_SIZE = 4096;

	@BeforeClass
	public static void loadDriver() throws ClassNotFoundException {
		Class.forName("com.valsalia.sql.access.AccessDriver");
	}

	/**
	 * XORs the bytes with the RC4 stream of a four-byte key. The JDK's RC4 wants five bytes at
	 * least: the key twice gives the same key schedule.
	 */
	private static void rc4(byte[] key, byte[] data, int offset, int length) throws Exception {
		byte[] twice = new byte[8];
		System.arraycopy(key, 0, twice, 0, 4);
		System.arraycopy(key, 0, twice, 4, 4);
		Cipher cipher = Cipher.getInstance("ARCFOUR");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(twice, "ARCFOUR"));
		cipher.doFinal(data, offset, length, data, offset);
	}

	private static byte[] intLE(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	/**
	 * A new database file whose page 0 is changed by change (in its unmasked form).
	 */
	private static File database(String name, HeaderChange change) throws Exception {
		File file = DatabaseUrlTest.partsDatabase(folder.newFile(name));
		byte[] bytes = Files.readAllBytes(file.toPath());
		rc4(HEADER_KEY, bytes, 24, 128);
		change.apply(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN), bytes);
		rc4(HEADER_KEY, bytes, 24, 128);
		Files.write(file.toPath(), bytes);
		return file;
	}

	private interface HeaderChange {
		void apply(ByteBuffer header, byte[] file) throws Exception;
	}

	@Test
	public void passwordRightWrongAndAbsent() throws Exception {
		File file = database("protected.mdb", (header, bytes) -> {
			byte[] mask = intLE((int) header.getDouble(114));
			byte[] password = "Secret".getBytes("UTF-16LE");
			for (int i = 0; i < 40; i++) {
				bytes[66 + i] = (byte) ((i < password.length ? password[i] : 0) ^ mask[i % 4]);
			}
		});
		String url = "jdbc:access:" + file;
		try (Connection c = DriverManager.getConnection(url + ";password=Secret")) {
			DatabaseUrlTest.assertParts(c);
		}
		for (String other : new String[] { ";password=secret", "" }) {
			SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url + other));
			assertTrue(e.getMessage(), e.getMessage().contains("The password is error!"));
		}
		// a file without a password takes any
		try (Connection c = DriverManager.getConnection("jdbc:access:"
				+ DatabaseUrlTest.partsDatabase(folder.newFile("open.mdb")) + ";password=Secret")) {
			DatabaseUrlTest.assertParts(c);
		}
	}

	@Test
	public void encodedFileIsReadPageByPage() throws Exception {
		int key = 0x5A3C96E1;
		File file = database("encoded.mdb", (header, bytes) -> {
			header.putInt(62, key);
			for (int page = 1; page * PAGE_SIZE < bytes.length; page++) {
				rc4(intLE(key ^ page), bytes, page * PAGE_SIZE, PAGE_SIZE);
			}
		});
		try (Connection c = DriverManager.getConnection("jdbc:access:" + file)) {
			DatabaseUrlTest.assertParts(c);
		}
	}
}
