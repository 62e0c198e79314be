/*
 * Runs one request on its own thread through the RequestProcessor, replying with an error for that
 * same request when processing throws SQLException.
 */
package com.valsalia.sql.server;

import java.sql.SQLException;

/**
 * <p>在单独线程中处理请求</p>
 *
 */
public class RequestTask implements Runnable {

    RequestProcessor owner;
    Request request;

    public RequestTask(RequestProcessor server, Request rc) {
        this.owner = server;
        this.request = rc;
        owner.server.owner.connectionPool.add(this);
    }

    public final void run() {
        try {
            owner.processRequest(request);
        } catch (SQLException e) {
            owner.replyError(request, e);
        }
    }
}
