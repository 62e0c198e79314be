/*
 * Parses a URL into host, port, user, password and remote path. It also holds what is known of the
 * remote entry: its JSch attributes and an optional local BlockLock with its data.
 */
package com.valsalia.concurrent;

import com.jcraft.jsch.SftpATTRS;

import java.sql.SQLException;

class SftpLocator {
	
	protected String host, user, password, path;
	protected int port;
	protected boolean writable;
	protected SftpATTRS attrs;
	protected BlockLock stream;

	protected SftpLocator(String url) {
		String user_password = null;
		host = url.substring(7);
		int dir = host.indexOf('/');
		// The '@' taken is the last one before the first '/', so the password may contain '@'.
		dir = host.lastIndexOf('@', dir == -1 ? host.length() : dir);
		if (dir != -1) {
			user_password = host.substring(0, dir);
			host = host.substring(dir + 1);
		}
		dir = host.indexOf('/');
		if (dir != -1) {
			path = host.substring(dir + 1);
			host = host.substring(0, dir);
		} else {
			// With no path, the remote current directory '.' is used.
			path = ".";
		}
		int port1 = host.indexOf(':');
		if (port1 != -1) {
			port = Integer.parseInt(host.substring(port1 + 1));
			host = host.substring(0, port1);
		}
		// The port defaults to 22 when absent or not positive. With no credentials the user is
		// anonymous, and a missing password becomes empty.
		if(port<=0) {
			port=22;
		}
		if (user_password != null) {
			// Credentials are decoded first and then split at the first ':', so the password may
			// itself contain ':'.
			user_password = UrlFile.decodeUrl(user_password);
			dir = user_password.indexOf(':');
			if (dir == -1) {
				user = user_password;
			} else {
				user = user_password.substring(0, dir++);
				password = user_password.substring(dir);
			}
		} else {
			user = "anonymous";
		}
		if (password == null) {
			password = "";
		}
	}

	protected void finalize() {
		if (stream != null) {
			// Only local copies (DiskFile or BufferSource) are deleted on finalization.
			if (stream instanceof DiskFile || stream instanceof BufferSource) {
				try {
					stream.delete();
				} catch (SQLException e) {}
			}
			stream = null;
		}
	}
	
	/**
	 * Attributes decide between directory (2) and file (1). Without them, a local stream means a
	 * file, writable means -1, and otherwise the result is 3.
	 */
	protected int getType() {
		if (attrs != null) {
			if (attrs.isDir()) {
				return 2;
			}
			return 1;
		} else if (stream != null) {
			return 1;
		} else if (writable) {
			return -1;
		}
		return 3;
	}
	
	protected long getLength() {
		if (attrs != null && (attrs.getFlags() & SftpATTRS.SSH_FILEXFER_ATTR_SIZE) != 0) {
			return attrs.getSize();
		}
		if (stream == null) {
			return 0;
		}
		return stream.getLength();
	}
	
	protected long getLastModified() {
		if (attrs != null && (attrs.getFlags() & SftpATTRS.SSH_FILEXFER_ATTR_ACMODTIME) != 0) {
			// SFTP modification time is in seconds and is scaled to milliseconds.
			return attrs.getMTime() * 1000L;
		}
		return 0;
	}
	
}
