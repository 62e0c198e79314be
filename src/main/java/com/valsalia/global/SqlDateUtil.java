/*
 * Converts between text, java.util.Date values and the java.sql Date, Time and Timestamp types,
 * and keeps a shared clock reading. Text parsing first turns null, blank or digit-free separator
 * masks into null. It then either applies a caller's SimpleDateFormat or splits the text with
 * parseDateFields into an int[8] that fromDateFields turns into a date, time or timestamp. Most
 * conversions default to one static Calendar and change it only while holding its monitor. A
 * caller's other Calendar shifts results by its zone difference from that shared one.
 */
package com.valsalia.global;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final class SqlDateUtil
{
  /**
   * getCalendar and getDefaultCalendar both hand out this one instance, and every method here
   * locks it before setting fields, so outside code that changes it should lock it too.
   */
  private static final Calendar defaultCalendar = Calendar.getInstance();
  /**
   * Zone data is read once at class load, so the offset helpers below keep these values even if
   * the default zone changes later.
   */
  private static TimeZone timeZone = defaultCalendar.getTimeZone();
  private static boolean usesDaylightTime = timeZone.useDaylightTime();
  private static int rawOffset = timeZone.getRawOffset();
  private static final int MODE_NONE = 0;
  private static final int MODE_DATE = 1;
  private static final int MODE_TIME = 2;
  private static final int MODE_TIMESTAMP = 3;
  private static final int MODE_ZONED = 4;
  private static final int MODE_LONG = 5;
  private static final int MODE_TRY = 6;
  public static final int MODE_MAX = 7;
  private static final int FLAG_DATE = 1;
  private static final int FLAG_TIME = 2;
  /**
   * Matched case-insensitively by parseDateFields; the matching index plus one becomes the month
   * number.
   */
  private static final String[] MONTH_NAMES = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
  /**
   * lastTickMillis is written under timeLock; tickCounter counts getTickMillis calls since the
   * last clock read and is guarded by counterLock.
   */
  private static long lastTickMillis = 0L;
  private static Object timeLock = new Object();
  private static int tickCounter = 0;
  private static Object counterLock = new Object();

  public static final Calendar getCalendar()
  {
    return defaultCalendar;
  }

  /**
   * Shifts the calendar by the difference between its total offset (ZONE_OFFSET, field 15, plus
   * DST_OFFSET, field 16) and the shared calendar's, or the opposite difference when reverse is
   * true; the shared calendar itself is never shifted. The time must be set first because the DST
   * offset depends on the instant. Example: UTC+2 against a UTC shared calendar gives 7,200,000
   * ms, 7200 s, so 2 hours are added.
   */
  private static void adjustForTimeZone(Calendar calendar, boolean reverse)
  {
    if (calendar != defaultCalendar)
    {
      int i;
      if (!reverse)
      {
        i = calendar.get(15) + calendar.get(16) - (defaultCalendar.get(15) + defaultCalendar.get(16));
      }
      else
      {
        i = defaultCalendar.get(15) + defaultCalendar.get(16) - (calendar.get(15) + calendar.get(16));
      }

      i /= 1000;

      if (i > 0)
      {
        calendar.add(10, i / 3600);
        i %= 3600;
        calendar.add(12, i / 60);
        i %= 60;
        calendar.add(13, i);
      }
      else if (i < 0)
      {
        // The magnitude is split with positive division and remainder and each part is added
        // negated, so -5400 s becomes -1 hour and -30 minutes.
        i = -i;
        calendar.add(10, -(i / 3600));
        i %= 3600;
        calendar.add(12, -(i / 60));
        i %= 60;
        calendar.add(13, -i);
      }
    }
  }

  public static Calendar getDefaultCalendar()
  {
    return defaultCalendar;
  }

  /**
   * Subtracts the raw offset, then one more hour when the instant one hour earlier is in daylight
   * time. With a +1 h raw offset, 46,800,000 becomes 43,200,000, or 39,600,000 in summer; the
   * daylight amount is fixed at one hour.
   */
  public static final long toUtcMillis(long millis)
  {
    millis -= rawOffset;

    if ((usesDaylightTime) && (timeZone.inDaylightTime(new Date(millis - 3600000L))))
    {
      millis -= 3600000L;
    }

    return millis;
  }

  /**
   * Inverse of toUtcMillis: adds the raw offset plus one hour inside daylight time; a null date
   * gives 0.
   */
  public static final long toLocalMillis(java.util.Date date)
  {
    long l = 0L;

    if (date != null)
    {
      l = date.getTime() + rawOffset;

      if ((usesDaylightTime) && (timeZone.inDaylightTime(date)))
      {
        l += 3600000L;
      }
    }

    return l;
  }

  /**
   * Only the one-hour daylight step of toUtcMillis, without the raw offset.
   */
  public static final long removeDaylightOffset(long millis)
  {
    if ((usesDaylightTime) && (timeZone.inDaylightTime(new Date(millis - 3600000L))))
    {
      millis -= 3600000L;
    }

    return millis;
  }

  /**
   * Adds one hour only inside daylight time; null gives 0.
   */
  public static final long toMillisWithDaylight(java.util.Date date)
  {
    long l = 0L;

    if (date != null)
    {
      l = date.getTime();

      if ((usesDaylightTime) && (timeZone.inDaylightTime(date)))
      {
        l += 3600000L;
      }
    }

    return l;
  }

  /**
   * Null or a digit-free mask gives null before parseDateFields is tried. Only when that fails and
   * the text begins or ends with a letter are the default-locale DateFormat styles FULL, LONG,
   * MEDIUM and SHORT tried in turn, then two US patterns; if all fail, the first SQLException is
   * rethrown. Empty text never reaches charAt, because isZeroDateString returns true for it.
   */
  public static final java.util.Date parseDate(String text)
    throws SQLException
  {
    if (isZeroDateString(text))
    {
      return null;
    }

    try
    {
      return fromDateFields(parseDateFields(text));
    }
    catch (SQLException sqlException)
    {
      if ((Character.isLetter(text.charAt(0))) || (Character.isLetter(text.charAt(text.length() - 1))))
      {
        try
        {
          return DateFormat.getDateInstance(0).parse(text);
        }
        catch (ParseException fullStyleError)
        {
          try
          {
            return DateFormat.getDateInstance(1).parse(text);
          }
          catch (ParseException longStyleError)
          {
            try
            {
              return DateFormat.getDateInstance(2).parse(text);
            }
            catch (ParseException mediumStyleError)
            {
              try
              {
                return DateFormat.getDateInstance(3).parse(text);
              }
              catch (ParseException shortStyleError)
              {
                java.util.Date parsed = parseDateWithPattern(text, "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

                if (parsed != null)
                {
                  return parsed;
                }

                parsed = parseDateWithPattern(text, "MMMMMMM dd, yyyy", Locale.US);

                if (parsed != null)
                {
                  return parsed;
                }
              }
            }
          }
        }
      }

      throw sqlException;
    }
  }

  public static SimpleDateFormat createDateFormat(String pattern)
  {
    return createDateFormat(pattern, (Locale)null, (Calendar)null);
  }

  public static SimpleDateFormat createDateFormat(String pattern, Locale locale)
  {
    return createDateFormat(pattern, locale, null);
  }

  /**
   * A null pattern gives null. Without a calendar the format gets a clone of the shared calendar,
   * so using it never changes the shared calendar's fields.
   */
  private static SimpleDateFormat createDateFormat(String pattern, Locale locale, Calendar calendar)
  {
    if (pattern == null)
    {
      return null;
    }

    SimpleDateFormat format;
    if (locale == null)
    {
      format = new SimpleDateFormat(pattern);
    }
    else
    {
      format = new SimpleDateFormat(pattern, locale);
    }

    if (calendar != null)
    {
      format.setCalendar(calendar);
    }
    else
    {
      format.setCalendar((Calendar)getCalendar().clone());
    }

    return format;
  }

  /**
   * Parsing starts at the first character and need not consume the whole text; a failed parse
   * gives null, because the ParsePosition form of parse returns null instead of throwing.
   */
  public static java.util.Date parseDateWithPattern(String text, String pattern, Locale locale)
  {
    return createDateFormat(pattern, locale).parse(text, new ParsePosition(0));
  }

  /**
   * True for null, for text of at most four characters that is blank, and for longer text made
   * only of spaces, '*' and the separators - / . : with no two separators adjacent; any digit or
   * other character gives false. Separators are collected from the end: none means true, only 2 to
   * 5 are allowed, a pair must match, and for more no separator may equal the one two places on. "
   * -  -      :  :  " passes; "  -  -  -" fails.
   */
  private static final boolean isZeroDateString(String text)
  {
    if (text != null)
    {
      if (text.length() > 4)
      {
        StringBuffer separators = new StringBuffer();
        char previous = 0;

        for (int i = text.length() - 1; i >= 0; --i)
        {
          char ch = text.charAt(i);

          if ((ch != ' ') && (ch != '*'))
          {
            if ((ch == '-') || (ch == '/') || (ch == '.') || (ch == ':'))
            {
              if ((previous == '-') || (previous == '/') || (previous == '.') || (previous == ':'))
              {
                return false;
              }

              separators.append(ch);
            }
            else
            {
              return false;
            }
          }

          previous = ch;
        }

        if (separators.length() == 0)
          return true;
        if ((separators.length() > 5) || (separators.length() < 2))
          return false;
        if (separators.length() == 2)
          return separators.charAt(0) == separators.charAt(1);
        for (int i = 0; i < separators.length() - 2; ++i)
        {
          if (separators.charAt(i) == separators.charAt(i + 2))
          {
            return false;
          }
        }
      }
      else if (text.trim().length() > 0)
      {
        return false;
      }

    }

    return true;
  }

  /**
   * A Locale format counts as none. With a SimpleDateFormat the text must be fully consumed and
   * must format back to exactly the same text, so "5/3" under pattern MM/dd, which formats as
   * "05/03", is rejected. The value is then shifted for calendar's zone by utilDateToSqlDate.
   * Without a format parseDateFields is used.
   */
  public static final Date toSqlDate(String text, Calendar calendar, Object format)
    throws SQLException
  {
    if (isZeroDateString(text))
    {
      return null;
    }

    java.util.Date date = null;

    if ((format instanceof Locale))
    {
      format = null;
    }

    if (format != null)
    {

      if ((format instanceof SimpleDateFormat))
      {
        SimpleDateFormat dateFormat = (SimpleDateFormat)format;
        ParsePosition position = new ParsePosition(0);

        date = dateFormat.parse(text, position);

        if ((position.getIndex() != text.length()) || (!dateFormat.format(date).equals(text)))
        {
          throw SQLState.transferValueException(text, "date according to pattern " + dateFormat.toPattern());
        }

        date = utilDateToSqlDate(date, calendar, false);
      }
    }
    else
    {
      date = fromDateFields(parseDateFields(text), calendar);
    }

    if ((date instanceof Date))
    {
      return (Date)date;
    }

    if ((date instanceof Timestamp))
    {
      return ValueConverter.dateFromMillis(date.getTime());
    }

    // A Time from time-only text arrives here; prepending the fixed day makes the retry parse a
    // timestamp, e.g. "10:30" becomes "1899-12-30 10:30".
    return toSqlDate("1899-12-30 " + text, calendar, format);
  }

  /**
   * A null calendar means the shared one, so no zone shift happens. A given calendar is locked,
   * set, shifted by adjustForTimeZone and keeps the shifted time afterwards; the millis go to
   * ValueConverter.dateFromMillis.
   */
  public static final Date utilDateToSqlDate(java.util.Date date, Calendar calendar, boolean reverse)
  {
    if (date == null)
    {
      return null;
    }

    if (calendar == null)
    {
      calendar = getCalendar();
    }

    synchronized (calendar)
    {
      calendar.setTime(date);
      adjustForTimeZone(calendar, reverse);
      return ValueConverter.dateFromMillis(getCalendarMillis(calendar));
    }
  }

  /**
   * month is 1-based and converted to Calendar's 0-based field. clear() runs first so milliseconds
   * left by earlier use of the shared calendar do not leak into the result.
   */
  public static final Date createSqlDate(int year, int month, int day)
  {
    Calendar calendar = getCalendar();

    synchronized (calendar)
    {
      calendar.clear();
      calendar.set(year, month - 1, day, 0, 0, 0);
      return ValueConverter.dateFromMillis(getCalendarMillis(calendar));
    }
  }

  /**
   * After the zone shift, year, month and day are forced to the epoch day and milliseconds to 0,
   * leaving only the local hour, minute and second.
   */
  public static final Time toSqlTime(java.util.Date date, Calendar calendar, boolean reverse)
  {
    if (date == null)
    {
      return null;
    }

    if (calendar == null)
    {
      calendar = getCalendar();
    }

    synchronized (calendar)
    {
      calendar.setTime(date);
      adjustForTimeZone(calendar, reverse);
      calendar.set(1, 1970);
      calendar.set(2, 0);
      calendar.set(5, 1);
      calendar.set(14, 0);
      return new Time(getCalendarMillis(calendar));
    }
  }

  /**
   * clear() puts the result on the epoch day with 0 ms; while the calendar is lenient, an hour of
   * 25 rolls into the next day.
   */
  public static final Time createSqlTime(int hour, int minute, int second)
  {
    Calendar calendar = getCalendar();

    synchronized (calendar)
    {
      calendar.clear();
      calendar.set(11, hour);
      calendar.set(12, minute);
      calendar.set(13, second);
      return new Time(getCalendarMillis(calendar));
    }
  }

  public static final Timestamp createTimestamp(int year, int month, int day, int hour, int minute, int second)
  {
    Calendar calendar = getCalendar();

    synchronized (calendar)
    {
      calendar.clear();
      calendar.set(year, month - 1, day, 0, 0, 0);
      calendar.set(11, hour);
      calendar.set(12, minute);
      calendar.set(13, second);
      return new Timestamp(getCalendarMillis(calendar));
    }
  }

  /**
   * Only the millisecond field is set; a lenient calendar carries the excess upward, so 3,723,000
   * gives 01:02:03.000 local time on the epoch day.
   */
  public static final Time createSqlTimeFromMillis(int millis)
    throws SQLException
  {
    Calendar calendar = getCalendar();

    synchronized (calendar)
    {
      calendar.clear();
      calendar.set(14, millis);
      long l = getCalendarMillis(calendar);
      return new Time(l);
    }
  }

  /**
   * Unlike toSqlDate, a SimpleDateFormat result is only checked for full consumption, not the
   * round trip. A date or timestamp from parseDateFields becomes a Time that still holds its full
   * millis, date included.
   */
  public static final Time parseTime(String text, Calendar calendar, Object format)
    throws SQLException
  {
    if (isZeroDateString(text))
    {
      return null;
    }

    java.util.Date date = null;

    if ((format instanceof Locale))
    {
      format = null;
    }

    if (format != null)
    {

      if ((format instanceof SimpleDateFormat))
      {
        SimpleDateFormat dateFormat = (SimpleDateFormat)format;
        ParsePosition position = new ParsePosition(0);

        date = dateFormat.parse(text, position);

        if (position.getIndex() != text.length())
        {
          throw SQLState.transferValueException(text, "time according to pattern " + dateFormat.toPattern());
        }

        date = toSqlTime(date, calendar, false);
      }
    }
    else
    {
      date = fromDateFields(parseDateFields(text), calendar);
    }

    if ((date instanceof Time))
    {
      return (Time)date;
    }

    return new Time(date.getTime());
  }

  public static final Timestamp toTimestamp(java.util.Date date, Calendar calendar, boolean reverse)
  {
    if (date == null)
    {
      return null;
    }

    if (calendar == null)
    {
      calendar = getCalendar();
    }

    synchronized (calendar)
    {
      calendar.setTime(date);
      adjustForTimeZone(calendar, reverse);
      return ValueCache.timestampOf(getCalendarMillis(calendar));
    }
  }

  /**
   * A date-only result goes through ValueConverter.timestampFromMillis; time-only text is retried
   * with the fixed day prepended, as in toSqlDate.
   */
  public static final Timestamp parseTimestamp(String text, Calendar calendar, Object format)
    throws SQLException
  {
    if (isZeroDateString(text))
    {
      return null;
    }

    java.util.Date date = null;

    if ((format instanceof Locale))
    {
      format = null;
    }

    if (format != null)
    {

      if ((format instanceof SimpleDateFormat))
      {
        SimpleDateFormat dateFormat = (SimpleDateFormat)format;
        ParsePosition position = new ParsePosition(0);

        date = dateFormat.parse(text, position);

        if (position.getIndex() != text.length())
        {
          throw SQLState.transferValueException(text, "timestamp according to pattern " + dateFormat.toPattern());
        }

        date = toTimestamp(date, calendar, false);
      }
    }
    else
    {
      date = fromDateFields(parseDateFields(text), calendar);
    }

    if ((date instanceof Timestamp))
    {
      return (Timestamp)date;
    }

    if ((date instanceof Date))
    {
      return ValueConverter.timestampFromMillis(date.getTime());
    }

    return parseTimestamp("1899-12-30 " + text, calendar, format);
  }

  /**
   * Splits a date/time string into year, month, day, hour, minute, second, millisecond
   * and a flag word (1 = date part present, 2 = time part present).
   */
  public static final int[] parseDateFields(String text)
    throws SQLException
  {
    char[] chars = text.toCharArray();
    int[] fields = new int[8];
    // sign stays 0 until the first number or sign character; after that a letter run may be a
    // month name, and a final -1 negates the seven values. A lone value such as "42" fails the
    // fieldCount check below.
    int sign = 0;
    int fractionStart = -1;
    int number = -1;
    int fieldIndex = 0;
    int pos = 0;
    int monthField = -1;
    int fieldCount = 0;
    fields[7] = 1;

    while (pos < chars.length)
    {
      if ((chars[pos] >= '0') && (chars[pos] <= '9'))
      {
        if (number < 0)
        {
          number = chars[pos] - '0';
        }
        else
        {
          number = number * 10 + (chars[pos] - '0');
        }

      }
      else if (number < 0)
      {
        // Before any number only a sign or spaces may appear; anything else stops the loop with
        // pos short of the end, which fails.
        if (sign == 0)
        {
          if (chars[pos] == '-')
          {
            sign = -1;
          }
          else if (chars[pos] == '+')
          {
            sign = 1;
          }
          else if (chars[pos] != ' ')
          {
            break;
          }
        }
        else
        {
          // A month name is tried once, only in slot 0 or 1 with two characters left; letterCount
          // starts at 1 because chars[pos] counts as the first letter. Only exactly three letters
          // matching MONTH_NAMES are accepted; anything else stops parsing.
          if (monthField >= 0) {
            break;
          }

          if ((fieldIndex != 0) && (fieldIndex != 1)) {
            break;
          }

          if (pos + 2 >= chars.length) {
            break;
          }

          int letterCount = 1;

          while ((pos + letterCount < chars.length) && (Character.isLetter(chars[(pos + letterCount)])))
          {
            ++letterCount;
          }

          if (letterCount == 3)
          {
            String monthName = new String(chars, pos, letterCount);

            for (int month = 0; month < MONTH_NAMES.length; ++month)
            {
              if (MONTH_NAMES[month].equalsIgnoreCase(monthName))
              {
                fields[fieldIndex] = (month + 1);
                ++fieldCount;
                monthField = fieldIndex;
                ++fieldIndex;
                // together with the loop step this also skips the separator after the month name
                pos += letterCount;
                break;
              }
            }

          }

          if (monthField < 0)
          {
            break;
          }
        }

      }
      else
      {
        // Characters not handled below, such as '-', '/' or 'T', just end the current number,
        // which is stored in the next slot.
        if (sign == 0)
        {
          sign = 1;
        }

        if (chars[pos] == ' ')
        {
          // After the minute or second a space must be followed by A or P, optionally with M. PM
          // adds 12 except to hour 12 and AM turns 12 into 0: "1:30 PM" gives hour 13, "12:05 AM"
          // hour 0.
          if (fieldIndex > 3)
          {
            if ((pos + 1 > chars.length - 1) || ((chars[(pos + 1)] != 'A') && (chars[(pos + 1)] != 'P'))
                || ((pos + 2 != chars.length) && ((pos + 2 >= chars.length) || (chars[(pos + 2)] != 'M'))))
            {
              break;
            }

            if (chars[(pos + 1)] == 'P')
            {
              if (fields[3] != 12)
                fields[3] += 12;
            }
            else if (fields[3] == 12)
            {
              fields[3] = 0;
            }

            pos += 1;

            if ((pos + 1 < chars.length) && (chars[(pos + 1)] == 'M'))
            {
              ++pos;
            }

            fields[7] |= 2;
          }
          else
          {
            // A space ending the date is allowed only after two or three numbers. With two, the
            // first moves to the month slot and the year stays 0, so "3/25 10:00" reads month 3,
            // day 25.
            if ((fieldIndex > 2) || (fieldIndex == 0))
              break;
            if (fieldIndex == 1)
            {
              fields[1] = fields[0];
              fields[0] = 0;
              ++fieldCount;
            }

            fieldIndex = 2;
          }
        }
        else if (chars[pos] == ':')
        {
          // A colon before the date is complete moves the numbers read so far right so they end in
          // the day slot and zeroes the year; at slot 0 it marks the text as time-only. The
          // current number then becomes the hour. A third colon stops parsing.
          if (fieldIndex > 4)
          {
            break;
          }

          if (fieldIndex < 3)
          {
            if (fieldIndex == 1)
            {
              fields[2] = fields[0];
            }
            else if (fieldIndex == 2)
            {
              fields[2] = fields[1];
              fields[1] = fields[0];
            }
            else if (fieldIndex == 0)
            {
              fields[7] = 0;
            }

            fields[0] = 0;
            ++fieldCount;
            fieldIndex = 3;
          }

          fields[7] |= 2;
        }
        else if ((chars[pos] != '.') && (chars[pos] != ','))
        {
          // An A or P right after digits, as in "1:30PM", needs the hour already stored.
          if ((chars[pos] == 'A') || (chars[pos] == 'P'))
          {
            if (fieldIndex < 4)
            {
              break;
            }

            if (chars[pos] == 'P')
            {
              if (fields[3] != 12)
                fields[3] += 12;
            }
            else if (fields[3] == 12)
            {
              fields[3] = 0;
            }

            if ((pos + 1 <= chars.length - 1) && (chars[(pos + 1)] == 'M'))
            {
              ++pos;
            }

            fields[7] |= 2;
          }
        }
        else
        {
          // A '.' or ',' is accepted only as the first separator or right after the seconds; it
          // sends the current number to the seconds slot and records where the fraction starts.
          if ((fieldIndex > 5) || ((fieldIndex != 5) && (fieldIndex > 0)))
          {
            break;
          }

          fieldIndex = 5;
          fractionStart = pos;
          fields[7] |= 2;
        }

        if (fieldIndex >= 6)
        {
          break;
        }

        fields[(fieldIndex++)] = number;
        ++fieldCount;
        number = -1;
      }

      ++pos;
    }

    if (pos < chars.length)
    {
      fields = null;
    }
    else if (number > 0)
    {
      // Fraction digits are scaled to nine places, cut to milliseconds and rounded up when the
      // fourth digit exceeds 4: ".5" gives 500,000,000 and 500 ms; ".1235" gives 123 then 124 ms.
      if (fractionStart > 0)
      {
        for (int digits = chars.length - fractionStart - 1; digits < 9; ++digits)
        {
          number *= 10;
        }

        fields[6] = number / 1000000;

        if ((chars.length - fractionStart > 4) && (chars[(fractionStart + 4)] > '4'))
        {
          ++fields[6];
        }

      }
      else if ((fieldIndex != 0) && (fieldIndex != 2) && (fieldIndex != 3) && (fieldIndex != 4) && (fieldIndex != 5))
      {
        fields = null;
      }
      else
      {
        fields[fieldIndex] = number;
        ++fieldCount;
      }

    }

    if (fieldCount < 2)
    {
      fields = null;
    }
    if (fields != null)
    {
      // Rough range check: more than one date value above 31 or all three above 12 fails; any time
      // value above 60 or all three above 24 fails.
      if ((fields[7] & 0x1) != 0)
      {
        int over31 = 0;
        int over12 = 0;

        for (int index = 0; index <= 2; ++index)
        {
          if (fields[index] > 31)
          {
            ++over31;
            ++over12;
          }
          else if (fields[index] > 12)
          {
            ++over12;
          }

        }

        if ((over31 > 1) || (over12 > 2))
        {
          fields = null;
        }
      }

      if ((fields != null) && ((fields[7] & 0x2) != 0))
      {
        int over60 = 0;
        int over24 = 0;

        for (int index = 3; index <= 5; ++index)
        {
          if (fields[index] > 60)
          {
            ++over60;
            ++over24;
          }
          else if (fields[index] > 24)
          {
            ++over24;
          }

        }

        if ((over60 > 0) || (over24 > 2))
        {
          fields = null;
        }

      }

    }

    if (fields == null)
    {
      throw SQLState.SQLException("Correct date format: 'yyyy-mm-dd', 'hh:mm:ss' and `yyyy-mm-dd hh:mm:ss.f...', but you have used '" + text + "'!", 139264);
    }

    int swap;
    if ((fields[7] & 0x1) != 0)
    {
      // Month-name text is reordered to year, month, day: a leading name rotates [month, day, Y]
      // to [Y, month, day]; a name in second place swaps [day, month, Y] to [Y, month, day].
      if (monthField >= 0)
      {
        if (monthField == 0)
        {
          swap = fields[2];
          fields[2] = fields[1];
          fields[1] = fields[0];
          fields[0] = swap;
        }
        else if (monthField == 1)
        {
          swap = fields[2];
          fields[2] = fields[0];
          fields[0] = swap;
        }

      }

      // Eight characters with slashes at 2 and 5 (mm/dd/yy) rotate the same way before the
      // two-digit year step.
      if (chars.length == 8)
      {
        if ((chars[2] == '/') && (chars[5] == '/'))
        {
          swap = fields[2];
          fields[2] = fields[1];
          fields[1] = fields[0];
          fields[0] = swap;
        }

      }

      // If the day slot is outside 1..31 but the first value fits, the year came last: a first
      // value above 12 is the day ([25, 3, Y] becomes [Y, 3, 25]), otherwise the month ([3, 25, Y]
      // becomes [Y, 3, 25]).
      if ((((fields[2] <= 0) || (fields[2] > 31))) && (fields[0] > 0) && (fields[0] < 32))
      {
        swap = fields[0];
        fields[0] = fields[2];

        if (swap > 12)
        {
          fields[2] = swap;
        }
        else
        {
          fields[2] = fields[1];
          fields[1] = swap;
        }
      }

      // Only for text of at most nine characters: a year of 0 to 29 gains 2000 and 30 to 99 gains
      // 1900.
      if ((chars.length <= 9) && (fields[0] >= 0) && (fields[0] >= 0) && (fields[0] <= 99))
      {
        if (fields[0] <= 29)
        {
          fields[0] += 2000;
        }
        else
        {
          fields[0] += 1900;
        }

      }

    }

    if (sign < 0)
    {
      for (int index = 0; index < 7; ++index)
      {
        fields[index] = (-fields[index]);
      }
    }

    return fields;
  }

  /**
   * Uses the same int[8] layout: a Time gets only time fields and flag 2, a java.sql.Date only
   * year, 1-based month, day and flag 1, and any other date gets both parts and flag 3.
   */
  public static final int[] toDateFields(java.util.Date date)
  {
    Calendar calendar = getCalendar();

    synchronized (calendar)
    {
      int[] fields = new int[8];

      calendar.setTime(date);

      if (!(date instanceof Time))
      {
        fields[0] = calendar.get(1);
        fields[1] = (calendar.get(2) + 1);
        fields[2] = calendar.get(5);
        fields[7] |= 1;
      }

      if (!(date instanceof Date))
      {
        fields[3] = calendar.get(11);
        fields[4] = calendar.get(12);
        fields[5] = calendar.get(13);
        fields[6] = calendar.get(14);
        fields[7] |= 2;
      }

      return fields;
    }
  }

  public static final java.util.Date fromDateFields(int[] fields)
  {
    return fromDateFields(fields, null);
  }

  /**
   * Only the parts flagged in fields[7] are set after clear(), so a missing part stays at the
   * epoch day or midnight. No time part yields ValueConverter.dateFromMillis, time only a Time,
   * and both ValueConverter.timestampFromMillis. A lenient calendar rolls month 13 into the next
   * year's first month.
   */
  private static final java.util.Date fromDateFields(int[] fields, Calendar calendar)
  {
    if (calendar == null)
    {
      calendar = getCalendar();
    }

    synchronized (calendar)
    {
      calendar.clear();

      if ((fields[7] & 0x1) != 0)
      {
        calendar.set(1, fields[0]);
        calendar.set(2, fields[1] - 1);
        calendar.set(5, fields[2]);
      }
      if ((fields[7] & 0x2) != 0)
      {
        calendar.set(11, fields[3]);
        calendar.set(12, fields[4]);
        calendar.set(13, fields[5]);
        calendar.set(14, fields[6]);
      }

      long l = getCalendarMillis(calendar);

      if ((fields[7] & 0x2) == 0)
      {
        return ValueConverter.dateFromMillis(l);
      }

      if ((fields[7] & 0x1) == 0)
      {
        return new Time(l);
      }

      return ValueConverter.timestampFromMillis(l);
    }
  }

  public static final long getNoonMillis(java.util.Date date)
  {
    Calendar calendar = getCalendar();

    synchronized (calendar)
    {
      calendar.setTime(date);
      calendar.set(11, 12);
      calendar.set(12, 0);
      calendar.set(13, 0);
      calendar.set(14, 0);
      return getCalendarMillis(calendar);
    }
  }

  /**
   * 01:02:03 gives (1 * 60 + 2) * 60 + 3 = 3723; milliseconds are ignored.
   */
  public static final int getSecondsOfDay(java.util.Date date)
  {
    Calendar calendar = getCalendar();

    synchronized (calendar)
    {
      calendar.setTime(date);
      return (calendar.get(11) * 60 + calendar.get(12)) * 60 + calendar.get(13);
    }
  }

  public static final long getCalendarMillis(Calendar calendar)
  {
    return calendar.getTime().getTime();
  }

  /**
   * Takes counterLock before timeLock, stores a fresh clock reading and resets tickCounter to 0.
   */
  public static final long currentTickMillis()
  {
    synchronized (counterLock)
    {
      synchronized (timeLock)
      {
        lastTickMillis = System.currentTimeMillis();
      }

      tickCounter = 0;
      return lastTickMillis;
    }
  }

  /**
   * A non-positive interval always reads the clock. Otherwise tickCounter is incremented; while it
   * does not exceed interval the clock is read again, which resets the counter. Only a counter
   * above interval returns the stored reading.
   */
  public static final long getTickMillis(int interval)
  {
    if (interval <= 0)
    {
      return currentTickMillis();
    }

    synchronized (counterLock)
    {
      ++tickCounter;
    }

    if (interval >= tickCounter)
    {
      return currentTickMillis();
    }

    return lastTickMillis;
  }

  /**
   * Passing the shared calendar makes adjustForTimeZone a no-op, so here and in the two methods
   * below the current instant is used unshifted.
   */
  public static final Date currentSqlDate()
  {
    return utilDateToSqlDate(new java.util.Date(currentTickMillis()), getDefaultCalendar(), false);
  }

  public static final Time currentSqlTime()
  {
    return toSqlTime(new java.util.Date(currentTickMillis()), getDefaultCalendar(), false);
  }

  public static final Timestamp currentTimestamp()
  {
    return toTimestamp(new java.util.Date(currentTickMillis()), getDefaultCalendar(), false);
  }
}
