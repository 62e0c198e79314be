package com.valsalia.sql.common;

/**
 * What a transaction event is about: a connection (events 200, 201, 202, 203, 301) or a table the
 * connection opened (event 300). Listeners receive it through
 * {@link ConnectionProperties#doTransaction(int, Transaction)} and cast it to the type they expect.
 */
public interface Transaction {
}
