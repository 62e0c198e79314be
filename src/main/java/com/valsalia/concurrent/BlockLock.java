package com.valsalia.concurrent;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * A file or folder wherever it lives: on disk ({@link DiskFile}), in memory ({@link MemoryFile}),
 * inside a zip or jar archive ({@link ArchiveFile}), or behind a URL ({@link UrlFile},
 * {@link SftpFile}). {@link SourceFactory} opens its storage.
 * <P>
 * Path kinds ({@link #pathKind}): -1 a plain local path, 0 a "file:" URL, 1 "_memory_", 2 sftp,
 * 3 http, 4 https, 5 ftp, 6 smb. Types ({@link #getType}): 1 file, 2 folder, -1 missing, 3 not
 * known.
 */
public abstract class BlockLock {

	/** Path prefixes by path kind. */
	static String[] schemePrefixes = { "file:", "_memory_", "sftp://", "http://", "https://", "ftp://", "smb://" };

	/** Suffixes of the archives whose entries can be opened as files. */
	private static final String[] archiveSuffixes = { "zip", "jar" };

	private String name;

	private String extension;

	private CacheSettings settings;

	/**
	 * Sets the name (completed by dotSuffix when it lacks it), its extension and the settings.
	 */
	protected void init(BlockLock self, String name, String dotSuffix, CacheSettings settings) {
		if (name != null && dotSuffix != null && dotSuffix.length() != 0
				&& !name.toLowerCase().endsWith("." + dotSuffix.toLowerCase())) {
			name = name + "." + dotSuffix;
		}
		self.name = name;
		self.settings = settings;
		self.extension = null;
		int dot;
		if (name != null && (dot = name.lastIndexOf('.')) > 0 && dot < name.length() - 1) {
			self.extension = name.substring(dot + 1);
		}
	}

	public CacheSettings getSettings() {
		return settings;
	}

	/**
	 * @return the last path segment with its extension; null for a root
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the name's extension without the dot, or null when it has none
	 */
	public String getExtension() {
		return extension;
	}

	/**
	 * @return the name without its extension
	 */
	public String getBaseName() {
		if (name == null || extension == null) {
			return name;
		}
		return name.substring(0, name.length() - extension.length() - 1);
	}

	/**
	 * @return true when this file is a zip or jar archive whose entries can be opened
	 */
	public boolean isArchive() {
		return hasCompressedSuffix(name);
	}

	/**
	 * @return true when the name ends with an archive suffix (.zip, .jar)
	 */
	public static boolean hasCompressedSuffix(String name) {
		if (name == null) {
			return false;
		}
		String lower = name.toLowerCase();
		for (int i = 0; i < archiveSuffixes.length; i++) {
			if (lower.endsWith("." + archiveSuffixes[i]) && lower.length() > archiveSuffixes[i].length() + 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the path kind of the path (see the class comment)
	 */
	public static int pathKind(String path) {
		if (path == null) {
			return -1;
		}
		String lower = path.toLowerCase();
		for (int kind = schemePrefixes.length - 1; kind >= 0; kind--) {
			if (lower.startsWith(schemePrefixes[kind])) {
				return kind;
			}
		}
		return -1;
	}

	/**
	 * Finds where a path enters an archive: the index of the separator after the first segment
	 * that names an archive, e.g. 12 for "dir/data.zip/db.mdb". That is also the length of the
	 * archive's own path. A separator as the last char leaves the archive itself.
	 *
	 * @return the index, or -1 when no segment before a separator is an archive
	 */
	public static int rootPrefixLength(String path) {
		if (path == null) {
			return -1;
		}
		for (int i = 1; i < path.length(); i++) {
			char c = path.charAt(i);
			if ((c == '/' || c == '\\') && hasCompressedSuffix(path.substring(0, i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the index where an absolute path's root starts (0 for "/x", "\\x", "C:/x" or
	 *     "http://x"), or -1 for a relative path
	 */
	public static int indexOfRoot(String path) {
		if (path == null || path.length() == 0) {
			return -1;
		}
		char c = path.charAt(0);
		if (c == '/' || c == '\\' || pathKind(path) >= 0) {
			return 0;
		}
		if (path.length() > 1 && path.charAt(1) == ':' && Character.isLetter(c)) {
			return 0;
		}
		return -1;
	}

	/**
	 * Files are equal when they are of the same kind and have the same path; a String is
	 * compared with the path.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof String) {
			return o.equals(getPath());
		}
		if (o instanceof BlockLock && o.getClass() == getClass()) {
			String p = getPath();
			return p != null && p.equals(((BlockLock) o).getPath());
		}
		return false;
	}

	public int hashCode() {
		String p = getPath();
		return p == null ? 0 : p.hashCode();
	}

	public String toString() {
		String p = getPath();
		return p == null ? String.valueOf(name) : p;
	}

	/**
	 * @return true when file is this file or lies beneath it
	 */
	public boolean isSameFile(BlockLock file) {
		if (file == null || file.getClass() != getClass()) {
			return false;
		}
		String p = getPath(), q = file.getPath();
		if (p == null) {
			return true;
		}
		return q != null && (q.equals(p) || q.startsWith(p.endsWith("/") ? p : p + "/")
				|| q.startsWith(p.endsWith(File.separator) ? p : p + File.separator));
	}

	/**
	 * Takes the name of the file this one has been renamed to. Subclasses rename the file first.
	 */
	public boolean renameTo(BlockLock file) throws SQLException {
		this.name = file.name;
		this.extension = file.extension;
		return true;
	}

	/**
	 * @return the identity of the file, used in pool and cache keys
	 */
	public String getKey() {
		return getPath();
	}

	/**
	 * @return this file's path up to and including the last separator, or null
	 */
	public String getPathPrefix() {
		String p = getPath();
		if (p == null) {
			return null;
		}
		int i = Math.max(p.lastIndexOf('/'), p.lastIndexOf(File.separatorChar));
		return i < 0 ? null : p.substring(0, i + 1);
	}

	/**
	 * @return true when a copy held for this file is still good
	 */
	public boolean isValid() {
		return exists();
	}

	/**
	 * Releases what this file object holds open (temporary copies); a plain file holds nothing.
	 */
	public void close() throws SQLException {
	}

	public boolean isFile() {
		return getType() == 1;
	}

	public boolean isDirectory() {
		return getType() == 2;
	}

	public boolean exists() {
		int type = getType();
		return type == 1 || type == 2;
	}

	/**
	 * @return true when the file is known to be missing (a URL whose kind is not known counts as
	 *     reachable)
	 */
	public boolean isInaccessible() {
		return getType() == -1;
	}

	public BlockLock resolve(String path) throws SQLException {
		return resolve(path, null);
	}

	/**
	 * @return the file of the same base name with the other extension, e.g. db.ldb for db.mdb
	 */
	public BlockLock withExtension(String extension) throws SQLException {
		return createSibling(getBaseName(), extension);
	}

	protected abstract InputStream openInputStream() throws SQLException;

	public abstract long getLength();

	public abstract long getLastModified();

	public abstract boolean canWrite();

	protected abstract int getType();

	public abstract String getPath();

	public abstract BlockLock getParent() throws SQLException;

	/**
	 * Opens a path relative to this file (or an absolute path or URL); for an archive, an entry.
	 *
	 * @param dotSuffix extension added when the path lacks it, or null
	 */
	public abstract BlockLock resolve(String path, String dotSuffix) throws SQLException;

	public abstract BlockLock createSibling(String name, String dotSuffix) throws SQLException;

	/**
	 * Creates a new file with a unique name in this file's folder.
	 */
	public abstract BlockLock createTempSibling(String prefix, String dotSuffix) throws SQLException;

	/**
	 * @return the names in this folder or archive, or null when it is not one
	 */
	public abstract String[] list() throws SQLException;

	public abstract boolean mkdirs() throws SQLException;

	public abstract boolean delete() throws SQLException;
}
