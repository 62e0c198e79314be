/*
 * Reads, searches and updates one page of a B-tree index kept in a BTreeFile, and gets child nodes
 * through the file's cache as a search descends. A branch page holds fixed-stride entries of key,
 * 4-byte record number and child page, and each key is the last key of that child as bulkLoad and
 * the splits write it. A leaf packs each entry's record number and two length fields into a small
 * slot and keeps only each key's unshared middle bytes at the page end. Inserts either fill a page
 * in place or split it, then copy separators into the parent or turn a root into a two-entry
 * branch through initRoot; deletes unlink and free emptied pages up the tree. Changes set
 * headerDirty and dataDirty and reach storage through save, while bulkLoad writes whole pages
 * straight to storage from ordered input.
 */
package com.valsalia.sql;

import com.valsalia.codec.NumberCodec;
import com.valsalia.concurrent.RecordBuffer;
import com.valsalia.expr.BinaryOperation;
import com.valsalia.expr.SortInput;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.BufferAllocator;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.IntList;
import com.valsalia.global.IntProcedure;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * A page of a B-tree index. Pages with flag 2 are leaves holding prefix-compressed keys;
 * the others hold fixed-size entries of key, record number and child page.
 * Headers, record numbers and child pages of branch entries are big-endian; the entries of a leaf
 * are bit fields packed from the low-order byte up (record number, then the two lengths), so
 * their record numbers are read little-endian, as writeNodeHeaderPacked writes them.
 */
public class IndexNode extends IndexNodeBase<BTreeFile> {
   /**
    * Header bytes 0-1 hold the flags, 2-3 the entry count, 4-7 the left sibling and 8-11 the right
    * sibling. Leaves add 12-13 free space, 14-17 the record mask, 18-19 the all-ones values of the
    * two length fields, 20-22 the bit widths of record number, prefix length and suffix length,
    * and 23 the slot size. readHeader allocates 24 bytes when flag bit 2 is set, else 12.
    */
   protected byte[] header;
   /**
    * headerDirty and dataDirty tell save which of the two arrays to write. The header sits at
    * position and the data immediately after it, at position plus header.length.
    */
   protected boolean headerDirty = false;
   /**
    * Branch entries fill data from offset 0 in steps of keyLength + 4 + pointerSize. In a leaf,
    * slots of pointerSize bytes grow up from offset 0 and unshared key bytes grow down from
    * data.length, with freeSpace bytes left between them.
    */
   protected byte[] data;
   protected boolean dataDirty = false;
   /**
    * Mirrors header bytes 2-3, and each change to it is written back there at once.
    */
   protected int entryCount = 0;
   /**
    * In a branch this is the width of an entry's child pointer. In a leaf readHeader loads it from
    * header[23] and it is the size of one slot, so every slot walk steps by it. growPrefix
    * increases it and initRoot resets it to 4.
    */
   protected short pointerSize = 4;
   protected static final int SEARCH_EQUAL = 0;
   protected static final int SEARCH_FIRST = 1;
   protected static final int SEARCH_LAST = 2;
   private static final int RECORD_ID_SIZE = 4;
   /**
    * Byte offset of this node's entry in the parent's data, given when the node is created.
    * getChildIndex checks it against the parent and searches again when the pointer found there no
    * longer names this page.
    */
   private int childOffset;
   /**
    * Bit 2 marks a leaf with packed slots. Bit 1 is set by initRoot, and by bulkLoad on the page
    * at the root position; it is cleared when such a page splits.
    */
   private int flags = 0;
   /**
    * Positions of the neighbouring pages on the same level, or -1 when there is none; writePointer
    * does nothing for -1.
    */
   private int leftSiblingPage = 0;
   private int rightSiblingPage = 0;
   /**
    * Leaf only: the bytes left between the end of the slots and the lowest stored key byte.
    * splitAndInsert compares it with the bytes a new entry needs to choose between an in-place
    * insert and a split.
    */
   private int freeSpace = 0;
   /**
    * Keeps the low prefixBits bits of a slot's little-endian read: 0xFFFF for 16 bits, and every
    * bit at 32 or more.
    */
   private int recordMask = 0;
   /**
    * prefixMask and suffixMask select the bits of the two length fields inside a slot, starting at
    * the byte given by prefixByteOffset or suffixByteOffset. Each is one byte long, or two bytes
    * when its field crosses a byte boundary.
    */
   private byte[] prefixMask = null;
   private byte[] suffixMask = null;
   private int prefixByteOffset;
   private int prefixBitOffset;
   private int suffixByteOffset;
   private int suffixBitOffset;
   /**
    * prefixBits is the width of the record number at the start of a slot, recordBits the width of
    * the prefix length field after it, and suffixBits the width of the suffix length field. With
    * keyLength 10 and 3-byte slots, writeNodeHeader gives 16, 4 and 4: bytes 0-1 hold the record
    * number, the low nibble of byte 2 the prefix length and the high nibble the suffix length.
    */
   private short prefixBits = 0;
   private short recordBits = 0;
   private short suffixBits = 0;
   /**
    * Decoding state for getKeysAt. expandedData holds the key of the last decoded entry, cachedPos
    * that entry's slot offset, cachedOffset the start of its stored key bytes, and cachedIndex how
    * many entries from the first were decoded to reach it.
    */
   private transient byte[] expandedData = null;
   /**
    * invalidateCache puts this value back; any smaller index then makes getKeysAt restart from the
    * first entry.
    */
   private transient int cachedIndex = 88888;
   private transient int cachedOffset;
   private transient int cachedPos;

   /**
    * Matches one key against the values in keys for op, with values stored in pairs so that part 0
    * is used with expanded leaf keys and part 1 with branch separators. The search starts at the
    * middle of the keys.length / 2 pairs. Callers read the result as bits: 1 means the entry
    * matches, 2 ends the scan, and 4 skips the child under a separator.
    */
   protected static final int searchNode(BTreeFile file, byte[] key, int keyOffset, int keyLength, byte[][] keys, int part, BinaryOperation op) throws SQLException {
      return searchRange(file, key, keyOffset, keyLength, keys, part, op, (keys.length / 2 - 1) / 2, 0, keys.length / 2 - 1);
   }

   /**
    * Examines the value at keys[mid * 2 + part], where low and high bound the pair indexes still
    * open. Code 99 accepts every key without comparing, and code 96 needs no ordering comparison
    * either.
    */
   private static final int searchRange(BTreeFile file, byte[] key, int keyOffset, int keyLength, byte[][] keys, int part, BinaryOperation op, int mid, int low, int high) throws SQLException {
      if (op.operator == 99) {
         return 1;
      } else if (op.operator == 96) {
         // For code 96 odd parts always match. An even part keeps in its slot the last key it saw:
         // an equal key returns 0, and any other key is stored there and returns 1. The copy
         // writes keyLength bytes, so a stored array must be at least that long.
         if (part % 2 == 1) {
            return 1;
         } else {
            if (keys[mid * 2 + part] == null) {
               keys[mid * 2 + part] = ArrayUtil.copyRange(key, keyOffset, keyLength);
            } else {
               if (ArrayUtil.compareKey(key, keyOffset, keyLength, keys[mid * 2 + part]) == 0) {
                  return 0;
               }

               ArrayUtil.copy(key, keyOffset, keys[mid * 2 + part], 0, keyLength);
            }

            return 1;
         }
      } else {
         // A compareKey result of Integer.MAX_VALUE is handled like equality by codes 38, 40 and
         // 41 below.
         int compare = ArrayUtil.compareKey(key, keyOffset, keyLength, keys[mid * 2 + part]);
         switch(op.operator) {
            // Code 38: an equal key of full keyLength is accepted at once, and an unequal key
            // returns 2 when above the value and 4 when below. Otherwise the key, cut to keyLength
            // and followed by a zero byte, is evaluated against op.right; only a Boolean true
            // gives 1, and a null result fails the instanceof test and gives 0.
            case 38:
               if (compare == 0 && keyLength == file.keyLength) {
                  return 1;
               }

               if (compare != 0 && compare != Integer.MAX_VALUE) {
                  if (compare > 0) {
                     return 2;
                  }

                  return 4;
               }

               Boolean result = BinaryOperation.evaluate(ArrayUtil.appendByte(ArrayUtil.copyRange(key, keyOffset, file.keyLength), (byte)0), (Object[])op.right, 32, null);
               if (result instanceof Boolean && result) {
                  return 1;
               }

               return 0;
            // Code 40 binary-searches the values, and equality gives 1. When the range closes, a
            // key above the last value gives 2, a key below the first gives 4, and a key between
            // two values gives 0. With three pairs the search starts at mid 1; a key above both
            // keys[2 + part] and keys[4 + part] ends at mid 2 with low 3 and returns 2.
            case 40:
               if (compare != 0 && compare != Integer.MAX_VALUE) {
                  if (compare > 0) {
                     low = mid + 1;
                  } else {
                     high = mid - 1;
                  }

                  int next = (low + high) / 2;
                  if (low > high || next == mid) {
                     if (compare > 0) {
                        if (mid >= keys.length / 2 - 1) {
                           return 2;
                        }

                        return 0;
                     }

                     if (mid <= 0) {
                        return 4;
                     }

                     return 0;
                  }

                  return searchRange(file, key, keyOffset, keyLength, keys, part, op, next, low, high);
               }

               return 1;
            // Code 41 steps upward one pair at a time from mid while mid < high: a key above the
            // current value moves on, and a key below it gives 4. At high, a key below the value
            // gives 1 and a key above it gives 2. Equality gives 1 at any step.
            case 41:
               if (compare != 0 && compare != Integer.MAX_VALUE) {
                  if (mid < high) {
                     if (compare >= 0) {
                        return searchRange(file, key, keyOffset, keyLength, keys, part, op, mid + 1, low, high);
                     }

                     return 4;
                  }

                  if (compare <= 0) {
                     return 1;
                  }

                  return 2;
               }

               return 1;
            default:
               return ComparisonExpr.reverseOperatorKind(compare, op.operator);
         }
      }
   }

   /**
    * Gathers through collectKeysInto the record numbers of every leaf under this node, in page
    * order, and reverses the list when file.flags[0] is set.
    */
   protected final IntList collectEntries() throws SQLException {
      IntList result = new IntList();
      this.collectKeysInto(result);
      if (this.file.flags[0]) {
         result.reverse();
      }

      return result;
   }

   /**
    * Writes only what is dirty: both arrays in one writePair when both changed, otherwise the
    * header at position or the data at position + header.length. Returns true after any write,
    * otherwise whatever flushPending reports. flushPending is called first, before either flag is
    * cleared, and is told whether anything is dirty.
    */
   public boolean save() throws SQLException {
      BTreeFile tree = this.file;
      boolean pending = tree.flushPending(this.headerDirty || this.dataDirty);
      if (this.headerDirty && this.dataDirty) {
         tree.storage().writePair(this.position, this.header, this.data);
         this.headerDirty = false;
         this.dataDirty = false;
      } else if (this.headerDirty) {
         tree.storage().writeFully(this.position, this.header);
         this.headerDirty = false;
      } else {
         if (!this.dataDirty) {
            return pending;
         }

         tree.storage().writeFully(this.position + this.header.length, this.data);
         this.dataDirty = false;
      }

      return true;
   }

