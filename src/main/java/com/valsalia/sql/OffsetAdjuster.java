/*
 * Fixed record buffer that maps each index to index plus one shared offset. setValueAt(3, 10) sets
 * offset 7, so valueAt(3) returns 10.
 */
package com.valsalia.sql;

public class OffsetAdjuster extends FixedRecordBuffer{

	protected int offset = 0 ;
	
	public OffsetAdjuster(int element_size, int memory_limit, int initial_record_count) {
		super(element_size, memory_limit, initial_record_count);
	}
	
	protected int valueAt( int index ){
		return offset+index;
	}
	
	protected void setValueAt( int oldValue, int newValue ){
		offset = newValue-oldValue;
	}

}//End  of class
