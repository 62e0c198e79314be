/*
 * Parses a table's definition from a chain of pages, rebuilds that definition into new pages, and
 * walks, reads, inserts, updates and removes the table's rows and long values.
 * readTableDefinition, called by initialize, fills the column array, the index metadata in
 * checker, the rootPage and valueSource usage maps and the long-value trailer, and the row and
 * index methods rely on that state. Rows are addressed by 4-byte refs (a 3-byte big-endian page,
 * then a row byte), which the seek methods move across the data pages found through rootPage. Row
 * count and auto-number live both in fields and in the header bytes of pageData, and each change
 * is written back with writePartial.
 */
package com.valsalia.sql.access;

import com.valsalia.global.SQLState;
import com.valsalia.sql.ComparisonExpr;
import com.valsalia.sql.TypedValueArray;
import com.valsalia.sql.SerializableValueArray;
import com.valsalia.sql.BitEntry;
import com.valsalia.sql.EncodedKeyValues;
import com.valsalia.sql.QueryResult;
import com.valsalia.codec.RowList;
import com.valsalia.concurrent.ArrayCloser;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.EntryReader;
import com.valsalia.expr.Expression;
import com.valsalia.expr.ExpressionUtil;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.LongList;
import com.valsalia.global.IntIntMap;
import com.valsalia.global.IntList;
import com.valsalia.global.IntObjectMap;
import com.valsalia.global.ObjectIntMap;
import com.valsalia.global.ObjectList;
import com.valsalia.global.RowStatus;
import com.valsalia.global.ValueConverter;

import java.sql.SQLException;

/**
 * The definition image is held in the inherited pageData, which grows to take in continuation
 * pages. The format field selects between two layouts: level zero, with narrower fields and
 * one-byte name lengths, and the other formats, with wider fields and two-byte lengths.
 */
class Table extends AccessPage {
   /**
    * Size of the fixed header that comes before the per-index counters: 43 bytes at level zero and
    * 63 otherwise. These equal the summed field widths in FIELD_LAYOUT_A and FIELD_LAYOUT_B, and
    * they are the offset readTableDefinition's pos has reached just after reading rootPage and
    * valueSource.
    */
   protected static int getFixedOffset(Table table) {
      return isLevelZero(table.format) ? 43 : 63;
   }

   /**
    * Each index takes 8 bytes at level zero and 12 otherwise, the same strides readTableDefinition
    * skips for tableId and keyLength; for example, 3 indexes at level nonzero take 36 bytes.
    */
   protected static int getIndexBytes(Table table) {
      return table.indexCount * (isLevelZero(table.format) ? 8 : 12);
   }

   /**
    * Reads the one-byte type of a column definition by stepping past the header, the index
    * counters and the earlier definitions (18 or 25 bytes each). Example at level zero with 2
    * indexes and column 3: 43 + 16 + 54 + 1 gives offset 114. Here column counts definitions in
    * stored order, not in the ordinal order that readTableDefinition later puts the columns array
    * in.
    */
   protected static int readIndexColumn(Table table, int column) {
      int offset = getFixedOffset(table) + getIndexBytes(table) + column * (isLevelZero(table.format) ? 18 : 25);
      int typeOffset = isLevelZero(table.format) ? 1 : 5;
      return (table.pageData[offset + typeOffset] & 0xFF);
   }

   /**
    * Total size of the column definitions, at 18 bytes each for level zero and 25 otherwise; 4
    * columns at level nonzero give 100.
    */
   protected static int getColumnDefBytes(Table table) {
      return table.columnCount * (isLevelZero(table.format) ? 18 : 25);
   }

   /**
    * Returns the number of bytes taken by the columnCount names that begin at start. Each name is
    * a length prefix (1 byte at level zero, 2 bytes little-endian otherwise) followed by that many
    * bytes. Example at level nonzero with names of 10 and 6 bytes: 2 + 10 + 2 + 6 = 20.
    */
   protected static int skipColumnNames(Table table, int start) {
      int offset = start;

      for(int i = 0; i < table.columnCount; ++i) {
         int nameLength;
         if (isLevelZero(table.format)) {
            nameLength = (table.pageData[offset] & 0xFF);
            ++offset;
         } else {
            nameLength = ByteConverter.readIntLE(table.pageData, offset, 2);
            offset += 2;
         }

         offset += nameLength;
      }

      return offset - start;
   }

   /**
    * Size of the index definition block. Each index takes 39 bytes at level zero and 52 otherwise,
    * which matches what readTableDefinition reads per index: 30 + 4 + 4 + 1 = 39, and 4 + 30 + 4 +
    * 4 + 4 + 6 = 52.
    */
   protected static int getIndexDefBytes(Table table) {
      return table.indexCount * (isLevelZero(table.format) ? 39 : 52);
   }

   /**
    * Size of the index entry block: 20 bytes per entry at level zero (4 + 4 + 1 + 4 + 4 + 2 + 1),
    * or 28 otherwise, where an extra 4-byte field comes before and after each entry.
    */
   protected static int getIndexEntryBytes(Table table) {
      return table.indexEntryCount * (isLevelZero(table.format) ? 20 : 28);
   }

   /**
    * Same walk as skipColumnNames, but over the indexEntryCount index names that follow the index
    * entry block.
    */
   protected static int skipIndexNames(Table table, int start) {
      int offset = start;

      for(int i = 0; i < table.indexEntryCount; ++i) {
         int nameLength;
         if (isLevelZero(table.format)) {
            nameLength = (table.pageData[offset] & 0xFF);
            ++offset;
         } else {
            nameLength = ByteConverter.readIntLE(table.pageData, offset, 2);
            offset += 2;
         }

         offset += nameLength;
      }

      return offset - start;
   }

   /**
    * Size of the long-value trailer, counted back from its end: 10 bytes for each long-value
    * column (a 2-byte ordinal and two 4-byte pointers) plus the 2-byte 65535 terminator. Three
    * long-value columns give 32.
    */
   protected static int getDataStart(Table table) {
      int count = 0;

      for(int i = 0; i < table.columns.length; ++i) {
         if (table.columns[i].longValue) {
            ++count;
         }
      }

      return count * 10 + 2;
   }

   /**
    * recordLimit points just past the trailer's terminator, so recordLimit minus getDataStart is
    * the first trailer entry, and slot steps 10 bytes per entry. The 2 bytes read are the leading
    * field of that entry, its column ordinal. Example: recordLimit 500 and 2 long-value columns
    * put the first entry at 478, so slot 1 reads offset 488.
    */
   protected static int readRowOffset(Table table, int slot) {
      int offset = table.recordLimit - getDataStart(table) + slot * 10;
      return ByteConverter.readIntLE(table.pageData, offset, 2);
   }

   /**
    * Adds to names the name of each index in checker.relations whose key columns include column,
    * skipping any name already in the list. Does nothing when checker is null, that is, when the
    * table has no indexes.
    */
   protected static void addIndexNames(ObjectList names, Table table, int column, String encoding) {
      if (table.checker != null) {
         for(int i = 0; i < table.checker.relations.length; ++i) {
            ColumnInfo info = table.checker.relations[i];
            String name = info.getStringValue(encoding);
            if (names.indexOf(name) < 0) {
               for(int j = 0; j < info.columnIndexes.length; ++j) {
                  if (column == info.columnIndexes[j]) {
                     names.add((Object) name);
                     break;
                  }
               }
            }
         }
      }

   }

   /**
    * With compute false, or once the count is valid, returns the stored rowCount, which starts as
    * the header value. Otherwise it counts live rows on every data page found through
    * nextDataPage, stores the total and marks it valid so later calls skip the walk. The flag is
    * checked again inside the lock, so a thread that waited there finds the count already done.
    */
   protected int getRowCount(EntryReader reader, boolean compute) throws SQLException {
      if (compute && !this.rowCountValid) {
         synchronized(this) {
            if (!this.rowCountValid) {
               int page = 0;
               int count = 0;

               while(true) {
                  page = this.nextDataPage(page, reader);
                  // 8388607 is END_OF_CHAIN, returned when no further data page follows.
                  if (page == 8388607) {
                     this.rowCount = count;
                     this.rowCountValid = true;
                     break;
                  }

                  count += this.getPage(page, reader).countLiveRows();
               }
            }
         }
      }

      return this.rowCount;
   }

   /**
    * Maps a stored ordinal to the column's position in the columns array by a linear scan. An
    * ordinal that no column has means the definition is inconsistent, and the method throws.
    */
   protected int columnIndexByOrdinal(int ordinal) throws SQLException {
      for(int i = 0; i < this.columns.length; ++i) {
         if (this.columns[i].ordinal == ordinal) {
            return i;
         }
      }

      throw SQLState.SQLException("An invalid Access table definition page " + this.pageNumber, 139264);
   }

   /**
    * Passes the page on to the superclass; nothing is parsed until readTableDefinition runs.
    */
   protected Table(AccessPage parent, int pageNumber, byte[] data) throws SQLException {
      super(parent, pageNumber, data);
   }

