/*
 * Holds a mutable int key with an object value, compared and hashed by content, and writes both
 * transient fields by hand during serialization.
 */
package com.valsalia.xml;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Class Pair represents an integer-object pair.
 */

public final class Pair 
implements Serializable
{
	private transient int    key;
	private transient Object value;
	
	public Pair(int key, Object value)
	{
		this.key   = key;
		this.value = value;
	}
	
	public final int getKey()
	{
		return key;
	}
	
	public final void setKey(int key)
	{
		this.key = key;
	}
	
	public final Object getValue()
	{
		return value;
	}
	
	public final void setValue(Object value)
	{
		this.value = value;
	}
	
	/**
	 * The copy refers to the same value object; only the key and the reference are duplicated.
	 */
	public final Object clone()
	{
		return new Pair(key, value);
	}
	
	public final boolean equals(Object obj)
	{
		if ( obj instanceof Pair )
		{
			Pair pair = (Pair)obj;
			// The value is compared with value.equals; two null values are equal.
			return key==pair.getKey() && (value==null ? pair.getValue()==null : value.equals(pair.getValue()));
		}
		
		return false;
	}
	
	/**
	 * For example key 2 with a null value hashes to 62. Equal pairs give equal hashes, since
	 * equals compares the same two parts.
	 */
	public final int hashCode()
	{
		return 31 * key + (value==null ? 0 : value.hashCode());
	}
	
	private synchronized void writeObject(ObjectOutputStream output) throws IOException
	{
		output.defaultWriteObject();
		output.writeInt(key);
		output.writeObject(value);
	}
	
	/**
	 * Reads the key before the value, which is the order writeObject uses.
	 */
	private synchronized void readObject(ObjectInputStream input)
	throws IOException, java.lang.ClassNotFoundException
	{
		input.defaultReadObject();
		key   = input.readInt();
		value = input.readObject();
	}
}
