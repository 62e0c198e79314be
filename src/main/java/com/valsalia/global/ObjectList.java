/*
 * Keeps a growable object array plus a used-slot count, size, inherited from BufferAllocator, with
 * indexed access, insertion and removal that shift later elements. A second group treats the list
 * as sorted values compared through ArrayUtil with a time zone: sort, binarySearch and addValueIn,
 * plus the operations that combine it with another list. removeMatching, retainAll,
 * symmetricDifference and removeDuplicates append their result after the original elements and
 * then cut the original range away with removeRange. The binary searches assume sorted contents.
 * Serialization writes size and the used elements only, since the array is transient.
 */
package com.valsalia.global;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.sql.SQLException;

/**
 * 动态对象数组。
 */

public class ObjectList extends BufferAllocator implements Cloneable, Serializable {

	/**
	 * Slots from size on are unused; the array length is the capacity that ensureCapacity grows.
	 */
	protected transient Object[] elements;

	public ObjectList ()
	{
		this (10);
	}


	public ObjectList (int initialCapacity)
	{
		this.elements = new Object [initialCapacity];
	}


	/**
	 * Sets size without filling, so all count slots start as null yet are reachable by get2 and
	 * set.
	 */
	public static ObjectList withSize (int count)
	{
		ObjectList list = new ObjectList (count);
		list.size = count;
		return list;
	}


	public int indexOf (Object o)
	{
		for (int i=0;i<this.size;i++)
		{
			Object x = elements [i];
			// An element held as a WeakReference is compared by the object it refers to;
			// lastIndexOf compares elements as stored.
			if (x instanceof WeakReference)
				x = ((WeakReference) x).get ();
			
			if (ValueConverter.valuesEqual (x,o))
				return i;
		}

		return -1;
	}


	public int lastIndexOf (Object o)
	{
		for (int i=this.size-1;i>=0;i--)
		{
			if (ValueConverter.valuesEqual (o,elements [i]))
            {
				return i;
            }
		}

		return -1;
	}


	public Object clone ()
	{
		// The copy's capacity equals the current size, and the elements are shared, not cloned.
		ObjectList list = new ObjectList (this.size);
		System.arraycopy (this.elements,0,list.elements,0,this.size);
		list.size = this.size;
		return list;
	}


	public Object[] toArray()
	{
		Object[] array = new Object[size];
		copyInto(array);
		return array;
	}


	public void copyInto(Object[] dest)
	{
		// dest must hold at least size entries.
		System.arraycopy (elements,0,dest,0,size);
	}


	public Object get2(int index)
	{
		checkIndex(index);
		return elements[index];
	}


	public Object replace (int index, Object o)
	{
		checkIndex(index);
		Object old = elements[index];
		elements[index] = o;
		return old;
	}


	public void set(int index, Object o)
	{
		checkIndex(index);
		elements[index] = o;
	}


	public void add(Object o)
	{
		ensureCapacity(size + 1);
		elements[size++] = o;
	}


    public void addRepeated (int count, Object x)
    {
		if (count > 0)
		{
			ensureCapacity (size + count);
			for (int i=0;i<count;i++)
				this.elements [size ++] = x;
		}
    }


	public void addRange (ObjectList from, int offset, int count)
	{
		// Caps count at what remains in from after offset.
		if (count > from.size - offset)
			count = from.size - offset;
            
		insertArray (size,from.elements,offset,count);
	}


	public void addAllFrom (ObjectList from)
	{
		insertArray (size,from.elements,0,from.size);
	}


	public void appendFrom (Object[] from, int offset)
	{
		insertArray (size,from,offset,from.length-offset);
	}


	/**
	 * Opens a gap of count slots at index by shifting the tail right, then copies into it; index
	 * equal to size appends. With size 3, index 1 and count 2, old elements 1 and 2 move to 4 and
	 * 5.
	 */
	public void insertArray (int index, Object[] from, int offset, int count)
	{
		if (index > size || index < 0)
			throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);
	
