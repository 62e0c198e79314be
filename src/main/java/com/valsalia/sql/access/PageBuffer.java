/*
 * Holds page bytes with slot offsets and lengths sized by row count; readValue makes a reference
 * from three bytes at pageOffset and the byte after.
 */
package com.valsalia.sql.access;

import com.valsalia.global.ByteConverter;

class PageBuffer
{
  
  byte []pageBytes;
  int slotOffsets[];
  int slotLengths[];
  int pageOffset;
  byte scratch[];

  PageBuffer(int nrows)
  {
    slotOffsets = new int[nrows];
    slotLengths = new int[nrows];
  }

  byte[] readValue()
  {
    return Table.makeRef(ByteConverter.readInt(pageBytes, pageOffset, 3), pageBytes[pageOffset + 3] & 0xFF);
  }
}
