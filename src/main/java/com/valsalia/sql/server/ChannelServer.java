/*
 * Accepts client sockets on a configured address and socket type, starting a daemon thread with a
 * ClientHandler for each one, and routes their requests. Sessions and channels are kept in two
 * lists, each locked on itself, and a channel's state field binds it to a session id.
 * handleRequest answers three commands inline and hands other targeted requests to the
 * RequestProcessor, while invokeRequest turns a byte target into a session, connection, statement
 * or entry. doTransaction, onEvent and dispatchData push outgoing data through the dispatcher or
 * straight to channels. A non-persistent server stops itself when its last RMI task is removed.
 */
package com.valsalia.sql.server;

import com.valsalia.global.SQLState;
import com.valsalia.global.ObjectList;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.sql.CallInterface;
import com.valsalia.sql.ResultStatement;
import com.valsalia.sql.AbstractConnection;
import com.valsalia.sql.common.ServerSocketLayer;
import com.valsalia.sql.common.SocketLayer;
import com.valsalia.sql.common.SSLServerSocketLayer;
import com.valsalia.sql.common.PlainServerSocketLayer;
import com.valsalia.sql.common.ConnectionProperties;
import com.valsalia.sql.common.CommonDescriptor;
import com.valsalia.sql.common.Transaction;
import com.valsalia.sql.common.TransactionSource;
import com.valsalia.sql.common.EntryItem;
import com.valsalia.sql.common.DatabaseItem;
import com.valsalia.sql.common.ConnectionItem;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

public class ChannelServer implements Runnable, ConnectionProperties {

    /**
     * Stoppable sessions, guarded by synchronizing on the list itself; their ids are matched
     * against two-byte targets and against channel state.
     */
    private ObjectList sessions = new ObjectList();
    /**
     * ServerConnection objects, guarded by synchronizing on the list; stop shuts down every one
     * present.
     */
    private ObjectList channels = new ObjectList();
    protected String name;
    private ServerSocketLayer serverSocket;
    protected ServerRegistry owner;
    protected RequestProcessor dispatcher;
    /**
     * True when this server listens on the registry's own port; such a server survives losing its
     * last task, and the flag is passed to CallInterface.connect.
     */
    private boolean persistent; // 是否为持久端口？
    String host;
    int port;
    int timeout;
    String socketType;

    private void addSession(Stoppable session) {
        synchronized (sessions) {
            sessions.add(session);
        }
    }

    protected void removeSession(Stoppable session) {
        synchronized (sessions) {
            sessions.removeElement(session);
        }
    }

    private Stoppable findSession(Request request) {
        // The first two bytes of the target hold the session id, cast to short before it is
        // compared with each session's id.
        short id = (short) ByteConverter.readInt(request.target, 0, 2);
        synchronized (sessions) {
            // Scanning from the end means that if two sessions share an id, the most recently
            // added one is returned.
            for (int i = sessions.elements() - 1; i >= 0; i--) {
                Stoppable session = (Stoppable) sessions.get2(i);
                if (session.getId() == id) {
                    // State 0 marks a channel not yet bound to a session, so the first successful
                    // lookup binds it; a channel already bound keeps its state.
                    if (request.channel.state == 0) {
                        request.channel.state = session.getId();
                    }
                    return session;
                }
            }
            return null;
        }
    }

    protected void addChannel(ServerConnection channel) {
        synchronized (channels) {
            channels.add(channel);
        }
    }

    protected void removeChannel(ServerConnection channel) {
        synchronized (channels) {
            channels.removeElement(channel);
        }
    }

    public ChannelServer(ServerRegistry reg, String serviceName, String bindAddr, int port, int soTimeout, String socketType) throws SQLException {
        owner = reg;
        name = serviceName;
        // For example, a registry port of 5000 and a port argument of 5000 make this server
        // persistent.
        persistent = owner.port == port;
        this.host = bindAddr;
        this.port = port;
        this.timeout = soTimeout;
        this.socketType = socketType;
        // The socket is opened before this server joins the pool, so a bind failure throws
        // SQLException and leaves the pool unchanged.
        serverSocket = createServerSocket(host, port, timeout, socketType);
        owner.connectionPool.add(this);
        dispatcher = new RequestProcessor(this);
    }

