/*
 * Carries status 404 in a JfsHttpException; the shorter constructors chain to the
 * message-and-cause one, passing null for what they omit.
 */
package com.ibm.team.jfs.app.http;

/**
 * Answered with status 404.
 */
public class HttpNotFoundException extends JfsHttpException {

  private static final long serialVersionUID = 1L;

  public HttpNotFoundException() {
    this(null, null);
  }

  public HttpNotFoundException(String message) {
    this(message, null);
  }

  public HttpNotFoundException(String message, Throwable cause) {
    super(404, message, cause);
  }
}
