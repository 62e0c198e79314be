package com.valsalia.global;

// Growable char buffer, the char counterpart of GrowableByteArrayStream.
// As a RawValue its text (toString) is what ValueConverter.toStr returns for it.
public final class CharArrayBuffer implements RawValue {

	private char buf[];
	private int  count;

	public CharArrayBuffer() {
		this(16);
	}

	public CharArrayBuffer(int ivalue){
		buf = new char[ivalue>0 ? ivalue : 16];
	}

	// the internal array, grown to at least ivalue chars; the caller fills it and sets the length
	public char[] charsWithCapacity(int ivalue){

		if(buf.length<ivalue)
			grow(ivalue);

		return buf;
	}

	private void grow(int ivalue){

		int newcapacity=(buf.length+1)*2;
		if(newcapacity<0)
			newcapacity=Integer.MAX_VALUE;
		else if(ivalue>newcapacity)
			newcapacity=ivalue;

		char[] b=new char[newcapacity];
		System.arraycopy(buf, 0, b, 0, count);
		buf=b;
	}

	public int length(){
		return count;
	}

	public void setLength(int nnewcount){

		if(buf.length<nnewcount)
			grow(nnewcount);

		count=nnewcount;
	}

	public void clear(){
		count=0;
	}

	public void append(char c){

		if(count+1>buf.length)
			grow(count+1);

		buf[count++]=c;
	}

	public void append(char chars[],int offset,int length){

		if(length>0){
			int newcount=count+length;
			if(newcount>buf.length)
				grow(newcount);

			System.arraycopy(chars,offset,buf,count,length);
			count=newcount;
		}
	}

	// a null String appends nothing
	public void append(String s){

		if(s!=null){
			int length=s.length();
			int newcount=count+length;
			if(newcount>buf.length)
				grow(newcount);

			s.getChars(0,length,buf,count);
			count=newcount;
		}
	}

	public void appendString(String s){
		append(s);
	}

	public void appendText(String s){
		append(s);
	}

	public void writeChars(char chars[],int offset,int length){
		append(chars,offset,length);
	}

	// inserts c before the char at index, moving the rest one place right
	public void insert(int index,char c){

		if(count+1>buf.length)
			grow(count+1);

		System.arraycopy(buf,index,buf,index+1,count-index);
		buf[index]=c;
		count++;
	}

	public char[] toCharArray(){

		char[] newbuf=new char[count];
		System.arraycopy(buf,0,newbuf,0,count);
		return newbuf;
	}

	public String toString(){
		return new String(buf,0,count);
	}

	public byte[] getBytes(String charset){
		return StringCodec.encode(toString(),charset);
	}
}
