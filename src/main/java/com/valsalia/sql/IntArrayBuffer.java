/*
 * Record buffer with one int slot per row, allocated from the row count; indexes outside that
 * count throw ArrayIndexOutOfBoundsException.
 */
package com.valsalia.sql;

public class IntArrayBuffer extends FixedRecordBuffer
{
   protected int[] intValues;

   protected IntArrayBuffer(int aRowCount, int aGroupIndex, int aMaxRowNumber)
   {
      super(aRowCount, aGroupIndex, aMaxRowNumber);

      intValues = new int[aRowCount];
   }

   protected int valueAt(int index)
   {
      return intValues[index];
   }

   protected void setValueAt(int index, int value)
   {
      intValues[index] = value;
   }

}
