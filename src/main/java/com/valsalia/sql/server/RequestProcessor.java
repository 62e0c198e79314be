/*
 * Serves one ChannelServer's work from two queues on the thread that runs it. server.invokeRequest
 * maps each client request to the object it targets. That object is executed, and the result goes
 * back through reply, which frames it with writeResponse and sends it on the request's channel;
 * some requests are instead handed to a RequestTask. The second queue carries admin command
 * buffers, which dispatchCommand turns into service start, stop, add, remove and close actions,
 * and error descriptors that sendError broadcasts. Items there are taken before any further
 * request.
 */
package com.valsalia.sql.server;

import com.valsalia.global.ByteConverter;
import com.valsalia.global.GrowableByteArrayStream;
import com.valsalia.global.LobState;
import com.valsalia.global.SQLState;
import com.valsalia.sql.AbstractConnection;
import com.valsalia.sql.CallInterface;
import com.valsalia.sql.ExtendedResultSet;
import com.valsalia.sql.ResultStatement;
import com.valsalia.sql.PreparedStatementImpl;
import com.valsalia.sql.admin.AdminInterface;
import com.valsalia.sql.common.AbstractResultSet;
import com.valsalia.sql.common.CommonDescriptor;
import com.valsalia.sql.common.DetachedResultSet;
import com.valsalia.sql.common.Protocol;
import com.valsalia.sql.common.RemoteChannel;
import com.valsalia.sql.common.RemoteService;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

public class RequestProcessor implements Runnable {
    /**
     * Holds Request objects from enqueueRequest; additions and polls lock on the queue itself.
     */
    private LobState requestQueue = new LobState();

    /**
     * Holds admin command buffers and CommonDescriptor errors, not client replies; run tells them
     * apart with instanceof, and anything that is not a buffer is cast to CommonDescriptor.
     */
    private LobState replyQueue = new LobState();

    protected ChannelServer server;

    /**
     * Checked once per loop pass of run; once set, run finishes its pass, empties both queues and
     * returns.
     */
    private boolean stopped = false;

    protected void enqueueRequest(Request r) {
        synchronized (requestQueue) {
            requestQueue.add(r);
        }
    }

    /**
     * The processor takes ownership of the buffer: run hands it to the owner's buffer pool after
     * dispatching, so the caller must not reuse it.
     */
    protected void enqueueResponse(GrowableByteArrayStream buffer) {
        synchronized (replyQueue) {
            replyQueue.add(buffer);
        }
    }

    /**
     * run sends errors queued here through sendError, which drops them when the server has no
     * sessions.
     */
    protected void enqueueError(CommonDescriptor error) {
        synchronized (replyQueue) {
            replyQueue.add(error);
        }
    }

    protected RequestProcessor(ChannelServer s) {
        // Registers in the owning registry's connectionPool, whose size run checks before handing
        // a request to a RequestTask.
        this.server = s;
        server.owner.connectionPool.register(this);
    }

    protected void finalize() throws SQLException {
        stop();
        requestQueue = null;
        replyQueue = null;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }

    /**
     * A pass that finds an item in the second queue handles that one item and starts over, so
     * requests are taken only once that queue is empty; at most one request is handled per pass.
     */
    public final void run() {
        while (!stopped) {
            Object output = null;
            synchronized (replyQueue) {
                if (replyQueue.size() > 0) {
                    output = replyQueue.poll();
                }
            }
            if (output != null) {
                if (output instanceof GrowableByteArrayStream) {
                    GrowableByteArrayStream buffer = (GrowableByteArrayStream) output;
                    try {
                        this.dispatchCommand(buffer);
                    } catch (Exception e) {
                        // A failed command becomes an error of type 9999, queued so a later pass
                        // sends it to the sessions; the buffer still goes back to the pool in
                        // finally.
                        this.enqueueError(new CommonDescriptor(9999, null, e));
                        System.err.println(e);
                    } finally {
                        server.owner.returnBuffer(buffer);
                    }
                } else {
                    try {
                        sendError((CommonDescriptor) output);
                    } catch (SQLException e) {
                        System.err.println(e);
                    }
                }
                continue;
            }

            Request r = null;
            synchronized (requestQueue) {
                if (requestQueue.size() > 0) {
                    r = (Request) requestQueue.poll();
                }
            }
            if (r != null) {
                // A request goes to a RequestTask only when it is neither a control nor a
                // restricted command, its connection has no open transaction, more work is already
                // queued and the pool holds at most 600 entries. Anything else is processed on
                // this thread, and an SQLException from it is sent back as the reply.
                if (!Protocol.isControl(r.command) && !hasOpenTransaction(r)
                        && !Protocol.isRestricted(r.command)
                        && requestQueue.size() + replyQueue.size() > 0 && server.owner.connectionPool.size() <= 600) {
                    new RequestTask(this, r);
                } else {
                    try {
                        processRequest(r);
                    } catch (SQLException e) {
                        replyError(r, e);
                    }
                }
            }
            // Sleeps 1 ms only when both queues are empty, so a backlog is worked without pause.
            if (requestQueue.size() + replyQueue.size() <= 0) {
                try {
                    Thread.sleep(1);
                } catch (java.lang.InterruptedException ie) {
                }
            }
        }
        // After the loop ends, queued requests and errors are discarded unsent.
        requestQueue.clear();
        replyQueue.clear();
    }

