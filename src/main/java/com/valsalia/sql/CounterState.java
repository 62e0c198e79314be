/*
 * Pending request that stores the fetched row number, zeroed by cancel, and is ready only while
 * zero.
 */
package com.valsalia.sql;

import java.sql.SQLException;

class CounterState extends PendingRequest{
	int count;
	protected void execute(RowSource fetched)throws SQLException{
		count=fetched.getRowNumber();
	}
	protected void cancel(){
		count=0;
	}
	protected boolean isReady(){
		return count==0;
	}
}
