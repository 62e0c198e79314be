package com.valsalia.xml;

import com.valsalia.global.BufferAllocator;
import com.valsalia.global.CharArrayBuffer;
import com.valsalia.global.GrowableByteArrayStream;

/**
 * Util to encode text object
 *
 */

 class EncodingUtil
{
	//const
	protected static final String EMPTY_STRING = "";
	protected static final String OPEN_BRACE = "{";
	protected static final String CLOSE_BRACE = "}";
	protected static final String DOUBLE_QUOTES = "\"\"";
	protected static final String SINGLE_QUOTES = "''";
	protected static final String XML_SCHEMA_NS = "http://www.w3.org/2001/XMLSchema";

	public static final int LINE_FEED = 0xA;
	public static final int VERTICAL_TAB = 0xB;

	public static final int TYPE_ONE = 0X1;
	public static final int TYPE_TWO = 0X2;

	protected static final int FLAG_ONE = 0X1;
	protected static final int FLAG_TWO = 0X2;
	protected static final int FLAG_FOUR = 0X4;
	protected static final int FLAG_EIGHT = 0X8;
	protected static final int FLAG_SIXTEEN = 0X10;

	public static final int TOKEN_CHAR = 0X100;
	public static final int TOKEN_ONE = 0X101;
	public static final int TOKEN_TWO = 0X102;
	public static final int TOKEN_THREE = 0X103;
	public static final int TOKEN_FOUR = 0X104;
	public static final int TOKEN_FIVE = 0X105;
	public static final int TOKEN_SIX = 0X106;
	public static final int TOKEN_SEVEN = 0X107;

	public static final int KIND_ONE = 0X200;
	public static final int KIND_TWO = 0X201;
	public static final int KIND_THREE = 0X202;
	public static final int KIND_FOUR = 0X203;
	public static final int KIND_FIVE = 0X204;
	public static final int KIND_SIX = 0X205;
	public static final int KIND_SEVEN = 0X206;
	public static final int KIND_EIGHT = 0X207;
	public static final int KIND_NINE = 0X208;
	public static final int KIND_TEN = 0X209;

	public static final int TYPE_ATOMIC = 0X300;
	public static final int TYPE_LIST = 0X301;
	public static final int TYPE_UNION = 0X302;

	public static final int CODE_ONE = 0X400;
	public static final int CODE_TWO = 0X401;
	public static final int CODE_THREE = 0X402;
	public static final int CODE_FOUR = 0X403;

	public static final int SCOPE_ONE = 0X500;
	public static final int SCOPE_TWO = 0X501;
	public static final int SCOPE_THREE = 0X502;
	public static final int SCOPE_FOUR = 0X503;
	public static final int SCOPE_FIVE = 0X504;

	
	public static final String joinObjects(Object object, char c)
	{
		if(object instanceof String)
			return ((String) object).toString();
        else if(object instanceof Object[])
        {
			Object[] items = (Object[]) object;
			CharArrayBuffer buffer = new CharArrayBuffer();
			for(int i = 0; i < items.length; i++)
			{
				if(i > 0)
					buffer.append(c);
				buffer.appendText(joinObjects(items[i], c));
			}

			return buffer.toString();
		}
        else if(object instanceof BufferAllocator)
        {
			BufferAllocator staticArray = (BufferAllocator) object;
			CharArrayBuffer buffer = new CharArrayBuffer();
			for(int j = 0; j < staticArray.size(); j++)
			{
				if(j > 0)
					buffer.append(c);
				buffer.appendText(joinObjects(staticArray.get(j), c));
			}

			return buffer.toString();
		}
        else
			return object.toString();
	}

	//Low level I/O
	public GrowableByteArrayStream encodeUtf8(String content)
	{
		char chars[] = new char[content.length()];
		content.getChars(0, chars.length, chars, 0);
		return encodeUtf8(chars, 0, chars.length);
	}

	public GrowableByteArrayStream encodeUtf8(char[] chars, int offset, int length)
	{
		GrowableByteArrayStream result = new GrowableByteArrayStream(length);
		encodeUtf8Into(chars, offset, length, result);
		return result;
	}

