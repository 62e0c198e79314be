package com.valsalia.xml;

/**
* Implementation of Transcoder to handle UTF16LE encoding
*/
public final class Utf16LeDecoder implements Transcoder
{

	/**
	 * Returns the number of bytes of data needed to produce one Unicode character
	 */
	
	public int getInputBlockSize()
	{
		return 2;
	}
	
	public int getOutputBlockSize()
	{
		return 2;
	}

	/**
	 * Convert a valid prefix of an old byte array into unicode
	 */
	
	public void decode(byte oldBytes[], int oldStart, int oldLength, char newBuffer[], int newStart, int newLength, int charsRead[]) throws XmlException
	{
		int chars = 0;
		int bytes = 0;
		
		// An odd trailing byte is left unconsumed.
		while(	bytes + 1 < oldLength &&	// got at least two bytes remaining
				chars <	newLength)			// room in output buffer for this char
		{
			// Low byte first: bytes 0x41 0x00 give 'A'.
			char ch = (char)(
				((0xFF & oldBytes[oldStart + bytes + 1]) << 8) |
				(0xFF & oldBytes[oldStart + bytes]));

			// Same character rules as the big-endian decoder; only the byte order differs.
			if (ch >= ' ')
			{
				if (ch <= 0xD7FF ||
				((ch >= 0xE000) && (ch <= 0xFFFD)) ||
				((ch >= 0x10000) && (ch <= 0x10FFFF)))
		    		newBuffer[newStart + chars++] = ch;
				else
			    	throw new XmlException(
						2,
						"err:XQST0090",
						"Illegal XML Character: 0x" +
							Integer.toHexString(ch));
			}	
				
			else switch(ch)
			{
				case '\t':
				case '\n':
				case '\r':
				    newBuffer[newStart + chars++] = ch;
				    break;
		    	default:
					throw new XmlException(
						2,
						"err:XQST0090",
						"Illegal XML character: 0x" +
							Integer.toHexString(ch));
				}
			bytes += 2;
		}

		// Slot 0 holds the bytes consumed and slot 1 the chars produced.
		charsRead[0] = bytes;
		charsRead[1] = chars;
	}

	/**
	 * Convert a valid prefix of a byte array into unicode, stopping after the first '>'
	 * or quietly before the first invalid character
	 */

	public void encode(byte newBuffer[], int newStart, int newLength, char oldBuffer[], int oldStart, int oldLength, int charsRead[])
	{
		int chars = 0;
		int bytes = 0;
		
		while(bytes + 1 < newLength && chars < oldLength)
		{
			char ch = (char)(
				((0xFF & newBuffer[newStart + bytes + 1]) << 8) |
				(0xFF & newBuffer[newStart + bytes]));

			if (ch >= ' ')
			{
				if (ch <= 0xD7FF ||
					((ch >= 0xE000) && (ch <= 0xFFFD)) ||
					((ch >= 0x10000) && (ch <= 0x10FFFF)))
					oldBuffer[oldStart + chars++] = ch;
				else break;

				// The '>' is included in both counts before stopping.
				if(ch=='>') { bytes+=2; break; }
			}	
				
			else switch(ch)
			{
				case '\t':
				case '\n':
				case '\r':
					oldBuffer[oldStart + chars++] = ch;
					break;
				default:
					// Stops quietly on a bad control character, reporting only the units that came
					// before it.
					charsRead[0] = bytes;
					charsRead[1] = chars;
					return;
			}
			bytes += 2;
		}

		charsRead[0] = bytes;
		charsRead[1] = chars;
	}
}
