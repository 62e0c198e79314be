package com.valsalia.sql;

public class OffsetAdjuster extends FixedRecordBuffer{

	protected int offset = 0 ;
	
	public OffsetAdjuster(int element_size, int memory_limit, int initial_record_count) {
		super(element_size, memory_limit, initial_record_count);
	}
	
	protected int getLength( int index ){
		return offset+index;
	}
	
	protected void setLength( int oldValue, int newValue ){
		offset = newValue-oldValue;
	}

}//End  of class
