/*
 * Writable base holding parallel arrays of column type codes and column values.
 */
package com.valsalia.sql;

import com.valsalia.global.BufferWritable;

public abstract class TypedValueArray implements BufferWritable
{
   public int[] columnTypes;
   public Object[] columnValues = null;

}
