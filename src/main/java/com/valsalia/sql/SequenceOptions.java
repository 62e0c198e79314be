/*
 * Builds and updates sequence settings from maps keyed by the option codes listed above. setOption
 * refuses a key that is already present. fromOptions reads the type and increment first, then
 * applyDefaults fills the range and start for that type and increment sign. Explicit values then
 * override those, followed by range checks. applyOptions changes an existing object in place, and
 * reapplies the defaults when the increment changes sign.
 */
package com.valsalia.sql;

import com.valsalia.global.IntObjectMap;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

//Option keys: 102 AS sqltype, 158 INCREMENT, 159 MINVALUE, 160 MAXVALUE,
//             161 START, 162 CACHE, 163 RESTART, 164 CYCLE
class SequenceOptions {
	int sqlType = 4;		//java.sql.Types.INTEGER, option 102
	long increment = 1;		//option 158
	/**
	 * Set by applyDefaults to minValue for a rising sequence or to maxValue for a falling one.
	 */
	long start;
	long minValue;			//option 159
	long maxValue;			//option 160
	int cacheSize = 1;		//option 162
	boolean cycle = false;	//option 164
	SequenceOptions(){
	}
	
	/**
	 * containsKey is used, so a second entry is rejected even when the first value was null.
	 */
	protected static void setOption(IntObjectMap options, int key, Object value) throws SQLException{
		if( options.containsKey(key) )
			throw SQLState.SQLException("Syntax Error: Set sequence "+optionName(key)+"properity more than one time.", 270336);
		options.put(key, value );	
	}
	
	private static String optionName(int type){
		switch(type){
		case 159:
			return "MINVALUE";
		case 160:
			return "MAXVALUE";				
		case 158:
			return "INCREMENT";
		case 161:
			return "START";
		case 162:			
			return "CACHE";			
		case 164:			
			return "CYCLE";
		case 163:
			return "RESTART";			
		case 102:
			return "AS sqltype";						
		}
		return "UNKNOWN OPTION "+type;
	}
	/**
	 * Zero increment and unsupported types throw. A rising sequence covers 1 up to the type
	 * maximum and starts at 1. A falling one covers the type minimum up to -1 and starts at -1; a
	 * TINYINT with increment -2 gives -128 to -1, starting at -1.
	 */
	private final static void applyDefaults(SequenceOptions options) throws SQLException{
		if( options.increment == 0 )
			throw SQLState.SQLException("SEQUENCE's increment can't be zero.", 139264);
		switch(options.sqlType){
		case -6://tinyint
			if( options.increment > 0 ){
				options.minValue = 1;
				options.maxValue = Byte.MAX_VALUE;
				options.start = options.minValue;
			}else{
				options.minValue = Byte.MIN_VALUE;
				options.maxValue = -1;
				options.start = options.maxValue;
			}
			break;
		case 5://smalint
			if( options.increment > 0 ){
				options.minValue = 1;
				options.maxValue = Short.MAX_VALUE;
				options.start = options.minValue;
			}else{
				options.minValue = Short.MIN_VALUE;
				options.maxValue = -1;
				options.start = options.maxValue;
			}
			break;
		case 4://int
			if( options.increment > 0 ){
				options.minValue = 1;
				options.maxValue = Integer.MAX_VALUE;
				options.start = options.minValue;
			}else{
				options.minValue = Integer.MIN_VALUE;
				options.maxValue = -1;
				options.start = options.maxValue;
			}
			break;
		case -5://bigint
			if( options.increment > 0 ){
				options.minValue = 1;
				options.maxValue = Long.MAX_VALUE;
				options.start = options.minValue;
			}else{
				options.minValue = Long.MIN_VALUE;
				options.maxValue = -1;
				options.start = options.maxValue;
			}
			break;
		default: throw SQLState.SQLException("SEQUENCE supports only SMALLINT, TINYINT, INT, and BIGINT", 139264);
		}//end of switch(options.sqlType)
	}

