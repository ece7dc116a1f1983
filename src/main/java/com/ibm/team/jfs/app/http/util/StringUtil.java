package com.ibm.team.jfs.app.http.util;

/**
 * Text helpers.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * The text up to its first line break, or null for null.
     */
    public static String firstLine(String text) {
        if (text == null) {
            return null;
        }
        int end = text.indexOf('\n');
        int cr = text.indexOf('\r');
        // Whichever of '\r' and '\n' comes first ends the line, so "a\r\nb" gives "a".
        if (cr >= 0 && (end < 0 || cr < end)) {
            end = cr;
        }
        return end < 0 ? text : text.substring(0, end);
    }
}
