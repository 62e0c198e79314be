package com.valsalia.sql;

/**
 * What a pending change of a record (LobHandle) carries: the change's id, its type, the record's
 * position and key, its new value and the connection it was made on.
 */
public class LobLocator {

	public int id;

	public int type;

	public int position;

	public byte[] key;

	public byte[] value;

	public String connectionKey;
}
