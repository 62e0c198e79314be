package com.valsalia.xml;

import java.sql.SQLException;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.StringCodec;

/**
 * Reads the characters of an entry, decoding its bytes with the given or detected encoding.
 */
public final class EncodingReader implements CharSource {
	/**
	 * Name in effect; may change after construction when the declaration or meta scan names
	 * another charset.
	 */
	private String encodingName;
	private Transcoder decoder;
	private int charWidth;

	/**
	 * Bytes skipped at the start of the entry; set only when detection recognises a mark that is
	 * not part of the text.
	 */
	private byte[] bomBytes;

	public String getEncodingName() {
		return this.encodingName;
	}
	private static final int CHARSET_UTF8 = 1;
	private static final int CHARSET_ASCII = 2;
	private static final int CHARSET_LATIN1 = 3;
	private static final int CHARSET_UTF16LE = 4;
	private static final int CHARSET_UTF16BE = 5;

	/**
	 * Aliases are grouped so each supported name maps to one of the decoders chosen in
	 * initDecoder; unlisted names fall to the default branch.
	 */
	private static com.valsalia.global.ObjectIntMap ENCODINGS = new com.valsalia.global.ObjectIntMap(30, true);

	static {
		ENCODINGS.put("UTF-8", CHARSET_UTF8);
		ENCODINGS.put("UTF8", CHARSET_UTF8);
		ENCODINGS.put("US-ASCII", CHARSET_ASCII);
		ENCODINGS.put("ASCII", CHARSET_ASCII);
		ENCODINGS.put("ISO-8859-1", CHARSET_LATIN1);
		ENCODINGS.put("ISO8859_1", CHARSET_LATIN1);
		ENCODINGS.put("UnicodeLittle", CHARSET_UTF16LE);
		ENCODINGS.put("UnicodeLittleUnmarked", CHARSET_UTF16LE);
		ENCODINGS.put("UTF-16LE", CHARSET_UTF16LE);
		ENCODINGS.put("UTF-16", CHARSET_UTF16BE);
		/**
		 * When decoding, the UTF-16 charset interprets the byte-order mark at
		 * the beginning of the input stream to indicate the byte-order of the
		 * stream but defaults to big-endian if there is no byte-order mark; when
		 * encoding, it uses big-endian byte order and writes a big-endian
		 * byte-order mark.
		 */
		ENCODINGS.put("UnicodeBig", CHARSET_UTF16BE);
		ENCODINGS.put("UnicodeBigUnmarked", CHARSET_UTF16BE);
		ENCODINGS.put("UTF-16BE", CHARSET_UTF16BE);
		ENCODINGS.put("UTF16", CHARSET_UTF16BE);
	}

	/**
	 * Returns null when neither a known code page signature nor a listed BOM matches the leading
	 * bytes.
	 */
	private String detectEncoding(byte[] beginBytes) {
		int index = StringCodec.findEncodingIndex(beginBytes);
		if (index >= 0) {
			this.bomBytes = StringCodec.bomOf(index);
			return StringCodec.nameOf(index);
		}

		// The first chars of "<?xml" in the encodings that need no byte order mark; these bytes
		// are part of the text and are not skipped.
		for (int i = 0; i < DocumentLoader.encodingSignatures.length; ++i) {
			if (beginBytes.length >= DocumentLoader.encodingSignatures[i].length) {
				if (0 == ArrayUtil.compareBytesRange(beginBytes, 0, DocumentLoader.encodingSignatures[i].length, DocumentLoader.encodingSignatures[i])) {
					return DocumentLoader.signatureEncodings[i];
				}
			}
		}
		return null;
	}

	private void initDecoder() throws XmlException {
		// Unknown names try a code page index first and fall back to a charset based decoder.
		switch (ENCODINGS.get(this.encodingName)) {
			case CHARSET_UTF8 :
				this.decoder = new Utf8Decoder();
				break;
			case CHARSET_ASCII :
				this.decoder = new XmlCharDecoder2();
				break;
			case CHARSET_LATIN1 :
				this.decoder = new Latin1Decoder();
				break;
			case CHARSET_UTF16LE :
				this.decoder = new Utf16LeDecoder();
				break;
			case CHARSET_UTF16BE :
				this.decoder = new Utf16BeDecoder();
				break;
			default :
				int codePage = StringCodec.findEncodingIndex(this.encodingName);
				if (codePage >= 0)
					decoder = new XmlCharDecoder(codePage);
				else {
					decoder = new CharsetTextDecoder(this.encodingName);
				}
		}
		// Bytes per char of an encoding whose chars all take the same number of bytes, else 0.
		this.charWidth = decoder.getInputBlockSize() == decoder.getOutputBlockSize() ? decoder.getInputBlockSize() : 0;
	}

