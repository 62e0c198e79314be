/*
 * Cursor over a scrollable result set's backend that records a position, size, key and value
 * bytes, a type, an id and a connection key. It forwards each cursor call to owner.backend(),
 * passing itself or its size and id.
 */
package com.valsalia.sql;

import java.sql.SQLException;

public class LobHandle extends LobLocator implements Cursor {

	public int size;
	public ScrollableResultSet owner;

	public LobHandle(ScrollableResultSet owner, int pos, int size, byte[] key, byte[] value, int type_, int id_,
			String connKey) {
		this.owner = owner;
		this.position = pos;
		this.size = size;
		this.key = key;
		this.value = value;
		this.type = type_;
		// The id is stored offset by 2000, so an id_ of 5 is kept, and passed to lookup, as 2005.
		this.id = id_ + 2000;
		this.connectionKey = connKey;
	}

	public void setKeepOpen(boolean keep) throws SQLException {
		owner.backend().deleteRecord(this, keep);
	}

	public void closeCursor() throws SQLException {
		owner.backend().updateRecord(this);
	}

	// Cursor implementation
	public boolean advance() throws SQLException {
		return owner.backend().insertRecord(this);
	}

	public boolean containsKey(Object obj) throws SQLException {
		// A non-positive size answers false without asking the backend.
		if (size <= 0)
			return false;
		Object ret = owner.backend().lookup(obj, size, false, id);

		return ret != null;
	}

	public void updateValue(Object val) throws SQLException {
		owner.backend().updateValue(val, size);
	}
}
