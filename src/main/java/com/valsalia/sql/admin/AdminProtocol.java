package com.valsalia.sql.admin;

import com.valsalia.global.ByteConverter;
import com.valsalia.global.CipherDefaults;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.SQLState;
import com.valsalia.security.DES;
import com.valsalia.security.DesKey;

import java.sql.SQLException;

/**
 * The login of a remote console (request 268435457): the console sends 8 bytes {now, now -
 * 80298029} encrypted with DES under the shared key; the server answers with its services
 * (ServerRegistry.toRows) encrypted under the same key.
 */
public class AdminProtocol {

	private AdminProtocol() {
	}

	public static byte[] handleConnect(int command, GrowableByteArrayStream arg) throws SQLException {
		byte[] password = AdminInterface.key == null ? CipherDefaults.DEFAULT_KEY : AdminInterface.key;
		DES cipher = new DES(new DesKey(password, 0, password.length, false));
		byte[] challenge = (byte[]) arg.readObject();
		byte[] head = cipher.decryptAndUnpad(challenge, 0, challenge.length);
		if (AdminInterface.registry == null || head.length != 8
				|| ByteConverter.readInt(head, 0, 4) - 80298029 != ByteConverter.readInt(head, 4, 4)) {
			throw SQLState.SQLException("Invalid admin password", 393216);
		}
		GrowableByteArrayStream rows = new GrowableByteArrayStream(512);
		rows.writeObject(AdminInterface.registry.toRows());
		return cipher.padAndEncrypt(rows.getBuffer(), 0, rows.size());
	}
}