   /**
    * Returns this node's entry offset in the parent. It uses the cached childOffset when the
    * parent's pointer there still names this page; otherwise it compares each parent entry's
    * pointer bytes with the page position and keeps the offset it finds in childOffset. A missing
    * parent or no match raises an SQLException asking for a reindex.
    */
   private final int getChildIndex() throws SQLException {
      if (this.parent == null) {
         throw SQLState.SQLException("Please reindex index expression " + this.file.expression + ": Failed to find his parent node for a child index node at:" + this.position, 143360);
      } else {
         IndexNode parentNode = (IndexNode)this.parent;
         if (this.childOffset < parentNode.entryCount && this.position == ByteConverter.readPointer(parentNode.data, this.childOffset + this.file.keyLength + 4, parentNode.pointerSize)) {
            return this.childOffset;
         } else {
            byte[] pointer = ByteConverter.toBytes((int)this.position);
            this.childOffset = 0;

            for(int i = 0; i < parentNode.entryCount; ++i) {
               if (ArrayUtil.compareKey(parentNode.data, this.childOffset + this.file.keyLength + 4, parentNode.pointerSize, pointer) == 0) {
                  return this.childOffset;
               }

               this.childOffset += this.file.keyLength + 4 + parentNode.pointerSize;
            }

            throw SQLState.SQLException("Please reindex index expression " + this.file.expression + ": Failed to find a child node at:" + this.position + " in his parent node.", 143360);
         }
      }
   }

   /**
    * Opens the root node at file.rootPosition. It has no parent, so getChildIndex cannot be used
    * on it and the split code handles it separately.
    */
   public IndexNode(BTreeFile file) throws SQLException {
      super(file, null, file.rootPosition);
      this.readHeader();
   }

   /**
    * Returns the node the file already holds for position under node. Otherwise it reads the page
    * into a new node and registers it with putEntry, so later lookups through the file can return
    * this object.
    */
   private static IndexNode getChild(IndexNode node, int position, int childOffset) throws SQLException {
      IndexNode child = (IndexNode)node.file.lookup(node, position);
      if (child == null) {
         child = new IndexNode(node, position, childOffset);
         node.file.putEntry(child);
      }

      return child;
   }

   /**
    * Reads a child page. childOffset is where its entry sits in parent.data, which getChildIndex
    * relies on.
    */
   private IndexNode(IndexNode parent, int position, int childOffset) throws SQLException {
      super(parent.file, parent, position);
      this.childOffset = childOffset;
      this.readHeader();
   }

   /**
    * The two flag bytes are read first because they decide the header length (24 with bit 2, else
    * 12) and the data length (extendedPageSize or pageSize); both arrays are then read with
    * readPair. For a leaf the slot field offsets and masks are also rebuilt. Example: record bits
    * 16, length bits 4 and header[18] 15 give prefixByteOffset 2, bit offset 0 and prefixMask
    * {0x0F}, with the suffix field at byte 2, bit 4, mask {0xF0}.
    */
   private void readHeader() throws SQLException {
      byte[] flagBytes = new byte[2];
      this.file.storage().readFully(this.position, flagBytes);
      this.flags = ByteConverter.readInt(flagBytes, 0, 2);
      int extended = (this.flags & 2) != 0 ? 1 : 0;
      if (extended != 0) {
         this.header = new byte[24];
         this.data = new byte[this.file.extendedPageSize];
      } else {
         this.header = new byte[12];
         this.data = new byte[this.file.pageSize];
      }

      this.file.storage().readPair(this.position, this.header, this.data);
      // Count and links are read for both page kinds; the fields from byte 12 on exist only in
      // leaf headers.
      this.entryCount = ByteConverter.readInt(this.header, 2, 2);
      this.leftSiblingPage = ByteConverter.readInt(this.header, 4, 4);
      this.rightSiblingPage = ByteConverter.readInt(this.header, 8, 4);
      if (extended != 0) {
         this.freeSpace = ByteConverter.readInt(this.header, 12, 2);
         this.recordMask = ByteConverter.readInt(this.header, 14, 4);
         short prefixValue = ByteConverter.readUnsignedByte(this.header[18]);
         short suffixValue = ByteConverter.readUnsignedByte(this.header[19]);
         this.prefixBits = ByteConverter.readUnsignedByte(this.header[20]);
         this.recordBits = ByteConverter.readUnsignedByte(this.header[21]);
         this.suffixBits = ByteConverter.readUnsignedByte(this.header[22]);
         this.pointerSize = ByteConverter.readUnsignedByte(this.header[23]);
         this.prefixByteOffset = this.prefixBits / 8;
         this.prefixBitOffset = this.prefixBits % 8;
         // The mask takes a second byte when the prefix length field runs past bit 7 of its first
         // byte; the high part of the all-ones value goes into that byte.
         if (this.prefixBitOffset + this.recordBits > 8) {
            this.prefixMask = new byte[2];
         } else {
            this.prefixMask = new byte[1];
         }

         this.prefixMask[0] = (byte)(prefixValue << this.prefixBitOffset);
         if (this.prefixMask.length == 2) {
            this.prefixMask[1] = (byte)(prefixValue >>> 8 - this.prefixBitOffset);
         }

         this.suffixByteOffset = (this.prefixBits + this.recordBits) / 8;
         this.suffixBitOffset = (this.prefixBits + this.recordBits) % 8;
         if (this.suffixBitOffset + this.suffixBits > 8) {
            this.suffixMask = new byte[2];
         } else {
            this.suffixMask = new byte[1];
         }

         this.suffixMask[0] = (byte)(suffixValue << this.suffixBitOffset);
         if (this.suffixMask.length == 2) {
            this.suffixMask[1] = (byte)(suffixValue >>> 8 - this.suffixBitOffset);
         }
      }

   }

   /**
    * Reads a bit field spanning mask.length bytes: the masked bytes are combined with the
    * higher-indexed byte as most significant, then shifted down by shift. With mask {0xF0}, source
    * byte 0x23 and shift 4 it returns 2.
    */
   private static final int readPackedBits(byte[] mask, byte[] source, int offset, int shift) {
      int value = 0;

      for(int i = mask.length - 1; i >= 0; --i) {
         value = value << 8 | mask[i] & source[offset + i] & 255;
      }

      return value >>> shift;
   }

   /**
    * Appends the record number of each leaf entry under this node, in order, and descends into
    * every child of a branch. A slot's record number is read little-endian from its first
    * prefixBits / 8 bytes rounded up, then masked with recordMask; values of zero or less are not
    * added.
    */
   protected final void collectKeysInto(IntList list) throws SQLException {
      int offset = 0;
      if ((this.flags & 2) != 0) {
         // prefixBits 20 gives 3 bytes; 40 would give 5 and is capped at 4, the most an int holds.
         int bytes = this.prefixBits / 8 + (this.prefixBits % 8 == 0 ? 0 : 1);
         if (bytes > 4) {
            bytes = 4;
         }

         for(int i = 0; i < this.entryCount; ++i) {
            int value = ByteConverter.readIntLE(this.data, offset, bytes) & this.recordMask;
            if (value > 0) {
               list.add(value);
            }

            offset += this.pointerSize;
         }
      } else {
         for(int i = 0; i < this.entryCount; ++i) {
            getChild(this, ByteConverter.readPointer(this.data, offset + this.file.keyLength + 4, this.pointerSize), offset).collectKeysInto(list);
            offset += this.file.keyLength + 4 + this.pointerSize;
         }
      }

   }

   /**
    * Returns every leaf key under this node in page order, each as its own keyLength-byte array.
    */
   protected BufferAllocator getEntries() throws SQLException {
      ObjectList list = new ObjectList();
      this.fillEntries(list);
      return list;
   }

   /**
    * Leaf keys are decoded in order because each entry copies only its own middle bytes. The
    * prefix comes from the previous key, which is still in expandedKey, and the tail is filled
    * with padByte. Key bytes are stored from the end of the page backwards, so dataPos starts at
    * data.length.
    */
   private final void fillEntries(BufferAllocator entries) throws SQLException {
      BTreeFile tree = this.file;
      int offset = 0;
      if ((this.flags & 2) != 0) {
         byte[] expandedKey = new byte[tree.keyLength];
         // pointerPos starts one slot before 0, so each iteration first advances to its own slot.
         int pointerPos = -this.pointerSize;
         int dataPos = this.data.length;
         int prefixLen = 0;
         int suffixLen = 0;
         int middleLen = 0;
         int bytes = this.prefixBits / 8 + (this.prefixBits % 8 == 0 ? 0 : 1);
         if (bytes > 4) {
            bytes = 4;
         }

         for(int i = 0; i < this.entryCount; ++i) {
            pointerPos += this.pointerSize;
            prefixLen = readPackedBits(this.prefixMask, this.data, pointerPos + this.prefixByteOffset, this.prefixBitOffset);
            suffixLen = readPackedBits(this.suffixMask, this.data, pointerPos + this.suffixByteOffset, this.suffixBitOffset);
            middleLen = tree.keyLength - prefixLen - suffixLen;
            // A prefix and suffix length adding up past keyLength mean the slot is damaged, and
            // the error asks for a reindex.
            if (middleLen < 0) {
               throw SQLState.SQLException("Please reindex index expression " + tree.expression + ": Found some corrupted information at:" + this.position, 143360);
            }

            dataPos -= middleLen;

            for(int j = 0; j < middleLen; ++j) {
               expandedKey[prefixLen + j] = this.data[dataPos + j];
            }

            for(int j = prefixLen + middleLen; j < expandedKey.length; ++j) {
               expandedKey[j] = tree.padByte;
            }

            // expandedKey is reused for the next entry, so each added key is a copy.
            entries.add(ArrayUtil.copyOf(expandedKey));
         }
      } else {
         for(int i = 0; i < this.entryCount; ++i) {
            getChild(this, ByteConverter.readPointer(this.data, offset + this.file.keyLength + 4, this.pointerSize), offset).fillEntries(entries);
            offset += this.file.keyLength + 4 + this.pointerSize;
         }
      }

   }

