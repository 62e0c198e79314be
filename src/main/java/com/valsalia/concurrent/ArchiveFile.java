package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.zip.ZipEntry;

/**
 * A file or folder inside a zip or jar archive, or the archive's top folder. Archives are read
 * through pooled {@link CompressedFile} handles; an entry's storage is a temporary copy of it
 * ({@link BufferSource}), so archives are read-only.
 */
public class ArchiveFile extends BlockLock {

	private final BlockLock archive;

	/** Path inside the archive, "" for the top folder. */
	private final String entryPath;

	/** The entry: its ZipEntry, a folder marker, or nothing; and its copy once extracted. */
	private StreamSource source;

	private ArchiveFile(BlockLock archive, String entryPath, String dotSuffix) {
		this.archive = archive;
		String p = ArchiveBase.normalize(entryPath);
		if (p.length() != 0 && dotSuffix != null && dotSuffix.length() != 0
				&& !p.toLowerCase().endsWith("." + dotSuffix.toLowerCase())) {
			p = p + "." + dotSuffix;
		}
		this.entryPath = p;
		int slash = p.lastIndexOf('/');
		init(this, p.length() == 0 ? archive.getName() : p.substring(slash + 1), null, archive.getSettings());
	}

	/**
	 * @return the top folder of the archive
	 */
	public static ArchiveFile open(BlockLock archive) throws SQLException {
		return new ArchiveFile(archive, "", null);
	}

	/**
	 * @return the file at path inside the archive; a path through an archive inside the archive
	 *     goes on in that one
	 */
	public static BlockLock lookup(BlockLock archive, String path, String dotSuffix) throws SQLException {
		path = ArchiveBase.normalize(path);
		int p = rootPrefixLength(path);
		if (p > 0) {
			BlockLock inner = new ArchiveFile(archive, path.substring(0, p), null);
			return path.length() > p + 1 ? inner.resolve(path.substring(p + 1), dotSuffix) : inner;
		}
		return new ArchiveFile(archive, path, dotSuffix);
	}

	/**
	 * @return the names below path (null for the top) in the archive
	 */
	public static String[] list(BlockLock archive, String path) throws SQLException {
		CompressedFile cf = CompressedFile.openCompressed(archive);
		try {
			cf.prepare(HandleReleaser.defaultMode);
			return cf.codec.list(ArchiveBase.normalize(path));
		} finally {
			HandleReleaser.release(cf, archive.getSettings());
		}
	}

	/**
	 * @return the codec of the archive, its directory not read yet
	 */
	public static ArchiveBase create(BlockLock archive) throws SQLException {
		return new ArchiveBase(archive);
	}

	/**
	 * Looks the entry up in the archive once.
	 */
	private synchronized StreamSource source() throws SQLException {
		if (source == null) {
			Object found = null;
			if (entryPath.length() == 0) {
				found = entryPath;
			} else {
				CompressedFile cf = CompressedFile.openCompressed(archive);
				try {
					cf.prepare(HandleReleaser.defaultMode);
					switch (cf.codec.typeOf(entryPath)) {
					case 1:
						found = cf.codec.entry(entryPath);
						break;
					case 2:
						found = entryPath;
						break;
					}
				} finally {
					HandleReleaser.release(cf, archive.getSettings());
				}
			}
			source = new StreamSource(found);
		}
		return source;
	}

	/**
	 * Opens the entry's data; the archive stays open until the stream is closed.
	 */
	protected InputStream openInputStream() throws SQLException {
		if (source().getKind() != 1) {
			throw SQLState.SQLException("Failed to read " + this + ": no such file.", 393216);
		}
		final CompressedFile cf = CompressedFile.openCompressed(archive);
		try {
			cf.prepare(HandleReleaser.defaultMode);
			return new FilterInputStream(cf.codec.openEntry(entryPath)) {
				private boolean closed = false;

				public void close() throws IOException {
					try {
						super.close();
					} finally {
						if (!closed) {
							closed = true;
							try {
								HandleReleaser.release(cf, getSettings());
							} catch (SQLException e) {
								throw new IOException(e.getMessage(), e);
							}
						}
					}
				}
			};
		} catch (SQLException e) {
			HandleReleaser.release(cf, getSettings());
			throw e;
		}
	}

	/**
	 * @return a read-only storage over a copy of the entry; the copy is made once
	 */
	synchronized EntryReader openStorage(int timeout) throws SQLException {
		StreamSource s = source();
		if (s.byteSource == null || !s.byteSource.isValid()) {
			InputStream in = openInputStream();
			s.byteSource = new BufferSource(getName(), getPath(), in, getSettings(), null);
		}
		return ((BufferSource) s.byteSource).openStorage(timeout);
	}

	public long getLength() {
		try {
			Object e = source().source;
			return e instanceof ZipEntry ? Math.max(0, ((ZipEntry) e).getSize()) : 0;
		} catch (SQLException ex) {
			return 0;
		}
	}

	public long getLastModified() {
		try {
			Object e = source().source;
			return e instanceof ZipEntry ? Math.max(0, ((ZipEntry) e).getTime()) : archive.getLastModified();
		} catch (SQLException ex) {
			return 0;
		}
	}

	public boolean canWrite() {
		return false;
	}

	protected int getType() {
		try {
			return source().getKind();
		} catch (SQLException e) {
			return 3;
		}
	}

	public String getPath() {
		String a = archive.getPath();
		return entryPath.length() == 0 ? a : a + "/" + entryPath;
	}

	/**
	 * An archive inside the archive is an archive too; the top folder is not.
	 */
	public boolean isArchive() {
		return entryPath.length() != 0 && super.isArchive();
	}

	public BlockLock getParent() throws SQLException {
		if (entryPath.length() == 0) {
			return archive.getParent();
		}
		String parent = ArchiveBase.parentOf(entryPath);
		return parent == null ? open(archive) : new ArchiveFile(archive, parent, null);
	}

	public BlockLock resolve(String path, String dotSuffix) throws SQLException {
		int kind = pathKind(path);
		switch (kind) {
		case 1:
			return MemoryFile.get(true, path.length() > "_memory_".length() + 1 ? path.substring("_memory_".length() + 1) : null, dotSuffix, getSettings());
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			return UrlFile.open(kind, path, dotSuffix, getSettings());
		}
		if (isArchive()) {
			return lookup(this, path, dotSuffix);
		}
		return lookup(archive, entryPath.length() == 0 ? path : entryPath + "/" + ArchiveBase.normalize(path), dotSuffix);
	}

	public BlockLock createSibling(String name, String dotSuffix) throws SQLException {
		String parent = ArchiveBase.parentOf(entryPath);
		return lookup(archive, parent == null ? name : parent + "/" + name, dotSuffix);
	}

	public BlockLock createTempSibling(String prefix, String dotSuffix) throws SQLException {
		throw SQLState.SQLException("compressed file is readonly now", 40960);
	}

	public String[] list() throws SQLException {
		if (isArchive()) {
			return list(this, null);
		}
		return getType() == 2 ? list(archive, entryPath) : null;
	}

	public boolean mkdirs() throws SQLException {
		throw SQLState.SQLException("compressed file is readonly now", 40960);
	}

	public boolean delete() throws SQLException {
		throw SQLState.SQLException("compressed file is readonly now", 40960);
	}
}
