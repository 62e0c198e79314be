package com.valsalia.sql.access;

class CipherContext
{
	com.valsalia.security.StreamCipher cipher = new com.valsalia.security.StreamCipher();
	private final byte[] key;
	private byte[] workBuffer;
	byte[] output;

	protected CipherContext(final int pageSize, final byte[] key)
	{
		// output has the page size and is reused on every call, so each result is overwritten by
		// the next call.
		output = new byte[pageSize];
		this.key = key;
		workBuffer = new byte[this.key.length];
	}

	/**
	 * Copies the key into the work buffer and XORs the page number into four
	 * of its bytes.
	 * 
	 * @param src
	 * @param beginIndex
	 * @param pageNum
	 */
	private void newEncodeKey(final byte[] src, final int beginIndex, final int pageNum)
	{
		// The per-page key is the base key with its first four bytes XORed with the page number,
		// so the same data encrypts differently on each page.
		System.arraycopy(src, 0, workBuffer, 0, src.length);
		com.valsalia.global.ByteConverter.writeIntLE(pageNum, workBuffer, beginIndex, 4);
		for (int i = beginIndex; i < beginIndex + 4; i++)
			workBuffer[i] ^= src[i];
	}

	protected void processInPlace(final int pageNum, final byte[] buffer, final int offset)
	{
		newEncodeKey(key, 0, pageNum);
		cipher.setKey(workBuffer);
		// The whole buffer from offset to buffer.length is processed in place.
		cipher.process(buffer, offset, buffer.length);
	}

	/**
	 * Processes the buffer into the output array.
	 * 
	 * @param pageNum
	 * @param buffer
	 * @param offset
	 * @return the output array
	 */
	protected byte[] processToOutput(final int pageNum, final byte[] buffer, final int offset)
	{
		newEncodeKey(key, 0, pageNum);
		cipher.setKey(workBuffer);
		cipher.processTo(buffer, offset, buffer.length, output, 0);
		return output;
	}
}
