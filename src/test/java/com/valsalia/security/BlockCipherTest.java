package com.valsalia.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class BlockCipherTest {
  private static final byte[] KEY="a secret key".getBytes();

  private static byte[] data(int len){
    byte[] b=new byte[len];
    for(int i=0;i<len;i++){
      b[i]=(byte) (i*7+3);
    }
    return b;
  }

  @Test
  public void blockCiphersRoundTrip()throws Exception{
    for(int type=1;type<=4;type++){
      BlockCipher cipher=BlockCipher.createCipher(KEY,type);
      int block=cipher.getBlockSize();
      for(int len:new int[]{block*2, block*2+3}){ // no padding, then padding
        byte[] in=data(len);
        byte[] enc=cipher.padAndEncrypt(in,0,len);
        assertEquals("type "+type+" length "+len,
            len%block==0?len:(len/block+1)*block+1,enc.length);
        assertFalse("type "+type+" ciphertext equals input",
            Arrays.equals(in,Arrays.copyOf(enc,len)));
        assertArrayEquals("type "+type+" length "+len,in,cipher.decryptAndUnpad(enc,0,enc.length));
      }
    }
  }

  @Test
  public void streamCipherIsSymmetric(){
    byte[] in=data(100);
    byte[] enc=new byte[in.length];
    byte[] dec=new byte[in.length];
    StreamCipher cipher=new StreamCipher();
    cipher.setKey(KEY);
    cipher.processTo(in,0,in.length,enc,0);
    assertFalse(Arrays.equals(in,enc));
    cipher.setKey(KEY);
    cipher.processTo(enc,0,enc.length,dec,0);
    assertArrayEquals(in,dec);
  }
}
