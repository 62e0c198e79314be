/*
 * Keeps files as in-memory DataBuffer content, named by slash-separated paths. With the memory
 * flag set, instances are shared through the static store: get returns the cached instance for a
 * name, the index records existing names, and rename and delete update both. Without the flag,
 * each get builds a new unshared instance whose path lies under _tmpdir_. A null name passed to
 * get yields the single root built in the static initialiser, and resolve maps _memory_ paths, URL
 * kinds, archive contents and relative paths onto these.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.io.InputStream;
import java.sql.SQLException;

public class MemoryFile extends BlockLock {
	
	/**
	 * Shared by every instance: index records existing names (getContent adds file names too), and
	 * cache maps a name to its shared instance.
	 */
	private static ArchiveBase store = new ArchiveBase();
	private static MemoryFile root;
	
	static {
		try {
			// The root is in memory mode with a null name, which getType reports as a directory.
			root = new MemoryFile(true, null, null, new CacheSettings(0, null, null, null));
		} catch (SQLException e) {
		}
	}

	/**
	 * Null until getContent is first called, and getType counts a file as existing only once it is
	 * set.
	 */
	private DataBuffer content;
	private boolean memory;
	private String name;
	private ArchiveFile pathResolver;
	
	public int hashCode() {
		return name.hashCode();
	}
	
	public boolean equals(Object url) {
		if (this == url) {
			return true;
		}
		if (url instanceof MemoryFile) {
			return ArchiveBase.sameName(name, ((MemoryFile)url).name);
		}
		return false;
	}
	
	public boolean isSameFile(BlockLock file) {
		if (this == file) {
			return true;
		}
		if (file instanceof MemoryFile) {
			return ArchiveBase.samePath(((MemoryFile)file).getPath(), getPath());
		}
		return false;
	}

	public String getPath() {
		if (memory) {
			return name == null ? "_memory_" : "_memory_/" + name;
		}
		return "_tmpdir_/" + name;
	}
	
	private static final String withExtension(String name, String extension) {
		if (name != null && extension != null && extension.length() != 0) {
			// Appends '.'+extension unless the lowercased name already ends with it and has
			// something before the dot. t.DBF with dbf stays as it is, while dbf with dbf becomes
			// dbf.dbf.
			if (!name.toLowerCase().endsWith("." + extension) || name.length() <= extension.length() + 1) {
				name += "." + extension;
			}
		}
		return name;
	}

	private MemoryFile(boolean memory, String name, String extension, CacheSettings settings) {
		this.memory = memory;
		// The field keeps the full path with extension, while init gets only the last path segment
		// without the extension added here.
		this.name = withExtension(name, extension);
		int lastSlash;
		if (name != null && (lastSlash = name.lastIndexOf('/')) >= 0) {
			name = name.substring(lastSlash + 1);
		}
		init(this, name, extension, settings);
	}

	protected InputStream openInputStream() throws SQLException {
		DataBuffer buf = getContent();
		return new BufferInputStream(buf);
	}

	public long getLength() {
		try {
			return content==null ? 0 : content.length();
		} catch (SQLException e) {
			return 0;
		}
	}
	
	public long getLastModified() {
		return 0;
	}

	public boolean canWrite() {
		return true;
	}
	
	protected int getType() {
		if (content!=null) {
			return 1;
		}
		// The root, or a memory-mode name recorded in the index, reports the directory code 2.
		if (memory && (name == null || store.index.hasDirectory(name))) {
			return 2;
		}
		return -1;
	}
	
	public String[] list() throws SQLException {
		if (getType() == 2) {
			return ArchiveBase.listChildren(store.index, name);
		}
		return null;
	}

	public BlockLock resolve(String path, String dotSuffix) throws SQLException {
		int lastSlash;
		BlockLock result;
		String parent;
		int kind = pathKind(path);
		switch (kind) {
		case -1:
			break;
		case 1:
			// _memory_ alone maps to the root (null path) and _memory_/x maps to x. A kind-1 path
			// not starting with _memory_ is kept whole.
			if (path.length() < "_memory_".length() || !path.toLowerCase().startsWith("_memory_")) {
				break;
			}
			if (path.length() == "_memory_".length()) {
				path = null;
				break;
			}
			path = path.substring("_memory_".length() + 1);
			break;
		// kinds 2 to 6 are opened through UrlFile
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			return UrlFile.open(kind, path, dotSuffix, getSettings());
		default:
			// Relative paths of other kinds are joined onto this file's name, so they lie beneath
			// it.
			if (name != null) {
				path = name + '/' + path;
			}
			return createFile(path, dotSuffix);
		}
		// When a root prefix names an existing entry, that entry is opened as an archive and the
		// rest is looked up inside it. The archive resolver is created once and kept on that
		// entry.
		if ((lastSlash = rootPrefixLength(path)) > 0) {
			parent = path.substring(0, lastSlash);
			result = MemoryFile.get(memory, parent, null, getSettings());
			if (result.exists()) {
				if (path.length() > lastSlash + 1) {
					if(((MemoryFile)result).pathResolver == null) {
						((MemoryFile)result).pathResolver = ArchiveFile.open(((MemoryFile)result));
					}
					return ArchiveFile.lookup((MemoryFile)result, path.substring(lastSlash + 1), dotSuffix);
				}
				return result;
			}
		} else if (isArchive()) {
			if (pathResolver == null) {
				pathResolver = ArchiveFile.open(this);
			}
			return ArchiveFile.lookup(this, path, dotSuffix);
		}
		return MemoryFile.get(memory, path, dotSuffix, getSettings());
	}	

	public BlockLock getParent() throws SQLException {
		int start;
		// The parent is the name up to the last slash. A top-level name, or one whose only slash
		// is at position 0, has the root as its parent.
		if (name != null && (start = name.lastIndexOf('/')) > 0) {
			return createFile(name.substring(0, start), null);
		}
		return MemoryFile.get(memory, null, null, getSettings());
	}
	
	public BlockLock createSibling(String name, String dotSuffix) throws SQLException {
		int start;
		if (this.name != null && (start = this.name.lastIndexOf('/')) > 0) {
			return createFile(this.name.substring(0, start) + '/' + name, dotSuffix);
		}
		return createFile(name, dotSuffix);
	}

	private BlockLock createFile(String path, String dotSuffix) throws SQLException {
		if (dotSuffix != null && dotSuffix.length() != 0) {
			if (!path.toLowerCase().endsWith("." + dotSuffix) || path.length() <= dotSuffix.length() + 1) {
				path += "." + dotSuffix;
			}
		}
		return MemoryFile.get(memory, path, dotSuffix, getSettings());
	}
	
	public BlockLock createTempSibling(String prefix, String dotSuffix) throws SQLException {
		int start;
		// The name comes from the current time in milliseconds: prefix T and suffix tmp at time
		// 1000 give T1000.tmp, placed in this file's directory.
		String path = prefix + System.currentTimeMillis() + "." + dotSuffix;
		if ((start = name.lastIndexOf('/')) > 0) {
			path = name.substring(0, start) + '/' + path;
		}
		return MemoryFile.get(memory, path, dotSuffix, getSettings());
	}

	public DataBuffer getContent() {
		if(content==null) {
		    // Content is created lazily, capped by maxFileSizeInMemory. In memory mode the name is
		    // recorded in the index at the same moment.
		    content=new DataBuffer(getSettings(), getSettings().maxFileSizeInMemory);
			if (memory) {
				store.index.addDirectory((Object) name);
			}
		}
		return content;
	}

	public boolean delete() throws SQLException {
		// A directory, signalled by a non-null list, is refused with false.
		if (list() != null) {
			return false;
		}
		if (memory) {
			store.index.removeDirectory(name);
			store.cache.removeEntry(name);
		}
		if(content!=null) {
		    content.release();
		    content=null;
		}
		return true;
	}

	public boolean mkdirs() throws SQLException {
		if (getType() != -1) {
			return false;
		}
		if (memory) {
			String path = name;
			int start;
			do {
				// Records this name and each ancestor, walking up by slash until an ancestor is
				// already recorded. With nothing recorded, a/b/c adds a/b/c, then a/b, then a.
				store.index.addDirectory((Object) path);
				if ((start = path.lastIndexOf('/')) <= 0) {
					break;
				}
				path = path.substring(0, start);
			} while (!store.index.hasDirectory(path));
		}
		return true;
	}
	
	public boolean renameTo(BlockLock file) throws SQLException {
		if (!(file instanceof MemoryFile)) {
			throw SQLState.SQLException("Failed to rename file " + this + " to " + file + ".", 393216);
		}
		// The destination must not exist, which means type -1.
		if (file.getType() != -1) {
			throw SQLState.SQLException("Failed to rename file " + this + " to an existent " + file + ".", 393216);
		}
		MemoryFile dest = (MemoryFile)file;
		// The cache entry moves from the old name to the new one.
		if (memory) {
			store.index.removeDirectory(name);
			store.cache.removeEntry(name);
			store.cache.putEntry(dest.name, this);
		}
		// Only the name moves and content stays with this instance. In memory mode, the cache now
		// maps the destination name to this instance.
		name = dest.name;
		return super.renameTo(file);
	}

	public static MemoryFile get(boolean memory, String name, String dotSuffix, CacheSettings settings) {
		// In memory mode the extension is applied before the cache lookup, so t and t.dbf with
		// suffix dbf find the same instance, and a miss creates and caches one. Without memory
		// mode, each call returns a fresh instance.
		if (name == null) {
			return root;
		}
		MemoryFile file = null;
		if(memory){
		    name = withExtension(name, dotSuffix);
		    file = (MemoryFile)store.cache.getEntry(name);
		}
		if (file == null) {
			file = new MemoryFile(memory, name, dotSuffix, settings);
			if(memory) {
				store.cache.putEntry(file.name, file);
			}
		}
		return file;
	}

}
