/*
 * Implements one node of a paged B-tree-style index: each page is a 12-byte header followed by
 * sorted fixed-size records of key plus pointer, where leaf pointers are record numbers and other
 * pointers are child page offsets whose key is the largest key stored below them. Nodes are read
 * with loadHeader and reached from the root through getOrCreateChild, which reuses nodes the file
 * has cached; find, scan, collect, delete and insert all descend this way. Inserts into full pages
 * call split, which may rebalance the parent and pushes separator keys upward, while removals free
 * pages that become empty. Changes stay in the header and data buffers until flushDirty writes
 * them; bulkLoad instead writes whole pages bottom-up from a table.
 */
package com.valsalia.sql;

import com.valsalia.codec.NumberCodec;
import com.valsalia.concurrent.RecordBuffer;
import com.valsalia.expr.BinaryOperation;
import com.valsalia.expr.RecordSource;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.IntList;
import com.valsalia.global.IntProcedure;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

/**
 * Holds one index page in memory: a 12-byte header (flags in 2 bytes, record count in 2, previous
 * and next sibling page offsets in 4 each) and the remaining page bytes as records of key then
 * pointer. Pages whose flags have the TYPE_ROOT bit are the leaves, whose pointers are record
 * numbers; the other pages point to child pages. Bit value 1 marks the page stored at the root
 * position.
 */
class IndexNode2 extends IndexNodeBase<IndexFile> {
  protected byte[] header;
  protected boolean headerDirty = false;
  protected byte[] data;
  protected boolean dataDirty = false;
  protected int count = 0;
  /**
   * Pointers after each key are read and written with this width.
   */
  protected short pointerWidth = 4;

  protected static final int TYPE_LEAF = 0;
  protected static final int TYPE_INTERNAL = 1;
  protected static final int TYPE_ROOT = 2;

  /**
   * Byte offset, not record index, of this node's entry in its parent's data, cached so
   * findChildSlot can check it before scanning.
   */
  private int childIndex;

  private int flags = 0;
  /**
   * Page offsets of the neighbouring pages on the same level; -1 means no neighbour, which
   * writeLink checks.
   */
  private int prev = 0;
  private int next = 0;

  /**
   * Writes only what changed: both buffers in one writePair call, the header alone at position, or
   * the data alone right after the header at position + header.length. Returns true if anything
   * was written or if file.flushPending reported true for the dirty state passed in; the flags are
   * reset so a second call does not rewrite the page.
   */
  protected final boolean flushDirty() throws SQLException {
    boolean isDirty = file.flushPending(headerDirty || dataDirty);
    if (headerDirty && dataDirty) {
      file.storage().writePair(position, header, data);
      headerDirty = dataDirty = false;
      isDirty = true;
    }
    else if (headerDirty) {
      file.storage().writeFully(position, header);
      headerDirty = false;
      isDirty = true;
    }
    else if (dataDirty) {
      file.storage().writeFully(position + header.length, data);
      dataDirty = false;
      isDirty = true;
    }
    return isDirty;
  }

  /**
   * Returns the byte offset of the parent entry whose pointer equals this page's position. The
   * cached childIndex is tried first; otherwise the parent's records are walked one keyLength +
   * pointerWidth stride at a time, and the match is cached. A missing parent or entry throws
   * SQLException with vendor code 143360 asking for a reindex.
   */
  private final int findChildSlot() throws SQLException {
    if (parent == null) {
      throw SQLState.SQLException("Please reindex index expression " + file.expression +
                                  ": Failed to find his parent node for a child index node at:" + position, 143360);
    }
    IndexNode2 p = (IndexNode2) parent;
    if (childIndex < p.count && position == ByteConverter.readPointer(p.data, childIndex + file.keyLength, p.pointerWidth)) {
      return childIndex;
    }
    // The position is encoded with ByteConverter.toBytes so pointer fields can be compared
    // byte-wise with compareKey.
    byte[] pos = ByteConverter.toBytes( (int) this.position);
    childIndex = 0;
    for (int i = 0; i < p.count; i++) {
      if (ArrayUtil.compareKey(p.data, childIndex + file.keyLength, p.pointerWidth, pos) == 0) {
        return childIndex;
      }
      childIndex += (file.keyLength + p.pointerWidth);
    }
    throw SQLState.SQLException("Please reindex index expression " + file.expression +
                                ": Failed to find a child node at:" + position + " in his parent node.", 143360);
  }

  /**
   * Root node: read from file.rootPosition, with no parent.
   */
  protected IndexNode2(IndexFile file) throws SQLException {
    super(file, null, file.rootPosition);
    loadHeader();
  }

  /**
   * Returns the cached node for the child page at offset index, or loads that page and registers
   * it with the file so later lookups for the same page find it.
   */
  private static IndexNode2 getOrCreateChild(IndexNode2 node, int index, int childIndex) throws SQLException {
    IndexNodeBase child = node.file.lookup(node, index);
    if (child == null) {
      child = new IndexNode2(node, index, childIndex);
      node.file.putEntry(child);
    }
    return (IndexNode2) child;
  }

