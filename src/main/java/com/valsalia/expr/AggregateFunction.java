/*
 * Implements SQL aggregates as an expression that takes one row at a time and is then evaluated
 * once per group. For each row, accumulate resolves the argument and addValue folds it into count,
 * result and state. evaluate turns those fields into the group's value, and reset clears them
 * before the next group. For grouping done in parts, flushPartial encodes one row into a byte slot
 * and mergePartial folds another slot in; readState, writeState and refreshState move the running
 * state to and from bytes through a ValueCodec made on first use. Distinct aggregates and
 * GROUP_CONCAT keep their values as an ObjectList in state rather than as running totals.
 */
package com.valsalia.expr;

import com.valsalia.concurrent.CacheSettings;
import com.valsalia.global.ArrayUtil;
import com.valsalia.global.Constants;
import com.valsalia.global.ObjectIntMap;
import com.valsalia.global.ObjectList;
import com.valsalia.global.SQLState;
import com.valsalia.global.ValueConverter;
import com.valsalia.sql.common.SqlTypeUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Represents the aggregate functions.
 * 
 */
public final class AggregateFunction implements Expression, Serializable {
	/**
	 * Each id constant below is the index of its name here, so nameOf and the functionIds map
	 * depend on this order matching MAX through GROUPING.
	 */
	private static final String[] functionNames = { "MAX", "MIN", "AVG", "COUNT", "SUM", "STD", "STDDEV", "FIRST", "LAST", "GROUP_CONCAT", "GROUPING" };
	protected static final int MAX = 0;
	protected static final int MIN = 1;
	protected static final int AVG = 2;
	public static final int COUNT = 3;
	protected static final int SUM = 4;
	protected static final int STD = 5;
	protected static final int STDDEV = 6;
	protected static final int FIRST = 7;
	protected static final int LAST = 8;
	protected static final int GROUP_CONCAT = 9;
	public static final int GROUPING = 10;

	/**
	 * Marks an instance that holds a plain value rather than an aggregate. For RAW, value carries
	 * the result length that sizeOf returns.
	 */
	protected static final int RAW = -1;

	/**
	 * Maps each name in functionNames to its index; the static block fills it once when the class
	 * loads.
	 */
	private static ObjectIntMap functionIds = new ObjectIntMap(functionNames.length << 2, true);
	static {
		for (int i = 0; i < functionNames.length; i++)
			functionIds.put(functionNames[i], i);
	}

	/**
	 * create treats a negative result as a name that is not an aggregate.
	 */
	protected static int idOf(String name) {
		return functionIds.get(name);
	}

	protected static String nameOf(int idx) {
		return functionNames[idx];
	}

	/**
	 * @param fname
	 *            The name of the function.
	 * @param distinct
	 *            Flag indicates whether take the distinct operator severally.
	 * @param values
	 *            The array of source values.
	 * @return The newly created function instance.
	 * @throws java.sql.SQLException
	 */
	public static AggregateFunction create(String fname, boolean distinct, Object[] values) throws SQLException {
		// An unknown name gives null, and a known name with one argument builds the instance. With
		// any other argument count, MAX, MIN, FIRST and LAST fall through to null while every
		// other function throws, so SUM(a, b) or an empty values array raises the SQLException.
		int fid = idOf(fname);
		if (fid >= 0) {
			if (values.length == 1) return new AggregateFunction(fid, distinct, values[0]);
			else if ((fid != MAX) && (fid != MIN) && (fid != FIRST) && (fid != LAST)) throw SQLState.SQLException(new StringBuffer().append("aggregate function ").append(fname).append("(").append(ExpressionUtil.appendLiterals(new StringBuffer(), values, 0, values.length)).append(")").append(" has an error parameters list").toString(), 139299);
		}

		return null;
	}

	private transient int type = RAW;
	private transient boolean distinct = false;

	/**
	 * The argument: one expression, null for COUNT(*), or for GROUP_CONCAT an Object[] of
	 * {sub-expression array, ORDER BY array or null, separator String or null}.
	 */
	private transient Object value = null;
	/**
	 * When true, evaluate returns result untouched; setFixedResult sets it, reset clears it, and
	 * writeObject does not write it.
	 */
	private boolean hasFixed;
	/**
	 * Holds the number of non-null values taken so far for MIN, MAX, SUM, AVG, STD and STDDEV; for
	 * COUNT it holds the running total.
	 */
	private transient int count = 0;