   /**
    * Reports to procedure the record numbers of leaf entries whose keys match op against the
    * values in keys. Leaves are walked entry by entry and branches descend through their
    * separators in order. A result with bit 2 ends that leaf's walk; a branch skips children whose
    * separator gets bit 4 and stops after the child whose separator gets bit 2.
    */
   public void scanRange(IntProcedure procedure, BinaryOperation op, byte[][] keys) throws SQLException {
      BTreeFile tree = this.file;
      int match = 0;
      int offset = 0;
      if ((this.flags & 2) != 0) {
         byte[] expandedKey = new byte[tree.keyLength];
         int pointerPos = -this.pointerSize;
         int dataPos = this.data.length;
         int prefixLen = 0;
         int suffixLen = 0;
         int middleLen = 0;
         // prevSuffix starts at -1, so the first entry is always compared.
         int prevSuffix = -1;
         int prefixBytes = this.prefixBits / 8 + (this.prefixBits % 8 == 0 ? 0 : 1);
         if (prefixBytes > 4) {
            prefixBytes = 4;
         }

         for(int i = 0; i < this.entryCount; ++i) {
            pointerPos += this.pointerSize;
            prefixLen = readPackedBits(this.prefixMask, this.data, pointerPos + this.prefixByteOffset, this.prefixBitOffset);
            suffixLen = readPackedBits(this.suffixMask, this.data, pointerPos + this.suffixByteOffset, this.suffixBitOffset);
            middleLen = tree.keyLength - prefixLen - suffixLen;
            // an entry with no own bytes and the same suffix repeats the previous key
            if (middleLen == 0 && prevSuffix == suffixLen) {
               // The previous entry's match result is reused without calling searchNode, so a
               // repeat of a matching key is reported and a repeat of a key that got 0 is not.
               if ((match & 1) != 0) {
                  int value = ByteConverter.readIntLE(this.data, pointerPos, prefixBytes) & this.recordMask;
                  if (value > 0) {
                     procedure.add(value);
                  }
               }
            } else {
               dataPos -= middleLen;
               System.arraycopy(this.data, dataPos, expandedKey, prefixLen, middleLen);

               for(int j = prefixLen + middleLen; j < expandedKey.length; ++j) {
                  expandedKey[j] = tree.padByte;
               }

               // Leaf keys are compared with part 0 of keys; bit 2 ends this leaf's walk before
               // this entry's record is added.
               match = searchNode(tree, expandedKey, 0, tree.keyLength, keys, 0, op);
               if ((match & 2) != 0) {
                  return;
               }

               if ((match & 1) != 0) {
                  int value = ByteConverter.readIntLE(this.data, pointerPos, prefixBytes) & this.recordMask;
                  if (value > 0) {
                     procedure.add(value);
                  }
               }

               prevSuffix = suffixLen;
            }
         }
      } else {
         int stride = tree.keyLength + 4 + this.pointerSize;
         int start = 0;
         int end = this.entryCount;
         // For code 37 the walk starts at the entry binarySearchRecordsLower returns for keys[1],
         // with a negative result decoded as -1 - result. In a unique index, a keys[1] of full
         // keyLength needs only that one child.
         if (op.operator == 37) {
            start = ArrayUtil.binarySearchRecordsLower(this.data, 0, this.entryCount, stride, keys[1]);
            if (start < 0) {
               start = -1 - start;
            }

            if (tree.isUnique() && start < this.entryCount && tree.keyLength == keys[1].length) {
               end = start + 1;
            }

            offset = start * stride;
         }

         for(int i = start; i < end; ++i) {
            // Separators are tested with part 1 of keys. Bit 4 skips the child, and bit 2 ends the
            // walk after the child has been scanned.
            int result = searchNode(tree, this.data, offset, tree.keyLength, keys, 1, op);
            if ((result & 4) == 0) {
               getChild(this, ByteConverter.readPointer(this.data, offset + this.file.keyLength + 4, this.pointerSize), offset).scanRange(procedure, op, keys);
               if ((result & 2) != 0) {
                  return;
               }
            }

            offset += stride;
         }
      }

   }

   /**
    * Returns the record number stored with the leaf key equal to keys[0], or 0 when there is none.
    * A leaf is scanned in order and gives up at the first key above keys[0]. A branch starts at
    * the entry binarySearchRecordsLower gives for keys[1], tries each child whose separator is not
    * below keys[1], and stops after the first separator above it.
    */
   public int findRecord(byte[][] keys) throws SQLException {
      BTreeFile tree = this.file;
      if ((this.flags & 2) != 0) {
         byte[] expandedKey = new byte[tree.keyLength];
         int pointerPos = -this.pointerSize;
         int dataPos = this.data.length;
         int prefixLen = 0;
         int suffixLen = 0;
         int middleLen = 0;
         int bytes = this.prefixBits / 8 + (this.prefixBits % 8 == 0 ? 0 : 1);
         if (bytes > 4) {
            bytes = 4;
         }

         for(int i = 0; i < this.entryCount; ++i) {
            pointerPos += this.pointerSize;
            prefixLen = readPackedBits(this.prefixMask, this.data, pointerPos + this.prefixByteOffset, this.prefixBitOffset);
            suffixLen = readPackedBits(this.suffixMask, this.data, pointerPos + this.suffixByteOffset, this.suffixBitOffset);
            middleLen = tree.keyLength - prefixLen - suffixLen;
            dataPos -= middleLen;

            for(int j = 0; j < middleLen; ++j) {
               expandedKey[prefixLen + j] = this.data[dataPos + j];
            }

            for(int j = prefixLen + middleLen; j < expandedKey.length; ++j) {
               expandedKey[j] = tree.padByte;
            }

            int compare = ArrayUtil.compareKey(expandedKey, 0, tree.keyLength, keys[0]);
            if (compare > 0) {
               return 0;
            }

            if (compare == 0) {
               // A match returns at once, so among duplicate keys only the first entry's record
               // number is returned.
               return ByteConverter.readIntLE(this.data, pointerPos, bytes) & this.recordMask;
            }
         }

         return 0;
      } else {
         int stride = tree.keyLength + 4 + this.pointerSize;
         int end = this.entryCount;
         int index = ArrayUtil.binarySearchRecordsLower(this.data, 0, this.entryCount, stride, keys[1]);
         if (index < 0) {
            index = -1 - index;
         }

         // In a unique index only the entry at index is tried.
         if (tree.isUnique() && index < this.entryCount) {
            end = index + 1;
         }

         int offset = index * stride;

         for(int i = index; i < end; ++i) {
            int compare = ArrayUtil.compareKey(this.data, offset, tree.keyLength, keys[1]);
            if (compare >= 0) {
               int found = getChild(this, ByteConverter.readPointer(this.data, offset + this.file.keyLength + 4, this.pointerSize), offset).findRecord(keys);
               if (found > 0) {
                  return found;
               }

               if (compare > 0) {
                  return 0;
               }
            }

            offset += stride;
         }

         return 0;
      }
   }

   /**
    * Counts the bytes at the end of source equal to value, which finds the trailing pad bytes that
    * leaf entries do not store.
    */
   private static final int countTrailingBytes(byte[] source, byte value) {
      return countTrailingEqual(source, source.length, value);
   }

   /**
    * Counts equal bytes backwards from length - 1. For {7, 0, 0} with value 0 and length 3 the
    * loop stops at i 0 and returns 2; an array made entirely of value gives length, and length 0
    * gives 0.
    */
   private static final int countTrailingEqual(byte[] source, int length, byte value) {
      int i = length - 1;

      while(i >= 0 && source[i] == value) {
         --i;
      }

      return length - 1 - i;
   }

   /**
    * Counts leading bytes equal in a and b, at most length; both arrays need at least length
    * bytes. {1,2,3} and {1,2,9} with length 3 give 2.
    */
   private static final int commonPrefixLength(byte[] a, byte[] b, int length) {
      int i;
      for(i = 0; i < length && a[i] == b[i]; ++i) {
         ;
      }

      return i;
   }

   // a leaf entry holds the record number, then the shared prefix length and the trailing fill length as bit fields
   private static void writeNodeHeaderPacked(byte[] target, int offset, int recordId, int prefixLen, int suffixLen, int entrySize, byte[] prefixMask, int prefixByteOffset, int prefixBitOffset, byte[] suffixMask, int suffixByteOffset, int suffixBitOffset) {
      // The record number is written little-endian one byte at a time until what remains is 0, and
      // the rest of the slot up to entrySize is zeroed. Both lengths are then ORed in at their bit
      // offsets, with high bits spilling into the next byte for two-byte masks. Example with
      // 3-byte slots, record 300, prefix 3 and suffix 2: bytes 0x2C, 0x01, 0x23. splitAndInsert
      // and bulkLoad pick a layout with enough record bits before calling.
      int i = 0;

      while(recordId > 0) {
         target[offset + i] = (byte)(recordId & 255);
         recordId >>>= 8;
         ++i;
      }

      while(i < entrySize) {
         target[offset + i] = 0;
         ++i;
      }

      target[offset + prefixByteOffset] = (byte)(target[offset + prefixByteOffset] | (byte)(prefixLen << prefixBitOffset & 255));
      if (prefixMask.length == 2) {
         target[offset + prefixByteOffset + 1] = (byte)(target[offset + prefixByteOffset + 1] | (byte)(prefixLen >>> 8 - prefixBitOffset));
      }

      target[offset + suffixByteOffset] = (byte)(target[offset + suffixByteOffset] | (byte)(suffixLen << suffixBitOffset & 255));
      if (suffixMask.length == 2) {
         target[offset + suffixByteOffset + 1] = (byte)(target[offset + suffixByteOffset + 1] | (byte)(suffixLen >>> 8 - suffixBitOffset));
      }

   }

   /**
    * Rewrites the two length fields of the slot at offset. The record bytes before
    * prefixByteOffset and the bits below prefixBitOffset in that byte are kept: the method clears
    * that byte's prefix-length bits, zeroes the slot's later bytes, then ORs in both new lengths.
    */
   private void writePackedBits(byte[] target, int offset, int prefixLen, int suffixLen) {
      target[offset + this.prefixByteOffset] &= 255 ^ this.prefixMask[0];

      for(int i = this.prefixByteOffset + 1; i < this.pointerSize; ++i) {
         target[offset + i] = 0;
      }

      target[offset + this.prefixByteOffset] = (byte)(target[offset + this.prefixByteOffset] | (byte)(prefixLen << this.prefixBitOffset & 255));
      if (this.prefixMask.length == 2) {
         target[offset + this.prefixByteOffset + 1] = (byte)(target[offset + this.prefixByteOffset + 1] | (byte)(prefixLen >>> 8 - this.prefixBitOffset));
      }

      target[offset + this.suffixByteOffset] = (byte)(target[offset + this.suffixByteOffset] | (byte)(suffixLen << this.suffixBitOffset & 255));
      if (this.suffixMask.length == 2) {
         target[offset + this.suffixByteOffset + 1] = (byte)(target[offset + this.suffixByteOffset + 1] | (byte)(suffixLen >>> 8 - this.suffixBitOffset));
      }

   }

