package com.ibm.rational.datacollection.model.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and durations of the ETL.
 */
public class DateUtil {

	/** The forms parseDate reads, tried in order. */
	private static final String[] PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", //$NON-NLS-1$ //$NON-NLS-2$
			"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	private DateUtil() {
	}

	public static String getCurrentDate(String pattern) {
		// SimpleDateFormat is not thread-safe, so each call builds its own. The output uses the
		// server's time zone.
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * Nanoseconds since the start, a System.nanoTime() value.
	 */
	public static long getDurationNano(long start) {
		// Only meaningful against a System.nanoTime() start in the same JVM. The subtraction stays
		// correct even if the counter overflows.
		return System.nanoTime() - start;
	}

	/**
	 * The date of the text in one of the forms of a timestamp or a day; null if it has none.
	 */
	public static Date parseDate(StringBuilder text) {
		if (text == null) {
			return null;
		}
		String value = text.toString().trim();
		for (String pattern : PATTERNS) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(pattern);
				// Non-lenient, so a 30th of February is rejected instead of rolling over into
				// March.
				format.setLenient(false);
				// parse accepts a leading match and ignores the rest. That is why the day-only
				// pattern comes last: ahead of the others, it would drop the time from every
				// timestamp.
				return format.parse(value);
			} catch (ParseException e) {
				// the next form
			}
		}
		// Text that is empty or matches no pattern gives null, not an exception.
		return null;
	}

	public static String formatDateValue(Date date, String pattern) throws ParseException {
		if (date == null) {
			// A null date is reported as a ParseException at offset 0, so callers handle it like
			// any bad input.
			throw new ParseException("No date", 0); //$NON-NLS-1$
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * The value read with the input pattern, written with the output pattern; null if it cannot be
	 * read. With utc the value is written in UTC, else in the server's time zone.
	 */
	public static String formatDateValueforCST(String value, String inPattern, String outPattern, boolean utc) {
		try {
			// Lenient, and read in the server's time zone; only the output can be switched to UTC.
			Date date = new SimpleDateFormat(inPattern).parse(value);
			SimpleDateFormat out = new SimpleDateFormat(outPattern);
			if (utc) {
				out.setTimeZone(java.util.TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
			}
			return out.format(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The day (yyyy-MM-dd) days after ("+") or before ("-") the given day.
	 */
	public static String addDays(String day, String operator, int days) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd"); //$NON-NLS-1$
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(format.parse(day));
		// Any operator other than "-" adds, so null or other text moves forward. For example, day
		// 1 minus 2 days lands on the previous month's second-to-last day.
		calendar.add(Calendar.DAY_OF_MONTH, "-".equals(operator) ? -days : days); //$NON-NLS-1$
		return format.format(calendar.getTime());
	}

	/**
	 * The day (yyyy-MM-dd) of a timestamp yyyy-MM-dd HH:mm:ss.
	 */
	public static String getDate(String timestamp) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timestamp)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The English name of the weekday of a timestamp yyyy-MM-dd HH:mm:ss.
	 */
	public static String getDayOfWeek(String timestamp) throws ParseException {
		// The English locale keeps the name from following the server's locale, e.g. Monday rather
		// than a translation.
		return new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timestamp)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