	/**
	 * A null map acts as empty, giving INTEGER, increment 1, the range 1 to Integer.MAX_VALUE,
	 * start 1, cache 1 and no cycle. applyDefaults must run after the type and increment are read
	 * and before the explicit bounds and start, or it would overwrite them.
	 */
	protected static SequenceOptions fromOptions(IntObjectMap defaultValues) throws SQLException{
		SequenceOptions o = new SequenceOptions(); 
		IntObjectMap options = defaultValues;
		if( options == null )
			options = new IntObjectMap();
		if( options.containsKey( 102 ))
			o.sqlType = ((Number)options.get( 102 )).intValue();
		if( options.containsKey( 158 ))
			o.increment = ((Number)options.get( 158 )).longValue();
		//applyDefault by sqlType and increment
		applyDefaults(o);
		// NO MINVALUE, NO MAXVALUE and NO CACHE come as null values and keep the defaults.
		if( options.get( 159 ) != null )
			o.minValue = ((Number)options.get( 159 )).longValue();;
		if( options.get( 160 ) != null )
			o.maxValue = ((Number)options.get( 160 )).longValue();
		// The bounds must differ, so MINVALUE 10 with MAXVALUE 10 throws.
		if( o.minValue >= o.maxValue )
			throw SQLState.SQLException(o.minValue+"(minValue)>="+o.maxValue+"(maxValue).", 139264);
		// These two checks keep minValue <= start <= maxValue. With increment -1 and START 0, the
		// default maximum of -1 makes the second check throw.
		if( options.containsKey( 161 ))
			o.start = ((Number)options.get( 161 )).longValue();
		if( o.minValue > o.start )
			throw SQLState.SQLException(o.minValue+"(minValue)>"+o.start+"(start).", 139264);
		if( o.maxValue < o.start )
			throw SQLState.SQLException(o.maxValue+"(maxValue)<"+o.start+"(start).", 139264);
		if( options.get( 162 ) != null )
			o.cacheSize = ((Number)options.get( 162 )).intValue();	
		if( o.cacheSize <= 0 )//cache 最小为1
			o.cacheSize = 1;
		// A present key with a non-null value turns cycling on; a present null value turns it off.
		if( options.containsKey( 164 ))
			o.cycle = (options.get( 164 )!=null);
		return o;
	}
	
	/*applies changed options, including RESTART, to existing options*/
	protected static void applyOptions(SequenceOptions o, IntObjectMap defaultValues) throws SQLException{
		// options is the caller's object, so each field changes as soon as it is read. A check
		// that throws later leaves those earlier changes in place.
		SequenceOptions options = o;
		IntObjectMap changes = defaultValues;
		if( changes == null )
			changes = new IntObjectMap();
		// Changing only the type does not recompute minValue, maxValue or start.
		if( changes.containsKey( 102 ))
			options.sqlType = ((Number)changes.get( 102 )).intValue();
		if( changes.containsKey( 158 )){
			long increment = ((Number)changes.get( 158 )).longValue();
			//如果increment改变了符号, 则需要applyDefaults，算出新的minValue, maxValue, start
			boolean needApplyDefault = ( increment*options.increment <= 0  );
			//if need applyDefault, do applyDefaults before start is assigned 
			options.increment = increment;
			if( needApplyDefault )
				applyDefaults(options);
		}
		// NO MINVALUE, NO MAXVALUE and NO CACHE (null values) restore the defaults of the type.
		SequenceOptions d = new SequenceOptions();
		// d holds the defaults for the current type and increment and is used only when MINVALUE
		// or MAXVALUE arrives as null.
		d.sqlType = options.sqlType;
		d.increment = options.increment;
		applyDefaults(d);
		if( changes.containsKey( 159 ))
			options.minValue = changes.get( 159 ) == null ? d.minValue : ((Number)changes.get( 159 )).longValue();;
		if( changes.containsKey( 160 ))
			options.maxValue = changes.get( 160 ) == null ? d.maxValue : ((Number)changes.get( 160 )).longValue();
		if( options.minValue >= options.maxValue )
			throw SQLState.SQLException(options.minValue+"(minValue)>="+options.maxValue+"(maxValue).", 139264);
		// Only option 163 moves start here; option 161 is not read by this method.
		if( changes.containsKey( 163 ))
			options.start = ((Number)changes.get( 163 )).longValue();
		if( options.minValue > options.start )
			throw SQLState.SQLException(options.minValue+"(minValue)>"+options.start+"(start).", 139264);
		if( options.maxValue < options.start )
			throw SQLState.SQLException(options.maxValue+"(maxValue)<"+options.start+"(start).", 139264);;
		// A present null value resets the cache size to 1.
		if( changes.containsKey( 162 ))
			options.cacheSize = changes.get( 162 ) == null ? 1 : ((Number)changes.get( 162 )).intValue();
		if( options.cacheSize <= 0 )//cache 最小为1
			options.cacheSize = 1;		
		if( changes.containsKey( 164 ))
			options.cycle = ( changes.get( 164 ) != null);	
	}
	
}//end of class