	private transient Object result = null;
	/**
	 * Its content depends on the type: an ObjectList of kept values when distinct or GROUP_CONCAT,
	 * the BigDecimal sum of squares for STD and STDDEV, or {mask, AggregateFunction} for GROUPING.
	 */
	private transient Object state = null;

	/**
	 * Only bufferValue creates this codec. mergePartial, readState, refreshState and the AVG, SUM,
	 * STD and STDDEV branches of writeState use it directly, so bufferValue must have run on this
	 * instance first.
	 */
	private ValueCodec buffer = null;

	/**
	 * @return The identifier of this function.
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return Is distinct?
	 */
	public boolean isDistinct() {
		return distinct;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object val) {
		value = val;
	}

	/**
	 * Reset this function and prepare to accept new values. Call this method when a new group is going to accept.
	 */
	public void reset() {
		// Only per-group fields are cleared; type, distinct, value and the codec stay, so one
		// instance serves every group.
		this.hasFixed = false;
		this.count = 0;
		this.result = null;
		this.state = null;
	}

	public AggregateFunction(int type, boolean distinct, Object value) {
		this.type = type;
		this.distinct = distinct;
		this.value = value;
	}

	public Object clone() {
		// The copy gets a cloned argument but none of the accumulated count, result, state or
		// codec.
		return new AggregateFunction(type, distinct, ExpressionUtil.cloneValue(value));
	}

	public String toString() {
		return format(new StringBuffer(), type, distinct, value, false).toString();
	}

	public int hashCode() {
		// Hashes the appendTo text, which shows values rather than literals.
		return appendTo(new StringBuffer()).toString().hashCode();
	}

	public StringBuffer appendTo(StringBuffer sb) {
		return format(sb, type, distinct, value, true);
	}

	/**
	 * Format the aggregate function into a string.
	 * 
	 * @param sb
	 *            The output.
	 * @param type
	 *            The function's type.
	 * @param distinct
	 *            This function is in distinct mode?
	 * @param value
	 *            The function's parameter.
	 * @param showValues
	 *            The flag indicates whether append the values of the expressions as strings.
	 * @return The result.
	 */
	private static final StringBuffer format(StringBuffer sb, int type, boolean distinct, Object value, boolean showValues) {
		// A COUNT whose argument is null is COUNT(*).
		if ((type == COUNT) && (value == null)) return sb.append("COUNT(*)");

		sb.append(nameOf(type));
		sb.append('(');
		{
			if (distinct) sb.append("DISTINCT ");

			if (type == GROUP_CONCAT) {
				// For example, GROUP_CONCAT(DISTINCT a, b ORDER BY b DESC SEPARATOR ';') holds
				// params {{a, b}, {{b}}, ";"}.
				Object[] params = (Object[]) value;
				Object[] subExpr = (Object[]) params[0];
				if (showValues) ExpressionUtil.appendValues(sb, subExpr, 0, subExpr.length);
				else ExpressionUtil.appendLiterals(sb, subExpr, 0, subExpr.length);

				if (params[1] != null) {
					sb.append(" ORDER BY ");
					Object[] subSorting = (Object[]) params[1];
					if (subSorting != null) for (int i = 0; i < subSorting.length; i++) {
						Object oexpr;
						boolean descending;
						// A sort key wrapped in its own Object[] marks DESC; a bare key sorts
						// ascending.
						if (subSorting[i] instanceof Object[]) {
							oexpr = ((Object[]) subSorting[i])[0];
							descending = true;
						} else {
							oexpr = subSorting[i];
							descending = false;
						}
						if (i > 0) sb.append(',');
						if (showValues) ExpressionUtil.appendValue(sb, oexpr);
						else ExpressionUtil.appendLiteral(sb, oexpr, true);
						if (descending) sb.append(" DESC");
					}
				}
				if (params[2] != null) {
					sb.append(" SEPARATOR ");
					if (showValues) ExpressionUtil.appendValue(sb, params[2]);
					else ExpressionUtil.appendLiteral(sb, params[2], true);
				}

			} else if (showValues) ExpressionUtil.appendValue(sb, value);
			else ExpressionUtil.appendLiteral(sb, value, true);
		}
		return sb.append(')');
	}

