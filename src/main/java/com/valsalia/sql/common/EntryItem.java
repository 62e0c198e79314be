package com.valsalia.sql.common;

/**
 * A table a connection opened (events 300 and 301).
 */
public interface EntryItem extends TransactionSource {

	int getId();

	ConnectionItem getParent();

	String getName();

	String getTypeName();

	String getValue();

	String getRemark();
}
