package com.valsalia.concurrent;

/**
 * Base of the files reached through a URL ({@link UrlFile}, {@link SftpFile}): the file is known
 * by its URL.
 */
public abstract class FileBase extends BlockLock {

	/** The URL of the file, options removed. */
	protected String filePath;

	public String getPath() {
		return filePath;
	}

	/**
	 * URL files are read-only unless the subclass says otherwise.
	 */
	public boolean canWrite() {
		return false;
	}
}
