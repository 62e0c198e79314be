/*
 * Declares block-wise conversion from byte ranges into char ranges in two directions. aux carries
 * extra integer state, and decode may throw XmlException.
 */
package com.valsalia.xml;

public interface Transcoder 
{
	public int getInputBlockSize();

	public int getOutputBlockSize();

	public void encode(byte[] input, int inputIndex,
		int   inputLength, char[] output, int    outputIndex,
		int   outputLength, int[] aux);

	public void decode(byte[] input, int inputIndex,
		int   inputLength, char[] output, int    outputIndex,
		int   outputLength, int[] aux) throws XmlException;
}
