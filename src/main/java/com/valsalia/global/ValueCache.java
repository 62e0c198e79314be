package com.valsalia.global;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * 自动值缓存类
 * <P>
 * 预先创建 0 至 MAX_CACHED 之间的 Integer 对象以供重复使用。
 */

public class ValueCache extends HashTable {

	private final static int	MAX_CACHED	= 5000;
	/**
	 * Index i holds the Integer for i, for 0 through MAX_CACHED.
	 */
	private static Integer[] cache = new Integer [MAX_CACHED+1];


	static { initCache (); }


	private ValueCache (int initialSize)
	{
		super (initialSize);
	}


	private static void initCache ()
	{
		synchronized (cache)
		{
			for (int i=0;i<=MAX_CACHED;i++)
				cache [i] = new Integer (i);
		}
	}


	public static java.lang.Integer integerOf (int i)
	{
		// Values from 0 to MAX_CACHED return a shared instance; any other value returns a new
		// Integer each time.
		if ((i <= MAX_CACHED) && (i >= 0))
			return cache [i];
		else
			return new java.lang.Integer (i);
	}


	public static Long longOf (long l)
	{
		return new Long (l);
	}


	public static Date dateOf (long l)
	{
		return new Date (l);
	}


	public static Timestamp timestampOf (long l)
	{
		return new Timestamp (l);
	}




	public static Double doubleFromBits (long bits)
	{
		return new Double (Double.longBitsToDouble (bits));
	}




	public final static Double doubleOf (double d)
	{
		return new Double (d);
	}


	public static String stringOf (char[] chars, int start, int len)
	{
		return new String (chars,start,len);
	}


	public static String asString (String reference)
	{
		return reference;
	}


	public static BigDecimal decimalOf (String string)
	{
		return ValueConverter.parseBigDecimal (string);
	}


	private synchronized Integer cachedInteger (int i)
	{
		// must have immutable objects as key
		Integer x;
		int fixedPart = i;		
		// look for the value in the cache
		int fixedH = (fixedPart & 0x7FFFFFFF) % table.length;
		for (HashEntry f = table[fixedH];f != null;f = f.next)
		{
			if (f.hash == fixedPart)
			{
				x = (Integer) f.key;
				if (x.intValue() == i)
					return x;
			}
		}
		
		// The value is not cached, add it
		
		if (count >= threshold)
		{
			rehash();
		}
		
		x = new Integer(i);
		
		HashEntry f = new HashEntry (fixedPart, x, x, table[fixedH]);
		table[fixedH] = f;
		count++;
		
		return x;
	}


	private synchronized Long cachedLong (long l)
	{
		// must have immutable objects as key
		Long x;
		// The two 32-bit halves are folded together with XOR, the same folding Long.hashCode uses.
		int fixedPart = (int) (l ^ (l >>> 32));		

		// look for the value in the cache
		
		int fixedH = (fixedPart & 0x7FFFFFFF) % table.length;
		for (HashEntry f = table[fixedH];f != null; f = f.next)
		{
			if (f.hash == fixedPart)
			{
				x = (Long) f.key;
				if (x.longValue () == l)
					return x;
			}
		}

		// The value is not cached, add it

		if (count >= threshold)
		{
			rehash();
		}

		x = new Long (l);
		HashEntry f = new HashEntry (fixedPart,x,x,table[fixedH]);
		table[fixedH] = f;
		count ++;

		return x;
	}




	private synchronized Date cachedDate (long l)
	{
		// must have immutable objects as key
		Date x;
		int fixedPart = (int) (l ^ (l >>> 32));		

		// look for the value in the cache
		
		int fixedH = (fixedPart & 0x7FFFFFFF) % table.length;
		for (HashEntry f = table[fixedH];f != null;f = f.next)
		{
			if (f.hash == fixedPart)
			{
				x = (Date) f.key;
				if (x.getTime () == l)
					return x;
			}
		}

		// The value is not cached, add it

		if (count >= threshold)
		{
			rehash();
		}

		x = new Date (l);
		HashEntry f = new HashEntry (fixedPart,x,x,table[fixedH]);
		table[fixedH] = f;
		count ++;

		return x;
	}




