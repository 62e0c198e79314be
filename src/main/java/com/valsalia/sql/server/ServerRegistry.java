/*
 * Keeps the list of remote services and looks them up by id, name, URL, channel, key or parsed
 * settings. Each service is built from a parsed connection URL: an RmiConnection when the URL
 * names an RMI host, a plain RemoteService otherwise. addConnection and removeConnection report to
 * transactionHandler, while loadProperties and toProperties move the list to and from a properties
 * file, and toRows and addRows to and from rows. It also lends reply buffers and keeps one
 * ChannelServer per host:port, and main and start boot a whole server from a properties file.
 */
package com.valsalia.sql.server;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.LobState;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.ParserOptions;
import com.valsalia.global.HashTable;
import com.valsalia.global.SqlDateUtil;
import com.valsalia.global.SQLState;
import com.valsalia.sql.HxttDriver;
import com.valsalia.sql.common.ConnectionProperties;
import com.valsalia.sql.common.NamedItem;
import com.valsalia.sql.common.Protocol;
import com.valsalia.sql.common.RemoteService;

import java.sql.SQLException;
import java.util.Enumeration;

public class ServerRegistry extends ItemList {
    private static final transient Object idLock = new Object();

    /**
     * Seeded from the clock and masked to a non-negative value, so the first ids depend on the
     * start time.
     */
    private static transient int idCounter = ((int) SqlDateUtil.currentTickMillis()) & 0x7FFFFFFF;

    /**
     * Returns ids in 1..Integer.MAX_VALUE: at the maximum the counter resets to 0, so the next id
     * is 1, and since the seed is never negative, 0 never comes out.
     */
    private static int nextId() {
        synchronized (idLock) {
            if (idCounter == Integer.MAX_VALUE)
                idCounter = 0;
            return ++idCounter;
        }
    }

    protected String host;

    protected int port;

    protected String options = null;

    protected ConnectionProperties transactionHandler;

    /**
     * Created in the constructor; RequestProcessor and RmiConnection register here, and
     * RequestProcessor checks its size.
     */
    protected ParserOptions connectionPool = null;

    /**
     * Spare reply buffers; the same object is also passed to serverTable.getOrReserve in
     * getServer.
     */
    private LobState bufferPool = new LobState();

    /**
     * ChannelServers keyed by the host:port string built in getServer.
     */
    private HashTable serverTable = new HashTable(10, true);

    private static final String AUTORUN_SUFFIX = "_autorun";

    private static final String LOG_SUFFIX = "_log";

    private static final String LOGFILE_SUFFIX = "_logfile";

    /**
     * Matches the connection name against info.name; a null info gives null.
     */
    public RemoteService findByInfo(CacheSettings info) {
        if (info != null) {
            synchronized (this) {
                for (int i = 0; i < size(); i++) {
                    RemoteService service = (RemoteService) get(i);

                    if (service.getConnectionName().equals((info.name))) {
                        return service;
                    }
                }
            }
        }
        return null;
    }

