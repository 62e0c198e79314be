/*
 * Client side of remote administration. connect opens a RemoteChannel and binds this request
 * object to it, handshake proves the shared password and returns the server's initial service
 * rows, and run then polls the channel on a background thread. Each incoming message, and each
 * reply to the periodic resynchronisation, passes through dispatch. dispatch maps negative event
 * codes onto AdminRuntime's registry and context: services added, closed, or going online and
 * offline; connections opened, closed or updated; statements opened or closed. It reads
 * AdminRuntime.server and context, so start must publish them before messages arrive.
 */
package com.valsalia.sql.admin;

import com.valsalia.global.ArrayUtil;
import com.valsalia.global.ByteConverter;
import com.valsalia.global.CipherDefaults;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.security.DES;
import com.valsalia.security.DesKey;
import com.valsalia.sql.common.CommonDescriptor;
import com.valsalia.sql.common.ConnectionContext;
import com.valsalia.sql.common.RemoteService;
import com.valsalia.sql.remote.RemoteChannel;
import com.valsalia.sql.remote.RemoteRequest;

import java.sql.SQLException;

public class RemoteAdmin extends RemoteRequest implements Runnable {

    /**
     * Stop flag for run: the loop continues while it is false, and close sets it to true.
     */
    private boolean running = false;

    protected RemoteAdmin(byte[] handshake ) {
        super(handshake);
    }

    public static RemoteAdmin connect(int driverType, String host, int port, String url, int timeout) throws SQLException {
        RemoteChannel channel = RemoteChannel.open(driverType, host, port, url,  timeout );
        RemoteAdmin admin = new RemoteAdmin( channel.getToken() );
        admin.attach(channel);
        return admin;
    }

    protected void close(){
        running = true;
        super.close();
    }