	public EncodingReader(Object info, // XmlDeclaration or QNameParts
	com.valsalia.concurrent.EntryReader in, String encodingName) throws XmlException {
		this.source = in;

		try {
			// At most 256 bytes are sampled for detection; with fewer than 4 the encoding name
			// stays as it was.
			int nBytes = in.readAt(0, this.rawBuffer, 0, 256);
			if (nBytes >= 4) {
				if (encodingName != null) { // charset precedes
					encodingName = DocumentLoader.resolveCharset(encodingName);
					this.encodingName = encodingName;
					// A plain "Unicode" name is resolved by its BOM: only a little-endian mark
					// selects UTF-16LE, everything else UTF-16BE.
					if (this.encodingName.equals("Unicode")) {
						this.encodingName = detectEncoding(this.rawBuffer);
						if (!(this.encodingName != null && this.encodingName.equals("UTF-16LE")))
							this.encodingName = "UTF-16BE";
					}

				} else {
					this.encodingName = detectEncoding(this.rawBuffer);
					if (this.encodingName == null)
						this.encodingName = "UTF-8";
				}
			} else if (encodingName != null) {
				this.encodingName = DocumentLoader.resolveCharset(encodingName);
			}
			if (this.encodingName == null || this.encodingName.equals("Unicode"))
				this.encodingName = "UTF-8";
			if (nBytes < 0)
				nBytes = 0;

			initDecoder();

			// Decoding starts after the skipped BOM so the mark never appears as a character.
			int offset = this.bomBytes == null ? 0 : this.bomBytes.length;
			this.bufferBase = 0;
			// Only the first 128 characters are decoded, enough for the declaration scanners
			// below.
			decoder.encode(rawBuffer, offset, nBytes - offset, charBuffer, 0, 128, decodeCounts);

			String declared = null;
			if (info instanceof XmlDeclaration) {
				if (new XmlDeclScanner((XmlDeclaration) info, charBuffer, 0, decodeCounts[1]).scan() == 1)
					declared = ((XmlDeclaration) info).encoding;
			} else if (info instanceof QNameParts) {
				if (new XmlDeclScanner((QNameParts) info, charBuffer, 0, decodeCounts[1]).scan() == 1)
					declared = ((QNameParts) info).namespaceUri;
			}
			String charset = DocumentLoader.resolveCharset(declared);
			// A charset named in the document overrides the detected one and rebuilds the decoder
			// (the sample up to the first '>' reads the same in both), unless a charset was given
			// or a byte order mark fixed the encoding. "UTF-16" keeps the byte order found.
			if (charset != null && encodingName == null && this.bomBytes == null && !charset.equals(this.encodingName)
					&& !(charset.equals("Unicode") && this.encodingName.startsWith("UTF-16"))) {
				this.encodingName = charset;
				initDecoder();
			}

			// The first block holds the sample decoded above.
			this.bufferBytePos = offset;
			this.bufferByteLen = decodeCounts[0];
			this.bufferLen = decodeCounts[1];
			if (this.charWidth == 0) {
				this.checkpointChars = new com.valsalia.global.LongList(16);
				this.checkpointBytes = new com.valsalia.global.LongList(16);
				this.checkpointChars.add(0);
				this.checkpointBytes.add(offset);
			}

		} catch (SQLException e) {
			throw new XmlException(2, "8", e.getMessage());
		}
	}

	public void close() throws XmlException {
		if (this.source != null) {
			try {
				this.source.close();
			} catch (SQLException e) {
				throw new XmlException(2, "8", e.getMessage());
			}
		}
	}

	private byte[] rawBuffer = new byte[2048];
	private char[] charBuffer = new char[1024];
	private com.valsalia.concurrent.EntryReader source;
	/** Read position of read(). */
	private long position;
	/** Bytes consumed and characters produced by the last decoding. */
	private int[] decodeCounts = new int[2];

	/** Char position of charBuffer[0] and the number of chars decoded into charBuffer. */
	private long bufferBase;
	private int bufferLen;
	/** Byte offset and length of the bytes decoded into charBuffer. */
	private long bufferBytePos;
	private int bufferByteLen;

