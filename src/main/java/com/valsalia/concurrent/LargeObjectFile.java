/*
 * Stores byte arrays as runs of fixed-size blocks after a 256-byte file header. That header holds
 * a marker, the start offset, the block size and the next free block number. The constructor
 * validates the header. writeBlock appends a record under an exclusive lock on the first 4 bytes,
 * and readBlock decodes a record and follows any chained blocks. The next free block number lives
 * in memory and is written back only by close and reset.
 */
package com.valsalia.concurrent;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * Entry on header is: Structure byte[](256):{ byte[]header; byte marker;
 * byte[4]startOffset; byte[4]blockSize; byte[4]blockCount; }
 * Structure Block:{ byte marker0; //bit0,1,2,snLen;bit 3,4,5,dataLen;bit 6,has
 * next block; bit7,compressed. ... }
 */
public class LargeObjectFile {

	/**
	 * Written at offset 0 of each new file; it must stay shorter than markerOffset so that it does
	 * not overlap the marker.
	 */
	private static final byte[] header = "Acme's Large Object File\r\nPlease don't modify manually any byte, otherwise it's possible to lose data!\r\n"
			.getBytes();

	private static final byte marker = 29;

	// persistent fields on file header.
	private static final int formatId = 256;

	private static final int minBlockSize = 64;

	/**
	 * Offset of the marker byte; startOffset, blockSize and nextBlock follow it as 4-byte
	 * little-endian ints at +1, +5 and +9. formatId is both the header length and the start offset
	 * a valid file must record.
	 */
	private static final int markerOffset = 128;

	// non-persistent fields
	private EntryReader storage = null;

	private BlockLock container = null;

	/**
	 * nextBlock is the 1-based number of the first unused block.
	 */
	private int startOffset, blockSize, nextBlock, sliceCount;

	private byte[] buffer = new byte[20]; // a block header must not exceed

	// this size

	public BlockLock getContainer() {
		return container;
	}

	/**
	 * Returns the first block of a run long enough for size bytes and advances nextBlock by size /
	 * blockSize rounded up; with blockSize 64, size 100 takes 2 blocks.
	 */
	private int allocateBlocks(int size) {
		int ret = nextBlock;
		nextBlock += size / blockSize;
		if (size % blockSize != 0)
			nextBlock++;
		return ret;
	}

	protected void finalize() throws SQLException {
		close();
	}

	/**
	 * Writes updated parameters (when the file is open for writing) and release resources.
	 */
	public synchronized void close() throws SQLException {
		if (storage != null) {
			// nextBlock field of the header
			if (storage.supportsMode(1))
				storage.writeIntLEAt(markerOffset + 9, nextBlock);
			storage.close();
			storage = null;
			container = null;
		}
	}

	protected ArrayCloser lock(boolean shared, int timeout) throws SQLException {
		try {
			return storage.lock(null, 0, 4, shared, timeout);
		} catch (SQLException ex) {
			throw SQLState.SQLException("Large Object File " + storage + " has been locked by another process",
					721152);
		}
	}

	/**
	 * Reads the 20 bytes at markerOffset and rejects a file whose marker, start offset, block size
	 * or next block number is invalid.
	 */
	public LargeObjectFile(BlockLock cf, int mode, int timeout, CacheSettings cs) throws SQLException {

		container = cf;
		storage = SourceFactory.open(cf, mode, timeout, cs);

		storage.readFully(markerOffset, buffer);

		startOffset = ByteConverter.readIntLE(buffer, 1, 4);
		blockSize = ByteConverter.readIntLE(buffer, 5, 4);
		nextBlock = ByteConverter.readIntLE(buffer, 9, 4);

		if (buffer[0] != marker || startOffset != formatId || blockSize < 1 || nextBlock <= 0)
			throw SQLState.SQLException("Acme doesn't know that kind large object file.",
					786689);
		sliceCount = 0;
		// sliceCount becomes the fewest blocks that cover minBlockSize bytes, and is at least 1:
		// blockSize 20 gives 4, and blockSize 100 gives 1.
		do {
			sliceCount++;
		} while (sliceCount * blockSize < minBlockSize);
	}

	public synchronized void setMode(int mode) throws SQLException {
		storage.setMode(mode);
	}

	/**
	 * Block sizes of 20 or less are replaced by 64. The result is 256 bytes with the text at 0,
	 * the marker at 128, then 256, bsize and 1 as the next block.
	 */
	public static final byte[] buildHeader(int bsize) throws SQLException {
		if (bsize <= 20)
			bsize = minBlockSize;

		byte[] ret = new byte[formatId];
		// initialize metadata
		ArrayUtil.copyBytesTo(header, ret, 0);
		ret[markerOffset] = marker;
		ByteConverter.writeIntLE(formatId, ret, markerOffset + 1, 4);
		ByteConverter.writeIntLE(bsize, ret, markerOffset + 5, 4);
		ByteConverter.writeIntLE(1, ret, markerOffset + 9, 4);
		return ret;
	}

	/**
	 * Creates a temporary sibling with the same extension, holding a fresh header with this file's
	 * block size, so it starts with no blocks.
	 */
	public BlockLock createTemplate(int mode, CacheSettings cs) throws SQLException {
		BlockLock cf = container.createTempSibling("TMPL", container.getExtension());
		SourceFactory.create(cf, buildHeader((short) blockSize), mode, cs);
		return cf;
	}

	/**
	 * Blocks are numbered from 1: with startOffset 256 and blockSize 64, block 3 starts at 384.
	 */
	private long blockOffset(int mark) {
		return startOffset + ((long) (mark - 1)) * (long) blockSize;
	}

