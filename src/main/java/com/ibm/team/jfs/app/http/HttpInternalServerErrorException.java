package com.ibm.team.jfs.app.http;

/**
 * Answered with status 500.
 */
public class HttpInternalServerErrorException extends JfsHttpException {

  private static final long serialVersionUID = 1L;

  private String subStatus;

  public HttpInternalServerErrorException() {
    this(null, null);
  }

  public HttpInternalServerErrorException(String message) {
    this(message, null);
  }

  public HttpInternalServerErrorException(String message, Throwable cause) {
    // The status is fixed at 500. The sub status stays null until setSubStatus is called.
    super(500, message, cause);
  }

  /**
   * A detail of the error, such as the message of its cause.
   */
  public void setSubStatus(String subStatus) {
    this.subStatus = subStatus;
  }
}
