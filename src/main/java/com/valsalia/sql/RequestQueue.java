/*
 * Tracks a connection's statements in two sets. Pending entries added by enqueue are removed in
 * onFinished, and once none remain the connection is asked to releaseQueue. Registered statements
 * go into both a list and an id map under the queue lock, and isIdle is true while that list is
 * empty. limit comes from connection.getIntOption(true, 3000).
 */
package com.valsalia.sql;

import com.valsalia.global.IntObjectMap;
import com.valsalia.global.ObjectList;
import com.valsalia.global.WaitQueue;
import com.valsalia.sql.common.ConnectionContext;

import java.sql.SQLException;

public class RequestQueue {
	private ConnectionContext connection;
	protected int limit;
	private WaitQueue pending = new WaitQueue();
	protected ObjectList queue = new ObjectList();
	protected IntObjectMap cache = new IntObjectMap(); // stmtId -> Statement.

	public RequestQueue(ConnectionContext connection ) throws SQLException{
		this.connection = connection;
		this.limit = connection.getIntOption( true, 3000 );
	}

	protected int getLimit() {
		return this.limit;
	}

	protected void enqueue(PendingStatement entry) {
		pending.add(entry);
	}

	protected void onFinished(PendingStatement statement){
		synchronized (this.pending) {
			this.pending.remove(statement);
			if (this.pending.size() == 0)
				this.connection.releaseQueue(this);
		}
	}

	protected boolean isIdle(){
		synchronized( queue ){
			return queue.size()==0;
		}
	}

	protected void register(StatementEntry statement){
		synchronized( queue ){
			//如果超出limit或者id==0, id==负数是非法的, 此时取消注册
			if( (statement.id>limit)||(statement.id<=0)||(this.cache.get(statement.id) != null) ){
				return;
			}
			this.queue.add(statement);
			cache.put(statement.id, statement);
		}
	}

	
}// End of class