	public byte[] readBlock(int mark) throws SQLException {
		if (mark < 1)
			return null;
		GrowableByteArrayStream os = new GrowableByteArrayStream();
		readBlockInto(os, mark);
		byte[] barray = os.toByteArray();
		return barray;
	}

	/**
	 * Byte 0 of a header holds the stored-size width in bits 0-2, the original-size width in bits
	 * 3-5, a next-link flag in bit 6 and compression in bit 7. Bytes 2-3 hold the mark, followed
	 * by the stored size, the original size and, when linked, a 4-byte next block number.
	 */
	public synchronized void readBlockInto(GrowableByteArrayStream os, int mark) throws SQLException {
		long offset = blockOffset(mark);
		storage.readFully(offset, buffer);
		byte header0 = buffer[0];
		byte snLen = (byte) (header0 & 0x7);
		byte dataLen = (byte) ((header0 >>> 3) & 0x7);
		boolean compressed = (header0 & 0x80) != 0;
		boolean hasNext = (header0 & 0x40) != 0;
		ByteConverter.readIntLE(buffer, 2, 2);
		int pos = 4;
		int destSize = ByteConverter.readIntLE(buffer, pos, snLen);
		pos += snLen;
		int selfSize = ByteConverter.readIntLE(buffer, pos, dataLen);
		pos += dataLen;
		if (hasNext)
			pos += 4;
		// The output buffer is sized to the original length, and each chunk is placed at bufPos,
		// which finally becomes the byte count.
		int bufPos = readChunk(storage, offset + pos, compressed, os.bufferWithCapacity(selfSize), 0, destSize);

		while (hasNext) {
			// On the first pass, pos - 4 addresses the 4-byte next-block field of the first
			// header.
			mark = ByteConverter.readIntLE(buffer, pos - 4, 4);
			if (mark <= 0)
				break;
			offset = blockOffset(mark);
			storage.readAt(offset, buffer, 0, 13);
			snLen = (byte) (buffer[0] & 0x7);
			compressed = (buffer[0] & 0x80) != 0;
			pos = 2;
			destSize = ByteConverter.readIntLE(buffer, pos, snLen);
			pos += 4;
			bufPos += readChunk(storage, offset + pos, compressed, os.getBuffer(), bufPos, destSize);
		}
		os.setCount(bufPos);
	}

	/**
	 * Plain chunks are read straight into dest and the position after them is returned; compressed
	 * chunks are read as destSize raw bytes and expanded by ByteConverter.decompress, whose result
	 * is returned.
	 */
	private static int readChunk(EntryReader storage, long offset, boolean compressed, byte[] dest, int pos,
			int destSize) throws SQLException {
		if (compressed) {
			int srcSize = destSize;
			byte[] src = new byte[srcSize];
			storage.readAt(offset, src, 0, srcSize);
			pos = ByteConverter.decompress(src, dest, pos);
		} else
			pos += storage.readAt(offset, dest, pos, destSize);
		return pos;
	}

	/**
	 * Counts the bytes needed to hold a non-negative value: 0 gives 0, 255 gives 1, and 256 gives
	 * 2.
	 */
	private static final int byteCount(int src) {
		int ret = 0;
		while (src > 0) {
			src = src >>> 8;
			ret++;
		}
		return ret;
	}

	/**
	 * Holds the exclusive lock on the first 4 bytes only while the record is written, and releases
	 * it in a finally block.
	 */
	public synchronized int writeBlock(int mark, byte[] data, int offset, int length, boolean supportChecksum, int timeout)
			throws SQLException {

		ArrayCloser ac2 = lock(false, timeout);
		try {
			return writeBlockData(mark, data, offset, length, supportChecksum);
		} finally {
			ArrayCloser.close(ac2);
		}
	}

	private int writeBlockData(int mark, byte[] data, int offset, int length, boolean supportChecksum)
			throws SQLException {
		int h0, origSize = length, destSize = length;
		boolean comp = false;
		// Records longer than minBlockSize are compressed when the flag is set; the compressed
		// form is kept when its length is below the original length plus a third of blockSize.
		if (supportChecksum && origSize > minBlockSize) {
			byte[] x = new byte[1024];
			x = ByteConverter.compress(data, offset, destSize, x);
			if (x.length < origSize + blockSize / 3) {
				comp = true;
				destSize = x.length;
				data = x;
				offset = 0;
			}
		}
		// Example: 100 uncompressed bytes need 1 byte for each size and a 6-byte header, 106 bytes
		// in all, which takes 2 blocks of 64.
		int snLen = byteCount(destSize), dataLen = byteCount(origSize);
		// Bit 6 is never set here, so each record is written as one contiguous run with no next
		// link.
		buffer[h0 = 0] = (byte) (snLen + (dataLen << 3));// bits 0-2 snLen, bits 3-5 dataLen
		if (comp)
			buffer[0] |= (byte) 0x80;
		buffer[1] = 0;
		ByteConverter.writeIntLE(mark, buffer, 2, 2);
		ByteConverter.writeIntLE(destSize, buffer, 4, snLen);
		int pos = 4 + snLen;
		ByteConverter.writeIntLE(origSize, buffer, pos, dataLen);
		pos += dataLen;
		// The header and the data share one contiguous run of blocks, and the first block number
		// of that run is returned.
		int block = allocateBlocks(pos + destSize);
		long pos0 = blockOffset(block);
		storage.writeAt(pos0, buffer, h0, pos);
		storage.writeAt(pos0 + pos, data, offset, destSize);
		return block;
	}

	/**
	 * Drops every block by persisting nextBlock 1 and truncating to startOffset; always returns 1.
	 */
	public int reset() throws SQLException {
		nextBlock = 1;
		storage.writeIntLEAt(markerOffset + 9, nextBlock);
		storage.truncate(startOffset);
		return 1;
	}

}
