package com.valsalia.xml;

/**
 * Bounded view of [start, end) over an EncodingReader; offsets in the copy constructor are
 * relative to the other reader's start.
 */
class SubReader implements CharSource
{
	EncodingReader source;
	long position;
	long start;
	long end;

	protected SubReader(EncodingReader message, long startPos, int length)
	{
		source = message;
		start = startPos;
		position = start;
		end = start + length;
	}	

	protected SubReader(SubReader other, long startPos, int length)
	{
		source = other.source;
		position = start = other.start + startPos;
		end = start + length;
	}	
	
	public int read(char chars[], int begin, int count) throws XmlException
	{
		// test for end of buffer

		if (end == position) return -1;
		
		// adjust length if buffer would extend beyond end

		if(count>end - position) count = (int)(end - position);
		
		// read no more than remaining length

		int charsRead = source.readAt(position, chars, begin, count);
		if (charsRead > 0) position += charsRead;
		return charsRead;
	}
	
	/**
	 * Moves backward, not forward: clamps so position never goes before start. From offset 3,
	 * skip(5) moves back 3 and returns 3.
	 */
	public int skip(int chars)
	{
		// don't skip past start of buffer

		if(position - start<chars)
		{
			chars = (int)(position - start);
			position -= chars;
			return chars;
		}
		else
		{
			position -= chars;
			return chars;
		}
	}
}
