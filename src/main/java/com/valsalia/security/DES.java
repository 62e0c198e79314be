package com.valsalia.security;

import com.valsalia.global.SQLState;

import java.security.GeneralSecurityException;
import java.sql.SQLException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES block cipher (ECB, no padding; padding is done by <code>BlockCipher</code>).
 */
public class DES extends BlockCipher {
  private final Cipher encryptor;
  private final Cipher decryptor;

  public DES(DesKey key)throws SQLException{
    encryptor=create("DES",Cipher.ENCRYPT_MODE,key.key);
    decryptor=create("DES",Cipher.DECRYPT_MODE,key.key);
  }

  public void encrypt(byte[] idata, int iOffset,int iLen,byte[] odata,int oOffset)throws SQLException{
    run(encryptor,idata,iOffset,iLen,odata,oOffset);
  }

  public void decrypt(byte[] idata, int iOffset,int iLen,byte[] odata,int oOffset)throws SQLException{
    run(decryptor,idata,iOffset,iLen,odata,oOffset);
  }

  /**
   * Creates a javax.crypto cipher "<code>algorithm</code>/ECB/NoPadding" initialized for
   * <code>mode</code> with the raw <code>key</code>.
   */
  static Cipher create(String algorithm,int mode,byte[] key)throws SQLException{
    try{
      Cipher cipher=Cipher.getInstance(algorithm+"/ECB/NoPadding");
      cipher.init(mode,new SecretKeySpec(key,algorithm));
      return cipher;
    }catch(GeneralSecurityException e){
      throw SQLState.SQLException("Cannot create "+algorithm+" cipher: "+e, 139264);
    }
  }

  /**
   * Runs <code>cipher</code> over <code>iLen</code> bytes (a multiple of the block size).
   */
  static void run(Cipher cipher,byte[] idata, int iOffset,int iLen,byte[] odata,int oOffset)throws SQLException{
    try{
      cipher.doFinal(idata,iOffset,iLen,odata,oOffset);
    }catch(GeneralSecurityException e){
      throw SQLState.SQLException("Cipher failure: "+e, 139264);
    }
  }
}