   /**
    * Parses the definition in a fixed order: check the page, append continuation pages, then
    * header counts, usage maps, per-index counters, column definitions, column names, index column
    * lists, index entries, index names and finally the long-value trailer. The size of each
    * section depends on format, so pos must advance exactly as written; a wrong stride shifts
    * every field read after it. Each inconsistency throws an SQLException with the same state
    * code.
    */
   protected void readTableDefinition(PageFile file, EntryReader reader) throws SQLException {
      this.pageFile = file;
      // getPageType must report 2 for the head page, and each continuation page is checked for 2
      // in byte 0.
      if (this.getPageType() != 2) {
         throw SQLState.SQLException("An invalid Access table definition page " + this.pageNumber, 139264);
      } else {
         switch(this.format) {
         case 0:
            // Level-zero pages must carry two fixed signature bytes at offsets 2 and 3, the same
            // two bytes that writePage writes there.
            if (this.pageData[2] != 86 || this.pageData[3] != 67) {
               throw SQLState.SQLException("An invalid Access table definition page at " + this.pageNumber, 139264);
            }
            break;
         case 1:
         case 2:
         case 3:
            // Formats 1 to 3 store a 2-byte value at offset 2; recordOffset holds that value plus
            // the 8-byte page header.
            this.recordOffset = (short)ByteConverter.readIntLE(this.pageData, 2, 2) + 8;
            break;
         default:
            break;
         }

         // Bytes 4..7 link to the next definition page, and 0 ends the chain.
         int nextPage = ByteConverter.readIntLE(this.pageData, 4, 4);
         this.visitedPages = new IntList(5);

         // the definition may continue on further pages; append them to pageData
         while(nextPage != 0) {
            // A page seen twice would make this loop run forever, so a repeated page number fails.
            // The list is kept as visitedPages, which writeDataPages reuses when it rewrites this
            // definition.
            if (this.visitedPages.contains(nextPage)) {
               throw SQLState.SQLException("An invalid Access table definition page " + nextPage, 139264);
            }

            this.visitedPages.add(nextPage);
            byte[] page = new byte[this.pageSize];
            file.readPageBytes(nextPage, page, reader);
            if (page[0] != 2) {
               throw SQLState.SQLException("Failed to find table definition page " + nextPage, 139264);
            }

            nextPage = ByteConverter.readIntLE(page, 4, 4);
            // Each continuation adds its page minus the 8-byte header, so offsets into pageData
            // read as one contiguous definition. Example: pageSize 4096 and two continuation
            // pages give 4096 + 2*4088 = 12272 bytes.
            this.pageData = ArrayUtil.copyBytesRange(this.pageData, 0, this.pageData.length, this.pageData.length + this.pageSize - 8);
            ArrayUtil.copyBytesInto(page, 8, this.pageData, this.pageData.length - this.pageSize + 8, this.pageSize - 8);
         }

         // Header layout: recordLimit at offset 8, rowCount at 12 or 16, and autoNumber at 16 or
         // 20, for level zero and the other formats. decrementRowCount, incrementRowCount and
         // encodeRowWithAutoNumber write back to these same offsets.
         int pos = 8;
         this.recordLimit = ByteConverter.readIntLE(this.pageData, pos, 4);
         pos += 4;
         if (isLevelNonZero(this.format)) {
            pos += 4;
         }

         this.rowCount = ByteConverter.readIntLE(this.pageData, pos, 4);
         pos += 4;
         this.autoNumber = ByteConverter.readIntLE(this.pageData, pos, 4);
         pos += 4;
         if (isLevelNonZero(this.format)) {
            pos += 16;
         }

         // The header ends at offset 20 at level zero and at 40 otherwise. The byte there must be
         // 78 or 83, or the table is rejected.
         this.pageType = this.pageData[pos];
         switch(this.pageType) {
         case 78:
         case 83:
            ++pos;
            this.nullBitCount = ByteConverter.readIntLE(this.pageData, pos, 2);
            pos += 2;
            this.variableColumnCount = ByteConverter.readIntLE(this.pageData, pos, 2);
            pos += 2;
            this.columnCount = ByteConverter.readIntLE(this.pageData, pos, 2);
            pos += 2;
            this.indexEntryCount = ByteConverter.readIntLE(this.pageData, pos, 4);
            pos += 4;
            this.indexCount = ByteConverter.readIntLE(this.pageData, pos, 4);
            pos += 4;
            // These checks run before any of the counts sizes an array: nullBitCount must cover
            // the variable and total column counts, there must be at least one column, and there
            // can't be fewer index entries than indexes.
            if (this.nullBitCount >= this.variableColumnCount && this.nullBitCount >= this.columnCount && this.indexEntryCount >= this.indexCount && this.columnCount >= 1 && this.indexCount >= 0) {
               // At level zero these two usage maps sit at offsets 35 and 39, and at 55 and 59
               // otherwise; writePage stores its two record pointers at the same offsets.
               this.rootPage = new UsageMap(this.pageData, pos, this.pageFile, reader);
               pos += 4;
               this.valueSource = new ValueSource(this.pageData, pos, this.pageFile, reader);
               pos += 4;
               // One ColumnInfo per index. sequence records where its counters sit in pageData,
               // and a negative tableId or keyLength rejects the page.
               ColumnInfo[] infos = new ColumnInfo[this.indexCount];

               for(int i = 0; i < this.indexCount; ++i) {
                  infos[i] = new ColumnInfo(this);
                  infos[i].sequence = pos;
                  infos[i].tableId = ByteConverter.readIntLE(this.pageData, pos, 4);
                  pos += 4;
                  infos[i].keyLength = ByteConverter.readIntLE(this.pageData, pos, 4);
                  if (infos[i].tableId < 0 || infos[i].keyLength < 0) {
                     throw SQLState.SQLException("An invalid Access table definition page " + this.pageNumber, 139264);
                  }

                  pos += 4;
                  if (isLevelNonZero(this.format)) {
                     pos += 4;
                  }
               }

               // nameIndex is cleared so that findColumnIndex rebuilds its name map from the new
               // columns.
               this.columns = new Column[this.columnCount];
               this.nameIndex = null;

               for(int i = 0; i < this.columnCount; ++i) {
                  this.columns[i] = new Column();
                  // Column definitions are fixed-size records. At level nonzero, a column of type
                  // 1118 sets hasAppendOnlyColumn.
                  ColumnBuffer.readColumnDef(this.format, this.columns[i], this.pageData, pos);
                  if (isLevelZero(this.format)) {
                     pos += 18;
                  } else {
                     pos += 25;
                     if (!this.hasAppendOnlyColumn && this.columns[i].getType() == 1118) {
                        this.hasAppendOnlyColumn = true;
                     }
                  }
               }

               // Names follow the definitions in the same order. Level-zero names are kept as raw
               // bytes and decoded later with the caller's encoding; the others are decoded here
               // by decodeText.
               for(int i = 0; i < this.columnCount; ++i) {
                  int nameLength;
                  if (isLevelZero(this.format)) {
                     nameLength = (this.pageData[pos] & 0xFF);
                     ++pos;
                  } else {
                     nameLength = ByteConverter.readIntLE(this.pageData, pos, 2);
                     pos += 2;
                  }

                  if (isLevelZero(this.format)) {
                     this.columns[i].setColumnName(ArrayUtil.subBytes(this.pageData, pos, nameLength));
                  } else {
                     this.columns[i].setColumnName(decodeText(this.pageData, pos, nameLength, false));
                  }

                  pos += nameLength;
               }

               int[] ordinals = new int[this.columnCount];

               for(int i = 0; i < this.columnCount; ++i) {
                  ordinals[i] = this.columns[i].ordinal;
               }

               // sortIntKeyed is given the ordinals as keys for the columns array. After that,
               // each column's length field is set to its index in columns, and
               // encodeRowWithAutoNumber and buildRowBytes use column.length as that index into
               // cursor arrays.
               ArrayUtil.sortIntKeyed(ordinals, this.columns, 0, this.columnCount);
               this.autoNumberColumn = -1;

               for(int i = 0; i < this.columnCount; ++i) {
                  Column column = this.columns[i];
                  column.length = i;
                  // A column becomes autoNumberColumn only if it reports isAutoNumber and has type
                  // 4; if several do, the last one is kept, and -1 means none.
                  if (column.isAutoNumber() && column.getType() == 4) {
                     this.autoNumberColumn = i;
                  }
               }

               // Each column flagged autoIncrement here is a fixed-area column. When its precision
               // is 0, it gets the next offset in the fixed area; its storage length is added to
               // fixedDataLength, and dataType becomes its rank among these columns. buildRowBytes
               // writes each such value at pos + precision. Example: two such columns of 4 and 8
               // bytes with precision 0 get offsets 0 and 4, and fixedDataLength becomes 12.
               int fixedOffset = 0;
               this.fixedDataLength = 0;
               int fixedIndex = 0;

               for(int i = 0; i < this.columnCount; ++i) {
                  if (this.columns[i].autoIncrement) {
                     if (this.columns[i].precision == 0) {
                        this.columns[i].precision = fixedOffset;
                        fixedOffset += this.columns[i].getStorageLength();
                     }

                     this.fixedDataLength += this.columns[i].getStorageLength();
                     this.columns[i].dataType = fixedIndex++;
                  }
               }

               // Each index lists up to 10 key columns in 3-byte slots: a 2-byte ordinal, then a
               // flag byte whose bit 0 is clear for descending order. The value 65535 ends the
               // list early, but all 30 bytes are skipped either way. Any descending column marks
               // the index dirty, and createCursor then inverts the search keys.
               for(int index = 0; index < this.indexCount; ++index) {
                  if (isLevelNonZero(this.format)) {
                     pos += 4;
                  }

                  IntList columnList = new IntList();
                  boolean[] descending = new boolean[10];

                  for(int k = 0; k < 10; ++k) {
                     int ordinal = ByteConverter.readIntLE(this.pageData, pos + k * 3, 2);
                     if (ordinal == 65535) {
                        break;
                     }

                     columnList.add(this.columnIndexByOrdinal(ordinal));
                     if (((this.pageData[pos + k * 3 + 2] & 0xFF) & 1) == 0) {
                        infos[index].dirty = true;
                        descending[k] = true;
                     }
                  }

                  pos += 30;
                  infos[index].columnIndexes = columnList.toArray();
                  infos[index].descending = new boolean[infos[index].columnIndexes.length];
                  infos[index].columnSizes = new int[infos[index].columnIndexes.length];
                  // keySize is the sum of getDataSize over the key columns; a 4-byte key column
                  // and a 10-byte key column give 14.
                  infos[index].keySize = 0;

                  for(int k = 0; k < infos[index].columnIndexes.length; ++k) {
                     infos[index].descending[k] = descending[k];
                     infos[index].columnSizes[k] = this.columns[infos[index].columnIndexes[k]].getDataSize();
                     infos[index].keySize += infos[index].columnSizes[k];
                  }

                  if (infos[index].columnIndexes.length == 1) {
                     switch(infos[index].type) {
                     case 2:
                        this.columns[infos[index].columnIndexes[0]].unique = true;
                        break;
                     case 4:
                        this.columns[infos[index].columnIndexes[0]].primaryKey = true;
                        break;
                     default:
                        break;
                     }
                  }

                  // The 4 bytes after the slots are read as a usage map; writePage stores the
                  // pointer to the index header record there. Next come position, where writePage
                  // stores the index page number, and typeCode, whose bit 0 later marks unique
                  // indexes.
                  infos[index].writer = new UsageMap(this.pageData, pos, this.pageFile, reader);
                  pos += 4;
                  infos[index].position = ByteConverter.readIntLE(this.pageData, pos, 4);
                  pos += 4;
                  if (isLevelZero(this.format)) {
                     infos[index].typeCode = this.pageData[pos];
                     ++pos;
                  } else {
                     pos += 4;
                     infos[index].typeCode = this.pageData[pos];
                     pos += 6;
                  }
               }

               // Several index entries can point at one index. entryToIndex maps an entry to its
               // index only for the entry that owns that index, while indexEntryToIndex keeps the
               // mapping for every entry so that writePage can write them all back.
               IntIntMap entryToIndex = new IntIntMap(this.indexEntryCount);
               this.indexEntryToIndex = new int[this.indexEntryCount];

               for(int entry = 0; entry < this.indexEntryCount; ++entry) {
                  if (isLevelNonZero(this.format)) {
                     pos += 4;
                  }

                  pos += 4;
                  int index = ByteConverter.readIntLE(this.pageData, pos, 4);
                  this.indexEntryToIndex[entry] = index;
                  pos += 4;
                  infos[index].encodingFlag = this.pageData[pos];
                  boolean flagged = infos[index].encodingFlag != 0;
                  ++pos;
                  // An entry owns its index when its encodingFlag is 0, or when no earlier entry
                  // owns that index yet; only owners set the index type and name. The offset,
                  // length, recordFlags and marker fields are stored for every entry, so the last
                  // entry for an index supplies those values.
                  boolean owning = !flagged || entryToIndex.findValue(index) < 0;
                  if (owning) {
                     entryToIndex.put(entry, index);
                  }

                  infos[index].offset = ByteConverter.readIntLE(this.pageData, pos, 4);
                  pos += 4;
                  infos[index].length = ByteConverter.readIntLE(this.pageData, pos, 4);
                  pos += 4;
                  infos[index].recordFlags = (short)ByteConverter.readIntLE(this.pageData, pos, 2);
                  pos += 2;
                  infos[index].marker = this.pageData[pos];
                  // The type is 4 when bit 0 of the marker byte is set, else 2 when bit 0 of
                  // typeCode is set, else 1.
                  if (owning) {
                     if ((this.pageData[pos] & 1) != 0) {
                        infos[index].type = 4;
                     } else if ((infos[index].typeCode & 1) != 0) {
                        infos[index].type = 2;
                     } else {
                        infos[index].type = 1;
                     }
                  }

                  ++pos;
                  if (isLevelNonZero(this.format)) {
                     pos += 4;
                  }
               }

               // Index names follow in entry order. Names of entries that don't own an index are
               // skipped over and not stored.
               for(int entry = 0; entry < this.indexEntryCount; ++entry) {
                  int nameLength;
                  if (isLevelZero(this.format)) {
                     nameLength = (this.pageData[pos] & 0xFF);
                     ++pos;
                  } else {
                     nameLength = ByteConverter.readIntLE(this.pageData, pos, 2);
                     pos += 2;
                  }

                  int index = entryToIndex.find(entry);
                  if (index >= 0) {
                     if (isLevelZero(this.format)) {
                        infos[index].setIndexName(ArrayUtil.subBytes(this.pageData, pos, nameLength));
                     } else {
                        infos[index].setIndexName(decodeText(this.pageData, pos, nameLength, false));
                     }
                  }

                  pos += nameLength;
               }

               // checker stays null for a table without indexes; readRowValue, writeRow and
               // updateRowInPlace test for null before using it.
               if (infos.length != 0) {
                  this.checker = new FieldChecker(infos, this, reader);
               }

               // The long-value trailer is a run of 10-byte entries (a 2-byte ordinal, a usage map
               // and a value source), ended by 65535. Each column named there must be a long-value
               // column. It receives its usageMap and source, which allocatePage uses when it
               // picks pages for that column's values.
               while(true) {
                  int ordinal = ByteConverter.readIntLE(this.pageData, pos, 2);
                  pos += 2;
                  if (ordinal == 65535) {
                     // the definition writers count back from the end of the trailer
                     this.recordLimit = pos;
                     return;
                  }

                  int column = this.columnIndexByOrdinal(ordinal);
                  if (!this.columns[column].longValue) {
                     throw SQLState.SQLException("An invalid Access table definition page " + this.pageNumber, 139264);
                  }

                  this.columns[column].usageMap = new UsageMap(this.pageData, pos, this.pageFile, reader);
                  pos += 4;
                  this.columns[column].source = new ValueSource(this.pageData, pos, this.pageFile, reader);
                  pos += 4;
               }
            } else {
               throw SQLState.SQLException("An invalid Access table definition page " + this.pageNumber, 139264);
            }
         // Any other page type ends up here. The 78/83 case never falls through, because it either
         // returns or throws.
         default:
            throw SQLState.SQLException("An unknown Access database page " + this.pageNumber, 139264);
         }
      }
   }

