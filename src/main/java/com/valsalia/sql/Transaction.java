package com.valsalia.sql;

import com.valsalia.global.HashTable;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.Column;
import com.valsalia.sql.common.CommonConnection;
import com.valsalia.concurrent.BlockLock;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Transaction
{
	public static final int STATE_IDLE=0;
	public static final int STATE_CHECKING=1;
	public static final int STATE_COMMITTING=2;
	public static final int STATE_ROLLING_BACK=3;

	/**
	 * Lifecycle marker set to one of the STATE_ constants while validate, commit or rollback runs;
	 * every such path restores STATE_IDLE in a finally block.
	 */
	public int state;
	protected CommonConnection connection;
	public boolean autoCommit = true;
	public boolean readOnly=false;
	public int    isolationLevel = Connection.TRANSACTION_NONE;
	public int    holdability=ResultSet.HOLD_CURSORS_OVER_COMMIT;
	// these are statements which have data loaded from tables ---------------
	private ObjectList  openStatements=new ObjectList();
	// these are all open cursors
	protected ObjectList  resources=new ObjectList();

	private ObjectList  savepoints=new ObjectList();
	private ObjectList  callbacks=new ObjectList();
	// cached statements by name
	private HashTable statementCache=new HashTable(50,true);


	public Transaction(CommonConnection connection){
		this.connection=connection;
	}
	/**
	 * Relies on garbage collection to release statements left open when the connection forgets
	 * this transaction.
	 */
	protected void finalize(){
		closeAll();
	}


	protected void closeAll(){
	  // close all open statements
	  if(openStatements.size()>0){
	    // Iterates from the end because removeAt shifts later elements down; forward iteration
	    // would skip entries.
	    for (int i = openStatements.size()-1; i>=0; i--) {
	      BaseTable table=(BaseTable)openStatements.removeAt(i);
	      // Buffers are discarded, not flushed, so closing this way never writes pending changes.
	      table.discardBuffers();
	      try{
	        table.closeHandle(0);
	      }
	      catch(SQLException sqle){
	      }
	    }
	  }
	  // Clearing again after the loop is harmless, and it also covers the case where the size was
	  // zero.
	  openStatements.clear();
	  resources.clear();
	  savepoints.clear();
	  statementCache.clear();
	}



	public void addResource(Cursor resource)throws SQLException{
	  resources.add(resource);
	}


	//-----------------------------------------------------------------------------------
	// add a statement to control list.
	//-----------------------------------------------------------------------------------
	protected void addStatement(BaseTable statement){
	  synchronized(openStatements){
	    openStatements.add(statement);
	  }
	}
	//-----------------------------------------------------------------------------------
	// find an open statement with current isolation level, table and lock; find may fail
	// because of different locking
	//-----------------------------------------------------------------------------------
	protected BaseTable findStatement(Column table, BlockLock blockLock){
	  synchronized(openStatements){
	    // The lookup key is an array of isolation level, table and lock, so matching depends on
	    // how ObjectList.indexOf compares such a key with its elements. Changing isolationLevel
	    // makes earlier statements unreachable through this method.
	    int id=openStatements.indexOf(new Object[]{
	      new Integer(isolationLevel),table,blockLock
	    }//new Object[]
	    );
	    return id<0?null:(BaseTable)openStatements.get(id);
	  }
	}


	//-----------------------------------------------------------------------------------
	// flush all statements and close the unused ones
	//-----------------------------------------------------------------------------------
	private void closeUnusedStatements(){
	  synchronized(openStatements){
	    // Walks backwards so deleteAt does not shift entries that have not been visited yet.
	    for (int i = openStatements.size()-1; i>=0; i--) {
	      // first buffer dirty, no matter whether it's used
	      BaseTable table=(BaseTable)openStatements.get(i);
	      // Flush comes before the open-count check so dirty data from a statement about to be
	      // closed is still written.
	      table.flushBuffers();
	      // now we check for unused statements
	      if(table.getOpenCount()<=1){
	        openStatements.deleteAt(i);
	        try{
	          table.closeHandle(0);
	        }
	        catch(SQLException sqle){
	        }//try-catch
	      }//if
	    }//for
	  }//synchronized
	}
	//-----------------------------------------------------------------------------------
	// this should only be called when rollback
	//-----------------------------------------------------------------------------------
	private void closeStatementsFrom(int start){
	  synchronized(openStatements){
	    // Only statements added at or after start are touched. Earlier ones belong to work before
	    // the savepoint and keep their buffers.
	    for (int i=openStatements.size()-1; i>=start; i--) {
	      BaseTable table=(BaseTable)openStatements.get(i);
	      // first discard dirty buffers, no matter whether it's used
	      table.discardBuffers();
	      // now we check for unused statements
	      if(table.getOpenCount()<=1){
	        openStatements.deleteAt(i);
	        try{
	          table.closeHandle(0);
	        }
	        catch(SQLException sqle){
	        }//try-catch
	      }//if
	    }//for
	  }//synchronized
	}

	//-----------------------------------------------------------------------------------
	// to check whether reference resources are valid
	//-----------------------------------------------------------------------------------
	protected boolean validateResources() {
	  // The state is CHECKING only for the duration of this call. The finally block resets it to
	  // IDLE even on an early return.
	  state=STATE_CHECKING;
	  try {
	  	for (int i = 0; i < resources.size(); i++) {
	    	Cursor handle = (Cursor) resources.get(i);
	    	try {
	      	// The first cursor that cannot advance or throws ends the check. Callbacks registered
	      	// so far are released so nothing stays prepared.
	      	if (handle.advance() == false) {
	        	// fail immediately
	        	releaseCallbacks();
	        	return false;
	      	}
	    	}
	    	catch (SQLException sqle) {
	      	// fail immediately
	      	releaseCallbacks();
	      	return false;
	    	}
	  	}
	  	return true;
	  }
	  finally{
	    state=STATE_IDLE;
	  }//try-finally
	}
	//-----------------------------------------------------------------------------------
	// close the cursors according to the isolation level, then release unused statements
	//-----------------------------------------------------------------------------------
	protected void commit()throws SQLException{
	  // The finally block always releases callbacks and returns to IDLE, whether the commit
	  // succeeds or throws.
	  state=STATE_COMMITTING;
	  try{
	    switch(isolationLevel){
	    case Connection.TRANSACTION_NONE:
	      // don't do anything
	      break;
	    case Connection.TRANSACTION_SERIALIZABLE:
	    case Connection.TRANSACTION_REPEATABLE_READ:
	    case Connection.TRANSACTION_READ_COMMITTED:
	      // Cursors that implement PrepareCallback are prepared before any cursor is closed. If
	      // preparation fails, the commit aborts before anything is closed.
	      prepareAll();
	      int start=0;
	      // we close the cursors
	      for(int i=start;i<resources.size();i++){
	        Cursor handle=(Cursor)resources.get(i);
	        try{
	          handle.closeCursor();
	        }//try
	        catch(SQLException sqe){
	          // for those close succeeded, we have to reverse to keep open
	          SQLException base=sqe;
	          // Undo step: cursors already closed before index i are set to keep open again. Any
	          // failures are chained in front of the original error.
	          for(int k=i-1;k>=start;k--){
	            handle=(Cursor)resources.get(k);
	            try{
	              handle.setKeepOpen(true);
	            }//try
	            catch(SQLException inner){
	              inner.setNextException(base);
	              base=inner;
	            }//try-catch
	          }//for
	          // The original chain stays reachable through getNextException. The resource and
	          // savepoint lists are not cleared on this path.
	          sqe=SQLState.SQLException("commit failed:"+base.getMessage(),262144);
	          sqe.setNextException(base);
	          throw sqe;
	        }//try-catch
	      }//for
	     }//switch
	     // it's better to close unuseful statements
	     closeUnusedStatements();
	     resources.clear();
	  	 savepoints.clear();
	  }//try
	  finally{
	    releaseCallbacks();
	    state=STATE_IDLE;
	  }//try-finally
	}
	protected SavepointImpl setSavepoint(String name) throws SQLException {
  	// A new savepoint with an existing name replaces the old one. Removal relies on
  	// ObjectList.removeElement matching a String against the stored savepoints.
  	if (name != null) savepoints.removeElement(name);
  	// Records the current sizes of resources and openStatements so a later rollback can cut both
  	// lists back to this point.
  	SavepointImpl sp = new SavepointImpl(name, resources.size(), openStatements.size());
		savepoints.add(sp);
		return sp;
	}
	//-----------------------------------------------------------------------------------
	// remove the named savepoint from this transaction
	//-----------------------------------------------------------------------------------
	protected void releaseSavepoint(String name) throws SQLException {
		if (savepoints.removeElement(name) == false) {
			throw SQLState.SQLException("savepoint " + name + " not found", 262144);
		}
	}

	protected void rollback()throws SQLException{
	  // Full rollback: every cursor, every savepoint and all statements from index 0. With no
	  // resources, end is -1 and the cursor loop does not run.
	  rollbackTo(0,resources.size()-1,0,0);
	}
	protected void rollbackToSavepoint(String name) throws SQLException {
		// Looked up by name, so the match depends on how ObjectList compares a String with
		// SavepointImpl entries.
		int id = savepoints.indexOf(name);
		if (id < 0) {
			throw SQLState.SQLException("savepoint " + name + " not found", 262144);
		}
		SavepointImpl sp = (SavepointImpl)savepoints.get(id);
		// now, we need to close unused cursors and roll back statements loaded
		rollbackTo(sp.type,resources.size()-1,id,sp.mode);
	}


	//-----------------------------------------------------------------------------------
	// all the cursor opened after this setpoint must be closed
	//-----------------------------------------------------------------------------------
  private void rollbackTo(int start,int end,int spindex,int statementStart) throws SQLException {
    // Removes cursors from end down to start, so indexes remain valid while the list shrinks.
    state=STATE_ROLLING_BACK;
    try{
	    SQLException base = null;
	    for (int i = end; i >= start; i--) {
	      Cursor handle = (Cursor)resources.removeAt(i);
	      try {
	        // An error does not stop the loop. Every cursor is still removed, and the failures are
	        // chained newest-first and thrown at the end.
	        handle.setKeepOpen(false);
	      }
	      catch (SQLException inner) {
	        // update chain
	        inner.setNextException(base);
	        base = inner;
	      }
	    }
	  	// An spindex of 0 means a full rollback, or a rollback to the first savepoint; either way
	  	// all savepoints are dropped. Otherwise the target savepoint and everything before it
	  	// stay. For example, with 5 savepoints and spindex 2, entries 0 and 1 remain.
	  	if (spindex == 0) {
	  		// all savepoints are cleared
	  		savepoints.clear();
	  	}
	  	else {
	  		// we need to rollback savepoint
	  		while (savepoints.size() > spindex) {
	  			savepoints.deleteAt(savepoints.size() - 1);
	  		}
	  	}
	  	// Statements are closed before any error is thrown, so a rollback failure still leaves the
	  	// statement list trimmed.
	  	closeStatementsFrom(statementStart);
	  	if (base != null) {
	    	SQLException e = SQLState.SQLException("rollback failed:" + base.getMessage(),262144);
	    	e.setNextException(base);
	    	throw e;
	  	}
    }
    finally{
      state=STATE_IDLE;
    }
  }
	public void addCallback(PrepareCallback callback){
	  synchronized(callbacks){
	    callbacks.add(callback);
	  }
	}
	public void addCallback(CloseCallback callback){
	  synchronized(callbacks){
	    callbacks.add(callback);
	  }
	}
	//-----------------------------------------------------------------------------------
	// only the previous cursors get prepared
	//-----------------------------------------------------------------------------------
	private void prepareAll()throws SQLException{
	  try {
	    // Only cursors whose prepare returns true are registered, so releaseCallbacks undoes
	    // exactly those.
	    for (int i = 0; i < resources.size(); i++) {
	    Cursor resource = (Cursor)resources.get(i);
	    if (resource instanceof PrepareCallback) {
	      PrepareCallback callback = (PrepareCallback)resource;
	      if (callback.prepare(this)) {
	        addCallback(callback);
	      }
	    }
	  	}
	  }//try
	  catch (SQLException sqle) {
	    // we need to release all these callback resources
	    releaseCallbacks();
	    // update message
	    SQLException base = SQLState.SQLException("prepare failed:" + sqle.getMessage(),262144);
	    // Callbacks registered before the failure have already been released when this is thrown.
	    base.setNextException(sqle);
	    throw base;
	  }//try-catch
	}
	//-----------------------------------------------------------------------------------
	// remove and release all registered callbacks
	//-----------------------------------------------------------------------------------
	private void releaseCallbacks() {
	 // Releases in reverse order of registration. Errors are ignored so every callback is still
	 // removed.
	 synchronized(callbacks){
	  // do it reversely
	  for (int i = callbacks.size()-1; i>=0; i--) {
	    try{
	      Object callback=callbacks.removeAt(i);
	      // we don't care about error in releasing
	      if(callback instanceof PrepareCallback){
	        ((PrepareCallback)callback).release(this);
	      }
	      else if(callback instanceof CloseCallback){
	        ((CloseCallback)callback).close();
	      }
	    }
	    catch(SQLException sqle){
	    }
	  }
	 }//synchronized
	}


  public void cacheStatement(CaseInsensitiveName statement)throws SQLException{
    // Keyed by getName(); an entry under the same name replaces the older one.
    statementCache.put(statement.getName(),statement);
  }
  protected CaseInsensitiveName getCachedStatement(String name){
    return (CaseInsensitiveName)statementCache.get(name);
  }
}
