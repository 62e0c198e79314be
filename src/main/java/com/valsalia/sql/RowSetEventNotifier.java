/*
 * Holds RowSetListeners for one RowSet and sends them cursor, row and row-set change events. Each
 * notify method builds a fresh RowSetEvent whose source is the row set. It then calls the
 * listeners from the last added to the first while holding the list's lock.
 */
package com.valsalia.sql;

import com.valsalia.global.ObjectList;

import javax.sql.RowSet;
import javax.sql.RowSetEvent;
import javax.sql.RowSetListener;

public class RowSetEventNotifier
{
  private ObjectList listeners = new ObjectList();
  private RowSet rowSet = null;

  public RowSetEventNotifier(RowSet rowSet) {
    this.rowSet = rowSet;
  }

  public void addRowSetListener(RowSetListener listener) {
    // Null and already registered listeners are ignored, so each listener gets one call per event.
    if (listener != null)
      synchronized (this.listeners) {
        if (!this.listeners.contains(listener))
          this.listeners.add(listener);
      }
  }

  public void removeRowSetListener(RowSetListener listener)
  {
    synchronized (this.listeners) {
      this.listeners.removeElement(listener);
    }
  }

  public void notifyCursorMoved()
  {
    // With nobody listening this returns early, without taking the lock or building an event.
    if (this.listeners.size() <= 0)
      return;
    RowSetEvent event = new RowSetEvent(this.rowSet);
    synchronized (this.listeners) {
      int i = this.listeners.size(); for (int j = i - 1; j >= 0; j--)
        ((RowSetListener)this.listeners.get(j)).cursorMoved(event);
    }
  }

  public void notifyRowChanged()
  {
    if (this.listeners.size() <= 0)
      return;
    RowSetEvent event = new RowSetEvent(this.rowSet);
    synchronized (this.listeners) {
      int i = this.listeners.size(); for (int j = i - 1; j >= 0; j--)
        ((RowSetListener)this.listeners.get(j)).rowChanged(event);
    }
  }

  public void notifyRowSetChanged()
  {
    if (this.listeners.size() <= 0)
      return;
    RowSetEvent event = new RowSetEvent(this.rowSet);
    synchronized (this.listeners) {
      int i = this.listeners.size(); for (int j = i - 1; j >= 0; j--)
        ((RowSetListener)this.listeners.get(j)).rowSetChanged(event);
    }
  }
}