   /**
    * Builds a complete new definition image in a stream and stores it on newly allocated pages.
    * Along the way it creates two empty records for the table, a new index page and header record
    * for each index, and two empty records for each long-value column. The row count starts at 0,
    * and autoNumber is kept unless resetAutoNumber is set. The stream follows the order that
    * readTableDefinition parses, so any field added here needs the matching stride there.
    */
   protected void writePage(int entry, PageFile file, EntryReader reader, CacheSettings settings, IndexCache cache, boolean resetAutoNumber) throws SQLException {
      GrowableByteArrayStream out = new GrowableByteArrayStream(file.pageSize);
      // Byte 0 copies this page's type and byte 1 is 1. Then come two format bytes: the level-zero
      // signature checked on read, or a 2-byte value for formats 1 to 3.
      out.writeByte(this.pageData[0]);
      out.writeByte((byte)1);
      switch(file.format) {
      case 0:
         out.writeByte((byte)86);
         out.writeByte((byte)67);
         break;
      case 1:
      case 2:
      case 3:
         out.writeShortLE(4025);
         break;
      default:
         break;
      }

      // The next-page link is left at 0 here; writeDataPages fills it in.
      out.writeIntLE(0);
      // Bytes 8..11 get the fixed header size, 43 or 63, but writeDataPages later overwrites them
      // in the head page.
      switch(file.format) {
      case 0:
         out.writeIntLE(43);
         break;
      case 1:
      case 2:
      case 3:
         out.writeIntLE(63);
         break;
      default:
         break;
      }

      // At level nonzero, the 4 bytes that readTableDefinition skips after recordLimit hold 1625,
      // the value of defaultLanguage.
      if (isLevelNonZero(file.format)) {
         out.writeIntLE(1625);
      }

      // rowCount and autoNumber, at offsets 12/16 or 16/20 as they are read back.
      out.writeIntLE(0);
      out.writeIntLE(resetAutoNumber ? 0 : this.autoNumber);
      // These are the 16 bytes that readTableDefinition skips at level nonzero.
      if (isLevelNonZero(file.format)) {
         out.writeIntLE(1);
         out.writeIntLE(0);
         out.writeIntLE(0);
         out.writeIntLE(0);
      }

      // The counts go where readTableDefinition checks them: nullBitCount, variableColumnCount and
      // columnCount take 2 bytes each, and the two index counts take 4 bytes each.
      out.writeByte((byte)this.pageType);
      out.writeShortLE(this.nullBitCount);
      out.writeShortLE(this.variableColumnCount);
      out.writeShortLE(this.columnCount);
      out.writeIntLE(this.indexEntryCount);
      out.writeIntLE(this.indexCount);
      // Placeholder for the rootPage pointer at offset 35 or 55, overwritten below once the first
      // empty record exists. At level zero the stream reaches 35 as 1+1+2+4+4+4+4+1+2+2+2+4+4.
      out.writeIntLE(0);
      byte[] emptyRecord = new byte[isLevelZero(file.format) ? 133 : 69];
      // Pointers stored in the definition use a different layout from refs: the row byte comes
      // first, then the page as 3 little-endian bytes. Example: page 258, row 5 gives {5, 2, 1,
      // 0}, while makeRef gives {0, 1, 2, 5}.
      PageLoader firstPage = getPageForWrite(emptyRecord.length, (PageLoader)null, (Table)null, file, reader);
      byte[] firstRef = firstPage.insertRecord(emptyRecord, false, file, reader);
      byte[] pointer = new byte[4];
      ByteConverter.writeIntLE(getRowOffset(firstRef), pointer, 0, 1);
      ByteConverter.writeIntLE(toPageNumber(firstRef), pointer, 1, 3);
      ArrayUtil.copyBytesTo(pointer, out.getBuffer(), isLevelZero(file.format) ? 35 : 55);
      out.writeIntLE(0);
      // The second empty record, for valueSource, goes on the same page as the first while that
      // page still has room.
      PageLoader secondPage = getPageForWrite(emptyRecord.length, firstPage, (Table)null, file, reader);
      byte[] secondRef = secondPage.insertRecord(emptyRecord, false, file, reader);
      ByteConverter.writeIntLE(getRowOffset(secondRef), pointer, 0, 1);
      ByteConverter.writeIntLE(toPageNumber(secondRef), pointer, 1, 3);
      ArrayUtil.copyBytesTo(pointer, out.getBuffer(), isLevelZero(file.format) ? 39 : 59);

      // Zeroed per-index counters, 8 or 12 bytes each, as getIndexBytes expects.
      for(int i = 0; i < this.indexCount; ++i) {
         out.writeIntLE(0);
         out.writeIntLE(0);
         if (isLevelNonZero(file.format)) {
            out.writeIntLE(0);
         }
      }

      // Column definitions are rebuilt field by field. The widths add up to 18 at level zero
      // (1+2+2+2+2+1+1+2+1+2+2) and 25 otherwise (1+4+2+2+2+1+1+2+1+1+4+2+2), the strides
      // readTableDefinition advances by.
      for(int i = 0; i < this.columnCount; ++i) {
         Column column = this.columns[i];
         out.writeByte(column.flags);
         if (isLevelNonZero(file.format)) {
            out.writeIntLE(1625);
         }

         out.writeShortLE(column.ordinal);
         out.writeShortLE(column.maxLength);
         out.writeShortLE(column.displaySize);
         if (isLevelZero(file.format)) {
            out.writeShortLE(0);
            // Columns of type 2 or 3 write their own data and flag bytes; every other type writes
            // 4 and 8.
            out.writeByte(column.getType() != 2 && column.getType() != 3 ? 4 : column.getDataByte());
            out.writeByte(column.getType() != 2 && column.getType() != 3 ? 8 : column.getFlagByte());
            out.writeShortLE(43011);
         } else {
            out.writeByte(column.getType() != 2 && column.getType() != 3 ? 4 : column.getDataByte());
            out.writeByte(column.getType() != 2 && column.getType() != 3 ? 8 : column.getFlagByte());
            out.writeShortLE(0);
         }

         out.writeByte(column.kind);
         if (isLevelNonZero(file.format)) {
            // options packs readOnly into bit 0 and indexed into bit 5.
            byte options = 0;
            if (column.readOnly) {
               options = (byte)(options | 1);
            }

            if (column.indexed) {
               options = (byte)(options | 32);
            }

            out.writeByte(options);
            out.writeIntLE(0);
         }

         // precision carries the fixed-area offset set during parsing, and the storage length
         // follows it.
         out.writeShortLE(column.precision);
         out.writeShortLE(column.getStorageLength());
      }

      // Column names are written in array order, with a one-byte length at level zero and a
      // two-byte length otherwise, as they are read back.
      for(int i = 0; i < this.columnCount; ++i) {
         String name = this.columns[i].getColumnName();
         Object value = null;
         byte[] encoded;
         if (isLevelZero(file.format)) {
            encoded = ValueConverter.toByteArray(name, settings.encoding);
            out.writeByte((byte)encoded.length);
         } else {
            encoded = encodeText(name);
            out.writeShortLE((short)encoded.length);
         }

         out.write(encoded);
      }

      // headerPage carries over from one index to the next, so index header records share a data
      // page while it has room.
      PageLoader headerPage = null;

      for(int i = 0; i < this.indexCount; ++i) {
         if (isLevelNonZero(file.format)) {
            out.writeIntLE(1923);
         }

         ColumnInfo info = this.checker.relations[i];

         // Each key column slot holds its ordinal, then 0 for descending or 1 for ascending. The
         // unused slots up to 10 are filled with 65535 and 0, which gives the 30 bytes that are
         // read back.
         for(int j = 0; j < info.columnIndexes.length; ++j) {
            out.writeShortLE(this.columns[info.columnIndexes[j]].ordinal);
            out.writeByte((byte)(info.descending[j] ? 0 : 1));
         }

         for(int j = info.columnIndexes.length; j < 10; ++j) {
            out.writeShortLE(-1);
            out.writeByte((byte)0);
         }

         // Every index gets a freshly allocated index page and a header record pointing at it.
         // Headers share a page while it has room, and a new page is taken once it is full.
         byte[] indexImage = IndexPage.buildPage(file, (byte)4, 0, 0, 0, 0, (short)0);
         int indexPage = file.allocatePage(reader);
         file.writePageBytes(indexPage, indexImage, reader);
         byte[] header = buildHeader(file, indexPage);
         // Same room test as getPageForWrite: space for the header plus a 2-byte slot, and fewer
         // than 255 rows.
         if (headerPage == null || headerPage.freeSpace < header.length + 2 || headerPage.rowCount >= 255) {
            headerPage = getPageForWrite(header.length, headerPage, (Table)null, file, reader);
         }

         byte[] headerRef = headerPage.insertRecord(header, false, file, reader);
         int rowOffset = getRowOffset(headerRef);
         int pageNumber = toPageNumber(headerRef);
         byte[] headerPointer = new byte[4];
         headerPointer[0] = (byte)rowOffset;
         ByteConverter.writeIntLE(pageNumber, headerPointer, 1, 3);
         // The header pointer and indexPage land where readTableDefinition reads writer and
         // position.
         out.write(headerPointer);
         out.writeIntLE(indexPage);
         if (isLevelNonZero(file.format)) {
            out.writeIntLE(0);
         }

         out.writeByte(info.typeCode);
         if (isLevelNonZero(file.format)) {
            out.writeByte((byte)0);
            out.writeIntLE(0);
         }
      }

      // stream positions of index lengths, keyed by the length value
      IntObjectMap positions = new IntObjectMap(32);

      // Index entries are written back in stored order. indexEntryToIndex gives each entry's
      // index, and its offset, length, recordFlags and marker come from that index's ColumnInfo,
      // so entries sharing an index write the same values.
      for(int i = 0; i < this.indexEntryCount; ++i) {
         if (isLevelNonZero(file.format)) {
            out.writeIntLE(1923);
         }

         out.writeIntLE(i);
         out.writeIntLE(this.indexEntryToIndex[i]);
         ColumnInfo info = this.checker.relations[this.indexEntryToIndex[i]];
         out.writeByte(info.encodingFlag);
         out.writeIntLE(info.offset);
         if (info.length != 0) {
            // Positions of nonzero lengths are grouped by value so that, once the definition's
            // page number is known, cache.flush can be given absolute file offsets. Example:
            // definitionPage 12, pageSize 4096 and stream position 200 give 49352.
            IndexCache.addEntry(positions, info.length, out.size());
         }

         out.writeIntLE(info.length);
         out.writeShortLE(info.recordFlags);
         out.writeByte(info.marker);
         if (isLevelNonZero(file.format)) {
            out.writeIntLE(0);
         }
      }

      // Index names are cut to 128 bytes. Level zero encodes them with settings.encoding and the
      // other formats with encodeText.
      for(int i = 0; i < this.indexEntryCount; ++i) {
         ColumnInfo info = this.checker.relations[this.indexEntryToIndex[i]];
         Object value = null;
         byte[] encoded;
         if (isLevelZero(file.format)) {
            encoded = ValueConverter.toByteArray(info.getStringValue(settings.encoding), settings.encoding);
            if (encoded.length > 128) {
               encoded = ArrayUtil.subBytes(encoded, 0, 128);
            }

            out.writeByte((byte)encoded.length);
         } else {
            encoded = encodeText(info.getStringValue(settings.encoding));
            if (encoded.length > 128) {
               encoded = ArrayUtil.subBytes(encoded, 0, 128);
            }

            out.writeShortLE((short)encoded.length);
         }

         out.write(encoded);
      }

      // The long-value trailer, its 65535 terminator and 8 zero bytes close the stream.
      writeLongValuePages(out, secondPage, file, this.columns, reader, settings);
      out.writeShortLE(-1);
      out.writeInt(0);
      out.writeInt(0);
      // With table null and page -1, writeDataPages allocates every page and returns the head page
      // number.
      int definitionPage = writeDataPages((Table)null, -1, out.toByteArray(), file, reader, settings.encoding);
      if (positions.size() != 0) {
         int[] keys = positions.keys();

         for(int i = 0; i < keys.length; ++i) {
            LongList offsets = (LongList)positions.get(keys[i]);

            for(int j = 0; j < offsets.size(); ++j) {
               cache.write(definitionPage * (long) file.pageSize + offsets.get(j), keys[i], reader);
            }
         }
      }

      // entry & ~0xffffff keeps the top 8 bits of entry and puts definitionPage in the low 24
      // bits: entry 0x05000010 with definitionPage 12 gives 0x0500000C.
      cache.flush(entry, entry & ~0xffffff | definitionPage, reader);
   }

