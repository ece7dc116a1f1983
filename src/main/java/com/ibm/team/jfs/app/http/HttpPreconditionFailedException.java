/*
 * Carries status 412 in a JfsHttpException; the no-argument and message-only constructors chain to
 * the last one, passing null for each part they omit.
 */
package com.ibm.team.jfs.app.http;

/**
 * Answered with status 412.
 */
public class HttpPreconditionFailedException extends JfsHttpException {

  private static final long serialVersionUID = 1L;

  public HttpPreconditionFailedException() {
    this(null, null);
  }

  public HttpPreconditionFailedException(String message) {
    this(message, null);
  }

  public HttpPreconditionFailedException(String message, Throwable cause) {
    super(412, message, cause);
  }
}
