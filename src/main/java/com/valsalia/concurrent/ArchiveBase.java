package com.valsalia.concurrent;

import com.valsalia.global.HashTable;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A directory of named entries: the paths it holds (index) and the objects stored by name
 * (cache), names compared ignoring case. It serves the shared "_memory_" files, and, made by
 * {@link ArchiveFile#create}, as the codec of a zip or jar archive: {@link #load} reads the
 * archive's directory through java.util.zip.
 */
public class ArchiveBase {

	/** The paths of a directory, including the folders above each path. */
	static final class PathIndex {

		private final HashTable paths = new HashTable(32, true);

		boolean hasDirectory(Object path) {
			return path != null && paths.get(path) != null;
		}

		void addDirectory(Object path) {
			if (path != null) {
				paths.put(path, path);
			}
		}

		void removeDirectory(Object path) {
			if (path != null) {
				paths.remove(path);
			}
		}

		Object[] all() {
			return paths.values();
		}

		void clear() {
			paths.clear();
		}
	}

	/** Objects stored by name. */
	static final class EntryCache {

		private final HashTable entries = new HashTable(32, true);

		Object getEntry(Object name) {
			return name == null ? null : entries.get(name);
		}

		void putEntry(Object name, Object value) {
			entries.put(name, value);
		}

		void removeEntry(Object name) {
			if (name != null) {
				entries.remove(name);
			}
		}

		void clear() {
			entries.clear();
		}
	}

	final PathIndex index = new PathIndex();

	final EntryCache cache = new EntryCache();

	/** The archive, when this is an archive's codec. */
	private final BlockLock archive;

	private ZipFile zip;

	/** The local copy of an archive that is not a local file. */
	private BlockLock localCopy;

	private static int copies = 0;

	public ArchiveBase() {
		this.archive = null;
	}

	ArchiveBase(BlockLock archive) {
		this.archive = archive;
	}

	/**
	 * Names are equal ignoring case; two nulls are equal.
	 */
	static boolean sameName(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * @return true when path is parent or lies beneath it, ignoring case
	 */
	static boolean samePath(String path, String parent) {
		if (path == null || parent == null) {
			return path == parent;
		}
		String p = path.toLowerCase(), q = parent.toLowerCase();
		return p.equals(q) || p.startsWith(q.endsWith("/") ? q : q + "/");
	}

	/**
	 * @return the names directly below the folder name (null for the top) of the index
	 */
	static String[] listChildren(PathIndex index, String name) {
		String prefix = name == null || name.length() == 0 ? "" : name + "/";
		ObjectList names = new ObjectList();
		Object[] all = index.all();
		for (int i = 0; i < all.length; i++) {
			String p = (String) all[i];
			if (p.length() > prefix.length() && p.regionMatches(true, 0, prefix, 0, prefix.length())) {
				String rest = p.substring(prefix.length());
				int slash = rest.indexOf('/');
				String child = slash < 0 ? rest : rest.substring(0, slash);
				boolean seen = false;
				for (int j = 0; j < names.size() && !seen; j++) {
					seen = ((String) names.get(j)).equalsIgnoreCase(child);
				}
				if (!seen && child.length() > 0) {
					names.add(child);
				}
			}
		}
		String[] result = new String[names.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) names.get(i);
		}
		return result;
	}

	/**
	 * Copies the stream into a private temporary file (a memory file that spills to disk when it
	 * grows).
	 */
	static BlockLock read(InputStream in, CacheSettings settings) throws SQLException {
		MemoryFile copy;
		synchronized (ArchiveBase.class) {
			copy = MemoryFile.get(false, "HXTT" + (++copies) + ".TMP", null, settings);
		}
		DataBuffer content = copy.getContent();
		try {
			byte[] buf = new byte[8192];
			long pos = 0;
			int n;
			while ((n = in.read(buf)) > 0) {
				content.write(pos, buf, 0, n);
				pos += n;
			}
			content.flush();
		} catch (IOException e) {
			throw SQLState.SQLException(null, e, 393216);
		}
		return copy;
	}

	/**
	 * Reads the archive's directory unless it has been read.
	 *
	 * @return true when it was read now
	 */
	public synchronized boolean load(int flag) throws SQLException {
		if (zip != null || archive == null) {
			return false;
		}
		File f;
		if (archive instanceof DiskFile) {
			f = ((DiskFile) archive).getFile();
		} else {
			DiskFile c = (DiskFile) SourceFactory.createWorkFile("UNZ", archive.getSettings());
			InputStream in = archive.openInputStream();
			try {
				java.io.OutputStream out = new java.io.FileOutputStream(c.getFile());
				try {
					in.transferTo(out);
				} finally {
					out.close();
				}
			} catch (IOException e) {
				c.delete();
				throw SQLState.SQLException("Failed to read archive " + archive + ": " + e, 393216);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			localCopy = c;
			f = c.getFile();
		}
		try {
			zip = new ZipFile(f);
		} catch (IOException e) {
			throw SQLState.SQLException("Failed to open archive " + archive + ": " + e, 393216);
		}
		for (Enumeration e = zip.entries(); e.hasMoreElements();) {
			ZipEntry entry = (ZipEntry) e.nextElement();
			String name = normalize(entry.getName());
			if (name.length() == 0) {
				continue;
			}
			if (!entry.isDirectory()) {
				cache.putEntry(name, entry);
			}
			for (String p = name; p != null; p = parentOf(p)) {
				index.addDirectory(p);
			}
		}
		return true;
	}

	/**
	 * Closes the archive and forgets its directory.
	 */
	public synchronized void close() throws SQLException {
		index.clear();
		cache.clear();
		try {
			if (zip != null) {
				zip.close();
			}
		} catch (IOException e) {
			throw SQLState.SQLException(e.toString(), 393216);
		} finally {
			zip = null;
			if (localCopy != null) {
				localCopy.delete();
				localCopy = null;
			}
		}
	}

	/**
	 * @return an entry path with '/' separators and no leading or trailing separator
	 */
	static String normalize(String path) {
		if (path == null) {
			return "";
		}
		path = path.replace('\\', '/');
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	static String parentOf(String path) {
		int slash = path.lastIndexOf('/');
		return slash > 0 ? path.substring(0, slash) : null;
	}

	/**
	 * @return 1 for a file entry, 2 for a folder, -1 when the path is not in the archive
	 */
	synchronized int typeOf(String path) {
		if (path.length() == 0) {
			return 2;
		}
		if (cache.getEntry(path) != null) {
			return 1;
		}
		return index.hasDirectory(path) ? 2 : -1;
	}

	synchronized ZipEntry entry(String path) {
		return (ZipEntry) cache.getEntry(path);
	}

	synchronized InputStream openEntry(String path) throws SQLException {
		ZipEntry e = entry(path);
		if (e == null || zip == null) {
			throw SQLState.SQLException("Failed to find " + path + " in " + archive + ".", 393216);
		}
		try {
			return zip.getInputStream(e);
		} catch (IOException ex) {
			throw SQLState.SQLException("Failed to read " + path + " in " + archive + ": " + ex, 393216);
		}
	}

	synchronized String[] list(String path) {
		return listChildren(index, path);
	}
}
