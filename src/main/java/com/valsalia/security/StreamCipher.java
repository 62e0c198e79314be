package com.valsalia.security;

/**
 * Symmetric keystream cipher (RC4): the same key and call sequence both encrypt and decrypt.
 */
public class StreamCipher {
  private final int[] state=new int[256];
  private int x;
  private int y;

  /**
   * Resets the keystream from <code>key</code> (an empty key acts as a single zero byte).
   */
  public void setKey(byte[] key){
    for(int i=0;i<256;i++){
      state[i]=i;
    }
    int j=0;
    for(int i=0;i<256;i++){
      int k=key.length==0?0:key[i%key.length]&0xff;
      j=(j+state[i]+k)&0xff;
      int t=state[i];
      state[i]=state[j];
      state[j]=t;
    }
    x=0;
    y=0;
  }

  /**
   * XORs the keystream over <code>buf[offset..end)</code> in place.
   */
  public void process(byte[] buf,int offset,int end){
    processTo(buf,offset,end,buf,offset);
  }

  /**
   * XORs the keystream over <code>idata[offset..end)</code>, writing to <code>odata</code>
   * from <code>oOffset</code>.
   */
  public void processTo(byte[] idata,int offset,int end,byte[] odata,int oOffset){
    for(int i=offset;i<end;i++){
      x=(x+1)&0xff;
      y=(y+state[x])&0xff;
      int t=state[x];
      state[x]=state[y];
      state[y]=t;
      odata[oOffset++]=(byte) (idata[i]^state[(state[x]+state[y])&0xff]);
    }
  }
}