   // widens the record number field of every entry by extra bytes, moving entries from the last one backwards
   private void growPrefix(int extra) {
      // Slots grow in place, so copying runs from the last slot down and from each slot's last
      // byte down; pos starts at the new end of the slot area, (pointerSize + extra) * entryCount
      // - 1. The caller must already have checked that freeSpace covers entryCount * extra. Key
      // bytes at the page end stay where they are.
      int pos = (this.pointerSize + extra) * this.entryCount - 1;
      // With a byte-aligned prefix field the length bytes move up whole, and extra zero bytes
      // become the record number's new high bytes. With pointerSize 3, two slots and extra 1, slot
      // 1 moves from bytes 3-5 to 4-7 and slot 0 from 0-2 to 0-3, and byte 2 of each slot becomes
      // zero.
      if (this.prefixBitOffset == 0) {
         for(int j = (this.entryCount - 1) * this.pointerSize; j >= 0; j -= this.pointerSize) {
            for(int k = this.pointerSize - 1; k >= this.prefixByteOffset; --k) {
               this.data[pos--] = this.data[j + k];
            }

            for(int k = 0; k < extra; ++k) {
               this.data[pos--] = 0;
            }

            for(int k = this.prefixByteOffset - 1; k >= 0; --k) {
               this.data[pos--] = this.data[j + k];
            }
         }
      } else {
         // Otherwise the byte shared by the record number and the prefix field is split. Its low
         // record bits stay at the same byte offset with the upper bits cleared, the length bits
         // keep their bit offset in a byte extra places higher, and extra - 1 zero bytes lie
         // between them.
         byte lowMask = (byte)((1 << this.prefixBitOffset) - 1);
         byte highMask = (byte)(~lowMask);

         for(int j = (this.entryCount - 1) * this.pointerSize; j >= 0; j -= this.pointerSize) {
            for(int k = this.pointerSize - 1; k > this.prefixByteOffset; --k) {
               this.data[pos--] = this.data[j + k];
            }

            int zeroPos = pos - 1;
            this.data[pos] = (byte)(this.data[j + this.prefixByteOffset] & highMask);

            for(int k = 0; k < extra - 1; ++k) {
               this.data[zeroPos--] = 0;
            }

            pos = zeroPos - 1;
            this.data[zeroPos] = (byte)(this.data[j + this.prefixByteOffset] & lowMask);

            for(int k = this.prefixByteOffset - 1; k >= 0; --k) {
               this.data[pos--] = this.data[j + k];
            }
         }
      }

      // The header follows the move: free space drops by one byte per slot per extra byte, the
      // record field widens by 8 bits per byte, and the masks and offsets are rebuilt as in
      // readHeader.
      this.freeSpace -= this.entryCount * extra;
      ByteConverter.writeInt(this.freeSpace, this.header, 12, 2);
      this.prefixBits = (short)(this.prefixBits + extra * 8);
      this.header[20] = (byte)this.prefixBits;
      // For prefixBits 24 this is 0xFFFFFF; at 32 or more the shift is 0 and every bit is kept.
      this.recordMask = -1 >>> (this.prefixBits >= 32 ? 0 : 32 - this.prefixBits);
      ByteConverter.writeInt(this.recordMask, this.header, 14, 4);
      this.pointerSize += extra;
      this.header[23] = (byte)this.pointerSize;
      short prefixValue = ByteConverter.readUnsignedByte(this.header[18]);
      short suffixValue = ByteConverter.readUnsignedByte(this.header[19]);
      this.prefixByteOffset = this.prefixBits / 8;
      this.prefixBitOffset = this.prefixBits % 8;
      if (this.prefixBitOffset + this.recordBits > 8) {
         this.prefixMask = new byte[2];
      } else {
         this.prefixMask = new byte[1];
      }

      this.prefixMask[0] = (byte)(prefixValue << this.prefixBitOffset);
      if (this.prefixMask.length == 2) {
         this.prefixMask[1] = (byte)(prefixValue >>> 8 - this.prefixBitOffset);
      }

      this.suffixByteOffset = (this.prefixBits + this.recordBits) / 8;
      this.suffixBitOffset = (this.prefixBits + this.recordBits) % 8;
      if (this.suffixBitOffset + this.suffixBits > 8) {
         this.suffixMask = new byte[2];
      } else {
         this.suffixMask = new byte[1];
      }

      this.suffixMask[0] = (byte)(suffixValue << this.suffixBitOffset);
      if (this.suffixMask.length == 2) {
         this.suffixMask[1] = (byte)(suffixValue >>> 8 - this.suffixBitOffset);
      }

   }

   /**
    * Makes the next getKeysAt decode from the first entry. splitAndInsert calls it once it has
    * read what it needs, because the page changes afterwards.
    */
   private void invalidateCache() {
      this.cachedIndex = 88888;
   }

   /**
    * Returns where the stored key bytes of the index-th entry, counted from 1, begin; it decodes
    * up to that entry when the cache is elsewhere.
    */
   private int getOffsetAt(int index) {
      if (this.cachedIndex != index) {
         this.getKeysAt(index);
      }

      return this.cachedOffset;
   }

   /**
    * Returns a copy of the key of the index-th entry counted from 1, so getKeysAt(1) gives the
    * first entry's key. An index below the cached one restarts from the page start, and a higher
    * one continues decoding from the cached entry, reusing the prefix bytes already in
    * expandedData. A repeated call for the same index only copies.
    */
   private byte[] getKeysAt(int index) {
      if (this.cachedIndex != index) {
         int start;
         if (index < this.cachedIndex) {
            start = index;
            this.cachedPos = -this.pointerSize;
            this.cachedOffset = this.data.length;
            if (this.expandedData == null) {
               this.expandedData = new byte[this.file.keyLength];
            }
         } else {
            // Continuing forward, cachedPos is set back to the slot of the cachedIndex-th entry,
            // the last one decoded, and index - cachedIndex more entries are read.
            start = index - this.cachedIndex;
            this.cachedPos = (this.cachedIndex - 1) * this.pointerSize;
         }

         int prefixLen = 0;
         int suffixLen = 0;
         int middleLen = 0;

         for(int i = 0; i < start; ++i) {
            this.cachedPos += this.pointerSize;
            prefixLen = readPackedBits(this.prefixMask, this.data, this.cachedPos + this.prefixByteOffset, this.prefixBitOffset);
            suffixLen = readPackedBits(this.suffixMask, this.data, this.cachedPos + this.suffixByteOffset, this.suffixBitOffset);
            middleLen = this.file.keyLength - prefixLen - suffixLen;
            this.cachedOffset -= middleLen;

            for(int j = 0; j < middleLen; ++j) {
               this.expandedData[prefixLen + j] = this.data[this.cachedOffset + j];
            }

            for(int j = prefixLen + middleLen; j < this.expandedData.length; ++j) {
               this.expandedData[j] = this.file.padByte;
            }
         }

         this.cachedIndex = index;
      }

      byte[] copy = new byte[this.expandedData.length];

      for(int i = 0; i < this.expandedData.length; ++i) {
         copy[i] = this.expandedData[i];
      }

      return copy;
   }

   /**
    * Returns the record number of the index-th entry counted from 1. It reads the slot at
    * cachedPos with the same byte count and recordMask as collectKeysInto.
    */
   private int getValueAt(int index) {
      if (this.cachedIndex != index) {
         this.getKeysAt(index);
      }

      int bytes = this.prefixBits / 8 + (this.prefixBits % 8 == 0 ? 0 : 1);
      if (bytes > 4) {
         bytes = 4;
      }

      return ByteConverter.readIntLE(this.data, this.cachedPos, bytes) & this.recordMask;
   }

   /**
    * Adds keys[0] with recordId to this leaf. Entries are decoded in order until
    * reverseOperatorKind, given the comparison and flags 34 for a unique index or 32 otherwise,
    * sets bit 1. leftKey holds the key before that point and rightKey the key at it, and
    * splitAndInsert then places the entry there or splits the page. A key longer than keyLength is
    * refused, and a unique index rejects a key whose comparison there is 0, Integer.MAX_VALUE or
    * Integer.MIN_VALUE.
    */
   private boolean insertCompressed(byte[][] keys, int recordId) throws SQLException {
      BTreeFile tree = this.file;
      if (keys[0].length > tree.keyLength) {
         throw SQLState.SQLException("An unknown error when insert: keyLength is " + tree.keyLength + " but the value length is " + keys[0].length, 139264);
      } else {
         int comparisonFlags;
         if (tree.isUnique()) {
            comparisonFlags = 34;
         } else {
            comparisonFlags = 32;
         }

         int insertPos = -1;
         byte[] leftKey = new byte[tree.keyLength];
         int prevSuffix = 0;
         byte[] rightKey = new byte[tree.keyLength];
         int pointerPos = -this.pointerSize;
         int dataPos = this.data.length;
         int middleLen = 0;
         int prefixLen = 0;
         int suffixLen = 0;

         int i = 0;
         while(i < this.entryCount) {
            pointerPos += this.pointerSize;
            prefixLen = readPackedBits(this.prefixMask, this.data, pointerPos + this.prefixByteOffset, this.prefixBitOffset);
            suffixLen = readPackedBits(this.suffixMask, this.data, pointerPos + this.suffixByteOffset, this.suffixBitOffset);
            middleLen = tree.keyLength - prefixLen - suffixLen;
            if (middleLen < 0) {
               throw SQLState.SQLException("Please reindex index expression " + tree.expression + ": Found some corrupted information at:" + this.position, 143360);
            }

            dataPos -= middleLen;

            for(int j = 0; j < middleLen; ++j) {
               rightKey[prefixLen + j] = this.data[dataPos + j];
            }

            for(int j = prefixLen + middleLen; j < rightKey.length; ++j) {
               rightKey[j] = tree.padByte;
            }

            int compare = ArrayUtil.compareBytes(rightKey, keys[0]);
            if ((ComparisonExpr.reverseOperatorKind(compare, comparisonFlags) & 1) == 0) {
               for(int j = 0; j < middleLen; ++j) {
                  leftKey[prefixLen + j] = rightKey[prefixLen + j];
               }

               // Only the bytes that can differ from the earlier key are rewritten: the middle
               // bytes, then pad bytes up to where the earlier key's pad run began.
               for(int j = 0; j < suffixLen - prevSuffix; ++j) {
                  leftKey[prefixLen + middleLen + j] = tree.padByte;
               }

               prevSuffix = suffixLen;
               ++i;
               continue;
            }

            if ((compare == 0 || compare == Integer.MAX_VALUE || compare == Integer.MIN_VALUE) && tree.isUnique()) {
               throw SQLState.SQLException("Failed to insert a duplicate key of Record " + recordId, 143360);
            }
            break;
         }

         // Past the last entry, the new slot goes right after the last one and no following entry
         // shares bytes with the new key.
         if (i == this.entryCount) {
            pointerPos += this.pointerSize;
            middleLen = 0;
            prefixLen = 0;
            suffixLen = 0;
         }

         this.splitAndInsert(i, keys, recordId, leftKey, rightKey, dataPos, pointerPos, middleLen, prefixLen, suffixLen);
         // The flags are set after splitAndInsert returns, which also covers a root that initRoot
         // rebuilt as a branch.
         this.headerDirty = true;
         this.dataDirty = true;
         return true;
      }
   }

