/*
 * Presents a file or directory on the local file system through the BlockLock contract, holding a
 * java.io.File that drives equality, hashing, length, listing, deletion and renaming. Names go
 * through resolveName, which strips or appends a dot-suffix and can fall back to a
 * case-insensitive search of the parent directory when the exact name does not exist. resolve
 * dispatches by pathKind: memory paths go to MemoryFile, kinds 2 to 6 to UrlFile, paths under an
 * archive to ArchiveFile, and the rest to open. I/O failures are rethrown as SQLException.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;
import com.valsalia.global.ValueConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.sql.SQLException;

public class DiskFile extends BlockLock {
	
	/**
	 * Null stands for an unnamed root: exists() then reports true, and getType() gives the same
	 * code as a directory.
	 */
	protected File file;
	/**
	 * Shared by all instances; it counts createTempFile calls that ask for delete-on-exit and
	 * paces the stale-file sweep.
	 */
	private static int tempCounter = 0;
	
	public int hashCode() {
		return file.hashCode();
	}

	public boolean equals(Object url) {
		if (this == url) {
			return true;
		}
		if (url instanceof DiskFile) {
			// Equality compares only the wrapped File objects.
			return ValueConverter.valuesEqual(file, ((DiskFile)url).file);
		}
		return super.equals(url);
	}
	
	public boolean isSameFile(BlockLock file) {
		if (this == file) {
			return true;
		}
		if (file instanceof DiskFile) {
			// Unlike equals, this canonicalises both paths and also accepts a file lying beneath
			// this one, so a directory matches anything inside it.
			return isAncestor(this.file, ((DiskFile)file).file);
		}
		return super.isSameFile(file);
	}

	public File getFile() {
		return file;
	}

	protected InputStream openInputStream() throws SQLException {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw SQLState.SQLException(null, e, 393216);
		}
	}

	public long getLength() {
		return file.length();
	}
	
	public long getLastModified() {
		return file.lastModified();
	}

	public boolean canWrite() {
		return file.canWrite();
	}
	
	private DiskFile(File dir, String name, String dotSuffix, CacheSettings settings) {
		// The name is resolved against dir first, so init gets the name of the file actually
		// found, which can differ in case from the one asked for.
		this.file = resolveName(dir, name, dotSuffix);
		init(this, this.file.getName(), dotSuffix, settings);
	}

	public DiskFile(File file, CacheSettings settings) {
		this.file = file;
		// A null file is accepted and gives init a null name.
		init(this, file == null ? null : file.getName(), null, settings);
	}

	public RandomAccessFile openRandomAccess(String mode) throws SQLException {
		try {
			return new RandomAccessFile(file, mode);
		} catch (IOException e) {
			throw SQLState.SQLException(e.toString(), 393216);
		}
	}
	
    public boolean delete() throws SQLException {
    	if (file != null) {
    		return file.delete();
    	}
    	return false;
	}

    public boolean renameTo(BlockLock file) throws SQLException {
		try {
			// Only another DiskFile can be a target. A failed rename throws instead of returning
			// false, and the base-class renameTo runs only after the disk rename succeeds.
			if (!(file instanceof DiskFile) || !this.file.renameTo(((DiskFile)file).file)) {
				throw SQLState.SQLException("Failed to rename file " + this + " to " + file + ".", 393216);
			}
			return super.renameTo(file);
		} catch (SecurityException e) {
			throw SQLState.SQLException(e.toString(), 393216);
		}
	}

	public boolean mkdirs() throws SQLException {
    	if (file != null) {
    		return file.mkdirs();
    	}
		return false;
	}
	
	private static final File parentOf(File file) {
		if (file != null) {
    		return file.getParentFile();
    	}
    	return null;
	}
	
	/**
	 * True if file is ancestor or lies beneath it; both paths are canonicalised first, and walking up
	 * stops once the path is no longer than the ancestor's. A null ancestor contains everything.
	 */
	private static final boolean isAncestor(File ancestor, File file) {
		if (ancestor != null) {
			// Canonicalisation failures are ignored and the path is used as given.
			try {
				ancestor = ancestor.getCanonicalFile();
			} catch (IOException e) {}
			int len = ancestor.getAbsolutePath().length();
			if (file != null) {
				try {
					file = file.getCanonicalFile();
				} catch (IOException e) {}
			}
			while (file != null) {
				if (file.equals(ancestor)) {
					return true;
				}
				if (file.getAbsolutePath().length() <= len) {
					return false;
				}
				file = file.getParentFile();
			}
			return false;
		}
    	return true;
	}
	
	/**
	 * Builds dir/name. When that does not exist and name holds a separator, it checks whether name
	 * already begins with dir's canonical path, ignoring case; on non-'/' systems a '/' in name
	 * also matches a '\\'. If so, that prefix is cut so the directory is not applied twice.
	 * Example: dir C:\db and name c:/db/t.dat match, the name is cut to /t.dat, and the result is
	 * C:\db\t.dat.
	 */
	private static final File resolveCase(File dir, String name) {
		File file = new File(dir, name);
		if (!file.exists() && dir != null && (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0)) {
			try {
				String parent = dir.getCanonicalPath();
				boolean same;
				if (File.separatorChar != '/') {
					same = true;
					String name1 = name.toLowerCase();
					String parent1 = parent.toLowerCase();
					for (int i = 0; i < parent1.length(); ++i) {
						if (i >= name1.length()) {
							same = false;
							break;
						}
						char l = name1.charAt(i);
						char l1 = parent1.charAt(i);
						if (l != l1 && (l != '/' || l1 != '\\')) {
							same = false;
							break;
						}
					}
				} else {
					same = name.toLowerCase().startsWith(parent.toLowerCase());
				}
				if (!same) {
					return file;
				}
				// A name that is only the directory path, with at most one extra character,
				// resolves to dir itself.
				if (name.length() <= parent.length() + 1) {
					return dir;
				}
				return new File(dir, name.substring(parent.length()));
			} catch (IOException e) {
				return file;
			}
		}
		return file;
	}
	
	/**
	 * Example with dotSuffix dbf: name t.DBF loses its suffix to t, and t.dbf is tried. If that is
	 * absent, t.DBF is tried, then the parent directory is scanned for an entry equal to t.dbf
	 * ignoring case.
	 */
	private static final File resolveName(File dir, String name, String dotSuffix) {
		if (dotSuffix != null) {
			// An empty suffix counts as none.
			if (dotSuffix.length() == 0) {
				dotSuffix = null;
			} else if (name.length() > dotSuffix.length() + 1 && name.charAt(name.length() - dotSuffix.length() - 1) == '.' && name.toLowerCase().endsWith("." + dotSuffix.toLowerCase())) {
				name = name.substring(0, name.length() - dotSuffix.length() - 1);
			}
		}
		String fullName = name;
		if (dotSuffix != null) {
			fullName += '.' + dotSuffix;
		}
		File f, file = resolveCase(dir, fullName);
		if (file.exists()) {
			return file;
		}
		// The case-insensitive fallbacks below run only when the separator is '/' and the name
		// does not start with two backslashes, or when the name starts with '//'. Otherwise the
		// unresolved file is returned.
		if (File.separatorChar != '/' || fullName.startsWith("\\\\")) {
			if (!fullName.startsWith("//")) {
				return file;
			}
		}
		if (dotSuffix != null) {
			if ((f = resolveCase(dir, name + '.' + dotSuffix.toUpperCase())).isFile()) {
				return f;
			}
		}
		String names[];
		File bestMatch;
		if ((dir = parentOf(file)) == null) {
			return file;
		}
		if ((names = dir.list()) != null) {
			bestMatch = null;
			for (int j = 0; j < names.length; ++j) {
				if (file.getName().equalsIgnoreCase((f = resolveCase(dir, names[j])).getName())) {
					// Among case-insensitive matches, one that begins with the requested base name
					// in exact case wins at once. Otherwise the first match in listing order is
					// kept.
					if (f.getName().startsWith(name)) {
						return f;
					}
					if (bestMatch == null) {
						bestMatch = f;
					}
				}
			}
			if (bestMatch != null) {
				return bestMatch;
			}
		}
		return file;
	}

	public boolean exists() {
		if(file!=null) {
		    return file.exists();
		}
		return true;
	}
	
	/**
	 * Codes: 1 is a regular file, 2 is a directory or the null root, and -1 is a path that is
	 * neither, such as one that does not exist.
	 */
	protected int getType() {
		if(file==null) {
		    return 2;
		}
		if (file.isFile()) {
			return 1;
		}
		if (file.isDirectory()) {
			return 2;
		}
		return -1;
	}
	
	/**
	 * Falls back to the absolute path when canonicalisation fails; getParentPath does the same.
	 */
	public String getPath() {
		if (file != null) {
			try {
				return file.getCanonicalPath();
			} catch (IOException e) {
				return file.getAbsolutePath();
			}
		}
		return null;
	}

	public String getParentPath() {
		File parent = parentOf(file);
		if (parent != null) {
			try {
				return parent.getCanonicalPath();
			} catch (IOException e) {
				return parent.getAbsolutePath();
			}
		}
		return null;
	}

	public BlockLock getParent() {
		return new DiskFile(parentOf(file), getSettings());
	}

	public BlockLock resolve(String path, String dotSuffix) throws SQLException {
		int kind = pathKind(path);
		switch (kind) {
		case 0:
			// A kind-0 path may begin with BlockLock.schemePrefixes[0]. It is cut as five
			// characters, or seven when followed by '//', and the rest is opened locally.
			if (path.length() > 5 && path.toLowerCase().startsWith(BlockLock.schemePrefixes[0])) {
				int plen = 5;
				if (path.length() > 7 && path.charAt(5) == '/' && path.charAt(6) == '/') {
					plen = 7;
				}
				path = path.substring(plen);
			}
			break;
		case 1:
			// For _memory_ or _memory_/ the name is null, so MemoryFile.get returns the in-memory
			// root.
			return MemoryFile.get(true, path.length() > "_memory_".length() + 1 ? path.substring("_memory_".length() + 1) : null, dotSuffix, getSettings());
		// kinds 2 to 6 are opened through UrlFile
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			return UrlFile.open(kind, path, dotSuffix, getSettings());
		}
		// Paths below a file that is an archive are looked up inside the archive rather than on
		// disk.
		if (isArchive()) {
			return ArchiveFile.lookup(this, path, dotSuffix);
		}
		return open(file, path, dotSuffix, getSettings());
	}
	
	public static BlockLock open(File dir, String path, String dotSuffix, CacheSettings settings) throws SQLException {
		int plen;
		BlockLock f;
		String root;
		// If path begins with a root prefix naming an existing entry under dir, the rest after one
		// separator is resolved from that entry, which may be an archive. Otherwise the whole path
		// becomes a DiskFile with suffix handling.
		if ((plen = rootPrefixLength(path)) > 0) {
			root = path.substring(0, plen);
			f = new DiskFile(dir, root, null, settings);
			if (f.exists()) {
				if (path.length() > plen + 1) {
					return ((DiskFile)f).resolve(path.substring(plen + 1), dotSuffix);
				}
				return f;
			}
		}
		return new DiskFile(dir, path, dotSuffix, settings);
	}

	public BlockLock createTempSibling(String prefix, String dotSuffix) throws SQLException {
		return new DiskFile(createTempFile(prefix, dotSuffix, parentOf(file), false), getSettings());
	}

	public BlockLock createSibling(String name, String dotSuffix) {
		return new DiskFile(parentOf(file), name, dotSuffix, getSettings());
	}

	public String[] list() throws SQLException {
		switch (getType()) {
		// Only regular files that are archives list their entries. Other types fall through to
		// File.list, which returns null for a non-directory.
		case 1:
			if (isArchive()) {
				return ArchiveFile.list(this, null);
			}
		}
		if (file != null) {
			return file.list();
		}
		return null;
	}
    
	public static final File createTempFile(String prefix, String dotSuffix, File dir, boolean deleteOnExit) throws SQLException {
		if (deleteOnExit) {
			// now and then remove stale temporary files left in the directory
			if (++tempCounter % 49 == 3 && dir != null) {
				File file;
				String list1[];
				tempCounter = 0;
				if ((list1 = dir.list()) != null) {
					for (int i = 0; i < list1.length; ++i) {
						// Deletes only names ending in TMP with one of three fixed prefixes, when
						// they were last modified more than 180000 ms (three minutes) ago.
						if (list1[i].endsWith("TMP") && (list1[i].startsWith("HXTT") || list1[i].startsWith("UNZ") || list1[i].startsWith("TIDX"))) {
							file = new File(dir.getPath(), list1[i]);
							if (System.currentTimeMillis() - file.lastModified() > 180000L) {
								file.delete();
							}
						}
					}
				}
			}
		}
		try {
			File file = File.createTempFile(prefix, "." + dotSuffix, dir);
			if (deleteOnExit) {
				file.deleteOnExit();
			}
			return file;
		} catch (IOException e) {
			throw SQLState.SQLException(e.toString(), 393216);
		}
	}

}
