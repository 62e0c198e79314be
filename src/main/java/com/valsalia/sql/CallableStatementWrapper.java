/*
 * Wraps a driver's CallableStatement so that each method here, from registering OUT parameters
 * through setting named inputs to reading results by index or name, forwards straight to the
 * delegate. Every method follows one pattern: a SQLException from the delegate is first passed to
 * the inherited handleError and then rethrown as the same object. Indexed setters and execution
 * come from PreparedStatementWrapper, which receives the same delegate and owning
 * ConnectionWrapper. This class adds the CallableStatement-only methods.
 */
package com.valsalia.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.sql.SQLXML;
import java.sql.RowId;
import java.sql.NClob;

public class CallableStatementWrapper extends PreparedStatementWrapper implements
		CallableStatement {
	/**
	 * Kept with its CallableStatement type so the callable-only methods below can reach the driver
	 * without a cast. The superclass is handed the same object.
	 */
	private CallableStatement delegate;

	public CallableStatementWrapper(CallableStatement _delegate, ConnectionWrapper _owner) {
		super(_delegate, _owner);
		// Assigns the inherited owner field directly as well as passing it to super, so owner
		// holds _owner whatever the superclass constructor does with it.
		owner     = _owner;
		delegate  = _delegate;
	}

	/**
	 * The map links SQL user-defined type names to Java classes, and the driver uses it to
	 * custom-map the OUT value at pos.
	 */
	public Object getObject(int pos, Map map) throws SQLException {
		try {
		return delegate.getObject(pos, map);
		} catch (SQLException e) {
			handleError(e);
			// Rethrowing e itself keeps the driver's SQLState, error code and stack trace for the
			// caller. Every method below repeats this step.
			throw e;
		}
	}

	/**
	 * pos is 1-based as in JDBC, and the value read is an OUT parameter that was registered before
	 * execution.
	 */
	public Object getObject(int pos) throws SQLException {
		try {
		return delegate.getObject(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * For SQL NULL, this and the other primitive getters return false or zero, so only wasNull
	 * tells a real zero from a NULL.
	 */
	public boolean getBoolean(int pos) throws SQLException {
		try {
		return delegate.getBoolean(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public byte getByte(int pos) throws SQLException {
		try {
		return delegate.getByte(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public short getShort(int pos) throws SQLException {
		try {
		return delegate.getShort(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public int getInt(int pos) throws SQLException {
		try {
		return delegate.getInt(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public long getLong(int pos) throws SQLException {
		try {
		return delegate.getLong(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public float getFloat(int pos) throws SQLException {
		try {
		return delegate.getFloat(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public double getDouble(int pos) throws SQLException {
		try {
		return delegate.getDouble(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public byte[] getBytes(int pos) throws SQLException {
		try {
		return delegate.getBytes(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * Unlike the primitive getters, this returns null for SQL NULL.
	 */
	public String getString(int pos) throws SQLException {
		try {
		return delegate.getString(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Ref getRef(int pos) throws SQLException {
		try {
		return delegate.getRef(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Time getTime(int pos) throws SQLException {
		try {
		return delegate.getTime(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * The Calendar supplies the time zone the driver uses to build the Time when the database
	 * stores none. The wrapper passes it on untouched.
	 */
	public Time getTime(int pos, Calendar cal) throws SQLException {
		try {
		return delegate.getTime(pos, cal);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * Without a Calendar, the driver uses the JVM's default time zone to build the Date.
	 */
	public Date getDate(int pos) throws SQLException {
		try {
		return delegate.getDate(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Date getDate(int pos, Calendar cal) throws SQLException {
		try {
		return delegate.getDate(pos, cal);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * Must be called for each OUT parameter before the statement runs, so the driver knows which
	 * SQL type to read back. sqlType is a java.sql.Types code.
	 */
	public void registerOutParameter(int pos, int sqlType) throws SQLException {
		try {
			delegate.registerOutParameter(pos, sqlType);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * typeName names a user-defined or REF type, for which a Types code alone is not enough.
	 */
	public void registerOutParameter(int pos, int sqlType, String typeName) throws SQLException {
		try {
			delegate.registerOutParameter(pos, sqlType, typeName);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * scale is the number of digits after the decimal point and matters for DECIMAL and NUMERIC
	 * results.
	 */
	public void registerOutParameter(int pos, int sqlType, int scale) throws SQLException {
		try {
			delegate.registerOutParameter(pos, sqlType, scale);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * Reports on the last OUT parameter read through any getter of this wrapper, since all of them
	 * read from the same delegate. Call it only after a read.
	 */
	public boolean wasNull() throws SQLException {
		try {
		return delegate.wasNull();
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * scale asks the driver for that many digits to the right of the decimal point. The
	 * one-argument form below returns the value at its full precision instead.
	 */
	public BigDecimal getBigDecimal(int pos, int scale) throws SQLException {
		try {
		return delegate.getBigDecimal(pos, scale);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public BigDecimal getBigDecimal(int pos) throws SQLException {
		try {
		return delegate.getBigDecimal(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Timestamp getTimestamp(int pos, Calendar cal) throws SQLException {
		try {
		return delegate.getTimestamp(pos, cal);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Timestamp getTimestamp(int pos) throws SQLException {
		try {
		return delegate.getTimestamp(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * The Blob is returned unwrapped, so later calls on it go straight to the driver and their
	 * errors skip handleError. The same holds for the Clob, Array, NClob, SQLXML and Reader
	 * results.
	 */
	public Blob getBlob(int pos) throws SQLException {
		try {
		return delegate.getBlob(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Clob getClob(int pos) throws SQLException {
		try {
		return delegate.getClob(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Array getArray(int pos) throws SQLException {
		try {
		return delegate.getArray(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * The String overloads look parameters up by name instead of by 1-based index. The argument
	 * here is still called pos, but it holds the parameter name.
	 */
	public BigDecimal getBigDecimal(String pos) throws SQLException {
		try {
		return delegate.getBigDecimal(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Array getArray(String pos) throws SQLException {
		try {
		return delegate.getArray(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Blob getBlob(String pos) throws SQLException {
		try {
		return delegate.getBlob(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public boolean getBoolean(String pos) throws SQLException {
		try {
		return delegate.getBoolean(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public byte getByte(String pos) throws SQLException {
		try {
		return delegate.getByte(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public byte[] getBytes(String pos) throws SQLException {
		try {
		return delegate.getBytes(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Clob getClob(String pos) throws SQLException {
		try {
		return delegate.getClob(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Date getDate(String pos, Calendar cal) throws SQLException {
		try {
		return delegate.getDate(pos, cal);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Date getDate(String pos) throws SQLException {
		try {
		return delegate.getDate(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public double getDouble(String pos) throws SQLException {
		try {
		return delegate.getDouble(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * The argument named cal is the type map, not a Calendar, and it goes to the delegate in the
	 * map position.
	 */
	public Object getObject(String pos, Map cal) throws SQLException {
		try {
		return delegate.getObject(pos, cal);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Object getObject(String pos) throws SQLException {
		try {
		return delegate.getObject(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Ref getRef(String pos) throws SQLException {
		try {
		return delegate.getRef(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public short getShort(String pos) throws SQLException {
		try {
		return delegate.getShort(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public String getString(String pos) throws SQLException {
		try {
		return delegate.getString(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Time getTime(String pos, Calendar cal) throws SQLException {
		try {
		return delegate.getTime(pos, cal);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}


	public Time getTime(String pos) throws SQLException {
		try {
		return delegate.getTime(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}
    /**
     * The driver returns a java.net.URL for a DATALINK parameter and throws when the value is not
     * a well-formed URL. That exception passes through handleError like any other.
     */
    public URL getURL(String name) throws SQLException {
		try {
			return delegate.getURL(name);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    public URL getURL(int pos) throws SQLException {
		try {
			return delegate.getURL(pos);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }

    /**
     * The named setters fill IN parameters by their declared names, so the names must match those
     * of the called procedure.
     */
    public void setBoolean(String name, boolean value) throws SQLException {
		try {
			 delegate.setBoolean(name, value);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    public void setByte(String name, byte value) throws SQLException {
		try {
			 delegate.setByte(name, value);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    public void setShort(String name, short value) throws SQLException {
		try {
			 delegate.setShort(name, value);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    public void setInt(String name, int value) throws SQLException {
		try {
			 delegate.setInt(name, value);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    public void setLong(String name, long value) throws SQLException {
		try {
			 delegate.setLong(name, value);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    public void setFloat(String name, float value) throws SQLException {
		try {
			 delegate.setFloat(name, value);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    public void setDouble(String name, double value) throws SQLException {
		try {
			 delegate.setDouble(name, value);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    public void setURL(String name, URL value) throws SQLException {
		try {
			 delegate.setURL(name, value);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    public void setURL(int pos, URL value) throws SQLException {
		try {
			 delegate.setURL(pos, value);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }

    public void setTime(String name, Time value, Calendar cal) throws SQLException {
		try {
			 delegate.setTime(name, value, cal);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    public void setTime(String name, Time value) throws SQLException {
		try {
			 delegate.setTime(name, value);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    /**
     * sqlType is the java.sql.Types code of the parameter, and the driver sends SQL NULL for it.
     */
    public void setNull(String name, int sqlType) throws SQLException {
		try {
			 delegate.setNull(name, sqlType);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    public void setNull(String name, int sqlType, String typeName) throws SQLException {
		try {
			 delegate.setNull(name, sqlType, typeName);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    /**
     * A null value is passed to the driver as is; the wrapper makes no checks of its own.
     */
    public void setBigDecimal(String name, BigDecimal value) throws SQLException {
		try {
			 delegate.setBigDecimal(name, value);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    public void setString(String name, String value) throws SQLException {
		try {
			 delegate.setString(name, value);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    public void setBytes(String name, byte[] value) throws SQLException {
		try {
			 delegate.setBytes(name, value);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }

    public void setDate(String name, Date value) throws SQLException {
		try {
			 delegate.setDate(name, value);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    public void setDate(String name, Date value, Calendar cal) throws SQLException {
		try {
			 delegate.setDate(name, value, cal);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }

    public void setTimestamp(String name, Timestamp value) throws SQLException {
		try {
			 delegate.setTimestamp(name, value);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    public void setTimestamp(String name, Timestamp value, Calendar cal) throws SQLException {
		try {
			 delegate.setTimestamp(name, value, cal);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    /**
     * The driver may read the stream only when the statement runs, so it must stay open and unread
     * until then.
     */
    public void setAsciiStream(String name, InputStream stream, int length) throws SQLException {
		try {
			 delegate.setAsciiStream(name, stream, length);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    public void setBinaryStream(String name, InputStream stream, int length) throws SQLException {
		try {
			 delegate.setBinaryStream(name, stream, length);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    /**
     * targetType is a java.sql.Types code, and the driver converts value to that SQL type before
     * sending it.
     */
    public void setObject(String name, Object value, int targetType) throws SQLException {
		try {
			 delegate.setObject(name, value, targetType);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    /**
     * Without a target type, the driver picks the SQL type from the value's Java class.
     */
    public void setObject(String name, Object value) throws SQLException {
		try {
			 delegate.setObject(name, value);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    /**
     * scale gives the digits after the decimal point for DECIMAL and NUMERIC targets, and gives
     * the data length for InputStream and Reader values.
     */
    public void setObject(String name, Object value, int targetType, int scale) throws SQLException {
		try {
			 delegate.setObject(name, value, targetType, scale);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    public void setCharacterStream(String name, Reader reader, int length) throws SQLException {
		try {
			 delegate.setCharacterStream(name, reader, length);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }

    /**
     * These are named versions of the OUT registrations above, and each must also come before the
     * statement runs.
     */
    public void registerOutParameter(String name, int sqlType, String typeName) throws SQLException {
		try {
			 delegate.registerOutParameter(name, sqlType, typeName);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    public void registerOutParameter(String name, int sqlType, int scale) throws SQLException {
		try {
			 delegate.registerOutParameter(name, sqlType, scale);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }
    public void registerOutParameter(String name, int sqlType) throws SQLException {
		try {
			 delegate.registerOutParameter(name, sqlType);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }

    public Timestamp getTimestamp(String name) throws SQLException {
		try {
			 return delegate.getTimestamp(name);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }

    public Timestamp getTimestamp(String name, Calendar cal) throws SQLException {
		try {
			 return delegate.getTimestamp(name, cal);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }


    /**
     * Like the indexed getInt, this gives 0 for SQL NULL, so check wasNull afterwards.
     */
    public int getInt(String name) throws SQLException {
		try {
			 return delegate.getInt(name);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }

    public long getLong(String name) throws SQLException {
		try {
			 return delegate.getLong(name);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }

    public float getFloat(String name) throws SQLException {
		try {
			 return delegate.getFloat(name);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
    }

	// JDBC 4

	public Reader getCharacterStream(String x) throws SQLException {
		// Returns a Reader over a character OUT value. Errors raised while reading the Reader
		// later come from the driver's object and do not pass through handleError.
		try {
			return delegate.getCharacterStream(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Reader getCharacterStream(int x) throws SQLException {
		try {
			return delegate.getCharacterStream(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * The N variants serve NCHAR, NVARCHAR and LONGNVARCHAR parameters, which use the national
	 * character set.
	 */
	public Reader getNCharacterStream(String x) throws SQLException {
		try {
			return delegate.getNCharacterStream(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public Reader getNCharacterStream(int x) throws SQLException {
		try {
			return delegate.getNCharacterStream(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public NClob getNClob(String x) throws SQLException {
		try {
			return delegate.getNClob(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public NClob getNClob(int x) throws SQLException {
		try {
			return delegate.getNClob(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public String getNString(String x) throws SQLException {
		try {
			return delegate.getNString(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * Returns null for SQL NULL and reads national character data.
	 */
	public String getNString(int x) throws SQLException {
		try {
			return delegate.getNString(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * The driver converts the OUT value to the requested class and throws when it cannot.
	 * handleError sees that exception before the rethrow.
	 */
	public <T> T getObject(String x1, Class<T> x2) throws SQLException {
		try {
			return delegate.getObject(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public <T> T getObject(int x1, Class<T> x2) throws SQLException {
		try {
			return delegate.getObject(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public RowId getRowId(String x) throws SQLException {
		try {
			return delegate.getRowId(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public RowId getRowId(int x) throws SQLException {
		try {
			return delegate.getRowId(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public SQLXML getSQLXML(String x) throws SQLException {
		try {
			return delegate.getSQLXML(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public SQLXML getSQLXML(int x) throws SQLException {
		try {
			return delegate.getSQLXML(x);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * The long-length overloads accept lengths above Integer.MAX_VALUE, unlike the int forms
	 * above.
	 */
	public void setAsciiStream(String x1, InputStream x2, long x3) throws SQLException {
		try {
			delegate.setAsciiStream(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * Without a length, the driver reads the stream to its end.
	 */
	public void setAsciiStream(String x1, InputStream x2) throws SQLException {
		try {
			delegate.setAsciiStream(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setBinaryStream(String x1, InputStream x2, long x3) throws SQLException {
		try {
			delegate.setBinaryStream(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setBinaryStream(String x1, InputStream x2) throws SQLException {
		try {
			delegate.setBinaryStream(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * The length must match the number of bytes in the stream; otherwise the driver throws a
	 * SQLException, which passes through handleError.
	 */
	public void setBlob(String x1, InputStream x2, long x3) throws SQLException {
		try {
			delegate.setBlob(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * Without a length, the driver must read the stream to its end to size the value.
	 */
	public void setBlob(String x1, InputStream x2) throws SQLException {
		try {
			delegate.setBlob(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setBlob(String x1, Blob x2) throws SQLException {
		try {
			delegate.setBlob(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setCharacterStream(String x1, Reader x2, long x3) throws SQLException {
		try {
			delegate.setCharacterStream(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setCharacterStream(String x1, Reader x2) throws SQLException {
		try {
			delegate.setCharacterStream(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * length counts characters, not bytes, and must match the Reader's content.
	 */
	public void setClob(String x1, Reader x2, long x3) throws SQLException {
		try {
			delegate.setClob(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setClob(String x1, Reader x2) throws SQLException {
		try {
			delegate.setClob(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setClob(String x1, Clob x2) throws SQLException {
		try {
			delegate.setClob(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setNCharacterStream(String x1, Reader x2, long x3) throws SQLException {
		try {
			delegate.setNCharacterStream(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setNCharacterStream(String x1, Reader x2) throws SQLException {
		try {
			delegate.setNCharacterStream(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setNClob(String x1, Reader x2, long x3) throws SQLException {
		try {
			delegate.setNClob(x1, x2, x3);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setNClob(String x1, Reader x2) throws SQLException {
		try {
			delegate.setNClob(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setNClob(String x1, NClob x2) throws SQLException {
		try {
			delegate.setNClob(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * Sends the value as a national character string, for NCHAR or NVARCHAR parameters.
	 */
	public void setNString(String x1, String x2) throws SQLException {
		try {
			delegate.setNString(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	public void setRowId(String x1, RowId x2) throws SQLException {
		try {
			delegate.setRowId(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	/**
	 * Any writer or stream opened on the SQLXML value must be closed before this call, or the
	 * driver throws.
	 */
	public void setSQLXML(String x1, SQLXML x2) throws SQLException {
		try {
			delegate.setSQLXML(x1, x2);
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}
}