	public boolean equals(Object obj) {
		// Follows ColumnRef targets down the chain, so a reference bound to an equal aggregate
		// compares equal to this one.
		while (obj instanceof ColumnRef)
			obj = ((ColumnRef) obj).getTarget();
		if (obj instanceof AggregateFunction) {
			AggregateFunction afx = (AggregateFunction) obj;
			return (getType() == afx.getType()) && (distinct == afx.distinct) && ValueConverter.valuesEqual(value, afx.value);
		} else return false;
	}

	/**
	 * Pins the value evaluate returns until reset; readState and GROUP_CONCAT evaluation both use
	 * it.
	 */
	public void setFixedResult(Object val) {
		result = val;
		hasFixed = true;
	}

	/**
	 * Evaluate the aggregate function.
	 * 
	 * @param flag
	 *            The comparison flags.
	 * @param charset
	 *            The charset used to turn bytes into text.
	 * @return The result.
	 * @throws java.sql.SQLException
	 */
	public Object evaluate(int flag, String charset) throws SQLException {
		if (hasFixed) return result;

		switch (type) {
		case COUNT:
			if (distinct) {
				ObjectList cv = (ObjectList) state;
				// DISTINCT COUNT takes its count from the number of distinct values kept, 0 when
				// none were kept.
				count = cv == null ? 0 : cv.elements();
			}
			return ValueConverter.intObject(count);

		case AVG:
			if (distinct) {
				ObjectList cv = (ObjectList) state;
				if ((cv != null) && (cv.elements() != 0)) {
					// DISTINCT AVG rebuilds sum and count from the kept values on each call: if
					// the kept values are {2, 4}, the sum is 6, the count is 2 and the average is
					// 3.
					result = sumOf(cv);
					count = cv.elements();
				} else return null;
			}
			// AVG is the sum divided by the number of non-null values added. When count is 0, it
			// falls through to return the null result.
			if (count > 0) return (Number) ExpressionUtil.calcNumbers(24, (Number) result, ValueConverter.intObject(count));
			break;

		case AggregateFunction.SUM:
			if (distinct) {
				ObjectList cv = (ObjectList) state;
				if ((cv != null) && (cv.elements() != 0)) {
					result = sumOf(cv);
				} else return null;
			}
			break;

		case STD:
		case STDDEV:
			// Population deviation from the two running sums: variance = (sum of squares -
			// sum*sum/n) / n. For 1, 2 and 3 the sum is 6, the squares total 14, n is 3, temp is
			// 12, the variance is 2/3 and the result is about 0.816. One value or none gives null.
			if ((count > 1) && (result != null)) {
				BigDecimal _result = ValueConverter.toBigDecimal(result, charset);
				int scale = _result.scale();
				// Both divisions keep ten digits beyond the sum's scale; a scale above
				// Short.MAX_VALUE is left as it is.
				if (scale <= Short.MAX_VALUE) scale += 10;
				BigDecimal temp = _result.multiply(_result).divide(BigDecimal.valueOf(count), scale, BigDecimal.ROUND_HALF_UP);
				double variance = ValueConverter.toBigDecimal(state, charset).subtract(temp).divide(BigDecimal.valueOf(count), scale, BigDecimal.ROUND_HALF_UP).doubleValue();
				// Rounding can leave a tiny negative variance, which is reported as 0 rather than
				// passed to Math.sqrt, where it would give NaN.
				if (variance < 0) return new Double(0);
				else return new Double(Math.sqrt(variance));
			} else return null;

		case GROUP_CONCAT:
			Object[] params = (Object[]) value;
			Object[] subExpr = (Object[]) params[0];
			ObjectList cv = (ObjectList) state;
			// This drops the rows made of all nulls, which is what a row with every expression
			// null looks like: NULL takes no part in the list.
			while (cv != null && cv.removeElement(new Object[subExpr.length]))
				;
			if ((cv != null) && (cv.elements() != 0)) {

				Object[] sorting = (Object[]) params[1];
				if (sorting != null) {
					// These parallel arrays hold the column index and the descending flag (true
					// for a DESC key) of each ORDER BY key that is one of the concatenated
					// expressions. Keys not found in subExpr are dropped, and sortingLen counts
					// the keys kept.
					int[] orderIdxs = new int[sorting.length];
					boolean[] ascendings = new boolean[sorting.length];
					int sortingLen = 0;
					for (int j = 0; j < sorting.length; j++) {
						Object oexpr = sorting[j];
						boolean descending;
						if (oexpr instanceof Object[]) {
							oexpr = ((Object[]) oexpr)[0];
							descending = true;
						} else {
							descending = false;
						}

						int oi = ArrayUtil.indexOf(subExpr, oexpr);
						if (oi >= 0) {
							orderIdxs[sortingLen] = oi;
							ascendings[sortingLen] = descending;
							sortingLen++;
						}
					}

					// With DISTINCT, sorting is skipped when the keys are exactly the expressions
					// in order and all ascending, e.g. GROUP_CONCAT(DISTINCT a, b ORDER BY a, b);
					// ORDER BY b, a or ORDER BY a DESC still sorts.
					if (distinct) {
						int i = 0;
						while ((i < sortingLen) && (orderIdxs[i] == i) && !ascendings[i])
							i++;
						if (i == sortingLen) sortingLen = 0;
					}
					if (sortingLen > 0) {
						// Trims both arrays when some keys were dropped, so cv.sort sees only the
						// matched keys.
						if (sortingLen != orderIdxs.length) {
							orderIdxs = ArrayUtil.subInts(orderIdxs, 0, sortingLen);
							ascendings = ArrayUtil.subBooleans(ascendings, 0, sortingLen);
						}
						cv.sort(orderIdxs, ascendings, charset);
					}
				}

				String seperator = (String) params[2];
				// Only the first character of the separator is used: '; ' gives ';', and a null or
				// empty separator gives ','.
				char sepCh = ((seperator == null) || (seperator.length() == 0)) ? ',' : seperator.charAt(0);
				StringBuffer sb = new StringBuffer(2048);
				for (int i = 0; i < cv.elements(); i++) {
					Object[] row = (Object[]) cv.get2(i);
					if (i > 0) sb.append(sepCh);
					// One expression prints its value alone; several print each row as (x,y), so
					// rows 1,a and 2,b with the default separator give (1,a),(2,b).
					if (subExpr.length == 1) sb.append(ValueConverter.toStr(row[0], charset));
					else {
						sb.append('(');
						for (int j = 0; j < row.length; j++) {
							if (j > 0) sb.append(',');
							sb.append(ValueConverter.toStr(row[j], charset));
						}
						sb.append(')');
					}
				}
				// Caching the text means later evaluate calls in the same group skip the null
				// removal and the sort.
				setFixedResult(sb.toString());
			} else return null;
			break;

		case GROUPING:
			// Without state GROUPING is 0. Otherwise it is 1 when the mask in sp[0] shares a bit
			// with the result of the function in sp[1]: mask 2 with result 3 gives 2 & 3 = 2, so
			// 1, while mask 4 with result 3 gives 0.
			if (state == null) return Constants.INT_0;
			Object[] sp = (Object[]) state;
			return ((ValueConverter.toInt(sp[0], charset) & ValueConverter.toInt(((AggregateFunction) sp[1]).result, charset)) == 0) ? Constants.INT_0 : Constants.INT_1;
		}
		return result;
	}

