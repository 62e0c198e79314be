package com.valsalia.codec2;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.CharArrayBuffer;
import com.valsalia.global.GrowableByteArrayStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Standard Base64 with '+' and '/' and '=' padding; encoders emit exactly 4 chars per 3 input
 * bytes, with no line breaks.
 */
public class Base64Codec {

  private final static char[] ALPHABET =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
      .toCharArray();

  /**
   * Returns the alphabet index 0..64, where 64 means '=' padding, or -1 when the symbol is not in
   * the alphabet.
   */
  private static short decodeSymbol(final int symbol) {
    int index = ArrayUtil.indexOfChar(ALPHABET, 0, 52, (char) symbol);
    if (index < 0) {
      index = ArrayUtil.indexOfChar(ALPHABET, 52, 10, (char) symbol);
      if (index < 0) {
        index = ArrayUtil.indexOfChar(ALPHABET, 62, 3, (char) symbol);
      }
    }
    return (short) index;
  }

  private Base64Codec() {
  }

  // 对src编码, 以字符串(String)形式返回结果
  //
  public static String encodeToString(final byte[] src) {
    return new String(Base64Codec.encode(src));
  }

  // 对src编码, 以字节[](byte[])形式返回结果
  // src为null时返回null
  //
  public static byte[] encode(final byte[] src) {
    if (src == null) {
      return null;
    }
    short[] inp = new short[3];
    short[] res = new short[4];
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // Rounds up, so 4 bytes make 2 blocks and yield 8 chars, the last block being "xx==".
    for (int block = 0; block < (src.length + 2) / 3; block++) {
      for (int i = 0; i < 3; i++) {
        if (block * 3 + i < src.length) {
          inp[i] = (short) (src[block * 3 + i] & 0xFF);
        }
        else {
          // -1 marks a byte past the end of src; it decides how many '=' the block gets.
          inp[i] = -1;
        }
      }
      res[0] = (short) (inp[0] >> 2);
      if (inp[1] == -1) {
        res[1] = (short) ( (inp[0] & 0x03) << 4);
      }
      else {
        res[1] = (short) ( ( (inp[0] & 0x03) << 4) + (inp[1] >> 4));
      }
      if (inp[1] == -1) {
        // Index 64 is '=', so one leftover byte gives two pads and two leftover bytes give one.
        res[3] = 64;
        res[2] = 64;
      }
      else if (inp[2] == -1) {
        res[2] = (short) ( (inp[1] & 0x0F) << 2);
        res[3] = 64;
      }
      else {
        res[2] = (short) ( ( (inp[1] & 0x0F) << 2) + (inp[2] >> 6));
        res[3] = (short) (inp[2] & 0x3F);
      }
      for (int i = 0; i < 4; i++) {
        output.write(ALPHABET[res[i]]);
      }
    }
    return output.toByteArray();
  }

  // 对src编码, 字符追加到buffer尾部
  // src为null时不做任何事
  public static void encodeTo(final CharArrayBuffer buffer, final byte[] src) {
    if (src == null) {
      return;
    }
    short[] inp = new short[3];
    short[] res = new short[4];
    // Same algorithm as encode, but appends chars instead of building a byte array.
    for (int block = 0; block < (src.length + 2) / 3; block++) {
      for (int i = 0; i < 3; i++) {
        if (block * 3 + i < src.length) {
          inp[i] = (short) (src[block * 3 + i] & 0xFF);
        }
        else {
          inp[i] = -1;
        }
      }
      res[0] = (short) (inp[0] >> 2);
      if (inp[1] == -1) {
        res[1] = (short) ( (inp[0] & 0x03) << 4);
      }
      else {
        res[1] = (short) ( ( (inp[0] & 0x03) << 4) + (inp[1] >> 4));
      }
      if (inp[1] == -1) {
        res[3] = 64;
        res[2] = 64;
      }
      else if (inp[2] == -1) {
        res[2] = (short) ( (inp[1] & 0x0F) << 2);
        res[3] = 64;
      }
      else {
        res[2] = (short) ( ( (inp[1] & 0x0F) << 2) + (inp[2] >> 6));
        res[3] = (short) (inp[2] & 0x3F);
      }
      for (int i = 0; i < 4; i++) {
        buffer.append(ALPHABET[res[i]]);
      }
    }
  }

  // 解码src, 返回字节[]
  // src为null时返回null, src长度错误或者填充位不为0时返回null
  //
  public static byte[] decode(final String src) {
    if (src == null) {
      return null;
    }
    return decodeBytes(src.getBytes());
  }