  /**
   * parentIndex is the child's page offset and becomes its position; childIndex is the byte offset
   * of its entry in the parent.
   */
  private IndexNode2(IndexNode2 parent, int parentIndex, int childIndex) throws SQLException {
    super(parent.file, parent, parentIndex);
    this.childIndex = childIndex;
    loadHeader();
  }

  /**
   * Reads a whole page into fresh buffers, 12 header bytes and pageSize - 12 data bytes, then
   * decodes flags, count and sibling links; any unflushed changes in the old buffers are dropped.
   */
  protected void loadHeader() throws SQLException {
    header = new byte[12];
    data = new byte[file.pageSize() - 12];
    file.storage().readPair(position, header, data);
    flags = ByteConverter.readInt(header, 0, 2);
    count = ByteConverter.readInt(header, 2, 2);
    prev = ByteConverter.readInt(header, 4, 4);
    next = ByteConverter.readInt(header, 8, 4);
  }

  /**
   * Starts at the middle pair of expr, which holds two comparators per bound (slot 0 for leaf
   * keys, slot 1 for index keys). Result bits: 1 means the key matches, 2 means no later key can
   * match so the caller stops, 4 means the entry lies before the range, and 0 means no match but
   * keep going. For expr of length 6 the search starts at mid 1 over pairs 0 to 2.
   */
  protected static final int search(IndexFile file, byte[] data, int offset, int length, byte[][] expr, int slot, BinaryOperation bop) throws SQLException {
    return searchRange(file, data, offset, length, expr, slot, bop, ( (expr.length / 2) - 1) / 2, 0, (expr.length / 2) - 1);
  }

  private static final int searchRange(IndexFile file, byte[] data, int offset, int length, byte[][] expr, int slot, BinaryOperation bop,
                                       int mid, int start, int end) throws SQLException {
    // Operator 99 accepts every key without comparing.
    if (bop.operator == 99) {
      return 1;
    }
    else if (bop.operator == 96) {
      if (slot % 2 == 1) {
        return 1;
      }
      if (expr[mid * 2 + slot] == null) {
        expr[mid * 2 + slot] = ArrayUtil.copyOfKey(data, offset, length);
      }
      else {
        if (ArrayUtil.compareKey(data, offset, length, expr[mid * 2 + slot]) == 0) {
          return 0;
        }
        ArrayUtil.copy(data, offset, expr[mid * 2 + slot], 0, length);
      }
      return 1;
    }

    // A cmp of Integer.MAX_VALUE is handled like equality in each case below.
    int cmp = ArrayUtil.compareKey(data, offset, length, expr[mid * 2 + slot]);
    switch (bop.operator) {
      // Operator 38: a full-length equal key matches outright; otherwise an equal comparison hands
      // the keyLength-byte key with a trailing zero byte to BinaryOperation.evaluate with
      // bop.right, and only Boolean true is a match. Any other key is past the range (2) when
      // greater and before it (4) when smaller.
      case 38: {
        if (cmp == 0 && length == file.keyLength) {
          return 1;
        }
        else if (cmp == 0 || cmp == Integer.MAX_VALUE) {
          Object value = BinaryOperation.evaluate(ArrayUtil.appendByte(ArrayUtil.copyOfKey(data, offset, file.keyLength), (byte) 0),
                                                  (Object[]) bop.right,
                                                  32, null);
          if (value instanceof Boolean && ( (Boolean) value).booleanValue() == true) {
            return 1;
          }
          return 0;
        }
        return (cmp > 0 ? 2 : 4);
      }
      // Operator 40 binary-searches the sorted comparator pairs for an equal one, narrowing start
      // and end after each miss. When the range is used up, a key above the last comparator gives
      // 2, one below the first gives 4, and one between gives 0; with three pairs and a key above
      // all, mid goes 1 then 2, then start 3 passes end 2 at the last pair, giving 2.
      case 40: {
        if (cmp == 0 || cmp == Integer.MAX_VALUE) {
          return 1;
        }
        if (cmp > 0) {
          start = mid + 1;
        }
        else {
          end = mid - 1;
        }
        int pos = (start + end) / 2;
        if (start > end || pos == mid) {
          if (cmp > 0) {
            if (mid >= expr.length / 2 - 1) {
              return 2;
            }
          }
          else {
            if (mid <= 0) {
              return 4;
            }
          }
          return 0;
        }
        return searchRange(file, data, offset, length, expr, slot, bop, pos, start, end);
      }
      // Operator 41 walks forward from mid while the key is greater than the current comparator,
      // returning 4 as soon as it is smaller; at the last pair a greater key gives 2 and a smaller
      // one gives 1.
      case 41: {
        if (cmp == 0 || cmp == Integer.MAX_VALUE) {
          return 1;
        }
        if (mid < end) {
          return (cmp >= 0 ? searchRange(file, data, offset, length, expr, slot, bop, mid + 1, start, end) : 4);
        }
        return (cmp > 0 ? 2 : 1);
      }
    }
    // Other operators are mapped from cmp by ComparisonExpr.reverseOperatorKind.
    return ComparisonExpr.reverseOperatorKind(cmp, bop.operator);
  }

