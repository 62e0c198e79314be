package com.valsalia.sql;

import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;

import java.sql.SQLException;
import java.sql.Types;

class SequenceGenerator {
	int  step;
	Number currentValue;
	ObjectList values =new ObjectList();
	/** The value type of the sequence (java.sql.Types), from the header. */
	int sqlType = Types.INTEGER;

	/**
	 * Refills values from the header, whose start is the next value to hand out: that value
	 * comes first, then generate moves the header on by cacheSize steps. The last stepped value
	 * is not handed out; it stays in the header as the next value of the next refill.
	 */
	protected void applyHeader(SequenceOptions header) throws SQLException {
		Number next = toNumber(header);
		values.clear();
		generate(header);
		values.insert(0, next);
		values.removeAt(values.size() - 1);
	}

	/**
	 * The value handed out last according to the header (one step before its next value), or
	 * null when that step lies outside the bounds, as for a sequence never used.
	 */
	protected static Number currentValueOf(SequenceOptions header) {
		long last = header.start - header.increment;
		if (last < header.minValue || last > header.maxValue) {
			return null;
		}
		SequenceOptions s = new SequenceOptions();
		s.sqlType = header.sqlType;
		s.start = last;
		return toNumber(s);
	}
	
	protected void generate(SequenceOptions s) throws SQLException {
		// Fills cacheSize values. Each stored value is the new s.start after stepping or wrapping.
		if (s.increment > 0) {
        	for (int i=0;i<s.cacheSize;i++){
        		// Comparing against maxValue - increment avoids overflow in start + increment.
        		// With cycle, the wrap value minValue is itself emitted. For example, min 1, max
        		// 10, increment 3 and start 9 give 1.
        		if (s.start > s.maxValue - s.increment ) {
	                if (s.cycle) {
	                    s.start = s.minValue;
	                }
	                else {
	                    throw SQLState.SQLException(
	                    		s.start+"'s next value is bigger than " + s.maxValue+"(maxValue).", 139264);
	                }
	            }
        		else{
        			s.start += s.increment;	
        		}
	    		values.add(toNumber(s));
        	}
        }
        else {
        	for (int i=0;i<s.cacheSize;i++){
        		// Here increment is negative. With cycle, start wraps to maxValue and that value
        		// is emitted.
        		if ( s.start + s.increment < s.minValue ) {
	                if (s.cycle) {
	                    s.start = s.maxValue;
	                }
	                else {
	                    throw SQLState.SQLException(
	                    		s.start+"'s next value is less than " + s.minValue+"(minValue).", 139264);
	                }
	            }
	            else{
	            	s.start += s.increment;
	            }
	    		values.add(toNumber(s));
        	}
        }
    }
    
    /**
     * The narrowing casts truncate any start outside the range of the target type.
     */
    protected static Number toNumber(SequenceOptions s) {
        switch (s.sqlType) {
        case Types.TINYINT:
            return new Byte((byte)s.start);
        case Types.INTEGER:
            return new Integer((int)s.start);
        case Types.SMALLINT:
            return new Short((short)s.start);
        default:
            return new Long(s.start);
        }
    }
}
