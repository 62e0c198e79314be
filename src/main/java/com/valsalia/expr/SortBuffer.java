/*
 * Collects fixed-size byte records, sorts them by key and serves them back by index and by cursor,
 * spilling sorted runs to DataBuffers when memory fills. Each record is keyLength key bytes, then
 * tieLength tie bytes, then a value area at keyLength+tieLength that the ExpressionBlock handler
 * reads and writes. While loading is false, appendBytes fills memBuffer, sortMemory quick-sorts it
 * and, for modes 96 and 98, collapses equal keys, and a full memory is flushed as a run into
 * buffers. finish merges the runs pairwise into tempFile and sets loading, after which readRange
 * reads from tempFile, or from memBuffer when nothing spilled, and new appends go unsorted to the
 * end. All working buffers are slices of one byte array laid out by the constructor.
 */
package com.valsalia.expr;

import com.valsalia.codec.ByteStore;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.concurrent.DataBuffer;
import com.valsalia.concurrent.TimeoutTask;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ObjectList;
import com.valsalia.global.ValueConverter;

import java.sql.SQLException;

public class SortBuffer implements ByteStore, SortInput
{
  public static final int DEFAULT_BLOCK_COUNT=20;
  public static final int MAX_BLOCK_COUNT=64;
  /**
   * Counts records in memory, or in tempFile once it exists; a failing length read yields 0 rather
   * than an exception.
   */
  public int getCount()
  {
    if(tempFile==null)return memUsed/recordSize;
    else try
    {
      return (int)(tempFile.length()/recordSize);
    }catch(SQLException ex)
    {
      return 0;
    }
  }

  /**
   * Its flush is called after each sort pass and after each merge step.
   */
  private TimeoutTask syncer;
  private CacheSettings config;

  /**
   * Sorted runs spilled while loading is false, oldest first; finish merges them into tempFile.
   */
  private ObjectList buffers;
  /**
   * Holds the final data once memory has spilled; while null, every record lives in memBuffer.
   */
  private DataBuffer tempFile=null;

  /**
   * Record layout is key bytes, tie bytes, then the handler's value area; recordSize covers all
   * three.
   */
  private int recordSize,keyLength,tieLength;
  /**
   * Start of each field, laid out one after another from keyLength on.
   */
  private int[] fieldOffsets;
  private int[] fieldLengths;
  private ExpressionBlock handler;
  /**
   * 96 and 98 make sortAndDedupe and mergeSorted keep one record per key; any other value keeps
   * every record.
   */
  private int sortMode;

  /**
   * memBuffer, scratch, outBuffer and workBuffer all refer to one array; only the matching start
   * and length fields tell the slices apart.
   */
  private byte[] memBuffer;
  /**
   * memUsed counts bytes, a multiple of recordSize, and appendBytes keeps it within memCapacity.
   */
  private int memStart,memCapacity,memUsed;
  /**
   * mergeRuns splits scratch into thirds and copyRange into halves.
   */
  private byte[] scratch;
  private int scratchStart,scratchLength;
  private byte[] outBuffer;
  private int outStart,outLength;
  private byte[] workBuffer;
  private int workStart,workLength;
  /**
   * False while collecting input to sort; finish sets it, and from then on appends are stored
   * unsorted at the end.
   */
  private boolean loading=false;

  /**
   * Kept only if at least one flag is true, so null means every key compares as plain unsigned
   * bytes.
   */
  private boolean[] reverseFlags=null;
  private int[] compareOffsets=null;
  private int[] compareLengths=null;
  /**
   * Created only together with reverseFlags; putField on a key field and every reversed compare
   * need it.
   */
  private ValueCodec codec;

  /**
   * -1 before the first record and getCount() after the last.
   */
  private transient int cursor;

 public CacheSettings getConfig() {
        return config;
    }
  /**
   * Caps the in-memory run at a fifth of memoryLimit in records, rounds the merge area up to a
   * multiple of three records, and allocates the single backing array.
   */
  public SortBuffer(int sortMode,int recordSize,int keyLength,boolean[] reverseFlags,int[] compareOffsets,int[] compareLengths,int tieLength,
        int[] fieldLengths,ExpressionBlock handler,TimeoutTask syncer,CacheSettings config)
  {
    this.sortMode=sortMode;
    this.recordSize=recordSize;
    this.keyLength=keyLength;
    this.compareOffsets=compareOffsets;
    this.compareLengths=compareLengths;
    if(reverseFlags!=null)
    {
      for(int j=0;j<reverseFlags.length;j++)
      {
        if(reverseFlags[j])
        {
          this.reverseFlags=reverseFlags;
          codec=new ValueCodec(false,config);
          break;
        }
      }
    }
    this.tieLength=tieLength;
    this.handler=handler;
    this.fieldLengths=fieldLengths;
    fieldOffsets=new int[fieldLengths.length];
    // Fields follow the key; e.g. keyLength 10 with fieldLengths {4,8} gives offsets {10,14}.
    int t=keyLength;
    for(int j=0;j<fieldLengths.length;j++)
    {
      fieldOffsets[j]=t;
      t+=fieldLengths[j];
    }
    this.syncer=syncer;
    this.config=config;

    int maxCount=config.maxMemoryRecords;
    int inputBlocks=config.maxMergeRecords;
    // Example: memoryLimit 1,000,000 and recordSize 100 cap maxCount at 2,000 records even when
    // maxMemoryRecords is larger.
    if(maxCount>config.memoryLimit/recordSize/5)maxCount=config.memoryLimit/recordSize/5;
    if(inputBlocks>maxCount*4)inputBlocks=maxCount*5;
    // Rounds up so mergeRuns can split scratch into three equal whole-record thirds; e.g. 10
    // becomes 12, while 9 stays 9.
    if(inputBlocks%3!=0)inputBlocks=(inputBlocks/3)*3+3;
    buffers=new ObjectList(10);
    // one array holds the in-memory run, the merge buffers, the output buffer and a work record
    memStart=0;memCapacity=maxCount*recordSize;
    scratchStart=memStart+memCapacity;scratchLength=outLength=inputBlocks*recordSize;
    outStart=scratchStart+scratchLength;
    workStart=outStart+outLength;workLength=recordSize;
    // Total size is memCapacity plus twice inputBlocks*recordSize plus one record.
    workBuffer=outBuffer=scratch=memBuffer=new byte[memCapacity+scratchLength+outLength+workLength];
    memUsed=0;

  }

