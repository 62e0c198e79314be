/*
 * An in-memory byte buffer that is also an OutputStream: `buf` holds the bytes and `count` marks
 * how many of them are content, so capacity and length are tracked apart. Appends grow the array
 * through `grow` (or through `write(int)`'s own doubling). Positional big-endian and little-endian
 * setters write anywhere without moving `count`. On top of this sits a tagged value format:
 * `writeValue` reserves room with `setCount`, fills the array got from `getBuffer`, recurses for
 * container elements and backpatches their 4-byte lengths. `readValue` uses `valueLength` to step
 * over nested entries. Values with no built-in encoding go to a `ValueWriter` or to Java
 * serialization, which writes back into this same stream.
 */
package com.valsalia.global;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

// Growable byte buffer stream with positional read/write helpers
// and a tagged binary format for values.
public final class GrowableByteArrayStream extends OutputStream {

	/**
	 * Backing array. Growth replaces it with a new array rather than resizing it, so any reference
	 * taken earlier through `getBuffer` or `bufferWithCapacity` is stale after a write that grows.
	 */
	private byte buf[];
	/**
	 * Number of content bytes, counted from index 0. It can be larger than the bytes actually
	 * written, because `setCount` and `overwrite` may move it past data that was never filled.
	 */
	private int  count;

	/**
	 * Capacity that `reset` reallocates to. In the wrapping constructor it is the length of the
	 * wrapped array.
	 */
	private int  initialCapacity;

	/**
	 * Each tag is the first byte of an encoded value, and `readValue` and `valueLength` switch on
	 * these numbers. Changing one makes data that was already stored unreadable.
	 */
	private static final byte TAG_SERIALIZED = 1;
	private static final byte TAG_NULL = 2;
	private static final byte TAG_BOOLEAN = 3;
	private static final byte TAG_INT = 4;
	private static final byte TAG_DOUBLE = 5;
	private static final byte TAG_LONG = 6;
	private static final byte TAG_SQL_DATE = 7;
	private static final byte TAG_TIMESTAMP = 8;
	private static final byte TAG_SHORT = 9;
	private static final byte TAG_BYTE = 10;
	private static final byte TAG_CHARACTER = 11;
	private static final byte TAG_FLOAT = 12;
	private static final byte TAG_TIME = 13;
	private static final byte TAG_STRING = 14;
	private static final byte TAG_BYTE_ARRAY = 15;
	private static final byte TAG_CHAR_ARRAY = 16;
	private static final byte TAG_INT_ARRAY = 17;
	private static final byte TAG_OBJECT_ARRAY = 18;
	private static final byte TAG_TRUE = 19;
	private static final byte TAG_FALSE = 20;
	private static final byte TAG_OBJECT_LIST = 21;
	private static final byte TAG_MAP = 22;
	private static final byte TAG_HASH_MAP = 23;
	private static final byte TAG_INT_KEYED_MAP = 24;
	private static final byte TAG_OBJECT_INT_MAP = 25;
	private static final byte TAG_INT_INT_MAP = 26;

	/**
	 * Makes the capacity at least `ivalue` without touching `count`, then returns the live backing
	 * array so the caller can write into it directly.
	 */
	public byte[] bufferWithCapacity(int ivalue){

		if(buf.length<ivalue)
			grow(ivalue);

		return buf;
	}

	/**
	 * Returns the array itself, not a copy. Callers must fetch it again after anything that may
	 * grow the buffer, as `writeValue` does after each recursive call.
	 */
	public byte[] getBuffer(){
		return buf;
	}

	/**
	 * Starts with a capacity of 16 bytes.
	 */
	public GrowableByteArrayStream() {
		this(16);
	}

	/**
	 * A capacity of 0 is workable, because `grow` computes (0+1)*2 and `write(int)` takes max(0,
	 * 1).
	 */
	public GrowableByteArrayStream(int ivalue){
		this.initialCapacity=ivalue;
		buf = new byte[initialCapacity];
	}

	/**
	 * Adopts the caller's array as the buffer and treats its whole length as content. Writes show
	 * through to that array until the first growth swaps in a new one.
	 */
	public GrowableByteArrayStream(byte bvalues[]){
		initialCapacity=bvalues.length;
		buf=bvalues;
		count=bvalues.length;
	}

	public int size(){
		return count;
	}

	// shrinks the buffer back to the initial capacity when it has grown much larger
	public void reset() {
		count=0;
		if(buf.length>initialCapacity&&buf.length-initialCapacity>4096)
			buf=new byte[initialCapacity];
	}

	/**
	 * New capacity is (old length + 1) * 2, or `ivalue` if that is larger. For example, 16 needing
	 * 20 gives 34, and 16 needing 100 gives 100. A negative doubling means int overflow and is
	 * clamped to Integer.MAX_VALUE.
	 */
	private void grow(int ivalue){

		int newcapacity=(buf.length+1)*2;
		if(newcapacity<0)
			newcapacity=Integer.MAX_VALUE;
		else if(ivalue>newcapacity)
			newcapacity=ivalue;

		byte[] b=new byte[newcapacity];
		// Every caller passes an `ivalue` above `buf.length`, so the whole old array is copied,
		// including bytes past `count` that the positional setters may have written.
		int copyLen= buf.length>ivalue? ivalue:buf.length;
		System.arraycopy(buf, 0, b, 0, copyLen );
		buf=b;
	}

	/**
	 * Decodes the content bytes 0..`count` through `StringCodec` with the given encoding name.
	 * `toString` passes null.
	 */
	public String decode(String innerencoding) {
		return StringCodec.decode(buf, 0, count,innerencoding);
	}

	public String toString() {
		return decode((String)null);
	}

	/**
	 * Returns an independent copy trimmed to `count`, unlike `getBuffer`.
	 */
	public byte[] toByteArray() {

		byte[] newbuf = new byte[count];
		System.arraycopy(buf,0,newbuf,0,count);
		return newbuf;
	}

	/**
	 * A null array is ignored.
	 */
	public void write(byte bytes[]) {

		if(bytes!=null)
			write(bytes,0,bytes.length);
	}

	/**
	 * A length of zero or less writes nothing. Bad offsets are not checked here and surface as
	 * exceptions from System.arraycopy.
	 */
	public void write(byte bytes[],int offset,int length) {

		if(length>0){
			int newcount=count+length;
			if(newcount>buf.length){
				grow(newcount);
			}
			System.arraycopy(bytes,offset,buf,count,length);
			count=newcount;
		}
	}

	/**
	 * Appends the content bytes of another stream, read straight from its backing array.
	 */
	public void writeBuffer(GrowableByteArrayStream buff) {
		write(buff.buf,0, buff.size());
	}

	/** Same as {@link #writeBuffer(GrowableByteArrayStream)}. */
	public void append(GrowableByteArrayStream buff) { writeBuffer(buff); }

	/**
	 * The range is taken from the other stream's raw array and is not limited to its `count` here.
	 */
	public void writeBufferRange(GrowableByteArrayStream buff,int start,int len) {
		write(buff.buf,start, len);
	}

