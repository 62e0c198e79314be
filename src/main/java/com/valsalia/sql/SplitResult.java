/*
 * Joins two result sets into one scrollable result. Rows 0 to n1-1 come from first and the rest
 * from second. Both parts are forced to scroll-insensitive, and column metadata comes from set1
 * alone. moveRelative maps the 0-based overall row onto an absolute position in the right part and
 * copies that part's row data. Serialization writes the type (sensitive becomes insensitive), the
 * columns and then both parts.
 */
package com.valsalia.sql;

import com.valsalia.sql.common.AbstractResult;
import com.valsalia.sql.common.AbstractResultSet;
import com.valsalia.sql.common.ColumnInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

//两个结果集按顺序组合为一个结果集
public class SplitResult extends AbstractResult{
	
	protected AbstractResultSet first;
	protected AbstractResultSet second;
	
	public String getTableAlias(){
		return first.getTableAlias();
	}
	
	public SplitResult(AbstractResultSet set1, AbstractResultSet set2){
		first = set1;
		second = set2;
		first.setResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE);
		second.setResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE);
		values = set1.getValues();
		this.columns = set1.getColumnInfos();
		currentRow = -1; //before first;
		this.columnIndex = ColumnInfo.buildLookup(columns);
	}

	public void close() throws SQLException{
		this.closed = true;//mark this result set closed;
		if( first!=null ){
			first.close();
			first=null;
		}
		if( second!=null ){
			second.close();
			second=null;
		}
	}
			
	public int countRows(boolean fetchAllNow) throws SQLException{
		// The total is the sum of both parts, for example 3 + 4 = 7 rows, after fetching as
		// requested.
		return first.fetchRows(fetchAllNow) + second.fetchRows(fetchAllNow);
	}

	protected void moveAfterLast() throws SQLException{
		// currentRow is 0-based, so the row count itself is the position one past the last row.
		this.currentRow = this.countRows(true);
		rowData = null;
	}
	
	protected void moveBeforeFirst() throws SQLException{
		this.currentRow = -1;
		rowData = null;
	}
	   
    private void writeObject(ObjectOutputStream out) throws IOException {
    	try{
	    	int type = getType();
	    	switch (type){
	    	case ResultSet.TYPE_SCROLL_SENSITIVE: out.writeInt(ResultSet.TYPE_SCROLL_INSENSITIVE );break;
	    	default: out.writeInt(this.getType());
	    	}
	    	int full = this.columns.length;
			out.writeInt(full);
			for( int i=0; i<full; i++ )
				out.writeObject(columns[i]);
			out.writeObject(this.first);
			out.writeObject(this.second);
    	}catch( SQLException sex ){
    		throw new IOException(sex.getMessage());
    	}
    }
	
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		int type = in.readInt();
		// The stored type is applied and then replaced by scroll-insensitive. The fetch direction
		// and cursor are reset, so a read-back result starts before the first row.
		this.setResultSetType(type);
		this.setResultSetType(ResultSet.TYPE_SCROLL_INSENSITIVE );
		int full = in.readInt();
		this.values = this.columns = new ColumnInfo[full];
		for( int i=0; i<full; i++ )
			this.columns[i] = (ColumnInfo)in.readObject();
		this.first = (AbstractResultSet)in.readObject();
		this.second = (AbstractResultSet)in.readObject();		
	    fetchDirection = FETCH_FORWARD;
		currentRow = -1;//before first	   
	    columnIndex = ColumnInfo.buildLookup(this.columns);		
    }	
    
    protected boolean moveRelative(int row) throws SQLException{
    	this.checkNotClosed();
       	// With 3 rows in first and 4 in second, moving to currentRow 4 gives 4 >= 3, so
       	// second.absolute(4 - 3 + 1 = 2). currentRow 1 gives first.absolute(2). Moving below 0 or
       	// to 7 or more lands before first or after last and returns false.
       	this.currentRow += row;
       	if ( this.currentRow >= 0 && currentRow < countRows(true) ){
       		if( currentRow<first.fetchRows(true)  ){
        		first.absolute(1+currentRow );
	       		this.rowData = first.getRowData();	       			
       		}else{
	       		second.absolute(1+currentRow-first.fetchRows(true));
	       		rowData = second.getRowData();	       			
       		}
       		return true;
       	}else if( this.currentRow < 0 ){
       		this.moveBeforeFirst();
    		return false;
       	}else{
       		this.moveAfterLast();
    		return false;
       	}
    }
    
}//End of class
