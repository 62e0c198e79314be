package com.valsalia.sql.common;

import com.valsalia.global.TypedValue;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * The type of a column: SQL type, nullability, sizes, position, default value and flags. Column
 * descriptions of result sets (ColumnInfo) and of tables extend it.
 * <P>
 * A scale of -1 means the scale is not known; sizes of 0 mean not known.
 */
public class Index implements TypedValue {

	private int type;

	private int nullable = DatabaseMetaData.columnNullableUnknown;

	private int displaySize;

	private int precision;

	private int scale = -1;

	private int size;

	private int ordinal = -1;

	private Object defaultValue;

	private boolean hasDefault;

	private boolean autoIncrement;

	private boolean unsigned;

	public Index() {
	}

	/** @return the SQL type (java.sql.Types or a driver code such as 1112 for currency) */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/** Same as getType. */
	public int getSqlType() {
		return type;
	}

	/** @return DatabaseMetaData.columnNoNulls, columnNullable or columnNullableUnknown */
	public int getNullable() {
		return nullable;
	}

	public void setNullable(int nullable) {
		this.nullable = nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable ? DatabaseMetaData.columnNullable : DatabaseMetaData.columnNoNulls;
	}

	/** @return false only for a column known to refuse nulls */
	public boolean isNullable() {
		return nullable != DatabaseMetaData.columnNoNulls;
	}

	public int getDisplaySize() {
		return displaySize;
	}

	public void setDisplaySize(int displaySize) {
		this.displaySize = displaySize;
	}

	/**
	 * @return the display size, else the precision, else the storage size
	 */
	public int getColumnDisplaySize() {
		if (displaySize > 0) {
			return displaySize;
		}
		return precision > 0 ? precision : size;
	}

	/**
	 * @return the width of a decimal number without a precision: the display size, else 16
	 */
	public int getNumericDisplaySize() {
		return displaySize > 0 ? displaySize : 16;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	/** @return the storage size in bytes, 0 when not known */
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/** @return the 0-based position, -1 when not known */
	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	/** Sets the default value; null is a default value too (see hasDefaultValue). */
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
		this.hasDefault = true;
	}

	public boolean hasDefaultValue() {
		return hasDefault;
	}

	public boolean isAutoIncrement() {
		return autoIncrement;
	}

	public void setAutoIncrement(boolean autoIncrement) {
		this.autoIncrement = autoIncrement;
	}

	public boolean isUnsigned() {
		return unsigned;
	}

	public void setUnsigned(boolean unsigned) {
		this.unsigned = unsigned;
	}

	/**
	 * @return the SQL name of the type, or "OTHER" for a type without one
	 */
	public String getTypeName() {
		try {
			return SqlTypeUtil.getTypeDeclaration(type, false);
		}
		catch (SQLException e) {
			return "OTHER";
		}
	}

	/**
	 * @return the column name, a byte name decoded with the encoding; null here, where there is
	 *     none
	 */
	public String getName(String encoding) {
		return null;
	}

	/**
	 * Copies the type, nullability, sizes, default value and flags (not the ordinal).
	 */
	public void copyTypeInfo(Index other) {
		type = other.type;
		nullable = other.nullable;
		displaySize = other.displaySize;
		precision = other.precision;
		scale = other.scale;
		size = other.size;
		defaultValue = other.defaultValue;
		hasDefault = other.hasDefault;
		autoIncrement = other.autoIncrement;
		unsigned = other.unsigned;
	}

	/**
	 * Copies everything, the ordinal included.
	 */
	public void assign(Index other) {
		copyTypeInfo(other);
		ordinal = other.ordinal;
	}
}