  // keeps one record per key, the one with the smallest tie bytes
  private final int sortAndDedupe(byte[] buffer,int bufStart,int bufLength,int option,String charset)throws SQLException
  {
    // Expects the records sorted by key and returns the new length in bytes, which callers store
    // as memUsed; any mode other than 96 and 98 returns bufLength unchanged.
    if(bufLength==0)return bufLength;
    if(sortMode==96)
    {
      int cnt=bufLength/recordSize;
      // s indexes the record kept for the current key and d the slot it will be copied to; e.g.
      // keys A,A,B with ties 5,3,7 keep the second A in slot 0 and B in slot 1 and return
      // 2*recordSize.
      int d=0,s=0;
      for(int j=1;j<cnt;j++)
      {
        if(compareRecords(buffer,bufStart+s*recordSize,buffer,bufStart+j*recordSize,keyLength)==0)
        {
          // On equal tie bytes the earlier record stays.
          if(compareBytes(buffer,bufStart+s*recordSize+keyLength,buffer,bufStart+j*recordSize+keyLength,tieLength)>0)
          s=j;
        }else
        {
          if(d!=s)System.arraycopy(buffer,bufStart+s*recordSize,buffer,bufStart+d*recordSize,recordSize);
          d++;
          s=j;
        }
      }
      syncer.flush();
      // Writes out the last group, which the loop never closes.
      if(d!=s)System.arraycopy(buffer,bufStart+s*recordSize,buffer,bufStart+d*recordSize,recordSize);
      return (d+1)*recordSize;
    }else if(sortMode==98)
    {
      int cnt=bufLength/recordSize;
      int d=0,s=0;
      // Starts the first group: the handler is cleared and fed record 0's value area.
      if(handler!=null)
      {
        handler.release();
        handler.evaluateInto(buffer,bufStart+keyLength+tieLength,option,charset);
      }
      for(int j=1;j<cnt;j++)
      {
        if(compareRecords(buffer,bufStart+s*recordSize,buffer,bufStart+j*recordSize,keyLength )==0)
        {
          if(compareBytes(buffer,bufStart+s*recordSize+keyLength,buffer,bufStart+j*recordSize+keyLength,tieLength)>0)
          s=j;
        }else
        {
          if(d!=s)System.arraycopy(buffer,bufStart+s*recordSize,buffer,bufStart+d*recordSize,recordSize);
          // Closing a group applies evaluateWith to the kept record's value area in its new slot,
          // then clears the handler for the next group.
          if(handler!=null)handler.evaluateWith(buffer,bufStart+d*recordSize+keyLength+tieLength,option,charset,config);
          if(handler!=null)handler.release();
          d++;
          s=j;
        }
      // Runs for every record after the first, whether it joins the current group or opens a new
      // one, so each value area is fed to the handler exactly once.
      if(handler!=null)handler.evaluateInto(buffer,bufStart+j*recordSize+keyLength+tieLength,option,charset);
      }
      syncer.flush();
      if(d!=s)System.arraycopy(buffer,bufStart+s*recordSize,buffer,bufStart+d*recordSize,recordSize);
      // Closes the last group the same way.
      if(handler!=null)handler.evaluateWith(buffer,bufStart+d*recordSize+keyLength+tieLength,option,charset,config);
      return (d+1)*recordSize;
    }else return bufLength;
  }

  // finds the first run from which on the runs are merged
  private static int findMergeStart(ObjectList buffers)throws SQLException
  {
    // Walks back from the second-to-last run and returns the first index whose preceding run is
    // over 65536 bytes and more than twice as long, so large older runs stay apart. Example:
    // lengths 1,000,000, 200,000, 150,000, 100,000 return 1, so the last three runs merge first.
    // With two or fewer runs, or no such step, the result is 0.
    if(buffers.elements()>2)
    {
      int start=buffers.elements()-2;
      long previous=((DataBuffer)buffers.get2(start)).length();
      for(;start>0;start--)
      {
        long current=((DataBuffer)buffers.get2(start-1)).length();
        if(current>65536 && previous*2<current)return start;
        previous=current;
      }
      return start;
    }else return 0;
  }

