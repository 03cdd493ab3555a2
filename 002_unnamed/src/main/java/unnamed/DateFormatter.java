/*
 * Turns timestamp records (seconds in field 1, a minute offset in field 2) into date and time
 * text, and parses compact time and date strings back into Date values. A record's time is shifted
 * by its own offset and then read through a GMT calendar. The calendar fields therefore come out
 * as that record's wall-clock values, and the device zone is not applied a second time. The format
 * strings and the 12-hour switch are read from AppConfig once, when the class loads.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateFormatter {


    /**
     * Returns false only when the record has the device's current offset and falls on the same
     * calendar day as now. A record with any other offset always counts as a different day, even
     * when the dates match.
     */
    public static boolean isDifferentDay(DataRecord record)
    {
            long currentTime = System.currentTimeMillis();
            int localOffset = localOffset();
            int minuteOffset = minuteOffset(record);
            if(minuteOffset == localOffset)
            {
                // Calendar fields 5, 2 and 1 are DAY_OF_MONTH, MONTH and YEAR. A GMT calendar set
                // to UTC time plus the offset yields the local wall-clock fields.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                calendar.setTime(new Date(currentTime + (long)localOffset));
                int day = calendar.get(5);
                int month = calendar.get(2);
                int year = calendar.get(1);
                long recordTime = timestampMillis(record) + (long)minuteOffset;
                calendar.setTime(new Date(recordTime));
                if(calendar.get(5) == day && calendar.get(2) == month && calendar.get(1) == year)
                    return false;
            }
            return true;
    }

    public static String formatDate(DataRecord record)
    {
            // A record without field 1 yields empty text instead of a date built from a missing
            // time.
            if(!record.has(1))
                return "";
            else
                return formatDayMonth(toCalendar(record));
    }
    
    public static String formatDayMonth(Calendar calendar)
    {
            // MONTH is zero-based, hence the plus one; month and day go to the format string
            // unpadded.
            int month = calendar.get(2) + 1;
            int day = calendar.get(5);
            return TextUtil.formatText(dateFormat, Integer.toString(month), Integer.toString(day));
    }
    
    public static String formatDateStamp(Calendar calendar)
    {
            int year = calendar.get(1);
            int month = calendar.get(2) + 1;
            int day = calendar.get(5);
            // Writes the year, then a two-digit month and day, so a four-digit year gives the
            // eight characters that parseDate accepts.
            return (new StringBuffer()).append(year).append(padTwo(month)).append(padTwo(day)).toString();
    }

    public static String formatTimestamp(DataRecord record)
    {
            // Unlike formatDate, this also accepts a null record and returns empty text for it.
            if(record == null || !record.has(1))
                return "";
            else
                return formatTimeOfDay(toCalendar(record));
    }

    public static String nowText()
    {
            return formatTimeOfDay(Calendar.getInstance());
    }
    
    public static String formatTimeOfDay(Calendar calendar)
    {
            // Fields 11 and 12 are HOUR_OF_DAY and MINUTE.
            int hour = calendar.get(11);
            int minute = calendar.get(12);
            String timeLabel;
            // The label is chosen from the 24-hour value before any 12-hour conversion, and it is
            // then used as the format string for hour and minute.
            if(hour >= 12)
                timeLabel = pmLabel;
            else
                timeLabel = amLabel;
            // Example: 0:05 gives hour 12 with amLabel, and 13:40 gives hour 1 with pmLabel; in
            // 24-hour mode the hour stays 0 or 13.
            if(use12Hour)
            {
                hour %= 12;
                if(hour == 0)
                    hour = 12;
            }
            String minuteStr;
            if(minute >= 10)
                minuteStr = (new StringBuffer()).append(minute).toString();
            else
                minuteStr = (new StringBuffer("0")).append(minute).toString();
            return TextUtil.formatText(timeLabel, Integer.toString(hour), minuteStr);
    }

    public static DataRecord toTimestamp(Date date)
    {
            DataRecord dataRecord = new DataRecord(MessageKind.TIMESTAMP);
            // Stored as whole seconds, so sub-second precision is dropped; field 2 is not set.
            dataRecord.putLong(1, date.getTime() / 1000L);
            return dataRecord;
    }
    
    private static String padTwo(int i)
    {
            if(i < 10)
                return (new StringBuffer("0")).append(i).toString();
            else
                return (new StringBuffer()).append(i).toString();
    }

    private static Calendar toCalendar(DataRecord record)
    {
            // Same shift as in isDifferentDay: UTC millis plus the record's offset, read in GMT so
            // the calendar shows the record's local time.
            long timestamp = timestampMillis(record);
            int minuteOffset = minuteOffset(record);
            long timeWithOffset = timestamp + (long)minuteOffset;
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            calendar.setTime(new Date(timeWithOffset));
            return calendar;
    }

    private static long timestampMillis(DataRecord record)
    {
            return record.getLong(1) * 1000L;
    }

    private static int minuteOffset(DataRecord record)
    {
            // Field 2 holds minutes, converted to the milliseconds TimeZone offsets use; 60
            // becomes 3,600,000.
            return record.getInt(2) * 60 * 1000;
    }

    /**
     * Two-digit 24-hour hour and minute, so 9:05 gives "0905", the four-character form parseTime
     * reads.
     */
    public static String formatHourMinute(Calendar cal)
    {
    		int hour = cal.get(Calendar.HOUR_OF_DAY);
    		int minute = cal.get(Calendar.MINUTE);
    		StringBuffer buf = new StringBuffer();
    		buf.append(padTwo(hour));
    		buf.append(padTwo(minute));
    		return buf.toString();
    }
    
    public static String formatDuration(int seconds) {
        // Anything under a minute is shown as one minute, and leftover seconds are dropped.
        // Example: 90061 seconds gives 1 day, 1 hour and 1 minute, using durationFormat.
        if(seconds < 60)
            seconds = 60;
        int days = seconds / 60 / 60 / 24;
        int hours = seconds / 60 / 60 % 24;
        int minutes = seconds / 60 % 60;
        if(days > 0)
            return TextUtil.formatText(durationFormat, new String[] {
            		Integer.toString(days),
            		Integer.toString(hours),
            		Integer.toString(minutes)
            });
        // With no whole day, hours use the hour-minute format; below one hour only minutes are
        // shown.
        if(hours > 0)
            return TextUtil.formatText(hourMinuteFormat, Integer.toString(hours), Integer.toString(minutes));
        else
            return TextUtil.formatText(minuteOnlyFormat, Integer.toString(minutes));
    }
    
    
    public static int localOffset()
    {
            Calendar calendar = Calendar.getInstance();
            // Era 1, the date, DAY_OF_WEEK (field 7) and millis of the day (built from SECOND 13
            // and MILLISECOND 14) let getOffset include daylight saving for this moment. The
            // result is in milliseconds.
            return TimeZone.getDefault().getOffset(1, calendar.get(1), calendar.get(2), calendar.get(5), calendar.get(7), ((calendar.get(11) * 60 + calendar.get(12)) * 60 + calendar.get(13)) * 1000 + calendar.get(14));
    }

    public static Date parseTime(String timeStr, Date date) {
        // Starts from the given date, so only hour and minute change; seconds and milliseconds
        // carry over.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        timeStr = timeStr.trim();
        // Requires exactly four characters in HHmm form with no leading sign, which parseInt would
        // otherwise accept; any other length returns null.
        if(timeStr.length() == 4 && timeStr.charAt(0) != '-' && timeStr.charAt(0) != '+')
            try
            {
                // A non-numeric part makes parseInt throw, and the catch blocks turn that into
                // null.
                cal.set(11, Integer.parseInt(timeStr.substring(0, 2)));
                cal.set(12, Integer.parseInt(timeStr.substring(2, 4)));
                return cal.getTime();
            }
            catch(NumberFormatException q)
            {
                return null;
            }
            catch(IllegalArgumentException q)
            {
                return null;
            }
        else
            return null;
    }
    
    public static Date parseDate(String dateStr, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        dateStr = dateStr.trim();
        // Requires exactly eight characters in yyyyMMdd form, as formatDateStamp writes them.
        if(dateStr.length() == 8 && dateStr.charAt(0) != '-' && dateStr.charAt(0) != '+')
            try
            {
                cal.set(1, Integer.parseInt(dateStr.substring(0, 4)));
                // The month is turned back into Calendar's zero-based value.
                cal.set(2, Integer.parseInt(dateStr.substring(4, 6)) - 1);
                cal.set(5, Integer.parseInt(dateStr.substring(6, 8)));
                return cal.getTime();
            }
            catch(NumberFormatException q)
            {
                return null;
            }
            catch(IllegalArgumentException q)
            {
                return null;
            }
        else
            return null;
    }
    
    /**
     * Read once at class load. use12Hour is true only when string 516 is exactly "12".
     */
    public static String amLabel    = AppConfig.getString(515);
    public static String pmLabel    = AppConfig.getString(517);
    public static boolean use12Hour = AppConfig.getString(516).equals("12");
    public static String dateFormat = AppConfig.getString(49);
    public static String durationFormat;
    public static String hourMinuteFormat;
    public static String minuteOnlyFormat;
    static 
    {
    		// Format strings for formatDuration, for minute-only, hour-minute and day output.
    		minuteOnlyFormat = AppConfig.getString(82);
    		hourMinuteFormat = AppConfig.getString(81);
    		durationFormat = AppConfig.getString(80);
    }
}
