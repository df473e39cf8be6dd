/*
 * Formats, parses and shifts Calendar, Date and SQL time values using pattern strings. Most
 * methods reuse one SimpleDateFormat and re-point it with applyPattern on each call. As a result,
 * the pattern and leniency set by one call stay on the formatter until a later call changes them.
 */
package jp.valsarel.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarUtility
{
  private SimpleDateFormat formatter = new SimpleDateFormat();

  public Calendar getCalendar() {
    return Calendar.getInstance();
  }

  public String formatCalendar(Calendar cal, String pattern) {
    this.formatter.applyPattern(pattern);
    return this.formatter.format(cal.getTime());
  }

  public String formatCalendar(Calendar cal, String pattern, Locale locale)
  {
    // A fresh formatter is built here, so the shared formatter's pattern is left unchanged.
    SimpleDateFormat f = new SimpleDateFormat(pattern, locale);
    return f.format(cal.getTime());
  }

  public String formatCalendar(Date date, String pattern) {
    this.formatter.applyPattern(pattern);
    return this.formatter.format(date);
  }

  public String formatCalendar(Date date, String pattern, boolean retEmpty)
  {
    // Only when retEmpty is true does a null date return ""; otherwise the date goes to the
    // formatter as it is.
    if ((retEmpty) && (date == null)) {
      return "";
    }
    this.formatter.applyPattern(pattern);
    return this.formatter.format(date);
  }

  public Calendar parseCalendar(String dateString, String pattern)
  {
    return parseCalendar(dateString, pattern, null);
  }

  public Calendar parseCalendar(String dateString, String pattern, Calendar def)
  {
    try
    {
      this.formatter.setLenient(true);
      this.formatter.applyPattern(pattern);
      Date dt = this.formatter.parse(dateString);
      Calendar cal = Calendar.getInstance();
      cal.setTime(dt);

      // Any exception, such as a null string or text that does not fit the pattern, yields def;
      // the two-argument overload passes def as null.
      return cal; } catch (Exception e) {
    }
    return def;
  }

  /**
   * Leniency is not set here, so it depends on which parse method last ran on this instance.
   */
  public boolean canParseCalendar(String dateString, String pattern)
  {
    try {
      this.formatter.applyPattern(pattern);
      this.formatter.parse(dateString);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public Calendar parseCalendar(String dateString, String pattern, boolean lenient)
    throws ParseException
  {
    this.formatter.setLenient(lenient);
    this.formatter.applyPattern(pattern);
    Date dt = this.formatter.parse(dateString);
    Calendar cal = Calendar.getInstance();
    cal.setTime(dt);

    return cal;
  }

  public void chopDay(Calendar cal) {
    cal.set(Calendar.HOUR_OF_DAY, 0);
    chopHour(cal);
  }

  public void chopHour(Calendar cal) {
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
  }

  /**
   * Only the instant is copied; the copy uses the default time zone and locale, not those of cal.
   */
  public Calendar cloneCalendar(Calendar cal)
  {
    long l = cal.getTimeInMillis();
    Calendar ret = Calendar.getInstance();
    ret.setTimeInMillis(l);
    return ret;
  }

  public String addDay(String dateString, String pattern, int day)
    throws ParseException
  {
    // Parsing is lenient, and Calendar.add rolls over months and years, so the last day of a month
    // plus one gives the first day of the next month; the result is formatted with the input
    // pattern.
    Calendar cal = parseCalendar(dateString, pattern, true);
    cal.add(Calendar.DATE, day);

    return formatCalendar(cal, pattern);
  }

  public java.sql.Timestamp addDay(java.sql.Timestamp time, int day)
  {
    if (time == null) {
      return null;
    }
    Calendar cal = getCalendar();
    cal.setTime(time);
    cal.add(Calendar.DATE, day);
    // Only whole milliseconds are kept, so any nanoseconds finer than a millisecond in the input
    // are dropped.
    return new java.sql.Timestamp(cal.getTimeInMillis());
  }

  public java.sql.Date parseDate(String dateString, String pattern)
    throws ParseException
  {
    this.formatter.applyPattern(pattern);
    java.util.Date dt = this.formatter.parse(dateString);
    return new java.sql.Date(dt.getTime());
  }
}
