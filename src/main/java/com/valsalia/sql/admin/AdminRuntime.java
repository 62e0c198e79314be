/*
 * Holds the process-wide admin state in static fields and sets it up once. start chooses local or
 * remote administration, builds the matching registry and handler, registers them with a fresh
 * AdminContext, and publishes everything under a single lock; stop tears that state down. In
 * remote mode a RemoteAdmin connects, performs the handshake and runs on a daemon thread; a failed
 * connection falls back to the local setup. Other classes read the static fields directly, for
 * example RemoteAdmin reads server and context.
 */
package com.valsalia.sql.admin;

import com.valsalia.global.StringCodec;
import com.valsalia.sql.HxttDriver;
import com.valsalia.sql.server.ChannelServer;
import com.valsalia.sql.server.ServerRegistry;

import java.sql.SQLException;

class AdminRuntime {
    /**
     * Guards both start and stop, so the static fields change as one unit.
     */
    private static final transient Object LOCK = new Object( );

    static AdminContext context    = null;
    static ServerRegistry server     = null;
    static AdminHandler handler    = null;
    static ChannelServer serverTask = null;
    static RemoteAdmin remote    = null;
    static byte[]      key       = null;
    static String      adminUrl  = null;

    protected final static void start(int driverType, String port, String host,  int adminPort, String password,
                                      String adminUrl_) throws SQLException {
        synchronized (LOCK) {
            // While a runtime is running, start does nothing, even when called with different
            // arguments.
            if (server != null) {
                return;
            }
            // An empty string or the text null, in any case, counts as no admin URL.
            if (adminUrl_ == null || adminUrl_.length() == 0 || "null".equalsIgnoreCase(adminUrl_) ) {
                adminUrl = null;
            } else {
                adminUrl = adminUrl_;
            }

            byte[] key_ = null;


            if (password != null && password.length() > 0) {
                key_ = StringCodec.encode(password, "ISO8859_1");
            }
            Object[][] adminRows = null;
            RemoteAdmin remote_ = null;

            // -1 selects remote administration
            if (driverType == -1) {
                // 8029 is the default admin port for both the remote case and the
                // password-protected local case.
                if (adminPort <= 0) {
                    adminPort = 8029;
                }
                try {
                    remote_ = RemoteAdmin.connect(driverType, host, adminPort,
                                                               adminUrl, 20000);
                    adminRows = remote_.handshake(key_);
                    // A daemon thread, so the receive loop does not keep the JVM alive on its own.
                    Thread thread = new Thread(remote_);
                    thread.setDaemon( true );
                    thread.start();
                } catch (SQLException e) {
                    // On failure the runtime continues locally with admin port 0, so no channel
                    // server or admin interface is started below.
                    remote_ = null;
                    adminRows = null;
                    adminPort = 0;
                    System.err.println(e);
                    System.err.println("Failed to do remote control so that try local admin setting.");
                }
            }
            else if ( password != null && adminPort <= 0 ) {
                // A local run with a password but no port still listens on 8029.
                adminPort = 8029;
            }

            AdminContext context_ = new AdminContext();

            ServerRegistry registry;
            AdminHandler handler_;
            if (remote_ == null) {
                registry = new LocalRegistry(context_, host, adminPort, adminUrl, port);
                handler_ = new LocalAdminHandler(registry);
            }
            else {
                registry = new RemoteRegistry(context_, host, adminPort, adminUrl);
                handler_ = new RemoteAdminHandler(registry);
            }
            context_.register(handler_);

            if (remote_ == null) {
                ChannelServer channelServer = null;
                // Only a positive admin port starts a channel server and the admin interface;
                // otherwise serverTask stays null.
                if (adminPort > 0) {
                    channelServer = registry.getServer(host, adminPort);
                    context_.register(channelServer);
                    AdminInterface.serve(registry, password);
                }
                // the connections opened here report to the admin
                HxttDriver.setLogger(context_);
                // The fields are published last, so an exception during setup leaves server null
                // and a later start can try again.
                AdminRuntime.context = context_;
                AdminRuntime.server = registry;
                AdminRuntime.handler = handler_;
                AdminRuntime.serverTask = channelServer;
                AdminRuntime.remote = remote_;
                AdminRuntime.key = key_;
            }
            else {
                AdminRuntime.context = context_;
                AdminRuntime.server = registry;
                AdminRuntime.handler = handler_;
                AdminRuntime.serverTask = null;
                AdminRuntime.remote = remote_;
                AdminRuntime.key = key_;

                // The rows received in the handshake seed the remote registry after the fields are
                // set.
                registry.addRows(adminRows);
            }

        }
    }

    protected final static void stop() {
        synchronized (LOCK) {
            if (server == null) {
                return;
            }
            // The driver logger is cleared together with the context it pointed at.
            if (context != null) {
                context = null;
                HxttDriver.setLogger(null);
            }
            if (server != null) {
                server.closeAll();
            }
            if (handler != null) {
                handler.dispose();
                handler = null;
            }
            if (remote != null) {
                remote.close();
                remote = null;
            }
            if (serverTask != null) {
                serverTask.stop();
                serverTask = null;
            }
            // Clearing server last marks the runtime stopped and lets start run again.
            server = null;
        }
    }

}
