package com.valsalia.sql;

import com.valsalia.codec.ColumnRef;
import com.valsalia.global.ByteConverter;

import java.sql.SQLException;

/**
 * A cursor over a set of row ids. A cursor starts before the first entry, with index at -1.
 * getRowNumber is 1-based, so row number 1 means index 0. The ids may be shared with the cache
 * entry they came from (shared): a subclass copies them before its first change.
 */
public  abstract class Result implements ColumnRef {
    protected boolean   shared;

    protected int   resultMode;

    int index = -1;

    protected Result (boolean shared, int resultMode)  {
        this.shared  = shared;
        this.resultMode      = resultMode;
    }

    public int getCount () {
       return  size ();
    }

    public void beforeFirst () throws SQLException {
        index        = -1;
    }

    /**
     * Moves to one past the last entry, so the next moveBy(-1) lands on the last entry.
     */
    public void afterLast () throws SQLException {
        index   = size ();
    }

    public int getRowNumber () throws SQLException {
        return index + 1;
    }

    /**
     * When the move goes out of range, index is clamped to -1 or to size and false is returned. A
     * later move in the other direction can then come back into range.
     */
    public boolean moveBy (int delta) throws SQLException {
        index   += delta;
        if (index >=0 && index < size ()) {return  true;}
        if (index < 0) { index = -1;}
        else { index = size ();}
        return false;
    }

    // result mode 95 reads the entries in reverse order
    public byte [] readBytes ()throws SQLException  {

        // For example, with size 5 and index 0, mode 95 reads entry 4.
        return  bytesAt ( resultMode != 95 ?  index : size () - 1 - index);
    }

    public long readLong ()throws SQLException  {

        return  longAt ( resultMode != 95 ?  index : size () - 1 - index);
    }

    public int readInt ()throws SQLException  {

        return  intAt ( resultMode != 95 ?  index : size () - 1 - index);
    }

    protected byte [] bytesAt (int r) throws SQLException {
        return  ByteConverter.toBytes (intAt (r));
    }

    /**
     * By default a long widens the int value, so a subclass that holds 64-bit values must override
     * this method.
     */
    protected long longAt (int r) throws SQLException  {
        return  intAt (r);
    }

    protected abstract  int  intAt (int r) throws SQLException ;


    public abstract  void  removeAt (int position ) ;


    public   abstract  void    setBytesAt(int r, byte [] bytes);

    public   abstract  void    addBytes(byte [] buff);

    public abstract  void addInt (int count) ;

    /**
     * Adds the source's row bytes.
     */
    protected  void  loadFrom  (RowSource source) throws  SQLException   {
        addBytes (source.getRowBytes ());
    }
}
