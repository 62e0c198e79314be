package com.valsalia.sql;

import com.valsalia.global.SQLState;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The parameters of a prepared statement. Parameters are untyped until a value is set, so each
 * is reported as an input parameter of type OTHER that takes any Java object.
 */
public class HxttParameterMetaData implements ParameterMetaData, java.io.Serializable {

	/** The name of each parameter, null for an unnamed one. */
	private final String[] names;

	protected HxttParameterMetaData(String[] names) {
		this.names = names;
	}

	private int check(int param) throws SQLException {
		if (param < 1 || param > names.length) {
			throw SQLState.SQLException("An invalid parameter index " + param + ": the statement has " + names.length
					+ " parameters.", 139299);
		}
		return param - 1;
	}

	/**
	 * @return the name of a named parameter, else "?" and its number (1-based)
	 */
	public String getParameterName(int param) throws SQLException {
		String name = names[check(param)];
		return name != null ? name : "?" + param;
	}

	public int getParameterCount() throws SQLException {
		return names.length;
	}

	public int isNullable(int param) throws SQLException {
		check(param);
		return parameterNullableUnknown;
	}

	public boolean isSigned(int param) throws SQLException {
		check(param);
		return false;
	}

	public int getPrecision(int param) throws SQLException {
		check(param);
		return 0;
	}

	public int getScale(int param) throws SQLException {
		check(param);
		return 0;
	}

	public int getParameterType(int param) throws SQLException {
		check(param);
		return Types.OTHER;
	}

	public String getParameterTypeName(int param) throws SQLException {
		check(param);
		return "OTHER";
	}

	public String getParameterClassName(int param) throws SQLException {
		check(param);
		return "java.lang.Object";
	}

	public int getParameterMode(int param) throws SQLException {
		check(param);
		return parameterModeIn;
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw SQLState.SQLException("Not a wrapper for " + iface.getName(), SQLState.C_Feature_Not_Supported);
	}
}
