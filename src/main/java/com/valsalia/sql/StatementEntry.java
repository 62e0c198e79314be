package com.valsalia.sql;

/**
 * A statement registered with a RequestQueue under its id (1 up to the queue's limit).
 */
class StatementEntry {

	protected int id;
}
