/*
 * Holds a BLOB's bytes in one in-memory array and implements the java.sql.Blob reads, searches and
 * writes over it with 1-based positions. The constructor and setSource convert any value to bytes
 * through ValueConverter.toByteArray with the stored charset; null gives an empty array. Most
 * operations call checkOpen first and fail once free has set the closed flag. setBinaryStream
 * returns a StatementSource tied to this object.
 */
package com.valsalia.global;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Blob 在内存中缓存的数据。
 */

public class MemoryBlob implements Blob, LobValue {

	/**
	 * Set by free; read under the object's lock by checkOpen.
	 */
	private boolean closed = false;
	private byte[] data;
	private String charset;

	byte[] rawBytes;


	private synchronized void checkOpen ()
		throws SQLException
	{
		if (closed)
			throw SQLState.SQLException ("Invalid operation on closed BLOB",139264);
	}

	private synchronized byte[] getData ()
	{
		return data;
	}


	

	public String toString ()
	{
		return data.toString ();
	}


	public MemoryBlob (Object value, String charset)
		throws SQLException
	{
		this.charset = charset;
		setSource (value);
	}




	/**
	 * Only index 1 replaces the content; any other index is ignored.
	 */
	public void setObject (int parameterIndex, Object value)
		throws SQLException
	{
		if (parameterIndex == 1)
		{
			setSource (value);
		}
	}

	public void setSource (Object value)
		throws SQLException
	{
		if (value == null)
			data = CipherDefaults.EMPTY_BYTES;
		else
			data = ValueConverter.toByteArray (value,charset);
	}




	public long length ()
		throws SQLException
	{
		checkOpen ();
		return getData ().length;
	}




	public byte[] getBytes (long pos, int length)
		throws SQLException
	{
		checkOpen ();

		// An empty BLOB returns its empty array for any pos and length, before the position check.
		if (data.length == 0)
			return data;
		
		if ((pos > data.length) || (pos < 1))
			throw SQLState.SQLException ("Position 'pos' can not be < 1 or >"+data.length,217353);
		
		// Clamps length to the bytes left from pos: with 10 bytes and pos 8, at most 3 are
		// returned.
		if (length > (data.length-pos)+1)
			length = (int) ((data.length-pos)+1);
		
		byte[] part = new byte[length];
		System.arraycopy (data,(int)(pos-1),part,0,length);
		return part;
	}




	public InputStream getBinaryStream ()
		throws SQLException
	{
		checkOpen ();
		return new ByteArrayInputStream (getData ());
	}




	public long position (byte[] pattern, long start)
		throws SQLException
	{
		checkOpen ();

		if ((start > data.length) || (start < 1))
			throw SQLState.SQLException ("Starting position for search can not be < 1 or >"+data.length,
										 217353);
		
		// Scans from index start-1 and returns the 1-based position of the first full match, or
		// -1.
		for (int i=((int)(start-1));i<data.length;i++)
		{
			// With 5 bytes and a 3-byte pattern, the last start index tried is 2.
			if (pattern.length > (data.length-i)) 	// No more partial matches possible
				break;

			if (data [i] == pattern[0]) 							// Got a possible hit
			{
				boolean match = true;

				for (int j = 1;j<pattern.length;j++)
				{
					if (data [i+j] != pattern [j])	// Wrong guess, keep looking
					{
						match = false;
						break;
					}
				}

				if (match)	// We have a match
					return i+1;
			}
		}

		return -1;
	}




	public long position (Blob pattern, long start)
		throws SQLException
	{
		// Reads the whole pattern BLOB from its position 1 and searches for those bytes.
		byte[] ptrn = pattern.getBytes (1,(int) (pattern.length ()));
		return position (ptrn,start);
	}




	public int setBytes (long pos, byte[] bytes)
		throws SQLException
	{
		// A null array is passed on with length 0, which makes the four-argument form return 0.
		return setBytes (pos,bytes,0,bytes == null ? 0 : bytes.length);
	}



	
	public int setBytes (long pos, byte[] bytes, int start, int len)
		throws SQLException
	{
		checkOpen ();

		if (bytes == null)
		{
			if (len > 0)
				throw SQLState.SQLException ("byte[] to set can not be NULL can not be null",217353);
			else
				return 0;
		}
		
		if (pos < 1)
			throw SQLState.SQLException ("Starting position for setBytes can not be < 1",217353);
		// Copies len bytes from bytes[start] into data from index pos-1, and reports len as the
		// count written.
		ArrayUtil.copyBytesInto (bytes,start,data,(int) pos-1,len);
		return len;
	}




	public OutputStream setBinaryStream (long pos)
		throws SQLException
	{
		checkOpen ();

		if (pos < 1)
			throw SQLState.SQLException ("Starting position for setBinaryStream can not be < 1",217353);
		
		StatementSource sink = new StatementSource (this);
		// Seeds the stream with the first pos-1 bytes, so writes continue at position pos.
		sink.write (data,0,(int) (pos - 1));
		return sink;
	}




	public void truncate (long length)
		throws SQLException
	{
		checkOpen ();
		data = ArrayUtil.subArray (data,0,(int) length);
	}

	public InputStream getBinaryStream (long pos, long length) throws SQLException
	{
		// Goes through getBytes, so it shares its open check, position rules and clamping.
		return new ByteArrayInputStream (getBytes (pos,(int) length));
	}

	public void free () { closed = true; }
}