	private synchronized Timestamp cachedTimestamp (long l)
	{
		// must have immutable objects as key
		Timestamp x;
		int fixedPart = (int) (l ^ (l >>> 32));		

		// look for the value in the cache
		
		int fixedH = (fixedPart & 0x7FFFFFFF) % table.length;
		for (HashEntry f = table[fixedH];f != null;f = f.next)
		{
			if (f.hash == fixedPart)
			{
				x = (Timestamp) f.key;
				if (x.getTime () == l)
					return x;
			}
		}

		// The value is not cached, add it

		if (count >= threshold)
		{
			rehash();
		}

		x = new Timestamp (l);
		HashEntry f = new HashEntry (fixedPart,x,x,table[fixedH]);
		table[fixedH] = f;
		count ++;

		return x;
	}




	private synchronized Double cachedDouble (long l)
	{
		// must have immutable objects as key
		Double x;
		int fixedPart = (int) (l ^ (l >>> 32));		

		// look for the value in the cache
		
		int fixedH = (fixedPart & 0x7FFFFFFF) % table.length;
		for (HashEntry f = table[fixedH];f != null;f = f.next)
		{
			// Doubles are keyed by their raw bit pattern as a Long, so values with different bits,
			// such as 0.0 and -0.0, are cached separately.
			if ((f.hash == fixedPart) && (((Long) f.key).longValue () == l))
				return (Double) f.value;
		}

		// The value is not cached, add it

		if (count >= threshold)
		{
			rehash();
		}

		Long xl = longOf (l);
		x = new Double (Double.longBitsToDouble (l));
		HashEntry f = new HashEntry (fixedPart,xl,x,table[fixedH]);
		table[fixedH] = f;
		count ++;

		return x;
	}




	private synchronized String cachedString (String string)
	{
		// must have immutable objects as key
		String output;
		int fixedPart = string.hashCode ();

		// look for the value in the cache
		
		int fixedH = (fixedPart & 0x7FFFFFFF) % table.length;
		for (HashEntry f = table[fixedH];f != null;f = f.next)
		{
			if ((f.hash == fixedPart) && string.equals (f.value))
				return (String) f.value;
		}

		// The value is not cached, add it

		if (count >= threshold)
		{
			rehash();
		}

		output = string.intern ();
		// The key is a char array so the lookup by char range can match entries added from a
		// String. The String lookup, however, compares against the value.
		HashEntry f = new HashEntry (fixedPart,output.toCharArray (),output,table[fixedH]);
		table[fixedH] = f;
		count ++;

		return output;
	}


	private synchronized String cachedString (char[] chunk, int start, int len)
	{
		// must have immutable objects as key
		String output;
		// This works only if hashChars matches String.hashCode for the same characters; otherwise
		// the two cachedString methods would never find each other's entries.
		int fixedPart = ValueConverter.hashChars (chunk,start,len);
		char[] array;

		// look for the value in the cache
		
		int fixedH = (fixedPart & 0x7FFFFFFF) % table.length;
		for (HashEntry f = table[fixedH];f != null;f = f.next)
		{
			if (f.hash == fixedPart)
			{
				array = (char[]) f.key;
				if (array.length == len)	// We need to verify deeply if it is the same string
				{
					int j = 0;

					while ((j < len) && (chunk [start+j] == array [j]))
						j ++;

					if (j == len)
						return (String) f.value;
				}
			}
		}

		// The value is not cached, add it

		if (count >= threshold)
		{
			rehash();
		}
		
		output = new String (chunk,start,len).intern ();
		array = new char [len];
		// The characters are copied, so the caller can reuse chunk without changing the cached
		// key.
		System.arraycopy (chunk,start,array,0,len);
		HashEntry f = new HashEntry (fixedPart,array,output,table[fixedH]);
		table[fixedH] = f;
		count ++;

		return output;
	}




	private synchronized BigDecimal cachedDecimal (String input)
	{
		// must have immutable objects as key
		BigDecimal output;
		int fixedPart = input.hashCode ();		

		// look for the value in the cache
		
		int fixedH = (fixedPart & 0x7FFFFFFF) % table.length;
		for (HashEntry f = table[fixedH];f != null;f = f.next)
		{
			// Decimals are keyed by their exact input text, so "1.0" and "1.00" are cached
			// separately.
			if ((f.hash == fixedPart) && (input.equals (f.key)))
				return (BigDecimal) f.value;
		}

		// The value is not cached, add it

		if (count >= threshold)
		{
			rehash();
		}

		output = ValueConverter.parseBigDecimal (input);
		HashEntry f = new HashEntry (fixedPart,input,output,table[fixedH]);
		table[fixedH] = f;
		count ++;

		return output;
	}
}
