/*
 * Manages pooled SFTP connections, one per host, port, user and password combination, taken from a
 * single static pool. obtain builds the key and gets or creates the connection, and connect opens
 * the JSch session that backs it. borrowChannel and returnChannel keep a stack of idle sftp
 * channels on that session. closeResources disconnects every cached channel and then the session.
 * changeState moves the connection between numbered states.
 */
package com.valsalia.concurrent;

import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.sql.SQLException;
import java.util.Properties;

class SftpConnection extends HandleReleaser {

  /**
   * Static, so every instance shares this one pool, and clearPool empties it for all of them.
   */
  private static transient KeyedPool pool =
          new KeyedPool(new SftpConnectionFactory());
  protected String getTypeName() {
    return "sftp file";
  }

  /**
   * Starts at 6, so the first changeState call takes the default branch of the outer switch.
   */
  private int state = 6;

  protected KeyedPool getPool() {
    return pool;
  }

  protected final static void clearPool() {
    pool.clearAll();
  }

  protected SftpConnection(String name, SftpFile sftp, int protocol,
                           int options, CacheSettings settings) throws SQLException {
    super(name, sftp, protocol, options, settings);
    init(settings);
  }

  public static final SftpConnection obtain(SftpFile sftp) throws
    SQLException {
    int protocol = 4096;
    int options = SftpConnection.defaultMode;
    // pool key: host|port|user|password followed by the protocol char
    String s = sftp.info.host+"|"+(char)sftp.info.port+"|"+sftp.info.user+"|"+sftp.info.password+(char)protocol;
    SftpConnection result = (SftpConnection) pool.
        getOrCreate(s, protocol, sftp, options,
                    sftp.getSettings());
    // A null from the pool is reported as a timeout whose message quotes the configured timeout
    // and the file path.
    if (result == null) {
      throw SQLState.SQLException(
          "Timeout Interrupted Exception: beyond " +
          sftp.getSettings().timeout + " msecs to open a database of " +
          sftp.getPath() +
          ".", 721152);
    }
    return result;
   }

  protected void connect(CacheSettings def) throws SQLException {
    try {
      JSch jsch = new JSch();
      jsch.setKnownHosts("~/.ssh/known_hosts");
      session = jsch.getSession(
          ((SftpFile) source).info.user,
          ((SftpFile) source).info.host,
          ((SftpFile) source).info.port);
      Properties p = new Properties();
      // With strict checking, a host missing from known_hosts makes connect throw, and that
      // becomes the SQLException below.
      p.put("StrictHostKeyChecking", "yes");
      session.setConfig(p);
      session.setPassword(((SftpFile) source).info.password);
      // A daemon session thread does not keep the JVM running on its own.
      session.setDaemonThread(true);
      session.connect(60000);
    }
    catch (JSchException ex) {
      // A half-built session is disconnected and nulled, so closeResources later sees no session.
      if (session != null) {
        session.disconnect();
      }
      session = null;
      throw SQLState.SQLException(null, ex, 393216);
    }
  }

  protected Session session;
  private ObjectList channels = new ObjectList();

  /**
   * Returns true only when the state changes. For example, from 6 a request for 0 sets state 3,
   * and from 0 or 2 a request for 5 or 6 also sets 3, while states 1 and 3 never move.
   */
  public synchronized boolean changeState(int newState) throws SQLException {
      ensureOpen();
    if (this.state == newState) {
      return false;
    }
    switch (this.state) {

      case 1:
      case 3:
        return false;
      case 0:
      case 2:
        switch (newState) {
          case 0:
          case 1:
          case 2:
          case 3:
            return false;
          case 5:
          case 6:
            newState = 3;
            setState(newState);
            return true;
          default:
            setState(newState);
            return true;
        }
      default:
        switch (newState) {
          case 0:
          case 1:
          case 2:
          case 3:
            newState = 3;
            setState(newState);
            return true;
          case 5:
          case 6:
            return false;
          default:
            setState(newState);
            return true;
        }
    }
  }

  /**
   * The switch has only a default branch, so any different value is stored.
   */
  public void setState(int newState) throws SQLException {
    if (this.state == newState) {
      return;
    }
    switch (this.state) {

      default:
        this.state = newState;
        return;
    }
  }


  public void closeResources() throws SQLException {
    try {
      // The outer finally resets status to 1 even if a disconnect throws.
      status = 4;
      try {
        if (channels != null) {
            synchronized(channels)
            {
              // Removing from the end keeps the remaining indexes valid and leaves the list empty.
              for (int i = channels.size() - 1; i >= 0; --i) {
                ChannelSftp ssh = (ChannelSftp) channels.removeAt(i);
                ssh.disconnect();
              }
            }
        }
        if(session!=null)
         session.disconnect();
      }
      finally{
        session=null;
      }
    }
    finally {
      status = 1;
    }
  }

  protected ChannelSftp borrowChannel() throws SQLException {
    synchronized(channels)
    {
      // Reuses the most recently returned channel; only when none is idle does it open a new one,
      // which needs a connected session.
      if(channels.size()>0)
        return (ChannelSftp) channels.removeAt(channels.size() - 1);
    }
    try {
      ChannelSftp sftp = (ChannelSftp)session.openChannel("sftp");
      sftp.connect();
      return sftp;
    } catch (JSchException ex) {
      throw SQLState.SQLException(null, ex, 393216);
    }
  }

  protected void returnChannel(ChannelSftp channel) {
    // When six or more channels are already idle, the returned one is disconnected instead of
    // cached.
    if(channels.size()>5)
    {
      channel.disconnect();
      return;
    }
    synchronized(channels)
    {
      channels.add(channel);
    }
  }
}
