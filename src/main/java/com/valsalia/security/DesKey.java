package com.valsalia.security;

/**
 * An 8-byte DES key derived from part of a byte array.
 */
public class DesKey {
  /** The 8 key bytes. */
  final byte[] key;
  /** Kept as given; every caller passes <code>false</code> and nothing depends on it. */
  private final boolean flag;

  /**
   * Builds the key from <code>len</code> bytes of <code>data</code> at <code>offset</code>:
   * longer input is folded by XOR into 8 bytes, shorter input is zero-padded.
   */
  public DesKey(byte[] data,int offset,int len,boolean flag){
    this.key=fold(data,offset,len,8);
    this.flag=flag;
  }

  /**
   * Folds <code>len</code> bytes of <code>data</code> into a new array of <code>size</code>
   * bytes: byte <code>i</code> is XORed into position <code>i%size</code>, so input shorter
   * than <code>size</code> leaves the rest zero.
   */
  static byte[] fold(byte[] data,int offset,int len,int size){
    byte[] out=new byte[size];
    for(int i=0;i<len;i++){
      out[i%size]^=data[offset+i];
    }
    return out;
  }
}
