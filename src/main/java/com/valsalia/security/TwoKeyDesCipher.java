package com.valsalia.security;

import java.sql.SQLException;
import javax.crypto.Cipher;

/**
 * Two-key triple DES: encrypt with K1, decrypt with K2, encrypt with K1 (EDE).
 */
public class TwoKeyDesCipher extends BlockCipher {
  private final Cipher encryptor;
  private final Cipher decryptor;

  public TwoKeyDesCipher(DesKey key1,DesKey key2)throws SQLException{
    byte[] key=new byte[24];
    System.arraycopy(key1.key,0,key,0,8);
    System.arraycopy(key2.key,0,key,8,8);
    System.arraycopy(key1.key,0,key,16,8);
    encryptor=DES.create("DESede",Cipher.ENCRYPT_MODE,key);
    decryptor=DES.create("DESede",Cipher.DECRYPT_MODE,key);
  }

  public void encrypt(byte[] idata, int iOffset,int iLen,byte[] odata,int oOffset)throws SQLException{
    DES.run(encryptor,idata,iOffset,iLen,odata,oOffset);
  }

  public void decrypt(byte[] idata, int iOffset,int iLen,byte[] odata,int oOffset)throws SQLException{
    DES.run(decryptor,idata,iOffset,iLen,odata,oOffset);
  }
}
