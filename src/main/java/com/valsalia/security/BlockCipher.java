package com.valsalia.security;

import com.valsalia.global.SQLState;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.CipherDefaults;
import com.valsalia.global.StringCodec;

import java.sql.SQLException;

/**
 * Block cipher encrypting arbitrary length byte array.
 */
public abstract class BlockCipher {
  /**
   * Encrypt(only) a block of data. Output is written into <code>odata</code>.
   */
  public abstract void encrypt(byte[] idata, int iOffset,int iLen,byte[] odata,int oOffset)throws SQLException;

  /**
   * Decrypt(only) a block of data. Output is written into <code>odata</code>.
   */
  public abstract void decrypt(byte[] idata, int iOffset,int iLen,byte[] odata,int oOffset)throws SQLException;

  /**
   * Returns current block size(8 by default).
   */
  public int getBlockSize(){
    // Fixed block size used by padding and unpadding unless a subclass overrides it.
    return 8;
  }

  /**
   * Encrypt(with padding) a block of data into a new array.
   * Output buffer may be larger than input data if padding is needed.
   */
  public byte[] padAndEncrypt(byte[] data,int offset,int len)throws SQLException{
    if(data!=null&&len>0) {
      // Pad is the count of bytes needed to reach a whole block, e.g. len 13 with block 8 gives
      // pad 3.
      byte pad=(len%getBlockSize()==0)?(byte) 0:(byte) (getBlockSize()-len%getBlockSize());
      // The padded cipher text plus one trailing byte holding the pad length, e.g. 13 + 3 + 1 =
      // 17; aligned input gives an output of the same length with no length byte.
      byte[] ds=new byte[len+pad+(pad>0?1:0)];
      if(pad>0) {
        ds[ds.length-1]=pad;
      }
      byte[] indata;
      if(pad>0){
        indata= new byte[len + pad];
        System.arraycopy(data, offset, indata, 0, len);
        // The fill's low bit is always the opposite of the last data byte's low bit: 0 after an
        // odd byte, -1 after an even one.
        byte p= -1;
        if(len>0&&(data[offset+len-1]&0x01)==1){
          p=0;
        }
        for(int i = len; i < indata.length; i++) {
          indata[i]=p;
        }
        len+=pad;
        // The padded copy starts at index 0, so the caller's offset no longer applies.
        offset=0;
      }else{
        // Aligned input is encrypted straight from the caller's array without a copy.
        indata=data;
      }
      encrypt(indata,offset,len,ds,0);
      return ds;
    }else{
      return null;
    }
  }

  /**
   * Decrypt(with unpadding) a block of data into a new array.
   * Output buffer may be smaller than input data if padding exists.
   */
  public byte[] decryptAndUnpad(byte[] data,int offset,int len)throws SQLException{
    if(data!=null&&len>0) {
      byte pad;
      if(len%getBlockSize()==0){
        pad=(byte) 0;
      }else if(len%getBlockSize()==1){ //last byte holds the pad length
        // A length of 17 with block 8 gives pad 3; 16 bytes are decrypted and 13 returned.
        pad=data[offset+len-1];
        len--;
      }else{
        // Any other remainder cannot come from padAndEncrypt.
        throw SQLState.SQLException(
            "An unexpected encrypt data block size: "+ len, 139264);
      }
      byte[] cs=new byte[len];
      decrypt(data,offset,len,cs,0);
      if(pad>0) {
        cs=ArrayUtil.subArray(cs,0,cs.length-pad);
      }
      return cs;
    }else{
      return null;
    }
  }

  // ***** Static Builder

  /**
   * Create a <code>BlockCipher</code> object of specified type, whose key is
   * derived from a String.
   */
  public static final BlockCipher createCipher(String key,String cryptMethod)throws SQLException{
    // ISO8859_1 maps each char to one byte.
    return createCipher(StringCodec.encode(key,"ISO8859_1"),SQLState.getCryptMethod(cryptMethod));
  }

  /**
   * Create a <code>BlockCipher</code> object of specified type.
   */
  public static final BlockCipher createCipher(byte[] key,int cryptType)throws SQLException{
    if(key==null){
      // A null key falls back to the shared default key.
      key=CipherDefaults.DEFAULT_CRYPT_KEY;
    }
    BlockCipher cipher=null;
    switch(cryptType){
      case 1: {
        cipher=new DES(new DesKey(key,0,key.length,false));
        break;
      }
      case 2: { //two keys, the second built from the first half of the key
        DesKey key1=new DesKey(key,0,key.length,false);
        DesKey key2=new DesKey(key,0,key.length/2,false);
        cipher=new TwoKeyDesCipher(key1,key2);
        break;
      }
      case 3:{
        cipher=new ByteKeyCipher(key);
        break;
      }
      case 4:{
        cipher=new AltByteKeyCipher(key);
        break;
      }
    }
    // An unknown cryptType returns null rather than throwing.
    return cipher;
  }

}
