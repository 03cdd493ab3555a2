/*
 * Formats and parses times and dates for display using locale strings loaded once when the class
 * initializes: AM and PM clock templates, a 12-hour flag, and templates for month-day dates and
 * durations. Timestamps are proto messages holding seconds since the epoch in field 1 and an
 * offset in minutes in field 2. toCalendar adds the two and reads the result through a GMT
 * calendar, so its fields come out in the recorded offset's local time. The parsers read compact
 * HHMM and YYYYMMDD strings onto a given date.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TimeUtil {

	public static String amMarker;
	public static String pmMarker;
	public static boolean use12Hour;
	public static String dateFormat;
	public static String minutesFormat;

	static {

		// These markers serve as message templates filled with hour and minute, not as suffixes.
		amMarker = LocationReporter.getLocaleString(515);
		pmMarker = LocationReporter.getLocaleString(517);
		// Locale string 516 equal to "12" selects the 12-hour clock.
		use12Hour = LocationReporter.getLocaleString(516).equals("12");
		dateFormat = LocationReporter.getLocaleString(49);
		minutesFormat = LocationReporter.getLocaleString(82);
		// A static initializer may assign fields declared further down; it runs before any method
		// here can read them.
		hoursMinutesFormat = LocationReporter.getLocaleString(81);
		daysFormat = LocationReporter.getLocaleString(80);
	}

	public static String hoursMinutesFormat;

	public static String daysFormat;

	/**
	 * Stores whole seconds, dropping milliseconds, and sets no offset field.
	 */
	public static ProtoMessage dateToTimestamp(Date date) {
		ProtoMessage timestamp = new ProtoMessage(
				MessageDescriptors.DESCRIPTOR_1218);
		timestamp.setLong(1, date.getTime() / 1000);
		return timestamp;
	}

	private static long readMillis(ProtoMessage t) {
		return t.getLong(1) * 1000;
	}

	public static String currentTime() {
		return formatClock(Calendar.getInstance());
	}

	/**
	 * A null message or one without field 1 gives an empty string.
	 */
	public static String formatTime(ProtoMessage msg) {
		return msg != null && msg.hasField(1) ? formatClock(toCalendar(msg)) : "";
	}

	public static String formatDate(ProtoMessage msg) {
		// Unlike formatTime, expects a non-null message.
		return msg.hasField(1) ? formatMonthDay(toCalendar(msg)) : "";
	}

	private static int readOffsetMillis(ProtoMessage t) {
		return t.getInt(2) * 60000;
	}

	/**
	 * Calendar field 2 is MONTH, counted from zero, hence the +1; field 5 is DAY_OF_MONTH.
	 */
	public static String formatMonthDay(Calendar cal) {
		int month = cal.get(2) + 1;
		int day = cal.get(5);
		return StringUtil.formatMessage(dateFormat,
				Integer.toString(month), Integer.toString(day));
	}

	private static Calendar toCalendar(ProtoMessage t) {
		long millis = readMillis(t) + (long) readOffsetMillis(t);
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(new Date(millis));
		return cal;
	}

	/**
	 * Returns false only when the stored offset equals the current zone offset and the stored time
	 * falls on the same year, month and day as now in that offset; an offset mismatch always
	 * counts as a change.
	 */
	public static boolean isDayChanged(ProtoMessage t) {
		long now = System.currentTimeMillis();
		int tzOffset = getTimezoneOffset();
		int originalOffset = readOffsetMillis(t);

		if (originalOffset == tzOffset) {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.setTime(new Date(now + (long) tzOffset));
			int year = cal.get(1);
			int month = cal.get(2);
			int day = cal.get(5);
			long millis = readMillis(t) + (long) originalOffset;
			cal.setTime(new Date(millis));

			if (cal.get(5) == day && cal.get(2) == month
					&& cal.get(1) == year) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Builds the milliseconds into the current day from HOUR_OF_DAY, MINUTE, SECOND and
	 * MILLISECOND, then asks the default zone for its offset on today's date in era 1 (AD), so
	 * daylight saving is included.
	 */
	public static int getTimezoneOffset() {
		Calendar cal = Calendar.getInstance();
		int millis = (cal.get(11) * 3600 + cal.get(12) * 60 + cal.get(13))
				* 1000 + cal.get(14);
		TimeZone tz = TimeZone.getDefault();
		return tz.getOffset(1, cal.get(1), cal.get(2), cal.get(5), cal.get(7),
				millis);
	}

	/**
	 * Anything under a minute shows as one minute. For example, 90061 s is 1 day, 1 hour and 1
	 * minute (days template), and 3720 s is 1 hour and 2 minutes (hours-minutes template).
	 */
	public static String formatDuration(int seconds) {
		if (seconds < 60) {
			seconds = 60;
		}

		int days = seconds / 86400;
		int hours = seconds % 86400 / 3600;
		int minutes = seconds % 3600 % 3600 / 60;

		if (days > 0) {
			return StringUtil.formatMessage(daysFormat,
					new String[] { Integer.toString(days),
							Integer.toString(hours), Integer.toString(minutes) });
		} else {
			return hours > 0
					? StringUtil.formatMessage(hoursMinutesFormat,
							Integer.toString(hours), Integer.toString(minutes))
					: StringUtil.formatMessage(minutesFormat,
							Integer.toString(minutes));
		}
	}

	/**
	 * Zero-pads to two digits: 7 becomes "07", and values of 10 or more are unchanged.
	 */
	private static String padTwo(int value) {
		return value < 10 ? (new StringBuffer()).append("0").append(value)
				.toString() : (new StringBuffer()).append("").append(value)
				.toString();
	}

	/**
	 * Produces the YYYYMMDD layout that parseDate reads; month 3, day 5 end in "0305".
	 */
	public static String formatDateStamp(Calendar cal) {
		int year = cal.get(1);
		int month = cal.get(2) + 1;
		int day = cal.get(5);
		return (new StringBuffer()).append("").append(year)
				.append(padTwo(month)).append(padTwo(day)).toString();
	}

	/**
	 * HHMM on the 24-hour clock, the layout parseTime reads; 9:05 gives "0905".
	 */
	public static String formatHourMinute(Calendar cal) {
		int hour = cal.get(11);
		int minute = cal.get(12);
		return (new StringBuffer()).append(padTwo(hour))
				.append(padTwo(minute)).toString();
	}

	public static String formatClock(Calendar cal) {
		int hour = cal.get(11);
		int minute = cal.get(12);
		// The template is picked from the 24-hour hour before any conversion, so hours 12 through
		// 23 use the PM one.
		String format = hour >= 12 ? pmMarker : amMarker;

		if (use12Hour) {
			// In 12-hour mode, 0 and 12 both show as 12 and 13 shows as 1.
			hour %= 12;

			if (hour == 0) {
				hour = 12;
			}
		}

		String minuteStr = minute >= 10 ? (new StringBuffer()).append("")
				.append(minute).toString() : (new StringBuffer()).append("0")
				.append(minute).toString();
		return StringUtil.formatMessage(format, Integer.toString(hour), minuteStr);
	}

	/**
	 * Needs exactly four characters. A leading '-' or '+' is refused, since parseInt would accept
	 * it. Hour and minute are set on a calendar at date's time, so seconds carry over, and any
	 * non-number yields null.
	 */
	public static Date parseTime(String str, Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		String timePart = str.trim();

		if (timePart.length() != 4 || timePart.charAt(0) == 45
				|| timePart.charAt(0) == 43) {
			return null;
		}

		try {
			int hour = Integer.parseInt(timePart.substring(0, 2));
			int minute = Integer.parseInt(timePart.substring(2, 4));

			if (hour > 23 || minute > 59) {
				return null;
			}

			cal.set(11, hour);
			cal.set(12, minute);
			return cal.getTime();
		} catch (NumberFormatException e) {

		} catch (IllegalArgumentException e) {
			return null;
		}

		return null;
	}

	/**
	 * Year comes from the first four digits and month is converted to zero-based before being set
	 * on a calendar at date's time.
	 */
	public static Date parseDate(String str, Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		String datePart = str.trim();

		if (datePart.length() != 8 || datePart.charAt(0) == 45
				|| datePart.charAt(0) == 43) {
			return null;
		}

		try {
			int month = Integer.parseInt(datePart.substring(4, 6)) - 1;
			int day = Integer.parseInt(datePart.substring(6, 8));
			cal.set(1, Integer.parseInt(datePart.substring(0, 4)));
			cal.set(2, month);
			cal.set(5, day);
			Date parsed = cal.getTime();
			// A month past 12 or a day past the month's end rolls over into a later date: refused.
			return cal.get(2) == month && cal.get(5) == day ? parsed : null;
		} catch (NumberFormatException e) {
			return null;
		} catch (IllegalArgumentException e) {

		}

		return null;
	}

}