  // 解码src, 返回字节[]
  // src长度错误或者填充位不为0时返回null
  //
  public static byte[] decodeBytes(final byte[] src) {
    if (src == null) {
      return null;
    }

    // 去掉空白字符
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    for (int i = 0; i < src.length; i++) {
      // Each byte is read as Latin-1 for the whitespace test, so multi-byte characters are not
      // treated as whitespace.
      if (!Character.isWhitespace( (char) (src[i] & 0xff))) {
        output.write(src[i]);
      }
    }
    byte[] tmp = output.toByteArray();
    // Length is checked only after whitespace is removed, so "QQ== " with a trailing space still
    // decodes.
    if (tmp.length % 4 != 0) {
      return null;
    }

    output.reset();
    DataOutputStream dataOutput = new DataOutputStream(output);
    short[] inp = new short[4];
    short[] res = new short[3];
    for (int block = 0; block < (tmp.length + 3) / 4; block++) {
      for (int i = 0; i < 4; i++) {
        inp[i] = decodeSymbol(tmp[block * 4 + i]);
      }
      // A symbol outside the alphabet gives -1, and that value flows into the arithmetic
      // unchecked.
      res[0] = (short) ( (inp[0] << 2) + (inp[1] >> 4));
      if (inp[2] == 64) {
        res[2] = -1;
        res[1] = -1;
        // With "xx==" only 8 bits are real; the low 4 bits of the second symbol must be zero or
        // the input is rejected.
        if ( (inp[1] & 0x0F) != 0) {
          return null; // 解码失败,返回null
        }
      }
      else if (inp[3] == 64) {
        res[1] = (short) ( ( (inp[1] << 4) + (inp[2] >> 2)) & 0xFF);
        res[2] = -1;
        if ( (inp[2] & 0x03) != 0) {
          return null; // 解码失败,返回null
        }
      }
      else {
        res[1] = (short) ( ( (inp[1] << 4) + (inp[2] >> 2)) & 0xFF);
        res[2] = (short) ( ( (inp[2] << 6) + inp[3]) & 0xFF);
      }

      try {
        for (int i = 0; i < 3; i++) {
          // -1 marks a byte dropped because of padding.
          if (res[i] >= 0) {
            dataOutput.writeByte(res[i]);
          }
        }
      }
      catch (IOException ex) {
        // do nothing
      }
    }
    return output.toByteArray();
  }
  
  // 从startPos开始解码
  // 返回字节[]
  // 填充位不为0时停止解码, 返回已解码的部分
  //
  public static byte[] decodeFrom(String src, int startPos) {
	    GrowableByteArrayStream output = new GrowableByteArrayStream();
	    short[] inp = new short[4];
	    short[] res = new short[3];
	    int pos = startPos;
	    // Stops at the end of the string or at the first block with nonzero pad bits; a block cut
	    // short by the end of the string makes charAt throw StringIndexOutOfBoundsException.
	    while (pos < src.length()) {
	    	for (int i = 0; i < 4; i++) {
	    		while (true) {
	    			char c = src.charAt(pos++);
	    			if (Character.isWhitespace(c) == false) {
			    		inp[i] = decodeSymbol(c);
			    		break;
	    			}
	    		}
	    	}
		      res[0] = (short) ( (inp[0] << 2) + (inp[1] >> 4));
		      if (inp[2] == 64) {
		        res[2] = -1;
		        res[1] = -1;
		        if ( (inp[1] & 0x0F) != 0) {
		          // Leaves the while loop, so bytes already decoded are still returned.
		          break; // 解码失败,停止解码
		        }
		      }
		      else if (inp[3] == 64) {
		        res[1] = (short) ( ( (inp[1] << 4) + (inp[2] >> 2)) & 0xFF);
		        res[2] = -1;
		        if ( (inp[2] & 0x03) != 0) {
		          break; // 解码失败,停止解码
		        }
		      }
		      else {
		        res[1] = (short) ( ( (inp[1] << 4) + (inp[2] >> 2)) & 0xFF);
		        res[2] = (short) ( ( (inp[2] << 6) + inp[3]) & 0xFF);
		      }

		        for (int i = 0; i < 3; i++) {
		          if (res[i] >= 0) {
		            output.write(res[i]);
		          }
		        }
	    }
	    return output.toByteArray();
	  }

}
