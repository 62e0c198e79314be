/*
 * Opens one CompressedFile per path and protocol through a static KeyedPool, raising an
 * SQLException when the pool returns null after the configured timeout. connect builds the codec
 * from source. prepare checks the handle is open, then lets the codec load. close releases the
 * codec, with status 4 while closing and 1 afterwards.
 */
package com.valsalia.concurrent;

import com.valsalia.global.SQLState;

import java.sql.SQLException;

public class CompressedFile extends HandleReleaser{
  private static transient KeyedPool pool = new KeyedPool(new CompressedFileFactory());

  protected String getTypeName(){
    return "compress file";
  }

  protected ArchiveBase codec;
    
  protected CompressedFile(String key, BlockLock file, final int protocol, final int options, final CacheSettings cs) 
  throws SQLException{
    super(key, file, protocol, options, cs);
    this.init(cs);
 	}

  protected KeyedPool getPool(){
  	return CompressedFile.pool;
  }

  protected static final void clearPool(){
  	pool.clearAll();
  }

  /**
   * Description: opens compressed file.
   */
  public final static CompressedFile openCompressed (BlockLock file) throws SQLException{
    final int protocol = 4096;
    // The protocol is appended as one char, so entries for the same path but other protocols get
    // distinct keys.
    String key = file.getPath() + (char)protocol;
    
    Object pooled = CompressedFile.pool.getOrCreate(key, protocol, file, defaultMode, file.getSettings());
    if(pooled==null) throw SQLState.SQLException("Timeout Interrupted Exception: beyond "+
    file.getSettings().timeout+" msecs to open a database of "+file.getName()+".", 721152);

    return (CompressedFile)pooled;
  }
  
  protected void connect(CacheSettings cs) throws SQLException{
    this.codec = ArchiveFile.create(this.source);
  }

  public synchronized boolean prepare(final int flag) throws SQLException{
  	ensureOpen();

  	final boolean prepared = this.codec.load(flag);
    return prepared;
  }



  public void close()throws SQLException{
  	try{
  		this.status = 4;
  		if(this.codec!=null){
  			try{
  				this.codec.close();
	  		}finally{
  				// Cleared even if codec.close throws, so a later close skips it.
  				this.codec = null;
  			}
  		}
  	}finally{
  		this.status = 1;
  	}
  }
  
}
