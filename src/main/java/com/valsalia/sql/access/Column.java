package com.valsalia.sql.access;

import com.valsalia.global.SQLState;
import com.valsalia.sql.SqlParser;

import java.sql.SQLException;

class Column extends com.valsalia.sql.common.Index
{
	/**
	 * Column name, byte[] or String.
	 */
	private Object value = null;

	public String getColumnName()
	{
		// Passing a null encoding leaves the choice of charset for a byte[] name to
		// StringCodec.decode.
		return decodeColumnName(null);
	}

	public String getName(String encoding)
	{
		return decodeColumnName(encoding);
	}

	/**
	 * A String name is returned as it is and the encoding is ignored; only a byte[] name is
	 * decoded.
	 */
	public String decodeColumnName(final String encoding)
	{
		if (value instanceof String) return (String) value;
		return com.valsalia.global.StringCodec.decode((byte[]) value, encoding);
	}

	public void setColumnName(final Object n) throws SQLException
	{
		// Only String, byte[] and char[] are accepted as names; a char[] is stored as a String,
		// and anything else throws, so value is always one of the two types named in its comment.
		if (!(n instanceof String || n instanceof byte[]))
		{
			if (n instanceof char[])
			{
				value = com.valsalia.global.ValueConverter.charsToString((char[]) n);
			}
			else
			{
				throw SQLState.SQLException("Inner error: unexpected column name object type "
							+ com.valsalia.global.ValueConverter.toStr(n, null), 139264);
			}
		}
		else value = n;
	}

	/**
	 * A failed conversion is dropped silently, so the default value stays as it was.
	 */
	public void setDefaultValue(Object n)
	{
		try
		{
			if (n instanceof String)
			{
				n = AccessDatabase.formatLiteral((String) n, '\0', false);
				// Variable-length types keep the formatted literal as text; other types parse it
				// as an expression first.
				if (!com.valsalia.expr.ExpressionUtil.isVariableLength(getType()))
					n = SqlParser.parseExpression(6, (String) n, 7, null);
			}
			else
			{
				n = com.valsalia.expr.ExpressionUtil.castToType(getType(), n, 7, null);
			}
			// For type -7, a null result does not overwrite the default value; every other type
			// accepts null.
			if (n != null || getType() != -7) super.setDefaultValue(n);
		}
		catch (final SQLException e)
		{
			// Ignore
		}
	}

	/**
	 * This follows the same conversion rules as setDefaultValue, but the result goes into
	 * pendingValue and not into the superclass.
	 */
	public void setDisplayValue(Object n)
	{
		try
		{
			if (n instanceof String)
			{
				n = AccessDatabase.formatLiteral((String) n, '\0', false);
				if (!com.valsalia.expr.ExpressionUtil.isVariableLength(getType()))
					n = SqlParser.parseExpression(6, (String) n, 7, null);
			}
			else
			{
				n = com.valsalia.expr.ExpressionUtil.castToType(getType(), n, 7, null);
			}
			if (n != null || getType() != -7)
			{
				pendingValue = n;
				computed = true;
			}
		}
		catch (final SQLException e)
		{
			// Ignore
		}
	}

	/**
	 * Default constructor
	 */
	protected Column()
	{
	}

	protected Column(final Column n)
	{
		copyFrom(n);
	}

	/**
	 * The superclass part is always copied; the column fields are copied only when the source is a
	 * Column. The name is shared by reference, not copied.
	 */
	public void copyFrom(final com.valsalia.sql.common.Index n)
	{
		super.assign(n);
		if (!(n instanceof Column)) return;
		final Column s = (Column) n;
		value = s.value;
		length = s.length;
		scale = s.scale;
		flags = s.flags;
		longValue = s.longValue;
		storageLength = s.storageLength;
		autoNumber = s.autoNumber;
		ordinal = s.ordinal;
		displaySize = s.displaySize;
		autoIncrement = s.autoIncrement;
		precision = s.precision;
		maxLength = s.maxLength;
		kind = s.kind;
		dataType = s.dataType;
	}

	/** Position of the column in Table.columns (after sorting by column id). */
	int length;
	/** Rank of the column by column number, set by RecordSet. */
	int scale;
	/** Type code of the file. */
	byte flags;
	/** True for memo and OLE columns, whose long values have usage maps in the definition. */
	boolean longValue;
	/** Length of a value in the row, in bytes (0 for yes/no, memo and OLE). */
	int storageLength;
	/** Auto number (counter or replication id) column. */
	boolean autoNumber;
	/** The only column of a unique index or of the primary key. */
	boolean unique, primaryKey;
	/** ACE: memo with append-only history, complex (attachment, multi-value) column. */
	boolean appendOnly, complex;
	/** ACE: calculated column (its expression is pendingValue). */
	boolean computed;
	int ordinal;
	int displaySize;
	boolean autoIncrement;
	int precision;
	int maxLength;
	byte kind;
	/** Version of the sort order of a text or memo column: 0 General (legacy), 1 the General of ACE 2010. */
	byte sortVersion;

	boolean readOnly = false;
	boolean searchable = true;
	boolean caseSensitive = false;
	boolean hidden = false;
	boolean indexed = false;
	TableDefinition tableInfo;
	UsageMap usageMap;
	Object pendingValue;
	ValueSource source;
	int dataType;

	protected int getStorageLength()
	{
		return storageLength;
	}

	protected boolean isAutoNumber()
	{
		return autoNumber;
	}

	protected void setAutoNumber(final boolean autoNumber)
	{
		this.autoNumber = autoNumber;
	}

	/**
	 * @return the precision byte of a numeric column definition
	 */
	protected byte getDataByte()
	{
		return (byte) getPrecision();
	}

	/**
	 * @return the scale byte of a numeric column definition
	 */
	protected byte getFlagByte()
	{
		return (byte) getScale();
	}

	/**
	 * Returns the stored size of a value of this column's type.
	 */
	protected int getDataSize() throws SQLException
	{
		// Each case returns the stored byte size of a type. Type 12 uses the declared column size,
		// type 1114 cannot be used as an index column, and an unknown type throws.
		switch (getType())
		{
			case 16:
				return 1;
			case 2:
			case 3:
				return 17;
			case 7:
				return 4;
			case 8:
				return 8;
			case 4:
			case 1118:
				return 4;
			case 5:
				return 2;
			case 1116:
				return 1;
			case -1:
			case 1:
				return 255;
			case 1112:
				return 8;
			case 93:
				return 8;
			case 1117:
				return 18;
			case 12:
				return storageLength;
			case 1114:
			{
				throw SQLState.SQLException(
							"Access driver does not support " + com.valsalia.sql.common.SqlTypeUtil.getTypeDeclaration(getType(), false) + " as an index column",
							139264);
			}
			case -2:
			case -3:
				return 9;
			case -7:
				return 1;
			default:
				throw SQLState.SQLException("Unknown data type: " + getType(), 139264);
		}
	}
}
