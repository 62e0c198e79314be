package com.valsalia.concurrent;

import com.valsalia.global.HashTable;

import java.sql.SQLException;

/**
 * Description: pool of entries keyed by name; a placeholder marks a key whose entry is being created.
 */
public final class KeyedPool{
  private HashTable cache = new HashTable(200, true);

  public final Object placeholder = new Object();//marks a reserved key
  private PoolFactory factory;
  
  public  HashTable getCache(){
  	return this.cache;
  }
  
  public KeyedPool(final PoolFactory factory){
    this.factory = factory;
  }

  public boolean acquire(String key, int timeout){
    for(;;){
      synchronized(this.cache){
        Object old = this.cache.get(key);
        // A missing key or a non-poolable leftover claims the key. If another thread's placeholder
        // is there, the call waits and retries.
        if(old==null||(!(old instanceof Poolable)&&old!=this.placeholder)){
    			this.cache.put(key, this.placeholder);
          return true;
        }else if(old instanceof Poolable){
          if(((Poolable)old).isIdle()){
	          try{
	            ((Poolable)old).close();
	          }catch(SQLException sx){
	          }
    			  this.cache.put(key, this.placeholder);
            return true;
          }
        }
      }
      //entry in use: wait and retry
        try{
          Thread.sleep(5);
          // Each 5 ms sleep takes 10 from the timeout, so the real wait is about half the given
          // value.
          timeout -= 5+5;
        }catch(InterruptedException ex){
        }
      if(timeout<=0){
      	return false;
      }
    }
  }

  public boolean remove(String key){
  	boolean ok;
  	synchronized(cache){
  		if(this.placeholder==this.cache.get(key)){
  			this.cache.remove(key);
		    ok = true;
  		}else{
  			ok = false;
  		}
 		}
 		return ok;
  }

  public boolean contains(String key){
  	boolean ok;
  	synchronized(cache){
  		ok = (this.cache.get(key) != null);
 		}
 		return ok;
  }
  
  /**
   * Description: reserves the key and invalidates the entry if it is idle.
   */
  public void releaseEntry(String key, Poolable entry)throws SQLException{
  	boolean closeEntry = false;
  	if(entry.isIdle()){
  		synchronized(this.cache){
    		// Idleness is checked again under the lock, because the entry may have been attached
    		// after the first check.
    		if(entry.isIdle()){
		      this.cache.put(key, this.placeholder);
  		    closeEntry = true;
  		  }
  	  }
  	}
  	if(closeEntry){
  		entry.invalidate();
	}
  }

  /**
   * Invalidates and removes all entries.
   */
  public final void clearAll(){
    Object old = null;

        synchronized(this.cache){
          // The values are snapshotted and the map cleared before invalidating, so entries are
          // invalidated outside the map's current state.
          Object[] values = this.cache.toArray();//得到一份快照
          this.cache.clear();
          for(int i=0;i<values.length;i++){
            if(values[i] instanceof Poolable){
              try{
                ((Poolable)values[i]).invalidate();
              }catch(SQLException sqe){
                //ignore
              }
            }
            values[i] = null;
          }
          values = null;
       }
  }
  
  public void finishLoad(PoolLoader loader) throws SQLException{
  	String key = loader.key;
    try {
      loader.close();
    }
    finally {
      synchronized (loader) {
        // If the loader was closed concurrently, the cache keeps its current placeholder.
        if (!loader.isClosed()) {
          loader.finishLoading();
          if(loader.getLoaded()==null){
      			this.cache.remove(key);
          }else{
	      		this.cache.put(key, loader.getLoaded());
          }
        }
      }
    }
  }

	/**
	 * Description: returns the pooled entry for the key, creating it by the factory; null on timeout.
	 */
  public final Object getOrCreate(String key, int protocol, Object address, int options, final CacheSettings cs)throws SQLException{
  	int msecs = cs.timeout;
  	// The wait is at least 1000 ms whatever the configured timeout.
  	if(msecs<1000){
  		msecs = 1000;
  	}
  	
  	for(;;){
	    // When the key is absent, this reserves it with the placeholder atomically. Another
	    // thread's placeholder means wait and retry.
	    Object o = this.cache.putIfAbsent(key, this.placeholder);
  		if (o instanceof Poolable) {
  			Poolable aff = (Poolable)o;
  			if (!aff.isClosed()) {
  				try {
	  			  aff.attach(options);
	  			  if (!aff.isClosed()) {//it may have been closed meanwhile
	  			  	// An entry replaced in the map while attaching is not returned, so the loop
	  			  	// retries.
	  			  	if(this.cache.get(key)==o){//check whether closed or upgraded.
    			  		if(o instanceof Handle){
		  			  		((Handle)o).prepare(options);
		  			  	}
		  			  	return o;
              }
            }
          }catch(SQLException sqe){
  			    // Errors from an entry that was since replaced are ignored, and the loop retries.
  			    if(this.cache.get(key)==o){
			        throw sqe;
			      }
          }
        }
      } else if (o != this.placeholder) {
        if (o != null) {
          // A non-poolable leftover is replaced by the placeholder only if it is still current.
          // Otherwise the loop starts over.
          synchronized(this.cache) {//reserve the key before creating the entry
            if (this.cache.get(key) != o)
              continue;
            this.cache.put(key, this.placeholder);
          }
        }
        try {
        	final Object created = this.factory.create(key, protocol, address, options, cs, o);
          if (created != null) {
          	String originalKey = key;
          	if(created instanceof PoolLoader){
          		key = ((PoolLoader)created).key;
          	}else if(created instanceof com.valsalia.global.KeyedObject){
          		key = ((com.valsalia.global.KeyedObject)created).appendKey(new StringBuffer()).toString();
          	}
            // Identity compare: a key changed by the loader or KeyedObject moves the entry off the
            // original key.
            if (key == originalKey) {
              this.cache.put(key, created);
            }
            else {
              synchronized (this.cache){
                this.cache.remove(originalKey);
                this.cache.put(key, created);
              }
            }
            return created;
          }
          else {
            // When creation yields nothing, or throws, the previous value is restored so the
            // placeholder does not block others.
            this.cache.put(key, o);
          }
        } catch(SQLException sqe){
          this.cache.put(key, o);
          throw sqe;
        }
      }
      if(msecs>0){//not timeout.
        try{
          Thread.sleep(5);
          msecs -= 5;
        }catch(InterruptedException ix){
        }
      }
      if(msecs<=0)
        break;
  	}
    return null; 
  }
}
