package com.valsalia.sql;

/**
 * A statement of a RequestQueue that has been queued and has not finished yet.
 */
class PendingStatement {
}