  // merges the runs from start on in pairs until at most count runs follow start
  private void mergeRuns(int start,int count,int option,String charset)throws SQLException
  {
    // Runs before start are kept as they are; each pair from start on becomes one run and an odd
    // last run is carried over, then the call repeats. Example: five runs from 0 with count 1
    // become three, then two, then one.
    if(buffers.elements()>1)
    {
      ObjectList temp=new ObjectList(buffers.elements());
      temp.addRange(buffers,0,start);
      int j;
      for(j=start;j<buffers.elements()-1;j+=2)
      {
        DataBuffer buf1=(DataBuffer)buffers.get2(j);
        buf1.flush();
        // The two inputs read through the first two thirds of scratch and a new output writes
        // through the last third.
        buf1.setBuffer(scratch,scratchStart,scratchLength/3);
        DataBuffer buf2=(DataBuffer)buffers.get2(j+1);
        buf2.flush();
        buf2.setBuffer(scratch,scratchStart+scratchLength/3,scratchLength/3);
        DataBuffer buf3;
        // With tempFile present and only two runs left, the merge is appended to tempFile instead
        // of forming a run, so no run remains for that pair.
        if(tempFile==null || buffers.elements()>2)
        {
          buf3=new DataBuffer(config);
          buf3.setBuffer(scratch,scratchStart+scratchLength/3*2,scratchLength/3);
        }else
          buf3=tempFile;
        mergeSorted(sortMode,buf1,scratch,scratchStart,scratchLength/3,buf2,scratch,scratchStart+scratchLength/3,scratchLength/3,buf3,recordSize,keyLength ,tieLength,handler,syncer,option,charset,config);
        buf1.release();buf2.release();
        if(buf3!=tempFile)
        {
          buf3.flush();
          temp.add(buf3);
        }
      }
      // Odd count: the last run has no partner.
      if(j==buffers.elements()-1)temp.add(buffers.get2(buffers.elements()-1));
      buffers.clear();
      buffers.addAllFrom(temp);
      // Each pass roughly halves the runs after start.
      if(buffers.elements()-start>count)mergeRuns(start,count,option,charset);
    }
  }

  /**
   * Appends copies of each stored record with keys replaced by empty keys, marking the emptied
   * keys by a bit mask written into the last key bytes and at the start of the value area, where
   * key m is bit keyCount-1-m. The first pass empties trailing keys; when addEmpty is FALSE a
   * second pass covers every other key subset. null does nothing.
   */
  public void expandCombinations(Boolean addEmpty,boolean nullStringKey,byte[] buffer,int option,String charset)throws SQLException
  {
    if(addEmpty == null)return;
    // cnt is read once, so the copies appended below are not expanded again.
    int cnt=getCount();
    if(cnt>0)
    {
      int keyCount=compareOffsets.length;
      byte[][] emptyKeys=new byte[keyCount][];
      for(int j=0;j<keyCount;j++)
      {
        emptyKeys[j]=new byte[compareLengths[j]];
        // A reversed key gets a leading 0 byte before its 0xFF bytes; other empty keys are all
        // 0xFF.
        if(reverseFlags!=null && reverseFlags[j])
        {
          emptyKeys[j][0]=0;
          for(int k=1;k<emptyKeys[j].length;k++)emptyKeys[j][k]=-1;
        }else for(int k=0;k<emptyKeys[j].length;k++)emptyKeys[j][k]=-1;
      }
      int bytesPerMask=(keyCount+7)/8;
      // The mask fills the last bytesPerMask bytes of the key; e.g. 3 keys need 1 byte and 9 keys
      // need 2.
      int maskStart=keyLength-bytesPerMask;
      int[] groupingMasks=new int[keyCount];
      byte[][] readyMasks=new byte[groupingMasks.length][bytesPerMask];
      for(int j=groupingMasks.length-1;j>=0;j--)
      {
        // Each mask has the lowest keyCount-j bits set; for 3 keys j=2 gives 1 (key 2), j=1 gives
        // 3 (keys 1 and 2) and j=0 gives 7 (all keys).
        groupingMasks[j]=(1<<(keyCount-j))-1;
        ValueConverter.writeIntSortable(groupingMasks[j],readyMasks[j],0,bytesPerMask);
      }
      for(int j=0;j<cnt;j++)
      {
        readRecord(j,buffer);
        // buffer is not reread inside this loop, so emptied keys accumulate: going from the last
        // key to the first, each copy empties one more key.
        for(int k=groupingMasks.length-1;k>=0;k--)
        {
          System.arraycopy(readyMasks[k],0,buffer,maskStart,bytesPerMask);
          System.arraycopy(emptyKeys[k],0,buffer,compareOffsets[k],compareLengths[k]);
          System.arraycopy(readyMasks[k],0,buffer,keyLength+tieLength,bytesPerMask);
          handler.applyInto(buffer,keyLength+tieLength,option,charset);
          appendRecord(buffer,option,charset);
        }
      }
      if(addEmpty==Boolean.FALSE)
      {
        // All nonzero masks not of the form 2^n-1, which the first pass already produced:
        // 2^keyCount-1-keyCount of them.
        int[] extraMasks=new int[(1<<keyCount)-1-keyCount];
        byte[][] extraReady=new byte[extraMasks.length][bytesPerMask];
        int pos=0;
        for(int j=(1<<keyCount)-2;j>1;j--)
        {
          // (j+1)&j is 0 exactly when j is 2^n-1; for 3 keys this keeps 6, 5, 4 and 2 and skips 3.
          if(((j+1)&j) !=0)
          {
            extraMasks[pos]=j;
            ValueConverter.writeIntSortable(extraMasks[pos],extraReady[pos],0,bytesPerMask);
            pos++;
          }
        }
        byte[] rowBuffer=new byte[buffer.length];
        // Each copy starts from a fresh rowBuffer, so only keys whose bit is set are emptied; e.g.
        // mask 6 (binary 110) empties keys 0 and 1.
        for(int j=0;j<cnt;j++)
        {
          readRecord(j,rowBuffer);
          // With nullStringKey the first record byte is set to -1 in every copy made from this
          // record.
          if(nullStringKey)rowBuffer[0]=-1;
          for(int k=extraMasks.length-1;k>=0;k--)
          {
            System.arraycopy(rowBuffer,0,buffer,0,buffer.length);
            System.arraycopy(extraReady[k],0,buffer,maskStart,bytesPerMask);
            for(int m=keyCount-1;m>=0;m--)if((extraMasks[k]&(1<<(keyCount-1-m)))!=0)
            {
              System.arraycopy(emptyKeys[m],0,buffer,compareOffsets[m],compareLengths[m]);
            }
            System.arraycopy(extraReady[k],0,buffer,keyLength+tieLength,bytesPerMask);
            handler.applyInto(buffer,keyLength+tieLength,option,charset);
            appendRecord(buffer,option,charset);
          }
        }
      }
      // loading is cleared before finish, which sorts the records held in memory and merges any
      // runs before setting loading again.
      loading=false;
      finish(option,charset);
    }

  }
  public void finish(int option,String charset)throws SQLException
  {
    // Memory is always sorted, but spilled only when runs or tempFile already exist, so a small
    // input stays in memBuffer with tempFile null.
    if(memUsed>0)
    {
      sortMemory(option,charset);
      if(tempFile!=null || buffers.elements()>0)flushMemory();
    }
    if(buffers.elements()!=0)
    {
      int position;
      // Each pass merges from findMergeStart down to a single run after that point; the loop ends
      // after a pass that started at run 0.
      do
      {position = findMergeStart(buffers);
      mergeRuns(position,1,option,charset);
      }while(position!=0);
      // The single merged run becomes tempFile and now reads through the output slice, leaving
      // scratch free.
      if(tempFile==null)
      {
        tempFile=(DataBuffer)buffers.removeAt(0);
        tempFile.flush();
        tempFile.setBuffer(outBuffer,outStart,outLength);
      }else if(buffers.elements()==1)
      {
        // A leftover run is appended to the existing tempFile and then released.
        tempFile.flush();
        tempFile.setBuffer(outBuffer,outStart,outLength);
        DataBuffer temp=(DataBuffer)buffers.removeAt(0);
        copyRange(temp,0,tempFile,tempFile.length(),temp.length(),scratch,scratchStart,scratchLength);
        temp.release();
      }
    }
    loading=true;
  }

