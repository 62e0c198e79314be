/*
 * Runs a remote service in one of two ways chosen by connectionInfo.type. Type 3 publishes the
 * service in an RMI registry under its connection name; every other type attaches it as a task of
 * the registry's ChannelServer for the same host and port. start and stop pick the matching path
 * and then call the base class. isRunning probes the chosen path once and caches the answer in
 * state; all three hold the instance lock, while the static registry helpers synchronize on the
 * class.
 */
package com.valsalia.sql.server;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.sql.common.ConnectionProperties;
import com.valsalia.sql.common.RemoteService;

import java.sql.SQLException;

public class RmiConnection extends RemoteService implements Runnable {
    private ServerRegistry manager;

    private Object lock = new Object();

    /**
     * Set only on the non-RMI path while running, and cleared by stop.
     */
    private ChannelServer server;

    public RmiConnection(ServerRegistry manager, int id, int sequence, int priority, CacheSettings url,
            ConnectionProperties transactionHandler, String name, boolean autoExec, boolean logEnabled,
            String logFile) {
        super(id, sequence, priority, url, transactionHandler, name, autoExec, logEnabled, logFile);

        this.manager = manager;
    }

    /**
     * Calls heartbeat every 30 seconds while the service reports running, and returns once it does
     * not. An SQLException from isRunning or heartbeat restarts the check instead of ending the
     * thread; an interrupt only cuts the current wait short.
     */
    public void run() {
        while (true) {
            try {
                for (;;) {
                    while (isRunning()) {
                        try {
                            Thread.sleep(30000L);
                        } catch (java.lang.InterruptedException ie) {
                        }

                        heartbeat();
                    }
                    break;
                }
                break;
            } catch (java.sql.SQLException se) {
            }
        }
    }

    public void start() throws SQLException {
        synchronized (lock) {
            switch (connectionInfo.type) {
                case 3:
                    openRegistry(connectionInfo.rmiHost, connectionInfo.port);
                    registerRmi(getConnectionName(), this);
                    break;
                default:
                    // Attaching is skipped when isRunning already reports true, so a repeated
                    // start does not add the task twice.
                    if (!isRunning()) {
                        server = manager.getServer(connectionInfo.rmiHost, connectionInfo.port);
                        server.addTask(this);
                        manager.connectionPool.register(this);
                    }

                    break;
            }

            super.start();
        }
    }

    /**
     * Creates the RMI registry of host:port when none answers there. The registry and the
     * objects the server exports listen on host alone.
     */
    private static synchronized void openRegistry(final String host, int port) throws SQLException {
        try {
            // list() serves as the probe: it fails with RemoteException when no registry answers
            // at host:port.
            java.rmi.registry.LocateRegistry.getRegistry(host, port).list();
        } catch (java.rmi.RemoteException notRunning) {
            try {
                final java.net.InetAddress address = java.net.InetAddress.getByName(host);
                // The socket factory applies to the whole JVM and can be set only once, so one
                // already installed is kept as it is.
                if (java.rmi.server.RMISocketFactory.getSocketFactory() == null) {
                    java.rmi.server.RMISocketFactory.setSocketFactory(new java.rmi.server.RMISocketFactory() {
                        public java.net.Socket createSocket(String h, int p) throws java.io.IOException {
                            return new java.net.Socket(h, p);
                        }

                        public java.net.ServerSocket createServerSocket(int p) throws java.io.IOException {
                            // Backlog 50, bound to the address of host so the listener does not
                            // accept on other interfaces.
                            return new java.net.ServerSocket(p, 50, address);
                        }
                    });
                }
                java.rmi.registry.LocateRegistry.createRegistry(port);
            } catch (java.io.IOException e) {
                throw new SQLException("Failed to start the RMI registry at " + host + ":" + port + ": " + e);
            }
        }
    }

    /**
     * Drops any binding under n first, then binds a new server object wrapping this service;
     * exceptions other than SQLException become SQLExceptions carrying their text.
     */
    private static synchronized void registerRmi(String n, RmiConnection service) throws SQLException {
        try {
            unregisterRmi(n);
            java.rmi.Naming.rebind(n, new HxttDriverServer(service));
        } catch (java.sql.SQLException se) {
            throw se;
        } catch (Exception se) {
            throw new SQLException(se + "");
        }
    }

    /**
     * Mirrors start: type 3 unbinds the name, other types leave the server's task list; super.stop
     * runs in both cases.
     */
    public void stop() throws SQLException {
        synchronized (lock) {
            switch (connectionInfo.type) {
                case 3:
                    unregisterRmi(getConnectionName());
                    break;
                default:
                    if (isRunning()) {
                        if (server != null) {
                            server.removeTask(this);
                        }

                        server = null;
                    }

                    break;
            }

            super.stop();
        }
    }

    private static synchronized void unregisterRmi(String n) throws SQLException {
        try {
            if (isRegistered(n)) {
                java.rmi.Naming.unbind(n);
            }
        } catch (java.sql.SQLException se) {
            throw se;
        } catch (Exception se) {
            throw new SQLException(se + "");
        }
    }

    /**
     * Probes only while state is 0: RMI services by whether the name is listed, others by having a
     * server that is not stopped. The answer is stored as state 1 for running or 3 otherwise, and
     * later calls defer to the base class.
     */
    public boolean isRunning() throws SQLException {
        synchronized (lock) {
            if (state == 0) {
                boolean isRunning;

                switch (connectionInfo.type) {
                    case 3:
                        isRunning = isRegistered(getConnectionName());
                        break;
                    default:
                        isRunning = (server != null) && (!server.isStopped());
                        break;
                }

                state = (isRunning) ? 1 : 3;

                return isRunning;
            } else {
                return super.isRunning();
            }
        }
    }

    /**
     * Any failure, an unreachable registry included, counts as not registered, so this never
     * throws.
     */
    private static synchronized boolean isRegistered(String n) throws SQLException {
        try {
            String[] boundNames = java.rmi.Naming.list(n);

            return (boundNames != null) && (boundNames.length > 0);
        } catch (Exception se) {
            return false;
        }
    }
}
