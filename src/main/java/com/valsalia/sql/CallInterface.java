/*
 * Serves remote calls by numeric function code. The connect method reads an Object[] of URL and
 * Properties from the stream, finds a RemoteService in the ServerRegistry, checks that it is
 * running and that the credentials match, then opens a connection through SQLState. Each response
 * overload reads its own parameters from the same GrowableByteArrayStream with readObject, calls
 * the matching method on a connection, statement or result set, and hands back the result as an
 * Object. Failures found here come back as SQLException values built by SQLState rather than being
 * thrown, so the caller must check whether the result is an SQLException. The fetchRow and
 * fetchRows helpers pack result set rows into plain Object arrays for transfer.
 */
package com.valsalia.sql;

import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.AbstractResultSet;
import com.valsalia.sql.common.ConnectionContext;
import com.valsalia.sql.common.RemoteService;
import com.valsalia.sql.server.ServerRegistry;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Standard call interface used among remote Driverlet.
 */
public class CallInterface{

  /**
   * Fallback for a function code that has no target object; it ignores the stream and returns,
   * rather than throws, an SQLException naming the code.
   */
  public static Object response(int func, GrowableByteArrayStream stream)throws SQLException{
    return SQLState.SQLException(
        "Inner Error for call function "+func,
        393216);
  }

  /**
   * The checks run in a fixed order: find the service, confirm it is running or may be used
   * embedded, check user and password, merge default properties, then connect. Each failed check
   * returns an SQLException value. containConnecting must be true for a service whose host is
   * null.
   */
  public static Object connect(int func,GrowableByteArrayStream stream,
                               ServerRegistry registry,boolean containConnecting)throws SQLException{
    //1 get parameter of url and connection properties
    Object[] para=(Object[]) stream.readObject();
    // The stream must hold an Object[] with the URL at index 0 and the Properties at index 1;
    // props may be null, and then the call ends at the error below.
    String url= (String) para[0];
    Properties props= (Properties) para[1];
    String subprotocol=null;
    if(props!=null){
      subprotocol= props.getProperty("hxtt.jdbc.subprotocol");
    }
    // A missing subprotocol property means no remote driver applies, so control goes to the final
    // else.
    if(subprotocol!=null){
      //2 search in registry
      String hxtt_url= props.getProperty("hxtt.jdbc.url"); //hxtt real jdbc url
      // Lookup by the URL in the hxtt.jdbc.url property comes first. The driver offset from the
      // subprotocol is used both for the fallback lookup and for opening the connection.
      RemoteService service= registry.findByUrl(hxtt_url);
      int offset=SQLState.getDriverOffset(subprotocol);
      // Fallback lookup by driver offset plus the hxtt.jdbc.databse property, tried only when a
      // host property is given and the URL lookup found nothing.
      if(service==null&&props.getProperty("host")!=null){
        service= registry.findByKey(offset,
            props.getProperty("hxtt.jdbc.databse"));
        if(service!=null){
          try{
            // For a running service, host, port and URL in props are overwritten with the
            // service's own values; port is turned into a String. An SQLException from isRunning
            // is returned rather than rethrown.
            if(service.isRunning()){
              props.put("host",service.getServiceInfo().host);
              props.put("port",service.getServiceInfo().port+"");
              props.put("hxtt.jdbc.url",service.getServiceInfo().name);
            }
          }catch(SQLException se){
            return se;
          }
        }
      }
      if(service==null){
        return SQLState.SQLException("No suitable remote service for "+hxtt_url,
            393216);
      }
      // A non-null host means a networked service that must already be running. A null host means
      // an embedded service, which only a caller passing containConnecting may reach.
      if(service.getServiceInfo().host!=null){
        try{
          if(!service.isRunning()){
            return SQLState.SQLException(
                "Remote service for "+hxtt_url+" hasn't been started. "+
                "You should click Start Server button or use Auto Run parameter.",
                393216);
          }
        }catch(SQLException se){
          return se;
        }
      }else{ //client is embedded and have no host
        if(!containConnecting){
          return SQLState.SQLException(
              "Embedded service can only be visited by remote control client",
              393216);
        }
      }
      //3 check user name and password
      if(service.getServiceInfo().user!=null){
        // The user name is compared without regard to case, the password exactly. When the service
        // has no password, only the user name is checked. Setting service to null marks the
        // failure for the check below.
        if(service.getServiceInfo().user.equalsIgnoreCase(props.getProperty("user"))){
          if(service.getServiceInfo().password!=null&&!service.getServiceInfo().password.equals(props.getProperty("password"))){
            service= null;
          }
        }else{
          service= null;
        }
        if(service==null){
          return SQLState.SQLException("Invalid user/password for "+hxtt_url,
              393216);
        }
      }
      //4 merge connection default-properties such as connection-lock into connection
      if(service.getServiceInfo().properties!=null){
        // Only lockType is copied from the service defaults, and it replaces any lockType the
        // client sent.
        String locktype=service.getServiceInfo().properties.getProperty("lockType");
        if(locktype!=null){
          props.put("lockType",locktype);
        }
      }
      //5 new connection, bound to the service
      java.sql.Connection con=SQLState.getConnection(offset,url,props);
      if(con instanceof ConnectionContext){
        service.doTransaction(200,(ConnectionContext) con);
      }
      return con;
    }else{
      return SQLState.SQLException(
          "No suitable remote access driver for "+url,
          393216);
    }
  }