    /** Sends the error as the reply to the request, so the client does not wait for one. */
    void replyError(Request r, SQLException e) {
        try {
            // A failure while sending is only printed, as this is already the error path for the
            // request.
            reply(r, e);
        } catch (Exception e2) {
            System.err.println(e2);
        }
    }

    /** Writes output as the reply to the request and sends it. */
    private void reply(Request r, Object output) throws SQLException {
        GrowableByteArrayStream buffer = server.owner.borrowBuffer();
        try {
            writeResponse(r, output, buffer);
            r.channel.dispatchData(buffer.getBuffer(), 0, buffer.size());
        } finally {
            // The buffer goes back to the pool even when writing or sending fails.
            server.owner.returnBuffer(buffer);
        }
    }

    /**
     * Counts as open when the target's connection has auto-commit off. A target without a
     * connection gives false, and a failing getAutoCommit gives true, so such requests are
     * processed inline rather than handed off.
     */
    private boolean hasOpenTransaction(Request r) {
        Connection con = getConnection(r);
        try {
            return !(con == null || con.getAutoCommit());
        } catch (SQLException e) {
            return true;
        }
    }

    /**
     * Walks from the request's target to its connection: the connection itself, a statement's
     * connection, or a result set's statement's connection. Any failure on the way, a result set
     * without a statement included, gives null, as does any other kind of target.
     */
    private Connection getConnection(Request r) {
        Object object = server.invokeRequest(r);
        Connection con = null;
        if (object != null) {
            if (object instanceof AbstractConnection) {
                con = (AbstractConnection) object;
            } else if (object instanceof ResultStatement) {
                try {
                    con = ((ResultStatement) object).getConnection();
                } catch (SQLException e) {
                    return null;
                }
            } else if (object instanceof AbstractResultSet) {
                try {
                    con = ((AbstractResultSet) object).getStatement().getConnection();
                } catch (NullPointerException npe) {
                    return null;
                } catch (SQLException e2) {
                    return null;
                }
            }
        }
        return con;
    }

    /**
     * Returns a copy of b four bytes longer, with ByteConverter writing v at its end; an 8-byte b
     * gives 12 bytes with v at offset 8. Callers use it to extend a request's target by a new id.
     */
    private byte[] appendInt(byte[] b, int v) {
        byte[] inb = new byte[b.length + 4];
        System.arraycopy(b, 0, inb, 0, b.length);
        ByteConverter.writeInt(v, inb, b.length, 4);
        return inb;
    }

