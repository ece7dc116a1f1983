package com.ibm.team.repository.common.transport;

import java.io.UnsupportedEncodingException;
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
      return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
