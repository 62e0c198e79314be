/*
 * Converts dates to and from Julian day numbers, reads, adds and diffs date parts named by
 * Calendar field constants or by codes 301 to 310, and formats or encodes dates as fixed-width
 * text and bytes. The calendar-based methods lock the Calendar they get from SqlDateUtil and keep
 * all setTime, set, add and get calls inside that one synchronized block, so callers on the same
 * calendar don't mix fields. addToCalendar and getFromCalendar translate part codes, and addUnits
 * and addUnitArrays use isDatePart and isTimePart to choose whether a java.sql.Date, Time or
 * Timestamp comes back.
 */
package com.valsalia.codec;

import com.valsalia.global.SqlDateUtil;
import com.valsalia.global.ValueConverter;

import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Julian dates
 */
public final class DateUtil
{
	/**
	 * julianDay(1970, 1, 1, AD) traces to this value: ay = 6769, jul = 10, then 1 + 306 + 2470685
	 * + 1692 - 67 + 16 - 32045 = 2440588.
	 */
	public static final int JULIAN_EPOCH = 2440588;
	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, which runs from 1 for Sunday to 7 for Saturday.
	 */
	private static final String[] DAY_NAMES = new String[]{"Sunday", "Monday",  "Tuesday",  "Wednesday", "Thursday", "Friday", "Saturday"};
	/**
	 * Indexed directly by Calendar.MONTH, which is 0 for January.
	 */
	private static final String[] MONTH_NAMES = new String[]{"January","February", "March", "April", "May",  "June", "July", "August", "September", "October", "November", "December"};

