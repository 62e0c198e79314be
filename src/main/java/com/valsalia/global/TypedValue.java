package com.valsalia.global;

/**
 * A value that declares its own java.sql.Types code.
 */
public interface TypedValue {

	int getSqlType();
}