   /**
    * Decodes the names of an index's key columns, in key order.
    */
   protected String[] getIndexColumnNames(ColumnInfo info, String encoding) {
      String[] names = new String[info.columnIndexes.length];

      for(int i = 0; i < names.length; ++i) {
         names[i] = this.columns[info.columnIndexes[i]].decodeColumnName(encoding);
      }

      return names;
   }

   /**
    * The owned-pages map of a table can also list pages that are not its data pages (long value
    * pages, whose owner field reads "LVAL"): only data pages (type 1) whose owner field (bytes 4..7)
    * is this definition page hold rows.
    */
   private boolean isOwnDataPage(int page, EntryReader reader) throws SQLException {
      byte[] bytes = this.pageFile.readPage(page, reader);
      return bytes[0] == PAGE_DATA && ByteConverter.readIntLE(bytes, 4, 4) == this.pageNumber;
   }

   /**
    * @return the first data page of this table after page, or END_OF_CHAIN
    */
   protected int nextDataPage(int page, EntryReader reader) throws SQLException {
      // findNextSet gives the next page marked in rootPage. Pages that fail isOwnDataPage are
      // passed over until one passes or END_OF_CHAIN comes back, and each candidate is read from
      // the file for that check.
      do {
         page = this.rootPage.findNextSet(page, this.pageFile, reader);
      } while (page != END_OF_CHAIN && !this.isOwnDataPage(page, reader));
      return page;
   }

   /**
    * @return the last data page of this table before page, or 0
    */
   protected int prevDataPage(int page, EntryReader reader) throws SQLException {
      // Mirror of nextDataPage, moving downward until it reaches a data page of this table or
      // NULL_PAGE.
      do {
         page = this.rootPage.findPrevSet(page, this.pageFile, reader);
      } while (page != NULL_PAGE && !this.isOwnDataPage(page, reader));
      return page;
   }

   /**
    * Returns the loader for the first data page after page, or null at END_OF_CHAIN; readLastRef,
    * readRows and pack step through pages with it.
    */
   protected PageLoader nextPage(int page, EntryReader reader) throws SQLException {
      int next = this.nextDataPage(page, reader);
      if (next == 8388607) {
         return null;
      } else {
         return this.getPage(next, reader);
      }
   }

   /**
    * Loads the page as a data page of this table through PageFile.loadDataPage, holding the
    * table's lock.
    */
   protected synchronized PageLoader getPage(int page, EntryReader reader) throws SQLException {
      return PageFile.loadDataPage(page, this, this.pageFile, reader);
   }

   /**
    * Fills the count fields of a header template and hands it to AccessDatabase.packFields. The
    * templates hold {width, value} pairs whose widths add up to 43 and 63, the fixed header sizes.
    * The five counts sit at fields 9 to 13 of A or 11 to 15 of B, in the order readTableDefinition
    * reads them. The static arrays are written in place, so one call's values stay until the next
    * call. Example: 6 columns of which 4 are fixed give 6, 2 and 6.
    */
   protected static byte[] buildFlagBytes(PageFile file, int columnCount, int fixedCount, int indexCount) {
      int[][] layout = isLevelZero(file.format) ? FIELD_LAYOUT_A : FIELD_LAYOUT_B;
      int field = isLevelNonZero(file.format) ? 11 : 9;
      layout[field++][1] = columnCount;
      layout[field++][1] = columnCount - fixedCount;
      layout[field++][1] = columnCount;
      layout[field++][1] = indexCount;
      layout[field++][1] = indexCount;
      return AccessDatabase.packFields(layout);
   }

   /**
    * Index header record. It has the same size as the empty records (133 or 69 bytes), with the
    * index page number in bytes 1..4 and 1 in byte 5.
    */
   protected static byte[] buildHeader(AccessPage page, int pageNumber) {
      byte[] header = new byte[isLevelZero(page.format) ? 133 : 69];
      ByteConverter.writeIntLE(pageNumber, header, 1, 4);
      header[5] = 1;
      return header;
   }

   /**
    * For each long-value column, writes the 10-byte trailer entry that readTableDefinition reads:
    * the ordinal and pointers to two new empty records. page is carried from column to column so
    * that records fill one data page until it is full; the last page used is not passed back to
    * the caller.
    */
   protected static void writeLongValuePages(GrowableByteArrayStream out, PageLoader page, PageFile file, Column[] columns, EntryReader reader, CacheSettings settings) throws SQLException {
      for(int i = 0; i < columns.length; ++i) {
         Column column = columns[i];
         if (column.longValue) {
            byte[] pointer = new byte[4];
            byte[] emptyRecord = new byte[isLevelZero(file.format) ? 133 : 69];
            out.writeShortLE((short)column.ordinal);
            PageLoader firstPage = getPageForWrite(emptyRecord.length, page, (Table)null, file, reader);
            byte[] firstRef = firstPage.insertRecord(emptyRecord, false, file, reader);
            ByteConverter.writeIntLE(getRowOffset(firstRef), pointer, 0, 1);
            ByteConverter.writeIntLE(toPageNumber(firstRef), pointer, 1, 3);
            out.write(pointer);
            page = getPageForWrite(emptyRecord.length, firstPage, (Table)null, file, reader);
            byte[] secondRef = page.insertRecord(emptyRecord, false, file, reader);
            ByteConverter.writeIntLE(getRowOffset(secondRef), pointer, 0, 1);
            ByteConverter.writeIntLE(toPageNumber(secondRef), pointer, 1, 3);
            out.write(pointer);
         }
      }

   }

   /**
    * Splits a definition image across a chain of pages and returns the head page number. The guard
    * rejects a negative page with a table, a positive page without one, and a positive page other
    * than the table's own. Each continuation page has type byte 2, then 1, and the next page
    * number in bytes 4..7, with 8 header bytes before its chunk.
    */
   protected static int writeDataPages(Table table, int page, byte[] data, PageFile file, EntryReader reader, String encoding) throws SQLException {
      if (page < 0 && table != null || page > 0 && table == null || page > 0 && page != table.pageNumber) {
         throw SQLState.SQLException("call parameter error ", 217353);
      }

      int written = 0;
      int nextPage = 0;
      int chunkSize = file.pageSize - 8;
      boolean first = true;
      int totalLength = data.length - 8;
      int reused = 0;
      IntList pages = null;
      if (table != null) {
         pages = table.visitedPages;
      }

      // the tail of the data goes to continuation pages, the head to the given page
      while(data.length > file.pageSize) {
         int chunkFlag = 1;
         byte[] chunk = new byte[file.pageSize];
         chunk[0] = 2;
         chunk[1] = 1;
         int last = data.length - 1;
         int chunkIndex = 0;
         // Chunks are cut from the end so that each chunk already knows its successor's page.
         // Example with pageSize 4096 (chunkSize 4088) and 10000 bytes: the first pass takes
         // start 8184 and length 1816, the second takes start 4096 and length 4088, and 4096 bytes
         // remain for the head page.
         int start = file.pageSize + (last - file.pageSize) / chunkSize * chunkSize;
         int length = last - start + 1;
         ArrayUtil.copyBytesInto(data, start, chunk, 8, length);
         ByteConverter.writeIntLE(nextPage, chunk, 4, 4);
         if (first) {
            // Only the final chunk, which is written first, stores pageSize minus its used length
            // in bytes 2..3.
            ByteConverter.writeIntLE(file.pageSize - length, chunk, 2, 2);
            first = false;
         }

         // Continuation pages are reused in chain order while visitedPages still has them. Further
         // chunks, and every chunk when page is -1, get new pages.
         if (page >= 0 && pages.size() > reused) {
            nextPage = pages.get(reused);
         } else {
            nextPage = file.allocatePage(reader);
         }

         file.writePageBytes(nextPage, chunk, reader);
         // data shrinks to the part not yet written, so the loop ends once the rest fits on one
         // page.
         data = ArrayUtil.subBytes(data, 0, start);
         ++reused;
      }

      // The head page starts with the first pageSize bytes of the image and links to the first
      // continuation. At level nonzero it also stores its free space in bytes 2..3.
      byte[] head = new byte[file.pageSize];
      ArrayUtil.copyBytesTo(data, head, 0);
      ByteConverter.writeIntLE(nextPage, head, 4, 4);
      if (isLevelNonZero(file.format)) {
         ByteConverter.writeIntLE(file.pageSize - data.length, head, 2, 2);
      }

      // Bytes 8..11 get the total length minus 8. readTableDefinition sets recordLimit just past
      // the 65535 terminator of the long-value trailer; readRowOffset relies on that.
      ByteConverter.writeIntLE(totalLength, head, 8, 4);
      if (page == -1) {
         page = file.allocatePage(reader);
      }

      file.writePageBytes(page, head, reader);
      return page;
   }

   /**
    * Returns a data page with room for size bytes plus a 2-byte slot and fewer than 255 rows. It
    * tries, in order: current, each distinct index writer page, the table's rootPage page, its
    * valueSource page, and finally a new empty page. Without a table, only current or a new page
    * is tried. Example: size 69 needs at least 71 free bytes.
    */
   protected static PageLoader getPageForWrite(int size, PageLoader current, Table table, PageFile file, EntryReader reader) throws SQLException {
      size += 2;
      if (current != null && current.freeSpace >= size && current.rowCount < 255) {
         return current;
      } else {
         FieldChecker checker = null;
         if (table != null) {
            checker = table.checker;
         }

         Object value = null;
         // checked holds the writer pages already tried, so indexes that share a page load it only
         // once.
         IntList checked = new IntList(5);
         byte[] newPage = new byte[file.pageSize];

         for(int i = 0; checker != null && i < checker.relations.length; ++i) {
            int writerPage = checker.relations[i].writer.pageNumber;
            if (!checked.contains(writerPage)) {
               checked.add(writerPage);
               PageLoader page = PageFile.loadDataPage(writerPage, table, file, reader);
               if (page.freeSpace >= size && page.rowCount < 255) {
                  return page;
               }
            }
         }

         if (table != null) {
            PageLoader page = PageFile.loadDataPage(table.rootPage.pageNumber, table, file, reader);
            if (page.freeSpace >= size && page.rowCount < 255) {
               return page;
            }

            if (table.valueSource.pageNumber != table.rootPage.pageNumber) {
               PageLoader sourcePage = PageFile.loadDataPage(table.valueSource.pageNumber, table, file, reader);
               if (sourcePage.freeSpace >= size && sourcePage.rowCount < 255) {
                  return sourcePage;
               }
            }
         }

         newPage[0] = 1;
         newPage[1] = 1;
         // A fresh data page starts as type 1 with free space pageSize-10 at level zero or
         // pageSize-14 otherwise; 4096 gives 4086 or 4082.
         ByteConverter.writeIntLE(isLevelZero(file.format) ? file.pageSize - 10 : file.pageSize - 14, newPage, 2, 2);
         int allocated = file.allocatePage(reader);
         file.writePageBytes(allocated, newPage, reader);
         return PageFile.loadDataPage(allocated, file, file, reader);
      }
   }

