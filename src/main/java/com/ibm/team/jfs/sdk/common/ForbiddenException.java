package com.ibm.team.jfs.sdk.common;

/**
 * The user may not do this (HTTP 403).
 */
public class ForbiddenException extends JfsException {

  private static final long serialVersionUID = 1L;

  public ForbiddenException(String message) {
    super(message);
  }

  /**
   * The cause keeps the underlying failure behind the refusal.
   */
  public ForbiddenException(String message, Throwable cause) {
    super(message, cause);
  }
}
