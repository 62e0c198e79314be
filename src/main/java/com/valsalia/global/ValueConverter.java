package com.valsalia.global;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Locale;

/**
 * Conversions among Object values.
 */
public class ValueConverter
{
	private ValueConverter()
	{
	}

	/**
	 * compare 2 arrays
	 * @return true if a, b both has the same size and every item is the same
	 */
	public static final boolean arraysEqual(Object[] a, Object[] b)
	{
		if (a == b)
		{
			return true;
		}
		if (a == null || b == null || a.length != b.length)
		{
			return false;
		}
		for (int i = 0; i < a.length; i++)
		{
			if (!valuesEqual(a[i], b[i]))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true if two Objects are equal
	 */
	public static final boolean valuesEqual(Object a, Object b)
	{
		if (a == b)
		{
			return true;
		}
		if (a == null)
		{
			return b.equals(a);
		}
		if (a instanceof byte[])
		{
			if (b instanceof byte[])
			{
				return ArrayUtil.bytesEqual((byte[]) a, (byte[]) b);
			}
		}
		else if (a instanceof Object[])
		{
			if (b instanceof Object[])
			{
				return arraysEqual((Object[]) a, (Object[]) b);
			}
		}
		else if (a instanceof char[])
		{
			if (b instanceof char[])
			{
				return ArrayUtil.compareChars((char[]) a, (char[]) b) == 0;
			}
		}
		else if (a instanceof int[])
		{
			if (b instanceof int[])
			{
				return ArrayUtil.compareInts((int[]) a, (int[]) b) == 0;
			}
		}
		else if (a instanceof short[])
		{
			if (b instanceof short[])
			{
				return ArrayUtil.compareShorts((short[]) a, (short[]) b) == 0;
			}
		}
		return a.equals(b);
	}

	/**
	 * to byte[]
	 */
	public static final byte[] toByteArray(Object val, String lang) throws SQLException
	{
		if (val instanceof byte[] || val == null)
		{
			return (byte[]) val;
		}
		if (val instanceof InputStream)
		{
			try
			{
				ByteArrayOutputStream bo = new ByteArrayOutputStream(1024);
				BufferedInputStream bi = new BufferedInputStream((InputStream) val);
				byte[] buf = new byte[1024];
				int len;
				while ((len = bi.read(buf, 0, 1024)) != -1)
				{
					bo.write(buf, 0, len);
				}
				return bo.toByteArray();
			}
			catch (IOException e)
			{
				throw SQLState.transferValueException(val, "a byte[] object");
			}
		}
		if (val instanceof Blob)
		{
			return ((Blob) val).getBytes(1, (int) ((Blob) val).length());
		}
		return StringCodec.encode(toStr(val, lang), lang);
	}

	/** Same as {@link #toByteArray(Object, String)}: the string encoded in the given charset. */
	public static final byte[] encode(String s, String charset) throws SQLException { return toByteArray(s, charset); }

	/**
	 * to Boolean object
	 */
	public static final Boolean toBooleanObject(Object val) throws SQLException
	{
		if (val == null)
		{
			return null;
		}
		return toBoolean(val) ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * to boolean primitive
	 */
	public static final boolean toBoolean(Object val) throws SQLException
	{
		if (val instanceof Boolean)
		{
			return ((Boolean) val).booleanValue();
		}
		if (val == null)
		{
			return false;
		}
		if (val instanceof byte[])
		{
			byte[] b = (byte[]) val;
			if (b.length == 1)
			{
				switch (b[0])
				{
				case 49:
				case 84:
				case 116:
					return true;
				case 0:
				case 70:
				case 48:
				case 102:
					return false;
				}
			}
			else if (b.length == 0)
			{
				return false;
			}
			val = toStr(val, null);
		}
		else if (val instanceof char[])
		{
			val = toStr(val, null);
		}
		if (val instanceof String || val instanceof StringBuffer)
		{
			String valstr = val.toString().trim();
			if ("true".equalsIgnoreCase(valstr) || "1".equals(valstr) || "t".equalsIgnoreCase(valstr))
			{
				return true;
			}
			if ("false".equalsIgnoreCase(valstr) || "0".equals(valstr) || "f".equalsIgnoreCase(valstr) ||
					valstr.length() == 0)
			{
				return false;
			}
		}
		else if (val instanceof Number)
		{
			val = val.toString();
			for (int i = 0; i < ((String) val).length(); i++)
			{
				char ch = ((String) val).charAt(i);
				if (ch >= '1' && ch <= '9')
					return true;
			}
			return false;
		}
		throw SQLState.transferValueException(val, "a boolean value");
	}

	/**
	 * to char Object
	 */
	public static final Character toCharacterObject(Object obj) throws SQLException
	{
		if (obj == null)
		{
			return null;
		}
		if (obj instanceof Character)
		{
			return (Character) obj;
		}
		return new Character(toChar(obj));
	}

	/**
	 * to char primitive
	 */
	public static final char toChar(Object val) throws SQLException
	{
		if (val == null)
		{
			return 0;
		}
		if (val instanceof Character)
		{
			return ((Character) val).charValue();
		}
		if (val instanceof String || val instanceof StringBuffer)
		{
			String str = val.toString();
			if (str.length() == 1)
			{
				return str.charAt(0);
			}
		}
		else if (val instanceof char[])
		{
			if (((char[]) val).length == 1)
			{
				return ((char[]) val)[0];
			}
		}
		else if (val instanceof Number)
		{
			return (char) ((Number) val).intValue();
		}
		throw SQLState.transferValueException(val, "a char value");
	}

	/**
	 * to java.sql.Date
	 */
	public static final Date toDate(Object val, String lang, Object para) throws SQLException
	{
		return toDateWithCalendar(val, null, lang, para, false);
	}

	public static final Date dateFromMillis(long ms)
	{
		return ValueCache.dateOf(ms);
	}

	/**
	 * to java.sql.Date
	 */
	public static final Date toDateWithCalendar(Object val, Calendar calendar, String lang, Object para, boolean
			useMillis) throws SQLException
	{
		if (val == null || (val instanceof Date && calendar == null))
		{
			return (Date) val;
		}
		if (val instanceof Time)
		{
			return SqlDateUtil.toSqlDate("1899-12-30 " + toStr(val, lang), calendar, para);
		}
		if (val instanceof java.util.Date)
		{
			return SqlDateUtil.utilDateToSqlDate((java.util.Date) val, calendar, useMillis);
		}
		if (val instanceof Number)
		{
			long n = ((Number) val).longValue();
			if (n >= 1 && n <= 365000)
			{
				return SqlDateUtil.createSqlDate(1899, 12, 30 + (int) n);
			}
			else
			{
				return ValueCache.dateOf(n);
			}
		}
		else
		{
			return SqlDateUtil.toSqlDate(toStr(val, lang), calendar, para);
		}
	}

	/**
	 * to java.sql.Time
	 */
	public static final Time toTime(Object val, String lang, Object para) throws SQLException
	{
		return toTimeWithCalendar(val, null, lang, para, false);
	}

	/**
	 * to java.sql.Time
	 */
	public static final Time toTimeWithCalendar(Object val, Calendar calendar, String lang, Object para, boolean
			useMillis) throws SQLException
	{
		if (val == null || (val instanceof Time && calendar == null))
		{
			return (Time) val;
		}
		if (val instanceof java.util.Date)
		{
			return SqlDateUtil.toSqlTime((java.util.Date) val, calendar, useMillis);
		}
		if (val instanceof Number)
		{
			return new Time(((Number) val).longValue());
		}
		return SqlDateUtil.parseTime(toStr(val, lang), calendar, para);
	}

	/**
	 * timestampFromMillis
	 */
	public static Timestamp timestampFromMillis(long ms)
	{
		return ValueCache.timestampOf(ms);
	}

	/**
	 * to java.sql.Timestamp
	 */
	public static final Timestamp toTimestamp(Object val, String lang, Object para) throws SQLException
	{
		return toTimestampWithCalendar(val, null, lang, para, false);
	}

	/**
	 * to java.sql.Timestamp
	 */
	public static final Timestamp toTimestampWithCalendar(Object val, Calendar calendar, String lang, Object para,
														  boolean useMillis) throws SQLException
	{
		if (val == null || (val instanceof Timestamp && calendar == null))
		{
			return (Timestamp) val;
		}
		if (val instanceof Time)
		{
			return SqlDateUtil.parseTimestamp("1899-12-30 " + val.toString(), calendar, para);
		}
		if (val instanceof Date)
		{
			return SqlDateUtil.parseTimestamp(toStr(val, lang), calendar, para);
		}
		if (val instanceof java.util.Date)
		{
			return SqlDateUtil.toTimestamp((java.util.Date) val, calendar, useMillis);
		}
		if (val instanceof Number)
		{
			long n = ((Number) val).longValue();
			if (n >= 1 && n <= 365000)
			{
				return SqlDateUtil.toTimestamp(SqlDateUtil.createSqlDate(1899, 12, 30 + (int) n), calendar, useMillis);
			}
			else
			{
				return ValueCache.timestampOf(n);
			}
		}
		else
		{
			return SqlDateUtil.parseTimestamp(toStr(val, lang), calendar, para);
		}
	}

	/**
	 * to java.util.Date
	 */
	public static final java.util.Date toUtilDate(Object val, String lang) throws SQLException
	{
		if (val == null || val instanceof Date || val instanceof Time || val instanceof Timestamp || val instanceof
				java.util.Date)
		{
			return (java.util.Date) val;
		}
		if (val instanceof Number)
		{
			double d = ((Number) val).doubleValue();
			long n = (long) d;
			if (n >= 1 && n <= 365000)
			{
				// a day number; a fractional part also carries the time of day
				double fractional = d - n;
				if (fractional > 0.0000005)
				{
					long ms = (long) (d * 8.64E07 + 0.5);
					return timestampFromMillis(ms - 25569L * 24 * 60 * 60 * 1000);
				}
				return SqlDateUtil.createSqlDate(1899, 12, 30 + (int) n);
			}
			else
			{
				return ValueCache.timestampOf(n);
			}
		}
		else
		{
			return SqlDateUtil.parseDate(toStr(val, lang));
		}
	}

	/**
	 * to BigDecimal
	 */
	public static final BigDecimal toBigDecimal(Object val, String lang) throws SQLException
	{
		if (val == null)
		{
			return null;
		}
		if (val instanceof BigDecimal)
		{
			return (BigDecimal) val;
		}
		if (val instanceof BigInteger)
		{
			return new BigDecimal((BigInteger) val);
		}
		String strVal = toStringValue(val, lang);
		return ValueCache.decimalOf(strVal);
	}

	/**
	 * convert Object to String
	 */
	public static final String toStringValue(Object val, String lang) throws SQLException
	{
		String strVal;
		if (val instanceof Number)
		{
			strVal = val.toString();
		}
		else if (val instanceof Boolean)
		{
			strVal = ((Boolean) val).booleanValue() ? "1" : "0";
		}
		else if (val instanceof java.util.Date)
		{
			strVal = ((java.util.Date) val).getTime() + "";
		}
		else
		{
			strVal = toStr(val, lang).trim();
		}
		return strVal;
	}

	/**
	 * to BigDecimal with specified scale
	 */
	public static final BigDecimal toScaledBigDecimal(Object v, int scale, String lang) throws SQLException
	{
		if (v == null)
		{
			return null;
		}
		if (v instanceof BigInteger)
		{
			return new BigDecimal((BigInteger) v).setScale(scale, BigDecimal.ROUND_HALF_EVEN);
		}
		BigDecimal bd = v instanceof BigDecimal ? (BigDecimal) v : ValueCache.decimalOf(toStringValue(v, lang));
		if (bd == null)
		{
			return null;
		}
		else
		{
			return bd.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
		}
	}

	/**
	 * Checks if a string is a valid number format
	 */
	public static boolean isValidNumberFormat(String str, DecimalFormatSymbols ds)
	{
		if (str != null)
		{
			int commaCount = 0;
			int decimalCount = 0;
			int digitCount = 0;
			char decimalSeparator = ds == null ? '.' : ds.getDecimalSeparator();
			char comma = 0;
			char groupSeparator = ds == null ? ',' : ds.getGroupingSeparator();
			for (int i = 0; i < str.length(); i++)
			{
				char c = str.charAt(i);
				if (c == groupSeparator)
				{
					if (commaCount != 0)
					{
						if (digitCount != 3)
							return false;
					}
					else
					{
						if ((digitCount > 3 || digitCount <= 0))
							return false;
						commaCount = 1;
					}
					digitCount = 0;
				}
				else if (c == decimalSeparator)
				{
					decimalCount++;
					if (decimalCount > 1)
						return false;
					if (digitCount <= 0)
						return false;
					if (commaCount != 0 && digitCount != 3)
						return false;
					digitCount = 0;
				}
				else if (Character.isDigit(c))
				{
					digitCount++;
					if (comma == '0' && digitCount == 2 && decimalCount == 0 && commaCount == 0)
					{
						return false;
					}
				}
				else
					digitCount = 0;
				comma = c;
			}
		}
		return true;
	}

	/**
	 * to Double object
	 */
	public static final Double toDoubleObject(Object val, String lang, Object para) throws SQLException
	{
		return ValueCache.doubleOf(toDouble(val, lang, para));
	}

	/**
	 * doubleObject
	 */
	public static final Double doubleObject(double val)
	{
		return ValueCache.doubleOf(val);
	}

	/**
	 * to value of Double.doubleToLongBits(double v)
	 */
	public static final long toDoubleBits(Object val, String lang, Object para) throws SQLException
	{
		return doubleToBits(toDouble(val, lang, para));
	}

	public static final long doubleToBits(double d)
	{
		return Double.doubleToLongBits(d);
	}

	/**
	 * Returns a Double object from a long containing bits of a double
	 */
	public static final Double longToDoubleObject(long longBits)
	{
		return ValueCache.doubleFromBits(longBits);
	}

	/**
	 * to double primitive
	 */
	public static final double toDouble(Object val, String lang, Object para) throws SQLException
	{
		if (val instanceof Number && !(val instanceof Float))
		{
			return ((Number) val).doubleValue();
		}
		if (val == null)
		{
			return 0.0;
		}
		String str = toStringValue(val, lang);
		if (str.length() == 0)
		{
			return 0.0;
		}
		if (para == null)
		{
			try
			{
				return Double.parseDouble(str);
			}
			catch (NumberFormatException nfe)
			{
			}
		}
		else
		{
			if (para instanceof Locale)
			{
				para = NumberFormat.getInstance((Locale) para);
			}
			else if (para instanceof DecimalFormatSymbols)
			{
				DecimalFormat df = new DecimalFormat();
				df.setDecimalFormatSymbols((DecimalFormatSymbols) para);
				para = df;
			}
			if (para instanceof DecimalFormat)
			{
				ParsePosition pp = new ParsePosition(0);
				Number number = ((DecimalFormat) para).parse(str, pp);
				if (pp.getIndex() == str.length())
				{
					return number.doubleValue();
				}
			}
		}
		throw SQLState.transferValueException(val, "a double value");
	}

	/**
	 * to Float object
	 */
	public static final Float toFloatObject(Object val, String lang) throws SQLException
	{
		Float f = new Float(toFloat(val, lang));
		return f;
	}

	/**
	 * toFloat
	 */
	public static final float toFloat(Object val, String lang) throws SQLException
	{
		if (val == null)
		{
			return 0;
		}
		if (val instanceof Number)
		{
			return ((Number) val).floatValue();
		}
		String str = toStringValue(val, lang);
		if (str.length() == 0)
		{
			return 0;
		}
		try
		{
			return Float.parseFloat(str);
		}
		catch (NumberFormatException nfe)
		{
			throw SQLState.transferValueException(val, "a float value");
		}
	}

	/**
	 * Returns true if 's' looks like a decimal number
	 */
	private static final boolean looksLikeDecimal(String s)
	{
		return s.indexOf(".") >= 0 || s.indexOf("e") >= 0 || s.indexOf("E") >= 0;
	}

	/**
	 * to Integer object
	 */
	public static final Integer intObject(int i)
	{
		return ValueCache.integerOf(i);
	}

	/**
	 * to Integer object
	 */
	public static final Integer toIntegerObject(Object val, String lang) throws SQLException
	{
		if (val instanceof Integer)
		{
			return (Integer) val;
		}
		return ValueCache.integerOf(toInt(val, lang));
	}

	/**
	 * to int primitive
	 */
	public static final int toInt(Object val, String lang) throws SQLException
	{
		if (val instanceof Integer)
		{
			return ((Number) val).intValue();
		}
		if (val == null)
		{
			return 0;
		}
		if (val instanceof Number)
		{
			if (!(val instanceof Long))
			{
				return ((Number) val).intValue();
			}
			long l = ((Number) val).longValue();
			if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
			{
				return (int) l;
			}
			// throw NUMERIC out of range !
		}
		else
		{
			String str = toStringValue(val, lang);
			if (str.length() == 0)
			{
				return 0;
			}
			if (!looksLikeDecimal(str))
			{
				try
				{
					return Integer.parseInt(str);
				}
				catch (NumberFormatException nfe_i)
				{
					int strskipped = skipLeadingZeros(str);
					if (strskipped == str.length())
						return 0; /* '00' ==> 0 * */
					if (strskipped > 0)
					{
						try
						{
							return Integer.parseInt(str.substring(strskipped));
						}
						catch (NumberFormatException nfe_i2)
						{
						}
					}
					/* fall through */
				}
			}
			else
			{
				double d = toDouble(str, lang, null);
				if (d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE)
				{
					return (int) d;
				}
				// throw NUMERIC out of range !
			}
		}
		throw SQLState.transferValueException(val, "an int value");
	}

	private static final int skipLeadingZeros(String str)
	{
		int i = -1  ;
		if (str.length() > i + 1 && str.charAt(i + 1) == '+')
		{
			i++;
		}
		while (str.length() > i + 1 && str.charAt(i + 1) == '0')
		{
			i++;
		}
		return i + 1;
	}

	/**
	 * to Long object
	 */
	public static final Long longObject(long l)
	{
		return ValueCache.longOf(l);
	}

	/**
	 * to Long object
	 */
	public static final Long toLongObject(Object val, String lang) throws SQLException
	{
		if (val instanceof Long)
		{
			return (Long) val;
		}
		return ValueCache.longOf(toLong(val, lang));
	}

	/**
	 * to long primitive
	 */
	public static final long toLong(Object val, String lang) throws SQLException
	{
		if (val == null)
		{
			return 0;
		}
		if (val instanceof Number)
		{
			return ((Number) val).longValue();
		}
		String str = toStringValue(val, lang);
		if (str.length() == 0)
		{
			return 0;
		}
		if (!looksLikeDecimal(str))
		{
			try
			{
				return Long.parseLong(str);
			}
			catch (NumberFormatException nfe)
			{
				int strskipped = skipLeadingZeros(str);
				if (strskipped == str.length())
					return 0; /* '00' ==> 0 */
				if (strskipped > 0)
				{
					try
					{
						return Long.parseLong(str.substring(strskipped));
					}
					catch (NumberFormatException nfe2)
					{
					}
				}
				/* fall through */
			}
		}
		else
		{
			double d = toDouble(str, lang, null);
			if (d >= Long.MIN_VALUE && d <= Long.MAX_VALUE)
			{
				return (long) d;
			}
			// throw NUMERIC out of range !
		}
		throw SQLState.transferValueException(val, "a long value");
	}

	/**
	 * to short primitive
	 */
	public static final short toShort(Object obj, String lang) throws SQLException
	{
		if (obj == null)
		{
			return 0;
		}
		if (obj instanceof Number)
		{
			int n = ((Number) obj).intValue();
			if (n >= Short.MIN_VALUE && n <= Short.MAX_VALUE)
			{
				return (short) n;
			}
		}
		else
		{
			String str = toStringValue(obj, lang);
			if (str.length() == 0)
			{
				return 0;
			}
			if (!looksLikeDecimal(str))
			{
				try
				{
					return Short.parseShort(str);
				}
				catch (NumberFormatException nfe_s)
				{
					int strskipped = skipLeadingZeros(str);
					if (strskipped == str.length())
						return 0; /* '00' ==> 0 */
					if (strskipped > 0)
					{
						try
						{
							return Short.parseShort(str.substring(strskipped));
						}
						catch (NumberFormatException nfe_s2)
						{
						}
					}
					/* fall through */
				}
			}
			else
			{
				double d = toDouble(str, lang, null);
				if (d >= Short.MIN_VALUE && d <= Short.MAX_VALUE)
				{
					return (short) d;
				}
			}
		}
		throw SQLState.transferValueException(obj, "a short value");
	}

	/**
	 * toByte
	 */
	public static final byte toByte(Object obj, String lang) throws SQLException
	{
		if (obj == null)
		{
			return 0;
		}
		if (obj instanceof Byte)
		{
			return ((Byte) obj).byteValue();
		}
		if (obj instanceof Number)
		{
			int n = ((Number) obj).intValue();
			if (n >= Byte.MIN_VALUE && n <= Byte.MAX_VALUE)
			{
				return (byte) n;
			}
		}
		else
		{
			String str = toStringValue(obj, lang);
			if (str.length() == 0)
			{
				return 0;
			}
			if (!looksLikeDecimal(str))
			{
				try
				{
					return Byte.parseByte(str);
				}
				catch (NumberFormatException nfe)
				{
				}
			}
			else
			{
				double d = toDouble(str, lang, null);
				if (d >= Byte.MIN_VALUE && d <= Byte.MAX_VALUE)
				{
					return (byte) d;
				}
			}
		}
		throw SQLState.transferValueException(obj, "a byte value");
	}

	/**
	 * to char array
	 */
	public static final char[] toCharArray2(Object v, String lang) throws SQLException
	{
		if (v == null || v instanceof char[])
		{
			return (char[]) v;
		}
		if (v instanceof byte[])
		{
			return StringCodec.decodeChars((byte[]) v, lang);
		}
		return toStr(v, lang).toCharArray();
	}

	/** Same as {@link #toCharArray2(Object, String)}. */
	public static final char[] toCharArray(Object v, String lang) throws SQLException { return toCharArray2(v, lang); }

	/**
	 * to InputStream
	 */
	public static final InputStream toInputStream(Object v, String lang) throws SQLException
	{
		if (v == null)
		{
			return null;
		}
		if (v instanceof InputStream)
		{
			return (InputStream) v;
		}
		try
		{
			return new CharInputStream(toStr(v, lang));
		}
		catch (SQLException e)
		{
			throw SQLState.transferValueException(v, "an input stream");
		}
	}

	public static final String charsToString(char[] str)
	{
		return ValueCache.stringOf(str, 0, str.length);
	}

	public static final String charsToStringRange(char[] str, int start, int limit)
	{
		return ValueCache.stringOf(str, start, limit);
	}

	/**
	 * to String
	 */
	public static final String toStr(Object val, String lang) throws SQLException
	{
		if (val == null || val instanceof String)
		{
			return (String) val;
		}
		if (val instanceof byte[])
		{
			return StringCodec.decode((byte[]) val, lang);
		}
		if (val instanceof char[])
		{
			return ValueConverter.charsToString((char[]) val);
		}
		if (val instanceof StringBuffer || val instanceof RawValue || val instanceof Boolean ||
				val instanceof Number || val instanceof java.util.Date)
		{
			return val.toString();
		}

		// a growable byte stream is converted through its collected bytes
		if (val instanceof GrowableByteArrayStream)
		{
			return toStr(((GrowableByteArrayStream) val).toByteArray(), lang);
		}
		if (val instanceof Clob)
		{
			return ((Clob) val).getSubString(1, (int) ((Clob) val).length());
		}
		if (val instanceof Blob)
		{
			return StringCodec.decode(((Blob) val).getBytes(1, (int) ((Blob) val).length()), lang);
		}
		if (val instanceof Object[])
		{
			Object[] objs = (Object[]) val;
			StringBuffer sb = new StringBuffer();
			sb.append('[');
			for (int j = 0; j < objs.length; j++)
			{
				if (objs[j] instanceof StringBuffer || objs[j] instanceof byte[] ||
						objs[j] instanceof char[] || objs[j] instanceof java.util.Date)
				{
					sb.append('\'');
					sb.append(StringCodec.replace(toStr(objs[j], lang), "'", "''"));
					sb.append('\'');
				}
				else
				{
					sb.append(toStr(objs[j], lang));
				}
				if (j != objs.length - 1)
				{
					sb.append(',');
				}
			}
			sb.append(']');
			return sb.toString();
		}
		throw SQLState.transferValueException(val, "a string value");
	}

	/**
	 * Convert a Serializable to byte[]
	 */
	public static final byte[] serialize(Serializable value, int len) throws SQLException
	{
		ByteArrayOutputStream baos = null;
		ObjectOutputStream out = null;
		try
		{
			baos = new ByteArrayOutputStream(len);
			out = new ObjectOutputStream(baos);
			out.writeObject(value);
			out.flush();
			baos.flush();
			return baos.toByteArray();
		}
		catch (IOException e)
		{
			throw SQLState.transferValueException(value, "a byte[] object");
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (IOException e)
			{
			}
			try
			{
				if (baos != null)
					baos.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Convert from byte[] to a deserialized Object
	 */
	public static final Object deserialize(Object obj) throws SQLException
	{
		if (obj instanceof byte[] || obj instanceof Blob)
		{
			InputStream bais = null;
			ObjectInputStream in = null;
			try
			{
				if (obj instanceof Blob)
				{
					bais = ((Blob) obj).getBinaryStream();
				}
				else
				{
					bais = new ByteArrayInputStream((byte[]) obj);
				}
				in = new ObjectInputStream(bais);
				return in.readObject();
			}
			catch (ClassNotFoundException e)
			{
				throw SQLState.SQLException(
						new StringBuffer("Class not found: ").append(e.toString()).append(" while reading serialized object").toString(),
						393216);
			}
			catch (IOException e)
			{
				// the original object is returned
			}
			finally
			{
				try
				{
					if (in != null)
						in.close();
				}
				catch (IOException e)
				{
				}
				try
				{
					if (bais != null)
						bais.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		return obj;
	}

	/**
	 * to InputStream
	 */
	public static final InputStream toByteArrayInputStream(Object val, String lang) throws SQLException
	{
		if (val == null)
		{
			return null;
		}
		if (val instanceof InputStream)
		{
			return (InputStream) val;
		}
		try
		{
			return new ByteArrayInputStream(toByteArray(val, lang));
		}
		catch (SQLException e)
		{
			throw SQLState.transferValueException(val, "an input stream");
		}
	}

	/**
	 * to InputStream
	 */
	public static final InputStream toBinaryStream(Object val, String lang) throws SQLException
	{
		if (val == null)
		{
			return null;
		}
		if (val instanceof InputStream)
		{
			return (InputStream) val;
		}
		try
		{
			if (val instanceof String || val instanceof java.lang.StringBuffer)
			{
				return new StringInputStream(toStr(val, lang));
			}
			return new BinaryInputStream(toByteArray(val, lang));
		}
		catch (SQLException e)
		{
			throw SQLState.transferValueException(val, "an input stream");
		}
	}

	/**
	 * to Reader
	 */
	public static final Reader toReader(Object v, String lang) throws SQLException
	{
		if (v == null)
		{
			return null;
		}
		if (v instanceof Reader)
		{
			return (Reader) v;
		}
		if (v instanceof char[])
		{
			return new CharArrayReader((char[]) v);
		}
		try
		{
			return new StringReader(toStr(v, lang));
		}
		catch (SQLException e)
		{
			throw SQLState.transferValueException(v, "a characterStream");
		}
	}

	/** to URL */
	public static final URL toURL(Object v, String lang) throws SQLException
	{
		if (v == null)
		{
			return null;
		}
		if (v instanceof URL)
		{
			return (URL) v;
		}
		try
		{
			return new URL(toStr(v, lang));
		}
		catch (MalformedURLException e)
		{
			throw SQLState.transferValueException(v, "a java.net.URL object");
		}
	}

	/** to Blob */
	public static final Blob toBlob(Object v, String lang) throws SQLException
	{
		if (v == null)
		{
			return null;
		}
		if (v instanceof Blob)
		{
			return (Blob) v;
		}
		try
		{
			return new MemoryBlob(v, lang);
		}
		catch (SQLException e)
		{
			throw SQLState.transferValueException(v, "a java.sql.Blob object");
		}
	}

	/**
	 * to Clob
	 */
	public static final Clob toClob(Object v, String lang) throws SQLException
	{
		if (v == null)
		{
			return null;
		}
		if (v instanceof Clob)
		{
			return (Clob) v;
		}
		try
		{
			return new ClobValue(v, lang);
		}
		catch (SQLException e)
		{
			throw SQLState.transferValueException(v, "a java.sql.Clob object");
		}
	}

	/**
	 * Java object from bytes with flip
	 */
	public static final Object bytesToObjectFlipped(int type, boolean flip, byte[] b, int index, int len,
													String lang) throws SQLException
	{
		if (flip)
		{
			for (int i = 0; i < len; i++)
			{
				b[index + i] = (byte) (~b[index + i] & 0xff);
			}
		}

		return fixBytesForType(type, b, index, len, lang);
	}

	private static final Object fixBytesForType(int type, byte[] b, int index, int len, String lang) throws
			SQLException
	{
		switch (type)
		{
		case Types.TINYINT:
		case Types.BIGINT:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case 1116:
			if ((b[index] & 0x80) != 0)
			{
				b[index] &= 0x7f;
			}
			else
			{
				b[index] |= 0x80;
			}
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case 1112:
			if ((b[index] & 0x80) != 0)
			{
				b[index] &= 0x7f;
			}
			else
			{
				int i = len;
				while (--i >= 0)
				{
					b[index + i] = (byte) (b[index + i] ^ 0xff);
				}
			}
			break;
		}
		return bytesToObject(type, b, index, len, lang);
	}

	/**
	 * Java object from bytes without flip
	 */
	public static final Object bytesToObject(int type, byte[] b, int x, int len, String lang) throws SQLException
	{
		switch (type)
		{
		case Types.BIT:
		case Types.BOOLEAN:
			return (b[x] == 0 ? (Object) null : (b[x] == '1' ? Boolean.TRUE : Boolean.FALSE));
		case Types.TINYINT:
		case Types.INTEGER:
		case Types.SMALLINT:
		case 1116:
			return intObject(ByteConverter.readInt(b, x, len));
		case Types.BIGINT:
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			long n = ByteConverter.readLong(b, x, len);
			switch (type)
			{
			case Types.BIGINT:
				return ValueCache.longOf(n);
			case Types.DATE:
				return n == Long.MIN_VALUE ? null : ValueCache.dateOf(n);
			case Types.TIME:
				return n == Long.MIN_VALUE ? null : new Time(n);
			case Types.TIMESTAMP:
				return n == Long.MIN_VALUE ? null : ValueCache.timestampOf(n);
			}
			break;
		case Types.LONGVARBINARY:
		case Types.VARBINARY:
			return ArrayUtil.trimTrailingBytes(ArrayUtil.subBytes(b, x, len), (byte) 0);
		case Types.BINARY:
		case 1113:
		case 1114:
		case 1117:
		case 1118:
			return ArrayUtil.subBytes(b, x, len);
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR:
			int strend = len;
			while (--strend >= 0 && b[x + strend] == 0)
				;
			return strend < 0 ? (Object) null : StringCodec.decode(b, x, strend + 1, lang);
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case 1112:
			long dbits = ByteConverter.readLong(b, x, len);
			return ValueCache.doubleFromBits(dbits);
		}
		throw SQLState.SQLException(
				new StringBuffer("Failed to transfer byte[] to object because data type is ").append(type).append(".").toString(),
				139264);
	}

	/**
	 * Writes an int so that its bytes sort in numeric order
	 */
	public static final void writeIntSortable(int n, byte[] buf, int pos, int width)
	{
		if (n >= 0)
		{
			n |= 0x80000000;
		}
		else
		{
			n &= 0x7fffffff;
		}
		ByteConverter.writeValue(n, buf, pos, width);
	}

	/**
	 * Writes a long so that its bytes sort in numeric order
	 */
	public static final void writeLongSortable(long n, byte[] buf, int pos, int width)
	{
		if (n >= 0)
		{
			n |= 0x8000000000000000L;
		}
		else
		{
			n &= 0x7fffffffffffffffL;
		}
		ByteConverter.writeValue(n, buf, pos, width);
	}

	/**
	 * writeLongAsDouble
	 */
	public static final void writeLongAsDouble(long n, byte[] buf, int pos, int width)
	{
		double d = Double.longBitsToDouble(n);
		writeDoubleSortable(d, buf, pos, width);
	}

	/**
	 * Writes a double so that its bytes sort in numeric order
	 */
	public static final void writeDoubleSortable(double d, byte[] buf, int pos, int width)
	{
		long n = Double.doubleToLongBits(d);
		ByteConverter.writeValue(n, buf, pos, width);
		if ((buf[pos] & 0x80) == 0)
		{
			buf[pos] |= 0x80;
		}
		else
		{
			for (int i = 0; i < width; i++)
			{
				buf[pos + i] = (byte) (buf[pos + i] ^ 0xff);
			}
		}
	}

	/**
	 * Object to bytes array for padded length
	 */
	public static final void writeObjectPadded(int type, Object v, byte[] buf, int pos, int len, byte padval,
											   String lang) throws SQLException
	{
		switch (type)
		{
		case Types.BIT:
		case Types.BOOLEAN:
			buf[pos] = (byte) (v != null ? (toBoolean(v) ? '1' : '0') : 0);
			return;
		case Types.TINYINT:
		case Types.INTEGER:
		case Types.SMALLINT:
		case 1116:
			writeIntSortable(toInt(v, lang), buf, pos, len);
			return;
		case Types.BIGINT:
			writeLongSortable(toLong(v, lang), buf, pos, len);
			return;
		case Types.LONGVARBINARY:
		case Types.VARBINARY:
		case Types.BINARY:
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR:
		case 1113:
		case 1114:
		case 1117:
		case 1118:
		case Types.JAVA_OBJECT:
		case Types.BLOB:
		case Types.CLOB:
			byte[] barray = toByteArray(v, lang);
			copyWithPadding(barray, buf, pos, len, padval);
			return;
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case 1112:
			writeDoubleSortable(toDouble(v, lang, null), buf, pos, len);
			return;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			long n;
			if (v == null)
			{
				n = Long.MIN_VALUE;
			}
			else
			{
				java.util.Date d = toUtilDate(v, lang);
				switch (type)
				{
				case Types.DATE:
					n = SqlDateUtil.getNoonMillis(d);
					break;
				case Types.TIME:
					n = SqlDateUtil.getSecondsOfDay(d) * 1000;
					break;
				default:
					n = d.getTime();
				}
			}
			writeLongSortable(n, buf, pos, len);
			return;
		}
		throw SQLState.SQLException(new StringBuffer("Failed to transfer class ").append(
				v.getClass().getName()).append(": ").append(v).append(
				" to byte[] because data type is ").append(type).append(".").toString(),
				139264);
	}

	/**
	 * Java object to bytes array
	 */
	public static byte[] objectToBytes(int type, Object v, String lang) throws SQLException
	{
		byte[] barray;
		switch (type)
		{
		case Types.BIT:
		case Types.BOOLEAN:
			barray = new byte[1];
			barray[0] = (byte)(v != null ? (toBoolean(v) ? '1' : '0') : 0);
			return barray;
		case Types.TINYINT:
		case Types.INTEGER:
		case Types.SMALLINT:
		case 1116:
			barray = new byte[4];
			writeIntSortable(toInt(v, lang), barray, 0, 4);
			return barray;
		case Types.BIGINT:
			barray = new byte[8];
			writeLongSortable(toLong(v, lang), barray, 0, 8);
			return barray;
		case Types.LONGVARBINARY:
		case Types.VARBINARY:
		case Types.BINARY:
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR:
		case 1113:
		case 1114:
		case 1117:
		case 1118:
		case Types.JAVA_OBJECT:
		case Types.BLOB:
		case Types.CLOB:
			barray = toByteArray(v, lang);
			return barray;
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case 1112:
			barray = new byte[8];
			writeDoubleSortable(toDouble(v, lang, null), barray, 0, 8);
			return barray;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			long n;
			if (v == null)
			{
				n = Long.MIN_VALUE;
			}
			else
			{
				java.util.Date d = toUtilDate(v, lang);
				switch (type)
				{
				case Types.DATE:
					n = SqlDateUtil.getNoonMillis(d);
					break;
				case Types.TIME:
					n = SqlDateUtil.getSecondsOfDay(d) * 1000;
					break;
				default:
					n = d.getTime();
				}
			}
			barray = new byte[8];
			writeLongSortable(n, barray, 0, 8);
			return barray;
		}
		throw SQLState.SQLException(new StringBuffer("Failed to transfer class ").append(
				v.getClass().getName()).append(": ").append(v).append(
				" to byte[] because data type is ").append(type).append(".").toString(),
				139264);
	}

	/**
	 * Writes an object to bytes
	 */
	public static final void writeObjectToBytes(int type, Object v, byte[] buf, int pos, int len,
												String lang) throws SQLException
	{
		// to binary
		long n = 0;
		switch (type)
		{
		case Types.BIT:
		case Types.BOOLEAN:
			buf[pos] = (byte) (v != null ? (toBoolean(v) ? '1' : '0') : 0);
			return;
		case Types.TINYINT:
			ByteConverter.writeValue(toByte(v, lang), buf, pos, len);
			return;
		case Types.BIGINT:
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			switch (type)
			{
			case Types.BIGINT:
				n = toLong(v, lang);
				break;
			default:
				n = v == null ? Long.MIN_VALUE : toUtilDate(v, lang).getTime();
			}
			ByteConverter.writeValue(n, buf, pos, len);
			return;
		case Types.LONGVARBINARY:
		case Types.VARBINARY:
		case Types.BINARY:
		case Types.LONGVARCHAR:
		case Types.CHAR:
		case Types.VARCHAR:
		case 1113:
		case 1114:
		case 1117:
		case 1118:
			copyWithPadding(toByteArray(v, lang), buf, pos, len, (byte) 0);
			return;
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case 1112:
			ByteConverter.writeValue(Double.doubleToLongBits(toDouble(v, lang, null)), buf, pos, len);
			return;
		case Types.INTEGER:
			ByteConverter.writeValue(toInt(v, lang), buf, pos, len);
			return;
		case Types.SMALLINT:
		case 1116:
			ByteConverter.writeValue(toShort(v, lang), buf, pos, len);
			return;
		}
		throw SQLState.SQLException(new StringBuffer("Failed to transfer class ").append(
				v.getClass().getName()).append(": ").append(v).append(
				" to byte[] because data type is ").append(type).append(".").toString(),
				139264);
	}

	private static final void copyWithPadding(byte[] barray, byte[] buf, int pos, int len, byte padval)
	{
		int arrayLen = 0;
		if (barray != null)
		{
			arrayLen = barray.length >= len ? len : barray.length;
			System.arraycopy(barray, 0, buf, pos, arrayLen);
		}
		ArrayUtil.fill(buf, pos + arrayLen, len - arrayLen, padval);
	}

	/**
	 * Hash code of a range of chars
	 */
	public static int hashChars(char[] chars, int offset, int length)
	{
		int h = 0;
		if (offset == 0)
		{
			for (int i = 0; i < length; i++)
			{
				h = (h << 5) + chars[i];
			}
		}
		else
		{
			for (int i = 0; i < length; i++)
			{
				h = (h << 5) + chars[offset + i];
			}
		}
		return h;
	}

	/**
	 * Converts Object to a corresponding type
	 */
	public static Object convertToType(Object val, int type, String lang) throws SQLException
	{
		switch (type)
		{
		case Types.BIT:
		case Types.BOOLEAN:
			return toBoolean(val) ? Boolean.TRUE : Boolean.FALSE;
		case Types.TINYINT:
			return new Byte(toByte(val, lang));
		case Types.BIGINT:
			return toLongObject(val, lang);
		case Types.BINARY:
			return toByteArray(val, lang);
		case Types.LONGVARCHAR:
			return toCharArray2(val, lang);
		case Types.CHAR:
		case Types.VARCHAR:
			return toStr(val, lang);
		case Types.NUMERIC:
		case Types.DECIMAL:
			return toBigDecimal(val, lang);
		case Types.INTEGER:
			return toIntegerObject(val, lang);
		case Types.SMALLINT:
		case 1116:
			return new Short(toShort(val, lang));
		case Types.FLOAT:
		case Types.DOUBLE:
		case 1112:
			return toDoubleObject(val, lang, null);
		case Types.REAL:
			return toFloatObject(val, lang);
		case Types.DATE:
			return toDate(val, lang, null);
		case Types.TIME:
			return toTime(val, lang, null);
		case Types.TIMESTAMP:
			return toTimestamp(val, lang, null);
		case Types.BLOB:
			return toBlob(val, lang);
		case Types.CLOB:
			return toClob(val, lang);
		}
		return val;
	}

	/**
	 * to BigDecimal
	 */
	public static final BigDecimal parseBigDecimal(String value)
	{
		if (value.length() > 0 && value.charAt(0) == '+')
		{
			if (value.length() <= 1)
			{
				return null;
			}
			value = value.substring(1);
		}
		if (!(value.length() == 0 || value.charAt(0) == '*' ||
				value.charAt(value.length() - 1) == '\u0000' ||
				value.charAt(value.length() - 1) == '-' ||
				value.charAt(0) == '!' || (value.charAt(0) == '.' && value.length() == 1)))
		{
			try
			{
				return new BigDecimal(value);
			}
			catch (NumberFormatException e)
			{
				byte b1[] = numberStringToBytes(value);
				if (b1 == null)
				{
					return null;
				}
				int i;
				for (i = b1.length - 2; i >= 1; i--)
				{
					if (b1[i] == 'e' || b1[i] == 'E')
					{
						break;
					}
				}
				if (i < 1)
				{
					return new BigDecimal(new String(b1));
				}
				BigDecimal decimal = new BigDecimal(new String(b1, 0, i));
				if (b1[i + 1] == '+')
				{
					i++;
				}
				int exp = Integer.parseInt(new String(b1, i + 1, b1.length - i - 1));
				boolean exp_negative = exp < 0;
				if (exp_negative)
				{
					exp = -exp;
				}
				byte bt[] = new byte[exp + 1];
				bt[0] = '1';
				for (int ii = 1; ii < bt.length; ++ii)
				{
					bt[ii] = '0';
				}
				if (exp_negative)
				{
					int roundingMode = 6;
					return decimal.divide(new BigDecimal(new String(bt)), roundingMode);
				}
				BigDecimal result = decimal.multiply(new BigDecimal(new String(bt)));
				return result;
			}
		}
		return null;
	}

	private static byte[] numberStringToBytes(String paramString)
	{
		if (paramString == null || paramString.length() == 0)
		{
			return null;
		}
		int eCount = 0;
		int decPointCount = 0;
		GrowableByteArrayStream byteStream = new GrowableByteArrayStream(paramString.length());
		for (int i = 0; i < paramString.length(); i++)
		{
			char ch = paramString.charAt(i);
			if (ch >= '0' && ch <= '9')
			{
				byteStream.writeByte((byte) ch);
				continue;
			}
			switch (ch)
			{
			case '.':
				decPointCount++;
				byteStream.writeByte((byte) '.');
				break;
			case ',':
				// ignore
				break;
			case '+':
			case '-':
				if (i > 0)
					return null;
				byteStream.writeByte((byte) ch);
				break;
			case 'E':
			case 'e':
				eCount++;
				byteStream.writeByte((byte) ch);
				break;
			default:
				return null;
			}
		}
		if (decPointCount >= 2 || eCount >= 2 || byteStream.size() <= 0)
		{
			return null;
		}
		else
		{
			return byteStream.toByteArray();
		}
	}

	/**
	 * Checks if JDBC value is empty
	 */
	public static final boolean isEmptyValue(Object obj, String lang) throws SQLException
	{
		if (obj == null)
		{
			return true;
		}
		if (obj instanceof Boolean)
		{
			return !((Boolean) obj).booleanValue();
		}
		if (obj instanceof Number)
		{
			String str = obj.toString();
			for (int i = 0; i < str.length(); i++)
			{
				char ch = str.charAt(i);
				if (ch > '0' && ch <= '9')
				{
					return false;
				}
			}
			return true;
		}
		if (obj instanceof String || obj instanceof byte[] || obj instanceof char[])
		{
			char[] chars = toCharArray2(obj, lang);
			for (int i = 0; i < chars.length; i++)
			{
				char ch = chars[i];
				if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n' && ch != 0)
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * to Locale
	 */
	public static Locale toLocale(String locale)
	{
		Locale l = null;
		if (locale != null)
		{
			if (locale.equalsIgnoreCase("US"))
			{
				l = Locale.US;
			}
			else if (locale.equalsIgnoreCase("ENGLISH"))
			{
				l = Locale.ENGLISH;
			}
			else if (locale.equalsIgnoreCase("CANADA"))
			{
				l = Locale.CANADA;
			}
			else if (locale.equalsIgnoreCase("CANADA_FRENCH"))
			{
				l = Locale.CANADA_FRENCH;
			}
			else if (locale.equalsIgnoreCase("CHINA"))
			{
				l = Locale.CHINA;
			}
			else if (locale.equalsIgnoreCase("CHINESE"))
			{
				l = Locale.CHINESE;
			}
			else if (locale.equalsIgnoreCase("FRANCE"))
			{
				l = Locale.FRANCE;
			}
			else if (locale.equalsIgnoreCase("FRENCH"))
			{
				l = Locale.FRENCH;
			}
			else if (locale.equalsIgnoreCase("GERMAN"))
			{
				l = Locale.GERMAN;
			}
			else if (locale.equalsIgnoreCase("GERMANY"))
			{
				l = Locale.GERMANY;
			}
			else if (locale.equalsIgnoreCase("ITALIAN"))
			{
				l = Locale.ITALIAN;
			}
			else if (locale.equalsIgnoreCase("ITALY"))
			{
				l = Locale.ITALY;
			}
			else if (locale.equalsIgnoreCase("JAPAN"))
			{
				l = Locale.JAPAN;
			}
			else if (locale.equalsIgnoreCase("JAPANESE"))
			{
				l = Locale.JAPANESE;
			}
			else if (locale.equalsIgnoreCase("KOREA"))
			{
				l = Locale.KOREA;
			}
			else if (locale.equalsIgnoreCase("KOREAN"))
			{
				l = Locale.KOREAN;
			}
			else if (locale.equalsIgnoreCase("PRC"))
			{
				l = Locale.PRC;
			}
			else if (locale.equalsIgnoreCase("SIMPLIFIED_CHINESE"))
			{
				l = Locale.SIMPLIFIED_CHINESE;
			}
			else if (locale.equalsIgnoreCase("TAIWAN"))
			{
				l = Locale.TAIWAN;
			}
			else if (locale.equalsIgnoreCase("TRADITIONAL_CHINESE"))
			{
				l = Locale.TRADITIONAL_CHINESE;
			}
			else if (locale.equalsIgnoreCase("UK"))
			{
				l = Locale.UK;
			}
		}
		return l;
	}
}
