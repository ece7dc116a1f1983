package com.ibm.team.repository.common.transport;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

/**
 * URI text helpers.
 */
public class UriUtil {

  private UriUtil() {
  }

  /**
   * Decodes a percent-encoded (UTF-8) segment; a plus stays a plus.
   */
  public static String decode(String segment) {
    try {
      // "a+b%20c" gives "a+b c": the plus is encoded first so URLDecoder does not turn it into a
      // space. UTF-8 is always supported, so the catch is not reached.
      return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Whether the path of the first URI is the path of the second or lies under it.
   */
  public static boolean startsWithPath(URI uri, URI prefix) {
    String path = uri.getPath() == null ? "" : uri.getPath(); //$NON-NLS-1$
    String start = prefix.getPath() == null ? "" : prefix.getPath(); //$NON-NLS-1$
    // Trimmed so "/jazz/" and "/jazz" match alike. The appended slash keeps "/jazzy" from matching
    // "/jazz".
    while (start.endsWith("/")) { //$NON-NLS-1$
      start = start.substring(0, start.length() - 1);
    }
    return path.equals(start) || path.startsWith(start + '/');
  }
}
