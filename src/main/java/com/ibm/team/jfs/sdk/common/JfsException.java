package com.ibm.team.jfs.sdk.common;

/**
 * The base of the checked errors of the storage API; each kind names the HTTP answer it stands
 * for.
 */
public class JfsException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * The no-message form serves subclasses whose type alone names the error.
   */
  public JfsException() {
    super();
  }

  public JfsException(String message) {
    super(message);
  }

  public JfsException(String message, Throwable cause) {
    super(message, cause);
  }
}