  private void sortMemory(int option,String charset)throws SQLException
  {
    // Mode 96, or records with a value area beyond the tie bytes, compare only keyLength bytes;
    // otherwise the whole record, key and tie bytes, is compared.
    quickSort(memBuffer,memStart,0,memUsed/recordSize-1,workBuffer,workStart,
      (sortMode==96 || recordSize!=keyLength+tieLength)?keyLength:recordSize);
    memUsed=sortAndDedupe(memBuffer,memStart,memUsed,option,charset);
    syncer.flush();
  }

  /**
   * Only shrinks: in memory it drops the tail by lowering memUsed; on file it copies the first
   * newCount records into a new tempFile and releases the old one.
   */
  public void truncate(int newCount)throws SQLException
  {
    if(getCount()>newCount)
    {
      if(tempFile==null)memUsed=newCount*recordSize;
      else
      {
        DataBuffer old=tempFile;
        tempFile=new DataBuffer(config);
        tempFile.setBuffer(outBuffer,outStart,outLength);
        copyRange(old,0,tempFile,0,newCount*recordSize,scratch,scratchStart,scratchLength);
        old.release ();
      }
    }
  }
  public void removeAt(int index)throws SQLException
  {
    // Out-of-range indexes are ignored. Removing the last record also moves the cursor past the
    // end; any other record is removed by shifting later records down in memory or by rebuilding
    // tempFile without it.
    if(index>=0 && index<getCount())
    {
      if(index==getCount()-1)
      {
        truncate(getCount()-1);
        moveToEnd();
      }else if(tempFile==null)
      {
        System.arraycopy(memBuffer,memStart+(index+1)*recordSize,memBuffer,memStart+index*recordSize,memUsed-(index+1)*recordSize);
        memUsed-=recordSize;
      }else
      {
        DataBuffer old=tempFile;
        tempFile=new DataBuffer(config);
        tempFile.setBuffer(outBuffer,outStart,outLength);
        if(index>0)copyRange(old,0,tempFile,0,index*recordSize,scratch,scratchStart,scratchLength);
        copyRange(old,(index+1)*recordSize,tempFile,index*recordSize,old.length()-(index+1)*recordSize,scratch,scratchStart,scratchLength);
        old.release ();
      }
    }
  }

  public void updateKey(int index,byte[] key)throws SQLException
  {
    // Writes over field 0, which starts at keyLength, only when key is exactly that field's
    // length; otherwise nothing changes.
    if(index>=0 && index<getCount() && key.length==fieldLengths[0])
    {
      if(tempFile==null)System.arraycopy(key,0,memBuffer,memStart+index*recordSize+fieldOffsets[0],fieldLengths [0]);
      else tempFile.write(index*recordSize+fieldOffsets[0],key,0,key.length);
    }
  }

