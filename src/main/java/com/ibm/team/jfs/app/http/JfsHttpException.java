package com.ibm.team.jfs.app.http;

import java.io.IOException;

/**
 * A failure of a request that is answered with an HTTP status, or an HTTP call that ended with
 * an error status.
 */
public class JfsHttpException extends IOException {

  private static final long serialVersionUID = 1L;

  /**
   * Any int is kept as given. It is not checked to be an HTTP status.
   */
  private final int statusCode;

  public JfsHttpException(int statusCode, String message) {
    this(statusCode, message, null);
  }

  public JfsHttpException(int statusCode, String message, Throwable cause) {
    super(message, cause);
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }

  /**
   * Returns the same value as getStatusCode, because both read the one final field.
   */
  public int getStatus() {
    return statusCode;
  }
}
