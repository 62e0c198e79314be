/*
 * Resolves one comparison test into a cached set of row ids. nameIndex maps a column name to a
 * slot in bindings. The values -1 and -2 mean the test is on row ids themselves, and the set is
 * worked out from the row count. For a real column, the Binding encodes the test values into byte
 * bounds. createCursor passes those bounds to executor.fetchResult. Every result is wrapped as a
 * CacheEntry keyed by the test text and narrowed by forOperator. nameIndex and bindings must be
 * filled before resolveRow runs.
 */
package com.valsalia.sql;

import com.valsalia.codec.RowBuffer;
import com.valsalia.concurrent.CacheSettings;
import com.valsalia.expr.BinaryOperation;
import com.valsalia.expr.ExpressionUtil;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.IntList;
import com.valsalia.global.ObjectIntMap;
import com.valsalia.global.SQLState;

import java.sql.SQLException;

public abstract class IndexedQuery extends RowSource {

	protected SqlFunctions executor;
	protected transient ObjectIntMap nameIndex = null;
	protected transient Object[] bindings = null;
	private CacheSettings context;
	
	protected IndexedQuery(String statement , CacheSettings context ){
		super(statement);
		this.context = context;
	}
	
	/**
	 * Returns 0 when no name map exists yet. An unknown name with arguments runs
	 * SqlFunctions.executeStatement once and looks again. A result of -1 or -2 gives 2, any other
	 * negative gives 0, and a found slot gives that binding's key length.
	 */
	protected int evaluateFunction(int columnIndex, String function, Object[] args) throws SQLException {
		if (nameIndex == null )
			return 0;
		int id = nameIndex.get(function );
		if( id<0 ){
			if( args!=null ){
				SqlFunctions.executeStatement(this, columnIndex, function, args ,0);
				id = nameIndex.get(function );
			}
		}
		if (id < 0 )
			return (id == -2 || id == -1 )?2:0;
		return ((Binding) bindings[id] ).getKeyLength();
	}
	
