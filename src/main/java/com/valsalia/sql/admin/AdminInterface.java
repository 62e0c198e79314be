package com.valsalia.sql.admin;

import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.global.StringCodec;
import com.valsalia.sql.common.ConnectionContext;
import com.valsalia.sql.common.RemoteService;
import com.valsalia.sql.server.ServerRegistry;

import java.sql.SQLException;

/**
 * Answers the requests of a remote console that logged in to a server (target: its 2-byte
 * session id).
 */
public class AdminInterface {

	/** The registry whose services the consoles see; set by the server start. */
	static ServerRegistry registry;

	/** The key of the console login; null for CipherDefaults.DEFAULT_KEY. */
	static byte[] key;

	private AdminInterface() {
	}

	/**
	 * Sets the registry that the consoles see and the password of their login (null or empty
	 * for the default key).
	 */
	public static void serve(ServerRegistry server, String password) {
		registry = server;
		key = password == null || password.length() == 0 ? null : StringCodec.encode(password, "ISO8859_1");
	}

	public static Object response(int code, GrowableByteArrayStream arg) throws SQLException {
		switch (code) {
			case 268435458: {
				// the services the console knows: those gone, and the rows of the new ones
				int[] known = (int[]) arg.readObject();
				IntList removed = new IntList();
				for (int i = 0; known != null && i < known.length; i++) {
					if (registry.findById(known[i]) == null) {
						removed.add(known[i]);
					}
				}
				ObjectList added = new ObjectList();
				Object[] services = registry.getItems();
				for (int i = 0; i < services.length; i++) {
					if (!contains(known, ((RemoteService) services[i]).getId())) {
						added.add(ServerRegistry.toRow((RemoteService) services[i]));
					}
				}
				return new Object[] { removed.toArray(), added.toArray() };
			}
			case 268435459: {
				// the connections of a service that the console knows
				int[][] para = (int[][]) arg.readObject();
				RemoteService service = registry.findById(para[0][0]);
				int[] current = service == null ? new int[0] : service.getConnectionIds();
				IntList closed = new IntList();
				for (int i = 0; para[1] != null && i < para[1].length; i++) {
					if (!contains(current, para[1][i])) {
						closed.add(para[1][i]);
					}
				}
				ObjectList added = new ObjectList();
				for (int i = 0; i < current.length; i++) {
					ConnectionContext c = service.getConnection(current[i]);
					if (c != null && !contains(para[1], current[i])) {
						added.add(new Object[] { new int[] { service.getId(), c.getId(), c.getPosition() },
								c.getPendingValues() });
					}
				}
				return new Object[] { closed.toArray(), added.toArray() };
			}
			case 268435473:
			case 268435475:
				// a command text or message of the console for the server's log
				System.out.println(arg.readObject());
				return null;
			case 268435474: {
				// {id, password}: the new password of the console login
				Object[] para = (Object[]) arg.readObject();
				serve(registry, (String) para[1]);
				return null;
			}
			default:
				return SQLState.SQLException("Inner Error for call admin function " + code, 393216);
		}
	}

	private static boolean contains(int[] ids, int id) {
		for (int i = 0; ids != null && i < ids.length; i++) {
			if (ids[i] == id) {
				return true;
			}
		}
		return false;
	}
}