  // ****** call Connection functions
  public static Object response(int func,GrowableByteArrayStream stream,
                                AbstractConnection conn)throws SQLException{
    // Scalar parameters arrive wrapped in one-element arrays (boolean[], int[]), and several
    // parameters arrive as an Object[] read in one readObject call. An unknown code leaves the
    // switch and reaches the error at the end.
    try{
      switch(func){
        case 4099:{
          conn.close();
          return null;
        }case 4100:{
          return conn.isClosed()?Boolean.TRUE:Boolean.FALSE;
        }case 4098:{
          conn.clearWarnings();
          return null;
        }case 65537:{
          return conn.getWarnings();
        }case 8195:{
          // para[0] carries the flag; the array is only a wrapper for the primitive value.
          boolean[] para=(boolean[]) stream.readObject();
          conn.setAutoCommit(para[0]);
          return null;
        }case 8196:{
          String name=(String) stream.readObject();
          conn.setCatalog(name);
          return null;
        }case 8197:{
          int[] para=(int[]) stream.readObject();
          conn.setHoldability(para[0]);
          return null;
        }case 8198:{
          boolean[] para=(boolean[]) stream.readObject();
          conn.setReadOnly(para[0]);
          return null;
        }case 8199:{
          int[] level=(int[]) stream.readObject();
          conn.setTransactionIsolation(level[0]);
          return null;
        }case 8200:{
          return conn.getProductName();
        }case 8201:{
          return conn.getDriverDescription();
        }
        case 8208:{
          Object[] para=(Object[]) stream.readObject();
          return conn.getTables((String) (para[0]),
              (String) (para[1]),(String) (para[2]),(String[]) (para[3]),
              (String) (para[4]));
        }case 8209:{
          Object[] paras=(Object[]) stream.readObject();
          return conn.getColumns((String) (paras[0]),
              (String) (paras[1]),(String) (paras[2]),(String) (paras[3]));
        }case 8210:{
          Object[] paras=(Object[]) stream.readObject();
          return conn.getColumnPrivileges((String) (paras[0]),(String) (paras[1]),
              (String) (paras[2]),(String) (paras[3]));
        }case 8260:{
          conn.commit();
          return null;
        }
        case 8211:{
          Object[] paras=(Object[]) stream.readObject();
          return conn.getCatalogList((String) (paras[0]),(String) (paras[1]));
        }
        case 8256:{
          SavepointImpl sp=conn.setUnnamedSavepoint();
          // A savepoint is sent back as Object[]{int[]{id}, name}, so the caller can rebuild it
          // from the id and the name.
          return new Object[]{new int[]{sp.getId()},sp.getName()};
        }
        case 8257:{
          String spName=(String) stream.readObject();
          SavepointImpl sp=conn.setNamedSavepoint(spName);
          return new Object[]{new int[]{sp.getId()},sp.getName()};
        }
        case 8258:{ //full rollback without savepoint, else rollback to the named one
          // A null array asks for a full rollback. Otherwise the savepoint name is read from index
          // 1, and index 0 is not used here.
          Object[] paras=(Object[]) stream.readObject();
          if(paras==null){
            conn.rollback();
          }else{
            conn.rollbackToNamedSavepoint((String) paras[1]);
          }
          return null;
        }
        case 8259:{
          Object[] paras=(Object[]) stream.readObject();
          conn.releaseNamedSavepoint((String) paras[1]);
          return null;
        }
        case 8212:{
          return conn.getCatalogNames();
        }
        case 8213:{
          return conn.getTableTypes();
        }
        case 8214:{
          return conn.getSchemaRows();
        }
        case 8215:{
          Object[] para=(Object[]) stream.readObject();
          // para[3] is a boolean[] whose first two entries become the last two arguments of
          // getIndexInfo.
          boolean[] b=(boolean[]) para[3];
          return conn.getIndexInfo((String) para[0],(String) para[1],
              (String) para[2],b[0],b[1]);
        }
        case 8216:{
          Object[] para= (Object[]) stream.readObject();
          return conn.getProcedures((String) (para[0]),
              (String) (para[1]),(String) (para[2]));
        }
        case 8217:{
          Object[] paras=(Object[]) stream.readObject();
          return conn.getBestRowIdentifier((String) (paras[0]),(String) (paras[1]),
              (String) (paras[2]),((int[]) (paras[3]))[0],((boolean[]) (paras[4]))[0]);
        }
        case 8193:{
          // paras holds exactly three ints, passed in order to createStatement.
          int[] paras=(int[]) stream.readObject();
          return conn.createStatement(paras[0],
              paras[1],paras[2]);
        }
        case 8194:{
          Object[] paras=(Object[]) stream.readObject();
          String sql=(String) paras[0];
          // paras[1] is an int[] of three values following the SQL text; the same layout is used
          // for prepareCall below.
          int[] para=(int[]) paras[1];
          return conn.prepareStatement(sql,para[0],para[1],para[2]);
        }
        case 8261:{
          Object[] paras=(Object[]) stream.readObject();
          String sql=(String) paras[0];
          int[] para=(int[]) paras[1];
          return conn.prepareCall(sql,para[0],para[1],para[2]);
        }
        case 8224:{
          Object[] para=(Object[]) stream.readObject();
          return conn.getTablePrivileges((String) para[0],(String) para[1],(String) para[2]);
        }
        case 8225:{
          Object[] para=(Object[]) stream.readObject();
          return conn.getVersionColumns((String) para[0],(String) para[1],(String) para[2]);
        }
        case 8226:{
          Object[] paras=(Object[]) stream.readObject();
          return conn.getImportedKeys((String) (paras[0]),
              (String) (paras[1]),(String) (paras[2]));
        }
        case 8227:{
          Object[] para=(Object[]) stream.readObject();
          return conn.getExportedKeys((String) para[0],(String) para[1],(String) para[2]);
        }
        case 8228: {
          Object[] para=(Object[]) stream.readObject();
          return conn.getCrossReference((String) para[0],
              (String) para[1],(String) para[2],(String) para[3],(String) para[4],(String) para[5]);
        }
        case 8229: {
          Object[] para=(Object[]) stream.readObject();
          return conn.getKeyColumns((String) para[0],
              (String) para[1],(String) para[2],(int[]) para[3]);
        }
        case 8230: {
          Object[] para=(Object[]) stream.readObject();
          return conn.getPrimaryKeys((String) para[0],(String) para[1],(String) para[2]);
        }
        case 8231: {
          Object[] para=(Object[]) stream.readObject();
          return conn.getProcedureColumns((String) para[0],
              (String) para[1],(String) para[2],(String) para[3]);
        }
      }
    }catch(NullPointerException e){
      // A NullPointerException is reported as use of a closed connection when the connection is
      // closed (code 32771), and otherwise is wrapped together with the function code.
      if(conn.isClosed()){
        return SQLState.SQLException("Failed to use a closed connection object "+
            conn,32771);
      }else{
        return SQLState.SQLException(
            "Failed to call connection function "+func,e,393216);
      }
    }
    return SQLState.SQLException(
        "Inner Error for call connection function "+func,
        393216);
  }

