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
	private int inputBlockSize;
	private int outputBlockSize;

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
		// Differing block sizes mean byte and character offsets do not map one to one, which later
		// enables slot tracking.
		this.inputBlockSize = decoder.getInputBlockSize();
		this.outputBlockSize = decoder.getOutputBlockSize();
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
			this.hasRead = offset;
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

			/* locate decoded blocks */
			if (this.inputBlockSize != this.outputBlockSize) {// byte and char offsets differ: blocks must be tracked
				this.blockOffsets = new com.valsalia.global.LongList(16);
				this.blockByteLengths = new com.valsalia.global.IntList(16);
				this.blockCharOffsets = new com.valsalia.global.LongList(16);
				this.blockCharLengths = new com.valsalia.global.IntList(16);
				recordBlock(offset, decodeCounts[0], decodeCounts[1]);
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

	private byte[] blockBytes = new byte[2048];
	private char[] blockChars = new char[1024];
	private int[] blockCounts = new int[2];
	/** Character position of the first character in charBuffer. */
	private long bufferBase;

	private byte[] rawBuffer = new byte[2048];
	private char[] charBuffer = new char[1024];
	private com.valsalia.concurrent.EntryReader source;
	private long position;
	/** Byte offset of the block decoded into charBuffer. */
	private long hasRead;
	/** Bytes consumed and characters produced by the last decoding. */
	private int[] decodeCounts = new int[2];

	/**
	 * Copies from the decoded buffer first, then decodes one more block from the source; returns
	 * -1 only when nothing was copied and the source is exhausted.
	 */
	public synchronized int read(char[] dstCharBuffer, int dstCharOffset, int nChars) throws XmlException {
		int totalDecoded = 0;

		long decodedEnd = bufferBase + (decodeCounts[1]);
		// copy decoded
		long toCopy = decodedEnd - position;
		if (toCopy > 0) { // part or all of the remaining decoded characters are chosen
			long sstart = position - bufferBase;
			if (sstart >= 0) {
				if (toCopy > (nChars)) // the decoded buffer is too large
					toCopy = (nChars); // choose it out

				System.arraycopy(charBuffer, (int) sstart, dstCharBuffer, dstCharOffset, (int) toCopy);
				this.position += toCopy;
				totalDecoded = (int) toCopy;
				dstCharOffset += totalDecoded;
				nChars -= totalDecoded;
			} else {
				// Handles a position before the buffer: only the tail of the requested range that
				// overlaps the buffer is copied, at its offset in the destination.
				long spointer = position + nChars - bufferBase;
				if (spointer > 0 && position + nChars < bufferBase + decodeCounts[1]) { // the end of the range
																						// is within the decoded buffer
					int bc = (int) (spointer);
					totalDecoded = bc;
					System.arraycopy(charBuffer, 0, dstCharBuffer, dstCharOffset + (nChars - bc), bc);
					nChars -= bc;
				}
			}
		}

		if (nChars > 0) {

			// set input filePointer
			if (this.position == this.bufferBase + decodeCounts[1]) { // touch end of decoded buffer
				this.hasRead += decodeCounts[0];
				this.bufferBase = this.position;
			} else if (this.blockOffsets == null) {
				this.bufferBase = this.position;
				// The same number of bytes for every char here.
				this.hasRead = this.byteOffsetOfFixed(this.position);
			} else {
				// Multi-byte decoding needs the slot tables to turn a character position into a
				// byte offset.
				this.hasRead = byteOffsetOf(this.position);
				this.bufferBase = this.position;
			}

			try {
				toCopy = this.source.readFully(this.hasRead, this.rawBuffer);
				if (toCopy >= 0) {
					decoder.decode(rawBuffer, 0, (int) (toCopy), charBuffer, 0, 1024, decodeCounts);

					toCopy = (nChars > decodeCounts[1]) ? (decodeCounts[1]) : nChars;
					if (toCopy > 0) {
						System.arraycopy(charBuffer, 0, dstCharBuffer, dstCharOffset, (int) toCopy);
						this.position += toCopy;
						totalDecoded += toCopy;
					}
					if (this.blockOffsets != null) {
						recordBlock(this.hasRead, decodeCounts[0], decodeCounts[1]);
					}

					return totalDecoded;
				}
				// no data left
				this.decodeCounts[1] = this.decodeCounts[0] = 0;
				if (totalDecoded != 0)
					return totalDecoded;
				return -1;
			} catch (SQLException e) {
				throw new XmlException(2, "8", e.getMessage());
			}

		}

		return totalDecoded;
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
	 * Same as read but uses fpos and leaves position unchanged; the buffer state is still shared,
	 * hence synchronized.
	 */
	protected synchronized int readAt(long fpos, char[] dstCharBuffer, int dstCharOffset, int nChars)
			throws XmlException {
		int totalDecoded = 0;
		long decodedEnd = bufferBase + (decodeCounts[1]);

		// copy decoded
		long toCopy = decodedEnd - fpos;
		if (toCopy > 0) { // part or all of the remaining decoded characters are chosen
			long sstart = fpos - bufferBase;
			if (sstart >= 0) {
				if (toCopy > nChars) // the decoded buffer is too large
					toCopy = nChars; // choose it out

				if (toCopy < 0) {
					System.out.println(fpos + ":" + toCopy + ":" + dstCharOffset + ":" + sstart + ":"
							+ charBuffer.length);
				}
				System.arraycopy(charBuffer, (int) sstart, dstCharBuffer, dstCharOffset, (int) toCopy);
				fpos += toCopy;
				totalDecoded = (int) toCopy;
				dstCharOffset += totalDecoded;
				nChars -= totalDecoded;
			} else {
				long spointer = fpos + nChars - bufferBase;
				if (spointer > 0 && fpos + nChars < bufferBase + decodeCounts[1]) { // the end of the range
																					// is within the decoded buffer
					int bc = (int) (spointer);
					totalDecoded = bc;
					System.arraycopy(charBuffer, 0, dstCharBuffer, dstCharOffset + (nChars - bc), bc);
					nChars -= bc;
				}
			}
		}

		if (nChars > 0) {

			// set input filePointer
			if (fpos == bufferBase + (decodeCounts[1])) { // touch end of decoded buffer
				this.hasRead += decodeCounts[0];
				bufferBase = fpos;
			} else if (this.blockOffsets == null) {
				this.hasRead = this.byteOffsetOfFixed(fpos);
				bufferBase = fpos;
			} else {
				this.hasRead = byteOffsetOf(fpos);
				bufferBase = fpos;
			}

			try {
				toCopy = this.source.readFully(this.hasRead, this.rawBuffer);
				if (toCopy >= 0) {
					decoder.decode(rawBuffer, 0, (int) (toCopy), charBuffer, 0, 1024, decodeCounts);

					toCopy = (nChars > decodeCounts[1]) ? (decodeCounts[1]) : nChars;
					if (toCopy > 0) {
						System.arraycopy(charBuffer, 0, dstCharBuffer, dstCharOffset, (int) toCopy);
						fpos += toCopy;
						totalDecoded += toCopy;
					}
					if (this.blockOffsets != null) {
						recordBlock(this.hasRead, decodeCounts[0], decodeCounts[1]);
					}

					return totalDecoded;
				}
				// no data left
				this.decodeCounts[1] = this.decodeCounts[0] = 0;
				if (totalDecoded != 0)
					return totalDecoded;
				return -1;
			} catch (SQLException e) {
				throw new XmlException(2, "8", e.getMessage());
			}

		}

		return totalDecoded;
	}

	/**
	 * Byte offset of a char position when every char takes charWidth bytes.
	 */
	private long byteOffsetOfFixed(long pos) {
		return (this.bomBytes == null ? 0 : this.bomBytes.length) + pos * (this.charWidth > 0 ? this.charWidth : 1);
	}

	/**
	 * Record use of a decoded range so it can be found again
	 * 
	 * @param fileOffset the file location of the input range
	 * @param byteLength the length of the input range
	 * @param charLength the length of the output range
	 */
	private void recordBlock(long fileOffset, int byteLength, int charLength) throws XmlException {
		if (byteLength <= 0)
			return;
		int insertAt;
		// The cursor caches the last touched slot to skip a binary search for sequential access.
		if (this.cursor + 1 < blockOffsets.size() && fileOffset >= blockOffsets.get(cursor)
				&& fileOffset < blockOffsets.get(cursor + 1)) {
			insertAt = this.cursor;
		} else {
			insertAt = com.valsalia.global.ArrayUtil.binarySearchLongRange(this.blockOffsets.array(), 0, blockOffsets.size(),
					fileOffset);
			if (insertAt < 0) {
				// A miss converts to the slot before the insertion point, the one that may contain
				// fileOffset.
				insertAt = -insertAt - 1;
				if (insertAt > 0)
					--insertAt;
			}
		}

		// offset of fileOffset inside the found slot
		int start;
		if (insertAt == blockOffsets.size()) {
			if (insertAt == 0) {
				start = 0;
			} else {
				start = (int) (fileOffset - blockOffsets.get(insertAt - 1) - blockByteLengths.get(insertAt - 1));
			}
		} else
			start = (int) (fileOffset - blockOffsets.get(insertAt));

		if (start == 0 || insertAt < blockOffsets.size()) {
			// insert an extension or new slot
			if (start > 0) {
				// Inside a single-byte slot only the part running past its end needs a new slot; 1
				// char per byte lets the char length shrink by the same amount.
				if (blockByteLengths.get(insertAt) == blockCharLengths.get(insertAt)) {
					int remain = (int) (fileOffset + byteLength - (blockOffsets.get(insertAt) + blockByteLengths
							.get(insertAt)));
					if (remain > 0) {
						fileOffset += byteLength - remain;
						charLength -= (byteLength - remain);
						byteLength = remain;
						++insertAt; // jump out of block
					} else
						return;
				} else if (blockOffsets.get(insertAt) + blockByteLengths.get(insertAt) != fileOffset + byteLength) {
					// The head of the slot before fileOffset is decoded again so it becomes
					// separate slots ending exactly at fileOffset.
					long slotStart = fileOffset - start;
					while (start > 0) {
						// read to internal buffer and decode it to our buffer
						int chunkSize = start;
						if (chunkSize > this.blockBytes.length)
							chunkSize = this.blockBytes.length;
						try {
							chunkSize = this.source.readAt(slotStart, this.blockBytes, 0, chunkSize);
						} catch (SQLException e) {
							throw new XmlException(2, "8", e.getMessage());
						}
						if (chunkSize > 0) {
							decoder.decode(this.blockBytes, 0, start, this.blockChars, 0, chunkSize, this.blockCounts);

							// set the slot info current block [slotStart:slotStart+blockCounts[0]]
							blockOffsets.insert(insertAt, slotStart);// make room for new slot
							blockByteLengths.insert(insertAt, blockCounts[0]);
							blockCharOffsets.insert(insertAt, (insertAt == 0) ? 0
									: blockCharOffsets.get(insertAt - 1) + blockCharLengths.get(insertAt - 1));
							blockCharLengths.insert(insertAt, blockCounts[1]);

							// compute next slot indices
							++insertAt;
							start -= blockCounts[0];

							// compute remain slot
							blockOffsets.set(insertAt, slotStart + blockCounts[0]);
							blockByteLengths.set(insertAt, blockByteLengths.get(insertAt) - blockCounts[0]);
							blockCharOffsets.set(insertAt, blockCharOffsets.get(insertAt - 1) + blockCounts[1]);
							blockCharLengths.set(insertAt, blockCharLengths.get(insertAt) - blockCounts[1]);
						} else
							break;

					}
				} else {
					blockOffsets.set(insertAt, blockOffsets.get(insertAt));
					blockByteLengths.set(insertAt, blockByteLengths.get(insertAt) - byteLength);
					blockCharOffsets.set(insertAt, blockCharOffsets.get(insertAt));
					blockCharLengths.set(insertAt, blockCharLengths.get(insertAt) - charLength);
					++insertAt;
				}
			}
			if (insertAt < blockOffsets.size()) {
				// current slot will be covered
				start = blockByteLengths.get(insertAt) - byteLength;
				if (start > 0) {
					if (blockByteLengths.get(insertAt) == blockCharLengths.get(insertAt))
						return;

					// current slot will overlap rest of inserted block
					blockOffsets.set(insertAt, blockOffsets.get(insertAt) + byteLength);
					blockByteLengths.set(insertAt, blockByteLengths.get(insertAt) - byteLength);
					blockCharOffsets.set(insertAt, blockCharOffsets.get(insertAt) + charLength);
					blockCharLengths.set(insertAt, blockCharLengths.get(insertAt) - charLength);
				} else if (start == 0) {// end exactly
					return;
				} else {
					// move to next slot [strip rest part of inserted block]
					fileOffset += blockByteLengths.get(insertAt);
					byteLength -= blockByteLengths.get(insertAt);
					charLength -= blockCharLengths.get(insertAt);
					++insertAt;
				}
			}
		} else {
			// A single-byte range after a gap is merged with the gap into one slot starting at
			// fileOffset - start.
			if (byteLength == charLength) {
				byteLength = (int) (byteLength + fileOffset);
				charLength = byteLength;
				fileOffset -= start;
			} else {
				// record the gap before fileOffset as a slot of its own
				blockOffsets.insert(insertAt, fileOffset - start);
				blockByteLengths.insert(insertAt, start);
				blockCharOffsets.insert(insertAt, (blockCharOffsets.size() == 0) ? 0
						: blockCharOffsets.get(insertAt - 1) + blockCharLengths.get(insertAt - 1));
				blockCharLengths.insert(insertAt, start);
				++insertAt;
			}
		}
		if (byteLength > 0) {
			blockOffsets.insert(insertAt, fileOffset);
			blockByteLengths.insert(insertAt, byteLength);
			blockCharOffsets.insert(insertAt,
					(insertAt == 0) ? 0 : blockCharOffsets.get(insertAt - 1)
							+ blockCharLengths.get(insertAt - 1));
			blockCharLengths.insert(insertAt, charLength);

			this.cursor = insertAt;
		}
	}

	// byteOffsetOf() sometimes results in block fetching for reparse
	private long byteOffsetOf(long pos) throws XmlException {
		long hasRead = 0;
		if (blockCharOffsets.size() > 0) {
			int slot;
			if (this.cursor + 1 < this.blockCharOffsets.size() && pos >= this.blockCharOffsets.get(cursor)
					&& pos < this.blockCharOffsets.get(cursor + 1)) {
				slot = this.cursor;
			} else {
				slot = com.valsalia.global.ArrayUtil.binarySearchLongRange(this.blockCharOffsets.array(), 0,
						this.blockCharOffsets.size(), pos);
				if (slot < 0) {
					slot = -slot - 1;
					if (slot > 0)
						--slot;
				}
			}

			int remain;
			if (slot == blockOffsets.size()) {
				remain = (int) (pos - blockCharOffsets.get(slot - 1) - blockCharLengths.get(slot - 1));
			} else
				remain = (int) (pos - blockCharOffsets.get(slot));

			if (remain == 0) {
				return (slot == blockOffsets.size()) ? (blockOffsets.get(slot - 1) + blockByteLengths.get(slot - 1))
						: blockOffsets.get(slot);
			}

			if (slot < blockOffsets.size()) {
				// Single-byte slot: byte offset is the slot start plus the character distance,
				// e.g. start 100, remain 7 gives 107.
				if (blockByteLengths.get(slot) == blockCharLengths.get(slot)) { // single-byte encoding
					return blockOffsets.get(slot) + remain;
				}
				hasRead = blockOffsets.get(slot);
				int byteRemain = blockByteLengths.get(slot);
				while (byteRemain > 0) {
					// read to internal buffer and decode it to our buffer
					int chunkSize = byteRemain;
					if (chunkSize > this.blockBytes.length)
						chunkSize = this.blockBytes.length;
					try {
						chunkSize = this.source.readAt(hasRead, this.blockBytes, 0, chunkSize);
					} catch (SQLException e) {
						throw new XmlException(2, "8", e.getMessage());
					}
					if (chunkSize > 0) {
						decoder.decode(this.blockBytes, 0, chunkSize, this.blockChars, 0, (remain > 1024) ? 1024
								: remain, this.blockCounts);

						// No bytes consumed means no progress is possible; stop to avoid looping.
						if (this.blockCounts[0] == 0)
							break;

						if (remain == this.blockCounts[1]) {
							hasRead += this.blockCounts[0];

							recordBlock(hasRead - this.blockCounts[0], this.blockCounts[0], this.blockCounts[1]);
							return hasRead;

						} else if (this.blockCounts[0] == this.blockCounts[1] && remain < this.blockCounts[1]) {
							hasRead += this.blockCounts[0];

							recordBlock(hasRead - this.blockCounts[0], this.blockCounts[0], this.blockCounts[1]);
							return hasRead;
						} else { // proceed to build up slots
							byteRemain -= this.blockCounts[0];
							hasRead += this.blockCounts[0];
							remain -= this.blockCounts[1];

							recordBlock(hasRead - this.blockCounts[0], this.blockCounts[0], this.blockCounts[1]);
						}
					} else
						break;

				}
			} else { // past the last slot
				hasRead = blockOffsets.get(slot - 1) + blockByteLengths.get(slot - 1);
			}

		}

		// insufficient block info:try next one

		try {
			// read it out
			long size = this.source.readFully(hasRead, this.blockBytes);
			if (size >= 0) {
				decoder.decode(blockBytes, 0, (int) size, blockChars, 0, 1024, blockCounts);

				recordBlock(hasRead, blockCounts[0], blockCounts[1]);
			}
		} catch (SQLException e) {
			throw new XmlException(2, "8", e.getMessage());
		}

		// Recursion ends only once recordBlock has extended the tables to reach pos.
		return byteOffsetOf(pos);
	}

	/**
	 * Decodes remain bytes from pos, recording each block, and returns the characters produced;
	 * stops when a read or decode makes no progress.
	 */
	private int decodeRange(long pos, int remain) throws XmlException {

		int nChars = 0;
		while (remain > 0) {
			// read to internal buffer and decode it to our buffer
			int sizeToRead = remain;
			if (sizeToRead > this.blockBytes.length)
				sizeToRead = this.blockBytes.length;
			try {
				sizeToRead = this.source.readAt(pos, this.blockBytes, 0, sizeToRead);
			} catch (SQLException e) {
				throw new XmlException(2, "8", e.getMessage());
			}
			if (sizeToRead > 0) {
				decoder.decode(this.blockBytes, 0, sizeToRead, this.blockChars, 0, 1024, this.blockCounts);
				remain -= this.blockCounts[0];
				pos += this.blockCounts[0];
				nChars += this.blockCounts[1];

				if (this.blockCounts[0] == 0)
					break;
				recordBlock(pos, this.blockCounts[0], this.blockCounts[1]);
			} else
				break;
		}
		return nChars;
	}

	/* ------------locate recognized blocks------------- */
	private int cursor;

	/**
	 * Offsets of blocks in the input file which have been used to produce blocks of output. Only used when
	 * inputBlockSize!=outputBlockSize.
	 */
	private com.valsalia.global.LongList blockOffsets;
	/**
	 * Length of blocks in the input file which have been used to produce blocks of output. Only used when
	 * inputBlockSize!=outputBlockSize.
	 */
	private com.valsalia.global.IntList blockByteLengths;

	/**
	 * Character offsets of the decoded blocks. Only used when inputBlockSize!=outputBlockSize.
	 */
	private com.valsalia.global.LongList blockCharOffsets;
	/**
	 * Character lengths of the decoded blocks. Only used when inputBlockSize!=outputBlockSize.
	 */
	private com.valsalia.global.IntList blockCharLengths;
}