	/**
	 * The sum of the distinct values kept (not null, at least one); computed afresh on every
	 * evaluation, so evaluating twice gives the same result.
	 */
	private static Number sumOf(ObjectList cv) throws SQLException {
		Number sum = (Number) cv.get2(0);
		for (int i = 1; i < cv.elements(); i++)
			sum = (Number) ExpressionUtil.calcNumbers(22, sum, (Number) cv.get2(i));
		return sum;
	}

	protected void setState(Object val) {
		state = val;
	}

	/**
	 * Distinct aggregates and GROUP_CONCAT collect values in an ObjectList and pass through the
	 * codec as a list rather than as running totals.
	 */
	private boolean needsBuffer() {
		return distinct || (type == GROUP_CONCAT);
	}

	/**
	 * Synchronized so that creating the codec on first use and the write happen under this
	 * instance's lock.
	 */
	private synchronized void bufferValue(Object val, byte[] dest, int destOff, CacheSettings settings) throws SQLException {
		if (buffer == null) buffer = new ValueCodec(true, settings);
		buffer.writeValue(val, dest, destOff);
	}

	/**
	 * Accumulate the value.
	 * 
	 * @param flag
	 *            The comparison flags.
	 * @param charset
	 *            The charset used to turn bytes into text.
	 */
	public void accumulate(int flag, String charset) throws SQLException {
		Object val = value;
		// For GROUP_CONCAT the whole sub-expression array is resolved, giving one row of values
		// per call.
		if (type == GROUP_CONCAT) val = ((Object[]) ((Object[]) value)[0]);
		val = ExpressionUtil.resolve(val, flag, charset);
		// COUNT(*), and plain COUNT(x) with a non-null x, feed 1. A null x feeds null, which adds
		// nothing. COUNT(DISTINCT x) feeds x itself so the kept-value list can count it.
		if (type == COUNT) {
			if (value == null) val = Constants.INT_1;
			else if ((val != null) && !distinct) val = Constants.INT_1;
		}
		addValue(val, flag, charset);
	}