    public synchronized int[] getIds() {
        int[] ids = new int[size()];

        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((RemoteService) get(i)).getId();
        }
        return ids;
    }

    /**
     * @param id
     *            remote service id
     * @return null if not found
     */
    public RemoteService findById(int id) {
        synchronized (this) {
            for (int i = 0; i < size(); i++) {
                RemoteService service = (RemoteService) get(i);

                if (service.getId() == id) {
                    return service;
                }
            }
            return null;
        }
    }

    /**
     * @param id
     *            channel id
     * @return the service holding the channel, otherwise the last one checked
     *         (null when there is none)
     */
    public RemoteService findByStatement(int id) {
        RemoteService service = null;
        synchronized (this) {
            for (int i = 0; i < size(); i++) {
                service = (RemoteService) get(i);
                if (service.getChannel(id) != null) {
                    break;
                }
            }
            return service;
        }
    }

    public RemoteService findByName(String name) {
        synchronized (this) {
            for (int i = 0; i < size(); i++) {
                RemoteService service = (RemoteService) get(i);

                if (service.getName().equals(name)) {
                    return service;
                }
            }
            return null;
        }
    }

    public RemoteService findByUrl(String url) {
        synchronized (this) {
            for (int i = 0; i < size(); i++) {
                RemoteService service = (RemoteService) get(i);

                if (service.getUrl().equalsIgnoreCase(url)) {
                    return service;
                }
            }
            return null;
        }
    }

    /**
     * Only services with an RMI host qualify; the id must match exactly and the key ignoring case.
     */
    public RemoteService findByKey(int id, String s) {
        synchronized (this) {
            for (int i = 0; i < size(); i++) {
                RemoteService service = (RemoteService) get(i);
                CacheSettings info = service.getConnectionInfo();

                if ((info.rmiHost != null) && (info.id == id) && (info.key.equalsIgnoreCase(s))) {
                    return service;
                }
            }
            return null;
        }
    }

    public NamedItem findByConnectionString(String url) {
        CacheSettings info = HxttDriver.parseConnectionInfo(url);

        return (info != null) ? findByInfo(info) : null;
    }

    /**
     * Reads the row layout toRow writes: id, sequence and priority in an int array, then name and
     * URL, then the auto-run and log flags in a boolean array, then the log file. A row of another
     * shape fails with a ClassCastException or an index error.
     */
    public RemoteService addFromArray(Object[] row) throws SQLException {
        return addConnection(((int[]) row[0])[0], ((int[]) row[0])[1], ((int[]) row[0])[2], (String) row[1], (String) row[2], ((boolean[]) row[3])[0], ((boolean[]) row[3])[1], (String) row[4]);
    }

    public static Object[] toRow(RemoteService service) {
        return new Object[] { new int[] { service.getId(), service.getSequence(), service.getPriority() }, service.getName(),
                service.getUrl(), new boolean[] { service.isAutoRun(), service.isLogEnabled() }, service.getLogFile() };
    }

    /**
     * Adds when the id is positive and unused, or when no service has the same settings. So a
     * fresh positive id is added even if the URL is already registered, and a non-positive id
     * falls back to nextId. Returns null when nothing was added; the handler hears of an addition
     * with action 102 after the lock is released.
     */
    public RemoteService addConnection(int id, int sequence, int priority, String name, String url,
            boolean autoRun, boolean logEnabled, String logFile) throws SQLException {
        CacheSettings info = HxttDriver.parseConnectionInfo(url);

        if (info == null) {
            throw SQLState.SQLException(url + " is not a valid jdbc urll!", 32771);
        }

        RemoteService service = null;

        synchronized (this) {
            if (((id > 0) && (findById(id) == null)) || (findByInfo(info) == null)) {
                service = createConnection(id, sequence, priority, info, name, autoRun, logEnabled, logFile);
                add(service, true);
            }
        }
        if ((service != null) && (transactionHandler != null)) {
            transactionHandler.doTransaction(102, service);
        }

        return service;
    }

    /**
     * Removes the entry with the same id and returns it. With no matching id the argument itself
     * is returned and still reported to the handler with action 103; a null argument returns null
     * without a report.
     */
    public RemoteService removeConnection(RemoteService service) throws SQLException {
        if (service != null) {
            int id = service.getId();

            synchronized (this) {
                for (int i = 0; i < size(); i++) {
                    if (((RemoteService) get(i)).getId() == id) {
                        service = (RemoteService) removeAt(i);
                        break;
                    }
                }
            }
        }
        if ((service != null) && (transactionHandler != null)) {
            transactionHandler.doTransaction(103, service);
        }

        return service;
    }

    protected RemoteService createConnection(int id, int sequence, int priority, CacheSettings info,
            String name, boolean autoRun, boolean logEnabled, String logFile) throws SQLException {
        // Non-positive id and sequence are replaced by fresh values from nextId and
        // Protocol.nextSequence.
        if (id <= 0)
            id = nextId();
        if (sequence <= 0)
            sequence = Protocol.nextSequence();

        RemoteService service;

        if (info.rmiHost != null) {
            service = new RmiConnection(this, id, sequence, priority, info, transactionHandler, name, autoRun,
                    logEnabled, logFile);
        } else {
            service = new RemoteService(id, sequence, priority, info, transactionHandler, name, autoRun, logEnabled,
                    logFile);
        }

        return service;
    }

    public ServerRegistry(ConnectionProperties transactionHandler, String host, int port, String optString) {
        this.transactionHandler = transactionHandler;
        this.host = host;
        this.port = port;
        this.options = optString;
        this.connectionPool = new ParserOptions(10, 1500);
    }

    protected void finalize() throws SQLException {
        closeAll();
        transactionHandler = null;
        serverTable = null;
        connectionPool = null;
    }

    /**
     * Runs connectionPool.sweep and drops spare buffers first. Then every ChannelServer in the
     * table is stopped, with entries that are not servers skipped. Each service is stopped last,
     * with its errors ignored.
     */
    public void closeAll() {
        connectionPool.sweep();
        bufferPool.clear();

        synchronized (serverTable) {
            Object[] dst = serverTable.values();
            for (int i = 0; i < dst.length; i++) {
                if (dst[i] instanceof ChannelServer) {
                    ((ChannelServer) dst[i]).stop();
                }
            }
        }

        Object[] dst = getItems();
        for (int i = 0; i < dst.length; i++) {
            try {
                ((RemoteService) dst[i]).stop();
            } catch (java.sql.SQLException se) {
            }
        }
    }

    /**
     * Brings each service in line with its auto-run flag: flagged ones are started, and unflagged
     * running ones are stopped unless busy. Errors are swallowed per service, so one failure does
     * not stop the rest.
     */
    public static void applyAutoRun(ServerRegistry registry) {
        if (registry == null) {
            return;
        }

        Object[] dst = registry.getItems();
        for (int i = 0; i < dst.length; i++) {
            try {
                RemoteService service = ((RemoteService) dst[i]);

                if (service.isAutoRun()) {
                    service.start();
                } else if (service.isRunning()) {
                    if (!service.isBusy()) {
                        service.stop();
                    }
                }
            } catch (Exception se) {
            }
        }
    }

    /**
     * Stops every running service that is not busy, whatever its auto-run flag; errors are ignored
     * per service.
     */
    public static void stopInactive(ServerRegistry registry) {
        if (registry == null) {
            return;
        }

        Object[] dst = registry.getItems();
        for (int i = 0; i < dst.length; i++) {
            try {
                RemoteService service = ((RemoteService) dst[i]);

                if (service.isRunning()) {
                    if (!service.isBusy()) {
                        service.stop();
                    }
                }
            } catch (Exception se) {
            }
        }
    }

    /**
     * Reuses a pooled buffer when there is one and otherwise makes a new one with 512; the pool
     * has no upper bound, as returnBuffer keeps every buffer handed back.
     */
    protected GrowableByteArrayStream borrowBuffer() {
        synchronized (bufferPool) {
            if (bufferPool.size() == 0) {
                return new GrowableByteArrayStream(512);
            } else {
                return (GrowableByteArrayStream) bufferPool.poll();
            }
        }
    }

    protected void returnBuffer(GrowableByteArrayStream b) {
        synchronized (bufferPool) {
            bufferPool.add(b);
        }
    }

    protected void removeServer(ChannelServer s) {
        serverTable.remove(s.name);
    }

    /**
     * Returns the single ChannelServer for host:port and builds it on first use. If a value that
     * is not a server sits under the key, it waits 5 ms and asks again, up to 30000 ms in all
     * (6000 tries), before throwing.
     */
    public ChannelServer getServer(String host, int port) throws SQLException {
        Object s;
        if ((this.port == port) && ("localhost".equalsIgnoreCase(this.host))) {
            host = this.host;
        }
        String serverName = host + ":" + port;

        int timeout = 30000;

        do {
            s = serverTable.getOrReserve(serverName, bufferPool);

            if (s == null) {
                try {
                    s = new ChannelServer(this, serverName, host, port, 50, options);

                    return (ChannelServer) s;
                } finally {
                    // The result is stored under the key in finally, on both paths, even when the
                    // constructor throws and s is still null.
                    serverTable.put(serverName, s);
                }
            } else if (s instanceof ChannelServer) {
                return (ChannelServer) s;
            }

            if (timeout > 0) {
                try {
                    Thread.sleep(5);

                    timeout -= 5;
                } catch (java.lang.InterruptedException ie) {
                }
            }
        } while (timeout > 0);

        throw SQLState.SQLException("Failed to start remote service in 30s.", 721152);
    }

    /**
     * Writes up to four keys per service: the name maps to its URL, name_autorun and name_log hold
     * the flags, and name_logfile is added only when logging is on and a file is set.
     */
    public synchronized java.util.Properties toProperties() {
        java.util.Properties connectionInfo = new java.util.Properties();

        for (int i = 0; i < size(); i++) {
            NamedItem conn = (NamedItem) get(i);

            connectionInfo.put(conn.getName(), conn.getUrl());
            connectionInfo.put(conn.getName() + AUTORUN_SUFFIX, conn.isAutoRun() + "");
            connectionInfo.put(conn.getName() + LOG_SUFFIX, conn.isLogEnabled() + "");

            if (conn.isLogEnabled() && (conn.getLogFile() != null))
                connectionInfo.put(conn.getName() + LOGFILE_SUFFIX, conn.getLogFile());
        }

        return connectionInfo;
    }

    /**
     * Treats each key without an underscore as a service name, so suffix keys are skipped and a
     * service whose name contains an underscore is never loaded. Flags count only when exactly
     * "true", and logging on without name_logfile leaves a null log file. New services get fresh
     * ids and no handler report. Entries whose settings are already present or whose URL does not
     * parse are left out.
     */
    public synchronized void loadProperties(java.util.Properties connectionInfo) {
        Enumeration e = connectionInfo.keys();

        while (e.hasMoreElements()) {
            String name = e.nextElement().toString();
            if (name.indexOf("_") >= 0)
                continue;

            String url = connectionInfo.getProperty(name);

            boolean autoExec = false;
            boolean logEnabled = false;
            String logFile = "";
            String tmp = connectionInfo.getProperty(name + AUTORUN_SUFFIX);
            if ((tmp != null) && (tmp.equals("true")))
                autoExec = true;
            tmp = connectionInfo.getProperty(name + LOG_SUFFIX);
            if ((tmp != null) && (tmp.equals("true")))
                logEnabled = true;

            if (logEnabled)
                logFile = connectionInfo.getProperty(name + LOGFILE_SUFFIX);

            try {
                CacheSettings info = HxttDriver.parseConnectionInfo(url);
                if ((info != null) && (findByInfo(info) == null)) {
                    add(createConnection(0, 0, 0, info, name, autoExec, logEnabled, logFile), false);
                }
            } catch (SQLException e2) {
                System.err.println(e2);
            }
        }
    }

    /**
     * Starts a server: {@code java com.valsalia.sql.server.ServerRegistry services.properties host port}.
     * The file lists the services as {@link #loadProperties} reads them ({@code name=url},
     * {@code name_autorun=true}, ...); host and port are where the server takes the clients and
     * consoles. The server runs until the JVM is stopped.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: java " + ServerRegistry.class.getName() + " services.properties host port");
            System.exit(1);
        }
        java.util.Properties services = new java.util.Properties();
        try (java.io.InputStream in = new java.io.FileInputStream(args[0])) {
            services.load(in);
        }
        final ServerRegistry registry = start(services, args[1], Integer.parseInt(args[2]));
        Runtime.getRuntime().addShutdownHook(new Thread(registry::closeAll));
        System.out.println("Server at " + args[1] + ":" + args[2] + " with " + registry.size() + " services");
        // Blocks this thread for good; closeAll in the shutdown hook is what stops the servers and
        // services.
        Thread.currentThread().join();
    }

    /**
     * Opens the server on host:port, adds the services and starts those marked auto-run. The
     * events of the services go to the consoles logged in to the server.
     */
    public static ServerRegistry start(java.util.Properties services, String host, int port) throws SQLException {
        // The registry starts with no handler; the ChannelServer for its own address then takes
        // that role. It is set before services load and before auto-run starts them, so later
        // additions and removals are reported to it.
        ServerRegistry registry = new ServerRegistry(null, host, port, null);
        registry.transactionHandler = registry.getServer(host, port);
        com.valsalia.sql.admin.AdminInterface.serve(registry, null);
        registry.loadProperties(services);
        applyAutoRun(registry);
        return registry;
    }

    /**
     * Snapshot of the list in toRow form, the layout addRows and addFromArray read back.
     */
    public Object[][] toRows() {
        Object[] tmp = getItems();

        Object[][] rows = new Object[tmp.length][];

        for (int i = 0; i < tmp.length; i++) {
            rows[i] = toRow((RemoteService) tmp[i]);
        }
        return rows;
    }

    /**
     * A row that fails is printed and skipped, so the rest still load.
     */
    public synchronized void addRows(Object[][] rows) {
        for (int i = 0; i < rows.length; i++) {
            try {
                addFromArray(rows[i]);
            } catch (SQLException se) {
                System.err.println(se);
            }
        }
    }
}