    private static ServerSocketLayer createServerSocket(
            String host,
            int port,
            int timeout,
            String socketType) throws SQLException {
        try {
            InetAddress ia = InetAddress.getByName(host);
            // Only a literal IP address keeps a specific bind address; a host name such as
            // "localhost" resolves to text that differs from the input, so it falls back to all
            // local addresses.
            if (!ia.getHostAddress().equals(host)) {
                ia = null; // 绑定本地所有IP地址
            }
            ServerSocketLayer ret;
            // A null type gives a plain socket and "ssl" in any letter case gives an SSL socket;
            // any other value is treated as a class name.
            if (socketType == null) {
                ret = new PlainServerSocketLayer(port, timeout, ia);
            } else if ("ssl".equalsIgnoreCase(socketType)) {
                ret = new SSLServerSocketLayer(port, timeout, ia);
            } else {
                // A name without "ServerSocket" gets "Server" inserted before its last "Socket",
                // so "a.MySocket" becomes "a.MyServerSocket" and "Socket" becomes "ServerSocket";
                // a name without "Socket" is used unchanged.
                if (socketType.lastIndexOf("ServerSocket") < 0) {
                    int p = socketType.lastIndexOf("Socket");
                    if (p >= 0) {
                        if (p == 0) {
                            socketType = "Server" + socketType;
                        } else {
                            socketType = socketType.substring(0, p) + "Server" + socketType.substring(p);
                        }
                    }
                }
                try {
                    // The class must be a ServerSocketLayer with a public constructor taking (int
                    // port, int timeout, InetAddress); the InetAddress class is looked up once and
                    // cached in the static field.
                    ret = (ServerSocketLayer) Class
                            .forName(socketType)
                            .getConstructor(new Class[]{int.class, int.class, inetAddressClass != null ? inetAddressClass : (inetAddressClass = loadClass("java.net.InetAddress"))})
                            .newInstance(new Object[]{new Integer(port), new Integer(timeout), ia});
                } catch (InvocationTargetException ite) {
                    // Reports both the wrapper and the exception the constructor threw, so the
                    // real cause is not lost.
                    throw SQLState.SQLException(ite.toString() + ":" + ite.getTargetException(), 393216);
                } catch (Exception e) {
                    throw SQLState.SQLException(e.toString(), 393216);
                }
            }

            // The accept timeout is fixed at 3000 ms, separately from the timeout given to the
            // constructor; run ignores the InterruptedIOException a timed-out accept raises and
            // rechecks stopped.
            ret.setSoTimeout(3000);
            return ret;
        } catch (IOException ioe) {
            throw SQLState.SQLException(null, ioe, 393216);
        }
    }
    /**
     * Set only by stop; the accept loop exits the next time it checks.
     */
    private boolean stopped = false;

    public boolean isStopped() {
        return stopped;
    }

    public void stop() {
        // The flag is set first so the accept loop ends; then the server is deregistered, the
        // dispatcher stopped, the socket closed and every channel shut down.
        stopped = true;
        owner.removeServer(this);
        dispatcher.stop();
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
        // Iterates the array from toArray without holding the channels lock while each connection
        // shuts down.
        Object[] objs = channels.toArray();
        for (int i = 0; i < objs.length; i++) {
            ((ServerConnection) objs[i]).shutdown();
        }
    }

    public final void run() {
        // Counts accept failures other than timeouts and security errors; it is never reset, so
        // once it reaches 20 every later failure recreates the socket again.
        int cntfailed = 0;
        while (!stopped) {
            SocketLayer socket = null;
            try {
                socket = serverSocket.accept();
                // Each client gets its own daemon thread, so open client connections do not keep
                // the JVM alive.
                Thread newThread = new Thread(new ClientHandler(socket, this));
                newThread.setDaemon(true);
                newThread.start();
            } catch (InterruptedIOException e1) {
            } // ignore
            catch (SecurityException se) {
                System.err.println(new Date() + " ChannelDaemon: " + se);
            } catch (Exception e2) {
                // A closed server socket means no further accepts can succeed, so the whole server
                // is stopped rather than retried.
                if (serverSocket.isClosed()) {
                    System.err.println(new Date() + " server socket is colsed:" + e2);
                    stop();
                } else {
                    System.err.println(new Date() + " ChannelDaemon: " + e2);
                    if (socket != null) {
                        try {
                            if (!socket.isClosed()) {
                                System.err.println("The remote client is from " + socket.getInetAddress() + ":" + socket.getPort());
                            }
                        } catch (NullPointerException e) {
                            // ignore
                        }
                    }
                    if (++cntfailed >= 20) {
                        System.err.println(new Date() + " Begin to restart ServerSocket because it has failed 10 times to accept new connection at " + host + ":" + port);
                        try {
                            serverSocket.close();
                        } catch (IOException e) { // ignore
                        }
                        try {
                            // The socket is recreated with the stored host, port, timeout and
                            // type; if that fails the service stops.
                            serverSocket = createServerSocket(host, port, timeout, socketType);
                        } catch (SQLException e) {
                            System.err.println(new Date() + " Has to stop service since failed to restart ServerSocket because " + e);
                            stop();
                        }
                    }
                }
            }
            try {
                // Pauses 50 ms after every accept attempt, successful or not.
                Thread.sleep(50);
            } catch (InterruptedException ex) {
            } // nothing to do

        }
        try {
            // Closes the socket when the loop ends, including after stop has already closed it;
            // close errors are ignored.
            serverSocket.close();
        } catch (IOException ex) {
        }
    }

