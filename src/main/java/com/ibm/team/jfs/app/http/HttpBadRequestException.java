/*
 * Carries status 400 in a JfsHttpException; the shorter constructors chain to the last one,
 * passing null for the message or cause they omit.
 */
package com.ibm.team.jfs.app.http;

/**
 * Answered with status 400.
 */
public class HttpBadRequestException extends JfsHttpException {

  private static final long serialVersionUID = 1L;

  public HttpBadRequestException() {
    this(null, null);
  }

  public HttpBadRequestException(String message) {
    this(message, null);
  }

  public HttpBadRequestException(String message, Throwable cause) {
    super(400, message, cause);
  }
}