  private static void copyRange(DataBuffer source,long sourceOffset,DataBuffer destination,long destinationOffset,long length,byte[] buffer,int startOffset,int bufferSize)throws SQLException
  {
    // Copies length bytes through buffer: its second half serves as source's cache and its first
    // half carries each chunk. A negative read count stops the copy early.
    source.flush();
    source.setBuffer(buffer,startOffset+bufferSize/2,bufferSize/2);
    int size=bufferSize/2;
    long stop=sourceOffset+length;
    while(sourceOffset<stop && length>0)
    {
      int read=source.read(sourceOffset,buffer,startOffset,size);
      if(read <0)break;
      // Trims the last chunk so no more than length bytes are written.
      if(read>length)read=(int)length;
      destination.write( destinationOffset,buffer,startOffset,read);
      sourceOffset+=size;
      destinationOffset+=read;
      length-=read;
    }
  }
  public void putField(boolean key,int fieldType,boolean reverse,Object value,byte[]buffer,int start,int length,byte fill,String charset)throws SQLException
  {
    // Key fields are encoded by ValueConverter, inverted byte by byte when reverse is set (e.g.
    // 0x10 becomes 0xEF) and written through codec, which exists only when some reverse flag was
    // given; other fields are padded to length with fill and inverted in place.
    if(key)
    {
      byte[]encoded=ValueConverter.objectToBytes(fieldType,value,charset);
      if(reverse && encoded!= null)
      for(int j=0;j<encoded.length;j++)encoded[j]=(byte)(255-encoded[j]);
      codec.writeBytes(encoded,buffer,start);
    }else
    {
      ValueConverter.writeObjectPadded(fieldType,value,buffer,start,length,fill,charset);
      if(reverse)
      {
        for(int j=0;j<length;j++)buffer[start+j]=(byte)(255-buffer[start+j]);
      }
    }
  }

  public void appendRecord(byte[] record,int option,String charset)throws SQLException
  {
    appendBytes(record,0,option,charset);
  }

  protected int getCursor()
  {
    return cursor;
  }

  public void resetCursor()
  {
    cursor=-1;
  }
  public void moveToEnd()throws SQLException
  {
    cursor=getCount();
  }

  public int nextCursor()throws SQLException
  {
    return cursor+1;
  }

  // The cursor operations of codec.Column under the names callers use.
  public void beforeFirst() { resetCursor(); }
  public void afterLast() throws SQLException { moveToEnd(); }
  /**
   * Row numbers are cursor+1, so the first record is row 1.
   */
  public int getRowNumber() throws SQLException { return nextCursor(); }
  public int size() { return getCount(); }
  public boolean moveBy(int rowSeek) throws SQLException { return moveCursor(rowSeek); }

  public boolean moveCursor(int count)throws SQLException
  {
    // Returns true when the cursor lands on a record; otherwise it is clamped to -1 or to
    // getCount(). Example: with 3 records, cursor 1 moved by 5 ends at 3 and returns false.
    cursor+=count;
    if(cursor >=0 && cursor <getCount())return true;
    if(cursor <0)cursor =-1;else cursor =getCount();
    return false;
  }

  public int getChunkSize()
  {
    // Records that fit in the in-memory run, at least 1.
    return Math.max(1,memCapacity/recordSize);
  }
  public int getRecordCount()
  {
    return getCount();
  }
  public int readKey(int index,byte[] key)throws SQLException
  {
    readKeyTo(index,key,0);
    return keyLength;
  }
  public void readRecord(int index,byte[] buffer)throws SQLException
  {
    readRange(index,0,buffer,0,recordSize);
  }
  public int readRecordFields(int index,byte[] buffer)throws SQLException
  {
    // Decodes the key into buffer and returns the decoded length: the raw key without reversed
    // keys, codec-decoded when the only key is reversed, and key by key otherwise, reading each
    // from its compareLengths slot.
    if(reverseFlags==null)
    {
      readKeyTo(index,buffer,0);
      return keyLength;
    }else if(reverseFlags.length==1)
    {
      // A lone flag here is always true, since reverseFlags is only kept when one is set.
      readKeyTo(index,buffer,0);
      return codec.readBytesInto(buffer,0,buffer,0);
    }else
    {
      byte[]temp=new byte[keyLength];
      readKeyTo(index,temp,0);
      int j=0,k=0;
      for(int m=0;m<reverseFlags.length;m++)
      {
        if(reverseFlags[m])k+=codec.readBytesInto(temp,j,buffer,k);
        else
        {
          System.arraycopy(temp,j,buffer,k,compareLengths[m]);
          k+=compareLengths[m];
        }
        j+=compareLengths[m];
      }
      return k;
    }
  }

  public void readKeyTo(int index,byte[] destination,int destinationStart)throws SQLException
  {
    readRange(index,0,destination,destinationStart,keyLength);
  }
  public void readValue(int index,byte[] destination)throws SQLException
  {
    readRange(index,keyLength,destination,0,recordSize-keyLength);
  }
  public void readValueTo(int index,byte[] destination,int destinationOffset)throws SQLException
  {
    readRange(index,keyLength,destination,destinationOffset,recordSize-keyLength);
  }
  public void writeBytes(byte[] data,int option,String charset)throws SQLException
  {
    // Builds a cleared work record holding data in field 0, cut to that field's length, and
    // appends it.
    ArrayUtil.clearBytesRange(workBuffer,workStart,recordSize);
    ArrayUtil.copyBytesToLimited(data,workBuffer,workStart+fieldOffsets[0],fieldLengths[0]);
    appendBytes(workBuffer,workStart,option,charset);
  }
  public byte[] readBytes(int index)throws SQLException
  {
    // Reads the record under the cursor, not at index; index selects the field that is returned.
    readRange(cursor,0,workBuffer,workStart,recordSize);
    return ArrayUtil.subBytes(workBuffer,workStart+fieldOffsets[ index],fieldLengths[ index]);
  }
  public void copyFieldTo(byte[] key,byte[] destination,int field)throws SQLException
  {
    ArrayUtil.copyBytesToLimited(key,destination,fieldOffsets[field],fieldLengths[field]);
  }
  public void fillField(int value,byte[] destination,int field)throws SQLException
  {
    ValueConverter.writeIntSortable(value,destination,fieldOffsets[field],fieldLengths[field]);
  }