    /**
     * Executes the target, or builds the closed-target answer when invokeRequest finds nothing,
     * then reshapes some results by command before replying. An SQLException from the reshaping or
     * the reply reaches the caller, and run sends it back as the reply.
     */
    protected void processRequest(Request r) throws SQLException {
        Object input = server.invokeRequest(r);
        Object output = null;
        if (input == null) {
            output = buildClosedError(r);
        } else {
            output = executeRequest(r.command, r.buffer, input);
        }
        switch (r.command) {
            // For command 8193 a returned statement is replaced by the target extended with its
            // statement id.
            case 8193:
                if (output instanceof ResultStatement) {
                    ResultStatement st = (ResultStatement) output;
                    output = appendInt(r.target, st.getStatementId());
                }
                break;
            // For 8194 a prepared statement is replaced by the extended target plus its parameter
            // count in a one-element int array.
            case 8194:
                if (output instanceof PreparedStatementImpl) {
                    PreparedStatementImpl pst = (PreparedStatementImpl) output;
                    output = new Object[] { appendInt(r.target, pst.getStatementId()), new int[] { pst.getParameterCount() } };
                }
                break;
            case 8261:
                // 8261 uses the same form, but only for a result that is both a
                // PreparedStatementImpl and a CallableStatement; any other output, an SQLException
                // included, is sent as is.
                if (!(output instanceof PreparedStatementImpl && output instanceof CallableStatement)) {
                    break;
                }
                PreparedStatementImpl pst = (PreparedStatementImpl) output;
                output = new Object[] { appendInt(r.target, pst.getStatementId()), new int[] { pst.getParameterCount() } };
                break;
            case 16385:
            case 16386:
                // For 16385 and 16386 an array result is rewritten in place, each result set in it
                // replaced by what wrapStatement makes of it.
                if (output instanceof Object[]) {
                    Object[] oa = (Object[]) output;
                    if (oa != null) {
                        for (int i = 0; i < oa.length; i++) {
                            if (oa[i] instanceof AbstractResultSet) {
                                oa[i] = wrapStatement(r, (AbstractResultSet) oa[i]);
                            }
                        }
                    }
                }
                break;
            case 28673:
                // For 28673 a single result set is wrapped the same way.
                if (output instanceof AbstractResultSet) {
                    output = wrapStatement(r, (AbstractResultSet) output);
                }
                break;
            default:
                break;
        }

        reply(r, output);
    }

    /**
     * A DetachedResultSet goes as is. An ExtendedResultSet with a cached result is closed and the
     * cached result sent instead. Any other result set becomes a four-element array: the target
     * extended by the row count, the column infos, the table name (null unless ExtendedResultSet)
     * and the concurrency in a one-element int array.
     */
    private Object wrapStatement(Request r, AbstractResultSet arc) throws SQLException {
        Object output = null;
        if (arc instanceof DetachedResultSet) {
            output = arc;
        } else {
            Object cachedResult = null;
            if (arc instanceof ExtendedResultSet) {
                cachedResult = ((ExtendedResultSet) arc).getCachedResult();
            }
            if (cachedResult != null) {
                arc.close();
                output = cachedResult;
            } else {
                String tableName = null;
                if (arc instanceof ExtendedResultSet)
                    tableName = ((ExtendedResultSet) arc).getTableName();
                output = new Object[] { appendInt(r.target, arc.getRowCount()), arc.getColumnInfos(), tableName,
                        new int[] { arc.getConcurrency() } };
            }
        }
        return output;
    }

    /**
     * Frames one reply as a four-byte length slot, one byte of target length, the target bytes,
     * the sequence, the command and then the serialized output. For an 8-byte target the header
     * takes 4 + 1 + 8 + 4 + 4 = 21 bytes before the object.
     */
    protected static void writeResponse(Request req, Object output, GrowableByteArrayStream buffer) {
        buffer.reset();
        // reserve for length
        buffer.setCount(4);

        buffer.writeByte((byte) req.target.length);
        buffer.write(req.target);

        buffer.writeInt(req.sequence);
        buffer.writeInt(req.command);
        try {
            buffer.writeObject(output);
        } catch (SQLException se) {
            try {
                buffer.writeObject(se);
            } catch (SQLException se2) {
            }
        }
        // Writes the final size, header included, into the four bytes reserved at the start.
        buffer.setInt(0, buffer.size());
    }