    /**
     * 垃圾回收时停止服务并释放资源
     */
    @Override
    protected void finalize() throws SQLException {
        // Stops the service, then empties the three lists and drops the references to the socket,
        // registry and dispatcher.
        stop();
        tasks.clear();
        sessions.clear();
        channels.clear();
        serverSocket = null;
        owner = null;
        dispatcher = null;
    }

    /**
     * 根据请求中的编号查找对应的会话、连接、语句或结果集
     */
    protected Object invokeRequest(Request q) {
        // Target length picks the object: two bytes name a session; otherwise consecutive
        // four-byte ids name a database, connection, statement and entry. For example, a 12-byte
        // target resolves to a statement, and to null if any level is not found.
        if (q.target.length == 2) {
            return findSession(q);
        } else // 查找连接、语句或结果集
        {
            Object ret = null;
            DatabaseItem item = owner.findById(ByteConverter.readInt(q.target, 0, 4));
            if (item != null) {
                if (q.target.length >= 8) {
                    ConnectionItem conn = item.findConnection(ByteConverter.readInt(q.target, 4, 4));
                    // Only connections that are AbstractConnection instances are returned, and
                    // touch is called on each one found.
                    if (conn == null || !(conn instanceof AbstractConnection)) {
                        ret = null;
                    } else {
                        conn.touch();
                        ret = conn;
                        if (q.target.length >= 12) {
                            ResultStatement stmt = ((AbstractConnection) conn).findStatement(ByteConverter.readInt(q.target, 8, 4));
                            if (stmt != null) {
                                ret = stmt;
                                if (q.target.length >= 16) {
                                    ret = stmt.findEntryById(ByteConverter.readInt(q.target, 12, 4));
                                }
                            } else {
                                ret = null;
                            }
                        }
                    }
                } else {
                    // A target of 4 to 7 bytes whose database is found still yields null, so a
                    // database item itself is never returned.
                    ret = null;
                }
            }
            return ret;
        }
    }
    /**
     * RmiConnection tasks without duplicates, guarded by synchronizing on the list.
     */
    private ObjectList tasks = new ObjectList();

    protected void addTask(RmiConnection task) {
        synchronized (tasks) {
            if (!tasks.contains(task)) {
                tasks.add(task);
            }
        }
    }

    protected void removeTask(RmiConnection task) {
        synchronized (tasks) {
            tasks.removeElement(task);
            // Removing the last task stops a non-persistent server while the tasks lock is still
            // held.
            if (tasks.elements() == 0) {
                if (!persistent) {
                    stop();
                }
            }
        }
    }

    protected void onEvent(GrowableByteArrayStream ret) {
        // Events are queued only when the registry has a positive port.
        if (owner.port > 0) {
            dispatcher.enqueueResponse(ret);
        }
    }

