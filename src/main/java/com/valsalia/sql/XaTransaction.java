/*
 * Wraps one JDBC connection for a transaction with an Xid, a process-wide id and an integer state
 * starting at 6. commit and rollback each end by closing and dropping the connection; rollback and
 * close ignore SQLExceptions.
 */
package com.valsalia.sql;

import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.xa.Xid;

public class XaTransaction {

  private static final transient Object idLock = new Object();
  private static transient int idCounter = 0;

  protected Connection connection;
  private int id;
  private int state;
  protected Xid xid;
  protected long timestamp;
  protected boolean prepared;
  protected boolean closed;

  private static int nextId() {
    synchronized (idLock) {
      // The counter wraps to 0 and is then incremented, so ids run from 1 to Integer.MAX_VALUE and
      // repeat after that.
      if (idCounter == Integer.MAX_VALUE) {
        idCounter = 0;
      }
      ++idCounter;
      return idCounter;
    }
  }

  public XaTransaction(Connection connection) {
    this.connection = connection;
    id = nextId();
    state = 6;
  }

  synchronized int getState() {
    return state;
  }

  synchronized void setState(int value) {
    state = value;
  }

  protected synchronized void commit() throws SQLException {
    if (connection != null) {
      connection.commit();
      closeConnection();
      // State 3 is set only after commit succeeds; a failing commit throws before the connection
      // is closed.
      state = 3;
    }
  }

  protected synchronized void closeConnection() {
    try {
      connection.close();
    }
    catch (SQLException e) {
    }
    connection = null;
  }

  protected synchronized void rollback() {
    if (connection != null) {
      try {
        connection.rollback();
        state = 4;
      }
      catch (SQLException e) {
      }
      closeConnection();
    }
  }
}