  /**
   * Adds every positive record pointer under this node in key order: leaves read them directly,
   * other nodes recurse into each child page in turn; zero pointers are skipped.
   */
  protected final void collect(IntList blocks) throws SQLException {
    int keyOffset = 0;
    int recordSize = file.recordSize;
    if ( (flags & TYPE_ROOT) != 0) {
      for (int i = 0; i < count; i++) {
        int value = ByteConverter.readPointer(data, keyOffset + file.keyLength, pointerWidth);
        if (value > 0) {
          blocks.add(value);
        }
        keyOffset += recordSize;
      }
    }
    else {
      for (int i = 0; i < count; i++) {
        getOrCreateChild(this, ByteConverter.readPointer(data, keyOffset + file.keyLength, pointerWidth), keyOffset).collect(blocks);
        keyOffset += recordSize;
      }
    }
  }

  // Passes the record numbers whose keys satisfy the operation to proc.
  protected void scan(IntProcedure proc, BinaryOperation bop, byte[][] comparators) throws SQLException {
    IndexFile file = this.file;
    int recordSize = file.recordSize;
    int keyOffset = 0, start = 0, end = count;
    // For operator 37 the loop starts at the first record not below comparators[0]; a negative
    // binarySearchFirst result is an insertion point encoded as -1 - start, so -3 becomes 2. In a
    // unique index a full-length key matches one record at most, so end is cut to start + 1.
    if ( (flags & TYPE_ROOT) != 0) { // leaf
      if (bop.operator == 37) {
        start = ArrayUtil.binarySearchFirst(data, 0, count, recordSize, comparators[0]);
        if (start < 0) {
          start = -1 - start;
        }
        if (file.isUnique() && start < count && file.keyLength == comparators[0].length) {
          end = start + 1;
        }
        keyOffset += start * recordSize;
      }
      // Leaves stop at the first key flagged 2, and a key flagged 1 contributes its pointer if
      // positive; keyOffset advances by keyLength plus pointerWidth.
      for (int i = start; i < end; i++) {
        int result = search(file, data, keyOffset, file.keyLength, comparators, 0, bop);
        int val = keyOffset + file.keyLength;
        if ( (result & 2) != 0) {
          break;
        }
        else if ( (result & 1) != 0) {
          int recordIndex = ByteConverter.readPointer(data, val, pointerWidth);
          if (recordIndex > 0) {
            proc.add(recordIndex);
          }
        }
        keyOffset = val + pointerWidth;
      }
    }
    else { // index
      // Same starting point as in leaves, found with the index comparator comparators[1].
      if (bop.operator == 37) {
        start = ArrayUtil.binarySearchFirst(data, 0, count, recordSize, comparators[1]);
        if (start < 0) {
          start = -1 - start;
        }
        if (file.isUnique() && start < count && file.keyLength == comparators[1].length) {
          end = start + 1;
        }
        keyOffset += start * recordSize;
      }
      for (int i = start; i < end; i++) {
        int result = search(file, data, keyOffset, file.keyLength, comparators, 1, bop);
        // Entries flagged 4 lie wholly before the range and are skipped. An entry flagged 2 is
        // still descended, since its key is the largest in its child and that child may hold
        // smaller matching keys; only the entries after it are cut off by the break.
        if ( (result & 4) == 0) {
          getOrCreateChild(this, ByteConverter.readPointer(data, keyOffset + file.keyLength, pointerWidth), keyOffset).scan(proc,
              bop,
              comparators);
          if ( (result & 2) != 0) {
            break;
          }
        }
        keyOffset += recordSize;
      }
    }
  }