  // ****** call Statement functions
  public static Object response(int func,GrowableByteArrayStream stream,ResultStatement st)throws SQLException{
    // The codes after the common close and warning codes cast st to a narrower statement type, so
    // the client must send each code only for a statement of the matching kind.
    try{
      switch (func){
        case 4099:{
          st.close();
          return null;
        }case 4098:{
          st.clearWarnings();
          return null;
        }case 65537:{
          return st.getWarnings();
        }
        case 16387:{
          boolean[] para=(boolean[]) stream.readObject();
          st.setEscapeProcessing(para[0]);
          return null;
        }
        case 16392:{
          int[] timeout=(int[]) stream.readObject();
          st.setQueryTimeout(timeout[0]);
          return null;
        }
        case 12289:{
          return ((PreparedStatement) st).getMetaData();
        }
        case 16386:{
          Object[] paras=(Object[]) stream.readObject();
          // paras[0] is an int[] holding one value and paras[1] is the Object[] of parameter
          // values passed to executeWithValues.
          return ((PreparedStatementImpl) st).executeWithValues(((int[]) (paras[0]))[0],(Object[]) (paras[1]));
        }
        case 16385:{
          Object[] paras=(Object[]) stream.readObject();
          return st.executeForValues(((int[]) (paras[0]))[0],(String) (paras[1]));
        }
        case 28673:{
          int[] index=(int[]) stream.readObject();
          return ((CallableStatementImpl) st).getColumnValue(index[0]);
        }
        case 28674:{
          String names=(String) stream.readObject();
          // The parameter index is boxed as an Integer so it can be returned as an Object.
          return new Integer(((CallableStatementImpl) st).getParameterIndex(names));
        }
      }
    }catch(NullPointerException e){
      // As with connections, a NullPointerException on a closed statement is reported with its own
      // code (270339).
      if(st.isClosed()){
        return SQLState.SQLException("Failed to use a closed statement object "+
            st,270339);
      }else{
        return SQLState.SQLException(
            "Failed to call statement function "+func,e,393216);
      }
    }
    return SQLState.SQLException(
        "Inner Error for call statement function "+func,
        393216);
  }

