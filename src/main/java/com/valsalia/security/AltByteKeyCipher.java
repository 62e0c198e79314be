package com.valsalia.security;

import java.sql.SQLException;
import javax.crypto.Cipher;

/**
 * AES-128 block cipher keyed by a byte array of any length.
 */
public class AltByteKeyCipher extends BlockCipher {
  private final Cipher encryptor;
  private final Cipher decryptor;

  /**
   * The key is folded by XOR into 16 bytes (zero-padded when shorter).
   */
  public AltByteKeyCipher(byte[] key)throws SQLException{
    byte[] k=DesKey.fold(key,0,key.length,16);
    encryptor=DES.create("AES",Cipher.ENCRYPT_MODE,k);
    decryptor=DES.create("AES",Cipher.DECRYPT_MODE,k);
  }

  public void encrypt(byte[] idata, int iOffset,int iLen,byte[] odata,int oOffset)throws SQLException{
    DES.run(encryptor,idata,iOffset,iLen,odata,oOffset);
  }

  public void decrypt(byte[] idata, int iOffset,int iLen,byte[] odata,int oOffset)throws SQLException{
    DES.run(decryptor,idata,iOffset,iLen,odata,oOffset);
  }

  /**
   * AES blocks are 16 bytes, so padding is to multiples of 16.
   */
  public int getBlockSize(){
    return 16;
  }
}