  /**
   * Returns the record pointer of the first leaf key equal to comparators[0], or 0 if none,
   * starting each node at its binary-search insertion point.
   */
  protected int find(byte[][] comparators) throws SQLException {
    int pos = 0;
    if ( (flags & TYPE_ROOT) != 0) { // leaf
      int recordSize = file.recordSize;
      int end = count;
      pos = ArrayUtil.binarySearchFirst(data, 0, count, recordSize, comparators[0]);
      if (pos < 0) {
        pos = -1 - pos;
      }
      if (file.isUnique() && pos < count) {
        end = pos + 1;
      }
      int offset = pos * recordSize;
      for (int i = pos; i < end; i++) {
        int cmp = ArrayUtil.compareKey(data, offset, file.keyLength, comparators[0]);
        int val = offset + file.keyLength;
        // Leaf keys are sorted, so the first greater key ends the search.
        if (cmp > 0) {
          return 0;
        }
        else if (cmp == 0) {
          return ByteConverter.readPointer(data, val, pointerWidth);
        }
        offset = val + pointerWidth;
      }
      return 0;
    }
    else { // index
      int recordSize = file.recordSize;
      int end = count;
      pos = ArrayUtil.binarySearchFirst(data, 0, count, recordSize, comparators[1]);
      if (pos < 0) {
        pos = -1 - pos;
      }
      if (file.isUnique() && pos < count) {
        end = pos + 1;
      }
      int offset = pos * recordSize;
      for (int i = pos; i < end; i++) {
        int cmp = ArrayUtil.compareKey(data, offset, file.keyLength, comparators[1]);
        // An entry whose key is not below the target may cover it. On equality the loop goes on to
        // the next entry when the child has no hit, as equal keys can continue into the next page;
        // a greater key is the last child that can hold the target.
        if (cmp >= 0) {
          int startIndex = getOrCreateChild(this, ByteConverter.readPointer(data, offset + file.keyLength, pointerWidth), offset).find(
              comparators);
          if (startIndex > 0) {
            return startIndex;
          }
          else if (cmp > 0) { // cmp>0 do fast search
            break;
          }
        }
        offset += recordSize;
      }
    }
    return 0;
  }

  // fetch and remove one specific (key,value) pair from this collection in the index file
  private boolean remove(byte[][] comparators, byte[] keyContainer, int blockValue) throws SQLException {
    IndexFile file = this.file;
    boolean isRoot = (flags & TYPE_ROOT) != 0;
    int keyLength = file.keyLength;
    int recordSize = file.recordSize;
    int start = ArrayUtil.binarySearchFirst(data, 0, count, recordSize, comparators[isRoot ? 0 : 1]);
    int end = count;
    if (start < 0) {
      start = -1 - start;
    }
    if (file.isUnique() && start < count) {
      end = start + 1;
    }
    int info = start * recordSize;
    for (int i = start; i < end; i++) {
      int cmp = ArrayUtil.compareAt(data, info, comparators[isRoot ? 0 : 1]);
      if (isRoot) {
        if (cmp > 0) {
          return false;
        }
        else if (cmp == 0 && ArrayUtil.compareAt(data, keyLength + info, keyContainer) == 0) {
          removeAt(info);
          return true;
        }
      }
      else {
        if (cmp >= 0) {
          if (getOrCreateChild(this, ByteConverter.readPointer(data, keyLength + info, pointerWidth), info).remove(comparators,
              keyContainer, blockValue)) {
            return true;
          }
          else if (cmp > 0) {
            return false;
          }
        }
      }
      info += recordSize;
    }
    return false;
  }

  /**
   * blockValue is encoded with ByteConverter.toBytes so it can be compared with the pointer bytes
   * stored after each key.
   */
  protected boolean delete(byte[][] comparators, int blockValue) throws SQLException {
    return remove(comparators, ByteConverter.toBytes(blockValue), blockValue);
  }

  /**
   * With room (count below file.maxRecords), the records from byte offset info to the end of the
   * used area move one recordSize right, e.g. count 3, recordSize 14, info 14 moves 28 bytes to
   * offset 28; the key (comparators[0] in leaves, [1] elsewhere) and pointer fill the gap and the
   * page is written. A full page is split and the insert restarts from the parent, or from this
   * node when it is the root, which split has turned into an internal node.
   */
  private void insertAt(int info, byte[][] comparators, int blockValue) throws SQLException {
    int recordSize = file.recordSize;
    if ( file.maxRecords > count) {
      NumberCodec.copyBytes(data, info, info + recordSize, (count * recordSize) - info);
      ArrayUtil.copy(comparators[ (flags & TYPE_ROOT) != 0 ? 0 : 1], data, info, file.keyLength);
      ByteConverter.writePointer(blockValue, data, info + file.keyLength, pointerWidth);
      count++;
      ByteConverter.writeInt(count, header, 2, 2);
      headerDirty = true;
      dataDirty = true;
      flushDirty();
    }
    else {
      split(info);
      ( (parent == null) ? this : (IndexNode2) parent).insert(comparators, blockValue);
    }
  }

