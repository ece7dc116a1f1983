package com.ibm.team.jfs.app.http.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers.
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * The time of an ISO 8601 date and time with its offset, such as 2026-12-12T10:00:00Z.
     */
    public static Timestamp parseTimeISO8601(String text) throws ParseException {
        try {
            // The offset is required, so text without one, such as 2026-12-12T10:00:00, fails.
            return new Timestamp(OffsetDateTime.parse(text).toInstant().toEpochMilli());
        } catch (DateTimeParseException e) {
            // The parser's error index is kept: for example, 2026-12-12 10:00Z gives 10, where 'T'
            // is expected.
            throw new ParseException(text, e.getErrorIndex());
        }
    }

    /**
     * The date as in HTTP headers, such as Sat, 12 Dec 2026 10:00:00 GMT.
     */
    public static String formatTimeRFC822(Date date) {
        // A new format is made per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US); //$NON-NLS-1$
        format.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
        return format.format(date);
    }
}