	/**
	 * Keeps only the low 8 bits of `ivalue`. This method grows by doubling (or to exactly
	 * `newcount` if larger) and, unlike `grow`, copies just the first `count` bytes into the new
	 * array.
	 */
	public void write(int ivalue){

		int newcount = count + 1;
		if (newcount > buf.length) {
			byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
			System.arraycopy(buf, 0, newbuf, 0, count);
			buf = newbuf;
		}
		buf[count] = (byte) ivalue;
		count = newcount;
	}

	/** Same as {@link #write(int)}: appends one byte (also for a byte argument). */
	public void put(int ivalue) { write(ivalue); }

	/**
	 * Appends one byte, growing through `grow`.
	 */
	public void writeByte(byte ivalue){
		int newcount=count+1;
		if(newcount>buf.length){
			grow(newcount);
		}
		buf[count++]=ivalue;
	}

	/**
	 * Moves the end marker to any size. Shrinking leaves the bytes in the array. Enlarging exposes
	 * whatever the array holds there: zeros from a fresh growth, or older bytes left behind.
	 * `writeValue` relies on this to reserve room before filling it through `getBuffer`.
	 */
	public void setCount(int nnewcount){

		if(buf.length<nnewcount){
			grow(nnewcount);
		}

		this.count=nnewcount;
	}

	/** Same as {@link #setCount(int)}. */
	public void setSize(int nnewcount) { setCount(nnewcount); }

	/**
	 * Appends four bytes, high byte first, then advances `count`.
	 */
	public void writeInt(int ivalue){
		setInt(count,ivalue);
		count+=4;
	}

	/**
	 * Writes big-endian at any position and grows if needed, but never changes `count`. Writing
	 * past the end therefore stays outside the content until `count` is moved. For example,
	 * 0x01020304 becomes 01 02 03 04.
	 */
	public void setInt(int ibeginpos,int ivalue){
		if(ibeginpos+4>buf.length){
			grow(ibeginpos+4);
		}
		buf[ibeginpos++]=(byte)(ivalue>>>24);
		buf[ibeginpos++]=(byte)(ivalue>>>16);
		buf[ibeginpos++]=(byte)(ivalue>>>8);
		buf[ibeginpos]=(byte)ivalue;
	}

	/**
	 * Appends two bytes, high byte first.
	 */
	public void writeShort(short ivalue){
		setShort(count, ivalue);
		count+=2;
	}

	/**
	 * Positional big-endian short. Like `setInt`, it leaves `count` alone.
	 */
	public void setShort(int ibeginpos,short ivalue){
		if(ibeginpos+2>buf.length){
			grow(ibeginpos+2);
		}
		buf[ibeginpos++]=(byte)(ivalue>>>8);
		buf[ibeginpos]=(byte)ivalue;
	}

	/**
	 * Appends the UTF-16 code unit, high byte first.
	 */
	public void writeChar(char ivalue){
		setChar(count,ivalue);
		count+=2;
	}
	/**
	 * Positional big-endian char; `count` is not changed.
	 */
	public void setChar(int ibeginpos,char ivalue){
		if(ibeginpos+2>buf.length){
			grow(ibeginpos+2);
		}
		buf[ibeginpos++]=(byte)(ivalue>>>8);
		buf[ibeginpos]=(byte)ivalue;
	}

	/**
	 * Appends eight bytes, high byte first.
	 */
	public void writeLong(long ivalue){
		setLong(count, ivalue);
		count+=8;
	}

	/**
	 * Positional big-endian long; `count` is not changed.
	 */
	public void setLong(int ibeginpos,long ivalue){

		if(ibeginpos+8>buf.length){
			grow(ibeginpos+8);
		}
		buf[ibeginpos++]=(byte)(ivalue>>>56);
		buf[ibeginpos++]=(byte)(ivalue>>>48);
		buf[ibeginpos++]=(byte)(ivalue>>>40);
		buf[ibeginpos++]=(byte)(ivalue>>>32);
		buf[ibeginpos++]=(byte)(ivalue>>>24);
		buf[ibeginpos++]=(byte)(ivalue>>>16);
		buf[ibeginpos++]=(byte)(ivalue>>>8);
		buf[ibeginpos]=(byte)ivalue;
	}

	/**
	 * Copies a range from the raw array through `ArrayUtil.subArray`. This method does not bound
	 * the range by `count`.
	 */
	public byte[] subBytes(int begin,int len){
		return ArrayUtil.subArray(buf, begin, len);
	}

	/**
	 * Copies at most `len` bytes from `begin` up to `count` and returns how many were copied. For
	 * example, with `count` 10, `begin` 4 and `len` 100, six bytes are copied. A `begin` past
	 * `count` gives a negative length, and System.arraycopy throws.
	 */
	public int copyTo(int begin,byte[] target,int offset,int len){

		int realcount=count-begin;
		if(realcount>len)
			realcount=len;

		System.arraycopy(buf, begin, target, offset, realcount);

		return realcount;
	}

	/**
	 * Reads the raw array directly; `pos` is not checked against `count`.
	 */
	public byte byteAt(int pos){
		return buf[pos];
	}

	// overwrites existing bytes from pos and appends whatever does not fit before count
	public void overwrite(int pos,byte addi[],int begin,int len) throws SQLException{
		// A start beyond the end first extends `count` to `pos`, so the gap holds whatever bytes
		// the array already has.
		if(pos>count){
			setCount(pos );
		}
		else if(pos<count){
			// Only the part that lands before `count` is overwritten in place. The rest is then
			// appended. For example, with `count` 10, `pos` 8 and `len` 5, two bytes are
			// overwritten, three are appended, and `count` becomes 13.
			int ncan=count-pos;
			if(ncan>len)
				ncan=len;
			System.arraycopy(addi,begin,buf,pos,ncan);

			pos+=ncan;
			begin+=ncan;
			len-=ncan;
		}

		if(len>0){
			if(count+len>buf.length){
				grow(count+len);
			}
			System.arraycopy(addi,begin,buf,count,len);
			count+=len;
		}
	}

	/**
	 * Reads a big-endian int at any position, the inverse of `setInt`. It is not bounded by
	 * `count`.
	 */
	public int readInt(int pos){

		return ((int)buf[pos+3]&0xff)
		+(((int)buf[pos+2]&0xff)<<8)
		+(((int)buf[pos+1]&0xff)<<16)
		+((((int)buf[pos])&0xff)<<24);
	}

	/**
	 * Returns the byte as 0..255 instead of a sign-extended value.
	 */
	public int readUnsignedByte(int pos){

		return ((int)buf[pos]&0xff);
	}

	/**
	 * Builds a little-endian value from `ilen` bytes, walking from the highest address down. For
	 * example, bytes 34 12 with `ilen` 2 give 0x1234. With `ilen` 4 and a top bit set the int is
	 * negative; more than 4 bytes shifts the earliest-read high bytes out.
	 */
	public int readUnsignedLE(int ipos,int ilen){
		int ivalue = 0;
		for (int i = (ipos + ilen) - 1; i >= ipos; i--) {
			ivalue = (ivalue<<8) + ((int)buf[i]&0xff);
		}
		return ivalue;
	}

