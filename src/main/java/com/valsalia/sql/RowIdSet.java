/*
 * Keeps a list of row ids as longs, filled from row sources, events or raw bytes, and sorted when
 * finished. The list may be shared with other holders. Every in-place mutator first checks the
 * inherited shared flag, copies the list before its first change and clears the flag. Changes run
 * under the set's monitor, and the copy constructor holds the source's monitor while it copies.
 */
package com.valsalia.sql;

import com.valsalia.global.ByteConverter;
import com.valsalia.global.LongList;

import java.sql.SQLException;

public class RowIdSet extends AbstractTaskBase
{
   protected transient LongList values;

   public RowIdSet(LongList tmpValues, boolean tmpKeepOrder, int tmpUpdate)
   {
      super(tmpKeepOrder, tmpUpdate);

      values = tmpValues;
   }

   /**
    * Copies every id while holding the source's lock, so the new set owns its list; key order is
    * not kept, and the result mode is taken from the source.
    */
   public RowIdSet(RowIdSet tmpRows)
   {
      super(false, tmpRows.resultMode);

      synchronized(tmpRows)
      {
         values = new LongList(tmpRows.size());
         for(int i = 0; i < tmpRows.size(); ++i)
            values.add(tmpRows.longAt(i));
      }
   }

   public int size()
   {
      return values.size();
   }

   /**
    * Decodes an int from the bytes and adds it through addInt, which does the locking and the
    * copy-on-write.
    */
   public void addBytes(byte[] bytes)
   {
      addInt(ByteConverter.toInt(bytes));
   }

   public synchronized void addInt(int id)
   {
      // copy the shared list before the first change
      if(shared)
      {
         values = new LongList(values);
         shared = false;
      }
      values.add(id);
   }

   public synchronized void appendUnique(int id)
   {
      if(shared)
      {
         values = new LongList(values);
         shared = false;
      }
      values.addUnique(id);
   }

   public synchronized void setBytesAt(int position, byte[] bytes)
   {
      if(shared)
      {
         values = new LongList(values);
         shared = false;
      }
      values.set(position, ByteConverter.toInt(bytes));
   }

   /**
    * Removes the id at position.
    */
   public synchronized void removeAt(int position)
   {
      // Rebuilds the list without the given index rather than editing it in place, so a shared
      // list is never touched. An index outside the list removes nothing.
      LongList rest = new LongList(values.size());
      for(int i = 0; i < values.size(); ++i)
         if(i != position)
            rest.add(values.get(i));
      values = rest;
      shared = false;
   }

   protected long longAt(int tmpRow)
   {
      return values.get(tmpRow);
   }

   protected byte[] bytesAt(int tmpRow)
   {
      return ByteConverter.toBytes(longAt(tmpRow));
   }

   protected int intAt(int tmpRow)
   throws SQLException
   {
      // Narrows the stored long to int, so ids outside the int range wrap around.
      return (int)(longAt(tmpRow));
   }

   protected static final Result intersect(RowIdSet set1, RowIdSet set2)
   {
      // LongList computes the intersection; the result takes set1's result mode and does not keep
      // order.
      return new RowIdSet(LongList.intersect(set1.values, set2.values)
         , false, set1.resultMode);
   }

   protected void handleEvent(PendingRequest result)
   {
      try
      {
         // A DeleteEvent adds its count. Any exception, from the cast or from the add, falls back
         // to treating the request as an UpdateEvent and adding its key bytes.
         addInt(((DeleteEvent)result).count);
      }
      catch(Exception ex)
      {
         addBytes(((UpdateEvent)result).keyBytes);
      }
   }

   protected void loadFrom(RowSource source)
   throws SQLException
   {
      addInt(source.getRowNumber());
   }

   protected synchronized void onFinish()
   {
      if(shared)
      {
         values = new LongList(values);
         shared = false;
      }
      // Sorting happens only after a private copy is ensured, so a shared list is never reordered.
      values.sort();
   }

   protected int runStep(int count, RowSource source)
   throws SQLException
   {
      // Searches only the first count ids for the current row key.
      return values.indexOf(source.getRowNumber(), 0, count);
   }

}