  private void split(int info) throws SQLException {
    IndexFile file = this.file;
    int recordSize = file.recordSize;
    int capacity = file.maxRecords;
    // Chooses the split record pos from where the insert lands: at the front 1, at the end count -
    // 1, otherwise a third, half or two thirds. With count 90, an insert at record 70 splits at
    // 60, at 40 splits at 45, and at 10 splits at 30.
    int pos = info / recordSize;
    if (pos == 0) {
      pos++;
    }
    else if (pos == count) {
      pos--;
    }
    else {
      if (pos > count * 2 / 3) {
        pos = count * 2 / 3;
      }
      else if (pos > count / 3) {
        pos = count / 2;
      }
      else {
        pos = count / 3;
      }
    }
    // Records pos to count - 1 are copied into right; this page keeps the first pos.
    int size = count - pos;
    byte[] right = new byte[data.length];
    ArrayUtil.copy(data, pos * recordSize, right, 0, size * recordSize);
    ArrayUtil.shiftLeft(data, pos * recordSize, size * recordSize);
    // Clears bit 1 so neither half keeps the root mark.
    if ( (flags & 1) != 0) {
      flags &= 0xfffe;
      ByteConverter.writeInt(flags, header, 0, 2);
    }
    // posLeft is a new page for the upper records. A root also moves its lower records to a new
    // page posRight so the root page can become the parent; otherwise this page itself is
    // posRight.
    int posLeft = file.allocatePage();
    int posRight = (parent == null) ? file.allocatePage() : (int) this.position;

    if (parent != null) {
      file.removeOffset(this.position);
    }
    // The upper page reuses this header with count size, prev posRight and the old next link, so
    // it follows the lower page in sibling order.
    ByteConverter.writeInt(size, header, 2, 2);
    ByteConverter.writeInt(posRight, header, 4, 4);
    file.storage().writePair(posLeft, header, right);

    // The old next neighbour's prev field now points to posLeft and this node's next becomes
    // posLeft; for a root moved to posRight, the old prev neighbour's next field is redirected as
    // well.
    writeLink(next, posLeft, true);
    count = pos;
    ByteConverter.writeInt(count, header, 2, 2);
    ByteConverter.writeInt(prev, header, 4, 4);
    next = posLeft;
    ByteConverter.writeInt(next, header, 8, 4);
    if (posRight != this.position) {
      writeLink(prev, posRight, false);
    }

    // rebalance index item list in the parent
    if (parent != null && capacity == ( (IndexNode2) parent).count) {
      childIndex = ( (IndexNode2) parent).rebalance(findChildSlot());
    }

    // For a root, the lower half is written to posRight and this page is rebuilt by initRoot with
    // two entries: the lower half's last key pointing to posRight, and the upper half's last key
    // pointing to posLeft.
    if (parent == null) { // create a new root
      file.storage().writePair(posRight, header, data);
      initRoot(this, TYPE_INTERNAL,
               data, (pos - 1) * recordSize, posRight,
               right, (size - 1) * recordSize, posLeft);
    }
    dataDirty = headerDirty = true;
    flushDirty();

    // For a child, the parent entry for this page takes the lower half's new largest key, and an
    // entry with the upper half's largest key pointing to posLeft goes right after it through
    // insertAt, which may split the parent in turn.
    if (parent != null) {
      int target = findChildSlot();
      // update info on parent to (maxKeyPosLeft, posLeft, maxKeyPosRight, posRight)
      ArrayUtil.copy(data, (pos - 1) * recordSize, ( (IndexNode2) parent).data, target, file.keyLength);
      byte[][] comparators = new byte[2][];
      comparators[0] = comparators[1] = ArrayUtil.copyOfKey(right, (size - 1) * recordSize, file.keyLength);
      ( (IndexNode2) parent).insertAt(target + recordSize, comparators, posLeft);
    }
  }

