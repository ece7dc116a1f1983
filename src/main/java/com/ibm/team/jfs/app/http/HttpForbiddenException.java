/*
 * Carries status 403 in a JfsHttpException; the shorter constructors chain to the last one,
 * passing null for the message or cause they omit.
 */
package com.ibm.team.jfs.app.http;

/**
 * Answered with status 403.
 */
public class HttpForbiddenException extends JfsHttpException {

  private static final long serialVersionUID = 1L;

  public HttpForbiddenException() {
    this(null, null);
  }

  public HttpForbiddenException(String message) {
    this(message, null);
  }

  public HttpForbiddenException(String message, Throwable cause) {
    super(403, message, cause);
  }
}