  private int readRange(int index,int start,byte[] destination,int destinationOffset,int length)throws SQLException
  {
    // Byte offsets are index*recordSize+start, in memBuffer or in tempFile; memory returns length,
    // the file path returns what tempFile.read reports.
    if(tempFile==null)
    {
      System.arraycopy(memBuffer,memStart+index*recordSize+start,destination,destinationOffset,length);
      return length;
    }else return tempFile.read(index*recordSize+start,destination,destinationOffset,length);
  }

  private void appendBytes(byte[] data,int start,int option,String charset)throws SQLException
  {
    if(loading)
    {
      // After finish the memory slice only buffers an unsorted tail; when full it becomes tempFile
      // or is appended to it, and from then on records go straight to tempFile.
      if(memUsed+recordSize>memCapacity)flushMemory();
      if(tempFile==null)
      {
        System.arraycopy(data,start,memBuffer,memStart+memUsed,recordSize);
        memUsed+=recordSize;
      }else tempFile.write(tempFile.length(),data,start,recordSize);
    }else
    {
      // When full, memory is sorted and deduplicated first and spilled only if that leaves it over
      // half full. Example: a 1000-record capacity shrunk to 300 keeps filling memory, shrunk to
      // 800 it is spilled.
      if(memUsed+recordSize>memCapacity)
      {
        sortMemory(option,charset);
        if(memUsed+recordSize>memCapacity/2)
        {
          flushMemory();
          // More than 16 runs trigger a partial merge.
          if(buffers.elements()>16)mergeRuns(findMergeStart(buffers),1,option,charset);
        }
      }
      System.arraycopy(data,start,memBuffer,memStart+memUsed,recordSize);
      memUsed+=recordSize;
    }
  }

  private void flushMemory()throws SQLException
  {
    // Without tempFile the memory contents become a new DataBuffer written through scratch, which
    // turns into tempFile while loading and into a new run otherwise. With tempFile, memory is
    // appended to it; memUsed is reset either way.
    if(tempFile==null)
    {
      DataBuffer temp=new DataBuffer(config);
      temp.setBuffer(scratch,scratchStart,scratchLength);
      temp.write(temp.length(),memBuffer,memStart,memUsed);
      temp.flush();
      if(loading)tempFile=temp;
      else buffers.add(temp);
    }else tempFile.write(tempFile.length(),memBuffer,memStart,memUsed);
    memUsed=0;
  }
  protected void finalize()
  {
    flush();
  }

  public void flush()
  {
    // Releases every run, tempFile and codec and drops the arrays and config; the buffers check
    // makes the first block run only once.
    if(buffers!=null)
    {
      for(int j=0;j<buffers.elements();j++)((DataBuffer)buffers.get2(j)).release ();
      buffers=null;
      config=null;
      workBuffer=outBuffer=scratch=memBuffer=null;
    }
    if(tempFile!=null)
    {
      tempFile.release ();
      tempFile=null;
    }
    if(codec!=null)
    {
      codec.release ();
      codec=null;
    }
  }

  private void quickSort(byte[] buffer,int bufStart,int low,int high,byte[] temp,int tempStart,int keyLength)throws SQLException
  {
    // Sorts records low..high by compareRecords over keyLength; ranges of fewer than four records
    // go to insertionSort.
    if(low+3<=high)
    {
      medianOfThree(buffer,bufStart,low,high,temp,tempStart,keyLength);
      int j,i,t;
      // medianOfThree leaves low no greater and high no smaller than the pivot at high-1, so the
      // scans below stop at those ends.
      i=low;j=high-1;t=bufStart+(high-1)*recordSize;
      while(true)
      {
        while(compareRecords(buffer,bufStart+(++i)*recordSize,buffer,t,keyLength )< 0);
        while(compareRecords(buffer,bufStart+(--j)*recordSize,buffer,t,keyLength )> 0);
        if(i<j)swapRecords(buffer,bufStart+i*recordSize,bufStart+j*recordSize,temp,tempStart);
        else break;
      }
      // Puts the pivot between the two halves; i is its final slot.
      swapRecords(buffer,bufStart+i*recordSize,bufStart+(high-1)*recordSize,temp,tempStart);
      quickSort(buffer,bufStart,low,i-1,temp,tempStart,keyLength );
      quickSort(buffer,bufStart,i+1,high,temp,tempStart,keyLength );
    }else insertionSort(buffer,bufStart,low,high,temp,tempStart,recordSize,keyLength);
  }