  // Moves part of this full node to a new page; returns the new offset of the child entry.
  private int rebalance(int id) throws SQLException {
    IndexFile file = this.file;
    int recordSize = file.recordSize;
    int capacity = file.maxRecords;
    int pos = id / recordSize;
    byte[] right = new byte[data.length];
    int posLeft = file.allocatePage();
    int size;
    // Child in the lower half: the records after it move. If this node's parent has room, the
    // parent entry gets this node's new largest key and a parent entry for the new page follows
    // it; otherwise an entry with the largest moved key and posLeft is appended here, hanging the
    // new page one level below. id stays the same.
    if (pos < count / 2) {
      pos++;
      int rest = count - pos;
      ArrayUtil.copy(data, pos * recordSize, right, 0, rest * recordSize);
      ArrayUtil.shiftLeft(data, pos * recordSize, rest * recordSize);
      size = rest;
      if (parent != null && capacity != ( (IndexNode2) parent).count) {
        ArrayUtil.copy(data, (pos - 1) * recordSize, ( (IndexNode2) parent).data, findChildSlot(), file.keyLength);
        byte[][] comparators = new byte[2][];
        comparators[0] = comparators[1] = ArrayUtil.copyOfKey(right, (rest - 1) * recordSize, file.keyLength);
        ( (IndexNode2) parent).insertAt(findChildSlot() + recordSize, comparators, posLeft);
        count = pos;
      }
      else {
        ArrayUtil.copy(right, (rest - 1) * recordSize, data, pos * recordSize, file.keyLength);
        ByteConverter.writePointer(posLeft, data, pos * recordSize + file.keyLength, pointerWidth);
        count = pos + 1;
      }
    }
    else {
      // Child in the upper half: the first pos records move. With room in the parent, the rest
      // shift to the front and the new page is entered in the parent before this node, leaving the
      // child at offset 0; otherwise records from pos - 1 on are kept and record 0, the largest
      // moved key, is pointed at the new page, leaving the child at offset recordSize.
      int rest = count - pos;
      ArrayUtil.copy(data, 0, right, 0, pos * recordSize);
      size = pos;
      if (parent != null && capacity != ( (IndexNode2) parent).count) {
        NumberCodec.copyBytes(data, pos * recordSize, 0, rest * recordSize);
        ArrayUtil.shiftLeft(data, rest * recordSize, pos * recordSize);
        count = rest;
        id = 0;
        byte[][] comparators = new byte[2][];
        comparators[0] = comparators[1] = ArrayUtil.copyOfKey(right, (pos - 1) * recordSize, file.keyLength);
        ( (IndexNode2) parent).insertAt(findChildSlot(), comparators, posLeft);
      }
      else {
        NumberCodec.copyBytes(data, (pos - 1) * recordSize, 0, (rest + 1) * recordSize);
        ArrayUtil.shiftLeft(data, (rest + 1) * recordSize, (pos - 1) * recordSize);
        ByteConverter.writePointer(posLeft, data, file.keyLength, pointerWidth);
        count = rest + 1;
        id = recordSize;
      }
    }
    // The new page gets flags 0, count size and no sibling links; then this header is restored
    // from the node's fields before this page is written.
    ByteConverter.writeInt(0, header, 0, 2);
    ByteConverter.writeInt(size, header, 2, 2);
    ByteConverter.writeInt( -1, header, 4, 4);
    ByteConverter.writeInt( -1, header, 8, 4);
    file.storage().writePair(posLeft, header, right);

    ByteConverter.writeInt(flags, header, 0, 2);
    ByteConverter.writeInt(count, header, 2, 2);
    ByteConverter.writeInt(prev, header, 4, 4);
    ByteConverter.writeInt(next, header, 8, 4);
    dataDirty = headerDirty = true;
    flushDirty();
    return id;
  }

  /**
   * Writes value into the prev field (offset 4) of the page at pos when forward is true, else into
   * its next field (offset 8), then calls file.removeOffset for that page. Returns false and
   * writes nothing when pos is -1.
   */
  private boolean writeLink(long pos, int value, boolean forward) throws SQLException {
    if (pos == -1) {
      return false;
    }
    file.storage().writeIntAt(pos + (forward ? 4 : 8), value);
    file.removeOffset(pos);
    return true;
  }

  /**
   * Turns node into a page of the given type with two entries, keyLeft at info pointing to posLeft
   * then keyRight at infoRight pointing to posRight, and no siblings. Only fields and buffers
   * change; the caller marks and flushes them.
   */
  private final static void initRoot(IndexNode2 node, int type, byte[] keyLeft, int info, long posLeft, byte[] keyRight, int infoRight,
                                     long posRight) {
    node.flags = type;
    ByteConverter.writeInt(node.flags, node.header, 0, 2);
    node.count = 2;
    ByteConverter.writeInt(node.count, node.header, 2, 2);
    node.prev = -1;
    ByteConverter.writeInt(node.prev, node.header, 4, 4);
    node.next = -1;
    ByteConverter.writeInt(node.next, node.header, 8, 4);
    int pos = 0;
    ArrayUtil.copy(keyLeft, info, node.data, pos, node.file.keyLength);
    pos += node.file.keyLength;
    ByteConverter.writePointer(posLeft, node.data, pos, node.pointerWidth);
    pos += node.pointerWidth;
    ArrayUtil.copy(keyRight, infoRight, node.data, pos, node.file.keyLength);
    pos += node.file.keyLength;
    ByteConverter.writePointer(posRight, node.data, pos, node.pointerWidth);
  }

  /**
   * Page header layout: flags at 0 and count at 2 in 2 bytes each, prev at 4 and next at 8 in 4
   * bytes each.
   */
  protected static final void writeHeader(byte[] header, int flags, int count, int prev, int next) {
    ByteConverter.writeInt(flags, header, 0, 2);
    ByteConverter.writeInt(count, header, 2, 2);
    ByteConverter.writeInt(prev, header, 4, 4);
    ByteConverter.writeInt(next, header, 8, 4);
  }