   /**
    * Chooses the page for a new record of size bytes (plus a 2-byte slot) from the column's or the
    * table's value-source map. source.rowCounter remembers the last page chosen and
    * source.rowCache the last known free space of each page. Pages found full (255 rows or fewer
    * than 6 free bytes) are removed from the map; when no page has room, a new page is allocated
    * and marked in both maps. Example: size 100 needs 102 free bytes, so a page with 80 free is
    * cached as 80 and passed over.
    */
   private static int allocatePage(int size, Column column, Table table, EntryReader reader) throws SQLException {
      size += 2;
      boolean forColumn = column != null;
      UsageMap usageMap;
      ValueSource source;
      if (forColumn) {
         usageMap = column.usageMap;
         source = column.source;
      } else {
         usageMap = table.rootPage;
         source = table.valueSource;
      }

      int page = source.rowCounter;
      if (forColumn) {
         // Long values start their search at page 0 when they fit on one page (2032 or 4076 bytes,
         // including the slot), and otherwise at END_OF_CHAIN. Either way, the remembered page is
         // not tried first.
         page = size <= (isLevelZero(table.format) ? 2032 : 4076) ? 0 : 8388607;
      } else if (page > 0) {
         PageLoader loader = table.getPage(page, reader);
         if (loader.rowCount != 255 && loader.freeSpace >= 6) {
            source.rowCache.put(page, loader.freeSpace);
            if (loader.freeSpace >= size) {
               return page;
            }
         } else {
            UsageMap.setPageUsed(page, false, source, table.pageFile, reader);
            source.rowCache.put(page, 0);
         }
      }

      while(true) {
         page = source.findNextSet(page, table.pageFile, reader);
         if (page == 8388607) {
            page = table.pageFile.allocatePage(reader);
            table.pageFile.writePageBytes(page, PageLoader.newPageImage(table, forColumn), reader);
            UsageMap.setPageUsed(page, true, usageMap, table.pageFile, reader);
            UsageMap.setPageUsed(page, true, source, table.pageFile, reader);
            break;
         }

         // When verifyCommitTag is false, a cached free size smaller than needed skips the page
         // without loading it; otherwise every candidate page is loaded.
         if (!table.pageFile.source.verifyCommitTag()) {
            int knownFree = source.rowCache.find(page);
            if (knownFree >= 0 && knownFree < size) {
               continue;
            }
         }

         PageLoader loader = table.getPage(page, reader);
         if (loader.rowCount == 255 || loader.freeSpace < 6) {
            UsageMap.setPageUsed(page, false, source, table.pageFile, reader);
            source.rowCache.put(page, 0);
            continue;
         }

         source.rowCache.put(page, loader.freeSpace);
         if (loader.freeSpace >= size) {
            break;
         }
      }

      // rowCounter is updated for column searches too, though only table searches read it back.
      source.rowCounter = page;
      return page;
   }

   /**
    * Finds a column by name through nameIndex, which is built once from names decoded without an
    * encoding and sized at four times the column count. At level zero with an encoding given, a
    * miss falls back to a case-insensitive scan of names decoded with that encoding. A negative
    * result means no column matched.
    */
   protected synchronized int findColumnIndex(String name, String encoding) {
      int index;
      synchronized(this) {
         if (this.nameIndex == null) {
            this.nameIndex = new ObjectIntMap(this.columns.length << 2, true);

            for(int i = 0; i < this.columns.length; ++i) {
               this.nameIndex.put(this.columns[i].decodeColumnName((String)null), i);
            }
         }

         index = this.nameIndex.get(name);
      }

      if (index < 0 && isLevelZero(this.format) && encoding != null) {
         for(int i = 0; i < this.columns.length; ++i) {
            if (name.equalsIgnoreCase(this.columns[i].decodeColumnName(encoding))) {
               return i;
            }
         }
      }

      return index;
   }

   /**
    * Returns null when findColumnIndex finds no column.
    */
   protected synchronized Column findColumn(String name, String encoding) throws SQLException {
      int index = this.findColumnIndex(name, encoding);
      return index >= 0 ? this.columns[index] : null;
   }

   /**
    * Reads the first three bytes of a ref as a big-endian page number. Values above END_OF_CHAIN
    * come back negated, so findRowRef treats them as before the first row and readRowValue returns
    * null for them. Example: {0, 1, 2, 5} gives 258, {127, -1, -1, 0} gives 8388607, and a first
    * byte of 128 gives -8388608. A null or short ref gives 0.
    */
   protected static int toPageNumber(byte[] ref) {
      if (ref != null && ref.length >= 4) {
         int page = (ref[2] & 255) + ((ref[1] & 255) << 8) + ((ref[0] & 255) << 16);
         if (page > 8388607) {
            page = -page;
         }

         return page;
      } else {
         return 0;
      }
   }

   /**
    * The row number from byte 3, 0 to 255; a null or short ref gives 0.
    */
   protected static int getRowOffset(byte[] ref) {
      return ref != null && ref.length >= 4 ? ref[3] & 255 : 0;
   }

   /**
    * Inverse of toPageNumber and getRowOffset for pages up to 0xFFFFFF: makeRef(258, 5) is {0, 1,
    * 2, 5}.
    */
   protected static byte[] makeRef(int page, int row) {
      return new byte[]{(byte)(page >>> 16), (byte)(page >>> 8), (byte)page, (byte)row};
   }

   /**
    * Moves from ref by distance live rows, forward when distance is positive and backward when
    * negative. From a ref before the first row, distance 1 gives the first live row and distance 0
    * or less gives EMPTY_REF. From a ref at or past END_OF_CHAIN, distance 0 or more gives
    * END_REF, and a negative distance counts back from the end. Distance 0 on a real ref returns
    * that page and row, as long as the page is still a data page.
    */
   protected byte[] findRowRef(byte[] ref, int distance, EntryReader reader) throws SQLException {
      int page = toPageNumber(ref);
      int row = getRowOffset(ref);
      if (page <= 0) {
         return distance <= 0 ? EMPTY_REF : this.seekNextRef(0, -1, distance - 1, reader);
      } else if (page >= 8388607) {
         return distance >= 0 ? END_REF : this.seekPrevRef(8388607, Integer.MAX_VALUE, distance, reader);
      } else {
         return distance >= 0 ? this.seekNextRef(page, row, distance, reader) : this.seekPrevRef(page, row, distance, reader);
      }
   }

   /**
    * Forward walk. page is stepped back by one so that nextDataPage, which looks after its
    * argument, yields the starting page itself. row -1 means counting starts at row 0; otherwise
    * the start row is passed over first. A page scanned from row 0 with at least rowCount steps
    * left is skipped whole by its live count. Example: from page 5 row 2 with distance 3, where
    * rows 3 and 4 are live and row 5 is deleted, rows 3, 4 and 6 are counted and (5, 6) is
    * returned.
    */
   private byte[] seekNextRef(int page, int row, int remaining, EntryReader reader) throws SQLException {
      if (page > 0) {
         --page;
      }

      while((page = this.nextDataPage(page, reader)) != 8388607) {
         PageLoader loader = this.getPage(page, reader);
         if (row < 0) {
            row = 0;
         } else {
            if (remaining == 0) {
               return makeRef(page, row);
            }

            ++row;
            --remaining;
         }

         if (row == 0 && remaining >= loader.rowCount) {
            remaining -= loader.countLiveRows();
         } else {
            for(int i = row; i < loader.rowCount; ++i) {
               if (loader.isLiveRow(i) && --remaining < 0) {
                  return makeRef(page, i);
               }
            }
         }

         // Pages after the first are counted from row 0.
         row = -1;
      }

      return END_REF;
   }

   /**
    * Backward walk that mirrors seekNextRef, with a negative remaining. page is stepped up by one
    * so that prevDataPage can yield it, and a row past the page's end means its last row. Whole
    * pages are skipped by their live count while remaining plus rowCount stays negative. Example:
    * from END_OF_CHAIN with distance -1, the scan starts at the last row of the last data page and
    * returns the last live row.
    */
   private byte[] seekPrevRef(int page, int row, int remaining, EntryReader reader) throws SQLException {
      if (page < 8388607) {
         ++page;
      }

      while((page = this.prevDataPage(page, reader)) != 0) {
         PageLoader loader = this.getPage(page, reader);
         if (row >= loader.rowCount) {
            row = loader.rowCount - 1;
         } else {
            if (remaining == 0) {
               return makeRef(page, row);
            }

            --row;
         }

         if (row == loader.rowCount - 1 && remaining + loader.rowCount < 0) {
            remaining += loader.countLiveRows();
         } else {
            for(int i = row; i >= 0; --i) {
               if (loader.isLiveRow(i) && ++remaining >= 0) {
                  return makeRef(page, i);
               }
            }
         }

         // Earlier pages are scanned from their last row.
         row = Integer.MAX_VALUE;
      }

      return EMPTY_REF;
   }

   /**
    * Resolves a ref whose row number lies past the end of its page by carrying the extra rows onto
    * the following data pages, counting every slot rather than only live rows. Example: page 5
    * with 10 rows and row 12 becomes row 2 of the next data page, if that page has more than 2
    * rows; running out of pages gives END_REF. Sentinel refs map to EMPTY_REF or END_REF, and a
    * ref that lies inside its page is returned unchanged.
    */
   private byte[] readLastRef(byte[] ref, EntryReader reader) throws SQLException {
      int page = toPageNumber(ref);
      if (page <= 0) {
         return EMPTY_REF;
      } else if (page >= 8388607) {
         return END_REF;
      } else {
         int row = getRowOffset(ref);
         PageLoader loader = this.getPage(page, reader);
         if (loader.rowCount > row) {
            return ref;
         }

         for(; loader.rowCount <= row; ) {
            row -= loader.rowCount;
            loader = this.nextPage(page, reader);
            if (loader == null) {
               break;
            }

            page = loader.pageNumber;
            if (row < loader.rowCount) {
               break;
            }
         }

         return loader == null ? END_REF : makeRef(page, row);
      }
   }

   /**
    * Position of a ref in the table. EMPTY_REF gives 0. END_REF, or a page no longer among the
    * data pages, gives rowCount + 1. Otherwise the result is the live rows on earlier data pages
    * plus countLiveRowsUpTo(row) on its own page. The end cases force a full row count.
    */
   protected int getRowIndex(byte[] ref, EntryReader reader) throws SQLException {
      byte[] resolved = this.readLastRef(ref, reader);
      if (resolved == EMPTY_REF) {
         return 0;
      } else if (resolved == END_REF) {
         return this.getRowCount(reader, true) + 1;
      } else {
         int targetPage = toPageNumber(resolved);
         int row = getRowOffset(resolved);
         int page = 0;
         int index = 0;

         while(true) {
            page = this.nextDataPage(page, reader);
            if (page == 8388607) {
               return this.getRowCount(reader, true) + 1;
            }

            PageLoader loader = this.getPage(page, reader);
            if (page == targetPage) {
               return index + loader.countLiveRowsUpTo(row);
            }

            index += loader.countLiveRows();
         }
      }
   }

   /**
    * Loads up to max rows, starting at ref, into result.states and marks each loaded row MATCHED
    * in result.flags. Both arrays fill from index 0 in step with count, and rows for which loadRow
    * returns false are skipped. When refs is given, it receives each loaded row's ref, or END_REF
    * in slot 0 when nothing was loaded, or the sentinel itself when ref resolves to EMPTY_REF or
    * END_REF. Returns the number of rows loaded.
    */
   protected int readRows(byte[] ref, byte[][] refs, int max, QueryResult result, EntryReader reader) throws SQLException {
      byte[] start = this.readLastRef(ref, reader);
      if (start != EMPTY_REF && start != END_REF) {
         int page = toPageNumber(start);
         int row = getRowOffset(start);
         PageLoader loader = this.getPage(page, reader);
         int count = 0;
         // Each state is used as a RecordCursorState, indexed by count, so result.states must hold
         // at least max of them.
         com.valsalia.sql.Restorable[] listeners = result.states;

         while(true) {
            for(int i = row; i < loader.rowCount && count < max; ++i) {
               if (loader.loadRow((RecordCursorState)listeners[count], i, this, reader)) {
                  result.flags[count] = RowStatus.MATCHED;
                  if (refs != null) {
                     refs[count] = makeRef(page, i);
                  }

                  ++count;
               }
            }

            if (count >= max) {
               break;
            }

            loader = this.nextPage(page, reader);
            if (loader == null) {
               break;
            }

            page = loader.pageNumber;
            row = 0;
         }

         if (count == 0 && refs != null) {
            refs[0] = END_REF;
         }

         return count;
      } else {
         if (refs != null) {
            refs[0] = start;
         }

         return 0;
      }
   }

