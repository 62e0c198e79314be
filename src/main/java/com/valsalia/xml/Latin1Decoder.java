/*
 * Turns bytes into chars one for one, each byte value 0 to 255 becoming the char with that code.
 * Control characters below 0x20 are screened out, except tab, line feed and carriage return. Both
 * methods report through stats: index 0 gets the bytes consumed and index 1 the chars written.
 */
package com.valsalia.xml;

/**
 * 单字节字符解码：每个字节对应一个字符，拒绝非法的XML控制字符
 */
public final class Latin1Decoder implements Transcoder {

	public Latin1Decoder() {
	}

	public int getInputBlockSize() {
		return 1;
	}

	public int getOutputBlockSize() {
		return 1;
	}

	public void decode(byte[] input, int inOffset, int inLength,
			char[] output, int outOffset, int outLength, int[] stats)
			throws XmlException {
		int inLim = inOffset + inLength;
		int inPtr = inOffset;
		int outLim = outOffset + outLength;
		int outPtr = outOffset;
		while (inPtr < inLim && outPtr < outLim) {
			// Masking keeps bytes above 0x7F positive; byte 0xE9 becomes 233 rather than -23, so
			// it passes the control check.
			int ch = 0xFF & input[inPtr];
			if (ch < 0x20) {
				switch (ch) {
				case 0x9:
				case 0xA:
				case 0xD:
					break;
				default:
					throw new XmlException(2,
							"","Illegal XML character: 0x" + Integer.toHexString(ch));
				}
			}
			output[outPtr++] = (char) ch;
			inPtr++;
		}
		// The loop ends when the input runs out or the output fills, so callers can use these
		// counts to resume.
		stats[0] = inPtr - inOffset;
		stats[1] = outPtr - outOffset;
	}

	/**
	 * 解码到第一个'>'（含）为止；遇到非法控制字符时停止而不抛出异常
	 */
	public void encode(byte[] input, int inOffset,int inLength,char[] output,int outOffset,int outLength,int[] stats)
	{
		int inLim=inOffset+inLength;
		int inPtr=inOffset;
		int outLim=outOffset+outLength;
		int outPtr=outOffset;
		while(inPtr<inLim && outPtr<outLim)
		{
			int ch=0xff&input[inPtr];
			if(ch>=0x20)
			{
				output[outPtr++]=(char)ch;
				inPtr++;
				if(ch=='>') break;
			}
			else switch(ch)
			{
				case 0x9:
				case 0xa:
				case 0xd:
				output[outPtr++]=(char)ch;
				inPtr++;
					break;
				default:
					// An illegal control byte ends the call without being consumed and without
					// raising an error.
					stats[0]=inPtr-inOffset;
					stats[1]=outPtr-outOffset;
					return;
			}
		}
		stats[0]=inPtr-inOffset;
		stats[1]=outPtr-outOffset;
	}
}