		ensureCapacity (size + count );
		System.arraycopy (elements,index,elements,index+count,size-index);
		System.arraycopy (from,offset,elements,index,count);
		size += count;
	}


	public void insert (int index, Object x)
	{
		if (index > size || index < 0)
			throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size);
	
		ensureCapacity (size + 1);
		System.arraycopy (elements,index,elements,index+1,size-index);
		elements[index] = x;
		size ++;
	}


	public Object removeAt(int index)
	{
		checkIndex(index);
		Object oldValue = elements[index];
		int numMoved = size - index - 1;
		if (numMoved > 0)
			System.arraycopy(elements, index + 1, elements, index, numMoved);
		// Nulls the vacated last slot so no reference stays past size.
		elements[--size] = null;
		return oldValue;
	}


	public void deleteAt(int index)
	{
		checkIndex(index);
		int numMoved = size - index - 1;
		if (numMoved > 0)
			System.arraycopy(elements, index + 1, elements, index, numMoved);
		elements[--size] = null;
	}


	public boolean removeElement(Object element)
	{
		int index = indexOf(element);

		if (index < 0)
			return false;
		
		deleteAt(index);
		return true;
	}


	public void clear()
	{
		if (size > 0)
		{
			for (int i=0;i<size;i++)
					elements[i] = null;

			size = 0;
		}
	}

    private void checkIndex(int index)
    {
		if (index >= size || index < 0)
			throw new IndexOutOfBoundsException ("Index: "+index+", Size: "+size);
    }


    protected void ensureCapacity(int minCapacity)
    {
		if (minCapacity > elements.length)
		{
			// Grows by half plus one, or to minCapacity when that is more: capacity 10 needing 11
			// grows to 16.
			int newLen = (elements.length * 3)/2 + 1;

			if (newLen < minCapacity)
				newLen = minCapacity;
                
			// Only the first size elements are carried into the new array.
			elements = ArrayUtil.copyObjectsRange(elements,0,size,newLen);
		}
    }


	private synchronized void writeObject (ObjectOutputStream s)
		throws IOException
	{
		// Writes the count, then each used element; unused capacity is not stored.
		s.writeInt (size);

		for (int i=0;i<size;i++)
		{
			s.writeObject (elements [i]);
		}
	}

	
	private synchronized void readObject (ObjectInputStream s)
		throws IOException, ClassNotFoundException
	{
		size = s.readInt ();
		// After reading, the capacity equals size, so the next add grows the array.
		elements = new Object [size];

		for (int i=0;i<size;i++)
		{
			elements [i] = s.readObject ();
		}
	}


	/**
	 * 把 list 的全部元素追加到末尾。
	 * @param list 要追加的元素。
	 */

	public void addAll (ObjectList list)
	{
		insertArray (size,list.elements,0,list.size);
	}


	/**
	 * 合并查询结果集。
	 */
	
	public void mergeDistinct (boolean distinct, ObjectList list, String timeZone)
		throws SQLException
	{
		// With distinct, the list is first reduced to sorted unique values, as the binary search
		// below needs; without it the list must already be sorted. Each value of list not found
		// here is inserted at its sorted place, keeping the order.
		if (distinct)
			removeDuplicates (timeZone);

		for (int i=0;i<list.size;i++)
		{
			// Insert each element of list that is not present yet.

			int j = binarySearch (list.elements [i],timeZone);
			if (j < 0)	// Not found, insert at its sorted position
			{
				// -1-j turns the negative search result into the insertion index: j = -3 gives
				// index 2.
				insert (-1-j,list.elements [i]);
			}
		}
	}


	/**
	 * 只保留在 list 中找到的元素。
	 * @param list 比较的列表。
	 */

	public void removeMatching (boolean distinct, ObjectList list, String timeZone)
		throws SQLException
	{
		if (distinct)
			removeDuplicates (timeZone);

		// Marks each original element that some value of list finds by binary search, appends the
		// marked ones in order, then removes the original range, leaving only elements also
		// present in list.
		int originalSize = size;
		boolean[] sought = new boolean [originalSize];

		for (int i=0;i<list.size;i++)
		{
			int j = ArrayUtil.binarySearch (elements,0,originalSize,list.elements [i],timeZone);
			if (j >= 0)
				sought [j] = true;
		}
		
		for (int i=0;i<originalSize;i++)
		{
			if (sought [i])
				add (elements [i]);
		}
		
		removeRange (0,originalSize);
	}


	/**
	 * 删除在 list 中找到的元素。
	 * @param list 比较的列表。
	 */

	public void removeAll (ObjectList list, String timeZone)
	{
		// Compacts in place: j trails i and receives each element that a linear findIndex cannot
		// locate in list, so order is kept; removeRange then drops the tail from j.
		int originalSize = size;
		int i,j = 0;

		for (i=0;i<originalSize;i++)
		{
			int k = findIndex (list.elements,0,list.size,elements [i],timeZone);
			if (k < 0)							// Not found, keep the element and preserve index order
				elements [j++] = elements [i];
		}

		removeRange (j,originalSize);
	}


	/**
	 * 只保留在 list 中找不到的元素。
	 * <P>
	 * @param distinct 是否先清除重复
	 * @param list 比较的列表。
	 * @param timeZone 比较时使用的时区
	 */

	public void retainAll (boolean distinct, ObjectList list, String timeZone)
		throws SQLException
	{
		if (distinct)
			removeDuplicates (timeZone);

		int originalSize = size;
		boolean[] sought = new boolean [originalSize];

		for (int i=0;i<list.size;i++)
		{
			// Same marking as removeMatching, but the unmarked elements are appended, so only
			// elements not found in list remain.
			int j = ArrayUtil.binarySearch (elements,0,originalSize,list.elements [i],timeZone);
			if (j >= 0)
				sought [j] = true;
		}
		
		for (int i=0;i<originalSize;i++)
		{
			if (!sought [i])
				add (elements [i]);
		}
		
		removeRange (0,originalSize);
	}


	/**
	 * 保留两个列表中都能找到的元素。
	 * @param list 比较的列表。
	 */

	public void symmetricDifference (ObjectList list, String timeZone)
	{
		// Appends the elements of this list found in list, then the elements of list found among
		// the originals; a value present in both lists therefore ends up at least twice.
		int originalSize = size;
		
		// Add all elements of this list which are found in list

		for (int i=0; i<originalSize;i++)
		{
			int j = findIndex (list.elements,0,list.size,elements [i],timeZone);
			if (j >= 0)
				add (elements [i]);
		}

		// Add all elements of list which are found in this list

		for (int i=0;i<list.size;i++)
		{
			// Searches only the first originalSize slots, so values appended by the first pass
			// cannot match.
			int j = findIndex (elements,0,originalSize,list.elements [i],timeZone);
			if (j >= 0)
				add (list.elements [i]);
		}

		removeRange (0,originalSize);
	}


	/**
	 * 排除数据列表里面的重复数据。
	 */

	public void removeDuplicates (String timeZone)
		throws SQLException
	{
		int originalSize = size;

		for (int i=0;i<originalSize;i++)
		{
			// Searches only the copy being built after index originalSize and inserts each absent
			// element at its sorted place there: values 3, 1, 3 give the copy 1, 3, which is all
			// that remains after removeRange.
			int j = ArrayUtil.binarySearch (elements,originalSize,size-originalSize,elements [i],timeZone);

			if (j < 0)	// Not found
			{
				insert (-1-j,elements [i]);
			}
		}

		removeRange (0,originalSize);
	}


	private final static int findIndex (Object[] source, int first, int count, Object mark, String timeZone)
	{
		int last = first + count;

		for (int i=first;i<last;i++)
		{
			// A failed comparison is ignored and counts as no match for that slot.
			try { if (ArrayUtil.compareValues (source [i],mark,timeZone) == 0)
						return i;
			} catch (SQLException x) { }
		}

		return -1;
	}


	/**
	 * Removes indices from first up to last, excluding last, by sliding the tail down and nulling
	 * freed slots from the end: size 6, first 0, last 4 leaves old elements 4 and 5 at 0 and 1.
	 */
	public void removeRange (int first, int last)
	{
		int count = size - last;
		System.arraycopy (elements,last,elements,first,count);
		int n = size - (last - first);
		while (size != n)
			elements [--size] = null;
	}


	// Some public static methods


	/**
	 * 创建 size 个空列表。
	 * @param size 列表个数。
	 * @param initialCapacity 每个列表的初始容量。
	 */

	public final static ObjectList[] createArray (int size, int initialCapacity)
	{
		ObjectList[] array = new ObjectList [size];

		for (int i=0;i<size;i++)
			array [i] = new ObjectList (initialCapacity);

		return array;
	}




	public void sort (int[] column, String timeZone)
		throws SQLException
	{
		// All-false flags mean ascending order on every given column.
		boolean[] desc = new boolean [column.length];
		sort (column,desc,timeZone);
	}

	
	public void sort (int[] relativeColumns, boolean[] descending, String timeZone)
		throws SQLException
	{
		ArrayUtil.sortObjectsByRange (elements,0,size,relativeColumns,descending,timeZone);
	}


	public int binarySearch (Object reference, String timeZone)
		throws SQLException
	{
		return ArrayUtil.binarySearch (elements,0,size,reference,timeZone);
	}

	/**
	 * Inserts value at its sorted position unless an equal value is already present; the list
	 * must be sorted, as for binarySearch.
	 */
	public void addValueIn (Object value, String timeZone)
		throws SQLException
	{
		int j = binarySearch (value,timeZone);
		if (j < 0)
			insert (-1-j,value);
	}

	
	protected void swap (int i, int j)
	{
		Object x = elements [i];
		elements [i] = elements [j]; 
		elements [j] = x;
	}




	protected int compareElements (int i, int j, String timeZone)
		throws SQLException
	{
		return ArrayUtil.compareValues (elements [i],elements [j],timeZone);
	}


	public int compareAt (int rowIndex, Object reference, String timeZone)
		throws SQLException
	{
		return ArrayUtil.compareValues (elements [rowIndex],reference,timeZone);
	}

	
	protected int compareElements (int i, int j, int[] relativeColumns, boolean[] descending, String timeZone)
		throws SQLException
	{
		return ArrayUtil.compareByKeys (elements [i],elements [j],relativeColumns,descending,timeZone);
	}


	protected int compareAt (int i, Object p1, int[] relativeColumns, boolean[] descending, String timeZone)
		throws SQLException
	{
		return ArrayUtil.compareByKeys (elements [i],p1,relativeColumns,descending,timeZone);
	}
}
