/*
 * Turns each connection, statement and result-set operation into one request to the server,
 * identified by an integer code and sent through callRemote or callRemoteWithArg. Primitive
 * arguments are wrapped in one-element int or boolean arrays, several arguments are grouped in an
 * Object array, and each reply is cast to the type the caller expects. Creating a statement builds
 * a new RemoteProtocol from bytes in the server's reply, attaches it to the same connection and
 * gives it to the new statement object. The static connect method performs the session handshake
 * and builds the RemoteConnection.
 */
package com.valsalia.sql.remote;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.ObjectList;
import com.valsalia.sql.common.ConnectionProperties;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

class RemoteProtocol extends RemoteRequest{

  /**
   * Statement creation passes the byte array from the server's reply here, then attaches the
   * parent protocol's connection.
   */
  protected RemoteProtocol(byte[] bs){
	super(bs);
  }

  protected SQLWarning fetchWarnings()throws SQLException{
	Object r= callRemote(0x10001);
	// A null or SQLWarning reply is returned; any other reply is cast to SQLException and thrown,
	// so an unexpected type fails with ClassCastException.
	if(r==null||r instanceof SQLWarning){
		return (SQLWarning) r;
	}
	throw (SQLException) r;
  }

  protected void clearRemoteWarnings()  throws SQLException{
	callRemote(0x1002);
  }

  protected boolean fetchClosed()throws SQLException{
	Object r= callRemote(0x1004);
	// A null reply makes the unboxing throw NullPointerException; the same holds for every boolean
	// and int getter below.
	return ((Boolean)r).booleanValue();
  }

  protected Statement createStatement(RemoteConnection connection,int resultSetType,int concurType, int holdCursor) throws SQLException{
	// The three settings travel in one int array, and the reply bytes seed the statement's own
	// protocol.
	byte r[]=(byte[])callRemoteWithArg(0x2001,new int[]{resultSetType,concurType,holdCursor});
	RemoteProtocol p=new RemoteProtocol(r);
	p.attach(this.connection);
	return new RemoteStatement(p,connection,resultSetType,concurType,holdCursor);
  }

  protected PreparedStatement prepareStatement(RemoteConnection connection,String sql,int resultSetType,int concurType, int holdCursor) throws SQLException{
	 // The reply is an Object array holding the protocol bytes at index 0 and, at index 1, an int
	 // array whose first element is the statement handle.
	 Object r[]=(Object[])callRemoteWithArg(0x2002, new Object[]{sql,new int[]{resultSetType,concurType,holdCursor}});
	 byte ret[]=(byte[])r[0];
	 int stmtHandle=((int[])r[1])[0];
	 RemoteProtocol p=new RemoteProtocol(ret);
	 p.attach(this.connection);
	 return new RemotePreparedStatement(p,connection,resultSetType,concurType,holdCursor,stmtHandle);
  }

  protected CallableStatement prepareCall(RemoteConnection connection,String sql,int resultSetType,int concurType,int holdCursor)throws SQLException{
	  // Same request and reply layout as prepareStatement under a different code, producing a
	  // RemoteCallableStatement.
	  Object r[]=(Object[])callRemoteWithArg(0x2045, new Object[]{sql,new int[]{resultSetType,concurType,holdCursor}});
	  byte ret[]=(byte[])r[0];
	  int stmtHandle=((int[])r[1])[0];
	  RemoteProtocol p=new RemoteProtocol(ret);
	  p.attach(this.connection);
	  return new RemoteCallableStatement(p,connection,resultSetType,concurType,holdCursor,stmtHandle);
  }

  protected void setAutoCommit(boolean isAutoCommit)throws SQLException{
	// Booleans travel as one-element arrays, like ints in the setters below.
	callRemoteWithArg(0x2003,new boolean[]{isAutoCommit});
  }

  protected void setCatalog(String catalog)throws SQLException{
	callRemoteWithArg(0x2004,catalog);
  }