	/**
	 * Flush a partial grouping.
	 * 
	 * @param dest
	 *            The destination to store the data.
	 * @param destOff
	 *            The offset of the destination.
	 * @param len
	 *            The length of the data.
	 * @param settings
	 *            The connection settings.
	 */
	protected static void flushPartial(AggregateFunction fx, int sqlType, byte[] dest, int destOff, int len, CacheSettings settings) throws SQLException {
		// Encodes a single row as one partial result, in the layouts that mergePartial and
		// readState decode; settings.sqlType and settings.collation serve as the flag and charset.
		if (fx.needsBuffer()) {
			ObjectList cv = new ObjectList();
			// The list holds exactly one element: the resolved row array for GROUP_CONCAT, or the
			// resolved value otherwise.
			if (fx.getType() == AggregateFunction.GROUP_CONCAT) cv.add(ExpressionUtil.resolve((Object[]) ((Object[]) fx.getValue())[0], settings.sqlType, settings.collation));
			else cv.add(ExpressionUtil.resolve(fx.getValue(), settings.sqlType, settings.collation));
			fx.bufferValue(cv, dest, destOff, settings);

		} else switch (fx.getType()) {
		case AggregateFunction.RAW: // State.
			ValueConverter.writeObjectToBytes(sqlType, fx.result, dest, destOff, len, settings.collation);
			break;

		case AggregateFunction.AVG:
		case AggregateFunction.SUM:
			Object val = ExpressionUtil.resolve(fx.getValue(), settings.sqlType, settings.collation);
			// The layout is {1 or 0, value}; the first slot is how many values the row
			// contributes.
			fx.bufferValue(new Object[] { val == null ? Constants.INT_0 : Constants.INT_1, val }, dest, destOff, settings); // a NULL row adds no value
			break;

		case AggregateFunction.STD:
		case AggregateFunction.STDDEV:
			val = ExpressionUtil.resolve(fx.getValue(), settings.sqlType, settings.collation);
			BigDecimal _val = ValueConverter.toBigDecimal(val, settings.collation);
			if (_val != null) _val = _val.multiply(_val);
			// The layout is {1 or 0, value, value squared}, the three inputs the deviation needs.
			fx.bufferValue(new Object[] { val == null ? Constants.INT_0 : Constants.INT_1, val, _val }, dest, destOff, settings);
			break;

		case AggregateFunction.COUNT:
			Integer cnt;
			// A COUNT(*) row counts 1, and a row whose argument resolves to null counts 0.
			if (fx.getValue() == null) cnt = Constants.INT_1;
			else if (ExpressionUtil.resolve(fx.getValue(), settings.sqlType, settings.collation) == null) cnt = Constants.INT_0;
			else cnt = Constants.INT_1;
			ValueConverter.writeObjectToBytes(sqlType, cnt, dest, destOff, len, settings.collation);
			break;

		case AggregateFunction.GROUPING:
			break;

		default:
			// MIN, MAX, FIRST and LAST store the resolved value itself as sqlType bytes.
			ValueConverter.writeObjectToBytes(sqlType, ExpressionUtil.resolve(fx.getValue(), settings.sqlType, settings.collation), dest, destOff, len, settings.collation);
			break;
		}
	}

