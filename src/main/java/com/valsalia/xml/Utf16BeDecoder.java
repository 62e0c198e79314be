package com.valsalia.xml;

/**
* Implementation of Transcoder to handle UTF16BE encoding
*/
public final class Utf16BeDecoder implements Transcoder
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
		
		// Consumes whole two-byte units only, so an odd trailing byte is left for the next call.
		while(	bytes + 1 < oldLength &&	// got at least two bytes remaining
				chars <	newLength)			// room in output buffer for this char
		{
			// High byte first: bytes 0x00 0x41 give 'A'.
			char ch = (char)(
				((0xFF & oldBytes[oldStart + bytes]) << 8) |
				(0xFF & oldBytes[oldStart + bytes + 1]));

			// Below space, only tab, newline and carriage return are accepted; any other control
			// character throws.
			if (ch >= ' ')
			{
				// Surrogates and 0xFFFE/0xFFFF are rejected, so characters outside the BMP cannot
				// be decoded. A char never exceeds 0xFFFF, so the last range never matches.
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

		// Slot 0 holds the bytes consumed and slot 1 the chars produced, so the caller can resume
		// at the next unread byte.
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
				((0xFF & newBuffer[newStart + bytes]) << 8) |
				(0xFF & newBuffer[newStart + bytes + 1]));

			if (ch >= ' ')
			{
				if (ch <= 0xD7FF ||
				((ch >= 0xE000) && (ch <= 0xFFFD)) ||
				((ch >= 0x10000) && (ch <= 0x10FFFF)))
		    		oldBuffer[oldStart + chars++] = ch;
				else break;

				// Counts the '>' bytes as consumed before stopping, so a resumed scan starts after
				// it.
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
					// Stops quietly on a bad control character; the bytes counted exclude it.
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