    /**
     * Polls without blocking: a received stream is decoded, dispatched and then released in every
     * case, while an empty poll sleeps 5 ms.
     */
    public final void run() {
        int ticks_ = 0;
        while (!running) {
            GrowableByteArrayStream requestStream = connection.receive();
            if (requestStream != null) {
                try {
                    CommonDescriptor message = CommonDescriptor.read(requestStream);
                    if (message != null) {
                        // Any decoded message resets the idle counter, so resynchronisation
                        // happens only after quiet periods.
                        ticks_ = 0;
                        dispatch(message.type, message.ids, message.value);
                    }
                } catch (Exception e) {
                } finally {
                    connection.release(requestStream);
                }
            } else { 
                // resynchronize after about 30 idle seconds
                if (ticks_ > 30000) {
                    ticks_ = 0;
                    syncConnections();
                } else {
                    try {
                        Thread.sleep(5);
                        ticks_ += 5;
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    public Object[][] handshake(byte[] password) throws SQLException {
        // Without a password the key falls back to CipherDefaults.DEFAULT_KEY.
        if (password == null) {
            password = CipherDefaults.DEFAULT_KEY;
        }
        // challenge built from the current time and an offset copy of it
        byte[] head = new byte[8];
        // The millisecond clock is truncated to int; both 4-byte values fill the 8-byte challenge,
        // which is padded and DES-encrypted with the password key.
        int now = (int) System.currentTimeMillis();
        ByteConverter.writeInt(now, head, 0, 4); 
        ByteConverter.writeInt(now - 80298029, head, 4, 4); 

        DES cipher = new DES(new DesKey(password, 0, password.length, false));
        Object[] response = (Object[])callRemoteWithArg(268435457, cipher.padAndEncrypt(head, 0, head.length));
        // response[1] is the server's payload encrypted with the same key; decrypting it and
        // reading it as a value gives the rows returned to start.
        byte[] remoteHead = (byte[])response[1];
        byte[] finger = cipher.decryptAndUnpad(remoteHead, 0, remoteHead.length);
        
        byte[] serverToken = (byte[])response[0];
		// The channel token is replaced with part of the server token only when it is still empty.
		if(connection.getToken().length==0){
			connection.setToken(ArrayUtil.copyBytesRange(serverToken,0,2,2));
		}
        // admin requests are addressed to the session
        sqlBytes = ArrayUtil.copyBytesRange(serverToken, 0, 2, 2);
        return (Object[][])GrowableByteArrayStream.readValue(finger, 0, finger.length);
    }

    public void syncConnections() {

        try {
            // The current service ids go to the server, which answers with the ones it has closed
            // and any new ones. dispatch then removes or adds registry entries, so the ids are
            // read again before each service's connections are synced.
            removeConnections( AdminRuntime.server.getIds() );
            int[] serviceIds = AdminRuntime.server.getIds();
            for (int i = 0 ; i < serviceIds.length ; i++) {
                RemoteService service =
                    AdminRuntime.server.findById(serviceIds[i]);
                if (service != null) {
                    // Services that disappeared between the two reads are skipped.
                    syncDatabase(serviceIds[i], service.getConnectionIds());
                }
            }
        } catch (Exception e) {}

    }

    public void removeConnections(int[] services) throws SQLException {
        Object[] r = (Object [])callRemoteWithArg(268435458 , (Object) services);
        if (r != null) {
            // The reply is a pair: r[0] holds closed ids and r[1] holds new rows, and either may
            // be null.
            int[] closedServiceIds = (int [])r[0];
            Object[] newServiceRows = (Object[]) r[1];
            if (closedServiceIds != null) {
                for (int i = 0; i < closedServiceIds.length; i++) {
                    // Each closed service is dispatched as -103, and each new row as -102, which
                    // adds it to the registry.
                    dispatch(-103, new int[]{closedServiceIds[i]}, null);
                }
            }
            if (newServiceRows != null) {
                for (int i = 0; i < newServiceRows.length; i++) {
                    dispatch(-102, null, newServiceRows[i]);
                }
            }
        }
    }

    public void syncDatabase(int service, int[] connections) throws SQLException {
        Object[] r =
            (Object [])callRemoteWithArg(268435459,
                                      new int[][] { { service }, connections });
        if (r != null) {
            int[] closedConnectionIds = (int [])r[0];
            Object[] newConnectionRows = (Object[]) r[1];
            if (closedConnectionIds != null) {
                for (int i = 0; i < closedConnectionIds.length; i++) {
                    dispatch(-201, new int[]{ service, closedConnectionIds[i]},
                            null );
                }
            }
            if (newConnectionRows != null) {
                for (int i = 0; i < newConnectionRows.length; i++) {
                    // Each new row's first element is its id array, which dispatch reads as the
                    // service id, the connection id and a third id passed to AdminConnection.
                    dispatch(-200,
                             (int[]) ( (Object[]) newConnectionRows[i])[0],
							 newConnectionRows[i]);
                }
            }
        }
    }

    public void sendCommand(String sql) throws SQLException {
        callRemoteWithArg(268435473, sql);
    }

    public void sendCredentials(String id, String password) throws
    SQLException {
        callRemoteWithArg(268435474,
                                  new Object[] { id, password });
    }

    public void sendMessage(String msg) throws
    SQLException {
        callRemoteWithArg(268435475, msg);
    }

//******************************************************************************
// Private methods.
//******************************************************************************

    private void dispatch(int id, int[] ids, Object row) throws SQLException {

        RemoteService service = null;

        // The first switch resolves the target service: -9999 only prints, -102 adds a service
        // from the row, and every other code looks up ids[0]. An unknown service ends dispatch
        // without any effect.
        switch(id){
        case -9999 :
            // a plain message from the server
            System.err.println(row);
            return;
        case -102:
            service = AdminRuntime.server.addFromArray((Object[])row);
            break;
        default:
            service = AdminRuntime.server.findById(ids[0]);
        }

        if (service == null) {
            return;
        }

        switch(id){
            case -102:
                return;
            case -100:
            case -101:
            case -103:
                // Service-level events keep their negative code when handed to the context.
                AdminRuntime.context.doTransaction(id, service);
                return;
            case -200 :
                ConnectionContext database =
                    new AdminConnection(ids[1], ids[2], service.getConnectionInfo(), service);
                // A new AdminConnection announces itself with code 200.
                database.doTransaction(200, database);
                return;
            case -201:
                ConnectionContext connection = service.getConnection(ids[1]);
                if (connection != null) {
                    connection.close();
                }
                return;
            case -202:
            case -203:
                connection = service.getConnection(ids[1]);
                if (connection != null) {
                    ((AdminConnection) connection).setStatus((String) row);
                    // Connection status events are fired again on the connection with the sign
                    // flipped, e.g. -202 becomes 202.
                    connection.doTransaction(-id, connection);
                }
                return;
            case -300:
                connection = service.getConnection(ids[1]);
                if (connection != null) {
                    String[] columns = (String[])row;
                    // The row's four strings become the statement's fields, and the statement is
                    // keyed by ids[2], which later -301 events use to find it.
                    AdminStatement resultSet = new AdminStatement(ids[2], columns[0], columns[1],
                            columns[2], columns[3], connection);
                    connection.doTransaction(300,
                                             resultSet);
                }
                return;
            case -301:
                connection = service.getConnection(ids[1]);
                if (connection != null) {
                    // -301 closes the statement only when both the connection and the statement
                    // are still known; codes not listed in this switch are ignored.
                    AdminStatement resultSet = ((AdminConnection) connection).getStatement(ids[2]);
                    if (resultSet!=null) {
						resultSet.close();
                    }
                }
        }

    }

}
