package com.ibm.team.jfs.sdk.common;

/**
 * The base of the unchecked errors of the storage API.
 */
public class JfsRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * The only constructor, so every unchecked error carries a message and cause.
   */
  public JfsRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