	/**
	 * Reads year, 1-based month, day and era under the lock, so no other block locked on this
	 * calendar can call setTime between the setTime here and the reads.
	 */
	public static final long toJulianDay(Date date)
	{
		Calendar cal = SqlDateUtil.getCalendar();
		synchronized (cal)
		{
			cal.setTime(date);
		
			return julianDay(cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH) + 1,
					cal.get(Calendar.DATE),
					cal.get(Calendar.ERA));
		}
	}
	
	/**
	 * Counts March as the first month, so a leap day falls at the end of the year; ym is 1 for
	 * January and February, which moves them into the previous March-based year. BC years first
	 * become astronomical ones, so 1 BC is 0 and 2 BC is -1. Example: 2000-03-01 gives ym = 0, ay
	 * = 6800, jul = 0, then 1 + 0 + 2482000 + 1700 - 68 + 17 - 32045 = 2451605.
	 */
	private static long julianDay(int y, int m, int d, int era)
	{
		long ay = y;
		if (era == GregorianCalendar.BC) ay = 1 - y;
		
		long ym = (14 - m) / 12;
		ay += 4800 - ym;
		long jul = m + 12 * ym - 3;
		jul = d + (153 * jul + 2) / 5 + 365 * ay + ay / 4 -
				ay / 100 + ay / 400 - 32045;
		
		return jul;
	}
	
	/**
	 * Inverse of julianDay: splits the shifted count into centuries (146097 is the day count of
	 * 400 Gregorian years), years of four-year cycles and a day of a March-based year, then turns
	 * monthIndex 10 and 11 back into January and February of the next year. Example: 2440588 gives
	 * julian 2472632, century 67, dayOfCentury 25508, yearOfCentury 69, dayOfYear 306, monthIndex
	 * 10, so day 1, month 1, year 1970.
	 */
	public static final java.sql.Date fromJulianDay(long jd)
	{
		long julian = jd + 32044;
		long century = (4 * julian + 3) / 146097;
		long dayOfCentury = julian - 146097 * century / 4;
		long yearOfCentury = (4 * dayOfCentury + 3) / 1461;
		long dayOfYear = dayOfCentury - 1461 * yearOfCentury / 4;
		// month counted from March
		long monthIndex = (5 * dayOfYear + 2) / 153;

		int day = (int) (dayOfYear - (153 * monthIndex + 2) / 5 + 1);
		int month = (int) (monthIndex + 3 - 12 * (monthIndex / 10));
		int year = (int) (100 * century + yearOfCentury - 4800 + monthIndex / 10);

		Calendar cal = SqlDateUtil.getCalendar();
		synchronized (cal)
		{
			// Clears every field first, so a time of day or a BC era left by an earlier use of
			// this calendar does not carry into the result.
			cal.clear();
			
			// A negative astronomical year is a BC year: -1 becomes 2 BC, which matches the 1 - y
			// mapping in julianDay.
			if (year < 0)
			{
			   year = 1 - year;
				cal.set(Calendar.ERA,GregorianCalendar.BC);
			}
			cal.set(Calendar.YEAR,year);
			cal.set(Calendar.MONTH,month - 1);
			cal.set(Calendar.DATE,day);
			return ValueConverter.dateFromMillis(SqlDateUtil.getCalendarMillis(cal));
		}
	}

	/**
	 * 308 returns the calendar's millisecond value as a Long, 309 and 310 return English day and
	 * month names, and every other code goes to getIntValue and from there through
	 * getFromCalendar.
	 */
	public static final Object getValue(Date date,int partOrdinal)
	{
		Calendar cal = SqlDateUtil.getCalendar();
		synchronized (cal)
		{
			switch (partOrdinal)
			{
			case 308:
				cal.setTime(date);
				return ValueConverter.longObject(SqlDateUtil.getCalendarMillis(cal));
			case 309: // day name
				cal.setTime(date);
				return DAY_NAMES[cal.get(GregorianCalendar.DAY_OF_WEEK) - 1];
			case 310: // month name
				cal.setTime(date);
				return MONTH_NAMES[cal.get(GregorianCalendar.MONTH)];
			default:
				return getIntValue(date, partOrdinal);
			}
		}
	}
	
	public static final Integer getIntValue(Date date,int partOrdinal)
	{
		Calendar cal = SqlDateUtil.getCalendar();
		synchronized (cal)
		{
			cal.setTime(date);
			return ValueConverter.intObject(getFromCalendar(cal, partOrdinal));
		}
	}
	
	/**
	 * Applies the Gregorian rule from 1582 on and the every-fourth-year rule before it: 1900 is
	 * not leap, while 2000 and 1500 are.
	 */
	public static final boolean isLeapYear(int year)
	{
		boolean leapYear;
		if (year >= 1582)
		{
			leapYear = (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0));
		}
		else
		{
			leapYear = (year % 4 == 0);
		}
		return leapYear;
	}
	
	/**
	 * Both arrays need at least eight entries. The first seven are added or subtracted position by
	 * position, and the eighth is combined with bitwise OR rather than summed before
	 * SqlDateUtil.fromDateFields builds the date.
	 */
	private static final Date addFields(boolean add,int[] field1,int[] field2)
	{
		int[] results = new int[8];
		for (int i = 0; i < 7; i++)
		{
			if (add)
				results[i] = field1[i] + field2[i];
			else
				results[i] = field1[i] - field2[i];
		}
		results[7] = field1[7] | field2[7];
		return SqlDateUtil.fromDateFields(results);
	}
	
	/**
	 * The operand order is kept here and in the three string variants, so a subtraction always
	 * means first minus second.
	 */
	public static final Date addDates(boolean add, Date date1, Date date2) throws SQLException
	{
		int[] field1 = SqlDateUtil.toDateFields(date1);
		int[] field2 = SqlDateUtil.toDateFields(date2);

		return addFields(add, field1, field2);
	}
	
	public static final Date addStrings(boolean add, String string1, String string2) throws SQLException
	{
		int[] field1 = SqlDateUtil.parseDateFields(string1);
		int[] field2 = SqlDateUtil.parseDateFields(string2);
		return addFields(add, field1, field2);
	}
	
	public static final Date addStringDate(boolean add, String string, Date date) throws SQLException
	{
		int[] field1 = SqlDateUtil.parseDateFields(string);
		int[] field2 = SqlDateUtil.toDateFields(date);
		return addFields(add, field1, field2);
	}
	
	public static final Date addDateString(boolean add, Date date, String string) throws SQLException
	{
		int[] field1 = SqlDateUtil.toDateFields(date);
		int[] field2 = SqlDateUtil.parseDateFields(string);
		return addFields(add, field1, field2);
	}
	
	public static final int getDayOfMonth(Date date)
	{
		Calendar cal = SqlDateUtil.getCalendar();
		synchronized (cal)
		{
			cal.setTime(date);
			return cal.get(Calendar.DAY_OF_MONTH);
		}
	}
	
	public static final int getMonth(Date date)
	{
		Calendar cal = SqlDateUtil.getCalendar();
		synchronized (cal)
		{
			cal.setTime(date);
			return cal.get(Calendar.MONTH) + 1;
		}
	}
	
	public static final int getYear(Date date)
	{
		Calendar cal = SqlDateUtil.getCalendar();
		synchronized (cal)
		{
			cal.setTime(date);
			return cal.get(Calendar.YEAR);
		}
	}
	
	/**
	 * Gives yyyyMMdd with zero padding, so 987-03-05 becomes 09870305; a year above 9999 is
	 * printed in full and the result grows past eight characters.
	 */
	public static final String formatCompact(Date date)
	{
		Calendar cal = SqlDateUtil.getCalendar();
		synchronized (cal)
		{
			cal.setTime(date);
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DATE);
			return new StringBuffer().append((year > 999 ? "" : (year > 99 ? "0" : (year > 9 ? "00" : "000")))).append(year).append((month < 10 ? "0" : "")).append(month).append((day < 10 ? "0" : "")).append(day).toString();
		}
	}
	
	/**
	 * Gives MM/dd/yy with only the last two digits of the year, so 2005-03-07 becomes 03/07/05.
	 */
	public static final String formatDate(Date date)
	{
		Calendar cal = SqlDateUtil.getCalendar();
		synchronized (cal)
		{
			cal.setTime(date);
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DATE);
			year = year % 100;
			return new StringBuffer().append((month < 10 ? "0" : "")).append(month).append((day < 10 ? "/0" : "/")).append(day).append((year > 9 ? "/" : "/0")).append(year).toString();
		}
	}

	/**
	 * Uses getDefaultCalendar and SqlDateUtil.currentTickMillis instead of a passed date, and
	 * prints a zero-padded 24-hour HH:mm:ss.
	 */
	public static final String currentTime()
	{
		Calendar cal = SqlDateUtil.getDefaultCalendar();
		synchronized (cal)
		{
			cal.setTimeInMillis(SqlDateUtil.currentTickMillis());
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			int second = cal.get(Calendar.SECOND);
			StringBuffer time = new StringBuffer();
			time.append((hour < 10 ? "0" : "")).append(hour).append(":").append((minute < 10 ? "0" : "")).append(minute).append(":").append((second < 10 ? "0" : "")).append(second);
		
			return time.toString();
		}
	}
	
	/**
	 * method 1 gives yyyyMMddHHmmss, method 2 gives a 12-hour hh:mm:ss with AM or PM, and any
	 * other value gives MM/dd/yy followed by that 12-hour time. For 2005-03-07 15:04:09, method 1
	 * gives 20050307150409 and method 2 gives 03:04:09 PM.
	 */
	public static final String formatDateTime(Date date, int method)
	{
		Calendar cal = SqlDateUtil.getCalendar();
		synchronized (cal)
		{
			cal.setTime(date);
			// A java.sql.Date prints at 12:00:00 and a Time prints on 1899-12-30, so the part the
			// value does not carry comes out fixed. Timestamp is not a java.sql.Date, so it keeps
			// both parts.
			if (date instanceof java.sql.Date)
			{
				cal.set(Calendar.HOUR_OF_DAY, 12);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
			}
			else if (date instanceof Time)
			{
				cal.set(Calendar.YEAR,1899);
				cal.set(Calendar.MONTH,Calendar.DECEMBER);
				cal.set(Calendar.DAY_OF_MONTH,30);
			}
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DATE);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			int second = cal.get(Calendar.SECOND);

			if (method == 1)
			{
				return new StringBuffer().append((year > 999 ? "" : (year > 99 ? "0" : (year > 9 ? "00" : "000")))).append(year).append((month < 10 ? "0" : "")).append(month).append((day < 10 ? "0" : "")).append(day).append((hour < 10 ? "0" : "")).append(hour).append((minute < 10 ? "0" : "")).append(minute).append((second < 10 ? "0" : "")).append(second).toString();
			}
			if (method == 2)
			{
				// Hours 12 to 23 lose 12 and are marked PM.
				boolean am = hour < 12;
				if (!am)
				{
					hour -= 12;
				}
				return new StringBuffer().append((hour < 10 ? "0" : "")).append(hour).append(":").append((minute < 10 ? "0" : "")).append(minute).append(":").append((second < 10 ? "0" : "")).append(second).append(" ").append(am ? "AM" : "PM").toString();
			}
			boolean am = hour < 12;
			if (!am)
			{
				hour -= 12;
			}
			year = year % 100;
			return new StringBuffer().append((month < 10 ? "0" : "")).append(month).append((day < 10 ? "/0" : "/")).append(day).append((year > 9 ? "/" : "/0")).append(year).append(" ").append((hour < 10 ? "0" : "")).append(hour).append(":").append((minute < 10 ? "0" : "")).append(minute).append(":").append((second < 10 ? "0" : "")).append(second).append(" ").append(am ? "AM" : "PM").toString();
		}
	}
	
	public static final java.sql.Date toSqlDate(Date date)
	{
		return ValueConverter.dateFromMillis(date.getTime());
	}

	/**
	 * Pins the time to 12:00:00.000 on the date's own day, the same fixing that formatDateTime
	 * applies to a java.sql.Date.
	 */
	public static final Timestamp toTimestamp(Date date)
	{
		Calendar cal = SqlDateUtil.getCalendar();
		synchronized (cal)
		{
			cal.setTime(date);
			cal.set(Calendar.HOUR_OF_DAY, 12);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			return ValueConverter.timestampFromMillis(SqlDateUtil.getCalendarMillis(cal));
		}
	}

	/**
	 * Codes 302 to 305 and 307 lie above the Calendar field constants, so they can share one
	 * switch with them without clashing; only these ten codes count as date parts.
	 */
	public final static boolean isDatePart(int partOrdinal)
	{
		switch (partOrdinal)
		{
		case 305: // millennium
		case 304: // century
		case 303: // decade
		case 302: // quarter
		case Calendar.MONTH:
		case Calendar.WEEK_OF_MONTH:
		case Calendar.WEEK_OF_YEAR:
		case Calendar.YEAR:
		case Calendar.DAY_OF_MONTH:
		case 307: // month, counted from 1
			return true;
		}
     return false;
	}
	
	/**
	 * An empty array returns true, so addUnitArrays with no units gives back a java.sql.Date for a
	 * java.sql.Date input.
	 */
	public final static boolean allDateParts(int parts[])
	{
		for ( int i = 0; i<parts.length; i++)
			if (!isDatePart(parts[i]))
				return false;
		return true;
	}
	
	public final static boolean isTimePart(int partOrdinal)
	{
		switch (partOrdinal)
		{
		case Calendar.HOUR_OF_DAY:
		case Calendar.MINUTE:
		case Calendar.SECOND:
		case Calendar.MILLISECOND:
		case 301: // microseconds
			return true;
		}
     return false;
	}
		
	public final static boolean allTimeParts(int parts[])
	{
		for ( int i = 0; i<parts.length; i++)
			if (!isTimePart(parts[i]))
				return false;
		return true;
	}
	
	/**
	 * Turns a part code into a Calendar field and a scaled amount, then lets Calendar.add carry
	 * into the higher fields: a quarter becomes 3 months, and a decade, century or millennium
	 * becomes 10, 100 or 1000 years. Codes that are not listed, such as WEEK_OF_YEAR, reach add
	 * unchanged.
	 */
	private final static void addToCalendar(Calendar cal,int partOrdinal, int delta)
	{
		int calUnit = partOrdinal;
				switch (calUnit)
		{
		case 302: // quarter
			calUnit = GregorianCalendar.MONTH;
			delta = delta * 3 ;
			break;
		case Calendar.MONTH:
			break;
		case 307: // month, counted from 1
			calUnit = GregorianCalendar.MONTH;
			break;
		case Calendar.YEAR:
			break;
		case 303: // decade
			calUnit = GregorianCalendar.YEAR;
			delta = delta * 10;
			break;
		case 304: // century
			calUnit = GregorianCalendar.YEAR;
			delta = delta * 100;
			break;
		case 305: // millennium
			calUnit = GregorianCalendar.YEAR;
			delta = delta * 1000;
			break;
		case Calendar.DAY_OF_MONTH:
			break;
		case Calendar.HOUR_OF_DAY:
			break;
		case Calendar.MINUTE:
			break;
		case Calendar.SECOND:
			break;
		case Calendar.MILLISECOND:
			break;
		case 301: // microseconds
			calUnit = GregorianCalendar.MILLISECOND;
			// Integer division truncates, so 1999 microseconds add 1 millisecond and anything
			// below 1000 adds nothing.
			delta = delta / 1000;
			break;
		}
		cal.add(calUnit, delta);
	}
	
	/**
	 * The first switch picks the Calendar field to read, and the second switch, keyed on the
	 * original code, derives the part from that field's value.
	 */
	private final static int getFromCalendar(Calendar cal,int partOrdinal)
	{
		int calUnit = partOrdinal;
		switch (calUnit)
		{
		case 302: // quarter
			calUnit = GregorianCalendar.MONTH;
			break;
		case Calendar.MONTH:
			break;
		case 307: // month, counted from 1
			calUnit = GregorianCalendar.MONTH;
			break;
		case Calendar.YEAR:
			break;
		case 303: // decade
		case 304: // century
		case 305: // millennium
			calUnit = GregorianCalendar.YEAR;
			break;
		case Calendar.DAY_OF_MONTH:
			break;
		case Calendar.HOUR_OF_DAY:
			break;
		case Calendar.MINUTE:
			break;
		case Calendar.SECOND:
			break;
		case Calendar.MILLISECOND:
			break;
		case 301: // microseconds
			calUnit = GregorianCalendar.MILLISECOND;
			break;
		}
		int partValue = cal.get(calUnit);
		switch (partOrdinal)
		{
		case 302:
			// MONTH runs from 0 to 11, so August (7) gives 7 / 3 + 1 = 3.
			partValue = partValue / 3 + 1;
			break;
		case Calendar.MONTH:
			break;
		case Calendar.WEEK_OF_YEAR:
			// Late-December days that the calendar counts in week 1 of the next year are reported
			// as week 53.
			if (partValue == 1 && cal.get(GregorianCalendar.MONTH) == GregorianCalendar.DECEMBER)
				partValue = 53;
			break;
		case Calendar.YEAR:
			break;
		case 303:
			// Decade, century and millennium are the year divided down, so 2024 gives 202, 20 and
			// 2.
			partValue = partValue / 10;
			break;
		case 304:
			partValue = partValue / 100;
			break;
		case 305:
			partValue = partValue / 1000;
			break;
		case Calendar.DAY_OF_MONTH:
			break;
		case 307:
			partValue++;
			break;
		case Calendar.HOUR_OF_DAY:
			break;
		case Calendar.MINUTE:
			break;
		case Calendar.SECOND:
			break;
		case Calendar.MILLISECOND:
			break;
		case 301:
			// Calendar holds only milliseconds, so 250 ms reads as 250000 microseconds.
			partValue = partValue * 1000;
			break;
		}
		return partValue;
	}
	
	/**
	 * The result stays a java.sql.Date only when a date part is added to a java.sql.Date; any
	 * other input, a Time included, or any time part gives a Timestamp.
	 */
	public static final Date addUnits(int partOrdinal, int delta, Date date)
	{
		Calendar cal = SqlDateUtil.getCalendar();
		synchronized (cal)
		{
			cal.setTime(date);
			addToCalendar(cal,partOrdinal,delta);
			
			if (date instanceof java.sql.Date && isDatePart(partOrdinal))
			{
				return ValueConverter.dateFromMillis(SqlDateUtil.getCalendarMillis(cal));
			}
			else //Timestamp
			{
	   	   return ValueConverter.timestampFromMillis(SqlDateUtil.getCalendarMillis(cal));
			}
		}  	
	}

	/**
	 * units and deltas are paired by index, so deltas must be at least as long as units. Order
	 * matters because Calendar.add clamps the day: from 2023-01-30, adding a month then a day
	 * gives 2023-03-01, while a day then a month gives 2023-02-28. The result is a Date or a Time
	 * only if every unit is a date part or a time part, respectively.
	 */
	public static final Date addUnitArrays(int[] units, int[] deltas, Date date)
	{
		Calendar cal = SqlDateUtil.getCalendar();
		synchronized (cal)
		{
			cal.setTime(date);
			
			for (int i = 0; i < units.length; ++i)
				addToCalendar(cal,units[i],deltas[i]);
				
			if (date instanceof java.sql.Date && allDateParts(units))
				return ValueConverter.dateFromMillis(SqlDateUtil.getCalendarMillis(cal));
			else 
			   if (date instanceof Time && allTimeParts(units))
				  return new Time(SqlDateUtil.getCalendarMillis(cal));
			   else //Timestamp
			      return ValueConverter.timestampFromMillis(SqlDateUtil.getCalendarMillis(cal));
		}  	
	}

	/**
	 * Subtracts the extracted part values, date1 minus date2, not the time elapsed between them:
	 * YEAR on 2024-01-01 and 2023-12-31 gives 1, and MONTH on 2024-01-05 and 2023-12-20 gives -11.
	 */
	public static final int diff(int partOrdinal,Date date1,Date date2)
	{
		Calendar cal = SqlDateUtil.getCalendar();
		synchronized (cal)
		{
			cal.setTime(date1);
			int part1 = getFromCalendar(cal,partOrdinal);
			cal.setTime(date2);
			int part2 = getFromCalendar(cal,partOrdinal);
			return part1 - part2;
		}
	}
	
	public static final java.sql.Date endOfMonth(java.sql.Date date)
	{
		Calendar cal = SqlDateUtil.getCalendar();
		synchronized (cal)
		{
			cal.setTime(date);
			// Setting day 1 after the month step means clamping never matters: 2023-01-31 plus a
			// month is 2023-02-28, day 1 makes it 2023-02-01, and minus a day gives 2023-01-31.
			cal.add(Calendar.MONTH,1);
			cal.set(Calendar.DATE, 1);
			cal.add(Calendar.DATE, -1);
			return ValueConverter.dateFromMillis(SqlDateUtil.getCalendarMillis(cal));
		}
	}

	/**
	 * Accepts exactly eight characters as yyyyMMdd. It returns null for any other length, for a
	 * month outside 1 to 12, for a day outside 1 to 31, or for a month or day that does not parse;
	 * each piece is trimmed first.
	 */
	public static final java.sql.Date parseDate(String data)
	{
		int year,month,day;
		if (data.length() != 8)
			return null;
		try
		{
			year = Integer.valueOf(data.substring(0, 4).trim());
			// Year 0 or a year that does not parse falls back to 1900, and a negative year is
			// raised by one, so -5 becomes -4.
			if (year <= 0)
			{
				if (year == 0)
				  year = 1900;
				else
				  year++; // no zero year
			}
		}
        catch (NumberFormatException e)
	     {
		    year = 1900;
	     }
	     try
	     {
	  		  month = Integer.valueOf(data.substring(4, 6).trim());
		     if (month <= 0 || month > 12)
			    return null;
		     day = Integer.valueOf(data.substring(6, 8).trim());
		     if (day <= 0 || day > 31)
			    return null;
        }
        catch (NumberFormatException e)
	     {
		    return null;
	     }
		return SqlDateUtil.createSqlDate(year,month,day);
	}
	
	/**
	 * null becomes eight ASCII spaces; otherwise the yyyyMMdd digits are encoded with the platform
	 * default charset. Years below 1000 get their first digit replaced by '0' for AD or '-' for
	 * BC: 987-03-05 AD gives 09870305, and 44 BC March 15 gives -0440315.
	 */
	public static final byte[] toBytes(Date date)
	{
		byte[] result = new byte[8];
		if (date == null)
		{
			for (int i = 0;i < result.length;i++)
				result[i] = 32; 
		}
		else
		{
			Calendar cal = SqlDateUtil.getCalendar();
			synchronized (cal)
			{
				cal.setTime(date);
				int year = cal.get(Calendar.YEAR);
				int y1000 = year;
				if (year < 1000)
					y1000 += 1000; // keep four digits so the first one can mark the era
				int mday = (y1000 * 100 + (cal.get(Calendar.MONTH) + 1)) * 100 + cal.get(Calendar.DAY_OF_MONTH);
				result = Integer.toString(mday).getBytes();
				if (year < 1000) // adjust to BC if necessary
					result[0] = (cal.get(GregorianCalendar.ERA) == GregorianCalendar.AD) ? (byte)'0' : (byte)'-';
			}
		}
		
		return result;
	}
}
