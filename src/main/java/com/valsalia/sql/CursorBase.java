package com.valsalia.sql;

/**
 * What a pending change of a row of a FileTable (ResultCursor) carries: its id, type and name,
 * the keys and values it changes, and how many keys it has.
 */
public class CursorBase {

	public int id;

	public int type;

	public String name;

	public Object[] keys;

	public Object[] values;

	public int count;
}