  /**
   * Result set dispatcher. Row data leaves through fetchRow and fetchRows, and cursor queries
   * return Boolean or Integer objects.
   */
  public static Object response(int func,GrowableByteArrayStream stream,AbstractResultSet rs)throws SQLException{
    try{
      switch (func){
        case 4099:{
          rs.close();
          return null;
        }case 4098:{
          rs.clearWarnings();
          return null;
        }case 65537:{
          return rs.getWarnings();
        }
        case 20482:{
          // Reads the row at the current cursor position without moving the cursor.
          Object[] row=fetchRow(rs);
          return row;
        }
        case 20483:{
          // para[0] is the move before reading, which fetchRows calls dir, and para[1] is the
          // largest number of rows to return.
          int[] para=(int[]) stream.readObject();
          return fetchRows(rs,para[0],para[1]);
        }
        case 20484:{
          rs.deleteRow();
          return null;
        }case 20485: {
          Object[] obs=(Object[]) stream.readObject();
          rs.setMarkedRowValues((boolean[]) obs[0],(Object[]) obs[1]);
          return null;
        }case 20486:{
          Object[] values=(Object[]) stream.readObject();
          rs.setRowValues(values);
          return null;
        }case 20487:{
          return rs.rowDeleted()?Boolean.TRUE:Boolean.FALSE;
        }case 20488:{
          return rs.rowInserted()?Boolean.TRUE:Boolean.FALSE;
        }case 20489:{
          return rs.rowUpdated()?Boolean.TRUE:Boolean.FALSE;
        }
        // ***** scroll section
        case 20496: {
          int[] row=(int[]) stream.readObject();
          return rs.absolute(row[0])?Boolean.TRUE:Boolean.FALSE;
        }case 20497:{
          return new Integer(rs.getRow());
        }case 20498:{
          rs.beforeFirst();
          return null;
        }case 20499:{
          return rs.isLast()?Boolean.TRUE:Boolean.FALSE;
        }case 20500:{
          return rs.isFirst()?Boolean.TRUE:Boolean.FALSE;
        }case 20501:{
          return rs.isAfterLast()?Boolean.TRUE:Boolean.FALSE;
        }case 20502:{
          return rs.isBeforeFirst()?Boolean.TRUE:Boolean.FALSE;
        }
      }
    }catch(NullPointerException e){
      // A NullPointerException on a closed result set is reported with code 147456; any other is
      // wrapped with the function code.
      if(rs.isClosed()){
        return SQLState.SQLException("Failed to use a closed ResultSet object "+
            rs,147456);
      }else{
        return SQLState.SQLException(
            "Failed to call resultSet function "+func,e,393216);
      }
    }
    return SQLState.SQLException(
        "Inner Error for call resultSet function "+func,
        393216);
  }

