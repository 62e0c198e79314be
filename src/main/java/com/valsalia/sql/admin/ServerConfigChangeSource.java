/*
 * Declares the add and remove change codes and the register/unregister pair for handles that
 * follow server config changes.
 */
package com.valsalia.sql.admin;

public interface ServerConfigChangeSource {
  public final static int CHANGE_ADD = 1;
  public final static int CHANGE_REMOVE = 2;

  public void addServerConfigChangeHandle(ServerConfigChangeHandle handle);
  public void removeServerConfigChangeHandle(ServerConfigChangeHandle handle);
}
