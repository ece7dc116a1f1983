package com.ibm.team.repository.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats times as the HTTP headers and the REST services write them.
 */
public class DateUtils {

	private static final String RFC3339 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"; //$NON-NLS-1$
	private static final String RFC822 = "EEE, dd MMM yyyy HH:mm:ss 'GMT'"; //$NON-NLS-1$

	private DateUtils() {
	}

	public static String formatTimeRFC3339(Date date) {
		return format(RFC3339, date);
	}

	/**
	 * @return the time written as {@link #formatTimeRFC3339(Date)} writes it
	 */
	public static java.sql.Timestamp parseTimeRFC3339(String text) throws ParseException {
		// A new formatter per call, as SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(RFC3339, Locale.US);
		// The text must hold milliseconds and the literal Z. UTC is set because that letter is not
		// parsed as a zone.
		format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
		return new java.sql.Timestamp(format.parse(text).getTime());
	}

	public static String formatTimeRFC822(Date date) {
		return format(RFC822, date);
	}

	private static String format(String pattern, Date date) {
		// UTC makes the literal Z and GMT true. Locale.US keeps day and month names in English, as
		// HTTP dates need.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
		return format.format(date);
	}
}