  // Builds the index bottom-up: leaf pages from the table's records first,
  // then each upper level from the separator keys collected for the level below.
  protected static final void bulkLoad(final IndexNode2 root, final RecordSource table,
                                       final int keyLength) throws SQLException {
    final IndexFile file = root.file;

    // Each entry is keyLength key bytes plus a 4-byte pointer; capacity is how many fit after the
    // 12-byte header, and the separator entries for upper levels collect in buffer.
    final byte[] value = new byte[keyLength + 4];
    final RecordBuffer buffer = new RecordBuffer(value.length, table.tempLimit(), 500);
    int flags = TYPE_ROOT;
    int size = 0, prev, pid, id;
    final int capacity = (file.pageSize() - 12) / value.length;
    prev = pid = -1;
    byte[] buf = new byte[512];
    // table scan record by record sequentially
    final byte[] page = new byte[file.pageSize()];
    writeHeader(page, flags, size, prev, pid);
    // Each record's raw bytes are cut or padded with file.padByte to keyLength, then
    // table.encodeRecord gets the entry to complete.
    for (int i = 0; i < table.recordCount(); i++) {
      int limit = table.readRecord(i, buf);
      if (limit > keyLength) {
        limit = keyLength;
      }
      else if (limit < keyLength) {
        ArrayUtil.fill(value, limit, keyLength - limit, file.padByte);
      }
      System.arraycopy(buf, 0, value, 0, limit);
      table.encodeRecord(i, value, keyLength);
      if (capacity > size) {
        ArrayUtil.copy(value, 0, page, 12 + size * value.length, value.length);
        size++;
      }
      else {
        // The first full page gets a fresh page; later ones use the offset allocated as the
        // previous page's next link.
        if (pid == -1) {
          id = file.allocatePage();
        }
        else {
          id = pid;
          file.removeOffset(id);
        }
        pid = file.allocatePage();
        writeHeader(page, flags, size, prev, pid);
        file.storage().writeFully(id, page);
        prev = id;
        ArrayUtil.shiftLeft(page, 12, page.length - 12);
        // the last key of the written page, pointing to that page, goes to the level above
        int limit2 = table.readRecord(i - 1, buf);
        if (limit2 > keyLength) {
          limit2 = keyLength;
        }
        else if (limit2 < keyLength) {
          ArrayUtil.fill(value, limit2, keyLength - limit2, file.padByte);
        }
        System.arraycopy(buf, 0, value, 0, limit2);

        ByteConverter.writePointer(id, value, keyLength, 4);
        buffer.add(value);
        size = 0;
        // i steps back so the record that did not fit starts the emptied page on the next
        // iteration.
        i--;
      }
    }
    // If no page filled up, every entry fits one leaf, written at the root position with bit 1
    // set. Otherwise the last leaf goes to the pending page with next -1, and its last key, still
    // in value, joins buffer.
    if (pid == -1) {
      id = (int) root.position;
      flags |= 1;
    }
    else {
      id = pid;
      pid = -1;
      ByteConverter.writePointer(id, value, keyLength, 4);
      buffer.add(value);
    }
    writeHeader(page, flags, size, prev, pid);
    file.storage().writeFully(id, page);
    // now, dump all the key/pointer(previous node link) pairs to build the upper index section
    if (buffer.size() > 0) {
      int level = 0;
      int end;
      // Each pass reads the entries the previous pass added, from start to end, and appends
      // separators for the pages it writes, so the loop ends after a pass whose entries fit one
      // page, written at the root position with bit 1. Upper pages carry flags 0 apart from that
      // bit.
      for (int start = 0; (end = buffer.size()) > start; start = end) {
        size = 0;
        pid = -1;
        prev = -1;
        ArrayUtil.shiftLeft(page, 12, page.length - 12);
        for (int i = start; i < end; i++) {
          buffer.get(i, value);
          if (capacity > size) {
            ArrayUtil.copy(value, 0, page, 12 + size * value.length, value.length);
            size++;
          }
          else {
            if (pid == -1) {
              id = file.allocatePage();
            }
            else {
              id = pid;
              file.removeOffset(id);
            }
            pid = file.allocatePage();
            writeHeader(page, level, size, prev, pid);
            file.storage().writeFully(id, page);
            prev = id;
            ArrayUtil.shiftLeft(page, 12, page.length - 12);
            buffer.get(i - 1, value);
            ByteConverter.writePointer(id, value, keyLength, 4);
            buffer.add(value);
            size = 0;
            i--;
          }
        }
        if (pid == -1) {
          id = (int) root.position;
          level |= 1;
        }
        else {
          id = pid;
          pid = -1;
          ByteConverter.writePointer(id, value, keyLength, 4);
          buffer.add(value);
        }
        writeHeader(page, level, size, prev, pid);
        file.storage().writeFully(id, page);
      }
    }
    buffer.close();
  }

  /**
   * Allocates and writes a new page of the given type holding no entry or one (value's key with
   * pointer info) and returns its offset; this node is not changed.
   */
  private int createNode(int type, byte[] value, int info, int prev, int next) throws SQLException {
    IndexFile file = this.file;
    byte[] page = new byte[file.pageSize()];
    writeHeader(page, type, value == null ? 0 : 1, prev, next);

    if (value != null) {
      ArrayUtil.copy(value, page, 12, file.keyLength);
      ByteConverter.writePointer(info, page, 12 + file.keyLength, pointerWidth);
    }
    int info2 = file.allocatePage();
    file.storage().writeFully(info2, page);
    return info2;
  }