  private void medianOfThree(byte[] buffer,int bufStart,int low,int high,byte[] temp,int tempStart,int keyLength)throws SQLException
  {
    // Orders the low, middle and high records, then moves the middle one to high-1 as pivot.
    // Example: keys 5,1,3 become 1,3,5 and 3 goes to high-1.
    int middle=(low+high)/2;
    int t1=bufStart+low*recordSize;
    int t2=bufStart+high*recordSize;
    int t3=bufStart+middle*recordSize;
    if(compareRecords(buffer,t3,buffer,t1,keyLength)<0)swapRecords(buffer,t1,t3,temp,tempStart);
    if(compareRecords(buffer,t2,buffer,t1,keyLength)<0)swapRecords(buffer,t1,t2,temp,tempStart);
    if(compareRecords(buffer,t2,buffer,t3,keyLength)<0)swapRecords(buffer,t3,t2,temp,tempStart);
    swapRecords(buffer,t3,bufStart+(high-1)*recordSize,temp,tempStart);
  }

  private void insertionSort(byte[] buffer,int bufStart,int low,int high,byte[] temp,int tempStart,int objectSize,int keyLength)throws SQLException
  {
    int j,p;
    for(j=low+1;j<=high;j++)
    {
      // The record being placed waits in temp while larger ones shift up one slot.
      System.arraycopy(buffer,bufStart+j*objectSize,temp,tempStart,objectSize);
      p=j;
      while(p>low && compareRecords(temp,tempStart,buffer,bufStart+(p-1)*objectSize,keyLength)<0)
      {
        System.arraycopy(buffer,bufStart+(p-1)*objectSize,buffer,bufStart+p*objectSize,objectSize);
        p--;
      }
      System.arraycopy(temp,tempStart,buffer,bufStart+p*objectSize,objectSize);
    }
  }

  private final void swapRecords(byte[] buffer,int a,int b,byte[] temp,int tempStart)
  {
    System.arraycopy(buffer,a,temp,tempStart,recordSize);
    System.arraycopy(buffer,b,buffer,a,recordSize);
    System.arraycopy(temp,tempStart,buffer,b,recordSize);
  }
  private final int compareRecords(byte[] v1,int o1,byte[] v2,int o2,int keyLength)throws SQLException
  {
    // Returns below, at or above 0. Without reverse flags it compares keyLength raw bytes;
    // otherwise each key is compared at its compareOffsets slot, reversed ones through codec, and
    // when keyLength equals recordSize the tie bytes decide equal keys.
    if(reverseFlags==null)return compareBytes(v1,o1,v2,o2,keyLength);
    else
    {
      if(reverseFlags.length==1)
      {
        int t=codec.compareEncoded(v1,o1+compareOffsets[0],v2,o2+compareOffsets[0]);
        if(t==0 && keyLength==recordSize)t=compareBytes(v1,o1+this.keyLength,v2,o2+this.keyLength,this.tieLength);
        return t;
      }else
      {
        int j=0;
        for(int k=0;k<reverseFlags.length;k++)
        {
          if(reverseFlags[k])j=codec.compareEncoded(v1,o1+compareOffsets[k],v2,o2+compareOffsets[k]);
          else j=compareBytes(v1,o1+compareOffsets[k],v2,o2+compareOffsets[k],compareLengths[k]);
          if(j!=0)return j;
        }
        if(j==0 && keyLength==recordSize)j=compareBytes(v1,o1+this.keyLength,v2,o2+this.keyLength,this.tieLength);
        return j;
      }
    }
  }
  private static final int compareBytes(byte[] v1,int o1,byte[] v2,int o2,int length)
  {
    // Compares bytes as unsigned; e.g. 0x80 against 0x7F gives 1, and zero length gives 0.
    while(length--!=0)
    {
      byte a=v1[o1++],b=v2[o2++];
      if(a!=b)return (a<0?a+256:(int)a)-(b<0?b+256:(int)b);
    }
    return 0;
  }

  private void mergeSorted(int sortMode,DataBuffer reader1,byte[] temp1,int temp1Start,int temp1Length,DataBuffer reader2,byte[] temp2,int temp2Start,int temp2Length,DataBuffer writerToTail,int recordSize,int keyLength,int tieLength,ExpressionBlock handler,TimeoutTask syncer,int option,String charset,CacheSettings config) throws SQLException