  protected void setHoldability(int holdability)  throws SQLException{
	callRemoteWithArg(0x2005,new int[]{holdability});
  }

  protected void setReadOnly(boolean readOnly)throws SQLException{
	callRemoteWithArg(0x2006,new boolean[]{readOnly});
  }

  protected void setTransactionIsolation(int transactionIsolation)  throws SQLException{
	callRemoteWithArg(0x2007,new int[]{transactionIsolation});
  }

  protected Object[] setSavepoint() throws SQLException{
	// Returns the raw reply; RemoteConnection reads the id and name out of it.
	return (Object[])callRemote(0x2040);
  }

  protected Object[] setSavepoint(String name) throws SQLException{
	return (Object[]) callRemoteWithArg(0x2041,name);
  }

  protected void rollbackSavepoint(int savepointID,String name)throws SQLException{
	callRemoteWithArg(0x2042, new Object[]{new int[]{savepointID},name});
  }

  protected void rollback()throws SQLException{
	// Sends the same code as rollbackSavepoint, with null in place of the id and name.
	callRemoteWithArg(0x2042,null);
  }

  protected void commit()throws SQLException{
	callRemote(0x2044);
  }

  protected void releaseSavepoint(int savepointID,String name)throws SQLException{
	callRemoteWithArg(0x2043, new Object[]{new int[]{savepointID},name});
  }
  protected String fetchProductName()throws SQLException{
	Object r=callRemote(0x2008);
	// The reply is cast directly, so a non-String reply throws ClassCastException.
	return (String)r;
  }

  protected String fetchVersion()throws SQLException{
	Object r=callRemote(0x2009);
	return (String)r;
  }

  protected ObjectList fetchTables(String catalog,String schemaPattern,String tableNamePattern,String[] types,String columnNamePattern)throws SQLException{
	// The metadata fetches send their arguments in one Object array in parameter order and cast
	// the reply to ObjectList.
	Object r=callRemoteWithArg(0x2010,new Object[]{catalog,schemaPattern,tableNamePattern,types,columnNamePattern});
	return (ObjectList)r;
  }

  protected ObjectList fetchColumns(String catalog,String schema,String table,String columnNamePattern)throws SQLException{
	Object r=callRemoteWithArg(0x2011,new Object[]{catalog,schema,table,columnNamePattern});
	return (ObjectList)r;
  }
  
  protected ObjectList fetchColumnPrivileges(String catalog, String schemaPattern, String tableNamePattern,  String type)throws SQLException{
	Object r=callRemoteWithArg(0x2012,new Object[]{catalog,schemaPattern, tableNamePattern,type});
	return (ObjectList)r;
  }
  
  protected ObjectList fetchSchemas(String catalog,String schema)throws SQLException{
	Object r=callRemoteWithArg(0x2013,new Object[]{catalog,schema});
	return (ObjectList)r;
  }
  
  protected ObjectList fetchCatalogs()throws SQLException{
	Object r=callRemote(0x2014);
	return (ObjectList)r;
  }
  protected ObjectList fetchTableTypes()throws SQLException{
	Object r=callRemote(0x2015);
	return (ObjectList)r;
  }
   protected ObjectList fetchSchemaRows()throws SQLException{
	Object r=callRemote(0x2016);
	return (ObjectList)r;
  }

	protected ObjectList fetchIndexInfo(String catalog, String schemaPattern, String tableName,   boolean nullable, boolean transaction) throws SQLException{
		// Both flags share one boolean array, nullable first.
		Object r=callRemoteWithArg(0x2017,new Object[]{catalog, schemaPattern,tableName,new boolean[]{nullable,transaction}});
		return (ObjectList)r;
	}
	