   /**
    * Places keys[0] at insertIndex. pointerPos is that slot's offset, dataPos the start of the
    * stored bytes of the entry now there, and prefixLen, middleLen and suffixLen describe that
    * entry. The new entry stores only the bytes after its common prefix with leftKey and before
    * its trailing pad. When the page lacks room it is split in two, the parent or a new root gets
    * the separators, and the insert is retried in the half this node keeps.
    */
   private void splitAndInsert(int insertIndex, byte[][] keys, int recordId, byte[] leftKey, byte[] rightKey, int dataPos, int pointerPos, int middleLen, int prefixLen, int suffixLen) throws SQLException {
      BTreeFile tree = this.file;
      // Example with keyLength 10: a new key "abcdxy" plus four pad bytes after a left key
      // starting "abcq" gives suffixCount 4, newPrefix 3 and newMiddle 3.
      int suffixCount = countTrailingBytes(keys[0], tree.padByte);
      int newPrefix = insertIndex == 0 ? 0 : commonPrefixLength(leftKey, keys[0], keys[0].length - suffixCount);
      int newMiddle = keys[0].length - newPrefix - suffixCount;
      if (newMiddle < 0) {
         throw SQLState.SQLException("Please reindex index expression " + tree.expression + ": Found some corrupted information at:" + this.position, 143360);
      } else {
         // needed counts the new slot and its stored bytes. Each byte the record number field must
         // grow adds one byte to every existing slot and to the new one. With prefixBits 16 and
         // recordId 100000 (17 bits), one extra byte is needed.
         int needed = this.pointerSize + newMiddle;
         int recordBitCount = bitLength(recordId);
         int extraBytes = 0;

         // the record number needs a wider field
         while(recordBitCount > this.prefixBits) {
            recordBitCount -= 8;
            ++extraBytes;
            needed += this.entryCount + 1;
         }

         int shared = 0;
         // A following entry may now share more leading bytes with the new key than with its old
         // neighbour. shared is that gain, which shortens that entry's stored middle and the space
         // needed.
         if (insertIndex < this.entryCount) {
            shared = commonPrefixLength(keys[0], rightKey, rightKey.length - suffixLen) - prefixLen;
            if (shared != 0) {
               prefixLen += shared;
               middleLen -= shared;
               needed -= shared;
            }
         }

         // For an in-place insert, growPrefix takes entryCount * extraBytes from freeSpace itself,
         // so needed drops by that amount. Every slot before insertIndex has moved up by
         // extraBytes, so pointerPos moves too.
         if (this.freeSpace >= needed) {
            if (extraBytes > 0) {
               this.growPrefix(extraBytes);
               pointerPos += insertIndex * extraBytes;
               needed -= this.entryCount * extraBytes;
            }

            // Slots from pointerPos move up one slot, and the key bytes of later entries, from
            // keyAreaStart up to dataPos, move by shared - newMiddle. The following entry's
            // shortened middle goes right below the new key's bytes. Example: with its middle at
            // 900-904, newMiddle 3 and shared 2, later bytes move down one, that entry's 3 bytes
            // go to 899-901 and the new key's to 902-904.
            if (insertIndex < this.entryCount) {
               if (shared != 0) {
                  this.writePackedBits(this.data, pointerPos, prefixLen, suffixLen);
               }

               NumberCodec.copyBytes(this.data, pointerPos, pointerPos + this.pointerSize, this.entryCount * this.pointerSize - pointerPos);
               int keyAreaStart = this.freeSpace + this.entryCount * this.pointerSize;
               NumberCodec.copyBytes(this.data, keyAreaStart, keyAreaStart + shared - newMiddle, dataPos - keyAreaStart);
               ArrayUtil.copy(rightKey, prefixLen, this.data, dataPos + shared - newMiddle, middleLen);
            }

            // The new slot gets newPrefix and suffixCount. At the end of the page dataPos is the
            // lowest stored byte, so the new key bytes land just below it.
            writeNodeHeaderPacked(this.data, pointerPos, recordId, newPrefix, suffixCount, this.pointerSize, this.prefixMask, this.prefixByteOffset, this.prefixBitOffset, this.suffixMask, this.suffixByteOffset, this.suffixBitOffset);
            ArrayUtil.copy(keys[0], newPrefix, this.data, dataPos + shared - newMiddle + middleLen, newMiddle);
            this.entryCount++;
            ByteConverter.writeInt(this.entryCount, this.header, 2, 2);
            this.freeSpace -= needed;
            ByteConverter.writeInt(this.freeSpace, this.header, 12, 2);
         } else {
            // An insert at the front or back moves the split point one entry inward; otherwise the
            // point is clamped to about a third, a half or two thirds of the entries. With 30
            // entries, inserts at 0, 5, 15, 25 and 30 split at 1, 10, 15, 20 and 29.
            int splitIndex = insertIndex;
            if (splitIndex == 0) {
               ++splitIndex;
            } else if (splitIndex == this.entryCount) {
               --splitIndex;
            } else if (splitIndex > this.entryCount * 2 / 3) {
               splitIndex = this.entryCount * 2 / 3;
            } else if (splitIndex > this.entryCount / 3) {
               splitIndex = this.entryCount / 2;
            } else {
               splitIndex = this.entryCount / 3;
            }

            // The left half keeps entries 0 to splitIndex - 1 and the rest form the right half.
            // This object keeps the half where insertIndex falls, so the retried insert lands
            // there.
            int rightCount = this.entryCount - splitIndex;
            int insertLeft = insertIndex < splitIndex ? 1 : 0;
            byte[] newData = new byte[this.data.length];
            // getKeysAt counts from 1, so these calls read the last left entry (separator and
            // record), the first right entry and the page's last entry. Their key-byte offsets
            // mark where each half's stored bytes begin and end.
            byte[] splitKey = this.getKeysAt(splitIndex);
            int splitRecord = this.getValueAt(splitIndex);
            int splitOffset = this.getOffsetAt(splitIndex);
            byte[] nextKey = this.getKeysAt(splitIndex + 1);
            int nextOffset = this.getOffsetAt(splitIndex + 1);
            int nextSuffix = countTrailingBytes(nextKey, tree.padByte);
            byte[] lastKey = this.getKeysAt(this.entryCount);
            int lastOffset = this.getOffsetAt(this.entryCount);
            int lastRecord = this.getValueAt(this.entryCount);
            this.invalidateCache();
            // The right half's first entry has no predecessor on its page, so its key is stored
            // whole except for trailing pad and its slot gets prefix 0. The later right entries
            // keep their slots and stored bytes, which are copied to sit just below it.
            int nextKeyLength = nextKey.length - nextSuffix;
            ArrayUtil.copy(nextKey, 0, newData, newData.length - nextKeyLength, nextKeyLength);
            ArrayUtil.copy(this.data, splitIndex * this.pointerSize, newData, 0, rightCount * this.pointerSize);
            this.writePackedBits(newData, 0, 0, nextSuffix);
            ArrayUtil.copy(this.data, lastOffset, newData, newData.length - nextKeyLength - (nextOffset - lastOffset), nextOffset - lastOffset);
            // rightFree is what remains after the right half's slots and bytes. leftFree is the
            // gap between the left half's slots and the start of its last entry's bytes.
            int rightFree = newData.length - rightCount * this.pointerSize - nextKeyLength - (nextOffset - lastOffset);
            int leftFree = splitOffset - splitIndex * this.pointerSize;
            int newPage = tree.allocatePage();
            int currentPage;
            // A split root keeps its position for the new two-entry root, so its contents move to
            // a newly allocated page; any other node stays at its own page.
            if (this.parent == null) {
               currentPage = tree.allocatePage();
            } else {
               currentPage = (int)this.position;
               tree.removeOffset(this.position);
            }

            // The page no longer sits at the root position, so flag bit 1 is cleared before the
            // header is used for both halves.
            if ((this.flags & 1) != 0) {
               this.flags &= 65534;
               ByteConverter.writeInt(this.flags, this.header, 0, 2);
            }

            // The half without the insert position is written at once to newPage with its own
            // header fields, and writePointer fixes the outer neighbour's link to it. The other
            // half stays in this object with its header rewritten. Here newPage gets the right
            // half and becomes this node's right neighbour.
            if (insertLeft != 0) {
               this.writePointer(this.rightSiblingPage, newPage, true);
               ByteConverter.writeInt(rightCount, this.header, 2, 2);
               ByteConverter.writeInt(currentPage, this.header, 4, 4);
               ByteConverter.writeInt(rightFree, this.header, 12, 2);
               tree.storage().writePair(newPage, this.header, newData);
               this.entryCount = splitIndex;
               ByteConverter.writeInt(this.entryCount, this.header, 2, 2);
               ByteConverter.writeInt(this.leftSiblingPage, this.header, 4, 4);
               this.rightSiblingPage = newPage;
               ByteConverter.writeInt(this.rightSiblingPage, this.header, 8, 4);
               this.freeSpace = leftFree;
               ByteConverter.writeInt(this.freeSpace, this.header, 12, 2);
            } else {
               // Here newPage gets the left half and goes before this node, which takes newData as
               // the right half.
               this.writePointer(this.leftSiblingPage, newPage, false);
               ByteConverter.writeInt(splitIndex, this.header, 2, 2);
               ByteConverter.writeInt(currentPage, this.header, 8, 4);
               ByteConverter.writeInt(leftFree, this.header, 12, 2);
               tree.storage().writePair(newPage, this.header, this.data);
               this.entryCount = rightCount;
               ByteConverter.writeInt(this.entryCount, this.header, 2, 2);
               this.leftSiblingPage = newPage;
               ByteConverter.writeInt(this.leftSiblingPage, this.header, 4, 4);
               ByteConverter.writeInt(this.rightSiblingPage, this.header, 8, 4);
               this.freeSpace = rightFree;
               ByteConverter.writeInt(this.freeSpace, this.header, 12, 2);
               this.data = newData;
            }

            // For a root split, the key is inserted into the half held here and that half is
            // written to currentPage; after the swap, currentPage names the left half and newPage
            // the right. The separators are the last left key and the page's last key, or keys[1]
            // and recordId when insertIndex equals splitIndex or the node's entry count at that
            // point. initRoot then rebuilds this node as the root over the two pages.
            if (this.parent == null) {
               this.insertCompressed(keys, recordId);
               tree.storage().writePair(currentPage, this.header, this.data);
               if (insertLeft == 0) {
                  int swap = newPage;
                  newPage = currentPage;
                  currentPage = swap;
               }

               if (insertIndex == splitIndex) {
                  splitKey = keys[1];
                  splitRecord = recordId;
               } else if (insertIndex == this.entryCount) {
                  lastKey = keys[1];
                  lastRecord = recordId;
               }

               initRoot(this, splitKey, 0, splitRecord, currentPage, lastKey, 0, lastRecord, newPage);
            } else {
               // For a non-root split where this node keeps the left half, its parent entry takes
               // the new left separator and a new entry for newPage, holding the page's last key,
               // goes after it. Otherwise a new entry for newPage with the left separator goes
               // before it. The parent is saved before the key is inserted into this node.
               int childIndex = this.getChildIndex();
               if (insertLeft != 0) {
                  if (insertIndex == splitIndex) {
                     splitKey = keys[1];
                     splitRecord = recordId;
                  }

                  ArrayUtil.copy(splitKey, ((IndexNode)this.parent).data, childIndex, tree.keyLength);
                  ByteConverter.writeValue(splitRecord, ((IndexNode)this.parent).data, childIndex + tree.keyLength, 4);
                  ((IndexNode)this.parent).insertEntry(childIndex + tree.keyLength + 4 + ((IndexNode)this.parent).pointerSize, lastKey, lastRecord, newPage);
               } else {
                  ((IndexNode)this.parent).insertEntry(childIndex, splitKey, splitRecord, newPage);
               }

               ((IndexNode)this.parent).save();
               this.insertCompressed(keys, recordId);
            }

         }
      }
   }

