/*
 * Carries status 405 in a JfsHttpException; the no-argument and message-only constructors chain to
 * the last one, passing null for each part they omit.
 */
package com.ibm.team.jfs.app.http;

/**
 * Answered with status 405.
 */
public class HttpMethodNotAllowedException extends JfsHttpException {

  private static final long serialVersionUID = 1L;

  public HttpMethodNotAllowedException() {
    this(null, null);
  }

  public HttpMethodNotAllowedException(String message) {
    this(message, null);
  }

  public HttpMethodNotAllowedException(String message, Throwable cause) {
    super(405, message, cause);
  }
}
