/*
 * Pairs a byte array with a flag byte and serializes both by hand: the array as an object, then
 * the flag byte, read back in that order. The constructor sets FLAG_ONE for primary entries.
 * hasFlag is true when any requested bit is set and is false for a null holder.
 */
package com.valsalia.sql;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class FlaggedBytes implements Serializable{
	static final byte FLAG_ONE = 1; 
	static final byte FLAG_TWO = 2;
	static final byte FLAG_FOUR = 4; 
	byte[] data;
	byte   flags;//primary
	
	private static final long VERSION = 2L;
	
	FlaggedBytes( byte[] data, boolean primary ){
		this.data = data;
		this.flags = primary?FLAG_ONE:0;
	}
		
    private void writeObject(ObjectOutputStream out) throws IOException {
    	out.writeObject(data);
    	out.writeByte(flags);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	data = (byte[])in.readObject();
    	flags = in.readByte();
    }
    
	protected static boolean hasFlag( FlaggedBytes fb, int flag ){
		return (fb!=null && (fb.flags&flag)!=0 );
	}
	
}//End of class
