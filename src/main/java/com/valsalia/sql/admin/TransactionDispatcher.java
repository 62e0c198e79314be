/*
 * Passes connection transaction messages to registered listeners on the Swing event thread.
 * Message 200 for a connection that has no service yet is handled here instead: the service is
 * found by name, attached to the connection, and sent the message, and the listeners are not
 * notified. The listener list is guarded by synchronizing on it.
 */
package com.valsalia.sql.admin;

import com.valsalia.global.SQLState;
import com.valsalia.global.ObjectList;
import com.valsalia.sql.common.ConnectionContext;
import com.valsalia.sql.common.ConnectionProperties;
import com.valsalia.sql.common.RemoteService;
import com.valsalia.sql.common.Transaction;

import java.awt.EventQueue;
import java.sql.SQLException;

class TransactionDispatcher extends DispatcherBase implements ConnectionProperties,TransactionListenerSource {
  private ObjectList listeners = new ObjectList();

  public RemoteService findService(String name)throws SQLException {
    final RemoteService service = AdminRuntime.server.findByUrl(name);
    if (service == null) {
      // Fails with SQLException code 32771 when no service matches the URL.
      throw SQLState.SQLException("Failed to find service " + name, 32771);
    }
    return service;
  }

  public void doTransaction(int message, Transaction arg)throws SQLException {
    dispatchTransaction(message, arg);
  }

  private void dispatchTransaction(final int message, final Transaction arg) throws SQLException {
    switch(message){
      case 200:{
        ConnectionContext data = (ConnectionContext)arg;
        // The redirect happens only while the connection has no service. Once one is set, a later
        // 200 goes to the listeners like any other message.
        if(data.getService()==null){
          RemoteService service = findService(data.getServiceName());
          data.setService(service);
          service.doTransaction(message, arg);
          return;
        }
        break;
      }
      default:{
        break;
      }
    }
    // Listeners run later on the event dispatch thread, so Swing components can be updated
    // directly from doTransaction.
    EventQueue.invokeLater(new Runnable(){
      public void run(){
            notifyListeners(message, arg);
      }
    });
  }

  public void addListener(ConnectionProperties listener) {
    synchronized(listeners){
      listeners.add(listener);
    }
  }

  public void removeListener(ConnectionProperties listener) {
    synchronized(listeners){
      listeners.removeElement(listener);
    }
  }

  private void notifyListeners(int message, Transaction arg) {
    // The lock is held during every callback, so add or remove on another thread waits until
    // notification ends.
    synchronized(listeners){
      for (int n = 0; n < listeners.elements(); ++n) {
        // An exception from one listener is swallowed so that the rest still receive the message.
        try{
          ConnectionProperties listener = (ConnectionProperties) listeners.elementAt(n);
          listener.doTransaction(message, arg);
        }catch(Exception e){
        }
      }
    }
  }
}