   /**
    * Returns null for sentinel refs. When the page yields a record, the delete check runs before the
    * record is removed, so a refused delete leaves the row; then the stored row count drops by one,
    * and the page is marked in valueSource as having space again.
    */
   protected byte[] readRowValue(byte[] ref, EntryReader reader, String encoding) throws SQLException {
      int page = toPageNumber(ref);
      if (page <= 0) {
         return null;
      } else if (page >= 8388607) {
         return null;
      } else {
         int row = getRowOffset(ref);
         PageLoader loader = this.getPage(page, reader);
         loader.commit(this.pageFile, reader);
         byte[] record = loader.readRecordBytes(row, this.pageFile, reader);
         if (record != null) {
            if (this.checker != null) {
               try {
                  this.checker.checkDelete(ref, record, this, reader, encoding);
               } catch (SQLException e) {
                  throw e;
               }
            }

            loader.updateRecord(row, this, reader);
            this.decrementRowCount(reader);
            this.offerPage(loader, reader);
         }

         return record;
      }
   }

   /**
    * Marks the page in valueSource as having space again when it can take one more row.
    */
   private void offerPage(PageLoader loader, EntryReader reader) throws SQLException {
      // A page counts as having room when it has at most 254 rows and at least 6 free bytes, the
      // opposite of the full test in allocatePage and writeRow. Such a page is set in
      // valueSource's map, and its cached free space is reset to 0.
      if (loader.rowCount <= 254 & loader.freeSpace > 5) {
         UsageMap.setPageUsed(loader.pageNumber, true, this.valueSource, this.pageFile, reader);
         this.valueSource.rowCache.put(loader.pageNumber, 0);
      }
   }

   /**
    * PACK TABLE: frees the bytes that deleted rows still hold on each data page of the table. The
    * overflow rows that live rows point at are stored as deleted too, so they are collected first
    * and stay. Every row keeps its page and row number, so the indexes stay valid.
    *
    * @return the number of deleted rows whose bytes were freed
    */
   protected int pack(EntryReader reader) throws SQLException {
      java.util.Set<Integer> overflowRows = new java.util.HashSet<>();
      for (PageLoader loader = this.nextPage(NULL_PAGE, reader); loader != null; loader = this.nextPage(loader.pageNumber, reader)) {
         for (int i = 0; i < loader.rowCount; ++i) {
            int[] overflow = loader.getOverflowPointer(i);
            if (overflow != null) {
               // Page and row are packed into one int key as page << 8 | row, and row numbers stay
               // below 256; page 300, row 7 gives 76807.
               overflowRows.add(overflow[0] << 8 | overflow[1]);
            }
         }
      }

      int freed = 0;
      for (PageLoader loader = this.nextPage(NULL_PAGE, reader); loader != null; loader = this.nextPage(loader.pageNumber, reader)) {
         // Each page that freed rows is passed to offerPage, so it can take inserts again if its
         // counts allow.
         int rows = loader.pack(overflowRows, this.pageFile, reader);
         if (rows > 0) {
            freed += rows;
            this.offerPage(loader, reader);
         }
      }
      return freed;
   }

   /**
    * Lowers the cached row count, writes it into the header (offset 12 at level zero, 16
    * otherwise) and stores those 4 bytes with writePartial. A count that is already 0 is left
    * alone.
    */
   private void decrementRowCount(EntryReader reader) throws SQLException {
      if (this.rowCount > 0) {
         --this.rowCount;
         int offset = isLevelZero(this.format) ? 12 : 16;
         ByteConverter.writeIntLE(this.rowCount, this.pageData, offset, 4);
         this.pageFile.writePartial(this, offset, 4, reader);
      }

   }

   /**
    * Same write-back as decrementRowCount, but raising the count; a negative count is left alone.
    */
   private void incrementRowCount(EntryReader reader) throws SQLException {
      if (this.rowCount >= 0) {
         ++this.rowCount;
         int offset = isLevelZero(this.format) ? 12 : 16;
         ByteConverter.writeIntLE(this.rowCount, this.pageData, offset, 4);
         this.pageFile.writePartial(this, offset, 4, reader);
      }

   }

   /**
    * Passes data to writeRow as a normal, non-overflow record, so it is stored as a new row with
    * its own ref, a row count increment and the insert check.
    */
   protected byte[] updateRow(byte[] data, RecordSet recordSet, EntryReader reader, String encoding) throws SQLException {
      return this.writeRow(data, false, recordSet, reader, encoding);
   }

   /**
    * Writes value as 4 bytes at offset 8. For a 4096-byte page only, it also writes 4096 - value -
    * 8 as 2 bytes at offset 2; value 100 gives 3988.
    */
   protected static void setFreeSpace(byte[] page, int value) {
      ByteConverter.writeIntLE(value, page, ROW_COUNT_OFFSET, 4);
      if (page.length == 4096) {
         ByteConverter.writeIntLE(4096 - value - 8, page, FREE_SPACE_OFFSET, 2);
      }

   }

   /**
    * Stores data as a record on the page chosen by allocatePage and returns its ref, or null when
    * insertRecord gives none. With a recordSet, the page stays locked until the finally block
    * releases it. Overflow records hold row bodies moved by updateRowInPlace, so they skip the
    * insert check and the row count. After the insert, a page with 255 rows or fewer than 6 free
    * bytes is cleared from valueSource's map.
    */
   protected byte[] writeRow(byte[] data, boolean overflow, RecordSet recordSet, EntryReader reader, String encoding) throws SQLException {
      int page = allocatePage(data.length, (Column)null, this, reader);
      ArrayCloser lock = null;
      if (recordSet != null) {
         lock = this.pageFile.source.lockPage(recordSet, page, false);
      }

      try {
         PageLoader loader = this.getPage(page, reader);
         byte[] ref = loader.insertRecord(data, overflow, this.pageFile, reader);
         if (ref != null) {
            if (!overflow) {
               if (this.checker != null) {
                  try {
                     this.checker.checkInsert(ref, data, this, reader, encoding);
                  } catch (SQLException e) {
                     // A refused insert removes the record just written, with the same
                     // updateRecord call that readRowValue uses to remove rows, and then rethrows.
                     loader.updateRecord(getRowOffset(ref), this, reader);
                     throw e;
                  }
               }

               this.incrementRowCount(reader);
            }

            if (loader.rowCount == 255 || loader.freeSpace < 6) {
               UsageMap.setPageUsed(page, false, this.valueSource, this.pageFile, reader);
            }
         }

         return ref;
      } finally {
         ArrayCloser.close(lock);
      }
   }

   /**
    * Replaces the row in three tiers. First it tries in place, if the growth fits the page's free
    * space. Next it tries the page the row's overflow pointer names. Last it writes a new overflow
    * record and turns the original slot into a 4-byte pointer (row byte, 3-byte page). A negative
    * result from any tier returns false. checkUpdate runs before any tier writes, so an index that
    * refuses the change leaves the row as it was.
    */
   protected boolean updateRowInPlace(byte[] ref, byte[] oldData, byte[] newData, RecordSet recordSet, EntryReader reader, String encoding) throws SQLException {
      int page = toPageNumber(ref);
      int row = getRowOffset(ref);
      PageLoader loader = this.getPage(page, reader);
      if (this.checker != null) {
         this.checker.checkUpdate(ref, oldData, newData, this, reader, encoding);
      }

      int result = 0;
      // The first tier needs the growth, the new length minus the current record length, to be
      // strictly less than the page's free space. Example: a 40-byte record becoming 60 bytes on a
      // page with 20 free bytes fails, since 20 is not less than 20, and moves on to the next
      // tier. A shrinking record passes whenever free space is not negative.
      if (newData.length - loader.getRecordLength(row) < loader.freeSpace) {
         result = loader.replaceRecord(row, newData, false, false, this.pageFile, reader);
      }

      if (result < 0) {
         return false;
      } else {
         if (result == 0) {
            // getOverflowPointer gives the page and row a moved row was written to, or null when
            // the row is stored in place; the second tier replaces the record at that page and
            // row.
            int[] overflow = loader.getOverflowPointer(row);
            if (overflow != null) {
               result = PageFile.loadDataPage(overflow[0], this, this.pageFile, reader).replaceRecord(overflow[1], newData, true, false, this.pageFile, reader);
            }

            if (result < 0) {
               return false;
            }

            if (result == 0) {
               // The new overflow record is written with writeRow and overflow set to true, so it
               // neither counts as a row nor runs checkInsert. The original slot then becomes the
               // 4-byte pointer to it.
               byte[] moved = this.writeRow(newData, true, recordSet, reader, encoding);
               byte[] pointer = new byte[4];
               pointer[0] = (byte)getRowOffset(moved);
               ByteConverter.writeIntLE(toPageNumber(moved), pointer, 1, 3);
               result = loader.replaceRecord(row, pointer, false, true, this.pageFile, reader);
            }
         }

         return true;
      }
   }

