package com.valsalia.global;

import java.sql.SQLException;

// A LOB held in memory whose content can be replaced; index 1 replaces the whole data.
public interface LobValue {

	public void setObject(int parameterIndex, Object value) throws SQLException;
}