  {
    // max is the byte offset of each reader's last record; an empty reader has a negative max and
    // the main loop is skipped.
    long position1=0,max1=reader1.length()-recordSize;
    int div1=temp1Length/recordSize;
    long position2=0,max2=reader2.length()-recordSize;
    int div2=temp2Length/recordSize;
    long destinationOffset=writerToTail.length();
    reader1.fillBuffer(position1);
    // Each reader caches div records in its slice and a record's slot is its index modulo div;
    // e.g. with div 4 record 6 sits in slot 2.
    int temp1Offset=temp1Start+(int)(position1/recordSize)%div1*recordSize;
    reader2.fillBuffer(position2);
    int temp2Offset=temp2Start+(int)(position2/recordSize)%div2*recordSize;
    // mode leaves 129 only when handler is set, so the handler calls further down run only then.
    int mode=129;//129: no pending group, 53: the first record holds the group, 54: the second record holds it
    while(position1<=max1 && position2<=max2)
    {
      int result=compareRecords(temp1,temp1Offset,temp2,temp2Offset,keyLength);
      // Modes 96 and 98 collapse equal keys across the two runs.
      if(result==0 && (sortMode == 96 || sortMode == 98))
      {
        result=compareBytes(temp1,temp1Offset+keyLength,temp2,temp2Offset+keyLength,tieLength);
        // Mode 96 writes only the record with smaller tie bytes, the second one on equal ties, and
        // advances both inputs.
        if(sortMode == 96)
        {
          if(result <0)writerToTail.write(destinationOffset,temp1,temp1Offset,recordSize);
          else writerToTail.write(destinationOffset,temp2,temp2Offset,recordSize);
          destinationOffset+=recordSize;
          position1+=recordSize;reader1.fillBuffer(position1);
          temp1Offset=temp1Start+(int)(position1/recordSize)%div1*recordSize;
          position2+=recordSize;reader2.fillBuffer(position2);
          temp2Offset=temp2Start+(int)(position2/recordSize)%div2*recordSize;
        }
        else//sortMode == 98
        {
          if(handler!=null)
          {
            if(mode==129)//start, evaluate both
            {
              handler.release();
              handler.evaluateInto(temp1,temp1Offset+keyLength+tieLength,option,charset);
              handler.evaluateInto(temp2,temp2Offset+keyLength+tieLength,option,charset);
            }else if(mode==53)//first record kept, evaluate the new second one
            {
              handler.evaluateInto(temp2,temp2Offset+keyLength+tieLength,option,charset);
            }else //second record kept, evaluate the new first one
            {
              handler.evaluateInto(temp1,temp1Offset+keyLength+tieLength,option,charset);
            }
            // The record with the smaller tie stays pending; nothing is written until its key
            // ends.
            if(result <0)mode = 53;else mode=54;
          }

          // The pending record's reader stays put and the other one advances.
          if(result <0)
          {
            position2+=recordSize;reader2.fillBuffer(position2);
            temp2Offset=temp2Start+(int)(position2/recordSize)%div2*recordSize;
          }else //result==0 implies >
          {
            position1+=recordSize;reader1.fillBuffer(position1);
            temp1Offset=temp1Start+(int)(position1/recordSize)%div1*recordSize;
          }

        }
      }else
      {
        // Keys differ here, so a pending record is closed with evaluateWith only when it is the
        // smaller key about to be written; a pending larger record stays pending.
        if(mode!=129)//a group is pending
        {
          if(result < 0)//end first
          {if(mode==53)
          {
            handler.evaluateWith(temp1,temp1Offset+keyLength+tieLength,option,charset,config);
            mode=129;
          }
          }else if(mode==54)//end second
          {
            handler.evaluateWith(temp2,temp2Offset+keyLength+tieLength,option,charset,config);
            mode=129;
          }
        }
        //equal keys are ordered by the tie bytes
        if(result==0)result=compareBytes(temp1,temp1Offset+keyLength,temp2,temp2Offset+keyLength,tieLength);

        // On equal key and tie bytes the first reader's record is written first.
        if(result > 0)
        {
          writerToTail.write(destinationOffset,temp2,temp2Offset,recordSize);
          destinationOffset+=recordSize;
          position2+=recordSize;reader2.fillBuffer(position2);
          temp2Offset=temp2Start+(int)(position2/recordSize)%div2*recordSize;
        }else //less or equal
        {
          writerToTail.write(destinationOffset,temp1,temp1Offset,recordSize);
          destinationOffset+=recordSize;
          position1+=recordSize;reader1.fillBuffer(position1);
          temp1Offset=temp1Start+(int)(position1/recordSize)%div1*recordSize;
        }
      }
      syncer.flush();
    }
    // Closes a group still pending when one input ran out.
    if(mode==53)handler.evaluateWith(temp1,temp1Offset+keyLength+tieLength,option,charset,config);
    else if(mode==54)handler.evaluateWith(temp2,temp2Offset+keyLength+tieLength,option,charset,config);
    // Copies what remains of either input unchanged.
    while(position1<=max1)
    {
      reader1.fillBuffer(position1);
      writerToTail.write(destinationOffset,temp1,temp1Start+(int)(position1/recordSize)%div1*recordSize,recordSize);
      position1+=recordSize;
      destinationOffset+=recordSize;
    }
    syncer.flush();
    while(position2<=max2)
    {
      reader2.fillBuffer(position2);
      writerToTail.write(destinationOffset,temp2,temp2Start+(int)(position2/recordSize)%div2*recordSize,recordSize);
      position2+=recordSize;
      destinationOffset+=recordSize;
    }
    syncer.flush();
  }

  public void readCurrentTo(byte[] dataItems,int destinationOffset,int option,String charset)throws SQLException
  {
    // Does nothing without handler; otherwise loads the cursor record into the work slot, copies
    // handler.recordSize value bytes to dataItems when given, and passes the value area to
    // filterInto.
    if(handler!=null)
    {
      readRange(cursor,0,workBuffer,workStart,recordSize);
      if(dataItems!=null)System.arraycopy(workBuffer,workStart+keyLength+tieLength,dataItems,destinationOffset,handler.recordSize);
      handler.filterInto(workBuffer,workStart+keyLength+tieLength,option,charset);
    }
  }

  public void fetchCurrent(byte[] dataItems,int destinationOffset,int option,String charset)throws SQLException
  {
    // Same steps as readCurrentTo, but the value area goes to evaluateInto.
    if(handler!=null)
    {
      readRange(cursor,0,workBuffer,workStart,recordSize);
      if(dataItems!=null)System.arraycopy(workBuffer,workStart+keyLength+tieLength,dataItems,destinationOffset,handler.recordSize);
      handler.evaluateInto(workBuffer,workStart+keyLength+tieLength,option,charset);
    }
  }

}