	protected Result resolveRow( ComparisonExpr test, int offset ) throws SQLException {
		String testValue = null;
		// testValue stays null and is passed on unchanged to encode, compareValues, the sort and
		// resolveBoolean. values is read as a Number, an Object[] or a byte[] depending on the
		// operator.
		Object values = BinaryOperation.create( test.operator, test.right, 32, testValue);
		CacheEntry fileRows;
		// This text is the cache key for every entry returned below.
		String keyString = ComparisonExpr.appendTo(test, values).toString();
		int columnIndex = -1;
		if( (columnIndex=nameIndex.get(test.columnName)) == -2 || columnIndex==-1 ) { //可以确认查询的是ROWIDS
			// Single row id case. For a value of 5 where hasRowAt(5) is true, the result is the
			// one-element list [5]; ids below 1 or without a row give an empty entry.
			if ( test.operator == 37 && values instanceof Number) {
				int rowid = ((Number)values).intValue();
				if( rowid>=1 && hasRowAt(rowid) ){
					IntList oneRowRowid = new IntList(1);
					oneRowRowid.add(rowid );
					fileRows = new ByteEntry(keyString, oneRowRowid, test.operatorCode );
				}else
					fileRows = ByteEntry.empty(keyString );
				return fileRows.forOperator( test.operatorCode );
			}else{
				//判断查询范围
				RowBuffer rowids = null;
				// Row ids run from 1 to countRows(false); RowidScope limits that span by the
				// operator and the value.
				if( values instanceof Number)
					rowids = RowidScope.scopeRowids(1, countRows(false), test.operator, ((Number)values).intValue() );
				else if (values instanceof Object[]){
					// Elements that are not numbers are dropped. For operator 40, only positive
					// ids that have a row are kept.
					Object[] arr = (Object[])values;
					IntList tmp = new IntList(arr.length);
					for ( int j=0;j<arr.length ; j++ ) {
						if( arr[j] instanceof Number){
							int v = ((Number)arr[j]).intValue() ;
							if( test.operator == 40 ){
								if( v>0 && hasRowAt(v) )
									tmp.add(v);
							}else
								tmp.add(v);
						}																										
					}
					// Operator 41 needs exactly two numeric bounds in ascending order: [3,7] gives
					// a span, while [7,3] or a single number falls through to the empty result.
					if( ( test.operator==40 && tmp.size()>0 ) || (test.operator==41 && tmp.size()==2 && tmp.get(0)<=tmp.get(1) )  ){
						if( test.operator==40 )
							rowids = RowidScope.calcScope(1, countRows(false), test.operator, tmp.toArray() );
						else
							rowids = RowidScope.scopeRowidsPair(1, countRows(false), test.operator, tmp.get(0) ,tmp.get(1) );
					}
				}else if( test.operator==99 || test.operator==96 ){
					//cover all rows
					rowids = new RowBuffer(5);
					rowids.addRange(1, countRows(false));
				}
				if ( rowids == null )//没有命中合理的范围, 返回空集
					fileRows = ByteEntry.empty(keyString );
				else
					fileRows = RowidScope.createRowidList(keyString, rowids);				
				return fileRows.forOperator( test.operatorCode );
			}//end of using rowid	
		}else if ( columnIndex >= 0 ) {
			byte[][] range;
			if ( test.operator != 41 && test.operator != 40 ) {
				// values is taken as raw key bytes here. If the key is 3 bytes and the encoded
				// bounds are 8, both bounds are cut to their first 3 bytes. A key longer than the
				// bounds returns an empty entry.
				if ( test.operator == 38 ) {
					byte[] keyBytes = (byte[])values;
					range = ((Binding) bindings[columnIndex]).encode( keyBytes, testValue );
					//cut the bounds to the length of the given key
					if( range[0] instanceof byte[] && keyBytes.length != range[0].length ){
						if( keyBytes.length >= range[0].length )
							return ByteEntry.empty(keyString ).forOperator( test.operatorCode );
						range[0] = ArrayUtil.subArray(range[0], 0, keyBytes.length);
						range[1] = ArrayUtil.subArray(range[1], 0, keyBytes.length);
					}
				}else if ( test.operator != 99 && test.operator != 96 ) {
					// Operators 99 and 96 skip encoding and get two null bounds.
					range = ((Binding) bindings[columnIndex]).encode( values, testValue );
				}else
					range = new byte[2][];
			} else {
				Object[] items = (Object[])values;
				if( test.operator == 41 ){
					// The two operands are compared with code 35; anything but Boolean true
					// returns an empty entry before any encoding.
					Object ordered = ExpressionUtil.compareValues(35, items[0], items[1], offset, testValue);
					if( !(ordered instanceof Boolean) || !(Boolean)ordered )
						return ByteEntry.empty(keyString ).forOperator( test.operatorCode );
				}else if( items.length == 0 )
					return ByteEntry.empty(keyString ).forOperator( test.operatorCode );
				int size = items.length;
				// Each item i takes two slots, its first bound at 2i and its second at 2i+1.
				range = new byte[2*size][];
				for( int i=0;  i<size; i++ ){
					byte[][] tmp = ((Binding) bindings[columnIndex]).encode( items[i], testValue );
					range[2*i+0] = tmp[0];
					range[2*i+1] = tmp[1];
				}	
				//if range item count>1, sort is required
				if( test.operator==40 && size>1){
					// With several items under operator 40, the bound pairs are sorted together by
					// ArrayUtil.sortPairedByObjects, with the second bounds passed as the leading
					// array. They are then written back in the same two-slot layout.
					byte[][] leads = new byte[size][];
					byte[][] tails = new byte[size][];
					for(int i=0; i<size; i++){
						leads[i] = range[i*2+1];
						tails[i] = range[i*2+0];
					}
					ArrayUtil.sortPairedByObjects(leads, tails, 0, size, testValue);
					//leads[] and tails[] are both sorted 
					range = new byte[2*size][];
					for( int i=0;i<size; i++ ){
						range[2*i+0] = tails[i];
						range[2*i+1] = leads[i];
					}
				}
			}
			fileRows = createCursor(columnIndex, test, range, keyString, this.context, context.cacheName);
			// For a negated test, every row id from the cursor is checked again. The row is
			// restored, and its id is kept only when the value is non-null and resolveBoolean
			// holds. The kept ids keep the cursor's mode.
			if( test.negated ){
				IntList allRowids = new IntList(1000);
				for( fileRows.rewind();fileRows.hasNext();){
					if( this.restoreState( fileRows.current() ) && !this.isNull() && 
						ExpressionUtil.resolveBoolean( test, offset, testValue )   )
							allRowids.add(fileRows.next() );
				}
				fileRows = new ByteEntry( keyString, allRowids , fileRows.mode);
			}
			return fileRows.forOperator( test.operatorCode );
		}else
			throw SQLState.SQLException("Inner error on query with index expression", 393216 );

	}
	
	
	/**
	 * 对查询条件做了全面处理后, 进入索引执行器
	 */
	protected CacheEntry createCursor(int columnIndex, ComparisonExpr test,
			Object[] range, String keyString,
			CacheSettings optimization, String toTheEnd) throws SQLException {
		// Wraps the executor's fetch result for this column's binding in a ByteEntry with mode 94;
		// optimization and toTheEnd are passed through unchanged.
		return new ByteEntry(keyString,
				executor.fetchResult((Binding) bindings[columnIndex], test,
						range, optimization, toTheEnd), 94 );
	}	
	
}//End of class
