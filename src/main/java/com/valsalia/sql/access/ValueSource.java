/*
 * A usage map built from the same page arguments, plus a row cache map and a row counter starting
 * at zero.
 */
package com.valsalia.sql.access;

import com.valsalia.concurrent.EntryReader;
import com.valsalia.global.IntIntMap;

import java.sql.SQLException;

class ValueSource extends UsageMap
{
  IntIntMap rowCache = new IntIntMap(499);
  int rowCounter = 0;

  protected ValueSource(byte pageData[], int offset, PageFile dbFile, EntryReader varValueReader) throws SQLException
  {
    super(pageData, offset, dbFile, varValueReader);
  }
}