	/**
	 * Merge the result from another partial grouping.
	 * 
	 * @param sqlType
	 *            The result SQL type.
	 * @param data
	 *            The data for merge.
	 * @param dataOffset
	 *            The offset of the data.
	 * @param dataLength
	 *            The length of the data.
	 * @param charset
	 *            The charset used to turn bytes into text.
	 * @throws java.sql.SQLException
	 */
	protected void mergePartial(int sqlType, byte[] data, int dataOffset, int dataLength, int flag, String charset) throws SQLException {
		// Each value in the incoming list goes through addValue, so distinct lists and
		// GROUP_CONCAT rows merge the same way single rows arrive.
		if (needsBuffer()) {
			ObjectList tempVal = (ObjectList) buffer.readValue(data, dataOffset);
			for (int i = 0; i < tempVal.elements(); i++)
				addValue(tempVal.get2(i), flag, charset);

		} else switch (type) {
		case AVG:
		case SUM:
			Object[] tempVal = (Object[]) buffer.readValue(data, dataOffset);
			// An empty side adopts the incoming pair; otherwise the counts add and the sums add as
			// BigDecimal. With count 2 and sum 5, merging {1, 3} gives count 3 and sum 8, and
			// merging {0, null} changes nothing.
			if (count == 0) {
				count = ((Number) tempVal[0]).intValue();
				result = tempVal[1];
			} else if (((Number) tempVal[0]).intValue() > 0) {
				count += ((Number) tempVal[0]).intValue();
				if (result == null) result = tempVal[1];
				else if (tempVal[1] != null) result = ValueConverter.toBigDecimal(result, charset).add(ValueConverter.toBigDecimal(tempVal[1], charset));
			}
			break;

		case STD:
		case STDDEV:
			tempVal = (Object[]) buffer.readValue(data, dataOffset);
			// Follows the same rule as AVG and SUM, with the sum of squares in state added
			// alongside the sum.
			if (count == 0) {
				count = ((Number) tempVal[0]).intValue();
				result = tempVal[1];
				state = tempVal[2];
			} else if (((Number) tempVal[0]).intValue() > 0) {
				count += ((Number) tempVal[0]).intValue();
				if (result == null) {
					result = tempVal[1];
					state = tempVal[2];
				} else if (tempVal[1] != null) {
					result = ValueConverter.toBigDecimal(result, charset).add(ValueConverter.toBigDecimal(tempVal[1], charset));
					state = ValueConverter.toBigDecimal(state, charset).add(ValueConverter.toBigDecimal(tempVal[2], charset));
				}
			}
			break;

		default:
			// The remaining types decode the stored value and fold it in with addValue; a COUNT
			// slot, for example, adds its partial total.
			addValue(ValueConverter.bytesToObject(sqlType, data, dataOffset, dataLength, charset), flag, charset);
			break;
		}
	}

	protected void readState(int sqlType, byte[] data, int dataOffset, int dataLength, String charset) throws SQLException {
		// Loads a stored running state into this instance: for list types the ObjectList replaces
		// state after a reset, and null data leaves the group empty.
		if (needsBuffer()) {
			reset();
			if (data != null) state = buffer.readObject(data, dataOffset);

		} else switch (type) {
		case AVG:
		case SUM:
			// Restores count and sum from the layout that writeState writes.
			Object[] cv = (Object[]) buffer.readObject(data, dataOffset);
			count = ((Number) cv[0]).intValue();
			result = cv[1];
			break;

		case STD:
		case STDDEV:
			cv = (Object[]) buffer.readObject(data, dataOffset);
			count = ((Number) cv[0]).intValue();
			result = cv[1];
			state = cv[2];
			break;

		default:
			// Other types stored their evaluated value, which is pinned here as the result.
			setFixedResult(ValueConverter.bytesToObject(sqlType, data, dataOffset, dataLength, charset));
			break;
		}
	}