   /**
    * Prepares one row's column values and encodes them with buildRowBytes. A null cursor means a
    * new row, which gets the auto-number column, defaults and the null rules applied. With a
    * cursor, values missing from columnIds are taken from the cursor's stored row. Arrays are
    * copied before they grow, so the caller's columnIds and rowValues keep their length.
    */
   protected byte[] encodeRowWithAutoNumber(int[] columnIds, Object[] rowValues, RecordCursorState cursor, RecordSet recordSet, int options, String encoding) throws SQLException {
      if (this.autoNumberColumn >= 0) {
         // When a lockStore is present, the stored counter is read again from the file at the
         // definition page's offset 16 or 20 before it is used, so increments made through that
         // store are seen here.
         if (this.pageFile.source.lockStore != null) {
            int offset = isLevelNonZero(this.format) ? 20 : 16;
            recordSet.getStore().readAt(this.pageNumber * this.pageSize + offset, this.pageData, offset, 4);
            this.autoNumber = ByteConverter.readIntLE(this.pageData, offset, 4);
         }

         int previous = this.autoNumber;
         int position = ArrayUtil.lastIndexOfInt(columnIds, this.autoNumberColumn);
         // For inserts only: a missing auto-number column is appended with the next value, a null
         // value gets the next value, and an explicit value above the counter raises the counter.
         // Example: counter 41 with an explicit 50 leaves the counter at 50, so the next generated
         // value is 51; an explicit 30 leaves it at 41.
         if (cursor == null) {
            if (position < 0) {
               columnIds = ArrayUtil.copyIntsRange(columnIds, 0, columnIds.length, columnIds.length + 1);
               columnIds[columnIds.length - 1] = this.autoNumberColumn;
               rowValues = ArrayUtil.copyObjectsRange(rowValues, 0, rowValues.length, rowValues.length + 1);
               rowValues[rowValues.length - 1] = new Integer(++this.autoNumber);
            } else if (rowValues[position] == null) {
               rowValues[position] = new Integer(++this.autoNumber);
            } else if (this.autoNumber < ((Number)rowValues[position]).intValue()) {
               this.autoNumber = ((Number)rowValues[position]).intValue();
            }

            // The counter is written back to offset 20 or 16 with writePartial only when it
            // changed.
            if (previous != this.autoNumber) {
               int offset = isLevelNonZero(this.format) ? 20 : 16;
               ByteConverter.writeIntLE(this.autoNumber, this.pageData, offset, 4);
               this.pageFile.writePartial(this, offset, 4, recordSet.getStore());
            }
         }
      }

      // Each indexed column with a non-null value has that value replaced by an integer key, and
      // the value itself goes to writeMemoValue. The key comes from the cursor's stored row when
      // it holds one, and otherwise from the auto-number counter.
      if (this.indexedColumns != null) {
         int previous = this.autoNumber;
         // true while rowValues is still the caller's array
         boolean shared = true;

         for(int i = 0; i < this.indexedColumns.length; ++i) {
            int position = ArrayUtil.lastIndexOfInt(columnIds, this.indexedColumns[i]);
            if (position >= 0 && rowValues[position] != null) {
               Column column = this.columns[this.indexedColumns[i]];
               // For complex columns, the key lives in the column named by tableInfo.targetName,
               // whose position is target.length. When the key is new, that column is appended to
               // the row with a fresh counter value.
               if (column.complex) {
                  Column target = this.findColumn(column.tableInfo.targetName, encoding);
                  int key;
                  if (cursor != null && !cursor.marked[target.length]) {
                     key = ValueConverter.toInt(PageLoader.decodeValue(target, cursor.marked[target.length], cursor.buffer, cursor.positions[target.length], cursor.lengths[target.length], this, this, recordSet.getStore()), encoding);
                  } else {
                     columnIds = ArrayUtil.copyIntsRange(columnIds, 0, columnIds.length, columnIds.length + 1);
                     columnIds[columnIds.length - 1] = target.length;
                     rowValues = ArrayUtil.copyObjectsRange(rowValues, 0, rowValues.length, rowValues.length + 1);
                     key = ++this.autoNumber;
                     rowValues[rowValues.length - 1] = new Integer(key);
                     shared = false;
                  }

                  AccessDatabase.writeMemoValue(column, key, rowValues[position], recordSet.dataStore, true);
               } else if (column.tableInfo.defaultSource != null) {
                  // Columns with a defaultSource keep the cursor's stored value, or become null,
                  // and no memo value is written for them.
                  if (cursor != null && !cursor.marked[column.length]) {
                     rowValues[position] = PageLoader.decodeValue(column, cursor.marked[column.length], cursor.buffer, cursor.positions[column.length], cursor.lengths[column.length], this, this, recordSet.getStore());
                  } else {
                     rowValues[position] = null;
                  }
               } else {
                  boolean created = false;
                  int key;
                  if (cursor != null && !cursor.marked[column.length]) {
                     key = ValueConverter.toInt(PageLoader.decodeValue(column, cursor.marked[column.length], cursor.buffer, cursor.positions[column.length], cursor.lengths[column.length], this, this, recordSet.getStore()), encoding);
                  } else {
                     created = true;
                     key = ++this.autoNumber;
                  }

                  AccessDatabase.writeMemoValue(column, key, rowValues[position], recordSet.dataStore, created);
                  // rowValues is copied before the first change here, so the caller's array keeps
                  // its original value.
                  if (shared) {
                     rowValues = ArrayUtil.copyOfObjects(rowValues);
                     shared = false;
                  }

                  rowValues[position] = new Integer(key);
               }
            }
         }

         if (previous != this.autoNumber) {
            int offset = isLevelNonZero(this.format) ? 20 : 16;
            ByteConverter.writeIntLE(this.autoNumber, this.pageData, offset, 4);
            this.pageFile.writePartial(this, offset, 4, recordSet.getStore());
         }
      }

      // For inserts only: defaults are appended for missing columns, then the not-null and
      // not-empty rules are enforced.
      if (cursor == null) {
         for(int i = 0; i < this.columnCount; ++i) {
            Column column = this.columns[i];
            // -80298029 marks a position that has not been looked up yet
            int position = -80298029;
            if (column.hasDefaultValue() && column.getDefaultValue() != null) {
               position = ArrayUtil.lastIndexOfInt(columnIds, i);
               if (position < 0) {
                  position = columnIds.length;
                  columnIds = ArrayUtil.copyIntsRange(columnIds, 0, position, position + 1);
                  columnIds[position] = i;
                  rowValues = ArrayUtil.copyObjectsRange(rowValues, 0, position, position + 1);
                  // Defaults of type 1117 get 16 generated bytes: the definition page number, the
                  // current rowCount and System.currentTimeMillis(), in 4, 4 and 8 bytes.
                  if (column.getType() == 1117) {
                     byte[] generated = new byte[16];
                     ByteConverter.writeValue(this.pageNumber, generated, 0, 4);
                     ByteConverter.writeValue(this.rowCount, generated, 4, 4);
                     ByteConverter.writeValue(System.currentTimeMillis(), generated, 8, 8);
                     rowValues[position] = generated;
                  } else {
                     rowValues[position] = column.getDefaultValue();
                     // Expression defaults are evaluated now, with the caller's options and
                     // encoding.
                     if (rowValues[position] instanceof Expression) {
                        rowValues[position] = ExpressionUtil.resolve(rowValues[position], options, encoding);
                     }
                  }
               }
            }

            // getNullable() returning 0 rejects a missing or null value, and a column that isn't
            // searchable rejects an empty string for types 12 and -1. Both cases throw with the
            // same state code.
            if (column.getNullable() == 0 || !column.searchable) {
               Object value = null;
               if (position == -80298029) {
                  position = ArrayUtil.lastIndexOfInt(columnIds, i);
               }

               if (position >= 0) {
                  value = rowValues[position];
               }

               if (column.getNullable() == 0 && value == null) {
                  throw SQLState.SQLException(new StringBuffer().append(column.getColumnName()).append(" column doesn't allow null value.").toString(), 143360);
               }

               if (!column.searchable && value instanceof String && ((String)value).length() == 0 && (column.getType() == 12 || column.getType() == -1)) {
                  throw SQLState.SQLException(new StringBuffer().append(column.getColumnName()).append(" column doesn't allow zero length.").toString(), 143360);
               }
            }
         }
      }

      return this.buildRowBytes(columnIds, rowValues, cursor, recordSet.getStore(), encoding);
   }

   /**
    * Encodes a row in this order: the column count in 1 or 2 bytes, the fixed area, the variable
    * values, the variable offset table (stored last first) with its count, and the null mask at
    * the very end. A column's mask bit, by ordinal, is set whenever bytes were written for it.
    * Values come from rowValues through columnIds, else from the cursor's stored row when it isn't
    * marked, and otherwise the column stays null. Long values are replaced by the reference header
    * that writeLongValue returns.
    */
   protected byte[] buildRowBytes(int[] columnIds, Object[] rowValues, RecordCursorState cursor, EntryReader reader, String encoding) throws SQLException {
      GrowableByteArrayStream out = new GrowableByteArrayStream(400);
      int pos = 0;
      if (isLevelZero(this.format)) {
         out.bufferWithCapacity(pos + 1)[pos] = (byte)this.nullBitCount;
         ++pos;
      } else {
         ByteConverter.writeIntLE(this.nullBitCount, out.bufferWithCapacity(pos + 2), pos, 2);
         pos += 2;
      }

      // One mask bit for each of nullBitCount, rounded up to whole bytes: 10 bits take 2 bytes,
      // and ordinal 9 sets bit 1 of byte 1.
      byte[] nullMask = new byte[(this.nullBitCount + 7) / 8];
      int fixedLength = 0;

      for(int i = 0; i < this.columnCount; ++i) {
         Column column = this.columns[i];
         if (column.autoIncrement) {
            int position = ArrayUtil.lastIndexOfInt(columnIds, i);
            if (position >= 0) {
               byte[] encoded = PageLoader.encodeColumn(column, rowValues[position], this, encoding);
               if (encoded != null) {
                  ArrayUtil.copyBytesInto(encoded, 0, out.bufferWithCapacity(pos + column.precision + encoded.length), pos + column.precision, encoded.length);
                  nullMask[column.ordinal / 8] |= 1 << column.ordinal % 8;
               }
            } else if (cursor != null && !cursor.marked[i]) {
               ArrayUtil.copyBytesInto(cursor.buffer, cursor.positions[i], out.bufferWithCapacity(pos + column.precision + cursor.lengths[i]), pos + column.precision, cursor.lengths[i]);
               nullMask[column.ordinal / 8] |= 1 << column.ordinal % 8;
            }

            // fixedLength reaches the furthest end of any fixed column, whether or not that column
            // had a value.
            if (fixedLength < column.precision + column.getStorageLength()) {
               fixedLength = column.precision + column.getStorageLength();
            }
         }
      }

      int end = pos + fixedLength;
      out.bufferWithCapacity(end);
      if (this.variableColumnCount > 0) {
         // varColumns is indexed by each variable column's maxLength, which serves as its slot in
         // the offset table; slots with no column stay null.
         int[][] varColumns = new int[this.variableColumnCount][];

         for(int i = 0; i < this.columnCount; ++i) {
            Column column = this.columns[i];
            if (!column.autoIncrement) {
               varColumns[column.maxLength] = new int[]{i, ArrayUtil.lastIndexOfInt(columnIds, i)};
            }
         }

         // offsets[k] is where slot k starts, and the extra last entry marks the end of the
         // variable data. A slot with a column gets the running end, so a null value there has
         // length 0, while slots with no column are filled in from their predecessor below.
         // Example: start 20, slot 0 with 5 bytes, slot 1 null and slot 2 with 3 bytes give 20,
         // 25, 25, 28.
         int[] offsets = new int[this.variableColumnCount + 1];
         int[] lengths = new int[this.variableColumnCount];
         offsets[0] = end;

         for(int i = 0; i < this.variableColumnCount; ++i) {
            if (varColumns[i] != null) {
               int columnIndex = varColumns[i][0];
               Column column = this.columns[columnIndex];
               offsets[column.maxLength] = end;
               int position = varColumns[i][1];
               if (position >= 0) {
                  byte[] encoded = PageLoader.encodeColumn(column, rowValues[position], this, encoding);
                  if (encoded != null) {
                     if (column.longValue) {
                        encoded = this.writeLongValue(end, encoded, column, reader, encoding);
                     }

                     ArrayUtil.copyBytesInto(encoded, 0, out.bufferWithCapacity(end + encoded.length), end, encoded.length);
                     lengths[column.maxLength] = encoded.length;
                     end += encoded.length;
                     nullMask[column.ordinal / 8] |= 1 << column.ordinal % 8;
                  }
               } else if (cursor != null && !cursor.marked[columnIndex]) {
                  ArrayUtil.copyBytesInto(cursor.buffer, cursor.positions[columnIndex], out.bufferWithCapacity(end + cursor.lengths[columnIndex]), end, cursor.lengths[columnIndex]);
                  lengths[column.maxLength] = cursor.lengths[columnIndex];
                  end += cursor.lengths[columnIndex];
                  nullMask[column.ordinal / 8] |= 1 << column.ordinal % 8;
               }
            }
         }

         // A slot still at 0 is below its predecessor, so it takes the predecessor's start plus
         // its length.
         for(int i = 1; i < offsets.length - 1; ++i) {
            if (offsets[i] < offsets[i - 1]) {
               offsets[i] = offsets[i - 1] + lengths[i - 1];
            }
         }

         offsets[offsets.length - 1] = end;
         if (isLevelZero(this.format)) {
            // Level zero stores each offset as one byte, its low 8 bits, from last to first.
            for(int i = offsets.length - 1; i >= 0; --i) {
               out.bufferWithCapacity(end + 1)[end] = (byte)offsets[i];
               ++end;
            }

            // one-byte offsets need a jump table once the row passes 256 bytes
            if (end + 1 + nullMask.length > 256) {
               int highByte = offsets[offsets.length - 1] >> 8;
               if (highByte < offsets[offsets.length - 1] + this.variableColumnCount + highByte + 1 + nullMask.length >> 8) {
                  out.bufferWithCapacity(end + 1)[end] = -1;
                  ++end;
               }

               // The jump table goes in at jumpStart. For each offset, it holds one byte with the
               // slot index for each 256 bytes that offset reaches beyond the jumps already
               // counted, and each new byte is inserted ahead of those already there. Example:
               // offsets 20, 300, 310 add a single byte, 1, since only offset 300 first crosses
               // 256.
               int jumpStart = end;
               out.setSize(end);
               int jumps = 0;

               for(int i = 0; i < offsets.length; ++i) {
                  int remaining = offsets[i] - jumps * 256;

                  while(remaining > 255) {
                     remaining -= 256;
                     out.insertByte(jumpStart, (byte)i);
                     ++jumps;
                  }
               }

               end = out.size();
            }

            // The variable column count comes last, after the offsets and any jump table. Level
            // nonzero uses 2-byte offsets and a 2-byte count and has no jump table.
            out.bufferWithCapacity(end + 1)[end] = (byte)this.variableColumnCount;
            ++end;
         } else {
            for(int i = offsets.length - 1; i >= 0; --i) {
               ByteConverter.writeIntLE(offsets[i], out.bufferWithCapacity(end + 2), end, 2);
               end += 2;
            }

            ByteConverter.writeIntLE(this.variableColumnCount, out.bufferWithCapacity(end + 2), end, 2);
            end += 2;
         }
      }

      // The buffer is cut to end before the null mask is appended.
      out.setSize(end);
      out.write(nullMask);
      return out.toByteArray();
   }