	/**
	 * Appends four bytes, low byte first.
	 */
	public void writeIntLE(int ivalue){
		setIntLE(count,ivalue);
		count+=4;
	}

	/**
	 * Writes low byte first by shifting `ivalue` right after each byte. For example, 0x01020304
	 * becomes 04 03 02 01. `count` is not changed.
	 */
	public void setIntLE(int pos,int ivalue){
		if(pos+4>buf.length){
			grow(pos+4);
		}
		for (int i = 0; i < 4; i++) {
			buf[pos+i] = (byte)(ivalue & 0xFF);
			ivalue >>>= 8;
		}
	}

	/**
	 * Little-endian read into a long, so up to 8 bytes fit. The same high-to-low address walk is
	 * used as in `readUnsignedLE`.
	 */
	public long readUnsignedLELong(int ipos,int ilen){
		long ivalue = 0;
		for (int i = (ipos + ilen) - 1; i >= ipos; i--) {
			ivalue = (ivalue<<8) + ((int)buf[i]&0xff);
		}
		return ivalue;
	}

	/**
	 * Appends eight bytes, low byte first.
	 */
	public void writeLongLE(long ivalue){
		setLongLE(count,ivalue);
		count+=8;
	}

	/**
	 * Positional little-endian long; `count` is not changed.
	 */
	public void setLongLE(int pos,long ivalue){
		if(pos+8>buf.length){
			grow(pos+8);
		}
		for (int i = 0; i < 8; i++) {
			buf[pos+i] = (byte)(ivalue & 0xFF);
			ivalue >>>= 8;
		}
	}

	/**
	 * Appends the low 16 bits of `ivalue`, low byte first.
	 */
	public void writeShortLE(int ivalue){
		setShortLE(count,ivalue);
		count+=2;
	}

	/** Same as {@link #writeShortLE(int)}: appends two bytes, low byte first (Access byte order). */
	public void putShort(int ivalue) { writeShortLE(ivalue); }

	/**
	 * Valid positions run from 0 to `count` inclusive, so `pos == count` appends. The tail is
	 * shifted up by one to open the slot.
	 */
	public void insertByte(int pos,byte ivalue){
		if (pos > count || pos < 0)
			throw new IndexOutOfBoundsException("Index: "+pos+", Size: "+count);

		int newcount=count+1;
		if(newcount>buf.length){
			grow(newcount);
		}

		System.arraycopy(buf,pos,buf,pos+1,count-pos);

		buf[pos]=ivalue;

		this.count=newcount;
	}

	/**
	 * Shifts the tail up by two, then fills the gap with a little-endian short through
	 * `setShortLE`. `count` is raised only after the bytes are in place.
	 */
	public void insertShort(int pos,int ivalue){
		if (pos > count || pos < 0)
			throw new IndexOutOfBoundsException("Index: "+pos+", Size: "+count);

		int newcount=count+2;
		if(newcount>buf.length){
			grow(newcount);
		}

		System.arraycopy(buf,pos,buf,pos+2,count-pos);

		setShortLE( pos, ivalue);

		this.count=newcount;
	}

	/**
	 * Keeps only the low 16 bits and writes the low byte first. `count` is not changed.
	 */
	public void setShortLE(int pos,int ivalue){
		if(pos+2>buf.length){
			grow(pos+2);
		}
		buf[pos]=(byte)(ivalue&0xFF);
		buf[pos+1]=(byte)((ivalue>>>8)&0xFF);
	}

	/**
	 * Writes one byte at any position, growing if needed, without touching `count`.
	 */
	public void setByte(int pos,byte ivalue){
		if(pos+1>buf.length){
			grow(pos+1);
		}
		buf[pos]=ivalue;
	}

	// appends the byte b repeated ibeginpos times
	public void writeRepeated(int ibeginpos,byte b){
		insertRepeated(count,ibeginpos,b);
	}

	/**
	 * Unlike `insertByte`, an out-of-range `pos` or a `len` of zero or less is silently ignored
	 * instead of throwing. The tail is moved up by `len` before `ArrayUtil.fill` writes into the
	 * opened gap.
	 */
	public void insertRepeated(int pos,int len,byte bvalue){

		if (len>0&&pos <= count&&pos>=0){

			int newcount =count+len;
			if(newcount>buf.length){
				grow(newcount);
			}

			System.arraycopy(buf,pos,buf,pos+len,count-pos);

			ArrayUtil.fill(buf,pos,len,bvalue);
			count=newcount;
		}
	}

	/**
	 * Swaps byte i with byte `len`-i from the middle outward. For `count` 4 it swaps (1,2) then
	 * (0,3). For `count` 5 it swaps (1,3) and (0,4) and leaves index 2 in place. For `count` 0 or
	 * 1 the start index is -1, so nothing happens.
	 */
	public void reverse(){

		int len=count-1;
		for (int i = (len-1) >> 1; i >= 0; i--) {
			byte temp = buf[i];
			buf[i] = buf[len-i];
			buf[len-i] = temp;
		}

	}

	/**
	 * If the range reaches or passes the end, the content is just cut at `pos`. Otherwise the tail
	 * is shifted down. For example, with `count` 10, `pos` 2 and `len` 3, bytes 5..9 move to 2..6
	 * and `count` becomes 7.
	 */
	public void removeRange(int pos,int len){

		if(len>0){
			if(pos+len>=count){
				count=pos;
			}
			else{
				System.arraycopy(buf,pos+len,buf,pos,
						 count-pos-len);
				count-=len;
			}
		}
	}

	/**
	 * Appends the tagged encoding of `ivalue` at the current end, with no extension writer.
	 */
	public final void writeObject(Object ivalue)throws SQLException{
		writeValue(this, ivalue,null);
	}

	/**
	 * Same as `writeObject`, but `extwriter` gets the first chance at values the built-in cases do
	 * not encode.
	 */
	public final void writeObjectWith(Object ivalue,ValueWriter extwriter)throws SQLException{
		writeValue(this, ivalue, extwriter);
	}

