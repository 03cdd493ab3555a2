/*
 * Converts between dates and wire timestamp messages, formats clock times, dates and durations
 * with localized patterns, and parses HHMM and YYYYMMDD text against a base date. A timestamp
 * message holds seconds since the epoch in field 1 and a zone offset in minutes in field 2. Stored
 * values are shown by adding that offset to the instant and reading the fields from a GMT
 * calendar, so they show the recorded zone's wall clock whatever the device zone is. The patterns
 * and the 12-hour choice are read once, when the class initializes.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TimeUtil {
  public static String amLabel = LocationReporter.getStringById(515);
  public static String pmLabel = LocationReporter.getStringById(517);
  /**
   * The 12-hour clock is used only when string 516 is exactly "12".
   */
  public static boolean use12HourClock =
    LocationReporter.getStringById(516).equals("12");
  public static String dateFormat = LocationReporter.getStringById(49);
  public static String durationMinutesFormat =
    LocationReporter.getStringById(82);
  public static String durationHoursMinutesFormat =
    LocationReporter.getStringById(81);
  public static String durationDaysFormat = LocationReporter.getStringById(80);

  public static WireMessage toTimestamp(Date date) {
    WireMessage result = new WireMessage(Protocol.timestampSchema);
    // Whole seconds only: 1500 ms is stored as 1 and reads back as 1000 ms.
    result.setLong(1, date.getTime() / 1000);
    return result;
  }

  private static long readTimestampMillis(WireMessage msg) {
    return msg.getLong(1) * 1000;
  }

  public static String currentTimeString() {
    return formatClockTime(Calendar.getInstance());
  }

  public static String formatStoredTime(WireMessage storedTime) {
    return storedTime == null || !storedTime.has(1)
      ? "" : formatClockTime(toGmtCalendar(storedTime));
  }

  public static String formatStoredDate(WireMessage storedDate) {
    // Unlike formatStoredTime, this expects a non-null message.
    return storedDate.has(1) ?
      formatCalendarDate(toGmtCalendar(storedDate)) : "";
  }

  private static int readTimezoneOffset(WireMessage msg) {
    // Minutes to milliseconds: 120 becomes 7200000.
    return msg.getInt(2) * 60000;
  }

  public static String formatCalendarDate(Calendar calVal) {
    int month = calVal.get(Calendar.MONTH) + 1;
    int day = calVal.get(Calendar.DATE);
    return TextUtil.formatTwoArgs(dateFormat, Integer.toString(month),
                                  Integer.toString(day));
  }

  private static Calendar toGmtCalendar(WireMessage msg) {
    Calendar cal;
    // A timestamp of 0 with offset 60 reads as 01:00 in the GMT calendar.
    long millis = readTimestampMillis(msg) + readTimezoneOffset(msg);
    cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    cal.setTime(new Date(millis));
    return cal;
  }

  public static boolean isNewDay(WireMessage msg) {
    int val2;
    Calendar calVal;
    long timeMillis = System.currentTimeMillis();
    int localOffset = getTimezoneOffset();
    int timeOffset = readTimezoneOffset(msg);
    // A stored offset that differs from the device's current one always counts as a new day;
    // otherwise it is a new day only when the local date and the stored date differ in day, month
    // or year.
    if (timeOffset == localOffset) {
      calVal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      calVal.setTime(new Date(timeMillis + localOffset));
      int year = calVal.get(Calendar.YEAR);
      int month = calVal.get(Calendar.MONTH);
      int day = calVal.get(Calendar.DATE);
      timeMillis = readTimestampMillis(msg) + timeOffset;
      calVal.setTime(new Date(timeMillis));
      val2 = calVal.get(Calendar.DATE);
      if (val2 == day && calVal.get(Calendar.MONTH) == month &&
          calVal.get(Calendar.YEAR) == year) {
        return false;
      }
    }
    return true;
  }

  public static int getTimezoneOffset() {
    // Offset in milliseconds for the current local date and time, so daylight saving in effect at
    // this moment is included.
    Calendar calVal = Calendar.getInstance();
    // era 1 is AD
    return TimeZone.getDefault()
      .getOffset(1, calVal.get(Calendar.YEAR),
                 calVal.get(Calendar.MONTH),
                 calVal.get(Calendar.DATE), calVal.get(Calendar.DAY_OF_WEEK),
                 calVal.get(Calendar.HOUR_OF_DAY) * 3600000 +
                 calVal.get(Calendar.MINUTE) * 60000 +
                 calVal.get(Calendar.SECOND) * 1000 +
                 calVal.get(Calendar.MILLISECOND));
  }

  public static String formatDuration(int durationSeconds) {
    // Anything under a minute is raised to 60 so the shortest output is 1 minute, and leftover
    // seconds are dropped: 119 gives 1 minute.
    if (durationSeconds < 60) {
      durationSeconds = 60;
    }
    int days = durationSeconds / 86400;
    int hours = (durationSeconds % 86400) / 3600;
    int minutes = ((durationSeconds % 3600) % 3600) / 60;
    // 90061 seconds gives 1 day, 1 hour and 1 minute and uses the days pattern; the narrower
    // patterns are used only when the larger units are zero.
    if (days > 0) {
      return TextUtil.formatMessage(durationDaysFormat, new
                                    String[] {Integer.toString(days),
                                              Integer.toString(hours),
                                              Integer.toString(minutes)});
    } else if (hours > 0) {
      return TextUtil.formatTwoArgs(durationHoursMinutesFormat,
                                    Integer.toString(hours),
                                    Integer.toString(minutes));
    } else {
      return TextUtil.formatOneArg(durationMinutesFormat,
                                   Integer.toString(minutes));
    }
  }

  /**
   * Two digits for 0 to 99, so 7 gives 07.
   */
  private static String padTwo(int v) {
    return v < 10 ? new StringBuffer("0").append(v).toString() :
           new StringBuffer().append(v).toString();
  }

  public static String formatYyyymmdd(Calendar c) {
    int year = c.get(Calendar.YEAR);
    int month = c.get(Calendar.MONTH) + 1;
    int day = c.get(Calendar.DATE);
    // Month 3 and day 5 become 0305 after the year, giving eight digits for a four-digit year, the
    // form parseDate reads.
    return new StringBuffer().append(year).append(padTwo(month))
      .append(padTwo(day)).toString();
  }

  public static String formatHhmm(Calendar c) {
    int hour;
    int minute;
    hour = c.get(Calendar.HOUR_OF_DAY);
    minute = c.get(Calendar.MINUTE);
    // Four digits in 24-hour form, the form parseTime reads.
    return new StringBuffer(String.valueOf(padTwo(hour)))
      .append(padTwo(minute)).toString();
  }

  public static String formatClockTime(Calendar calVal) {
    int hour;
    hour = calVal.get(Calendar.HOUR_OF_DAY);
    int minutes = calVal.get(Calendar.MINUTE);
    String timeOfDay;
    // The label is chosen from the 24-hour value before any conversion, and each label is a
    // two-argument pattern taking hour and minutes.
    if (hour >= 12) {
      timeOfDay = pmLabel;
    } else {
      timeOfDay = amLabel;
    }
    if (use12HourClock) {
      // 12-hour conversion: 0 shows as 12 and 13 as 1.
      hour = hour % 12;
      if (hour == 0) {
        hour = 12;
      }
    }
    String minutesStr;
    if (minutes >= 10) {
      minutesStr = new StringBuffer().append(minutes).toString();
    } else {
      minutesStr =
        new StringBuffer("0").append(minutes).toString();
    }
    return TextUtil.formatTwoArgs(timeOfDay, Integer.toString(hour), minutesStr);
  }

  public static Date parseTime(String timeStr, Date base) {
    Calendar result = Calendar.getInstance();
    result.setTime(base);
    timeStr = timeStr.trim();
    int length = timeStr.length();
    // Accepts exactly HHMM and keeps every other field from base. An hour past 23 or a minute
    // past 59, which the lenient Calendar would roll over into the next day, is refused.
    if (length == 4 && timeStr.charAt(0) != '-' && timeStr.charAt(0) != '+') {
      try {
        int hour = Integer.parseInt(timeStr.substring(0, 2));
        int minute = Integer.parseInt(timeStr.substring(2, 4));
        if (hour > 23 || minute > 59) {
          return null;
        }
        result.set(Calendar.HOUR_OF_DAY, hour);
        result.set(Calendar.MINUTE, minute);
        return result.getTime();
      } catch (NumberFormatException e) {
        return null;
      } catch (IllegalArgumentException e) {
        return null;
      }
    }
    return null;
  }

  public static Date parseDate(String dateStr, Date base) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(base);
    dateStr = dateStr.trim();
    int length = dateStr.length();
    // Same guard as parseTime; the time of day comes from base.
    if (length == 8 && dateStr.charAt(0) != '-' && dateStr.charAt(0) != '+') {
      try {
        int month = Integer.parseInt(dateStr.substring(4, 6)) - 1;
        int day = Integer.parseInt(dateStr.substring(6, 8));
        cal.set(Calendar.YEAR, Integer.parseInt(dateStr.substring(0, 4)));
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);
        // getTime normalizes the lenient fields, so the check below sees rolled values: month text
        // 13 gives index 12, which becomes index 0 of the next year.
        Date parsed = cal.getTime();
        // A month past 12 or a day past the month's end rolls over into a later date: refused.
        return cal.get(Calendar.MONTH) == month && cal.get(Calendar.DATE) == day ? parsed : null;
      } catch (NumberFormatException e) {
        return null;
      } catch (IllegalArgumentException e) {
        return null;
      }
    }
    return null;
  }
}
