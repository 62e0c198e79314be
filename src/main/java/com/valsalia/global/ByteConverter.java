package com.valsalia.global;

/**
 * Reads and writes integers in byte arrays. The plain names are big-endian (the driver's own
 * serialisation and sortable keys); the names ending in LE are little-endian (the Access and PST
 * file formats). A width below the full size stores the value's lowest bytes.
 */
public final class ByteConverter {

	private ByteConverter() {
	}

	/**
	 * Reads len bytes (1 to 4) at off, big-endian; a width of 4 gives the signed int.
	 */
	public static int readInt(byte[] buf, int off, int len) {
		return (int) readLong(buf, off, len);
	}

	/**
	 * Reads len bytes (1 to 8) at off, big-endian.
	 */
	public static long readLong(byte[] buf, int off, int len) {
		long v = 0;
		for (int i = 0; i < len; i++) {
			v = (v << 8) | (buf[off + i] & 0xff);
		}
		return v;
	}

	/**
	 * Reads len bytes (1 to 4) at off, little-endian.
	 */
	public static int readIntLE(byte[] buf, int off, int len) {
		int v = 0;
		for (int i = len - 1; i >= 0; i--) {
			v = (v << 8) | (buf[off + i] & 0xff);
		}
		return v;
	}

	/**
	 * Reads len bytes (1 to 8) at off, little-endian.
	 */
	public static long readLongLE(byte[] buf, int off, int len) {
		long v = 0;
		for (int i = len - 1; i >= 0; i--) {
			v = (v << 8) | (buf[off + i] & 0xff);
		}
		return v;
	}

	/**
	 * Writes the lowest width bytes of n at pos, big-endian.
	 */
	public static void writeValue(long n, byte[] buf, int pos, int width) {
		for (int i = width - 1; i >= 0; i--) {
			buf[pos + i] = (byte) n;
			n >>>= 8;
		}
	}

	/**
	 * Writes the lowest width bytes of n at pos, big-endian.
	 */
	public static void writeValue(int n, byte[] buf, int pos, int width) {
		writeValue((long) n, buf, pos, width);
	}

	/**
	 * Writes the lowest width bytes of n at pos, little-endian.
	 */
	public static void writeIntLE(int n, byte[] buf, int pos, int width) {
		for (int i = 0; i < width; i++) {
			buf[pos + i] = (byte) n;
			n >>>= 8;
		}
	}

	/**
	 * Writes the lowest width bytes (1 to 8) of n at pos, little-endian.
	 */
	public static void writeLongLE(long n, byte[] buf, int pos, int width) {
		for (int i = 0; i < width; i++) {
			buf[pos + i] = (byte) n;
			n >>>= 8;
		}
	}

	/**
	 * @return The 8 bytes of n, big-endian
	 */
	public static byte[] longToBytes(long n) {
		byte[] b = new byte[8];
		writeValue(n, b, 0, 8);
		return b;
	}

	/**
	 * @return The 4 bytes of n, big-endian: the row-id key form
	 */
	public static byte[] intToBytes(int n) {
		byte[] b = new byte[4];
		writeValue(n, b, 0, 4);
		return b;
	}

	/**
	 * @return The int of a 4-byte row-id key made by intToBytes
	 */
	public static int bytesToInt(byte[] b) {
		return readInt(b, 0, 4);
	}

	/**
	 * Same as writeValue(int, ...): big-endian.
	 */
	public static void writeInt(int n, byte[] buf, int pos, int width) {
		writeValue(n, buf, pos, width);
	}

	/**
	 * Writes a page or record pointer of width bytes, big-endian.
	 */
	public static void writePointer(long n, byte[] buf, int pos, int width) {
		writeValue(n, buf, pos, width);
	}

	/**
	 * Reads a page or record pointer of width bytes, big-endian.
	 */
	public static int readPointer(byte[] buf, int off, int width) {
		return readInt(buf, off, width);
	}

	/**
	 * @return The byte as an unsigned value
	 */
	public static short readUnsignedByte(byte b) {
		return (short) (b & 0xff);
	}

	/**
	 * Same as intToBytes.
	 */
	public static byte[] toBytes(int n) {
		return intToBytes(n);
	}

	/**
	 * Same as longToBytes.
	 */
	public static byte[] toBytes(long n) {
		return longToBytes(n);
	}

	/**
	 * Same as bytesToInt.
	 */
	public static int toInt(byte[] b) {
		return bytesToInt(b);
	}

	/**
	 * Undoes the packed table format of the LR parser tables: the row count as two chars (high,
	 * low 16 bits), then for each row its length as two chars and each entry as
	 * <code>(char)(value + 2)</code>.
	 */
	public static short[][] decodeTable(String packed) {
		if (packed.length() == 0) {
			return new short[0][];
		}
		int pos = 0;
		int rows = (packed.charAt(pos++) << 16) | packed.charAt(pos++);
		short[][] table = new short[rows][];
		for (int r = 0; r < rows; r++) {
			int len = (packed.charAt(pos++) << 16) | packed.charAt(pos++);
			short[] row = new short[len];
			for (int i = 0; i < len; i++) {
				row[i] = (short) (packed.charAt(pos++) - 2);
			}
			table[r] = row;
		}
		return table;
	}

	/**
	 * Compresses len bytes of data at off (deflate, java.util.zip).
	 *
	 * @param scratch a work buffer, may be null
	 * @return the compressed bytes
	 */
	public static byte[] compress(byte[] data, int off, int len, byte[] scratch) {
		java.util.zip.Deflater deflater = new java.util.zip.Deflater();
		try {
			deflater.setInput(data, off, len);
			deflater.finish();
			if (scratch == null || scratch.length == 0) {
				scratch = new byte[1024];
			}
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(len / 2 + 16);
			while (!deflater.finished()) {
				int n = deflater.deflate(scratch);
				out.write(scratch, 0, n);
			}
			return out.toByteArray();
		} finally {
			deflater.end();
		}
	}

	/**
	 * Decompresses what {@link #compress} made into dest from destPos on.
	 *
	 * @return the end position in dest
	 * @throws IllegalArgumentException for data that is not compressed this way, or a dest too
	 *     small for it
	 */
	public static int decompress(byte[] src, byte[] dest, int destPos) {
		java.util.zip.Inflater inflater = new java.util.zip.Inflater();
		try {
			inflater.setInput(src);
			int pos = destPos;
			while (!inflater.finished()) {
				int n = inflater.inflate(dest, pos, dest.length - pos);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary() || pos == dest.length)) {
					throw new IllegalArgumentException("Broken or truncated compressed data");
				}
				pos += n;
			}
			return pos;
		} catch (java.util.zip.DataFormatException e) {
			throw new IllegalArgumentException("Broken compressed data: " + e.getMessage());
		} finally {
			inflater.end();
		}
	}
}