	// Writes a type tag followed by the value's data. Arrays and strings store a 2-byte count;
	// containers also reserve a 4-byte data length after the count. Values that are not handled
	// here (or are too large) go to extwriter or are Java-serialized.
	private static final void writeValue(GrowableByteArrayStream out,Object ivalue,ValueWriter extwriter)throws SQLException{

		// `beginpos` is where this value's tag goes. Each branch reserves its bytes with
		// `setCount`, then advances `beginpos` as it fills the array.
		int beginpos=out.size();
		if(ivalue instanceof byte[]){
			byte[] sub=(byte[])ivalue;
			// The element count is stored in two bytes, so arrays of 65536 or more skip this
			// branch and fall through to the extension writer or serialization at the end.
			if(sub.length<65536){
				// Reserves 3 + n bytes: tag, 2-byte count and the data. For example, a 10-byte
				// array takes 13 bytes.
				out.setCount(beginpos+5-2+sub.length);
				byte[] b = out.getBuffer();

				b[beginpos++] = TAG_BYTE_ARRAY;
				b[beginpos++] = (byte)(sub.length >>> 8);
				b[beginpos++] = (byte)sub.length;

				System.arraycopy (sub, 0, b, beginpos, sub.length);
				return;
			}
		}else if(ivalue==null){
			out.writeByte(TAG_NULL);
			return;
		}else if(ivalue!=null&&ivalue.getClass()==java.lang.Object[].class){
			// only a plain Object[] is read back as one; a typed array (String[], Object[][], ...)
			// is serialized so that it keeps its type
			java.lang.Object[] sub=(java.lang.Object[])ivalue;
			if(sub.length<65536){
				// Reserves the tag, the 2-byte count and a 4-byte length that is filled in only
				// after the elements are appended behind it by recursion.
				out.setCount(beginpos + 3 + 4);
				byte[] b = out.getBuffer();
				b[beginpos++] = TAG_OBJECT_ARRAY;
				b[beginpos++] = (byte)(sub.length >>> 8);
				b[beginpos++] = (byte)sub.length;

				for(int ii=0;ii<sub.length;ii++){
					writeValue(out,sub[ii],extwriter);

				}

				// `beginpos` now points at the length field, so this is the element bytes alone.
				// For example, {Integer 5} written at 0 leaves size 12, and 12 - 4 - 3 = 5.
				int datalen = out.size()-4-beginpos;
				// The recursive writes may have replaced the array, so the reference is fetched
				// again before backpatching.
				b = out.getBuffer();

				b[beginpos++] = (byte)(datalen >>> 24);
				b[beginpos++] = (byte)(datalen >>> 16);
				b[beginpos++] = (byte)(datalen >>> 8);
				b[beginpos++] = (byte)(datalen);
				return;
			}

		} else if(ivalue instanceof String){
			String ss=(String)ivalue;
			int len=ss.length();
			if(len<65536){
				// Stores `String.length()` UTF-16 code units, two bytes each, high byte first. A
				// supplementary character takes two units.
				out.setCount(beginpos+3+len*2);
				byte[] b = out.getBuffer();

				b[beginpos++] = TAG_STRING;
				b[beginpos++] = (byte)(len >>> 8);
				b[beginpos++] = (byte)len;

				for(int i=0;i<len;i++){

					char cccc=ss.charAt(i);
					b[beginpos++] = (byte)(cccc >>> 8);
					b[beginpos++] = (byte)cccc;
				}
				return;
			}
		} else if(ivalue instanceof Number){
			// Only the six boxed types below are handled. Any other `Number` leaves this chain
			// without returning and reaches the fallback.
			if(ivalue instanceof Integer){
				int ivalue1=((Integer)ivalue).intValue();
				out.setCount(beginpos + 1 + 4);
				byte[] b = out.getBuffer();

				b[beginpos++] = TAG_INT;
				b[beginpos++] = (byte)(ivalue1 >>> 24);
				b[beginpos++] = (byte)(ivalue1 >>> 16);
				b[beginpos++] = (byte)(ivalue1 >>> 8);
				b[beginpos++] = (byte)(ivalue1);
				return;
			}else if(ivalue instanceof Double){
				// The 64 bits from `ValueConverter.doubleToBits` are stored high byte first.
				// `readValue` passes them to `ValueCache.doubleFromBits`.
				long longv = ValueConverter.doubleToBits(((Double)ivalue).doubleValue());
				out.setCount(beginpos + 1 + 8);
				byte[] b = out.getBuffer();

				b[beginpos++] = TAG_DOUBLE;
				b[beginpos++] = (byte)(longv >>> 56);
				b[beginpos++] = (byte)(longv >>> 48);
				b[beginpos++] = (byte)(longv >>> 40);
				b[beginpos++] = (byte)(longv >>> 32);
				b[beginpos++] = (byte)(longv >>> 24);
				b[beginpos++] = (byte)(longv >>> 16);
				b[beginpos++] = (byte)(longv >>> 8);
				b[beginpos++] = (byte)(longv);
				return;

			}else if(ivalue instanceof Long){
				long value = ((Long)ivalue).longValue();

				out.setCount(beginpos + 1 + 8);
				byte[] b = out.getBuffer();

				b[beginpos++] = TAG_LONG;
				b[beginpos++] = (byte)(value >>> 56);
				b[beginpos++] = (byte)(value >>> 48);
				b[beginpos++] = (byte)(value >>> 40);
				b[beginpos++] = (byte)(value >>> 32);
				b[beginpos++] = (byte)(value >>> 24);
				b[beginpos++] = (byte)(value >>> 16);
				b[beginpos++] = (byte)(value >>> 8);
				b[beginpos++] = (byte)(value);
				return;

			}else if(ivalue instanceof Short){
				short shortvalue = ((Short)ivalue).shortValue();
				out.setCount(beginpos + 1 + 2);
				byte[] b = out.getBuffer();

				b[beginpos++] = TAG_SHORT;
				b[beginpos++] = (byte)(shortvalue >>> 8);
				b[beginpos++] = (byte)(shortvalue);
				return;
			}else if(ivalue instanceof Byte){
				out.setCount(beginpos + 1 + 1);
				byte[] b = out.getBuffer();

				b[beginpos++] = TAG_BYTE;
				b[beginpos++] = ((Byte)ivalue).byteValue();
				return;
			}else if(ivalue instanceof Float){
				float fvalue = ((Float)ivalue).floatValue();
				int floatvalue =Float.floatToIntBits(fvalue);
				out.setCount(beginpos + 1 + 4);
				byte[] b = out.getBuffer();

				b[beginpos++] = TAG_FLOAT;
				b[beginpos++] = (byte)(floatvalue >>> 24);
				b[beginpos++] = (byte)(floatvalue >>> 16);
				b[beginpos++] = (byte)(floatvalue >>> 8);
				b[beginpos++] = (byte)(floatvalue);
				return;
			}
		} else if(ivalue instanceof java.lang.Boolean){
			// A Boolean is the tag alone, one byte, with no payload.
			if(((Boolean)ivalue).booleanValue())
				out.writeByte(TAG_TRUE);
			else
				out.writeByte(TAG_FALSE);
			return;
		} else if(ivalue instanceof java.util.Date){
			// Only these three `java.sql` subtypes are encoded here. A plain `java.util.Date`
			// matches none of them and goes to the fallback.
			if(ivalue instanceof java.sql.Date){

				// Each date kind stores the 8-byte `getTime()` milliseconds, high byte first.
				long longv = ((Date)ivalue).getTime();

				out.setCount(beginpos + 1 + 8);
				byte[] b = out.getBuffer();

				b[beginpos++] = TAG_SQL_DATE;
				b[beginpos++] = (byte)(longv >>> 56);
				b[beginpos++] = (byte)(longv >>> 48);
				b[beginpos++] = (byte)(longv >>> 40);
				b[beginpos++] = (byte)(longv >>> 32);
				b[beginpos++] = (byte)(longv >>> 24);
				b[beginpos++] = (byte)(longv >>> 16);
				b[beginpos++] = (byte)(longv >>> 8);
				b[beginpos++] = (byte)(longv);
				return;
			}
			 else if(ivalue instanceof Timestamp){

				// Only `getTime()` milliseconds are stored, so the part of a `Timestamp`'s
				// nanoseconds below one millisecond is not kept.
				long longv = ((Timestamp)ivalue).getTime();

				out.setCount(beginpos + 1 + 8);
				byte[] b = out.getBuffer();

				b[beginpos++] = TAG_TIMESTAMP;
				b[beginpos++] = (byte)(longv >>> 56);
				b[beginpos++] = (byte)(longv >>> 48);
				b[beginpos++] = (byte)(longv >>> 40);
				b[beginpos++] = (byte)(longv >>> 32);
				b[beginpos++] = (byte)(longv >>> 24);
				b[beginpos++] = (byte)(longv >>> 16);
				b[beginpos++] = (byte)(longv >>> 8);
				b[beginpos++] = (byte)(longv);
				return;
			}
			else if(ivalue instanceof java.sql.Time){

				long longv = ((Time)ivalue).getTime();

				out.setCount(beginpos + 1 + 8);
				byte[] b = out.getBuffer();

				b[beginpos++] = TAG_TIME;
				b[beginpos++] = (byte)(longv >>> 56);
				b[beginpos++] = (byte)(longv >>> 48);
				b[beginpos++] = (byte)(longv >>> 40);
				b[beginpos++] = (byte)(longv >>> 32);
				b[beginpos++] = (byte)(longv >>> 24);
				b[beginpos++] = (byte)(longv >>> 16);
				b[beginpos++] = (byte)(longv >>> 8);
				b[beginpos++] = (byte)(longv);
				return;
			}

		}
		else if(ivalue instanceof int[]){
			int[] sub=(int[])ivalue;
			if(sub.length<65536){
				// Each int takes four bytes, high byte first, after the 3-byte header.
				out.setCount(beginpos+3+sub.length*4);
				byte[] b=out.getBuffer();
				b[beginpos++]=TAG_INT_ARRAY;
				b[beginpos++]=(byte)(sub.length>>>8);
				b[beginpos++]=(byte)sub.length;

				for(int jj=0;jj<sub.length;jj++){
					int subj=sub[jj];
					b[beginpos++]=(byte)(subj>>>24);
					b[beginpos++]=(byte)(subj>>>16);
					b[beginpos++]=(byte)(subj>>>8);
					b[beginpos++]=(byte)subj;
				}
				return;
			}
		}
		else if(ivalue instanceof char[]){
			char[] sub=(char[])ivalue;
			if(sub.length<65536){
				// Each char takes two bytes, high byte first, in the same layout as a `String`.
				out.setCount(beginpos+3+sub.length*2);
				byte[] b=out.getBuffer();
				b[beginpos++]=TAG_CHAR_ARRAY;
				b[beginpos++]=(byte)(sub.length>>>8);
				b[beginpos++]=(byte)sub.length;

				for(int jj=0;jj<sub.length;jj++){
					char subj=sub[jj];
					b[beginpos++]=(byte)(subj>>>8);
					b[beginpos++]=(byte)subj;
				}
				return;
			}
		}
		else if(ivalue instanceof Character){
			char cval =((Character)ivalue).charValue();
			out.setCount(beginpos + 1 + 2);
			byte[] b = out.getBuffer();

			b[beginpos++] = TAG_CHARACTER;
			b[beginpos++] = (byte)(cval >>> 8);
			b[beginpos++] = (byte)(cval);
			return;
		}
		else if(ivalue instanceof BufferAllocator){
			// Written as an object list of its `size()` elements in `get` order. `readValue`
			// rebuilds this tag as an `ObjectList`.
			BufferAllocator sub=(BufferAllocator)ivalue;
			if(sub.size()<65536){
				out.setCount(beginpos + 3 + 4);
				byte[] b = out.getBuffer();
				b[beginpos++] = TAG_OBJECT_LIST;
				b[beginpos++] = (byte)(sub.size() >>> 8);
				b[beginpos++] = (byte)sub.size();

				for(int ii=0;ii<sub.size();ii++){
					writeValue(out,sub.get(ii),extwriter);
				}

				int datalen = out.size()-4-beginpos;
				b = out.getBuffer();
				b[beginpos++] = (byte)(datalen >>> 24);
				b[beginpos++] = (byte)(datalen >>> 16);
				b[beginpos++] = (byte)(datalen >>> 8);
				b[beginpos++] = (byte)(datalen);
				return;
			}
		}else if(ivalue instanceof HashTable){
			HashTable sub=(HashTable)ivalue;
			if(sub.size()<65536){

				// The header is the same as for `Object[]`, but one flag byte from `getFlag()`
				// follows the length field. That byte counts in `datalen`, and `readValue` reads
				// it back before the pairs.
				out.setCount(beginpos + 3 + 4);
				byte[] b = out.getBuffer();
				b[beginpos++] = TAG_MAP;
				b[beginpos++] = (byte)(sub.size() >>> 8);
				b[beginpos++] = (byte)sub.size();

				out.writeByte(sub.getFlag()?(byte)1:(byte)0);
				Object[] key=sub.keys();
				Object[] values=sub.values();
				// Keys and values are taken from two arrays paired by index and written
				// alternately: key, then value.
				for(int ii=0;ii<key.length;ii++){
					writeValue(out,key[ii],extwriter);
					writeValue(out,values[ii],extwriter);
				}

				int datalen = out.size()-4-beginpos;
				b = out.getBuffer();
				b[beginpos++] = (byte)(datalen >>> 24);
				b[beginpos++] = (byte)(datalen >>> 16);
				b[beginpos++] = (byte)(datalen >>> 8);
				b[beginpos++] = (byte)(datalen);
				return;
			}
		}else if(ivalue instanceof IntObjectMap){
			IntObjectMap sub=(IntObjectMap)ivalue;
			if(sub.size()<65536){
				out.setCount(beginpos + 3 + 4);
				byte[] b = out.getBuffer();
				b[beginpos++] = TAG_INT_KEYED_MAP;
				b[beginpos++] = (byte)(sub.size() >>> 8);
				b[beginpos++] = (byte)sub.size();

				// Keys are raw big-endian ints from `writeInt` with no tag byte; values are fully
				// tagged.
				int[] key=sub.keys();
				Object[] values=sub.values();
				for(int ii=0;ii<key.length;ii++){
					out.writeInt(key[ii]);
					writeValue(out,values[ii],extwriter);
				}

				int datalen = out.size()-4-beginpos;
				b = out.getBuffer();
				b[beginpos++] = (byte)(datalen >>> 24);
				b[beginpos++] = (byte)(datalen >>> 16);
				b[beginpos++] = (byte)(datalen >>> 8);
				b[beginpos++] = (byte)(datalen);
				return;
			}
		}
		else if(ivalue instanceof ObjectIntMap){
			ObjectIntMap sub=(ObjectIntMap)ivalue;
			if(sub.size()<65536){
				out.setCount(beginpos + 3 + 4);
				byte[] b = out.getBuffer();
				b[beginpos++] = TAG_OBJECT_INT_MAP;
				b[beginpos++] = (byte)(sub.size() >>> 8);
				b[beginpos++] = (byte)sub.size();

				// Flag byte first, then pairs of a tagged key and a raw 4-byte int value.
				out.writeByte(sub.getFlag()?(byte)1:(byte)0);

				Object[] key=sub.keys();
				int[] values=sub.values();
				for(int ii=0;ii<key.length;ii++){
					writeValue(out,key[ii],extwriter);
					out.writeInt(values[ii]);
				}

				int datalen = out.size()-4-beginpos;
				b = out.getBuffer();
				b[beginpos++] = (byte)(datalen >>> 24);
				b[beginpos++] = (byte)(datalen >>> 16);
				b[beginpos++] = (byte)(datalen >>> 8);
				b[beginpos++] = (byte)(datalen);
				return;
			}
		}else if(ivalue instanceof IntIntMap){
			IntIntMap sub=(IntIntMap)ivalue;
			if(sub.size()<65536){
				out.setCount(beginpos + 3 + 4);
				byte[] b = out.getBuffer();
				b[beginpos++] = TAG_INT_INT_MAP;
				b[beginpos++] = (byte)(sub.size() >>> 8);
				b[beginpos++] = (byte)sub.size();

				int[] key=sub.keys();
				int[] values=sub.values();
				// Both key and value are raw ints, so each entry is exactly 8 bytes.
				for(int ii=0;ii<key.length;ii++){
					out.writeInt(key[ii]);
					out.writeInt(values[ii]);
				}

				int datalen = out.size()-4-beginpos;
				b = out.getBuffer();
				b[beginpos++] = (byte)(datalen >>> 24);
				b[beginpos++] = (byte)(datalen >>> 16);
				b[beginpos++] = (byte)(datalen >>> 8);
				b[beginpos++] = (byte)(datalen);
				return;
			}
		}else if(ivalue instanceof OrderedMap){
			OrderedMap sub=(OrderedMap)ivalue;
			if(sub.size()<65536){
				// Encoded under `TAG_HASH_MAP`, with no flag byte; `readValue` rebuilds it as an
				// `OrderedMap`.
				out.setCount(beginpos + 3 + 4);
				byte[] b = out.getBuffer();
				b[beginpos++] = TAG_HASH_MAP;
				b[beginpos++] = (byte)(sub.size() >>> 8);
				b[beginpos++] = (byte)sub.size();

				Object[] key=sub.keys();
				Object[] values=sub.values();
				for(int ii=0;ii<key.length;ii++){
					writeValue(out,key[ii],extwriter);
					writeValue(out,values[ii],extwriter);
				}

				int datalen = out.size()-4-beginpos;
				b = out.getBuffer();
				b[beginpos++] = (byte)(datalen >>> 24);
				b[beginpos++] = (byte)(datalen >>> 16);
				b[beginpos++] = (byte)(datalen >>> 8);
				b[beginpos++] = (byte)(datalen);
				return;
			}
		}

		// Reached by unhandled types and by handled types too large for the 2-byte count. An
		// extension writer that returns true has written the value itself; otherwise Java
		// serialization is used.
		if (extwriter==null || !extwriter.writeValue(out, ivalue ))
		{
			// The layout is the tag, a 4-byte length, then the `ObjectOutputStream` data.
			// `ObjectOutputStream` writes through this object's own write methods, behind the
			// reserved length.
			out.writeByte(TAG_SERIALIZED);
			beginpos+=1;

			ObjectOutputStream os=null;
			// reserve the 4-byte length before the serialized data
			out.setCount(beginpos+4);

			try{
				os=new ObjectOutputStream(out);
				os.writeObject(ivalue);
				os.flush();
			}catch(java.io.IOException ii){
				// Any I/O failure while serializing is thrown as the `SQLException` built by
				// `SQLState.transferValueException`.
				throw SQLState.transferValueException(ivalue,"a byte[] object");
			}finally{
				try{
					// This class does not override `close`, so closing the object stream reaches
					// the inherited no-op `OutputStream.close` and the buffer stays usable.
					if(os!=null)
						os.close();
				}catch(java.io.IOException e){};
			}

			// The length excludes the tag and the length field; `valueLength` adds those 5 bytes
			// back.
			int    datalen   = out.size()-beginpos-4;

			byte[] b=out.getBuffer();

			b[beginpos++] = (byte)(datalen >>> 24);
			b[beginpos++] = (byte)(datalen >>> 16);
			b[beginpos++] = (byte)(datalen >>> 8);
			b[beginpos++] = (byte)(datalen );
		}
	}

