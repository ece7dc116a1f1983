/*
 * Carries status 503 in a JfsHttpException; the no-argument and message-only constructors chain to
 * the last one, passing null for each part they omit.
 */
package com.ibm.team.jfs.app.http;

/**
 * Answered with status 503.
 */
public class HttpServiceUnavailableException extends JfsHttpException {

  private static final long serialVersionUID = 1L;

  public HttpServiceUnavailableException() {
    this(null, null);
  }

  public HttpServiceUnavailableException(String message) {
    this(message, null);
  }

  public HttpServiceUnavailableException(String message, Throwable cause) {
    super(503, message, cause);
  }
}