    protected void handleRequest(Request q) {
        Object result = null;
        // Commands 32769, 24577 and 268435457 are answered on the calling thread; other requests
        // whose target has at least two bytes are queued, and their buffer is not returned here.
        if (q.command == 32769) {
            result = Boolean.TRUE;
        } else if (q.command == 24577) {
            try {
                result = CallInterface.connect(q.command, q.buffer, owner, persistent);
                // A connection found in a database is replaced by an 8-byte handle, the database
                // id then the connection id, four bytes each, matching the first eight bytes
                // invokeRequest reads; otherwise the ConnectionItem stays as the result.
                if (result instanceof ConnectionItem) {
                    ConnectionItem rc = (ConnectionItem) result;
                    DatabaseItem item = owner.findByStatement(rc.getId());
                    if (item != null) {
                        byte[] array = new byte[8]; // 预留一个byte[]存放
                        ByteConverter.writeInt(item.getId(), array, 0, 4);
                        ByteConverter.writeInt(rc.getId(), array, 4, 4);
                        result = array;
                    }
                } else if (result instanceof Connection) {
                    ((Connection) result).close(); // 关闭临时连接
                    result = null;
                }
            } catch (SQLException sqle) {
                result = sqle;
            }
        } else if (q.command == 268435457) {
            try {
                // The session is registered only after handleConnect succeeds. The reply pairs a
                // two-byte channel state with the handshake bytes; a channel that is already bound
                // reports its old id, not the new session's.
                Stoppable session = new Stoppable(this);
                byte[] array = com.valsalia.sql.admin.AdminProtocol.handleConnect(q.command, q.buffer);
                addSession(session);
                if (q.channel.state == 0) {
                    q.channel.state = session.getId();
                }
                byte[] idArray = new byte[2];
                ByteConverter.writeInt(q.channel.state, idArray, 0, 2);
                result = new Object[]{idArray, array};
            } catch (SQLException sqle) {
                result = sqle;
            }
        } else if (q.target.length >= 2) {  // 发去另一个线程处理
            dispatcher.enqueueRequest(q);
            return;
        }
        // A null result, from an unmatched command, a target shorter than two bytes or a closed
        // connection, becomes the closed error.
        if (result == null) {
            result = RequestProcessor.buildClosedError(q);
        }
        // The reply is written into the request's own buffer; send failures are ignored, and the
        // buffer goes back to the registry in every case.
        RequestProcessor.writeResponse(q, result, q.buffer);
        try {
            q.channel.send(q.buffer.getBuffer(), 0, q.buffer.size());
        } catch (SQLException e) {
        } finally {
            owner.returnBuffer(q.buffer);
        }
    }

    /**
     * 处理事务操作
     *
     * @param transactionType 事务类别
     * @param src 事务源
     */
    public void doTransaction(int transactionType, Transaction src)
            throws SQLException {
        // With no sessions there is nobody to notify, so no descriptor is built.
        if (sessions.elements() == 0) {
            return;
        }
        // Only a TransactionSource supplies a database item; any other source is ignored.
        DatabaseItem item = src instanceof TransactionSource ? ((TransactionSource) src).getDatabaseItem() : null;

        if (item != null) {
            int[] id = null;
            Object p = null;
            switch (transactionType) {
                // 102 also builds a row, then falls through to share the single-id form of 100,
                // 101 and 103.
                case 102:
                    p = ServerRegistry.toRow((com.valsalia.sql.common.RemoteService) item);
                case 100:
                case 101:
                case 103:
                    // The id array's length gives the depth: database only; database and
                    // connection; or a third value, the position for 200 and the entry id for 300
                    // and 301.
                    id = new int[]{
                        item.getId()
                    };
                    break;
                case 200:
                    // Types 200 to 203 need src to be a ConnectionItem, and 300 and 301 an
                    // EntryItem; any other class throws ClassCastException.
                    ConnectionItem rc = (ConnectionItem) src;
                    id = new int[]{
                        item.getId(), rc.getId(), rc.getPosition()
                    };
                    p = rc.getPendingValues();
                    break;
                case 201:
                    rc = (ConnectionItem) src;
                    id = new int[]{
                        item.getId(), rc.getId()
                    };
                    break;
                case 202:
                case 203:
                    rc = (ConnectionItem) src;
                    id = new int[]{
                        item.getId(), rc.getId()
                    };
                    p = rc.getCanceledValues();
                    break;
                case 300:
                    EntryItem prc = (EntryItem) src;
                    id = new int[]{
                        item.getId(), prc.getParent().getId(), prc.getId()
                    };
                    p = new String[]{
                        prc.getName(), prc.getTypeName(),
                        prc.getValue(),
                        prc.getRemark()
                    };
                    break;
                case 301:
                    prc = (EntryItem) src;
                    id = new int[]{
                        item.getId(), prc.getParent().getId(), prc.getId()
                    };
                    break;
            }
            // Unlisted transaction types leave id null, so nothing is queued.
            if (id != null) {
                dispatcher.enqueueError(new CommonDescriptor(transactionType, id, p));
            }
        }
    }

    protected boolean hasSessions() {
        return sessions.elements() > 0;
    }

    protected void dispatchData(byte[] data, int off, int len) throws SQLException {
        synchronized (sessions) {
            // 使用逆推方式遍历会话
            for (int i = sessions.elements() - 1; i >= 0; i--) {
                Stoppable session = (Stoppable) sessions.get2(i);
                synchronized (channels) {
                    for (int j = 0; j < channels.elements(); j++) {
                        ServerConnection sa = (ServerConnection) channels.get2(j);
                        if (sa.state == session.getId()) {
                            try {
                                sa.send(data, off, len);
                                break;
                            } catch (SQLException sqle) {
                                continue;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so a missing class fails without a
     * checked exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Filled lazily by createServerSocket the first time a custom socket class is loaded.
     */
    static Class inetAddressClass;
}
