/*
 * Sends numbered commands for one request object over a RemoteChannel and returns the object
 * decoded from the reply. attach has to link the request to a channel before callRemote,
 * callRemoteWithArg or sendDescriptor is used. Each call writes a size-prefixed frame, sends it,
 * gets the matching Response through the channel by a fresh request id, and reads one object from
 * it. A reply that is an SQLException is thrown, except for command 65537. close sends command
 * 4099 and detaches, after which the accessors return null and 0.
 */
package com.valsalia.sql.remote;

import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.Response;
import com.valsalia.sql.common.CommonDescriptor;

import java.sql.SQLException;

public class RemoteRequest {

    protected byte[] sqlBytes;
    protected RemoteChannel connection;

    protected RemoteRequest(final byte[] sqlBytes) {
        this.sqlBytes = sqlBytes;
    }

    /**
     * Stores the channel before registering, so the channel already sees a linked request.
     */
    protected void attach(RemoteChannel connection) {
        this.connection = connection;
        connection.attachRequest(this);
    }

    public String getChannelUrl() {
        return connection == null ? null : connection.getUrl();
    }

    public int getSessionId() {
        return connection == null ? 0 : connection.getSessionId();
    }

    protected Object callRemote(final int command) throws SQLException {
        GrowableByteArrayStream out = connection.newBuffer();
        out.reset();// clear the buffer
        // Reserves the first 4 bytes for the frame size, which is filled in once the frame is
        // complete.
        out.setCount(4);
        // The sqlBytes length is written as one byte, so only its low 8 bits reach the frame.
        out.writeByte((byte) sqlBytes.length);
        out.write(sqlBytes);
        final int requestId = RemoteChannel.nextRequestId();
        out.writeInt(requestId);
        out.writeInt(command);
        // The size prefix counts the whole frame, including itself: with 10 sqlBytes and 4-byte
        // ints that is 4+1+10+4+4 = 23.
        out.setInt(0, out.size());
        try {
            connection.send(out.getBuffer(), out.size());
        } finally {
            // The buffer is returned to the channel whether or not send throws.
            connection.release(out);
        }
        Response response = connection.sendRequest(this, requestId, command);
        try {
            Object obj = response.data.readObject();
            // this command hands a returned SQLException back as its result instead of throwing it
            if (command == 65537) {
                return obj;
            }
            if (obj instanceof SQLException) {
                throw (SQLException) obj;
            }
            return obj;
        } finally {
            connection.release(response.data);
        }
    }

    /**
     * Builds the same frame as callRemote, with arg written as an object after the command.
     */
    protected Object callRemoteWithArg(final int command, final Object arg) throws SQLException {
        GrowableByteArrayStream out = connection.newBuffer();
        out.reset();// clear the buffer
        out.setCount(4);
        out.writeByte((byte) sqlBytes.length);
        out.write(sqlBytes);
        final int requestId = RemoteChannel.nextRequestId();
        out.writeInt(requestId);
        out.writeInt(command);
        out.writeObject(arg);
        out.setInt(0, out.size());
        try {
            connection.send(out.getBuffer(), out.size());
        } finally {
            connection.release(out);
        }
        Response response = connection.sendRequest(this, requestId, command);
        try {
            Object obj = response.data.readObject();
            // this command hands a returned SQLException back as its result instead of throwing it
            if (command == 65537) {
                return obj;
            }
            if (obj instanceof SQLException) {
                throw (SQLException) obj;
            }
            return obj;
        } finally {
            connection.release(response.data);
        }
    }

    protected void finalize() {
        close();
    }

    /**
     * Runs at most once: the finally block unregisters and nulls connection even when command 4099
     * fails, because the return in the catch still passes through finally.
     */
    protected void close() {
        if (connection != null) {
            try {
                callRemote(4099);
            } catch (final SQLException e) {
                return;
            } finally {
                if (connection != null) {
                    connection.unregisterRequest(this);
                    connection = null;
                }
            }
        }
    }

    /**
     * Sends the descriptor frame without reading any reply.
     */
    public void sendDescriptor(final CommonDescriptor commonDescriptor) throws SQLException {
        GrowableByteArrayStream out = connection.newBuffer();
        try {
            CommonDescriptor.writeDescriptor(out, commonDescriptor.type, commonDescriptor.ids, commonDescriptor.value);
            connection.send(out.getBuffer(), out.size());
        } finally {
            connection.release(out);
        }
    }

}