	/**
	 * Decodes only the value that starts at offset 0. If several were appended, the rest are not
	 * returned.
	 */
	public final Object readObject()throws SQLException{
		return readValue(buf,0,count,null) ;
	}

	// number of bytes taken by the encoded value starting at ipos
	public static int valueLength(final byte bvalues[],int ipos){
		return valueLength(bvalues,ipos,null) ;
	}

	/**
	 * Fixed-size tags return their total size. Arrays and strings return 3 + count * element
	 * width; for example, "ab" gives 3 + 2*2 = 7. Containers return 7 + the stored length. An
	 * unknown tag goes to `extwriter` if present; otherwise it is measured like a serialized
	 * value.
	 */
	public static int valueLength(final byte bvalues[],int ipos,ValueWriter extwriter){

		switch(bvalues[ipos]){
			// Leaves the switch to the shared computation for serialized values at the end.
			case TAG_SERIALIZED	: break;

			case TAG_NULL		: return 1;

			case TAG_TRUE		: //fall through
			case TAG_FALSE		: return 1;

			case TAG_BOOLEAN	: //fall through
			case TAG_BYTE		: return 2;
			case TAG_SHORT		: return 3;
			case TAG_CHARACTER	: return 3;
			case TAG_INT		: return 5;

			case TAG_FLOAT      : return 5;
			case TAG_LONG		: //fall through
			case TAG_DOUBLE		: //fall through
			case TAG_SQL_DATE	: //fall through
			case TAG_TIMESTAMP	: //fall through
			case TAG_TIME		: return 9;

			case TAG_STRING		: //fall through
			case TAG_CHAR_ARRAY	: return 3+(((int)bvalues[ipos+2]&0xff)+(((int)bvalues[ipos+1]&0xff)<<8))*2;
			case TAG_BYTE_ARRAY	: return 3+(((int)bvalues[ipos+2]&0xff)+(((int)bvalues[ipos+1]&0xff)<<8))*1;

			case TAG_INT_ARRAY	: return 3+(((int)bvalues[ipos+2]&0xff)+(((int)bvalues[ipos+1]&0xff)<<8))*4;

			case TAG_OBJECT_ARRAY	: //fall through
			case TAG_OBJECT_LIST	: //fall through
			case TAG_MAP			: //fall through
			case TAG_HASH_MAP		: //fall through

			case TAG_INT_KEYED_MAP	: //fall through
			case TAG_OBJECT_INT_MAP	: //fall through
			case TAG_INT_INT_MAP	:
				// 7 covers the tag, the 2-byte count and the 4-byte length field. The stored
				// length covers everything after them, including any flag byte.
				return 7+(((int)bvalues[ipos+6]&0xff))+(((int)bvalues[ipos+5]&0xff)<<8)+(((int)bvalues[ipos+4]&0xff)<<16)+(((int)bvalues[ipos+3]&0xff)<<24);

			default:
				if (extwriter!=null)
					return extwriter.valueLength(bvalues,ipos);
				break;
		}
		// Serialized layout: the tag plus a 4-byte length, then that many bytes.
		return 5+(((int)bvalues[ipos+4]&0xff))+(((int)bvalues[ipos+3]&0xff)<<8)+(((int)bvalues[ipos+2]&0xff)<<16)+(((int)bvalues[ipos+1]&0xff)<<24);
	}

