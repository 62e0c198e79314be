package com.valsalia.sql;

/**
 * What a pending change of a row of a FileTable (ResultCursor) carries: its id, type and name,
 * the keys and values it changes, and how many keys it has. Its transaction releases it when a
 * commit ends (PrepareCallback).
 */
public abstract class CursorBase extends PrepareCallback {

	public int id;

	public int type;

	public String name;

	public Object[] keys;

	public Object[] values;

	public int count;
}