   /**
    * Inserts a branch entry at byte offset position, a multiple of the stride keyLength + 4 +
    * pointerSize. When one more entry fits, later entries shift up. Otherwise the page splits with
    * the new entry counted in, the separators go into the parent or a new root, and the parent's
    * own insertEntry may split it in turn.
    */
   private void insertEntry(int position, byte[] key, int recordId, int pointer) throws SQLException {
      BTreeFile tree = this.file;
      int stride = tree.keyLength + 4 + this.pointerSize;
      // Example: pageSize 512 and stride 16 give room for 32 entries, so the page is shifted in
      // place while entryCount is below 32.
      if (this.data.length / stride > this.entryCount) {
         NumberCodec.copyBytes(this.data, position, position + stride, this.entryCount * stride - position);
         ArrayUtil.copy(key, this.data, position, tree.keyLength);
         ByteConverter.writeValue(recordId, this.data, position + tree.keyLength, 4);
         ByteConverter.writeValue(pointer, this.data, position + tree.keyLength + 4, this.pointerSize);
         ++this.entryCount;
         ByteConverter.writeInt(this.entryCount, this.header, 2, 2);
      } else {
         byte[] newData = new byte[this.data.length];
         // The split point comes from the entry index with the same thirds rule as splitAndInsert;
         // rightCount includes the new entry.
         int splitIndex = position / stride;
         if (splitIndex == 0) {
            ++splitIndex;
         } else if (splitIndex == this.entryCount + 1) {
            --splitIndex;
         } else if (splitIndex > this.entryCount * 2 / 3) {
            splitIndex = this.entryCount * 2 / 3;
         } else if (splitIndex > this.entryCount / 3) {
            splitIndex = this.entryCount / 2;
         } else {
            splitIndex = this.entryCount / 3;
         }

         int rightCount = this.entryCount + 1 - splitIndex;
         // If the new entry falls in the left half, one left entry is pushed over, so the right
         // half is copied from splitIndex - 1. Otherwise the right half is built from entries
         // splitIndex onward, with the new entry put in at its place.
         if (position < splitIndex * stride) {
            int splitStart = (splitIndex - 1) * stride;
            ArrayUtil.copy(this.data, splitStart, newData, 0, rightCount * stride);
            NumberCodec.copyBytes(this.data, position, position + stride, splitStart - position);
            ArrayUtil.copy(key, this.data, position, tree.keyLength);
            ByteConverter.writeValue(recordId, this.data, position + tree.keyLength, 4);
            ByteConverter.writeValue(pointer, this.data, position + tree.keyLength + 4, this.pointerSize);
         } else {
            int splitStart = splitIndex * stride;
            ArrayUtil.copy(this.data, splitStart, newData, 0, position - splitStart);
            ArrayUtil.copy(key, newData, position - splitStart, tree.keyLength);
            ByteConverter.writeValue(recordId, newData, position - splitStart + tree.keyLength, 4);
            ByteConverter.writeValue(pointer, newData, position - splitStart + tree.keyLength + 4, this.pointerSize);
            ArrayUtil.copy(this.data, position, newData, position - splitStart + stride, this.entryCount * stride - position);
         }

         if ((this.flags & 1) != 0) {
            this.flags &= 65534;
            ByteConverter.writeInt(this.flags, this.header, 0, 2);
         }

         // As in splitAndInsert, a root's contents move to a new page. Here the right half always
         // goes to newPage, after this page.
         int newPage = tree.allocatePage();
         int currentPage;
         if (this.parent == null) {
            currentPage = tree.allocatePage();
         } else {
            currentPage = (int)this.position;
            tree.removeOffset(this.position);
         }

         // The header, which still holds this page's links, is reused for newPage: its count
         // becomes rightCount and its left link currentPage, while its right link stays this
         // page's old right neighbour.
         ByteConverter.writeInt(rightCount, this.header, 2, 2);
         ByteConverter.writeInt(currentPage, this.header, 4, 4);
         tree.storage().writePair(newPage, this.header, newData);
         this.writePointer(this.rightSiblingPage, newPage, true);
         this.entryCount = splitIndex;
         ByteConverter.writeInt(this.entryCount, this.header, 2, 2);
         ByteConverter.writeInt(this.leftSiblingPage, this.header, 4, 4);
         this.rightSiblingPage = newPage;
         ByteConverter.writeInt(this.rightSiblingPage, this.header, 8, 4);
         // The left neighbour's right link is pointed at currentPage.
         this.writePointer(this.leftSiblingPage, currentPage, false);
         // A root becomes a two-entry branch whose separators are the last entries of both halves;
         // its left half is written to currentPage before initRoot overwrites this.data. Otherwise
         // the parent entry for this page takes the left half's last key and record, and a new
         // entry for newPage with the right half's last key follows it.
         if (this.parent == null) {
            tree.storage().writePair(currentPage, this.header, this.data);
            int leftLast = (splitIndex - 1) * stride;
            int leftLastRecord = ByteConverter.readPointer(this.data, leftLast + tree.keyLength, 4);
            int rightLast = (rightCount - 1) * stride;
            int rightLastRecord = ByteConverter.readPointer(newData, rightLast + tree.keyLength, 4);
            initRoot(this, this.data, leftLast, leftLastRecord, currentPage, newData, rightLast, rightLastRecord, newPage);
         } else {
            int leftLast = (splitIndex - 1) * stride;
            int leftLastRecord = ByteConverter.readPointer(this.data, leftLast + tree.keyLength, 4);
            int childIndex = this.getChildIndex();
            ArrayUtil.copy(this.data, leftLast, ((IndexNode)this.parent).data, childIndex, tree.keyLength);
            ByteConverter.writeValue(leftLastRecord, ((IndexNode)this.parent).data, childIndex + tree.keyLength, 4);
            int rightLast = (rightCount - 1) * stride;
            int rightLastRecord = ByteConverter.readPointer(newData, rightLast + tree.keyLength, 4);
            ((IndexNode)this.parent).insertEntry(childIndex + tree.keyLength + 4 + ((IndexNode)this.parent).pointerSize, ArrayUtil.copyRange(newData, rightLast, tree.keyLength), rightLastRecord, newPage);
            ((IndexNode)this.parent).save();
         }
      }

      // Both the in-place path and the split path leave this node's header and data for the next
      // save.
      this.headerDirty = true;
      this.dataDirty = true;
   }

   /**
    * Writes value into a sibling's link at page + 4 (left link) when flag is true, and at page + 8
    * (right link) otherwise, then calls removeOffset for that page. It does nothing for -1, the
    * value used for no sibling.
    */
   private boolean writePointer(int page, int value, boolean flag) throws SQLException {
      if (page == -1) {
         return false;
      } else {
         this.file.storage().writeIntAt(page + (flag ? 4 : 8), value);
         this.file.removeOffset((long)page);
         return true;
      }
   }

   /**
    * Number of bits up to the highest set bit: 0 for 0 and for negative values, 4 for 10, 9 for
    * 300.
    */
   protected static final int bitLength(int value) {
      int count = 0;

      while(value > 0) {
         ++count;
         value /= 2;
      }

      return count;
   }

   /**
    * Returns a value with the low bits bits set, for example 15 for 4; it wraps to -1 at 32 and
    * stays -1 beyond.
    */
   private static final int bitMask(int bits) {
      int mask = 0;

      for(int i = 0; i < bits; ++i) {
         mask <<= 1;
         ++mask;
      }

      return mask;
   }

   /**
    * Fills a leaf header: both length fields get lengthBits bits and the record number gets the
    * rest of the entrySize bytes. With lengthBits 4 and entrySize 3, the record field is 16 bits,
    * the record mask 0xFFFF and both all-ones values 15.
    */
   protected static final void writeNodeHeader(byte[] header, int flags, int count, int freeSpace, int leftPage, int rightPage, int lengthBits, int entrySize) {
      writeHeaderFields(header, flags, count, leftPage, rightPage);
      ByteConverter.writeInt(freeSpace, header, 12, 2);
      header[20] = (byte)(entrySize * 8 - lengthBits * 2);
      header[21] = (byte)lengthBits;
      header[22] = header[21];
      header[23] = (byte)entrySize;
      ByteConverter.writeInt(-1 >>> (header[20] >= 32 ? 0 : 32 - header[20]), header, 14, 4);
      header[18] = (byte)bitMask(lengthBits);
      header[19] = header[18];
   }

   /**
    * Rewrites node as a branch of two entries, each a key, a 4-byte record number and a child
    * page, with flag bit 1 and no siblings. A leaf gets a fresh 12-byte header and pageSize data,
    * and its leaf fields are reset with pointerSize back to 4. Nothing is written or marked dirty
    * here; the calling insert path sets the dirty flags afterwards.
    */
   private static final void initRoot(IndexNode node, byte[] key1, int key1Offset, int recordId1, int pointer1, byte[] key2, int key2Offset, int recordId2, int pointer2) {
      BTreeFile tree = node.file;
      if (node.header.length == 24) {
         node.header = new byte[12];
         node.data = new byte[tree.pageSize];
         node.freeSpace = 0;
         node.recordMask = 0;
         node.prefixBits = 0;
         node.recordBits = 0;
         node.suffixBits = 0;
         node.prefixByteOffset = 0;
         node.prefixBitOffset = 0;
         node.suffixByteOffset = 0;
         node.suffixBitOffset = 0;
         node.prefixMask = null;
         node.suffixMask = null;
         node.pointerSize = 4;
      }

      node.flags = 1;
      ByteConverter.writeInt(node.flags, node.header, 0, 2);
      node.entryCount = 2;
      ByteConverter.writeInt(node.entryCount, node.header, 2, 2);
      node.leftSiblingPage = -1;
      ByteConverter.writeInt(node.leftSiblingPage, node.header, 4, 4);
      node.rightSiblingPage = -1;
      ByteConverter.writeInt(node.rightSiblingPage, node.header, 8, 4);
      int offset = 0;
      ArrayUtil.copy(key1, key1Offset, node.data, offset, tree.keyLength);
      offset += tree.keyLength;
      ByteConverter.writeValue(recordId1, node.data, offset, 4);
      offset += 4;
      ByteConverter.writeValue(pointer1, node.data, offset, node.pointerSize);
      offset += node.pointerSize;
      ArrayUtil.copy(key2, key2Offset, node.data, offset, tree.keyLength);
      offset += tree.keyLength;
      ByteConverter.writeValue(recordId2, node.data, offset, 4);
      ByteConverter.writeValue(pointer2, node.data, offset + 4, node.pointerSize);
   }

   /**
    * Writes the 12 header bytes that branch and leaf headers share: flags and entry count in two
    * bytes each, and the left and right siblings in four bytes each.
    */
   protected static final void writeHeaderFields(byte[] header, int flags, int count, int leftPage, int rightPage) {
      ByteConverter.writeInt(flags, header, 0, 2);
      ByteConverter.writeInt(count, header, 2, 2);
      ByteConverter.writeInt(leftPage, header, 4, 4);
      ByteConverter.writeInt(rightPage, header, 8, 4);
   }

   /**
    * Makes an empty leaf with 3-byte slots, no siblings and the whole data area free. It writes a
    * tree.headerSize buffer to a newly allocated page and returns the page as a child whose entry
    * will sit at childOffset.
    */
   private IndexNode allocateChild(int childOffset) throws SQLException {
      BTreeFile tree = this.file;
      byte[] page = new byte[tree.headerSize];
      int lengthBits = bitLength(tree.keyLength);
      writeNodeHeader(page, 2, 0, tree.extendedPageSize, -1, -1, lengthBits, 3);
      int position = tree.allocatePage();
      tree.storage().writeFully(position, page);
      return getChild(this, position, childOffset);
   }