	public static Object readValue(final byte[] buf,int pos,int len)throws SQLException{
		return readValue( buf, pos, len,null);
	}


	/**
	 * `pos` starts at the tag and is advanced past it, so each case reads its payload from `pos`.
	 * `len` is handed on only to `extwriter.readValue` for unknown tags; the built-in cases take
	 * sizes from the bytes themselves.
	 */
	public static Object readValue(final byte[] buf,int pos,int len, ValueWriter extwriter)throws SQLException{

		switch(buf[pos++]){
			case TAG_SERIALIZED	:
				break;

			case TAG_NULL		:
				return null ;

			case TAG_BOOLEAN	:
				// Accepts a one-byte payload in which any nonzero value is true.
				return buf[pos]!=0 ? Boolean.TRUE : Boolean.FALSE ;

			case TAG_TRUE		:
				return Boolean.TRUE ;

			case TAG_FALSE		:
				return Boolean.FALSE ;

			case TAG_BYTE		:
				return new Byte(buf[pos]);

			case TAG_SHORT		:
				return new Short((short)(((int)buf[pos+1]&0xff)+(((int)buf[pos]&0xff)<<8)));

			case TAG_CHARACTER	:
				return new Character((char)(((int)buf[pos+1]&0xff)+(((int)buf[pos]&0xff)<<8)));

			case TAG_INT		:
				// The four bytes are reassembled high byte first, and the boxed value comes from
				// `ValueCache.integerOf`.
				return ValueCache.integerOf((((int)buf[pos+3]&0xff))+(((int)buf[pos+2]&0xff)<<8)+(((int)buf[pos+1]&0xff)<<16)+(((int)buf[pos]&0xff)<<24));

			case TAG_FLOAT      :
				return new Float(Float.intBitsToFloat((((int)buf[pos+3]&0xff))+(((int)buf[pos+2]&0xff)<<8)+(((int)buf[pos+1]&0xff)<<16)+(((int)buf[pos]&0xff)<<24)));

			case TAG_DOUBLE		:
				return ValueCache.doubleFromBits((   ((long)buf[pos+7]&0xff))+(((long)buf[pos+6]&0xff)<<8)+(((long)buf[pos+5]&0xff)<<16)+(((long)buf[pos+4]&0xff)<<24)+(((long)buf[pos+3]&0xff)<<32)+(((long)buf[pos+2]&0xff)<<40)+(((long)buf[pos+1]&0xff)<<48)+(((long)buf[pos]&0xff)<<56));

			case TAG_LONG		:
				return ValueCache.longOf(((long)buf[pos+7]&0xff)+(((long)buf[pos+6]&0xff)<<8)+(((long)buf[pos+5]&0xff)<<16)+(((long)buf[pos+4]&0xff)<<24)+(((long)buf[pos+3]&0xff)<<32)+(((long)buf[pos+2]&0xff)<<40)+(((long)buf[pos+1]&0xff)<<48)+(((long)buf[pos]&0xff)<<56));

			case TAG_CHAR_ARRAY		:{
				// The 2-byte count is read first; then each char is rebuilt from two bytes, high
				// byte first.
				int anzahl=(((int)buf[pos+1]&0xff))+(((int)buf[pos]&0xff)<<8);
				pos+=2;
				char[] ret=new char[anzahl];
				for(int js=0;js<anzahl;js++){
					ret[js]=(char)((((int)buf[pos+1]&0xff)<<0)+(((int)buf[pos]&0xff)<<8));
					pos+=2;
				}
				return ret;
			}

			case TAG_BYTE_ARRAY		:{
				int anzahl=(((int)buf[pos+1]&0xff))+(((int)buf[pos]&0xff)<<8);
				pos+=2;
				byte[] ret=new byte[anzahl];
				// Copies the element bytes out, so the result does not share the source array.
				System.arraycopy (buf, pos, ret, 0, anzahl);

				return ret;

			}

			case TAG_INT_ARRAY		:{
				// Rebuilds each int from four bytes, high byte first, matching the `int[]` branch
				// of `writeValue`.
				int anzahl=(((int)buf[pos+1]&0xff)<<0)+(((int)buf[pos]&0xff)<<8);
				pos+=2;
				int[] ret=new int[anzahl];
				for(int js=0;js<anzahl;js++){
					ret[js]=(buf[pos+3]&0xff)+((buf[pos+2]&0xff)<<8)+((buf[pos+1]&0xff)<<16)+((buf[pos]&0xff)<<24);
					pos+=4;
				}
				return ret;
			}

			case TAG_OBJECT_ARRAY	:{
				int anzahl=(((int)buf[pos+1]&0xff))+(((int)buf[pos]&0xff)<<8);
				pos+=2;
				Object[] ret=new Object[anzahl];
				// skip the 4-byte data length
				pos+=4;
				int ilen=0;
				for(int js=0;js<anzahl;js++){
					// Each element is measured, decoded recursively with the same `extwriter`, and
					// then skipped by exactly its length.
					ilen=valueLength(buf,pos,extwriter);
					ret[js]=readValue(buf,pos,ilen,extwriter);

					pos=pos+ilen;
					len-=ilen;
				}
				return ret;
			}

			case TAG_STRING		:{
				int anzahl=(((int)buf[pos+1]&0xff))+(((int)buf[pos]&0xff)<<8);
				pos+=2;
				StringBuffer ss=new StringBuffer(anzahl);
				for(int js=0;js<anzahl;js++){
					// Reads two bytes per code unit, high byte first, the inverse of the `String`
					// branch of `writeValue`.
					ss.append((char)((((int)buf[pos+1]&0xff)<<0)+(((int)buf[pos]&0xff)<<8)));
					pos+=2;
				}
				return ss.toString();
			}

			case TAG_OBJECT_LIST	:{
				int anzahl=(((int)buf[pos+1]&0xff))+(((int)buf[pos]&0xff)<<8);
				pos+=2;
				// The list is created at the stored size and filled by index with `set`.
				ObjectList ret=ObjectList.withSize(anzahl);
				pos+=4;
				int ilen=0;
				for(int js=0;js<anzahl;js++){
					ilen=valueLength(buf,pos,extwriter);
					ret .set(js, readValue(buf,pos,ilen,extwriter) );
					pos=pos+ilen;
					len-=ilen;
				}
				return ret;
			}

			case TAG_MAP 			:{
				int anzahl=(((int)buf[pos+1]&0xff))+(((int)buf[pos]&0xff)<<8);
				pos+=2;
				pos+=4;
				// Reads the flag byte that `writeValue` put after the length field, before the
				// first key, and passes it to the `HashTable` constructor.
				HashTable ret=new HashTable(anzahl,buf[pos++]!=0);
				int ilen=0;
				for(int js=0;js<anzahl;js++){

					// Keys and values alternate, so each is measured and decoded in turn,
					// advancing `pos` after each one.
					ilen=valueLength(buf,pos,extwriter);
					Object key=readValue(buf,pos,ilen,extwriter);

					pos=pos+ilen;
					len-=ilen;

					ilen=valueLength(buf,pos,extwriter);
					ret .put(key,readValue(buf,pos,ilen,extwriter));

					pos=pos+ilen;
					len-=ilen;
				}
				return ret;
			}

			case TAG_HASH_MAP 		:{
				int anzahl=(((int)buf[pos+1]&0xff))+(((int)buf[pos]&0xff)<<8);
				pos+=2;
				pos+=4;
				// Entries are put in the order they were written.
				OrderedMap ret=new OrderedMap();
				int ilen=0;

				for(int js=0;js<anzahl;js++){

					ilen=valueLength(buf,pos,extwriter);
					Object key=readValue(buf,pos,ilen,extwriter);
					pos=pos+ilen;
					len-=ilen;
					ilen=valueLength(buf,pos,extwriter);
					ret .put(key,readValue(buf,pos,ilen,extwriter));

					pos=pos+ilen;
					len-=ilen;
				}

				return ret;
			}

			case TAG_INT_KEYED_MAP	:{
				int anzahl=(((int)buf[pos+1]&0xff))+(((int)buf[pos]&0xff)<<8);
				pos+=2;
				pos+=4;
				IntObjectMap ret=new IntObjectMap(anzahl);
				int ilen=0;

				for(int js=0;js<anzahl;js++){

					// Keys are raw 4-byte ints with no tag, so `pos` moves by exactly 4 before the
					// tagged value.
					int key=ByteConverter.readInt(buf,pos,4);
					pos+=4;
					len-=4;
					ilen=valueLength(buf,pos,extwriter);

					ret .put(key,readValue(buf,pos,ilen,extwriter));

					pos=pos+ilen;
					len-=ilen;
				}
				return ret;
			}

			case TAG_OBJECT_INT_MAP	:{
				int anzahl=(((int)buf[pos+1]&0xff))+(((int)buf[pos]&0xff)<<8);
				pos+=2;
				pos+=4;

				// As for `TAG_MAP`, the flag byte comes right after the length field.
				ObjectIntMap ret=new ObjectIntMap(anzahl,buf[pos++]!=0);
				int ilen=0;

				for(int js=0;js<anzahl;js++){

					ilen=valueLength(buf,pos,extwriter);
					Object key=readValue(buf,pos,ilen,extwriter);

					pos=pos+ilen;
					len-=ilen;

					// Each value is a raw 4-byte int following the tagged key.
					ret .put(key,ByteConverter.readInt(buf,pos,4));
					pos+=4;
					len-=4;
				}
				return ret;
			}

			case TAG_INT_INT_MAP	:{
				int anzahl=(((int)buf[pos+1]&0xff))+(((int)buf[pos]&0xff)<<8);
				pos+=2;
				pos+=4;

				IntIntMap ret=new IntIntMap(anzahl);

				for(int js=0;js<anzahl;js++){

					// Entries are fixed at 8 bytes: a raw key followed by a raw value.
					int key=ByteConverter.readInt(buf,pos,4);
					pos+=4;
					len-=4;
					ret .put(key,ByteConverter.readInt(buf,pos,4));
					pos+=4;
					len-=4;
				}
				return ret;
			}

			case TAG_SQL_DATE		:
				// The 8 stored bytes are the `getTime()` milliseconds, high byte first;
				// `ValueCache` builds the object.
				return ValueCache.dateOf(((long)buf[pos+7]&0xff)+(((long)buf[pos+6]&0xff)<<8)+(((long)buf[pos+5]&0xff)<<16)+(((long)buf[pos+4]&0xff)<<24)+(((long)buf[pos+3]&0xff)<<32)+(((long)buf[pos+2]&0xff)<<40)+(((long)buf[pos+1]&0xff)<<48)+(((long)buf[pos]&0xff)<<56));

			case TAG_TIMESTAMP		:
				return ValueCache.timestampOf(((long)buf[pos+7]&0xff)+(((long)buf[pos+6]&0xff)<<8)+(((long)buf[pos+5]&0xff)<<16)+(((long)buf[pos+4]&0xff)<<24)+(((long)buf[pos+3]&0xff)<<32)+(((long)buf[pos+2]&0xff)<<40)+(((long)buf[pos+1]&0xff)<<48)+(((long)buf[pos]&0xff)<<56));

			case TAG_TIME			:
				// `Time` values are built directly from the stored milliseconds.
				return new Time(((long)buf[pos+7]&0xff)+(((long)buf[pos+6]&0xff)<<8)+(((long)buf[pos+5]&0xff)<<16)+(((long)buf[pos+4]&0xff)<<24)+(((long)buf[pos+3]&0xff)<<32)+(((long)buf[pos+2]&0xff)<<40)+(((long)buf[pos+1]&0xff)<<48)+(((long)buf[pos]&0xff)<<56));

			default:
				if (extwriter!=null)
					return extwriter.readValue(buf,pos-1,len);
				break;
		}
		// serialized object: 4-byte length followed by Java serialization data
		int ilen=(((int)buf[pos+3]&0xff))+(((int)buf[pos+2]&0xff)<<8)+(((int)buf[pos+1]&0xff)<<16)+(((int)buf[pos]&0xff)<<24);
		pos+=4;

		java.io.ByteArrayInputStream st=null;
		ObjectInputStream ois=null;
		try{

			// The input stream is limited to the `ilen` bytes that follow the length field, so
			// bytes of later values are not read.
			st=new java.io.ByteArrayInputStream(buf,pos,ilen);
			ois=new ObjectInputStream(st);

			Object ret=ois.readObject();
			return ret;
		}catch(java.lang.ClassNotFoundException igg) {
			// Both a missing class and an I/O failure are reported as `SQLException` with the same
			// numeric code.
			throw SQLState.SQLException("Class not found: " +igg .toString()+" while reading serialized object",
					393216 );
		}catch(java.io.IOException ii){
			throw SQLState.SQLException(ii.toString()+" while reading serialized object",
					393216 );
		}
		finally{
			// Both streams are closed, and failures while closing are ignored, so the decoded
			// object or the thrown `SQLException` is not replaced.
			try{
				if(ois!=null)
					ois.close();
			}catch(java.io.IOException ee){};

			try{
				if(st!=null)
					st.close();
			}catch(java.io.IOException ee){};
		}
	}

}
