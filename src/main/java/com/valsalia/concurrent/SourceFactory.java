package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.File;
import java.sql.SQLException;

/**
 * Opens the storage of a file of any kind, finds files by path, and makes temporary files.
 * Access modes 0-3 write, the others read (see {@link AccessModes}).
 */
public final class SourceFactory {

	private SourceFactory() {
	}

	/**
	 * Opens the storage of a file.
	 *
	 * @param mode     the access mode; a local file opened for writing is created when missing
	 * @param timeout  how long an operation waits for another thread's operation on the storage
	 */
	public static EntryReader open(BlockLock file, int mode, int timeout, CacheSettings settings) throws SQLException {
		if (file instanceof DiskFile) {
			return new RandomAccessResult((DiskFile) file, mode, timeout);
		}
		if (file instanceof MemoryFile) {
			return new BufferedFileHandle(file.getPath(), ((MemoryFile) file).getContent(), mode, timeout, true);
		}
		if (file instanceof UrlFile) {
			return UrlFile.create((UrlFile) file, mode, settings != null ? settings : file.getSettings());
		}
		if (file instanceof SftpFile) {
			// a local copy of the remote file; sftp files are read-only
			return open(((SftpFile) file).loadContent(false), 6, timeout, settings);
		}
		if (file instanceof ArchiveFile) {
			return ((ArchiveFile) file).openStorage(timeout);
		}
		if (file instanceof BufferSource) {
			return ((BufferSource) file).openStorage(timeout);
		}
		throw SQLState.SQLException("Failed to open " + file + ": unknown kind of file.", 393216);
	}

	/**
	 * As {@link #open(BlockLock, int, int, CacheSettings)}; a local file opened exclusively (modes 0,
	 * 1 and 4) is read and written in cached blocks of blockSize bytes. A shared one is read from
	 * the file each time: other users change it, and the commit counters of a database that tell of
	 * their changes must be read as they stand in the file.
	 */
	public static EntryReader open(BlockLock file, int mode, int timeout, CacheSettings settings, int blockSize)
			throws SQLException {
		if (file instanceof DiskFile && blockSize > 0 && (mode == 0 || mode == 1 || mode == 4)) {
			return new BlockCachedFile(new RandomAccessResult((DiskFile) file, mode, timeout), blockSize);
		}
		return open(file, mode, timeout, settings);
	}

	/**
	 * Creates (or empties) the file and writes content into it; null content leaves it empty.
	 */
	public static void create(BlockLock file, byte[] content, int timeout, CacheSettings settings) throws SQLException {
		EntryReader storage = open(file, 1, timeout, settings);
		try {
			storage.truncate(0);
			if (content != null) {
				storage.writeAt(0, content, 0, content.length);
			}
		} finally {
			storage.close();
		}
	}

	/**
	 * Finds a file by path: a local path, a "file:" URL, "_memory_/..." or a remote URL; a path
	 * through a zip or jar archive goes on inside it.
	 */
	public static BlockLock resolve(String path, CacheSettings settings) throws SQLException {
		if (BlockLock.pathKind(path) == 1) {
			// from the memory root, which also enters archives kept in memory files
			BlockLock root = MemoryFile.get(true, null, null, settings);
			return path.length() > "_memory_".length() + 1 ? root.resolve(path.substring("_memory_".length() + 1), null) : root;
		}
		return new DiskFile((File) null, settings).resolve(path, null);
	}

	private static File tempDirectory(CacheSettings settings) {
		String dir = settings == null ? null : settings.tempDirectory;
		return new File(dir != null && dir.length() > 0 ? dir : System.getProperty("java.io.tmpdir"));
	}

	/**
	 * @return a new empty temporary local file named prefix...TMP, deleted when the program ends
	 */
	public static BlockLock createWorkFile(String prefix, CacheSettings settings) throws SQLException {
		return new DiskFile(DiskFile.createTempFile(prefix, "TMP", tempDirectory(settings), true), settings);
	}

	/**
	 * @return the storage of a new temporary local file, deleted when the storage is closed
	 */
	public static EntryReader createNamed(String prefix, CacheSettings settings) throws SQLException {
		DiskFile file = (DiskFile) createWorkFile(prefix, settings);
		RandomAccessResult storage = new RandomAccessResult(file, 1, 0);
		storage.deleteOnClose = true;
		return storage;
	}
}