	/**
	 * Where decoded blocks start, as char positions and byte offsets in ascending order, for an
	 * encoding whose chars take a varying number of bytes (charWidth 0): a read at any char
	 * position decodes from the nearest block start before it.
	 */
	private com.valsalia.global.LongList checkpointChars, checkpointBytes;

	/**
	 * Reads from the read position on, and advances it.
	 *
	 * @return the chars read, or -1 at the end of the entry
	 */
	public synchronized int read(char[] dstCharBuffer, int dstCharOffset, int nChars) throws XmlException {
		int n = readAt(this.position, dstCharBuffer, dstCharOffset, nChars);
		if (n > 0) {
			this.position += n;
		}
		return n;
	}

	/**
	 * Moves the position back by up to nChars characters.
	 */
	public int skip(int nChars) {
		if (this.position < nChars)
			nChars = (int) this.position;
		this.position -= nChars;

		return nChars;
	}

	/**
	 * Reads chars from the char position fpos on, without moving the read position.
	 *
	 * @return the chars read (at most one decoded block), or -1 when fpos is at the end
	 */
	protected synchronized int readAt(long fpos, char[] dstCharBuffer, int dstCharOffset, int nChars)
			throws XmlException {
		if (nChars <= 0) {
			return 0;
		}
		if (fpos < this.bufferBase || fpos >= this.bufferBase + this.bufferLen) {
			if (!locate(fpos)) {
				return -1;
			}
		}
		int from = (int) (fpos - this.bufferBase);
		int n = Math.min(nChars, this.bufferLen - from);
		System.arraycopy(this.charBuffer, from, dstCharBuffer, dstCharOffset, n);
		return n;
	}

	/**
	 * Decodes the block that holds the char at fpos into charBuffer.
	 *
	 * @return false when fpos is at or past the end of the entry
	 */
	private boolean locate(long fpos) throws XmlException {
		if (this.charWidth > 0) {
			// the same number of bytes for every char
			return decodeBlock(fpos, (this.bomBytes == null ? 0 : this.bomBytes.length) + fpos * this.charWidth)
					&& fpos < this.bufferBase + this.bufferLen;
		}
		// from the end of the current block, or from the last block start at or before fpos
		long chars, bytes;
		if (fpos >= this.bufferBase + this.bufferLen && this.bufferLen > 0
				&& fpos - (this.bufferBase + this.bufferLen) < this.charBuffer.length) {
			chars = this.bufferBase + this.bufferLen;
			bytes = this.bufferBytePos + this.bufferByteLen;
		} else {
			int i = com.valsalia.global.ArrayUtil.binarySearchLongRange(this.checkpointChars.array(), 0,
					this.checkpointChars.size(), fpos);
			if (i < 0) {
				i = -i - 2;
			}
			chars = this.checkpointChars.get(i);
			bytes = this.checkpointBytes.get(i);
		}
		for (;;) {
			if (!decodeBlock(chars, bytes)) {
				return false;
			}
			if (fpos < this.bufferBase + this.bufferLen) {
				return true;
			}
			chars = this.bufferBase + this.bufferLen;
			bytes = this.bufferBytePos + this.bufferByteLen;
		}
	}

	/**
	 * Decodes the block of bytes at byteOffset, whose first char is at the char position chars.
	 *
	 * @return false at the end of the entry
	 */
	private boolean decodeBlock(long chars, long byteOffset) throws XmlException {
		int n;
		try {
			n = this.source.readAt(byteOffset, this.rawBuffer, 0, this.rawBuffer.length);
		} catch (SQLException e) {
			throw new XmlException(2, "8", e.getMessage());
		}
		if (n <= 0) {
			return false;
		}
		decoder.decode(this.rawBuffer, 0, n, this.charBuffer, 0, this.charBuffer.length, this.decodeCounts);
		if (this.decodeCounts[1] == 0) {
			if (n < this.rawBuffer.length) {
				throw new XmlException(2, "err:XQST0090", "Incomplete character at the end of the input");
			}
			return false;
		}
		this.bufferBase = chars;
		this.bufferLen = this.decodeCounts[1];
		this.bufferBytePos = byteOffset;
		this.bufferByteLen = this.decodeCounts[0];
		if (this.checkpointChars != null && chars > this.checkpointChars.get(this.checkpointChars.size() - 1)) {
			this.checkpointChars.add(chars);
			this.checkpointBytes.add(byteOffset);
		}
		return true;
	}
}
