package com.valsalia.sql;

/**
 * The values of an index search that covers the leading key columns of an index with one operator:
 * the values are encoded together into the bytes of one key (encodedValues), which the index pages
 * are searched with.
 */
public class EncodedKeyValues extends TypedValueArray
{
   /** The comparison operator of every column (37 for equality). */
   public int type;

   /**
    * The encoded key; null until the index encodes the values. Entry 0 holds the whole key.
    */
   public byte[][] encodedValues;

   /**
    * @param type         the comparison operator
    * @param columnTypes  the key positions of the values
    * @param columnValues one value per key position
    */
   public EncodedKeyValues(int type, int[] columnTypes, Object[] columnValues)
   {
      this.type = type;
      this.columnTypes = columnTypes;
      this.columnValues = columnValues;
   }
}