    /**
     * Reads the command from the first four bytes and decodes the rest as one value. For 100, 101,
     * 103, 200 and 201 that value is an int array whose first element is a service id; for 102 it
     * is an array whose second element is the row addFromArray expects. Unknown commands are
     * ignored. An unknown id makes the id-based commands do nothing, 103 included, since
     * removeConnection returns at once on null.
     */
    protected void dispatchCommand(GrowableByteArrayStream buffer) throws SQLException {
        int command = buffer.readInt(0);
        Object message = GrowableByteArrayStream.readValue(buffer.getBuffer(), 4, buffer.size() - 4);
        switch (command) {
            case 100: {
                int[] data = (int[]) message;
                RemoteService rn = server.owner.findById(data[0]);
                if (rn != null) {
                    rn.start();
                }
                break;
            }
            case 101: {
                int[] data = (int[]) message;
                RemoteService rn = server.owner.findById(data[0]);
                if (rn != null) {
                    rn.stop();
                }
                break;
            }
            case 102: {
                Object[] data = (Object[]) message;
                data = (Object[]) data[1];
                server.owner.addFromArray(data);
                break;
            }
            case 103: {
                int[] data = (int[]) message;
                RemoteService rn = server.owner.findById(data[0]);
                server.owner.removeConnection(rn);
                break;
            }
            case 200: {
                int[] data = (int[]) message;
                RemoteService rn = server.owner.findById(data[0]);
                if (rn != null)
                    java.sql.DriverManager.getConnection(rn.getUrl()).close();
                break;
            }
            case 201: {
                int[] data = (int[]) message;
                RemoteService rn = server.owner.findById(data[0]);
                if (rn != null) {
                    // The second element picks the channel within that service.
                    RemoteChannel channel = rn.getChannel(data[1]);
                    if (channel != null) {
                        channel.close();
                    }
                }
                break;
            }
        }
    }

    /**
     * Sends the error only when the server has sessions, with its type negated, so 9999 goes out
     * as -9999; otherwise the error is dropped.
     */
    private void sendError(CommonDescriptor error) throws SQLException {
        if (server.hasSessions()) {
            GrowableByteArrayStream buffer = server.owner.borrowBuffer();
            try {
                CommonDescriptor.writeError(buffer, -error.type, error.ids, error.value);
                server.dispatchData(buffer.getBuffer(), 0, buffer.size());
            } finally {
                server.owner.returnBuffer(buffer);
            }
        }
    }

    /**
     * Routes by target type to the matching CallInterface.response overload; any other target uses
     * the overload without one. A Stoppable goes to AdminInterface, except for 4099, which shuts
     * it down and yields null.
     */
    private static Object executeRequest(int code, GrowableByteArrayStream request, Object input) {
        Object output = null;
        try {
            if (input instanceof AbstractConnection) {
                AbstractConnection conn = (AbstractConnection) input;
                output = CallInterface.response(code, request, conn);
            } else if (input instanceof ResultStatement) {
                ResultStatement stmt = (ResultStatement) input;
                output = CallInterface.response(code, request, stmt);
            } else if (input instanceof AbstractResultSet) {
                AbstractResultSet rset = (AbstractResultSet) input;
                output = CallInterface.response(code, request, rset);
            } else if (input instanceof Stoppable) {
                Stoppable stoppable = (Stoppable) input;
                if (code == 4099) {
                    stoppable.shutdown();
                } else {
                    output = AdminInterface.response(code, request);
                }
            } else {
                output = CallInterface.response(code, request);
            }
        } catch (SQLException se) {
            // A failure becomes the result itself, so the client receives the SQLException as its
            // reply body. The service behind the target also records it and gets transaction
            // action 9999; any problem reaching that service is ignored, so the original error
            // still goes back.
            output = se;
            try {
                AbstractConnection connection = null;
                if (input instanceof AbstractConnection) {
                    connection = (AbstractConnection) input;
                } else if (input instanceof ResultStatement) {
                    connection = (AbstractConnection) ((ResultStatement) input).getConnection();
                } else if (input instanceof AbstractResultSet) {
                    connection = (AbstractConnection) ((ResultStatement) ((AbstractResultSet) input).getStatement()).getConnection();
                }
                if (connection != null) {
                    RemoteService service = connection.getRemoteService();
                    service.recordError(se);
                    service.getTransactionHandler().doTransaction(9999, service);
                }
            } catch (Exception e) {
            }
        }

        return output;
    }

    /**
     * Builds the answer for a request whose target is gone: 4099 gets a null result, 4100 TRUE,
     * and anything else an exception naming the target kind by target length. A 2-byte target
     * reads control, 0 to 4 bytes otherwise server, 8 connection, 12 statement and 16 resultSet.
     */
    protected static Object buildClosedError(Request input) {
        if (input.command == 4099) {
            return null;
        }
        if (input.command == 4100) {
            return Boolean.TRUE;
        }
        String address;
        if (input.target.length == 2) {
            address = "control";
        } else if (input.target.length <= 4) {
            address = "server";
        } else if (input.target.length <= 8) {
            address = "connection";
        } else if (input.target.length <= 12) {
            address = "statement";
        } else {
            address = "resultSet";
        }
        return SQLState.SQLException("Remote " + address + " has been closed.", 393216);
    }
}
