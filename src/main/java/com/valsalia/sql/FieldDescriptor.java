/*
 * Describes a column of a result or expression, and also acts as an expression that reads its
 * value for a row from an attached Lob source. The static helpers build ColumnInfo arrays from
 * JDBC ResultSetMetaData or from plain values: column infos, indexes, column references, function
 * calls, aggregates and literals. For each one they work out the type, precision, scale and
 * display size. Equality and key text both come from appendTo, so a descriptor and a ColumnRef
 * that append the same text compare equal.
 */
package com.valsalia.sql;

import com.valsalia.expr.AggregateFunction;
import com.valsalia.expr.ColumnRef;
import com.valsalia.expr.Expression;
import com.valsalia.expr.ExpressionUtil;
import com.valsalia.expr.FunctionCall;
import com.valsalia.global.SQLState;
import com.valsalia.sql.common.Column;
import com.valsalia.sql.common.ColumnInfo;
import com.valsalia.sql.common.Index;
import com.valsalia.sql.common.SqlTypeUtil;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

public class FieldDescriptor extends ColumnInfo implements Expression {
	public static final int DEFAULT_DISPLAY_SIZE = 240;
	/**
	 * Set only by the Lob constructor or by copyFrom. evaluate reads row values through it, and
	 * being transient it is left out of default serialization.
	 */
	protected transient Lob source = null;

	public FieldDescriptor(Column table, int tableIndex, String field, int sqlType, int nullAllowed, int displaySize,
			int precision, int scale, String tableName) {
		super(table, tableIndex, field, sqlType, nullAllowed, displaySize, precision, scale, tableName);
	}

	public FieldDescriptor(Lob source, Column table, int fieldIndex, String field, Index fi, String tableName) {
		super(table, fieldIndex, field, fi);
		setExtra(tableName); // the table name travels in the extra text, as in the other constructor
		this.source = source;
	}

	protected FieldDescriptor() {
	}

	/**
	 * Builds an empty instance through the protected constructor and copies state into it, so the
	 * clone shares the same source object.
	 */
	public Object clone() {
		FieldDescriptor clone = new FieldDescriptor();
		clone.copyFrom(this);
		return clone;
	}

	public void copyFrom(FieldDescriptor sample) {
		super.copyFrom(sample);
		this.source = sample.source;
	}

	/**
	 * Two objects are equal when each is a FieldDescriptor or ColumnRef and their appendTo text
	 * matches, so a descriptor can equal a column reference naming the same key.
	 */
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (!(o instanceof FieldDescriptor || o instanceof ColumnRef)) {
			return false;
		}