  /**
   * Internal nodes pick a child and recurse; leaves insert with insertAt. Returns false only when
   * a unique index rejects a duplicate under duplicateMode 2.
   */
  protected boolean insert(byte[][] comparators, int blockValue) throws SQLException {
    int recordSize = file.recordSize;
    int id, result;
    // index is 1 in leaves, which compare comparators[0], and 0 in internal nodes, which compare
    // comparators[1].
    int index = (flags & TYPE_ROOT) != 0 ? 1 : 0;
    if (file.isUnique()) {
      id = ArrayUtil.binarySearchRecords(data, 0, count, recordSize, comparators[index != 0 ? 0 : 1]);
      result = 0;
    }
    else {
      id = ArrayUtil.binarySearchRecords(data, 0, count, recordSize, comparators[index != 0 ? 0 : 1]);
      result = 1;
    }
    // result 0 flags an exact match in a unique index; a negative id is an insertion point, so -4
    // becomes 3.
    if (id < 0) {
      result = 1;
      id = -1 - id;
    }
    int val = id * recordSize, r2 = -1;
    // In a unique index the key before the insertion point is compared too, and past the last
    // record that comparison replaces result.
    if (id > 0 && file.isUnique()) {
      r2 = ArrayUtil.compareKey(data, val - recordSize, file.keyLength, comparators[index != 0 ? 0 : 1]);
      if (id == count) {
        result = r2;
      }
    }
    if (index == 0) {
      if (count == 0) {
        // An empty index page gets one new leaf holding the key, which completes the insert.
        insertAt(val, comparators, createNode(TYPE_ROOT, comparators[0], blockValue, -1, -1));
        return true;
      }
      else if (id == count && result == 0) {
        id = id - 1;
        val = val - recordSize;
      }
      IndexNode2 node;
      // A key above every separator goes down the rightmost path, raising each node's last
      // separator to the new key so it stays the largest key below, until a leaf or an empty node
      // is reached.
      if (id >= count) {
        node = this;
        do {
          int info = (node.count - 1) * (file.keyLength + node.pointerWidth);
          ArrayUtil.copy(comparators[1], node.data, info, node.file.keyLength);
          node.dataDirty = true;
          node.flushDirty();
          node = getOrCreateChild(node,
                                  ByteConverter.readPointer(node.data, info + file.keyLength, node.pointerWidth),
                                  info);
        }
        while (node.count > 0 && (node.flags & TYPE_ROOT) == 0);
      }
      else {
        node = getOrCreateChild(this, ByteConverter.readPointer(data, val + file.keyLength, pointerWidth), val);
        // When the preceding entry's key equals the new key and the chosen child's first key is
        // greater, the preceding child is used so the key lands beside its equals.
        if (result > 0 && r2 == 0 && ArrayUtil.compareKey(node.data, 0, file.keyLength, comparators[1]) > 0) {
          val -= recordSize;
          node = getOrCreateChild(this, ByteConverter.readPointer(data, val + file.keyLength, pointerWidth), val);
        }
      }
      return node.insert(comparators, blockValue);
    }
    else {
      // Integer.MAX_VALUE and MIN_VALUE from the comparison count as equal too. A unique index
      // returns false on a duplicate under duplicateMode 2 and throws SQLException 143360
      // otherwise.
      if (result == 0 || result == Integer.MAX_VALUE || result == Integer.MIN_VALUE) {
        if (file.isUnique()) {
          if (file.duplicateMode == 2) {
            return false;
          }
          throw SQLState.SQLException("Failed to insert a duplicate key of Record " + blockValue,
                                      143360);
        }
      }
      insertAt(val, comparators, blockValue);
      return true;
    }
  }

  private void removeAt(int info) throws SQLException {
    int recordSize = file.recordSize;
    // Closes the gap at info: with count 5, recordSize 14 and info 14, 42 bytes (records 2 to 4)
    // move down to offset 14.
    NumberCodec.copyBytes(data, info + recordSize, info, (count - 1) * recordSize - info);
    count--;
    ByteConverter.writeInt(count, header, 2, 2);
    // A non-root page left empty is unlinked from both neighbours, its parent slot is looked up
    // while the parent link remains, the page is freed and dropped from the file, and the parent
    // entry is removed the same way, which may empty the parent too.
    if (parent != null && count == 0) {
      writeLink(prev, next, false);
      writeLink(next, prev, true);
      info = findChildSlot();
      file.freePage( (int) this.position);
      file.removeEntry(this);
      ( (IndexNode2) parent).removeAt(info);
      ( (IndexNode2) parent).flushDirty();
    }
    headerDirty = true;
    dataDirty = true;
    flushDirty();
  }
}