   /**
    * Builds the tree under node from input's records in their given order. Leaves are packed left
    * to right and written page by page, and each full page adds to sorter a separator record with
    * its last key, last record number and page. Each level of separators is then packed into
    * branch pages the same way until one page remains, and that page is written at node.position.
    */
   protected static final void bulkLoad(IndexNode node, SortInput input, int keyLength) throws SQLException {
      BTreeFile tree = node.file;
      // A separator record is the key padded to keyLength, a 4-byte record number and a 4-byte
      // page. Input records carry the record number at offset keyLength.
      byte[] record = new byte[keyLength + 8];
      RecordBuffer sorter = new RecordBuffer(record.length, input.getChunkSize(), 500);
      int leafFlags = 2;
      int lengthBits = bitLength(keyLength);
      int minEntrySize = 2;

      // minEntrySize is the smallest slot that leaves at least 6 bits for the record number. With
      // keyLength 10, lengthBits is 4 and a 2-byte slot leaves 8 bits.
      while(minEntrySize * 8 - lengthBits * 2 < 6) {
         ++minEntrySize;
      }

      // one leaf layout for each entry size from minEntrySize up to 6 bytes
      byte[][] leafPages = new byte[7 - minEntrySize][];
      byte[][] prefixMasks = new byte[leafPages.length][];
      byte[][] suffixMasks = new byte[leafPages.length][];
      int[] entrySizes = new int[leafPages.length];
      int[] prefixBitCounts = new int[leafPages.length];
      int[] prefixByteOffsets = new int[leafPages.length];
      int[] prefixBitOffsets = new int[leafPages.length];
      int[] suffixByteOffsets = new int[leafPages.length];
      int[] suffixBitOffsets = new int[leafPages.length];

      // Layout f has slot size minEntrySize + f, and its field offsets and masks are computed once
      // as readHeader does. Each page buffer is the 24-byte header followed by the data area. With
      // lengthBits 4 the record fields are 8, 16, 24, 32 and 40 bits.
      for(int f = 0; f < leafPages.length; ++f) {
         leafPages[f] = new byte[tree.headerSize];
         writeNodeHeader(leafPages[f], leafFlags, 0, tree.extendedPageSize, -1, -1, lengthBits, minEntrySize + f);
         byte[] page = leafPages[f];
         ByteConverter.readInt(page, 14, 4);
         short prefixValue = ByteConverter.readUnsignedByte(page[18]);
         short suffixValue = ByteConverter.readUnsignedByte(page[19]);
         short prefixBits = ByteConverter.readUnsignedByte(page[20]);
         short recordBits = ByteConverter.readUnsignedByte(page[21]);
         short suffixBits = ByteConverter.readUnsignedByte(page[22]);
         short entrySize = ByteConverter.readUnsignedByte(page[23]);
         int prefixByteOffset = prefixBits / 8;
         int prefixBitOffset = prefixBits % 8;
         byte[] prefixMask;
         if (prefixBitOffset + recordBits > 8) {
            prefixMask = new byte[2];
         } else {
            prefixMask = new byte[1];
         }

         prefixMask[0] = (byte)(prefixValue << prefixBitOffset);
         if (prefixMask.length == 2) {
            prefixMask[1] = (byte)(prefixValue >>> 8 - prefixBitOffset);
         }

         int suffixByteOffset = (prefixBits + recordBits) / 8;
         int suffixBitOffset = (prefixBits + recordBits) % 8;
         byte[] suffixMask;
         if (suffixBitOffset + suffixBits > 8) {
            suffixMask = new byte[2];
         } else {
            suffixMask = new byte[1];
         }

         suffixMask[0] = (byte)(suffixValue << suffixBitOffset);
         if (suffixMask.length == 2) {
            suffixMask[1] = (byte)(suffixValue >>> 8 - suffixBitOffset);
         }

         prefixMasks[f] = prefixMask;
         suffixMasks[f] = suffixMask;
         entrySizes[f] = entrySize;
         prefixBitCounts[f] = prefixBits;
         prefixByteOffsets[f] = prefixByteOffset;
         prefixBitOffsets[f] = prefixBitOffset;
         suffixByteOffsets[f] = suffixByteOffset;
         suffixBitOffsets[f] = suffixBitOffset;
      }

      // prevPage is the last page written and nextPage the page already promised as its right
      // neighbour, so the next full page is written there. key and prevKey are swapped after each
      // entry rather than copied.
      int prevPage = -1;
      int nextPage = -1;
      byte[] key = new byte[512];
      byte[] prevKey = new byte[key.length];
      int prevKeyLength = 0;
      int prevRecord = 0;
      int entriesInPage = 0;
      int free = tree.extendedPageSize;
      int format = 0;

      for(int i = 0; i < input.getRecordCount(); ++i) {
         int length = input.readKey(i, key);
         input.readRecord(i, record);
         int recordId = ByteConverter.readPointer(record, keyLength, 4);
         int recordBitCount = bitLength(recordId);
         // Within a page the layout only widens: format moves to the first layout with enough
         // record bits. If the page already has entries, that layout's buffer is cleared and the
         // loop goes back to the page's first record, so every entry is repacked in the wider
         // slots.
         if (recordBitCount > prefixBitCounts[format]) {
            do {
               ++format;
            } while(prefixBitCounts[format] < recordBitCount);

            free = tree.extendedPageSize;
            if (entriesInPage > 0) {
               // restart the current page with the wider layout
               ArrayUtil.clearBytesRange(leafPages[format], 24, tree.extendedPageSize);
               i -= entriesInPage;
               --i;
               entriesInPage = 0;
               continue;
            }
         }

         int trailing;
         // trailing counts the pad bytes at the key's end, where bytes past the input length count
         // as pad and a longer key is cut to keyLength. With keyLength 10, a 7-byte key ending in
         // one pad byte gives 3 + 1 = 4.
         if (length > keyLength) {
            length = keyLength;
            trailing = countTrailingEqual(key, length, tree.padByte);
         } else {
            trailing = keyLength - length + countTrailingEqual(key, length, tree.padByte);
         }

         // The first entry of a page shares nothing, because a page's keys are decoded starting
         // from its first entry.
         int shared = entriesInPage == 0 ? 0 : commonPrefixLength(prevKey, key, length - trailing);
         int middle = keyLength - shared - trailing;
         // The slot goes after the earlier ones at 24 + entriesInPage * slot size, and the middle
         // bytes go at the top of the free gap, just below the previous entry's bytes.
         if (free >= entrySizes[format] + middle) {
            writeNodeHeaderPacked(leafPages[format], 24 + entriesInPage * entrySizes[format], recordId, shared, trailing, entrySizes[format], prefixMasks[format], prefixByteOffsets[format], prefixBitOffsets[format], suffixMasks[format], suffixByteOffsets[format], suffixBitOffsets[format]);
            ArrayUtil.copy(key, shared, leafPages[format], 24 + entriesInPage * entrySizes[format] + free - middle, middle);
            free -= entrySizes[format] + middle;
            ++entriesInPage;
            byte[] swap = prevKey;
            prevKey = key;
            key = swap;
            prevKeyLength = length;
            prevRecord = recordId;
         } else {
            // A full page is written with its count, free space and links, its separator is
            // queued, and the buffer is cleared. The layout starts over at format 0 and the same
            // record is tried again on the next page.
            int page;
            if (nextPage == -1) {
               page = tree.allocatePage();
            } else {
               page = nextPage;
               tree.removeOffset((long)page);
            }

            nextPage = tree.allocatePage();
            writeNodeHeader(leafPages[format], leafFlags, entriesInPage, free, prevPage, nextPage, lengthBits, entrySizes[format]);
            tree.storage().writeFully(page, leafPages[format]);
            prevPage = page;
            ArrayUtil.clearBytesRange(leafPages[format], 24, tree.extendedPageSize);
            System.arraycopy(prevKey, 0, record, 0, prevKeyLength);
            if (prevKeyLength < keyLength) {
               ArrayUtil.fill(record, prevKeyLength, keyLength - prevKeyLength, tree.padByte);
            }

            ByteConverter.writeValue(prevRecord, record, keyLength, 4);
            ByteConverter.writeValue(page, record, keyLength + 4, 4);
            sorter.add(record);
            entriesInPage = 0;
            free = tree.extendedPageSize;
            format = 0;
            --i;
         }
      }

      int lastPage;
      // If no page was ever flushed, the single leaf is written at node.position with flag bit 1
      // and no branch level is built. Otherwise the last leaf goes to the promised page and adds
      // its separator.
      if (nextPage == -1) {
         lastPage = (int)node.position;
         leafFlags |= 1;
      } else {
         lastPage = nextPage;
         nextPage = -1;
         System.arraycopy(prevKey, 0, record, 0, prevKeyLength);
         if (prevKeyLength < keyLength) {
            ArrayUtil.fill(record, prevKeyLength, keyLength - prevKeyLength, tree.padByte);
         }

         ByteConverter.writeValue(prevRecord, record, keyLength, 4);
         ByteConverter.writeValue(lastPage, record, keyLength + 4, 4);
         sorter.add(record);
      }

      writeNodeHeader(leafPages[format], leafFlags, entriesInPage, free, prevPage, nextPage, lengthBits, entrySizes[format]);
      tree.storage().writeFully(lastPage, leafPages[format]);
      // Each pass packs the separators from start to end into branch pages and appends one
      // separator for each branch page written. A pass that fits in one page writes it at
      // node.position and adds nothing, which ends the loop.
      if (sorter.size() > 0) {
         // build the upper levels from the collected separator records
         int branchFlags = 0;
         byte[] branchPage = new byte[tree.headerSize];
         writeHeaderFields(branchPage, branchFlags, 0, -1, -1);
         // Example: pageSize 512 and keyLength 8 give 16-byte records, so 32 fit in a branch page.
         int perPage = tree.pageSize / record.length;

         int end;
         for(int start = 0; (end = sorter.size()) > start; start = end) {
            int prevBranch = -1;
            int nextBranch = -1;
            int count = 0;
            ArrayUtil.clearBytesRange(branchPage, 12, tree.pageSize);

            for(int j = start; j < end; ++j) {
               sorter.get(j, record);
               if (perPage > count) {
                  ArrayUtil.copy(record, 0, branchPage, 12 + count * record.length, record.length);
                  ++count;
               } else {
                  int page;
                  if (nextBranch == -1) {
                     page = tree.allocatePage();
                  } else {
                     page = nextBranch;
                     tree.removeOffset((long)page);
                  }

                  nextBranch = tree.allocatePage();
                  writeHeaderFields(branchPage, branchFlags, count, prevBranch, nextBranch);
                  tree.storage().writeFully(page, branchPage);
                  prevBranch = page;
                  ArrayUtil.clearBytesRange(branchPage, 12, tree.pageSize);
                  // A full branch page's separator is its last record with the page field
                  // replaced; the current record is then retried on the next page.
                  sorter.get(j - 1, record);
                  ByteConverter.writeValue(page, record, keyLength + 4, 4);
                  sorter.add(record);
                  count = 0;
                  --j;
               }
            }

            int lastBranch;
            if (nextBranch == -1) {
               lastBranch = (int)node.position;
               branchFlags |= 1;
            } else {
               lastBranch = nextBranch;
               nextBranch = -1;
               // After the inner loop, record still holds the level's last separator, so only its
               // page field changes.
               ByteConverter.writeValue(lastBranch, record, keyLength + 4, 4);
               sorter.add(record);
            }

            writeHeaderFields(branchPage, branchFlags, count, prevBranch, nextBranch);
            tree.storage().writeFully(lastBranch, branchPage);
         }
      }

      sorter.close();
   }

