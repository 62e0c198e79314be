package com.valsalia.sql;

import com.valsalia.global.BitSet;
import com.valsalia.global.IntSequence;
import com.valsalia.global.IntSets;

/**
 * A cursor over the positions of set bits in a BitSet, stepping through them in rising order.
 */
public class BitmapCursor extends CacheEntry {
    protected BitSet source;


    public BitmapCursor (String name, BitSet source) {
        // The length is given to CacheEntry in bytes. For example, 64 bits shifted right by 3
        // gives 8.
        super (name , 0,  source.length ()>> 3);
        this.source         = source;
    }

    public int getByteLength () {
        return  source.byteLength ();
    }

    public int getBitCount ()  {return  source.bitCount ();}

    /**
     * Counts 4 bytes per int word. For example, 3 words give 12 bytes.
     */
    public int getByteSize ()   {return  (source.words () .length << 2);}

    public void reset () {
        index = 0;
    }

    /**
     * Walks forward to the next set bit. It starts from the current index plus one, so the first
     * call after reset checks bit 1 and never bit 0.
     */
    public boolean advance () {
        int []          bits                = source.words ();
        int             size                = source.length ();

        while (true) {
            index ++;
            // Once the walk passes the last bit it returns false, and index stays at or past size.
            if (index >= size) { return false;}
            if (IntSets.getBit (bits, index) == 1) { return  true;}
        }

    }

    protected int position () {
        return  index;
    }

    public Result openCursor (int t) {
            return  new  ColumnCursor (source, true);
    }

    /**
     * The result is a new cursor, and both inputs keep their own sources.
     */
    protected static final BitmapCursor intersect (String name,  BitmapCursor b1, BitmapCursor b2) {
        return   new BitmapCursor (name, BitSet.intersect (b1.source, b2.source));
    }

    protected static final  BitmapCursor intersectWith (String name, BitmapCursor b1, IntSequence b2) {
        return   new BitmapCursor (name, BitSet.intersectWith (b1.source, b2));
    }
}
