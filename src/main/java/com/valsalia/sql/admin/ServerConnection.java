/*
 * Holds an admin-side record of one client connection: its id, session, user, address, port and
 * open/closed state. The thread value goes to the Column constructor. Closing marks the record
 * closed once and reports message 301, with this object, to the session. Both record-lock
 * accessors always throw UnsupportedOperationException.
 */
package com.valsalia.sql.admin;

import com.valsalia.sql.common.Column;
import com.valsalia.sql.common.ConnectionContext;
import com.valsalia.sql.common.RemoteService;
import com.valsalia.sql.common.TableAccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class ServerConnection extends Column implements TableAccess {
  private int id;
  private ConnectionContext session;
  private boolean closed = false;
  private String user, ip, port;

  public ServerConnection(int id, String ip, String port, String thread,
                          String user, ConnectionContext session) {
      super(thread);
      this.id = id;
      setUser(user);
      setIp(ip);
      setPort(port);
      this.session = session;
  }

  public void setUser(String user) {
      this.user = user;
  }

  public void setIp(String ip) {
      this.ip = ip;
  }

  public void setPort(String port) {
      this.port = port;
  }

  public ConnectionContext getSession() {
      return session;
  }

  public String getStatusText() {
      return closed ? "CLOSED" : "OPEN";
  }

  public RemoteService getDatabase() {
      // The session's service is cast to RemoteService, so a different service type raises
      // ClassCastException here.
      return (RemoteService) session.getService();
  }

  public int getId() {
      return id;
  }

  public boolean isClosed() {
      return closed;
  }

  public void close() throws SQLException {
    // The flag is set before the session is told, so only the first close sends message 301. If
    // doTransaction then throws, the connection still reports CLOSED.
    if (!closed) {
        closed = true;
        session.doTransaction(301,this);
    }
  }

  public ResultSet getRecordLocks() throws SQLException {
      throw new UnsupportedOperationException(
          "Method getRecordLocks() not yet implemented.");
  }

  public void setRecordLocks(Vector locks) throws SQLException {
      throw new UnsupportedOperationException(
          "Method setRecordLocks() not yet implemented.");
  }
}