	protected void refreshState(int sqlType, byte[] data, int dataOffset, int dataLength, int flag, String charset) throws SQLException {
		// Decodes the stored object and encodes it again at the same offset through the codec;
		// MIN, MAX, FIRST, LAST, COUNT, GROUPING and RAW slots are left as they are.
		if (needsBuffer()) {
			Object cv = buffer.readObject(data, dataOffset);
			buffer.writeValue(cv, data, dataOffset);

		} else {
			switch (type) {
			case AVG:
			case SUM:
			case STD:
			case STDDEV:
				Object cv = buffer.readObject(data, dataOffset);
				buffer.writeValue(cv, data, dataOffset);
				break;

			case RAW:
			case MAX:
			case MIN:
			case FIRST:
			case LAST:
			case COUNT:
			case GROUPING:
			case GROUP_CONCAT:
				break;
			}
		}
	}

	protected void writeState(int sqlType, byte[] data, int dataOffset, int dataLength, int flag, String charset, CacheSettings settings) throws SQLException {
		// Writes the running state to the slot and clears the fields it wrote, leaving them ready
		// for the next group; readState reverses this.
		if (needsBuffer()) {
			bufferValue(state, data, dataOffset, settings);
			state = null;

		} else {
			switch (type) {
			case AVG:
			case SUM:
				// The layout is {count, sum}, matching readState and mergePartial.
				buffer.writeValue(new Object[] { ValueConverter.intObject(count), result }, data, dataOffset);
				count = 0;
				result = null;
				break;

			case STD:
			case STDDEV:
				buffer.writeValue(new Object[] { ValueConverter.intObject(count), result, state }, data, dataOffset);
				count = 0;
				result = null;
				state = null;
				break;

			default:
				// The remaining types store their evaluated result as sqlType bytes; count and
				// result are not cleared here.
				ValueConverter.writeObjectToBytes(sqlType, evaluate(flag, charset), data, dataOffset, dataLength, charset);
				break;
			}
		}
	}

