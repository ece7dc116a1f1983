package com.ibm.team.repository.common.utils;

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

	public static String formatTimeRFC822(Date date) {
		return format(RFC822, date);
	}

	private static String format(String pattern, Date date) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
		return format.format(date);
	}

	/**
	 * Reads an RFC 3339 time such as 2026-01-31T12:00:00.000Z or 2026-01-31T12:00:00+01:00
	 * (fraction of a second optional).
	 */
	public static java.sql.Timestamp parseTimeRFC3339(String time) throws java.text.ParseException {
		String text = time.trim();
		if (text.endsWith("Z") || text.endsWith("z")) { //$NON-NLS-1$ //$NON-NLS-2$
			text = text.substring(0, text.length() - 1) + "+00:00"; //$NON-NLS-1$
		}
		String pattern = text.indexOf('.') > 0 ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "yyyy-MM-dd'T'HH:mm:ssXXX"; //$NON-NLS-1$ //$NON-NLS-2$
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setLenient(false);
		return new java.sql.Timestamp(format.parse(text).getTime());
	}
}