   /**
    * Turns a long value into the 12-byte reference stored in the row. The length sits in the low
    * bits of bytes 0..3, and byte 3 also carries the form: 0x80 for inline data, 0x40 for a single
    * record, and neither for a page chain. For the stored forms, byte 4 holds the row and bytes
    * 5..7 the page of the first record.
    */
   private byte[] writeLongValue(int rowOffset, byte[] data, Column column, EntryReader reader, String encoding) throws SQLException {
      if (data == null) {
         return null;
      }

      // small values are stored inline in the row
      if (data.length <= 32 && rowOffset + data.length < this.pageSize / 8) {
         // Example with pageSize 4096: a 20-byte value at row offset 100 stays inline, since 120
         // is below 512, and takes 32 bytes.
         byte[] inline = new byte[12 + data.length];
         ByteConverter.writeIntLE(data.length, inline, 0, 4);
         inline[3] |= 0x80;
         ArrayUtil.copyBytesInto(data, 0, inline, 12, data.length);
         return inline;
      }

      switch(column.getType()) {
      case -1:
         // At level nonzero, text that starts with a Unicode byte order mark is decoded and
         // encoded again with encodeText before it is stored.
         if (isLevelNonZero(this.format) && hasUnicodeBom(data)) {
            data = encodeText(ValueConverter.toStr(decodeText(data, true), encoding));
         }
         break;
      default:
         break;
      }

      byte[] header = new byte[12];
      // Lengths of 2^30 or more throw, which keeps the length clear of the 0x40 and 0x80 flag bits
      // in byte 3.
      if (data.length >= 1073741824) {
         throw SQLState.SQLException("OLE length can't beyond a maximum length of 1073741824.", 139264);
      }

      ByteConverter.writeIntLE(data.length, header, 0, 4);
      int maxChunk = isLevelZero(this.format) ? 2032 : 4076;
      // Values of up to maxChunk + 4 bytes go into one record, on a page taken from the column's
      // value-source map.
      if (data.length <= maxChunk + 4) {
         header[3] |= 0x40;
         int page = allocatePage(data.length, column, this, reader);
         PageLoader loader = this.getPage(page, reader);
         byte[] ref = loader.insertRecord(data, false, this.pageFile, reader);
         if (loader.rowCount == 255 || loader.freeSpace < 6) {
            UsageMap.setPageUsed(page, false, column.source, this.pageFile, reader);
         }

         header[4] = (byte)getRowOffset(ref);
         ByteConverter.writeIntLE(toPageNumber(ref), header, 5, 3);
      } else {
         // In a chain, each record starts with a 4-byte header: byte 0 stays 0 and bytes 1..3 hold
         // the next page, with 0 on the last record. At level nonzero, maxChunk drops by 4 so that
         // each record still fits.
         if (isLevelNonZero(this.format)) {
            maxChunk -= 4;
         }

         // All chain pages are chosen before any data is written, so each record already knows its
         // successor.
         IntList pages = new IntList();

         for(int written = 0; written < data.length; written += maxChunk) {
            int page = allocatePage(4 + maxChunk, column, this, reader);
            // Chain pages are removed from column.source's map at once so later long values do not
            // claim them.
            UsageMap.setPageUsed(page, false, column.source, this.pageFile, reader);
            pages.add(page);
         }

         int copied = 0;
         int chunkLength = maxChunk;
         byte[] chunk = new byte[4 + chunkLength];

         for(int i = 0; i < pages.size(); ++i) {
            int page = pages.get(i);
            int nextPage;
            if (i == pages.size() - 1) {
               nextPage = 0;
               // The last chunk takes the remainder. Example at level zero, where maxChunk is
               // 2032, with 5000 bytes: three pages hold 2032, 2032 and 936 bytes. When the length
               // is an exact multiple, the last chunk is full.
               chunkLength = data.length % maxChunk;
               if (chunkLength == 0) {
                  chunkLength = maxChunk;
               } else {
                  chunk = new byte[4 + chunkLength];
               }
            } else {
               nextPage = pages.get(i + 1);
            }

            PageLoader loader = this.getPage(page, reader);
            ByteConverter.writeIntLE(nextPage, chunk, 1, 3);
            ArrayUtil.copyBytesInto(data, copied, chunk, 4, chunkLength);
            loader.insertRecord(chunk, false, this.pageFile, reader);
            copied += chunkLength;
         }

         header[4] = 0;
         ByteConverter.writeIntLE(pages.get(0), header, 5, 3);
      }

      return header;
   }

   /**
    * Looks up rows through index number index and returns them as a BitEntry. Encoded keys go
    * through lookupByKey. Other keys are a SerializableValueArray, inverted first when the index
    * has a descending column, and go through fetchMatching. When rows are found, a key column of
    * type -1 or 12 sets condition.negated unless options bit 8 is set; the sentinel 99 in
    * encoded.type or values.columnIds[0] skips that step. The entry kind is 95 when the first key
    * column is descending, else 94.
    */
   protected BitEntry createCursor(int index, ComparisonExpr condition, TypedValueArray keys, String name, EntryReader reader, int options) throws SQLException {
      RowList rows = new RowList(5);
      ColumnInfo info = this.checker.relations[index];
      if (keys instanceof EncodedKeyValues) {
         EncodedKeyValues encoded = (EncodedKeyValues)keys;
         PstBlock block = new PstBlock(encoded.columnTypes.length);
         this.checker.getRoot(index, reader).lookupByKey(rows, encoded, block, info, this, reader);
         if (rows.getSize() > 0 && encoded.type != 99) {
            switch(this.columns[info.columnIndexes[encoded.columnTypes[encoded.columnTypes.length - 1]]].getType()) {
            case -1:
            case 12:
               if ((options & 8) == 0) {
                  condition.negated = true;
               }
               break;
            default:
               break;
            }
         }
      } else {
         SerializableValueArray values = (SerializableValueArray)keys;
         if (info.dirty) {
            values = IndexPage.invertSortOrder(this, info, values);
         }

         PageBuffer buffer = new PageBuffer(info.columnIndexes.length);
         this.checker.getRoot(index, reader).fetchMatching(rows, values, buffer, info, this, reader);
         if (rows.getSize() > 0 && values.columnIds[0] != 99) {
            for(int i = 0; i < values.columnTypes.length; ++i) {
               switch(this.columns[info.columnIndexes[values.columnTypes[i]]].getType()) {
               case -1:
               case 12:
                  if ((options & 8) == 0) {
                     condition.negated = true;
                  }
                  break;
               default:
                  break;
               }
            }
         }
      }

      return new BitEntry(name, rows, info.descending[0] ? 95 : 94);
   }

   /**
    * Parses the definition first. When a catalog entry is given, cached is set for objectType 1
    * when objectFlags has neither bit 0x80000000 nor bit 0x2, and the catalog's column properties
    * are applied. pending is cleared last.
    */
   protected void initialize(PageFile file, CatalogName catalog, EntryReader reader, String encoding) throws SQLException {
      this.readTableDefinition(file, reader);
      if (catalog != null) {
         this.cached = catalog.objectType == 1 && (catalog.objectFlags & 0x80000002) == 0;
         file.applyColumnProperties(this, catalog.propertyBytes, encoding);
      }

      this.pending = false;
   }

   /**
    * Usage map read at header offset 35 or 55; nextDataPage and prevDataPage scan its marked pages
    * for this table's data pages.
    */
   UsageMap rootPage;
   /**
    * Map of data pages with room for rows, read at offset 39 or 59. allocatePage searches it, and
    * offerPage and writeRow set and clear pages in it; its rowCounter and rowCache hold the last
    * page chosen and the known free space of each page.
    */
   ValueSource valueSource;
   /**
    * Index metadata and checks; null when the table has no indexes.
    */
   FieldChecker checker;
   /**
    * Set by initialize from the catalog entry's type and flags.
    */
   boolean cached;
   /**
    * The 2-byte value at offset 2 plus 8, for formats 1 to 3; it is not set at level zero.
    */
   int recordOffset;
   /**
    * Row count from the header. getRowCount recounts it, and the increment and decrement methods
    * keep it in step with pageData.
    */
   private int rowCount;
   /**
    * Set to true only by getRowCount, once it has counted the live rows.
    */
   private boolean rowCountValid = false;
   /**
    * The last auto-number handed out, mirrored at header offset 16 or 20.
    */
   int autoNumber;
   /**
    * Position in columns of the auto-number column, or -1 when there is none.
    */
   int autoNumberColumn = -1;
   int[] indexes = null;
   /**
    * The header byte after the counters; readTableDefinition accepts 78 or 83, and writePage
    * writes it back.
    */
   int pageType;
   /**
    * Columns in the order readTableDefinition leaves them; each column's length field holds its
    * index in this array.
    */
   Column[] columns = null;
   int columnCount;
   /**
    * Number of null-mask bits per row; it is at least columnCount.
    */
   int nullBitCount;
   /**
    * Number of variable-column slots in a row's offset table.
    */
   int variableColumnCount;
   /**
    * Read from header offset 8, then replaced by the offset just past the terminator of the
    * long-value trailer.
    */
   int recordLimit;
   /**
    * {width, value} header templates for level zero and for the other formats, which
    * buildFlagBytes fills in place.
    */
   private static int[][] FIELD_LAYOUT_A = new int[][]{{1, 2}, {1, 1}, {1, 86}, {1, 67}, {4, 0}, {4, 43}, {4, 0}, {4, 0}, {1, 78}, {2, 0}, {2, 0}, {2, 0}, {4, 0}, {4, 0}, {4, 0}, {4, 0}};
   private static int[][] FIELD_LAYOUT_B = new int[][]{{1, 2}, {1, 1}, {2, 4025}, {4, 0}, {4, 63}, {4, 1625}, {4, 0}, {4, 0}, {4, 1}, {12, 0}, {1, 78}, {2, 0}, {2, 0}, {2, 0}, {4, 0}, {4, 0}, {4, 0}, {4, 0}};
   /**
    * Map from column name to position, built lazily by findColumnIndex and cleared when the
    * definition is read again.
    */
   private volatile ObjectIntMap nameIndex = null;
   /**
    * Sentinel for the position before the first row: page 0.
    */
   protected static final byte[] EMPTY_REF = new byte[]{0, 0, 0, 0};
   /**
    * Sentinel for the position past the last row: page END_OF_CHAIN, row 0.
    */
   protected static final byte[] END_REF = new byte[]{127, -1, -1, 0};
   /**
    * These two values bound the data-page scans: prevDataPage stops at NULL_PAGE and nextDataPage
    * at END_OF_CHAIN, the largest 3-byte page number that toPageNumber keeps positive.
    */
   protected static final int NULL_PAGE = 0;
   protected static final int END_OF_CHAIN = 8388607;
   int indexEntryCount;
   int indexCount;
   /**
    * The index number for every index entry, in stored order.
    */
   int[] indexEntryToIndex;
   /**
    * The offsets that setFreeSpace writes to.
    */
   private static int ROW_COUNT_OFFSET = 8;
   private static int FREE_SPACE_OFFSET = 2;
   /**
    * Cleared by initialize once the definition is loaded.
    */
   protected boolean pending = false;
   protected Object[] values = null;
   protected Object[] oldValues = null;
   protected Object[] lookupKeys = null;
   protected Object[] sourceValues = null;
   protected boolean hasAppendOnlyColumn = false;
   /**
    * Sum of the storage lengths of the fixed-area columns, computed in readTableDefinition.
    */
   int fixedDataLength;
   /**
    * Positions of the columns that encodeRowWithAutoNumber replaces with keys; null skips that
    * step.
    */
   protected int[] indexedColumns;
   /**
    * The same value that writePage writes as a literal after the header and in column definitions
    * at level nonzero.
    */
   protected static final int defaultLanguage = 1625;
   /**
    * The file the definition was read from, set at the start of readTableDefinition.
    */
   protected PageFile pageFile;
   /**
    * The definition's continuation pages in chain order, not including the head page;
    * writeDataPages reuses them.
    */
   IntList visitedPages;
}
