package com.valsalia.codec;

import com.valsalia.global.ArrayUtil;

/**
  * int -> int[] Map
  */
public class IntArrayMap
{
	/**
	 * Separate chaining. A bucket index is (key & 0x7FFFFFFF) % buckets.length, so negative keys
	 * also map to a non-negative index.
	 */
	private transient ChainNode[] buckets;
	private transient int count;
	private int threshold;
	private float loadFactor;
	private transient int capacity;
	
   public synchronized int getCount()
   {
   	return count;
   }

	/**
	 * Constructs a new IntArrayMap with the specified capacity and
	 * load factor.
	 * @param initialCapacity the initial capacity of the IntArrayMap.
	 * @param loadFactor the load factor; 0.75 is used if it is not positive.
	 */
	public IntArrayMap(int initialCapacity, float loadFactor)
	{

		// A negative capacity falls back to 11. Zero becomes 1 so the bucket modulo never divides
		// by zero.
		if (initialCapacity < 0)
		{
		  	initialCapacity = 11;
		}
		else if (initialCapacity == 0)
		{
		  	initialCapacity = 1;
		}
		capacity = initialCapacity;
		
		if (loadFactor <= 0.0f || Float.isNaN(loadFactor))
		{
			loadFactor = 0.75f;
		}
		this.loadFactor = loadFactor;

		buckets = new ChainNode[initialCapacity];
		// Example: capacity 11 with load factor 0.75 gives threshold 8.
		threshold = (int) (initialCapacity * loadFactor);
	}
	/**
	 * Constructs a new IntArrayMap with the specified capacity and
	 * a default load factor (0.75).
	 * @param initialCapacity the initial capacity of the IntArrayMap.
	 */
	public IntArrayMap(int initialCapacity)
	{
		this(initialCapacity, 0.75f);
	}

	private void rehash()
	{
		int oldCapacity = buckets.length;
		ChainNode oldBuckets[] = buckets;

		// Capacity grows to 2n+1, e.g. 11 -> 23 with threshold 17 at 0.75.
		int newCapacity = oldCapacity * 2 + 1;
		ChainNode future[] = new ChainNode[newCapacity];

		threshold = (int) (newCapacity * loadFactor);
		buckets = future;

		// Nodes are relinked into the new table rather than copied. Their order within a chain may
		// change.
		for (int i = oldCapacity; i-- > 0;)
		{
			for (ChainNode old = oldBuckets[i]; old != null;)
			{
				ChainNode e = old;
				old = old.next;

				int index = (e.key & 0x7FFFFFFF) % newCapacity;
				e.next = future[index];
				future[index] = e;
			}
		}
	}
	
	public synchronized int[] put(int key, int[] value)
	{
		// Makes sure the key is not already in the hashtable.

		int index = (key & 0x7FFFFFFF) % buckets.length;
		for (ChainNode e = buckets[index]; e != null; e = e.next)
		{
			if (e.key == key)
			{
			  final int[] old = e.value;
				e.value = value;
				return old;
			}
		}

		// Growth is checked only when a new key is added. Replacing the value of an existing key
		// never rehashes.
		if (count >= threshold)
		{
			// Rehash the table if the threshold is exceeded
			rehash();

			index = (key & 0x7FFFFFFF) % buckets.length;
		}

	  
		// Creates the new entry.
		ChainNode e = new ChainNode(key, value, buckets[index]);

		buckets[index] = e;
		count++;
		
		return null;
	}

	/**
	 * For an existing key, the value is appended by copying into an array one element longer. A
	 * new key starts with a one-element array.
	 */
	public synchronized void addValue(int key, int value)
	{
		int index = (key & 0x7FFFFFFF) % buckets.length;
		for (ChainNode e = buckets[index]; e != null; e = e.next)
		{
			if (e.key == key)
			{
				e.value = ArrayUtil.copyIntsRange(e.value, 0, e.value.length, e.value.length + 1);
				e.value[e.value.length - 1] = value;
				return;
			}
		}
		if (count >= threshold)
		{
			// Rehash the table if the threshold is exceeded
			rehash();
			index = (key & 0x7FFFFFFF) % buckets.length;
		}
		// Creates the new entry.
		ChainNode e = new ChainNode(key, new int[]{value}, buckets[index]);
		buckets[index] = e;
		count++;
	}

	/**
	 * The value arrays are stored as they are, so both maps refer to the same int[] instances.
	 */
	public synchronized void putAll(IntArrayMap t)
	{
		for (int i = 0; i < t.buckets.length; i++)
		{
			for (ChainNode e = t.buckets[i]; e != null; e = e.next)
			{
				put(e.key, e.value);
			}
		}
	}

	public synchronized void clear()
	{
		// An empty map returns at once without walking the buckets.
		if (0 >= count) return;
		
		ChainNode[] tab = buckets;
		int index = buckets.length;

		while (--index >= 0)
		  tab[index] = null;

	  count = 0;
	}

  public synchronized int[] get(int key)
  {
		ChainNode[] tab = buckets;
		// An empty map returns null without hashing the key.
		if (count > 0)
		{
			int index = (key & 0x7FFFFFFF) % tab.length;
			for (ChainNode e = tab[index]; e != null; e = e.next)
			{
				if (e.key == key)
				{
				  return e.value;
				}
			}
		}

	  return null;
  }

	/**
	 * Removes the value corresponding to the key. Does nothing if the key is not
	 * present.
	 * @param key the key that needs to be removed.
	 * @return the value to which the key had been mapped in this hashtable, or
	 *      <code>null</code> if the key did not have a mapping.
	 */
	public synchronized int[] remove(int key)
	{
		int index = (key & 0x7FFFFFFF) % buckets.length;
		ChainNode e = buckets[index];

		for (ChainNode prev = null; e != null; prev = e, e = e.next)
		{
			if (e.key == key)
			{
				if (prev != null)
				{
				  prev.next = e.next;
				}
				else
				{
				  buckets[index] = e.next;
				}
				--count;

				return e.value;
			}
		}
		return null;
	}

	/**
	 * Keys come out in bucket order, not insertion order. The array length always equals count.
	 */
	public synchronized int[] keys()
	{
		int[] keys = new int[count];
		if (count > 0)
		{
			int k = 0;
			
			for (int i = 0; i < buckets.length; i++)
			{
				for (ChainNode e = buckets[i]; e != null; e = e.next)
				{
					keys[k++] = e.key;
				}
			}
		}
		return keys;
	}
}