		Expression other = (Expression) o;
		StringBuffer sb1 = appendTo(new StringBuffer());
		String s1 = sb1.toString();
		StringBuffer sb2 = other.appendTo(new StringBuffer());
		String s2 = sb2.toString();
		return s1.equals(s2);
	}

	/**
	 * Uses the type's fixed size when ExpressionUtil reports a positive one. Otherwise the listed
	 * large types take the declared precision, falling back to 240 when none is declared (a CLOB
	 * with precision 0 sizes as 240), and every other type takes the column display size.
	 */
	public int sizeOf(int p) throws java.sql.SQLException {
		final int type = getType();
		int size = ExpressionUtil.fixedSize(type);
		if (size <= 0) {
			switch (type) {
			case Types.LONGVARBINARY:
			case Types.LONGVARCHAR:
			case 1113:
			case 1114:
			case Types.JAVA_OBJECT:
			case Types.BLOB:
			case Types.CLOB:
				size = getPrecision(); // the declared maximum length
				if (size <= 0) {
					size = DEFAULT_DISPLAY_SIZE;
				}
				break;
			default:
				size = getColumnDisplaySize();
			}
		}
		return size;
	}

	/**
	 * Delegates to the source. A NullPointerException with no source set returns null, while one
	 * raised with a source set is wrapped in an SQLException.
	 */
	public Object evaluate(int rowNum, String ghost) throws SQLException {
		try {
			return source.resolveValue(this, rowNum, ghost);
		} catch (NullPointerException ex) {
			// a descriptor without a source yields no value
			if (source == null)
				return null;
			else
				throw SQLState.SQLException(null, ex, 393216);
		}
	}

	public StringBuffer appendTo(StringBuffer sb) {
		return appendKey(sb);
	}

	protected static final ColumnInfo[] fromMetaData(Column table, ResultSetMetaData metaData, String tableName)
			throws SQLException {
		// JDBC columns are 1-based while the array is 0-based, so column 1 fills slot 0; the
		// column label, not the column name, becomes the field name.
		ColumnInfo[] fields = new ColumnInfo[metaData.getColumnCount()];
		for (int column = 1; column <= fields.length; column++) {
			fields[column - 1] = new ColumnInfo(table, column - 1, metaData.getColumnLabel(column), metaData
					.getColumnType(column), metaData.isNullable(column), metaData.getColumnDisplaySize(column),
					metaData.getPrecision(column), metaData.getScale(column), tableName);
		}
		return fields;
	}

	protected static final ColumnInfo[] fromObjects(Object[] columnInfos, String tableName) {
		ColumnInfo[] fields = new ColumnInfo[columnInfos.length];
		for (int i = 0; i < columnInfos.length; i++) {
			fields[i] = fromValue(columnInfos[i], tableName);
		}
		return fields;
	}

	/**
	 * Resolution order: a ColumnInfo is returned as the same instance, and an Index becomes a new
	 * ColumnInfo built from its metadata. A ColumnRef resolves its target recursively, and
	 * anything else is treated as a literal or expression whose type comes from SqlTypeUtil.
	 */
	public final static ColumnInfo fromValue(Object value, String tableName) {
		ColumnInfo field;
		if (value instanceof ColumnInfo) {
			field = (ColumnInfo) value;
		} else if (value instanceof Index) {
			Index index = (Index) value;
			field = new ColumnInfo(null, 0, index.getName(tableName), index.getSqlType(), index.getNullable(), index
					.getColumnDisplaySize(), index.getPrecision(), index.getScale(), tableName);
		} else if (value instanceof ColumnRef) {
			ColumnRef ref = (ColumnRef) value;
			field = fromValue(ref.getTarget(), tableName);
			if (ref.getAlias() != null) {
				// Copy before relabeling, so the alias does not change the ColumnInfo the target
				// resolved to, which may be a shared instance.
				ColumnInfo copy = new ColumnInfo();
				copy.copyFrom(field);
				field = copy;
				field.setLabel(ref.getAlias());
			}
		} else {
			int type = SqlTypeUtil.getSqlTypeOf(value);
			// non-standard type code is reported as OTHER
			if (type == -80298029)
				type = Types.OTHER;
			int precision, displaySize, scale;
			switch (type) {
			case Types.NUMERIC:
			case Types.DECIMAL:
				displaySize = precision = 16;
				scale = 4;
				break;
			default:
				try {
					displaySize = precision = ExpressionUtil.fixedSize(type);
				} catch (SQLException ex) {
					// When fixedSize cannot size the type, 16 is used for both precision and
					// display size.
					displaySize = precision = 16;
				}
				scale = 0;
				break;
			}

			// get the real precision and scale for BigDecimal and function expressions
			if (value instanceof Expression) {
				if (value instanceof FunctionCall) {
					FunctionCall f = (FunctionCall) value;
					// Only when the function returns the derived type, the widest display size,
					// precision and scale are taken across its parameters of that type, with
					// NUMERIC and DECIMAL treated as interchangeable. For DECIMAL(10,2) and
					// DECIMAL(12,4) parameters this yields precision 12 and scale 4. With no
					// matching parameter all three stay -1, precision_ is not greater than scale_,
					// and the defaults are kept.
					if (f.getType() == type) {
						Object[] parameters = f.getParameters();
						if (parameters != null && parameters.length > 0) {
							int precision_ = -1;
							int displaySize_ = -1;
							int scale_ = -1;
							for (int i = 0; i < parameters.length; i++) {
								ColumnInfo ci = fromValue(parameters[i], tableName);
								// Skip parameters whose sql type is incompatible
								if (ci.getType() != type) {
									if (!((type == Types.NUMERIC && ci.getType() == Types.DECIMAL)
											|| (type == Types.DECIMAL && ci.getType() == Types.NUMERIC))) {
										continue;
									}
								}
								if (ci.getColumnDisplaySize() > displaySize_) {
									displaySize_ = ci.getColumnDisplaySize();
								}
								if (ci.getPrecision() > precision_) {
									precision_ = ci.getPrecision();
								}
								if (ci.getScale() > scale_) {
									scale_ = ci.getScale();
								}

							}
							if (precision_ > scale_) {
								// found better precisions
								if (displaySize_ > 0) {
									displaySize = displaySize_;
								}
								precision = precision_;
								scale = scale_;
							}
						}
					}
				} else if (value instanceof AggregateFunction) {
					AggregateFunction f = (AggregateFunction) value;
					if (f.getType() == type) {
						// An aggregate of the same type takes its argument's sizing unchanged.
						ColumnInfo ci = fromValue(f.getValue(), tableName);
						if (ci.getType() == type || (type == Types.NUMERIC && ci.getType() == Types.DECIMAL)
								|| (type == Types.DECIMAL && ci.getType() == Types.NUMERIC)) {
							displaySize = ci.getColumnDisplaySize();
							precision = ci.getPrecision();
							scale = ci.getScale();
						}
					}

				}
			} else if (value instanceof BigDecimal) {
				// A BigDecimal literal keeps the default precision of 16 but takes its own scale,
				// so 3.14 gives scale 2.
				scale = ((BigDecimal) value).scale();
			}

			// A null value is named "null" and marked nullable. Any other value is named by its
			// toString text, or by its class name when that text is empty, and is marked
			// non-nullable.
			if (value == null) {
				field = new ColumnInfo(null, 0, "null", type, ResultSetMetaData.columnNullable, displaySize, precision,
						scale, tableName);
			} else {
				String cname = value.toString();
				if (cname == null || cname.length() == 0) {
					cname = value.getClass().getName();
				}
				field = new ColumnInfo(null, 0, cname, type, ResultSetMetaData.columnNoNulls, displaySize,
						precision, scale, tableName);
			}
		}
		return field;
	}

}
