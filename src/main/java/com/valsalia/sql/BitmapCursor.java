/*
 * Iterates the set bits of a BitSet as row ids. rewind sets position to -1, each hasNext call
 * scans forward to the next set bit, and next and current then give that bit's index as an int or
 * as bytes. The static helpers build new cursors over the intersection of two bitmaps.
 */
package com.valsalia.sql;

import com.valsalia.global.BitSet;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.IntSequence;
import com.valsalia.global.IntSets;

public class BitmapCursor extends CacheEntry {
    protected BitSet source;


    public BitmapCursor (String name, BitSet source) {
        super (name , 0);
        this.source         = source;
    }

    public int getByteLength () {
        return  source.byteLength ();
    }

    public int size ()  {return  source.bitCount ();}

    /**
     * Counts four bytes per int word, so 10 words give 40.
     */
    public int memorySize ()   {return  (source.words () .length << 2);}

    public void rewind () {
        position = -1;
    }

    /**
     * Walks forward to the next set bit. It starts from the current index plus one, so the first
     * call after rewind checks bit 0.
     */
    public boolean hasNext () {
        int []          bits                = source.words ();
        int             size                = source.length ();

        while (true) {
            position ++;
            // Once position reaches the bitmap length, every later call also returns false,
            // because position only grows until rewind.
            if (position >= size) { return false;}
            if (IntSets.getBit (bits, position) == 1) { return  true;}
        }

    }

    public int next () {
        return  position;
    }

    public byte [] current () {
        return  ByteConverter.toBytes (position);
    }

    /**
     * The operator code t is not used: every call returns a new ColumnCursor over this same
     * bitmap.
     */
    public Result forOperator (int t) {
            return  new  ColumnCursor (source, true);
    }

    protected static final BitmapCursor intersect (String name,  BitmapCursor b1, BitmapCursor b2) {
        return   new BitmapCursor (name, BitSet.intersect (b1.source, b2.source));
    }

    protected static final  BitmapCursor intersectWith (String name, BitmapCursor b1, IntSequence b2) {
        return   new BitmapCursor (name, BitSet.intersectWith (b1.source, b2));
    }
}