   /**
    * Adds keys with recordId under this node. A leaf inserts directly. A branch finds the child by
    * searching its separators for keys[1], recurses into it and saves it afterwards. An empty
    * branch gets a new leaf child first, and a key above every separator raises the last separator
    * on each level of the rightmost path.
    */
   public boolean insert(byte[][] keys, int recordId) throws SQLException {
      if ((this.flags & 2) != 0) {
         return this.insertCompressed(keys, recordId);
      } else {
         int stride = this.file.keyLength + 4 + this.pointerSize;
         int order;
         int position;
         if (this.file.isUnique()) {
            // A unique index uses an exact search, where order 0 means found; other indexes use
            // binarySearchFirst with order 1. A negative result is decoded to the insertion point
            // and sets order to 1.
            position = ArrayUtil.binarySearchRecords(this.data, 0, this.entryCount, stride, keys[1]);
            order = 0;
         } else {
            position = ArrayUtil.binarySearchFirst(this.data, 0, this.entryCount, stride, keys[1]);
            order = 1;
         }

         if (position < 0) {
            position = -1 - position;
            order = 1;
         }

         int offset = position * stride;
         int previousCompare = -1;
         // In a unique index, previousCompare compares the separator before position with keys[1];
         // at the end of the page it also becomes order.
         if (position > 0 && this.file.isUnique()) {
            previousCompare = ArrayUtil.compareKey(this.data, offset - stride, this.file.keyLength, keys[1]);
            if (position == this.entryCount) {
               order = previousCompare;
            }
         }

         // For an empty branch, the new leaf is filled and saved before the branch entry pointing
         // to it is added with keys[1] as separator.
         if (this.entryCount == 0) {
            IndexNode child = this.allocateChild(0);
            child.insert(keys, recordId);
            child.save();
            this.insertEntry(offset, keys[1], recordId, (int)child.position);
            return true;
         } else {
            // At the end with order 0, the key equals the last separator. The descent moves to the
            // last entry, and that entry's record number becomes recordId and is saved at once.
            if (position == this.entryCount && order == 0) {
               --position;
               offset -= stride;
               ByteConverter.writeValue(recordId, this.data, offset + this.file.keyLength, 4);
               this.dataDirty = true;
               this.save();
            }

            IndexNode node;
            if (position >= this.entryCount) {
               // the key is past the last separator: raise the separators along the rightmost path
               node = this;

               // Each level's last entry takes keys[1] and recordId and is saved before descending
               // into its child. The walk stops at a leaf or an empty branch, which then receives
               // the insert.
               do {
                  int lastIndex = node.entryCount - 1;
                  int length = this.file.keyLength;
                  int lastOffset = lastIndex * (length + 4 + node.pointerSize);
                  ArrayUtil.copy(keys[1], node.data, lastOffset, node.file.keyLength);
                  ByteConverter.writeValue(recordId, node.data, lastOffset + this.file.keyLength, 4);
                  node.dataDirty = true;
                  node.save();
                  node = getChild(node, ByteConverter.readPointer(node.data, lastOffset + this.file.keyLength + 4, node.pointerSize), lastOffset);
               } while(node.entryCount > 0 && (node.flags & 2) == 0);
            } else {
               node = getChild(this, ByteConverter.readPointer(this.data, offset + this.file.keyLength + 4, this.pointerSize), offset);
               // When the search missed, the separator before position equals keys[1], and the
               // first keyLength bytes of the chosen child's data compare above keys[1], the
               // previous child is used instead.
               if (order > 0 && previousCompare == 0 && ArrayUtil.compareKey(node.data, 0, this.file.keyLength, keys[1]) > 0) {
                  int previousOffset = offset - stride;
                  node = getChild(this, ByteConverter.readPointer(this.data, previousOffset + this.file.keyLength + 4, this.pointerSize), previousOffset);
               }
            }

            boolean inserted = node.insert(keys, recordId);
            node.save();
            return inserted;
         }
      }
   }

   /**
    * Removes from this leaf the entry whose key equals keys[0] and whose record number equals
    * recordId, and returns false when it is absent; the scan stops at the first key above keys[0].
    * The following entry may share fewer bytes with its new predecessor, so its stored bytes are
    * rebuilt. A non-root leaf left empty is unlinked, freed and removed from its parent.
    */
   private boolean deleteEntry(byte[][] keys, int recordId) throws SQLException {
      BTreeFile tree = this.file;
      int comparisonFlags;
      if (tree.isUnique()) {
         comparisonFlags = 34;
      } else {
         comparisonFlags = 32;
      }

      int insertPos = -1;
      byte[] leftKey = new byte[tree.keyLength];
      int prevSuffix = 0;
      byte[] rightKey = new byte[tree.keyLength];
      int pointerPos = -this.pointerSize;
      int dataPos = this.data.length;
      int middleLen = 0;
      int prefixLen = 0;
      int suffixLen = 0;
      int recordBytes = this.prefixBits / 8 + (this.prefixBits % 8 == 0 ? 0 : 1);
      if (recordBytes > 4) {
         recordBytes = 4;
      }

      int index;
      for(index = 0; index < this.entryCount; ++index) {
         pointerPos += this.pointerSize;
         int entryPrefix = readPackedBits(this.prefixMask, this.data, pointerPos + this.prefixByteOffset, this.prefixBitOffset);
         int entrySuffix = readPackedBits(this.suffixMask, this.data, pointerPos + this.suffixByteOffset, this.suffixBitOffset);
         middleLen = tree.keyLength - entryPrefix - entrySuffix;
         dataPos -= middleLen;

         for(int j = 0; j < middleLen; ++j) {
            rightKey[entryPrefix + j] = this.data[dataPos + j];
         }

         for(int j = entryPrefix + middleLen; j < rightKey.length; ++j) {
            rightKey[j] = tree.padByte;
         }

         int compare = ArrayUtil.compareBytes(rightKey, keys[0]);
         if (compare > 0) {
            return false;
         }

         // Entries with an equal key but another record number are passed over, so duplicates are
         // told apart by record number.
         if (compare == 0 && (ByteConverter.readIntLE(this.data, pointerPos, recordBytes) & this.recordMask) == recordId) {
            break;
         }

         for(int j = 0; j < middleLen; ++j) {
            leftKey[entryPrefix + j] = rightKey[entryPrefix + j];
         }

         for(int j = 0; j < entrySuffix - prevSuffix; ++j) {
            leftKey[entryPrefix + middleLen + j] = tree.padByte;
         }

         prevSuffix = entrySuffix;
      }

      if (index == this.entryCount) {
         return false;
      } else {
         // released starts as the removed entry's stored byte count and ends as the key bytes
         // freed once the next entry is rebuilt.
         int released = middleLen;
         if (index < this.entryCount - 1) {
            // the following entry takes over the removed key bytes it shared
            int removedMiddle = middleLen;
            int removedPos = dataPos;
            // The later slots move down one, so the next entry's slot is now at pointerPos and its
            // stored bytes sit just below the removed ones. Example with keyLength 10: the removed
            // middle is 4, and the next entry has prefix 5, middle 2 and suffix 3. If that key
            // shares 3 bytes with its new predecessor, its middle grows to 4 and released becomes
            // 2.
            NumberCodec.copyBytes(this.data, pointerPos + this.pointerSize, pointerPos, (this.entryCount - index - 1) * this.pointerSize);
            int nextPrefix = readPackedBits(this.prefixMask, this.data, pointerPos + this.prefixByteOffset, this.prefixBitOffset);
            int nextSuffix = readPackedBits(this.suffixMask, this.data, pointerPos + this.suffixByteOffset, this.suffixBitOffset);
            int nextMiddle = tree.keyLength - nextPrefix - nextSuffix;
            int nextPos = dataPos - nextMiddle;

            for(int j = 0; j < nextMiddle; ++j) {
               rightKey[nextPrefix + j] = this.data[nextPos + j];
            }

            for(int j = nextPrefix + nextMiddle; j < rightKey.length; ++j) {
               rightKey[j] = tree.padByte;
            }

            int newPrefix;
            // The first entry of a page keeps prefix 0.
            if (index == 0) {
               newPrefix = 0;
            } else {
               newPrefix = commonPrefixLength(leftKey, rightKey, rightKey.length - nextSuffix);
            }

            int combined = released + nextMiddle;
            int newMiddle = tree.keyLength - newPrefix - nextSuffix;
            released = combined - newMiddle;
            // The key bytes of the entries after it move up by released. The next entry's new
            // middle is then written to end where the removed entry's bytes ended, and its slot
            // gets the new lengths.
            NumberCodec.copyBytes(this.data, this.entryCount * this.pointerSize, this.entryCount * this.pointerSize + released, nextPos - this.entryCount * this.pointerSize);
            ArrayUtil.copy(rightKey, newPrefix, this.data, removedPos + removedMiddle - newMiddle, newMiddle);
            this.writePackedBits(this.data, pointerPos, newPrefix, nextSuffix);
         }

         int reclaimed = released + this.pointerSize;
         --this.entryCount;
         ByteConverter.writeInt(this.entryCount, this.header, 2, 2);
         this.freeSpace += reclaimed;
         ByteConverter.writeInt(this.freeSpace, this.header, 12, 2);
         // An emptied page other than the root leaves its level: its neighbours are linked to each
         // other, and its entry offset in the parent is found before the page is freed and dropped
         // from the file. The parent then loses that entry and is saved.
         if (this.parent != null && this.entryCount == 0) {
            this.writePointer(this.leftSiblingPage, this.rightSiblingPage, false);
            this.writePointer(this.rightSiblingPage, this.leftSiblingPage, true);
            int childIndex = this.getChildIndex();
            tree.freePage((int)this.position);
            tree.removeEntry(this);
            ((IndexNode)this.parent).removeEntryAt(childIndex);
            ((IndexNode)this.parent).save();
         }

         this.headerDirty = true;
         this.dataDirty = true;
         return true;
      }
   }

   /**
    * Removes the branch entry at byte offset position by shifting later entries down one stride. A
    * branch left empty, unless it is the root, is unlinked, freed and removed from its own parent
    * in the same way, which can repeat up the tree.
    */
   private void removeEntryAt(int position) throws SQLException {
      int stride = this.file.keyLength + 4 + this.pointerSize;
      NumberCodec.copyBytes(this.data, position + stride, position, (this.entryCount - 1) * stride - position);
      --this.entryCount;
      ByteConverter.writeInt(this.entryCount, this.header, 2, 2);
      if (this.parent != null && this.entryCount == 0) {
         this.writePointer(this.leftSiblingPage, this.rightSiblingPage, false);
         this.writePointer(this.rightSiblingPage, this.leftSiblingPage, true);
         int childIndex = this.getChildIndex();
         this.file.freePage((int)this.position);
         this.file.removeEntry(this);
         ((IndexNode)this.parent).removeEntryAt(childIndex);
         ((IndexNode)this.parent).save();
      }

      this.headerDirty = true;
      this.dataDirty = true;
   }

   /**
    * Removes the leaf entry for keys and recordId and returns whether one was removed; the record
    * number is also passed on as bytes to deleteInNode.
    */
   protected boolean delete(byte[][] keys, int recordId) throws SQLException {
      return this.deleteInNode(keys, ByteConverter.toBytes(recordId), recordId);
   }

   /**
    * A leaf deletes through deleteEntry. A branch starts at the entry binarySearchRecordsLower
    * gives for keys[1], tries only that entry in a unique index, and otherwise tries each child
    * whose separator, compared by compareAt, is not below keys[1]. The first child that removes
    * the entry is saved and ends the search, and a separator above keys[1] ends the search
    * unsuccessfully after its child is tried.
    */
   private boolean deleteInNode(byte[][] keys, byte[] recordBytes, int recordId) throws SQLException {
      if ((this.flags & 2) != 0) {
         return this.deleteEntry(keys, recordId);
      } else {
         int stride = this.file.keyLength + 4 + this.pointerSize;
         int position = ArrayUtil.binarySearchRecordsLower(this.data, 0, this.entryCount, stride, keys[1]);
         int end = this.entryCount;
         if (position < 0) {
            position = -1 - position;
         }

         if (this.file.isUnique() && position < this.entryCount) {
            end = position + 1;
         }

         int offset = position * stride;

         for(int i = position; i < end; ++i) {
            int compare = ArrayUtil.compareAt(this.data, offset, keys[1]);
            if (compare >= 0) {
               IndexNode child = getChild(this, ByteConverter.readPointer(this.data, offset + this.file.keyLength + 4, this.pointerSize), offset);
               if (child.deleteInNode(keys, recordBytes, recordId)) {
                  child.save();
                  return true;
               }

               if (compare > 0) {
                  return false;
               }
            }

            offset += stride;
         }

         return false;
      }
   }
}