	public static void encodeUtf8Into(char[] chars, int offset, int length, GrowableByteArrayStream stream)
	{
		byte buffer[] = stream.bufferWithCapacity(length * 3);
		int pos = 0;
		int total = offset + length;
		for(int i = offset; i < total; i++)
		{
			char c = chars[i];
      if ((c >= 0x0001) && (c <= 0x007F))
      {
        buffer[pos++] = (byte)c;
      }
      else if (c > 0x07FF)
      {
        buffer[pos++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
        buffer[pos++] = (byte)(0x80 | ((c >>  6) & 0x3F));
        buffer[pos++] = (byte)(0x80 | ((c >>  0) & 0x3F));
      }
      else
      {
        buffer[pos++] = (byte)(0xC0 | ((c >>  6) & 0x1F));
        buffer[pos++] = (byte)(0x80 | ((c >>  0) & 0x3F));
      }
		}

		stream.setSize(pos);
	}

	public static CharArrayBuffer decodeUtf8(byte data[], int offset, int length)
	{
		CharArrayBuffer result = new CharArrayBuffer(length);
		decodeUtf8Into(data, offset, length, result);
		return result;
	}

	public static void decodeUtf8Into(byte data[], int offset, int length, CharArrayBuffer result)
	{
		char chars[] = result.charsWithCapacity(length);
		int i = 0;
		int j = 0;
		while(i < length)
		{
			int c = data[offset + i] & 0xff;
			switch(c >> 4)
			{
			case 0: // '\0'
			case 1: // '\001'
			case 2: // '\002'
			case 3: // '\003'
			case 4: // '\004'
			case 5: // '\005'
			case 6: // '\006'
			case 7: // '\007'
				i++;
				chars[j++] = (char)c;
				break;

			case 12: // '\f'
			case 13: // '\r'
				i += 2;
				int d = data[offset + i - 1];
				chars[j++] = (char)((c & 0x1f) << 6 | d & 0x3f);
				break;

			case 14: // '\016'
				i += 3;
				d = data[offset + i - 2];
				int e = data[offset + i - 1];
        chars[j++] = (char)(
                           ((c & 0x0F) << 12) 
                          |((d & 0x3F) << 6)
                          |((e & 0x3F) << 0));
				break;

			case 8: // '\b'
			case 9: // '\t'
			case 10: // '\n'
			case 11: // '\013'
			default:
				i++;
				break;
			}
		}

		result.setLength(j);
	}

	public static final CharArrayBuffer decodeModifiedUtf8(byte bytearr[], int i, int j)
	{
		CharArrayBuffer result = new CharArrayBuffer(j);
		if(null == bytearr || 0 >= bytearr.length)
			return null;
		for(int k = i; k < i + j; k++)
		{
			int nextChar = bytearr[k];
			if(0 <= nextChar)
				result.append((char)nextChar);
			else
			{
				if(nextChar == 0)
					return result;
				int ci = 0;
				char c;
				if(192 == (nextChar & 0xe0))
				{
					c = (char)(ci | (nextChar & 0x1f) << 6 | bytearr[k + 1] & 0x3f);
					k++;
				}
				else
				if(224 == (nextChar & 0xf0))
				{
					c = (char)(ci | (nextChar & 0x0f) << 12
					           | (bytearr[k + 1] & 0x3f) << 6
					           | bytearr[k + 2] & 0x3f);
					k += 2;
				}
				else
				if(240 == (nextChar & 0xf8))
				{
					c = (char)(ci | (bytearr[k + 1] & 0x3f) << 12
					           | (bytearr[k + 2] & 0x3f) << 6
					           | bytearr[k + 3] & 0x3f);
					k += 3;
				}
				else
				if(248 == (nextChar & 0xfc))
				{
					c = (char)(ci | (bytearr[k + 2] & 0x3f) << 12
					           | (bytearr[k + 3] & 0x3f) << 6
					           | bytearr[k + 4] & 0x3f);
					k += 4;
				}
				else
				if(252 == (nextChar & 0xfe))
				{
					c = (char)(ci | (bytearr[k + 3] & 0x3f) << 12
					           | (bytearr[k + 4] & 0x3f) << 6
					           | bytearr[k + 5] & 0x3f);
					k += 5;
				}
				else
					c = (char)(nextChar & 0x7f);
				result.append(c);
			}
		}

		return result;
	}
	
	private static final char CHAR_MASK_TWO = '\u00c0';
	private static final char CHAR_MASK_THREE = '\u00e0';
	private static final char CHAR_MASK_FOUR = '\u00f0';
	private static final char CHAR_MASK_FIVE = '\u00f8';
	private static final char CHAR_MASK_SIX = '\u00fc';
	private static final char CHAR_MASK_SEVEN = '\u00fe';
	private static final char ASCII_MASK = '\u007f';
	private static final char QUESTION_MARK = '?';
	private static final char CONTROL_MASK = '\u001f';
	private static final char NIBBLE_MASK = '\u000f';

	public static int encodeUtf8Char(char c, char next, byte buf[])
	{
		int i;
		char c_ = c;
		if(c_ <= 0x7F)     /* 0XXX XXXX one byte */
		{
			buf[0] = (byte)c_;
			i = 1;
		}
        else if(c_ <= 0x7FF) /* 110X XXXX  two bytes */
        {
			buf[0] = (byte)(0xc0 | (c >> 6 & 0x1f));
			buf[1] = (byte)(0x80 | (c & 0x3f));
			i = 2;
		}
        else if(c_ >= '\uD800' && c_ <= '\uDBFF')
        {
			char c1;
			if((c1 = next) >= '\uDC00' && c1 <= '\uDFFF')
			{
				int a = (byte)(c1 & 0x3f);
				int b = (byte)((c_ & 3) << 4 | c1 >> 6 & 0xf);
				int d = (byte)(c_ >> 2 & 0xf);
				int e = (byte)((c_ >> 6 & 0xf) + 1);
				buf[0] = (byte)(0xf0 | e >> 2 & 7);
				buf[1] = (byte)(0x80 | (e & 3) << 4 | d);
				buf[2] = (byte)(0x80 | b);
				buf[3] = (byte)(0x80 | a);
				i = 4;
			}
			else
			{
				throw new IllegalArgumentException((new StringBuffer()).append("Malformed Unicode Surrogate Pair (").append((int)c_).append(",").append((int)c1).append(")").toString());
			}
		}
        else if(c_ >= '\uDC00' && c_ <= '\uDFFF')
        {
			i = 0;
		}
        else
        {
			/*  1110 XXXX  three bytes */
			buf[0] = (byte)(0xe0 | c>>12 & 0xf) ;
			buf[1] = (byte)(0x80 | c>>6 & 0x3f );
			buf[2] = (byte)(0x80 | c & 0x3f) ;
			i = 3;
		}
		return i;
	}

	public static void encodeUtf16Be(char chars[], int offset, int length, GrowableByteArrayStream stream)
	{
		byte buffer[] = stream.bufferWithCapacity(length << 1);
		int pos = 0;
		int total = offset + length;
		for(int i = offset; i < total; i++)
		{
			int c = chars[i];
			buffer[pos++] = (byte)(c >>> 8);
			buffer[pos++] = (byte)c;
		}

		stream.setSize(pos);
	}

	public static void encodeUtf16Le(char chars[], int offset, int length, GrowableByteArrayStream stream)
	{
		byte buffer[] = stream.bufferWithCapacity(length << 1);
		int pos = 0;
		int total = offset + length;
		for(int i = offset; i < total; i++)
		{
			int c = chars[i];
			buffer[pos++] = (byte)c;
			buffer[pos++] = (byte)(c >>> 8);
		}

		stream.setSize(pos);
	}

	public static void decodeUtf16Be(byte bytes[], int offset, int length, CharArrayBuffer result)
	{
		int size = length >> 1;
		char chars[] = result.charsWithCapacity(size);
		result.setLength(size);
		int pos = 0;
		for(int i = 0; i < size;)
		{
			int high = bytes[offset + pos] & 0xff;
			int low = bytes[offset + pos + 1] & 0xff;
			chars[i++] = (char)(high << 8 | low);
			pos += 2;
		}

	}

	public static void decodeUtf16Le(byte bytes[], int offset, int length, CharArrayBuffer result)
	{
		int size = length >> 1;
		char chars[] = result.charsWithCapacity(size);
		result.setLength(size);
		int pos = 0;
		for(int i = 0; i < size;)
		{
			int low = bytes[offset + pos] & 0xff;
			int high = bytes[offset + pos + 1] & 0xff;
			chars[i++] = (char)(high << 8 | low);
			pos += 2;
		}

	}

	public static void encodeLatin1(char chars[], int offset, int length, GrowableByteArrayStream stream)
	{
		byte buffer[] = stream.bufferWithCapacity(length);
		int pos = 0;
		int total = offset + length;
		for(int i = offset; i < total; i++)
			buffer[pos++] = (byte)chars[i];

		stream.setSize(length);
	}

	public static void decodeLatin1(byte bytes[], int offset, int length, CharArrayBuffer result)
	{
		char chars[] = result.charsWithCapacity(length);
		result.setLength(length);
		int pos = 0;
		for(int i = 0; i < length;)
		{
			int high = bytes[offset + pos] & 0xff;
			chars[i++] = (char)high;
			pos++;
		}

	}

}
