package com.valsalia.security;

import java.sql.SQLException;
import javax.crypto.Cipher;

/**
 * Blowfish block cipher (8-byte blocks) keyed by a byte array of any length.
 */
public class ByteKeyCipher extends BlockCipher {
  private final Cipher encryptor;
  private final Cipher decryptor;

  /**
   * Blowfish takes 4 to 56 key bytes: a longer key is folded by XOR into 56 bytes, a shorter
   * one is zero-padded to 4.
   */
  public ByteKeyCipher(byte[] key)throws SQLException{
    byte[] k=DesKey.fold(key,0,key.length,Math.max(4,Math.min(key.length,56)));
    encryptor=DES.create("Blowfish",Cipher.ENCRYPT_MODE,k);
    decryptor=DES.create("Blowfish",Cipher.DECRYPT_MODE,k);
  }

  public void encrypt(byte[] idata, int iOffset,int iLen,byte[] odata,int oOffset)throws SQLException{
    DES.run(encryptor,idata,iOffset,iLen,odata,oOffset);
  }

  public void decrypt(byte[] idata, int iOffset,int iLen,byte[] odata,int oOffset)throws SQLException{
    DES.run(decryptor,idata,iOffset,iLen,odata,oOffset);
  }
}
