package com.ibm.team.jfs.app.http.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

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
            return new Timestamp(OffsetDateTime.parse(text).toInstant().toEpochMilli());
        } catch (DateTimeParseException e) {
            throw new ParseException(text, e.getErrorIndex());
        }
    }
}