	protected ObjectList fetchProcedures(String catalog, String scheme,String table)throws SQLException{
		Object r=callRemoteWithArg(0x2018,new Object[]{catalog,scheme,table});
		return (ObjectList)r;
	}
	protected ObjectList fetchBestRowIdentifier(String catalog, String schema, String tableName,   int scope,  boolean nullable) throws SQLException{
		// Unlike fetchIndexInfo, the int and the boolean each get their own one-element array.
		Object r=callRemoteWithArg(0x2019,new Object[]{catalog,schema, tableName,new int[]{scope},new boolean[]{nullable}});
		return (ObjectList)r;
	}
	
	protected ObjectList fetchTablePrivileges(String catalog, String schemaPattern, String tableName)throws SQLException{
		Object r=callRemoteWithArg(0x2020,new Object[]{catalog,schemaPattern,tableName});
		return (ObjectList)r;
	}
	protected ObjectList fetchVersionColumns(String catalog, String schemaPattern, String tableName)throws SQLException{
		Object r=callRemoteWithArg(0x2021,new Object[]{catalog,schemaPattern,tableName});
		return (ObjectList)r;
	}
	protected ObjectList fetchImportedKeys(String catalog, String schemaPattern, String typeNamePattern)throws SQLException{
		Object r=callRemoteWithArg(0x2022,new Object[]{catalog,schemaPattern,typeNamePattern});
		return (ObjectList)r;
	}
	protected ObjectList fetchExportedKeys(String catalog, String schemaPattern, String columnNamePattern)throws SQLException{
		Object r=callRemoteWithArg(0x2023,new Object[]{catalog,schemaPattern,columnNamePattern});
		return (ObjectList)r;
	}
	protected ObjectList fetchCrossReference( String primaryCatalog, String primarySchema, String primaryTable, String foreignCatalog, String foreignSchema, String foreignTable)throws SQLException{
		Object r=callRemoteWithArg(0x2024,new Object[]{primaryCatalog,primarySchema, primaryTable, foreignCatalog, foreignSchema, foreignTable});
		return (ObjectList)r;
	}
	protected ObjectList fetchUDTs(String catalog, String schema, String table,  int scope[])throws SQLException{
		Object r=callRemoteWithArg(0x2025,new Object[]{catalog,schema,table,scope});
		return (ObjectList)r;
	}
    protected ObjectList fetchPrimaryKeys(String catalog,String schemaPattern,String functionNamePattern) throws SQLException{
		Object r=callRemoteWithArg(0x2026,new Object[]{catalog,schemaPattern,functionNamePattern});
		return (ObjectList)r;
	}
    protected ObjectList fetchProcedureColumns(String catalog,String schemaPattern,String typeNamePattern,String attributeNamePattern)throws SQLException{
		Object r=callRemoteWithArg(0x2027,new Object[]{catalog,schemaPattern,typeNamePattern,attributeNamePattern});
		return (ObjectList)r;
	}
   
  
  

  protected Object getOutParameter(int i)throws SQLException{
	// The reply is returned without any cast, so its type depends on the server.
	return callRemoteWithArg(0x7001,new int[]{i});
  }

  protected int lookupParameterIndex(String funcName)throws SQLException{
	// Any Number reply is accepted and narrowed with intValue.
	return ((Number)callRemoteWithArg(0x7002,funcName)).intValue();
  }
  protected ResultSetMetaData getMetaData()throws SQLException{
	return (ResultSetMetaData)callRemote(0x3001);
  }

  protected Object[] executeSql(int stmtHandle,String funcName) throws SQLException{
	// The handle goes first as a one-element int array, followed by funcName.
	return (Object[])callRemoteWithArg(0x4001, new Object[]{new int[]{stmtHandle},funcName});
  }

  protected Object[] executeParams(int stmtHandle,Object[] params)throws SQLException{
	// The handle is wrapped as in executeSql, and the parameter array is sent as the second
	// element.
	return (Object[]) callRemoteWithArg(0x4002, new Object[]{new int[]{stmtHandle},params});
  }