  // ****** utilities
  private static Object[][] fetchRows(AbstractResultSet rs,int dir,int number)throws SQLException{
    // All number row arrays are allocated up front. dir chooses the first move: 1 calls next once,
    // 0 reads the current row, a negative value moves with relative, and a value above 1 calls
    // next dir times on a forward-only set or relative(dir) otherwise.
    int columnCount=rs.getColumnCount();
    Object[][] records=new Object[number][];
    for(int k=0;k<number;k++){
      records[k]= new Object[columnCount];
    }
    //scroll to starting point
    boolean ok;
    if(dir==1){
      ok=rs.next();
    }else if(dir> 1){
      if(rs.getType()==ResultSet.TYPE_FORWARD_ONLY){
        // On a forward-only set, ok keeps only the result of the last next call. For dir = 3 the
        // loop runs three times and reading starts only if the third call found a row.
        do{
          ok=rs.next();
        } while (--dir >0);
      }else{
        ok=rs.relative(dir);
      }
    }else if(dir==0){
      ok=true;
    }else{ //dir<0
      ok=rs.relative(dir);
    }
    //read number of records
    int k=0;
    // The current row is read first, and next is called only while more rows are wanted, so the
    // cursor ends on the last row read and not beyond it.
    while(ok){
      for(int j=0;j<columnCount;j++){
        records[k][j]=rs.getObject(j+1);
      }
      if((++k)<number){
        ok=rs.next();
      }else{
        ok=false;
      }
    }
    //resize record array
    Object[][] rs1;
    // The array is trimmed when the rows ran out early. For example, with number = 5 and only 2
    // rows left, k ends at 2 and a two-row array is returned.
    if(k==records.length){
      rs1=records;
    }else{
      rs1=new Object[k][];
      for(int i=0;i<k;i++){
        rs1[i]=records[i];
      }
    }
    return rs1;
  }

  private static Object[] fetchRow(AbstractResultSet rs)throws SQLException{
    // Columns are read from 1 to getColumnCount and stored at index 0 up, so record[j] holds
    // column j + 1.
    int columnCount=rs.getColumnCount();
    Object[] record=new Object[columnCount];
    for(int j=0;j<columnCount;j++){
      record[j]=rs.getObject(j+1);
    }
    return record;
  }
}
