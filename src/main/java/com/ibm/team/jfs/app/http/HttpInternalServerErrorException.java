package com.ibm.team.jfs.app.http;

/**
 * Answered with status 500.
 */
public class HttpInternalServerErrorException extends JfsHttpException {

  private static final long serialVersionUID = 1L;

  public HttpInternalServerErrorException() {
    this(null, null);
  }

  public HttpInternalServerErrorException(String message) {
    this(message, null);
  }

  public HttpInternalServerErrorException(String message, Throwable cause) {
    super(500, message, cause);
  }
}