  protected void setEscapeFlag(boolean isCursor) throws SQLException{
	callRemoteWithArg(0x4003,new boolean[]{isCursor});
  }

  protected void setQueryTimeoutRemote(int fetchSize)throws SQLException{
	callRemoteWithArg(0x4008,new int[]{fetchSize});
  }
  protected Object[] getCurrentRow()throws SQLException{
      Object r[]=(Object[]) callRemote(0x5002);
      return r;
  }
    protected Object[][] fetchRows(int start,int end) throws SQLException{
	// Both bounds travel in one int array, start first.
	return (Object[][])callRemoteWithArg(0x5003,new int[]{start,end});
  }

  protected void deleteRow()throws SQLException{
	callRemote(0x5004);
  }

  protected void updateRow(boolean[] names,Object[] updates)throws SQLException{
	// The boolean mask and the value array are sent side by side as one Object array.
	callRemoteWithArg(0x5005,new Object[]{names,updates});
  }
  protected void insertRow(Object[] data)throws SQLException{
	// The data array itself is the argument, not wrapped in another array.
	callRemoteWithArg(0x5006,data);
  }

  protected boolean rowDeleted()throws SQLException{
	Object r=callRemote(0x5007);
	return ((Boolean)r).booleanValue();
  }

  protected boolean rowInserted()throws SQLException{
	Object r=callRemote(0x5008);
	return ((Boolean)r).booleanValue();
  }

  protected boolean rowUpdated()throws SQLException{
	Object r=callRemote(0x5009);
	return ((Boolean)r).booleanValue();
  }

  protected boolean absolute(int option)throws SQLException{
	// The position is sent wrapped in an int array, and the server's Boolean is returned.
	Object r=callRemoteWithArg(0x5010,new int[]{option});
	return ((Boolean)r).booleanValue();
  }

  protected int getRowCount()throws SQLException{
	Object r=callRemote(0x5011);
	return ((Number)r).intValue();
  }

  protected void beforeFirst()throws SQLException{
	callRemote(0x5012);
  }

  protected boolean isLast()throws SQLException{
	Object r=callRemote(0x5013);
	return ((Boolean)r).booleanValue();
  }

  protected boolean isFirst()throws SQLException{
	Object r=callRemote(0x5014);
	return ((Boolean)r).booleanValue();
  }

  protected boolean isAfterLast()throws SQLException{
	Object r=callRemote(0x5015);
	return ((Boolean)r).booleanValue();
  }

  protected boolean isBeforeFirst()throws SQLException{
	Object r=callRemote(0x5016);
	return ((Boolean)r).booleanValue();
  }

  protected static RemoteConnection connect(RemoteProtocol protocol,CacheSettings descriptor,ConnectionProperties connProperties) throws SQLException{
  	// An existing session key triggers an extra request first, under a temporary 1000 ms socket
  	// timeout; its failure is ignored, and the finally block restores the caller's timeout.
  	if(protocol.connection.sessionKey.length>0){
      int timetmp  =  protocol.connection.socketTimeout;
      protocol.connection.socketTimeout=1000;
      try{
      	protocol.callRemote(32769);
      }catch(SQLException ex){
      	
      }finally{
      	protocol.connection.socketTimeout=timetmp;
      }
  	}
        // The descriptor's bytes and case option are sent, and the reply replaces this protocol's
        // sqlBytes.
        protocol.sqlBytes=(byte[])protocol.callRemoteWithArg(0x6001,new Object[]{descriptor.sqlBytes,descriptor.caseOption});
        if(protocol.connection.sessionKey.length==0){
          // Only when no key exists yet, its first 4 reply bytes become the session key, so a
          // reply shorter than 4 bytes makes arraycopy throw IndexOutOfBoundsException.
          protocol.connection.sessionKey=new byte[4];
          System.arraycopy( protocol.sqlBytes,0,protocol.connection.sessionKey,0, 4);
        }
        return new RemoteConnection(protocol, descriptor, connProperties);
  }

}
