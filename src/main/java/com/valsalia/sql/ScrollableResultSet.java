/*
 * Navigates and edits a table's rows through a RecordTable backend, with cursor state kept in
 * FixedRecordBuffer objects. Each buffer is also an OffsetAdjuster whose offset is the 1-based
 * current row: 0 means before the first row and the row count plus one means after the last. Its
 * position and count index the rows currently buffered. A move first tries the buffered rows, then
 * a cache of single-row buffers, then the backend. Updates and deletes evict the row from that
 * cache before writing.
 */
package com.valsalia.sql;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.IntObjectMap;
import com.valsalia.global.SQLState;
import com.valsalia.global.SqlDateUtil;
import com.valsalia.sql.common.Column;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class ScrollableResultSet extends BaseTable
{
   /**
    * Copies of single-row buffers loaded in position mode 1, looked up by row number in moveToRow.
    */
   private IntObjectMap rowCache = new IntObjectMap();

   protected ScrollableResultSet(Transaction database
   , String tableId
   , Column columns
   , int rowType, CacheSettings cacheSettings)
   {
      super(database, tableId, columns, rowType, cacheSettings);
   }

   protected RecordTable backend()
   throws SQLException
   {
      return(RecordTable)requireHandle();
   }

   protected boolean isRowAvailable(int pos)
   throws SQLException
   {
      // Negative positions are rejected before any backend lock query.
      if(pos < 0)
         return false;

      return backend().hasLock(pos);
   }

   protected boolean matchKey(Object loader, byte[] pageNumber)
   throws SQLException
   {
      int position = ByteConverter.toInt(pageNumber);
      // A negative decoded position or a failed tryLock answers false without asking the backend.
      // A lock wait that throws also yields false instead of an error.
      if(position < 0 || !tryLock(position))
         return false;

      try
      {
         backend().acquireLock(loader, position, false
            , cacheSettings.timeout);
         return true;
      }
      catch(SQLException ex)
      {
         return false;
      }
   }

   protected boolean matchKeyCached(Object target, byte[] pageNumber)
   throws SQLException
   {
      return backend()
         .releaseIfOwned(target, ByteConverter.toInt(pageNumber));
   }

   public void fetchRows(Vector dirtyRows)
   throws SQLException
   {
      // The vector is filled by the backend only while the handle is not usable; otherwise it is
      // left as passed.
      if(!isHandleUsable())
         backend().fillRows(dirtyRows);
   }

   public ResultSet toResultSet()
   throws SQLException
   {
      // The vector collects rows through fetchRows and is then handed to the backend, which builds
      // the result set under the owner name.
      Vector lobsToRemove = new Vector();
      fetchRows(lobsToRemove);
      return backend().buildResultSet(lobsToRemove, ownerName);
   }

   protected int getRowPosition(FixedRecordBuffer xmlContent)
   throws SQLException
   {
      return((OffsetAdjuster)xmlContent).offset;
   }

   protected void resetRow(FixedRecordBuffer xmlStartMapping)
   {
      ((OffsetAdjuster)xmlStartMapping).offset = 0;
      xmlStartMapping.position = 0;
      xmlStartMapping.count = 0;
   }

   /**
    * After the last row is encoded as the current row count plus one, with an empty buffer.
    */
   protected void positionAfterLast(FixedRecordBuffer xmlStartMapping)
   throws SQLException
   {
      ((OffsetAdjuster)xmlStartMapping).offset = getRowCount(false)  + 1;
      xmlStartMapping.position = 0;
      xmlStartMapping.count = 0;
   }

   protected boolean moveRelative(FixedRecordBuffer xmlStartMapping, int relativeRows)
   throws SQLException
   {
      // Stepping forward onto the last counted row first recounts with getRowCount(true). An error
      // with code 721152 is ignored there, and any other error is rethrown.
      if(relativeRows == 1 && getRowPosition(xmlStartMapping) + 1 == getRowCount(false))
      {
         try
         {
            getRowCount(true);
         }
         catch(SQLException ex)
         {
            if(ex.getErrorCode() != 721152)
               throw ex;
         }
      }

      int newRowPosition = ((OffsetAdjuster)xmlStartMapping).offset + relativeRows;

      // stay inside the rows already buffered when possible
      ((OffsetAdjuster)xmlStartMapping).offset -= xmlStartMapping.position;
      if(newRowPosition < ((OffsetAdjuster)xmlStartMapping).offset + xmlStartMapping.count
      && ((OffsetAdjuster)xmlStartMapping).offset <= newRowPosition)
      {
         xmlStartMapping.position = newRowPosition - ((OffsetAdjuster)xmlStartMapping).offset;
         ((OffsetAdjuster)xmlStartMapping).offset = newRowPosition;
         return true;
      }

      return moveToRow(newRowPosition, xmlStartMapping, xmlStartMapping.fetchMode);
   }

   protected boolean moveToRow(int rowNumber, FixedRecordBuffer tmpResult
   , int positionMode)
   throws SQLException
   {
      // Row numbers below 1 park the cursor before the first row and return false.
      if(rowNumber < 1)
      {
         resetRow(tmpResult);
         return false;
      }

      // getRowCount(true) runs only when tryLock fails, so only then can a row past the end park
      // the cursor after the last row.
      if(!tryLock(rowNumber)
      && rowNumber > getRowCount(true) )
      {
         positionAfterLast(tmpResult);
         return false;
      }

      // A cached copy is copied into tmpResult without touching the backend.
      FixedRecordBuffer rowInfo = (FixedRecordBuffer)rowCache.get(rowNumber);
      if(rowInfo != null)
      {
         tmpResult.copyFrom(rowInfo);
         return true;
      }

      // Only position mode 1 fills the cache, and only when the load produced exactly one row. The
      // copy is a separate buffer, so later moves on tmpResult leave the cached data unchanged.
      if(positionMode == 1)
      {
         boolean closeResult = backend().loadRecordSet(session, rowNumber, tmpResult, positionMode
            , cacheSettings.capacity);
         if(tmpResult.count == 1)
         {
            FixedRecordBuffer copy = backend().getBuffer(this, 1);
            copy.copyFrom(tmpResult);
            // Once the cache holds more than the default size it is cleared whole, not trimmed
            // entry by entry.
            if(rowCache.size() > getDefaultCacheSize())
               rowCache.clear();
            rowCache.put(copy.valueAt(0), copy);
         }

         return closeResult;
      }

      return backend().loadRecordSet(session, rowNumber, tmpResult, positionMode
         , cacheSettings.capacity);
   }

   protected int loadFrom(int[] group, ResultSet aDate)
   throws SQLException
   {
      RecordTable e = backend();
      // The backend is notified before any row is written.
      e.onEvent(this);

      int numRows = 0;
      Object[] rows = new Object[group.length];
      boolean useJavaDay = false;

      // With no calendar set, date values are stored exactly as read.
      Calendar calendar = this.calendar;
      while(aDate.next())
      {
         for(int i = 0; i < group.length; ++i)
         {
            Object value = aDate.getObject(i+1);
            if(value instanceof Date && calendar != null)
            {
               // java.sql.Date and Time each get their own conversion; any other Date, Timestamp
               // included, becomes a timestamp.
               if(value instanceof java.sql.Date)
                  value = SqlDateUtil.utilDateToSqlDate((java.sql.Date)value, calendar, useJavaDay);
               else if(value instanceof Time)
                  value = SqlDateUtil.toSqlTime((Time)value, calendar, useJavaDay);
               else
                  value = SqlDateUtil.toTimestamp((Date)value, calendar, useJavaDay);
            }
            // The same rows array is refilled for each input row and passed to writeRecords again,
            // so each row's values overwrite the previous row's.
            rows[i] = value;
         }
         e.writeRecords(this, group, rows, null, cacheSettings
            , ownerName);
         ++numRows;
      }

      // Returns the number of input rows written; an empty input returns 0.
      return numRows;
   }

   protected int insertRow(int[] group, Object[] tmpResult, Object[] nullIndicator)
   throws SQLException
   {
      return backend()
         .writeRecords(this, group, tmpResult, nullIndicator
            , cacheSettings, ownerName);
   }

   protected boolean updateValues(FixedRecordBuffer rowInfo, int rowNumber, int[] group, Object[] tmpResult
      , Object[] nullIndicators, int[] newRow, boolean useNull)
      throws SQLException
   {
      // Evicting first means the cache can no longer serve the old values once the row has
      // changed.
      evictRow(rowNumber);

      return backend()
         .queryRows(this, rowNumber, rowInfo, group, tmpResult, nullIndicators
         , newRow, useNull, cacheSettings, ownerName);
   }

   protected boolean deleteRowAt(int rowNumber, boolean updating)
   throws SQLException
   {
      evictRow(rowNumber);

      return backend()
         .lockRecords(this, rowNumber, updating, cacheSettings
            , ownerName);
   }

   protected Object getColumnValue(FixedRecordBuffer rowInfo, IndexedFieldDescriptor aEntry
      , int newMode, String aMode)
   throws SQLException
   {
      // An offset of 0 means the cursor is before the first row, so there is no value to return.
      if(getRowPosition(rowInfo) == 0)
         return null;

      try
      {
         // For CHAR and VARCHAR with mode bit 1 set and cache mode 2, the value is decoded afresh
         // on every call and never stored.
         if((newMode & 1) != 0
            && ( aEntry.getSqlType() == Types.VARCHAR
               || aEntry.getSqlType() == Types.CHAR )
            && cacheSettings.mode == 2 )
            return backend()
               .decodeValue(rowInfo.data, rowInfo.position * rowInfo.recordSize
               , rowInfo.lengths[rowInfo.position], aEntry
               , newMode, aMode);

         // Otherwise decoding is lazy: each cell is decoded once, starting at byte position times
         // recordSize. For example, position 3 with 40-byte records starts at byte 120. The loaded
         // flag stops later reads from decoding again.
         if(!rowInfo.loaded[rowInfo.position][aEntry.sourceIndex])
         {
            rowInfo.values[rowInfo.position][aEntry.sourceIndex] =
               backend()
                  .decodeValue(rowInfo.data, rowInfo.position * rowInfo.recordSize
                     , rowInfo.lengths[rowInfo.position]
                     , aEntry, newMode, aMode);
            rowInfo.loaded[rowInfo.position][aEntry.sourceIndex] = true;
         }

         return rowInfo.values[rowInfo.position][aEntry.sourceIndex];
      }
      catch(NullPointerException ex)
      {
         // A NullPointerException during the read is reported as access to a closed table, with
         // code 393216.
         throw SQLState.SQLException("You are trying to access a closed table " + getTableName()
            , 393216);
      }
   }

   protected void onCursorOpen(RowData aCursorId)
   {
      try
      {
         // Failures while recycling the cursor's buffer are ignored.
         backend().recycleBuffer(aCursorId);
      }
      catch(SQLException ex) {}

   }

   protected void evictRow(int rowNumber)
   {
      rowCache.remove(rowNumber);
   }

   protected void clearCache()
   {
      rowCache.clear();
   }

}
