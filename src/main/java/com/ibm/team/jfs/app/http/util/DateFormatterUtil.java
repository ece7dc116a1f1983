/*
 * Parses header dates into java.util.Date. Unreadable text raises ParseException, so callers
 * handle a failure in either format the same way.
 */
package com.ibm.team.jfs.app.http.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

/**
 * Reads the dates of HTTP headers: RFC 822 (as in If-Modified-Since) and XML Schema dateTime.
 */
public class DateFormatterUtil {

  private DateFormatterUtil() {
  }

  public static Date parseTimeRFC822(String text) throws ParseException {
    // A new SimpleDateFormat is made per call because instances are not thread-safe; Locale.US
    // fixes the English day and month names.
    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US); //$NON-NLS-1$
    format.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
    return format.parse(text);
  }

  public static Date parseTimeXSD(String text) throws ParseException {
    try {
      return DatatypeFactory.newInstance().newXMLGregorianCalendar(text).toGregorianCalendar().getTime();
    } catch (IllegalArgumentException e) {
      // A malformed lexical value and an unavailable DatatypeFactory both become a ParseException
      // at offset 0, with the text as its message.
      throw new ParseException(text, 0);
    } catch (DatatypeConfigurationException e) {
      throw new ParseException(text, 0);
    }
  }
}
