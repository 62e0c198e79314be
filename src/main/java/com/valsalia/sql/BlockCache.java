/*
 * Keeps an optional cache of index nodes keyed by block number, where a node's block number is its
 * file position divided by getBlockUnit. When caching is off the store is null, and every method
 * either does nothing or returns null.
 */
package com.valsalia.sql;

import com.valsalia.global.IntKeyCache;

import java.sql.SQLException;

public abstract class BlockCache extends FieldDefinition
{
    private static final int DEFAULT_BLOCK_SIZE = 400;
    private IntKeyCache blockStore;

    public abstract byte[] readBlock(Object obj, String s)
        throws SQLException;

    protected BlockCache(boolean cacheEnabled)
    {
        if(cacheEnabled)
            blockStore = new IntKeyCache(553, 400);
    }

    protected abstract int getBlockUnit();

    /**
     * Example: with a block unit of 1024, offset 5120 looks up key 5; offsets 5120 to 6143 all
     * share that key.
     */
    public IndexNodeBase lookup(IndexNodeBase index, long blockOffset)
    {
        if(blockStore != null)
        {
            // getBlockUnit must not return zero, or this division throws.
            IndexNodeBase holder = (IndexNodeBase)blockStore.get((int)(blockOffset / (long)getBlockUnit()));
            // A holder cached under another parent object is adopted only when that parent is at the
            // same position as index; otherwise it is treated as a miss.
            if(holder != null && holder.parent != index)
                if(holder.parent.position == index.position)
                    holder.parent = index;
                else
                    holder = null;
            return holder;
        } else
        {
            return null;
        }
    }

    public void putEntry(IndexNodeBase index)
    {
        if(blockStore != null)
            blockStore.put((int)(index.position / (long)getBlockUnit()), index);
    }

    public void removeEntry(IndexNodeBase index)
    {
        if(blockStore != null)
            blockStore.remove((int)(index.position / (long)getBlockUnit()));
    }

    public void removeOffset(long offset){
        if(blockStore != null)
            blockStore.remove((int)(offset / (long)getBlockUnit()));
    }

    public void clearStore()
    {
        if(blockStore != null)
            blockStore.clear();
    }
}