	private void addValue(Object val, int flag, String charset) throws SQLException {
		// NULL takes no part in MIN, MAX, SUM, AVG and the deviations, as in SQL: AVG divides by
		// the number of non-null values, and a NULL is neither a minimum nor a sum term.
		if (val == null) {
			switch (type) {
			case MAX:
			case MIN:
			case SUM:
			case AVG:
			case STD:
			case STDDEV:
				return;
			default:
				break;
			}
		}
		// AVG, SUM, STD and STDDEV turn a non-Number value into a BigDecimal so that the
		// arithmetic below can cast it to Number.
		switch (type) {
		case RAW:
		case MAX:
		case MIN:
		case COUNT:
		case FIRST:
		case LAST:
		case GROUPING:
		case GROUP_CONCAT:
			break;

		default:
			if ((val != null) && !(val instanceof Number)) val = ValueConverter.toBigDecimal(val, charset);
			break;
		}

		// On the list path, only SUM, AVG and COUNT reach the final addValueIn, which they do only
		// when distinct. GROUP_CONCAT adds its rows itself, and every other type keeps nothing
		// here.
		if (needsBuffer()) {
			if (state == null) state = new ObjectList();
			ObjectList cv = (ObjectList) state;
			switch (type) {
			case SUM:
			case AVG:
				break;

			case COUNT:
				if (val == null) return;
				break;

			case GROUP_CONCAT:
				if (val != null) {
					if (distinct) {
						// DISTINCT GROUP_CONCAT goes through addValueIn, while plain GROUP_CONCAT
						// appends every row, repeats included.
						cv.addValueIn(val, charset);
						return;
					}
					cv.add(val);
				}
				return;

			default:
				return;
			}

			if (distinct) cv.addValueIn(val, charset);

		} else switch (type) {
		case RAW:
		case GROUPING:
		case LAST:
			// RAW, GROUPING and LAST keep the latest value, null included.
			result = val;
			break;

		case AggregateFunction.MIN:
			count++;
			// The first non-null value seeds result; later values replace it when compareValues
			// with this function's flag returns true.
			if ((count == 1) || ((Boolean) (ExpressionUtil.compareValues(32, result, val, flag, charset))).booleanValue()) result = val;
			break;

		case AggregateFunction.MAX:
			count++;
			if ((count == 1) || ((Boolean) (ExpressionUtil.compareValues(33, result, val, flag, charset))).booleanValue()) result = val;
			break;

		case AVG:
		case SUM:
			count++;
			Number _sum = (Number) val;
			if (_sum == null) ;
			else if (count == 1) {
				result = _sum;
				if (!ExpressionUtil.isIntegral(result)) result = ValueConverter.toBigDecimal(result, charset);
			} else result = (Number) ExpressionUtil.calcNumbers(22, (Number) result, _sum);
			break;

		case AggregateFunction.COUNT:
			// COUNT adds the Integer that accumulate prepared: 1 per counted row, or a partial
			// total from mergePartial.
			if (val != null) count += ((Integer) val).intValue();
			break;

		case AggregateFunction.STD:
		case AggregateFunction.STDDEV:
			count++;
			Number _val = (Number) val;
			if (_val == null) ;
			else if (count == 1) {
				BigDecimal dec = ValueConverter.toBigDecimal(_val, charset);
				result = dec;
				state = dec.multiply(dec);
			} else {
				BigDecimal dec = ValueConverter.toBigDecimal(_val, charset);
				result = ValueConverter.toBigDecimal(result, charset).add(dec);
				state = ValueConverter.toBigDecimal(state, charset).add(dec.multiply(dec));
			}
			break;

		case AggregateFunction.FIRST:
			// FIRST keeps the earliest value once result is non-null; a leading null row lets the
			// next value take its place.
			if (result == null) result = val;
			break;
		}
	}

	/**
	 * Byte size of this aggregate's slot. RAW returns the length held in value; AVG, SUM, STD,
	 * STDDEV, GROUP_CONCAT and DISTINCT COUNT take 4; the rest, plain COUNT included, use
	 * ExpressionUtil.sizeOf for getSqlType.
	 */
	public int sizeOf(int flag) throws SQLException {
		switch (type) {
		case RAW:
			return ((Integer) value).intValue();

		case AVG:
		case SUM:
		case STD:
		case STDDEV:
		case GROUP_CONCAT:
			return 4;

		case COUNT:
			if (distinct) return 4;
		}
		return ExpressionUtil.sizeOf(getSqlType(), value, flag);
	}

	/**
	 * Result type: INTEGER for RAW, COUNT and GROUPING, DECIMAL for AVG and the deviations, and
	 * VARCHAR for GROUP_CONCAT.
	 */
	public int getSqlType() {
		switch (type) {
		case RAW:
		case COUNT:
		case GROUPING:
			return Types.INTEGER;

		case AVG:
			return Types.DECIMAL;

		case STD:
		case STDDEV:
			return Types.DECIMAL;

		case GROUP_CONCAT:
			return Types.VARCHAR;

		default:
			int tp = SqlTypeUtil.getSqlTypeOf(value);
			// MAX, MIN, FIRST and LAST keep the argument's type. SUM is BIGINT when the argument
			// type is one of the listed codes, and DECIMAL otherwise.
			if ((type == MAX) || (type == MIN) || (type == FIRST) || (type == LAST)) return tp;
			else switch (tp) {
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
			case 1116:
				return Types.BIGINT;
			}
		}
		return Types.DECIMAL;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Only type, distinct and value are written; hasFixed and the codec are skipped too, so a
		// read instance starts with no accumulated state and no codec.
		out.writeInt(type);
		out.writeBoolean(distinct);
		out.writeObject(value);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		type = in.readInt();
		distinct = in.readBoolean();
		value = in.readObject();
	}
}
