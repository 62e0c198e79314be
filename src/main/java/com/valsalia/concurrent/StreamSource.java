/*
 * Wraps a source object and an optional byte source, classifies the source as absent, stream or
 * directory, and closes the byte source on finalization.
 */
package com.valsalia.concurrent;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.zip.ZipEntry;

class StreamSource {
	protected Object source;

	/***************** TO BE CLOSED BY DESTRUCTOR ****************/
	protected BlockLock byteSource;

	/**
	 * 创建源对象
	 * 
	 * @param obj
	 *            Object
	 */
	protected StreamSource(Object obj) {
		source = obj;
	}

	/**
	 * 获得本文件对象的类型.
	 * 
	 * @return int -1 no source, 1 stream, 2 directory
	 */
	protected int getKind() {
		if (source == null) {
			return -1;
		} else if (source instanceof java.util.zip.ZipEntry) {
			if (((java.util.zip.ZipEntry) source).isDirectory()) {
				return 2;
			} else {
				return 1;
			}
		} else if (source instanceof InputStream || byteSource != null) {
			// Any non-zip object counts as a stream once a byte source is set, even if it is not
			// an InputStream.
			return 1;
		} else {
			return 2;
		}
	}

	/**
	 * 析构函数
	 */
	protected void finalize() {
		if (byteSource != null) {
			// Only these two kinds are closed; other byte sources are just dropped.
			if (byteSource instanceof DiskFile
					|| byteSource instanceof BufferSource) {
				try {
					byteSource.close();
				} catch (SQLException x) {
				}
			}
			byteSource = null;
		}
	}
}
