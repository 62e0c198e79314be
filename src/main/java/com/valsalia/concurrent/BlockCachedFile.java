/*
 * Keeps whole blocks of a RandomAccessResult's bytes in an int-keyed cache, indexed by position
 * divided by blockSize. Reads are served from cached blocks, loading a full block from the
 * delegate on a miss. Writes always go to the delegate and also patch any cached block they
 * overlap. seek only records the position shared by read and write, which both advance it.
 * setLength and closeStorage clear the cache.
 */
package com.valsalia.concurrent;

import java.sql.SQLException;

/**
 * Description: caches fixed-size blocks of the delegate for read/write.
 */
class BlockCachedFile extends DelegatingResult{
	private com.valsalia.global.IntKeyCache blockCache;//cached blocks by block index
	private int blockSize;
	private static final int CACHE_CAPACITY = 350;
	/**
	 * Offset set by seek and advanced by read and write; it starts at -1, so callers seek before
	 * the first read or write.
	 */
	private long position = -1;
	/**
	 * One-block scratch array that writePair uses to join prefix and suffix.
	 */
	private byte[] buffer;
	
	public BlockCachedFile(RandomAccessResult delegate, int blockSize) throws SQLException{
		super(delegate);

		blockCache = new com.valsalia.global.IntKeyCache(497, CACHE_CAPACITY);

		this.blockSize = blockSize;
		this.buffer = new byte[blockSize];
	}

	protected void closeStorage() throws SQLException{
		super.closeStorage();
		blockCache.clear();
	}
	
    //writes prefix followed by suffix at offset
    public void writePair(long offset, byte[]prefix, byte[]suffix) throws SQLException{
		this.beginOp();
        try{
            seek(offset);
			// When both parts fit in one block they go out in a single write, e.g. blockSize 512,
			// prefix 8 plus suffix 100 is one 108-byte write; otherwise two writes, the second
			// starting where the first advanced position.
			if(prefix.length + suffix.length <= blockSize){
				System.arraycopy(prefix, 0, buffer, 0, prefix.length);
				System.arraycopy(suffix, 0, buffer, prefix.length, suffix.length);
				write(buffer, 0, prefix.length + suffix.length);
			}else{
				write(prefix, 0, prefix.length);
				write(suffix, 0, suffix.length);
			}
        }finally{
			this.endOp();
        }
    }
	public void seek(long pos) throws SQLException{
		position = pos;
	}
	public int read(byte[] buf, int off, int len) throws SQLException{
		int ret = readCached(position, buf, off, len);
		if(ret > 0){
			position += ret;
		}
		return ret;
	}

	public void write(byte[] buf, int off, int len) throws SQLException{
		int myOff = off;
		int written = 0;
		// Rounds position down to its block start: blockSize 512, position 1300 gives key 1024,
		// block index 2.
		long key = position / blockSize * blockSize;
		// For a mid-block start, thisLen is the rest of that block (512 - 276 = 236), capped at
		// len; a cached block is patched, but an uncached partial block is never added.
		if(key != position){
			int thisLen = blockSize - (int)(position - key);
			if(thisLen > len) thisLen = len;
			int blockIndex = (int)(key / blockSize);

			byte[]cacheBytes = (byte[])blockCache.get(blockIndex);
			if(cacheBytes != null){
				System.arraycopy(buf, myOff, cacheBytes, (int)(position - key), thisLen);
			}

			written += thisLen;
			myOff += thisLen;
			key += blockSize;
		}
		while(written < len){
			int l = blockSize;
			if(l > (len - written)){
				l = len - written;
			}
			int blockIndex = (int)(key / blockSize);

			byte[]cacheBytes = (byte[])blockCache.get(blockIndex);
			if(cacheBytes != null){
				System.arraycopy(buf, myOff, cacheBytes, 0, l);
			}else{
				//only full blocks are cached, and only while the cache is small
				if(l == blockSize && blockCache.size()<CACHE_CAPACITY*1/7){
                    byte[]block = new byte[blockSize];
                    System.arraycopy(buf, myOff, block, 0, l);
                    blockCache.put(blockIndex, block);
				}
			}
		
			written += l;
			myOff += l;
			key += blockSize;
		}
		// The delegate is written from the original position after the cache is patched, so cached
		// blocks match what was written.
		target.seek(position);
        target.write(buf, off, len);
		position += len;
	}
	public void setLength(long pos)throws SQLException{
		// Changing the delegate's length discards every cached block, since they may no longer
		// match its contents.
		blockCache.clear();
		super.setLength(pos);
	}

	private int readCached(long position, byte[]buf, int off, int len)throws SQLException{
		int ret;
		long key = position / blockSize * blockSize;

		int blockIndex = (int)(key / blockSize);
		byte[]cacheBytes = (byte[])blockCache.get(blockIndex);
		boolean cacheIt = true;
		int l;
		if(cacheBytes != null){
			l = blockSize;
			//already in cache
		}else{
			cacheBytes = new byte[blockSize];
			target.seek(key);
			l = target.read(cacheBytes, 0, blockSize);
			if(l == blockSize){
				blockCache.put(blockIndex, cacheBytes);
			}else{
				if(l < 0) return -1;
				cacheIt = false;
			}
		}

		// Bytes left from position to the end of the loaded block, e.g. l 512, key 1024, position
		// 1300 gives 236; a short block ending at or before position gives -1.
		ret = l + (int)(key - position);
		if(ret <= 0) return -1;
		if(ret >= len) ret = len;

		System.arraycopy(cacheBytes, (int)(position-key), buf, off, ret);
		// Continues into the next block only when this one was full; a short block means no more
		// data.
		if(ret < len && cacheIt){
			int ret2 = readCached(position+ret, buf, off+ret, len-ret);
			if(ret2>0){
				ret += ret2;
			}
		}
		return ret;
	}
}
