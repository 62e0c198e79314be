package com.valsalia.sql.common;

import java.sql.SQLException;

/**
 * SQL type declarations as written in DDL text.
 */
public final class TypeNames {

	private TypeNames() {
	}

	/**
	 * @return the type name of the code (SqlTypeUtil names it), followed by " UNSIGNED" for an
	 *         unsigned column; an unnamed code throws
	 */
	public static String getTypeDeclaration(int type, boolean unsigned) throws SQLException {
		String name = SqlTypeUtil.getTypeDeclaration(type, false);
		return unsigned ? name + " UNSIGNED" : name;
	}
}
